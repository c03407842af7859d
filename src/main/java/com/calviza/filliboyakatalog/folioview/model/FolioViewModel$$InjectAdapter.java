/*
 * Lets Dagger build FolioViewModel through its constructor. attach looks up the
 * OverlayBindingActionService binding via the linker, getDependencies lists it as a get-time
 * dependency, and get constructs a FolioViewModel with the resolved service.
 */
package com.calviza.filliboyakatalog.folioview.model;

import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;

  public FolioViewModel$$InjectAdapter() {
    // Registered under both the provide key and the members key, and true marks the binding as a
    // singleton.
    super("com.calviza.filliboyakatalog.folioview.model.FolioViewModel", "members/com.calviza.filliboyakatalog.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }
  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
  }
  @Override
  public FolioViewModel get() {
    return new FolioViewModel(bindingService.get());
  }
}
