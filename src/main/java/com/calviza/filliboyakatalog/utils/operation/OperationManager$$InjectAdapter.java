/*
 * Supplies Dagger with the OperationManager binding by passing the resolved BackgroundExecutor to
 * the manager's constructor.
 */
package com.calviza.filliboyakatalog.utils.operation;

import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    // The true argument marks the binding as singleton, matching the @Singleton annotation, so one
    // manager is shared.
    super("com.calviza.filliboyakatalog.utils.operation.OperationManager", "members/com.calviza.filliboyakatalog.utils.operation.OperationManager", true, OperationManager.class);
  }
  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // The executor goes into getBindings because it is a constructor argument; the manager has no
    // injected fields.
    getBindings.add(executor);
  }
  @Override
  public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }
}
