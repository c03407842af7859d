/*
 * Lets Dagger build and member-inject the singleton MemoryManager. attach must run first so the
 * three dependency bindings are set before get or injectMembers read them. get passes the
 * SignalFactory to the constructor and then fills the DeviceUtils and ThreadUtils fields.
 * getDependencies reports SignalFactory as a constructor dependency and the other two as member
 * dependencies.
 */
package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for a singleton {@link MemoryManager}.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements Provider<MemoryManager>, MembersInjector<MemoryManager>
{

    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public MemoryManager$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.content.MemoryManager", "members/com.calviza.filliboyakatalog.content.MemoryManager", true, MemoryManager.class);
    }

    @Override
    public void attach(Linker linker) {
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", MemoryManager.class);
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", MemoryManager.class);
        threadUtilsBinding = (Binding<ThreadUtils>)linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", MemoryManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> constructorBindings, Set<Binding<?>> membersBindings) {
        constructorBindings.add(signalFactoryBinding);
        // DeviceUtils and ThreadUtils are listed as members dependencies because they fill fields
        // rather than constructor arguments.
        membersBindings.add(deviceUtilsBinding);
        membersBindings.add(threadUtilsBinding);
    }

    @Override
    public MemoryManager get()
    {
        MemoryManager memoryManager = new MemoryManager(signalFactoryBinding.get());
        // The constructor already reads _deviceUtils, which it gets by injecting itself through
        // the application graph. This step assigns both fields again after construction and does
        // not supply that earlier value.
        injectMembers(memoryManager);
        return memoryManager;
    }

    @Override
    public void injectMembers(MemoryManager object) {
        object._deviceUtils = deviceUtilsBinding.get();
        object._threadUtils = threadUtilsBinding.get();
    }
}
