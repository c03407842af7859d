/*
 * Dagger binding that creates PurchasingServiceFactory and fills its SettingsService field. attach
 * looks up the SettingsService binding through the Linker, getDependencies reports it as a
 * members-injection dependency, and get builds the object and then runs injectMembers. attach must
 * run before get or injectMembers, because both read the binding it stores.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.calviza.filliboyakatalog.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} from {@link PurchasingServiceFactory} to its injectable
 * members. Instances of this class are linked to
 * {@link PurchasingServiceFactory} as necessary.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
    implements Provider<PurchasingServiceFactory>, MembersInjector<PurchasingServiceFactory> {

  private Binding<SettingsService> _settingsService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // The first key provides the type and the second injects its members; true marks the binding
    // as a singleton, matching @Singleton on the class.
    super("com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", "members/com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // It goes only into the members set because the constructor takes no arguments and the
    // dependency is set as a field.
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    // Asks the binding for a value on each injection and writes it straight into the
    // package-visible field.
    object._settingsService = _settingsService.get();
  }

}
