/*
 * Supplies SettingsService instances to the Dagger 1 object graph by calling its four-argument
 * constructor. The linker first calls attach, which looks up a binding for each constructor
 * argument by its fully qualified class name. getDependencies then reports those four bindings,
 * and get builds an instance from their current values. attach must run before get, because the
 * binding fields stay null until then.
 */
package com.calviza.filliboyakatalog.configuration;

import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The true flag marks this binding as a singleton, so the graph reuses one instance.
    super("com.calviza.filliboyakatalog.configuration.SettingsService", "members/com.calviza.filliboyakatalog.configuration.SettingsService", true, SettingsService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    configService = (Binding<ConfigService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", SettingsService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override public SettingsService get() {
    // Arguments follow the constructor's parameter order. Each call creates a new object, and
    // reuse of the singleton is left to the graph.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }
}
