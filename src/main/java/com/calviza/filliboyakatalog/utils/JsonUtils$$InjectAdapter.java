package com.calviza.filliboyakatalog.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the dagger file to the class for constructor injection.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {
    public JsonUtils$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.JsonUtils", "members/com.calviza.filliboyakatalog.utils.JsonUtils", true, JsonUtils.class);
    }

    @Override
    public JsonUtils get() {
        // JsonUtils has no dependencies, so get() simply constructs it.
        return new JsonUtils();
    }
}
