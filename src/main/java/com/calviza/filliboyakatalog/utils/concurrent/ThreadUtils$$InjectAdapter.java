/*
 * Dagger binding that builds ThreadUtils through its no-argument constructor; the true flag marks
 * it as a singleton, and get returns a new instance on each call.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ThreadUtils}'s constructor.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements
        Provider<ThreadUtils> {

    public ThreadUtils$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils",
                "members/com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", true,
                ThreadUtils.class);
    }

    @Override
    public ThreadUtils get() {
        return new ThreadUtils();
    }

}
