/*
 * Gives Dagger a members-only binding for ContentViewModel. attach looks up the SignalFactory
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * injectMembers writes the resolved instance into the object's _signalFactory field, so attach
 * must run before any injection.
 */
package com.calviza.filliboyakatalog.folioview.model;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key and the false singleton flag mean this binding can only inject members,
    // not construct instances.
    super(null, "members/com.calviza.filliboyakatalog.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ContentViewModel.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }
  @Override
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
