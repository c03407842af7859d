/*
 * Injects a ThreadUtils into a CrossfadeView that already exists. The provide key is null and no
 * Provider is implemented, so the graph cannot create CrossfadeView itself; the view asks for
 * injection on itself from its constructor. The false flag means the binding is not a singleton.
 */
package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    super(null, "members/com.calviza.filliboyakatalog.content.CrossfadeView", false, CrossfadeView.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Must run before injectMembers, otherwise the binding is null when it is read.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_threadUtils);
  }

  @Override public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
