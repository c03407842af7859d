/*
 * Supplies and fills Folio instances for a Dagger object graph. attach asks the Linker for one
 * binding per injected Folio dependency, plus a members-only binding for the ContentImpl
 * superclass. getDependencies reports all six bindings so the graph can link and validate them.
 * get builds a Folio with its package-private no-argument constructor and passes it to
 * injectMembers, which sets the five Folio fields and then lets the superclass binding fill
 * inherited members. attach must run before get or injectMembers, because the binding fields are
 * null until then.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Folio$$InjectAdapter extends Binding<Folio> implements Provider<Folio>, MembersInjector<Folio> {
  private Binding<LibraryOperationFactory> _libraryOperationFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioFactory> _folioFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<ContentImpl> supertype;

  public Folio$$InjectAdapter() {
    // The first key is the one Folio is provided under and the "members/" key is the one its field
    // injection is requested under; false makes the binding non-singleton, so each get call builds
    // a new Folio.
    super("com.calviza.filliboyakatalog.model.Folio", "members/com.calviza.filliboyakatalog.model.Folio", false, Folio.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", Folio.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", Folio.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.calviza.filliboyakatalog.model.FolioFactory", Folio.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", Folio.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", Folio.class);
    // The members key asks only for field injection on ContentImpl, not for a way to construct
    // one, because Folio objects are built here and only need their inherited fields filled.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.calviza.filliboyakatalog.model.ContentImpl", Folio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, because the constructor
    // takes no arguments and all dependencies are consumed by injectMembers.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Folio get() {
    Folio result = new Folio();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Folio object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._libraryModel = _libraryModel.get();
    object._folioFactory = _folioFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    // Inherited members are filled after Folio's own fields, once all five of them hold their
    // instances.
    supertype.injectMembers(object);
  }
}
