/*
 * Lets a Dagger object graph build and inject EntitlementService. attach resolves one binding per
 * dependency, keyed by fully qualified class name. getDependencies reports those bindings to the
 * graph, splitting the three constructor dependencies from the five field dependencies. get builds
 * the instance through its constructor and then fills its injected fields through injectMembers.
 * attach must run before get or injectMembers; until then every binding field is null and the
 * first get() on it throws NullPointerException.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as both the Provider that creates new instances and the MembersInjector that fills fields
 * on an existing instance.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
    implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<EntitlementXmlParser> xmlParserBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;

  public EntitlementService$$InjectAdapter() {
    // Passes the provide key and the members key, both built from the class name, plus a true flag
    // that matches the @Singleton annotation on the class.
    super("com.calviza.filliboyakatalog.entitlement.EntitlementService", "members/com.calviza.filliboyakatalog.entitlement.EntitlementService", true, EntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names EntitlementService.class as the requester, so the graph can say who
    // needed a key it cannot satisfy.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", EntitlementService.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.calviza.filliboyakatalog.utils.SharedPreferencesFactory", EntitlementService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.HttpUtils", EntitlementService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", EntitlementService.class);
    xmlParserBinding = (Binding<EntitlementXmlParser>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.EntitlementXmlParser", EntitlementService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", EntitlementService.class);
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.calviza.filliboyakatalog.entitlement.DirectEntitlementService", EntitlementService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These three are consumed by the constructor in get(); the five added to
    // injectMembersBindings are only written into fields afterwards.
    getBindings.add(signalFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(sharedPreferencesFactoryBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(xmlParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
  }

  @Override
  public EntitlementService get() {
    // The argument order must match the constructor signature. The constructor already queues a
    // background task, but that task only touches _sharedPreferencesFactory, which is set before
    // injectMembers runs.
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), backgroundExecutorBinding.get(), sharedPreferencesFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Writes the package-private fields directly, so this class has to stay in the same package as
    // EntitlementService.
    object._httpUtils = httpUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._xmlParser = xmlParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
  }

}
