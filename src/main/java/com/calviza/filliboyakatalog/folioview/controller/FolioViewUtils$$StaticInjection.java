/*
 * Dagger static injection for FolioViewUtils: attach requests the DeviceUtils binding from the
 * linker, and inject later copies that binding's value into the static field.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Fills the static dependencies of FolioViewUtils.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection
{

	private Binding<DeviceUtils> _deviceUtils;

	@Override
	public void attach(Linker linker)
	{
		
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
			"com.calviza.filliboyakatalog.utils.DeviceUtils", FolioViewUtils.class
		);
		
	}

	
	@Override
	public void inject()
	{
		// Must run after attach, since _deviceUtils stays null until attach assigns it.
		FolioViewUtils._deviceUtils = _deviceUtils.get();
	}
}
