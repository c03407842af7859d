/*
 * Lets the injection graph build LibraryOperationFactory. attach asks the linker for the
 * ObjectGraph binding, getDependencies reports it as a constructor dependency, and get passes its
 * value to the constructor. attach has to run before get, since objectGraph is null until then.
 */
package com.calviza.filliboyakatalog.library.operation;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory}'s
 * constructor.
 */
public final class LibraryOperationFactory$$InjectAdapter extends Binding<LibraryOperationFactory> implements Provider<LibraryOperationFactory> {
  private Binding<ObjectGraph> objectGraph;

  public LibraryOperationFactory$$InjectAdapter() {
    // The true argument marks this as a singleton binding, matching the class's @Singleton
    // annotation.
    super("com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", "members/com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", true, LibraryOperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    objectGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", LibraryOperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(objectGraph);
  }

  @Override
  public LibraryOperationFactory get() {
    return new LibraryOperationFactory(objectGraph.get());
  }

}
