/*
 * Builds and injects FolioFactory instances from a Dagger object graph. attach resolves the
 * ObjectGraph binding, and get creates a factory and fills its applicationGraph field. attach must
 * run first.
 */
package com.calviza.filliboyakatalog.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This is an auto generated class, created by the annotation processor.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.calviza.filliboyakatalog.model.FolioFactory", "members/com.calviza.filliboyakatalog.model.FolioFactory", true, FolioFactory.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  /**
   * Calls the no-argument constructor, then injects the graph field; the factory's create methods
   * need that field set.
   */
  @Override public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
