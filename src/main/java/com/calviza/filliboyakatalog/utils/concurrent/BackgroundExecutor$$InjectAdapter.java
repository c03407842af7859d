/*
 * Gives Dagger's object graph a way to build BackgroundExecutor through its no-argument
 * constructor, with no fields to inject.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code BackgroundExecutor}'s constructor.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
        implements Provider<BackgroundExecutor> {

    public BackgroundExecutor$$InjectAdapter() {
        // The first key is the one dependents request, the second is the members key, and true
        // marks the binding as a singleton.
        super("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor",
                "members/com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", true,
                BackgroundExecutor.class);
    }

    @Override
    public BackgroundExecutor get() {
        return new BackgroundExecutor();
    }

}
