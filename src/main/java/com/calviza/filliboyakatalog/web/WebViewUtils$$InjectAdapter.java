/*
 * Dagger binding that lets the object graph supply WebViewUtils; get() only constructs a new
 * instance, because the class has no injected fields.
 */
package com.calviza.filliboyakatalog.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * InjectAdapter for WebViewUtils to satisfy Dagger's code
 * gen.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

    /**
     * Default constructor.
     */
    public WebViewUtils$$InjectAdapter() {
        // The first key is the provide key and the second the members key; true marks the binding
        // as a singleton, so the graph reuses one instance.
        super("com.calviza.filliboyakatalog.web.WebViewUtils", "members/com.calviza.filliboyakatalog.web.WebViewUtils",
                true, WebViewUtils.class);
    }

    /**
     * Get method for the InjectAdapter.
     *
     * @see javax.inject.Provider#get()
     */
    @Override
    public WebViewUtils get() {
        return new WebViewUtils();
    }
}
