/*
 * Dagger binding that creates OperationFactory and fills its two injected fields. attach looks up
 * the SignalFactory and ObjectGraph bindings from the linker, and getDependencies reports both as
 * members dependencies. get constructs the object, then calls injectMembers, which copies each
 * binding's current value into the package-private fields. attach must run before get or
 * injectMembers, because both bindings are null until it does.
 */
package com.calviza.filliboyakatalog.utils.factories;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OperationFactory}'s members.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
        implements Provider<OperationFactory>, MembersInjector<OperationFactory> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<ObjectGraph> _applicationGraph;

    public OperationFactory$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.factories.OperationFactory",
                "members/com.calviza.filliboyakatalog.utils.factories.OperationFactory", true,
                OperationFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // The keys are the full type names under which the graph finds each binding.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.calviza.filliboyakatalog.signal.SignalFactory", OperationFactory.class);
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
                OperationFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_applicationGraph);
    }

    @Override
    public OperationFactory get() {
        OperationFactory result = new OperationFactory();
        // Members are injected right after construction, so the returned factory already holds its
        // graph and signal factory.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OperationFactory object) {
        object._signalFactory = _signalFactory.get();
        object._applicationGraph = _applicationGraph.get();
    }

}
