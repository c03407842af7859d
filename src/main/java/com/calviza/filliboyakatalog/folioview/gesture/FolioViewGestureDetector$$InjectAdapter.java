/*
 * Dagger binding that creates FolioViewGestureDetector through its constructor. attach gets the
 * Context and FolioViewGestureListener bindings from the linker, getDependencies reports them, and
 * get passes their values to the constructor, so attach must run before get.
 */
package com.calviza.filliboyakatalog.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector}.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>
        implements Provider<FolioViewGestureDetector> {

    private Binding<Context> context;
    private Binding<FolioViewGestureListener> listener;

    public FolioViewGestureDetector$$InjectAdapter() {
        // The provide key and the members key both name the detector class. The true flag marks
        // this binding as a singleton, which matches the class's @Singleton annotation.
        super("com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector",
                "members/com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector", true,
                FolioViewGestureDetector.class);
    }

    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
        listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
    }

    /**
     * Both bindings are constructor arguments, so they go in getBindings. injectMembersBindings
     * stays empty because the adapter injects no fields.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(listener);
    }

    public FolioViewGestureDetector get() {
        FolioViewGestureDetector result = new FolioViewGestureDetector(context.get(), listener.get());
        return result;
    }

}
