package com.calviza.filliboyakatalog.utils;

import com.calviza.filliboyakatalog.net.HttpUrlConnectionFactory;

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
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
    private Binding<HttpUrlConnectionFactory> _httpFactory;

    public HttpUtils$$InjectAdapter() {
        super("com.calviza.filliboyakatalog.utils.HttpUtils", "members/com.calviza.filliboyakatalog.utils.HttpUtils", true, HttpUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        // The connection factory is resolved at link time and reaches the instance through field
        // injection.
        _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.calviza.filliboyakatalog.net.HttpUrlConnectionFactory", HttpUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_httpFactory);
    }

    @Override
    public HttpUtils get() {
        HttpUtils result = new HttpUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HttpUtils object) {
        object._httpFactory = _httpFactory.get();
    }
}
