/*
 * Lets the Dagger object graph build and inject AuthenticationApi: attach looks up the bindings it
 * needs, getDependencies reports them for graph validation, and get constructs the service with an
 * AuthenticationProvider and then runs the members injection inherited from JsApiService. attach
 * must run before get or injectMembers, since both read the bindings it sets.
 */
package com.calviza.filliboyakatalog.jsapi;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph hands out one shared
    // AuthenticationApi.
    super("com.calviza.filliboyakatalog.jsapi.AuthenticationApi", "members/com.calviza.filliboyakatalog.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.calviza.filliboyakatalog.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }
}
