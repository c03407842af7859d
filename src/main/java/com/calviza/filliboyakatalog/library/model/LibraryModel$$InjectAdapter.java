/*
 * Creates LibraryModel instances for Dagger and fills their injected fields. attach asks the
 * linker for one binding per dependency. getDependencies reports the two constructor bindings
 * separately from the six field bindings. get calls the constructor and then injectMembers. attach
 * must run before get or injectMembers, because every binding field is null until then.
 */
package com.calviza.filliboyakatalog.library.model;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link com.calviza.filliboyakatalog.library.model.LibraryModel} and injects its members.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
    implements Provider<LibraryModel>, MembersInjector<LibraryModel> {

  /**
   * Bindings prefixed parameter_ feed the LibraryModel constructor; those prefixed field__ feed
   * the package-visible fields assigned in injectMembers.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<AuthenticationProvider> parameter_authenticationProvider;
  private Binding<PersistenceManager> field__persistenceManager;
  private Binding<LibraryOperationFactory> field__operationFactory;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<SignalFactory> field__signalFactory;
  private Binding<FolioFactory> field__folioFactory;
  private Binding<SettingsService> field__settingsService;

  public LibraryModel$$InjectAdapter() {
    // The first key names the provided type and the second its members; true marks the binding as
    // a singleton, matching the @Singleton on LibraryModel.
    super("com.calviza.filliboyakatalog.library.model.LibraryModel",
            "members/com.calviza.filliboyakatalog.library.model.LibraryModel", true, LibraryModel.class);
  }

  @Override public void attach(Linker linker) {
    // Each request uses the fully qualified type name as the key and names LibraryModel as the
    // class that requires it.
    parameter_signalFactory = (Binding<SignalFactory>)
        linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory",
            LibraryModel.class);
    parameter_authenticationProvider =
        (Binding<AuthenticationProvider>) linker.requestBinding(
            "com.calviza.filliboyakatalog.auth.AuthenticationProvider", LibraryModel.class);
    field__persistenceManager =
        (Binding<PersistenceManager>) linker.requestBinding(
        "com.calviza.filliboyakatalog.persistence.PersistenceManager", LibraryModel.class);
    field__operationFactory =
        (Binding<LibraryOperationFactory>) linker.requestBinding(
        "com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", LibraryModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    // SignalFactory is requested a second time here, for the _signalFactory field, separately from
    // the constructor's parameter binding.
    field__signalFactory =
        (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", LibraryModel.class);
    field__folioFactory = (Binding<FolioFactory>) linker.requestBinding(
        "com.calviza.filliboyakatalog.model.FolioFactory", LibraryModel.class);
    field__settingsService =
        (Binding<SettingsService>) linker.requestBinding(
        "com.calviza.filliboyakatalog.configuration.SettingsService", LibraryModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings, so
    // the linker can tell what is needed to construct the object from what is only needed to
    // inject it.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_authenticationProvider);
    injectMembersBindings.add(field__persistenceManager);
    injectMembersBindings.add(field__operationFactory);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__signalFactory);
    injectMembersBindings.add(field__folioFactory);
    injectMembersBindings.add(field__settingsService);
  }

  @Override public LibraryModel get() {
    // The constructor receives only the signal factory and the authentication provider; the other
    // six dependencies are assigned after it returns.
    LibraryModel result =
        new LibraryModel(parameter_signalFactory.get(), parameter_authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LibraryModel object) {
    // Assigns the six fields directly, so this can also inject an already constructed LibraryModel
    // without calling get.
    object._persistenceManager = field__persistenceManager.get();
    object._operationFactory = field__operationFactory.get();
    object._executor = field__executor.get();
    object._signalFactory = field__signalFactory.get();
    object._folioFactory = field__folioFactory.get();
    object._settingsService = field__settingsService.get();
  }
}
