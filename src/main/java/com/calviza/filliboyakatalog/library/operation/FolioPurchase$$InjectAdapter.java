/*
 * Fills FolioPurchase's four @Inject fields for Dagger's object graph. attach asks the Linker for
 * one binding per dependency, keyed by its type name, plus a members-only binding for the
 * Operation superclass. getDependencies reports all five as members-injection dependencies so the
 * graph can link and check them. injectMembers then assigns each field from its binding and lets
 * the superclass binding fill the inherited fields. attach must run before the other two methods,
 * because until then every binding field is null.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  /**
   * Members-only binding for Operation, used to inject the inherited fields after this class's own
   * fields.
   */
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject into an existing
    // instance rather than provide new ones; false means it is not a singleton.
    super(null, "members/com.calviza.filliboyakatalog.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", FolioPurchase.class);
    // The false/true flags let the Operation binding link even if Operation declares no injectable
    // members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // The superclass fields are injected last, after the four FolioPurchase fields have been set.
    supertype.injectMembers(object);
  }
}
