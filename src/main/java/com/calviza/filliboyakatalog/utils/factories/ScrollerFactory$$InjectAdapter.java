/*
 * Dagger binding that builds ScrollerFactory through its no-argument constructor; the true flag
 * marks it as a singleton, and get returns a new instance on each call.
 */
package com.calviza.filliboyakatalog.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ScrollerFactory}'s constructor.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements
        Provider<ScrollerFactory> {

    public ScrollerFactory$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.factories.ScrollerFactory",
                "members/com.calviza.filliboyakatalog.utils.factories.ScrollerFactory", true,
                ScrollerFactory.class);
    }

    @Override
    public ScrollerFactory get() {
        return new ScrollerFactory();
    }

}
