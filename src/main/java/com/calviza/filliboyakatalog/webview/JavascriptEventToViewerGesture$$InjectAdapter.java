/*
 * Injects the FolioViewGestureDetector field of JavascriptEventToViewerGesture through Dagger.
 * attach requests the detector's binding by its type key, getDependencies reports it, and
 * injectMembers copies the binding's value into _centralGestureDetector. attach has to run first,
 * because the binding field is null until then.
 */
package com.calviza.filliboyakatalog.webview;

import com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link JavascriptEventToViewerGesture}'s members.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
                                                      implements MembersInjector<JavascriptEventToViewerGesture> {

  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
      // Only a members key is given, with no provide key, and the binding is not a singleton.
      super(
          null, "members/com.calviza.filliboyakatalog.webview.JavascriptEventToViewerGesture",
          false,
          JavascriptEventToViewerGesture.class);
  }

  @Override public void attach(Linker linker) {
      _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
              "com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector",
              JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> acceptedMemberInjectBindings,
      Set<Binding<?>> acceptedElementInjectBindings) {
    acceptedElementInjectBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // No supertype members are injected here, so this one field is the only thing set.
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
