/*
 * Builds SignOut instances and fills their injected fields for the dependency graph. The linker
 * first calls attach, which resolves one binding per injected SignOut field plus a members-only
 * binding for the Operation superclass. getDependencies reports all of them as members-injection
 * dependencies. get constructs with the no-argument constructor and immediately runs
 * injectMembers, which copies a value from each binding into the matching field and then lets the
 * superclass binding inject Operation's own members. attach must run before get or injectMembers,
 * because every binding field is null until then.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<SignOut>} implementing cascading injection
 * of injectable fields and methods of base classes.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut>
		implements Provider<SignOut>, MembersInjector<SignOut> {

	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<EntitlementService> _entitlementService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SettingsService> _settingsService;
	/**
	 * Members-only binding for the Operation superclass, used to inject the fields Operation
	 * declares after SignOut's own fields are set.
	 */
	private Binding<Operation> supertype;

	/**
	 * Creates a new binding to {@code SignOut}.
	 */
	public SignOut$$InjectAdapter() {
		// The first key identifies this binding as a provider of SignOut, the "members/" key as
		// its members injector; false means it is not a singleton, so each get call builds a new
		// SignOut.
		super("com.calviza.filliboyakatalog.library.operation.SignOut",
			"members/com.calviza.filliboyakatalog.library.operation.SignOut", false,
			SignOut.class);
	}

	/**
	 * Links to dependencies of {@code SignOut}.
	 *
	 * @param linker the linker providing bindings to JIT create bindings
	 * for injected fields.
	 */
	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified type names, and SignOut.class is passed as the class that
		// requires each binding.
		_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthenticationProvider",
			SignOut.class);
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.EntitlementService",
			SignOut.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel",
			SignOut.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils",
			SignOut.class);
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager",
			SignOut.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService",
			SignOut.class);
		// The "members/" key asks only for field injection into the superclass, not for a way to
		// construct an Operation.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation",
			SignOut.class, false, true);
	}

	/**
	 * Add the bindings together.
	 */
	@Override
	public void getDependencies(
			Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Everything goes into injectMembersBindings and nothing into getBindings, because
		// construction itself needs no injected arguments.
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Return the injectable instance.
	 * Members injections are run immediately after instances are created.
	 */
	@Override
	public SignOut get() {
		// A plain constructor call, so all fields stay null until injectMembers runs on the next
		// line.
		SignOut result = new SignOut();
		injectMembers(result);
		return result;
	}

	/**
	 * Inject members of {@code SignOut}.
	 *
	 * @param object of which members need to be injected.
	 */
	@Override
	public void injectMembers(SignOut object) {
		// Fields are filled in a fixed order, with SignOut's own fields first and the superclass
		// members last.
		object._authenticationProvider = _authenticationProvider.get();
		object._entitlementService = _entitlementService.get();
		object._libraryModel = _libraryModel.get();
		object._networkUtils = _networkUtils.get();
		object._persistenceManager = _persistenceManager.get();
		object._settingsService = _settingsService.get();
		supertype.injectMembers(object);
	}

}
