/*
 * Builds an AuthenticationHandler for a given library model and listener, then has the application
 * object graph fill its injected members before returning it.
 */
package com.calviza.filliboyakatalog.auth;

import com.calviza.filliboyakatalog.library.model.LibraryModel;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the AuthenticationHandler that runs one sign-in for the sign-in dialog.
 */
@Singleton
public class AuthenticationHandlerFactory {

    private final ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory(ObjectGraph applicationGraph) {
        _applicationGraph = applicationGraph;
    }

    public AuthenticationHandler create(LibraryModel libraryModel, AuthenticationHandler.Listener listener) {
        final AuthenticationHandler handler = new AuthenticationHandler(libraryModel, listener);
        // Injection runs after construction, so the handler's injected members are unset inside
        // its constructor and usable only once create returns.
        _applicationGraph.inject(handler);
        return handler;
    }
}
