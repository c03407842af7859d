/*
 * Dagger binding that builds ViewFactory through its no-argument constructor; the true flag marks
 * it as a singleton, and get returns a new instance on each call.
 */
package com.calviza.filliboyakatalog.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ViewFactory}'s constructor.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements
        Provider<ViewFactory> {

    public ViewFactory$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.factories.ViewFactory",
                "members/com.calviza.filliboyakatalog.utils.factories.ViewFactory", true,
                ViewFactory.class);
    }

    @Override
    public ViewFactory get() {
        return new ViewFactory();
    }

}
