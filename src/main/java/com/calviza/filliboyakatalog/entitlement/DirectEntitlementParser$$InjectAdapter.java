/*
 * Dagger binding that builds DirectEntitlementParser through its no-argument constructor and then
 * runs the member injection declared by BaseXmlParser. attach resolves that supertype members
 * binding, getDependencies reports it only as a members-injection dependency, and get constructs
 * and then injects.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.calviza.filliboyakatalog.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {
	private Binding<BaseXmlParser> supertype;
	
	public DirectEntitlementParser$$InjectAdapter()
	{
		// The third argument marks this binding as a singleton, which matches the @Singleton
		// annotation on the parser.
		super(
				"com.calviza.filliboyakatalog.entitlement.DirectEntitlementParser", 
				"members/com.calviza.filliboyakatalog.entitlement.DirectEntitlementParser", 
				true,
				DirectEntitlementParser.class);
	}
	
	@Override
	public void attach(Linker linker) {
		// Only the supertype's members key is requested, because all injection this adapter
		// performs goes through BaseXmlParser.
		supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}
	
	@Override
	public DirectEntitlementParser get() {
		DirectEntitlementParser obj = new DirectEntitlementParser();
		injectMembers(obj);
		return obj;
	}
	
	@Override
	public void injectMembers(DirectEntitlementParser o) {
		// get depends on this call to fill inherited fields before it returns the instance.
		supertype.injectMembers(o);
	}
	
}
