/*
 * Dagger binding that builds the ActivityLifecycleService singleton. attach resolves the
 * MainApplication and SignalFactory bindings, getDependencies reports both so the graph can check
 * them, and get passes their instances to the constructor. attach must run before get, or the
 * binding fields are still null.
 */
package com.calviza.filliboyakatalog.utils;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.calviza.filliboyakatalog.utils.ActivityLifecycleService}.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class, so the
    // graph keeps one instance.
    super("com.calviza.filliboyakatalog.utils.ActivityLifecycleService", "members/com.calviza.filliboyakatalog.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.calviza.filliboyakatalog.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
