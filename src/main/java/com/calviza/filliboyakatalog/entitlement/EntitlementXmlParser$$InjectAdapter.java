package com.calviza.filliboyakatalog.entitlement;

import com.calviza.filliboyakatalog.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code EntitlementXmlParser} and its members.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements Provider<EntitlementXmlParser>, MembersInjector<EntitlementXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class.
    super("com.calviza.filliboyakatalog.entitlement.EntitlementXmlParser", "members/com.calviza.filliboyakatalog.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  /**
   * Used internally by the framework to associate the {@code Binding}s that have been requested.
   *
   * @param linker the current linker.
   */
  @Override
  public void attach(Linker linker) {
    // Only the superclass members are requested; the parser has no injected fields or constructor
    // arguments of its own.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  /**
   * Registers the bindings that are transitive dependencies for this one.
   *
   * @param getBindings the bindings that will be returned by the injector's {@code getBinding}
   *        methods.
   * @param injectMembersBindings the bindings that will be returned by the injector's
   *        {@code injectMembers} methods.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // No getBindings entries are added, since the constructor takes no arguments.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an instance of the bound type.
   *
   * @return an instance of the bound type.
   */
  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser();
    // Members are injected before the instance is returned, so superclass fields are set by then.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies in the fields and methods of an existing object.
   *
   * @param object the object to inject dependencies into.
   */
  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }
}
