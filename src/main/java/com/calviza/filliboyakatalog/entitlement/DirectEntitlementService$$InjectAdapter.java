/*
 * Dagger binding that builds DirectEntitlementService through constructor injection. attach looks
 * up one binding for each constructor argument. getDependencies lists all five as get-time
 * dependencies and none for member injection. get calls each binding's get and passes the results
 * in the constructor's parameter order.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {
	private Binding<SignalFactory> signalFactory;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementParser> xmlParser;
	
	public DirectEntitlementService$$InjectAdapter()
	{
		// The true flag makes this a singleton binding, so one service instance is shared.
		super(
				"com.calviza.filliboyakatalog.entitlement.DirectEntitlementService", 
				"members/com.calviza.filliboyakatalog.entitlement.DirectEntitlementService", 
				true,
				DirectEntitlementService.class);
	}
	
	@Override
	public void attach(Linker linker) {
		// Keys are fully qualified type names, and DirectEntitlementService is given as the class
		// that requires each one.
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", DirectEntitlementService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.HttpUtils", DirectEntitlementService.class);
		settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", DirectEntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", DirectEntitlementService.class);
		xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Registering these as get dependencies lets the linker resolve all five before get builds
		// the service.
		getBindings.add(signalFactory);
		getBindings.add(httpUtils);
		getBindings.add(settingsService);
		getBindings.add(deviceUtils);
		getBindings.add(xmlParser);
	}
	
	@Override
	public DirectEntitlementService get() {
		// The argument order must follow the constructor signature: signal factory, HTTP helper,
		// settings, device helper, then parser. The fields are filled only after attach has run.
		DirectEntitlementService result = new DirectEntitlementService(
				signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
		return result;
	}
	
}
