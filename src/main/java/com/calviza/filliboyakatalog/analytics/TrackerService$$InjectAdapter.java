/*
 * Dagger binding that builds and fills in TrackerService. attach looks up bindings for the five
 * dependencies by class-name key, getDependencies reports them, injectMembers copies each
 * binding's value into the matching TrackerService field, and get creates a new instance and then
 * injects it. attach must run before get or injectMembers, because the binding fields are null
 * until then.
 */
package com.calviza.filliboyakatalog.analytics;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code TrackerService}.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements Provider<TrackerService>, MembersInjector<TrackerService>
{
	private Binding<SettingsService> _settingsService;
	private Binding<SignalFactory> _signalFactory;
	private Binding<OmnitureTracker> _defaultTracker;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<NetworkUtils> _networkUtils;

	public TrackerService$$InjectAdapter ()
	{
		// The first two keys name the provider and members-injection entries; true marks the
		// binding as a singleton, matching TrackerService's @Singleton.
		super ("com.calviza.filliboyakatalog.analytics.TrackerService", "members/com.calviza.filliboyakatalog.analytics.TrackerService", true, TrackerService.class);
	}

	@Override
	public void attach (Linker linker)
	{
		// Each request names TrackerService as the requester; the casts are unchecked because
		// requestBinding returns an untyped binding.
		_settingsService = (Binding<SettingsService>) linker.requestBinding ("com.calviza.filliboyakatalog.configuration.SettingsService", TrackerService.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding ("com.calviza.filliboyakatalog.signal.SignalFactory", TrackerService.class);
		_defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding ("com.calviza.filliboyakatalog.analytics.OmnitureTracker", TrackerService.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding ("com.calviza.filliboyakatalog.utils.DeviceUtils", TrackerService.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding ("com.calviza.filliboyakatalog.utils.NetworkUtils", TrackerService.class);
	}

	@Override
	public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Every dependency goes into the members set and none into getBindings, because the
		// constructor takes no arguments and all five are field-injected.
		injectMembersBindings.add (_settingsService);
		injectMembersBindings.add (_signalFactory);
		injectMembersBindings.add (_defaultTracker);
		injectMembersBindings.add (_deviceUtils);
		injectMembersBindings.add (_networkUtils);
	}

	@Override
	public void injectMembers (TrackerService object)
	{
		object._settingsService = _settingsService.get ();
		object._signalFactory = _signalFactory.get ();
		object._defaultTracker = _defaultTracker.get ();
		object._deviceUtils = _deviceUtils.get ();
		object._networkUtils = _networkUtils.get ();
	}

	@Override
	public TrackerService get ()
	{
		// The constructor runs before injectMembers, so it must not read any injected field.
		TrackerService result = new TrackerService ();
		injectMembers (result);
		return result;
	}
}
