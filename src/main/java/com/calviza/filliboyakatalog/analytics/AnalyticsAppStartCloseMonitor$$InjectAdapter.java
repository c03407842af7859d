/*
 * Builds and injects AnalyticsAppStartCloseMonitor for Dagger's runtime graph. The linker calls
 * attach first to resolve the SharedPreferencesFactory binding. get then constructs the monitor
 * and sets its field through injectMembers, so calling get or injectMembers before attach would
 * dereference a null binding.
 */
package com.calviza.filliboyakatalog.analytics;

import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
    implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true flag makes the binding a singleton, matching the monitor's @Singleton, so the graph
    // shares one instance.
    super("com.calviza.filliboyakatalog.analytics.AnalyticsAppStartCloseMonitor", "members/com.calviza.filliboyakatalog.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.calviza.filliboyakatalog.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to the members set, not the get set, because this dependency reaches the monitor by
    // field injection after construction.
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
