package com.calviza.filliboyakatalog.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of dependencies and a {@code Provider} of values for
 * {@code com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils}.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
		implements Provider<FolioViewUtils>

{

	/**
	 * Keys are the class name for providing and the "members/" name for member injection; true
	 * marks the binding as singleton.
	 */
	public FolioViewUtils$$InjectAdapter()
	{
		super(
			"com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", 
			"members/com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils",
			true, 
			FolioViewUtils.class);
	}

	
	@Override
	public FolioViewUtils get()
	{
		// The class has no injected instance fields, so no member injection is needed after
		// construction.
		return new FolioViewUtils();
	}
	
}
