/*
 * Injects DpsWebViewGestureListener's fields through Dagger. attach resolves the TrackerService
 * binding and the members binding of the SimpleOnGestureListener superclass. getDependencies
 * reports both bindings, and injectMembers fills _trackerService and then injects the superclass
 * members. attach must run before injectMembers, because both binding fields stay null until it
 * does.
 */
package com.calviza.filliboyakatalog.webview;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link DpsWebViewGestureListener}'s members.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener>
                                                      implements MembersInjector<DpsWebViewGestureListener> {

  private Binding<TrackerService> _trackerService;

  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
      // Only a members key is given, with no provide key, and the binding is not a singleton; the
      // listener class is named as the type that requires it.
      super(
          null, "members/com.calviza.filliboyakatalog.webview.DpsWebViewGestureListener",
          false,
          DpsWebViewGestureListener.class);
  }

  @Override public void attach(Linker linker) {
      _trackerService = (Binding<TrackerService>) linker.requestBinding(
              "com.calviza.filliboyakatalog.analytics.TrackerService",
              DpsWebViewGestureListener.class);
      supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding(
              "members/com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener$SimpleOnGestureListener",
              DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> acceptedMemberInjectBindings,
      Set<Binding<?>> acceptedElementInjectBindings) {
    acceptedElementInjectBindings.add(_trackerService);
    acceptedElementInjectBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    // The listener's own field is set before the superclass members are injected, so the subclass
    // field is in place whatever the superclass injection does.
    object._trackerService = _trackerService.get();
      supertype.injectMembers(object);
  }
}
