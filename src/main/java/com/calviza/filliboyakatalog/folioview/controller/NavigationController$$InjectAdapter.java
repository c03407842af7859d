/*
 * Dagger binding that creates NavigationController objects and fills their two injected fields.
 * attach resolves the FolioViewUtils and ViewControllerFactory bindings through the linker, and
 * getDependencies reports them. get builds the object with the no-argument constructor and then
 * calls injectMembers, which copies each binding's current value into the object, so attach must
 * have run first.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of dependencies and a {@code Provider} of values for
 * {@code com.calviza.filliboyakatalog.folioview.controller.NavigationController}.
 */
public final class NavigationController$$InjectAdapter
		extends Binding<NavigationController>
		implements Provider<NavigationController>, MembersInjector<NavigationController>

{

	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<ViewControllerFactory> _controllerFactory;
	
	public NavigationController$$InjectAdapter()
	{
		// The true flag marks the binding as singleton, in line with the @Singleton annotation on
		// NavigationController.
		super(
			"com.calviza.filliboyakatalog.folioview.controller.NavigationController", 
			"members/com.calviza.filliboyakatalog.folioview.controller.NavigationController",
			true, 
			NavigationController.class);
	}
	
	@Override
	public void attach(Linker linker)
	{
		
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
			"com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils",
			NavigationController.class
		);
		
		_controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding(
			"com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", 
			NavigationController.class
		);
		
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both are reported only as members-injection dependencies, because the constructor takes
		// no arguments and the fields are set after construction.
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_controllerFactory);
	}

	
	@Override
	public NavigationController get()
	{
		final NavigationController result = new NavigationController();
		injectMembers(result);
		return result;
	}

	
	@Override
	public void injectMembers(NavigationController object)
	{
		object._folioViewUtils = _folioViewUtils.get();
		object._controllerFactory = _controllerFactory.get();
	}
}
