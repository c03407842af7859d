/*
 * Supplies Dagger with a binding for Operation. attach resolves bindings for the manager, the
 * signal factory and the background executor. get builds an Operation through its no-argument
 * constructor, and injectMembers fills its three package-private fields from those bindings.
 */
package com.calviza.filliboyakatalog.utils.operation;

import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // The false argument marks the binding as not singleton, so each get call yields a new
    // Operation.
    super("com.calviza.filliboyakatalog.utils.operation.Operation<T>", "members/com.calviza.filliboyakatalog.utils.operation.Operation", false, Operation.class);
  }
  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.calviza.filliboyakatalog.utils.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", Operation.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All three go into injectBindings rather than getBindings because they are set as fields
    // after construction, not passed to the constructor.
    injectBindings.add(_operationManager);
    injectBindings.add(_signalFactory);
    injectBindings.add(_executor);
  }
  @Override
  public Operation get() {
    Operation result = new Operation();
    // Fields must be filled before postConstruct runs, because postConstruct reads _signalFactory
    // and _operationManager to create the signals and register the Operation.
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
