/*
 * Builds and fills UpgradeHelper instances for Dagger's object graph. attach asks the Linker for
 * the SharedPreferencesFactory and EntitlementService bindings, and getDependencies reports both
 * as members-injection dependencies. get creates an instance with the no-argument constructor and
 * then hands it to injectMembers, which assigns both fields. attach must run before get or
 * injectMembers, because the two binding fields stay null until then.
 */
package com.calviza.filliboyakatalog.persistence;

import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for
 * {@link com.calviza.filliboyakatalog.persistence.UpgradeHelper}.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
		implements Provider<UpgradeHelper>, MembersInjector<UpgradeHelper> {
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<EntitlementService> _entitlementService;

	public UpgradeHelper$$InjectAdapter() {
		// The true argument marks the binding as a singleton, which matches the @Singleton
		// annotation on UpgradeHelper.
		super("com.calviza.filliboyakatalog.persistence.UpgradeHelper", "members/com.calviza.filliboyakatalog.persistence.UpgradeHelper",
				true, UpgradeHelper.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker
				.requestBinding("com.calviza.filliboyakatalog.utils.SharedPreferencesFactory",
						UpgradeHelper.class);
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding(
				"com.calviza.filliboyakatalog.entitlement.EntitlementService", UpgradeHelper.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_entitlementService);
	}

	@Override
	public UpgradeHelper get() {
		UpgradeHelper result = new UpgradeHelper();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(UpgradeHelper object) {
		// The fields are assigned directly because they are package-private, so this adapter must
		// stay in the same package as UpgradeHelper.
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._entitlementService = _entitlementService.get();
	}
}
