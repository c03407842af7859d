/*
 * Dagger binding that both creates DpsWebViewClient and fills its NetworkUtils field. attach
 * resolves the NetworkUtils binding and getDependencies reports it. get builds a client and then
 * calls injectMembers on it.
 */
package com.calviza.filliboyakatalog.webview;

import com.calviza.filliboyakatalog.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding between the Client and the graph.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
implements Provider<DpsWebViewClient>, MembersInjector<DpsWebViewClient> {

    private Binding<NetworkUtils> _networkUtils;

    /**
     * Constructs a new client adapter.
     */
    public DpsWebViewClient$$InjectAdapter() {
        // false marks the binding as not a singleton, so each get returns a new client.
        super("com.calviza.filliboyakatalog.webview.DpsWebViewClient",
                "members/com.calviza.filliboyakatalog.webview.DpsWebViewClient",
                false, DpsWebViewClient.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", DpsWebViewClient.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> set, final Set<Binding<?>> set1) {
        // set1 is the members-injection set, because NetworkUtils is assigned to a field, not
        // passed to a constructor.
        set1.add(_networkUtils);
    }

    @Override
    public DpsWebViewClient get() {
        // The no-argument constructor already injects from the application graph; injectMembers
        // then assigns _networkUtils again from this adapter's binding.
        DpsWebViewClient dpsWebViewClient = new DpsWebViewClient();
        injectMembers(dpsWebViewClient);
        return dpsWebViewClient;
    }

    @Override
    public void injectMembers(final DpsWebViewClient object) {
        // Requires attach to have run, otherwise _networkUtils is still null here.
        object._networkUtils = _networkUtils.get();
    }
}
