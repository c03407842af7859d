/*
 * Fills the three injected fields of ContentImpl from a Dagger object graph. attach looks up each
 * binding by its key string through the Linker. getDependencies reports all three as
 * member-injection dependencies. injectMembers then copies each binding's current value into the
 * target's package-private fields. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This is an auto generated class, created by the annotation processor.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ContentImpl$$InjectAdapter() {
    // The null provide key and the members key mean this adapter only injects fields into an
    // existing object and never constructs one. The false flag marks it as not a singleton.
    super(null, "members/com.calviza.filliboyakatalog.model.ContentImpl", false, ContentImpl.class);
  }

  /**
   * Each binding is requested with ContentImpl.class as the requiring type.
   */
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.calviza.filliboyakatalog.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", ContentImpl.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  /**
   * The values are assigned straight into the fields, so the target class and this adapter must
   * share a package.
   */
  @Override public void injectMembers(ContentImpl object) {
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
