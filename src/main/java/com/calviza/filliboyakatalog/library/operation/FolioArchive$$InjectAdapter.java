/*
 * Dagger binding that creates FolioArchive objects and fills their injected fields. attach looks
 * up one binding per dependency by its key string. get calls the no-argument constructor and
 * passes the new object to injectMembers. injectMembers copies a value from each binding into the
 * package-visible fields, then lets the Operation members binding fill the inherited ones. attach
 * must run before get or injectMembers, since every binding field stays null until then.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * FolioArchive injection adapter.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements Provider<FolioArchive>, MembersInjector<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel>     _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<Operation>        supertype;

  public FolioArchive$$InjectAdapter() {
    // The two key strings must match the keys other bindings use when they request FolioArchive or
    // its members.
    super("com.calviza.filliboyakatalog.library.operation.FolioArchive", "members/com.calviza.filliboyakatalog.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    // This requests the members binding of Operation, not a provider binding, because only the
    // inherited fields are injected here and no Operation object is built.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into getBindings, since the constructor
    // takes no injected arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    // This runs after the class's own fields are set, so the Operation part is filled last.
    supertype.injectMembers(object);
  }
}
