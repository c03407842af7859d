package com.calviza.filliboyakatalog.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter class used to inject our {@link OmnitureTracker}
 *
 */
public final class OmnitureTracker$$InjectAdapter extends Binding<OmnitureTracker> implements
        Provider<OmnitureTracker>, MembersInjector<OmnitureTracker> {
    /**
     * Injected app start and close monitor.
     */
    private Binding<AnalyticsAppStartCloseMonitor> _appStateMonitor;

    /**
     * Injected overlay monitor.
     */
    private Binding<AnalyticsOverlayTrackingMonitor> _overlayMonitor;

    /**
     * Constructor needed for dagger injection.
     */
    public OmnitureTracker$$InjectAdapter() {
        // The final true marks the binding as a singleton, matching @Singleton on the class.
        super("com.calviza.filliboyakatalog.analytics.OmnitureTracker", "members/com.calviza.filliboyakatalog.analytics.OmnitureTracker", true,
                OmnitureTracker.class);
    }

    /**
     * Implements linkages to injected types.
     *
     * @param linker The Dagger linker.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Both monitors are requested by key, and OmnitureTracker.class is passed as the
        // requesting type.
        _appStateMonitor = (Binding<AnalyticsAppStartCloseMonitor>) linker
                .requestBinding("com.calviza.filliboyakatalog.analytics.AnalyticsAppStartCloseMonitor", OmnitureTracker.class);
        _overlayMonitor = (Binding<AnalyticsOverlayTrackingMonitor>) linker
                .requestBinding("com.calviza.filliboyakatalog.analytics.AnalyticsOverlayTrackingMonitor", OmnitureTracker.class);
    }

    /**
     * Copies linked objects into a set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> requiredBindings) {
        // Both monitors are required, so linking fails if either binding is missing.
        requiredBindings.add(_appStateMonitor);
        requiredBindings.add(_overlayMonitor);
    }

    /**
     * Returns the new instance of the retained object.
     *
     * @return The newly instantiated {@link OmnitureTracker} with injected members.
     */
    @Override
    public OmnitureTracker get() {
        // The no-argument constructor is used, and the monitors are set afterwards through field
        // injection.
        OmnitureTracker result = new OmnitureTracker();
        injectMembers(result);
        return result;
    }

    /**
     * Inject the rest of the members.
     *
     * @param object The object we're injecting.
     */
    @Override
    public void injectMembers(OmnitureTracker object) {
        // The fields are package-private so this adapter in the same package can assign them
        // directly.
        object._appStateMonitor = _appStateMonitor.get();
        object._overlayMonitor = _overlayMonitor.get();
    }
}
