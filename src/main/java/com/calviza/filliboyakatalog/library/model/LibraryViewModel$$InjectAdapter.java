/*
 * Supplies LibraryViewModel instances to the Dagger object graph. attach resolves one binding per
 * dependency through the Linker, and getDependencies reports them in two sets, constructor-time
 * and member-injection. get builds the object from the two constructor bindings and then fills
 * five fields through injectMembers. attach must run before get or injectMembers, because until
 * then every binding field is null. LibraryModel is requested twice, once as a constructor
 * argument and once for the field.
 */
package com.calviza.filliboyakatalog.library.model;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.OperationManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
  implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel> {
private Binding<SignalFactory> signalFactoryBinding;
private Binding<LibraryModel> constructorLibraryModelBinding;
private Binding<LibraryModel> libraryModelBinding;
private Binding<BackgroundExecutor> executorBinding;
private Binding<DeviceUtils> deviceUtilsBinding;
private Binding<SettingsService> settingsServiceBinding;
private Binding<OperationManager> operationManagerBinding;

public LibraryViewModel$$InjectAdapter() {
  // The first key serves provision, the second members injection; true makes the binding a
  // singleton, matching @Singleton on LibraryViewModel.
  super("com.calviza.filliboyakatalog.library.model.LibraryViewModel", "members/com.calviza.filliboyakatalog.library.model.LibraryViewModel", true, LibraryViewModel.class);
}

@Override
@SuppressWarnings("unchecked")
public void attach(Linker linker) {
  // Every request names LibraryViewModel.class as the requester, so a missing binding is reported
  // against that class.
  signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", LibraryViewModel.class);
  constructorLibraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", LibraryViewModel.class);
  libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", LibraryViewModel.class);
  executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
  deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", LibraryViewModel.class);
  settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", LibraryViewModel.class);
  operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("com.calviza.filliboyakatalog.utils.operation.OperationManager", LibraryViewModel.class);
}

@Override
public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  // getBindings receives only what get needs for the constructor; the five field bindings go to
  // injectMembersBindings.
  getBindings.add(signalFactoryBinding);
  getBindings.add(constructorLibraryModelBinding);
  injectMembersBindings.add(libraryModelBinding);
  injectMembersBindings.add(executorBinding);
  injectMembersBindings.add(deviceUtilsBinding);
  injectMembersBindings.add(settingsServiceBinding);
  injectMembersBindings.add(operationManagerBinding);
}

@Override
public LibraryViewModel get() {
  // The LibraryViewModel constructor already injects itself through the application graph, so
  // injectMembers then assigns these same fields a second time.
  LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), constructorLibraryModelBinding.get());
  injectMembers(result);
  return result;
}

@Override
public void injectMembers(LibraryViewModel object) {
  // The fields are assigned directly because they are package-private, so this class has to stay
  // in LibraryViewModel's package.
  object._libraryModel = libraryModelBinding.get();
  object._executor = executorBinding.get();
  object._deviceUtils = deviceUtilsBinding.get();
  object._settingsService = settingsServiceBinding.get();
  object._operationManager = operationManagerBinding.get();
}

}
