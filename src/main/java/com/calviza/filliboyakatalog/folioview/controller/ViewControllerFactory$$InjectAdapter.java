/*
 * Supplies ViewControllerFactory instances to the Dagger object graph. attach looks up the
 * SignalFactory and FolioViewUtils bindings by key, and getDependencies reports them as
 * members-injection dependencies. get builds an instance and then fills its two fields through
 * injectMembers. attach must run before get or injectMembers, since both read the bindings it
 * stores.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;

  public ViewControllerFactory$$InjectAdapter() {
    // Registers the provide key and the members key under the class name; the true argument marks
    // the binding as a singleton, matching the @Singleton class.
    super("com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", "members/com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
  }
  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
