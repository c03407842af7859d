package com.calviza.filliboyakatalog.utils;

import com.calviza.filliboyakatalog.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the dagger file to the class.
 * This class has fields that need to be injected,
 * so they can be referenced by the object instantiated
 * in the dagger file.  
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
    private Binding<TrackerService> _trackerService;

    public ExternalIntentHandler$$InjectAdapter() {
        // The final argument marks this binding as a singleton, matching the @Singleton annotation
        // on the class.
        super("com.calviza.filliboyakatalog.utils.ExternalIntentHandler", "members/com.calviza.filliboyakatalog.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        // The tracker binding is resolved at link time and read only when members are injected.
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", ExternalIntentHandler.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public ExternalIntentHandler get() {
        // The constructor injects itself from the application graph before this adapter injects
        // the member again.
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ExternalIntentHandler object) {
        object._trackerService = _trackerService.get();
    }
}
