/*
 * Dagger members-injection binding for LibraryUpdate. The linker first calls attach to resolve one
 * binding per injected dependency by its key. getDependencies then reports those bindings for
 * graph checks, and injectMembers copies each provided instance into the LibraryUpdate's
 * package-visible fields before handing off to Operation's own members binding. attach must run
 * before injectMembers, because the binding fields are null until it does.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for LibraryUpdate that is used to inject dependencies.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  /**
   * Each binding is looked up by the fully qualified type name used as its key in attach.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Requested with the "members/" key prefix, so it injects Operation's own fields into an
   * existing object rather than providing a new instance.
   */
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding can only inject fields into a
    // LibraryUpdate that already exists, never construct one; false marks it as not a singleton.
    super(null, "members/com.calviza.filliboyakatalog.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.EntitlementService", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.calviza.filliboyakatalog.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.calviza.filliboyakatalog.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", LibraryUpdate.class);
    // The superclass binding is requested with extra linker flags, unlike the plain type lookups
    // above.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", LibraryUpdate.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into getBindings, because this adapter
    // never constructs a LibraryUpdate itself.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    // Each get() returns whatever the resolved binding provides; all six must be set before
    // LibraryUpdate.doWork reads them.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Superclass injection runs last, after this class's own fields are assigned.
    supertype.injectMembers(object);
  }

}
