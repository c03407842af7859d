/*
 * Supplies NetworkUtils to the dependency graph through its constructor. attach looks up bindings
 * for the signal factory, connectivity manager and application by their keys, getDependencies
 * reports them to the graph, and get builds a new NetworkUtils from their values. The linker must
 * call attach before get, or the binding fields are still null.
 */
package com.calviza.filliboyakatalog.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the dagger file to the class for constructor injection.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
    private Binding<SignalFactory> signalFactory;
    private Binding<ConnectivityManager> connectivityManager;
    private Binding<Application> app;

    public NetworkUtils$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.NetworkUtils", "members/com.calviza.filliboyakatalog.utils.NetworkUtils", true, NetworkUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", NetworkUtils.class);
        connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
        app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go into getBindings, not injectMembersBindings, because all three are constructor
        // arguments and no fields are injected.
        getBindings.add(signalFactory);
        getBindings.add(connectivityManager);
        getBindings.add(app);
    }

    @Override
    public NetworkUtils get() {
        // Argument order follows the NetworkUtils constructor: signal factory, connectivity
        // manager, then application.
        return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
    }
}
