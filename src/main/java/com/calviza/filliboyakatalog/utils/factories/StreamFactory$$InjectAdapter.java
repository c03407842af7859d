/*
 * Dagger binding that builds StreamFactory through its no-argument constructor; the true flag
 * marks it as a singleton, and get returns a new instance on each call.
 */
package com.calviza.filliboyakatalog.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code StreamFactory}'s constructor.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements
        Provider<StreamFactory> {

    public StreamFactory$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.factories.StreamFactory",
                "members/com.calviza.filliboyakatalog.utils.factories.StreamFactory", true,
                StreamFactory.class);
    }

    @Override
    public StreamFactory get() {
        return new StreamFactory();
    }

}
