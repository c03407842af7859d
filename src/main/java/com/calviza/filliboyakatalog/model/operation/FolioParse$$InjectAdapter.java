package com.calviza.filliboyakatalog.model.operation;

import com.calviza.filliboyakatalog.utils.factories.OperationFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<FolioParse>} implementation which satisfies
 * Dagger's infrastructure requirements, including:
 * <ul>
 * <li>Filling the annotated members {@code _operationFactory}.</li>
 * <li>Injecting the {@code com.calviza.filliboyakatalog.utils.operation.Operation} supertype.</li>
 * </ul>
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // Members-only binding: there is no provide key and it is not a singleton. FolioParse is
    // constructed with arguments and injected afterwards.
    super(null, "members/com.calviza.filliboyakatalog.model.operation.FolioParse", false, FolioParse.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The key strings must equal the fully qualified type names. Renaming a class means updating
    // them here.
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.calviza.filliboyakatalog.utils.factories.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", FolioParse.class, false, true);
  }

  /**
   * Add the types required to perform members injection to {@code
   * injectMembersBindings}. If your members injector inherits other members,
   * make sure that those are included in this set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed so the linker can check everything injectMembers uses.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Complete injection of the injectable members of {@code instance} and
   * every injectable member inherited from its superclasses.
   */
  @Override public void injectMembers(FolioParse instance) {
    instance._operationFactory = _operationFactory.get();
    // Fields declared in Operation are filled after _operationFactory, through its members
    // binding.
    supertype.injectMembers(instance);
  }
}
