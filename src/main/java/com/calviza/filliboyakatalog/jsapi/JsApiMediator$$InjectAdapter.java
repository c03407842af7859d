/*
 * Supplies field injection for JsApiMediator, filling its AuthenticationApi and ThreadUtils fields
 * from the graph once attach has resolved both bindings.
 */
package com.calviza.filliboyakatalog.jsapi;

import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // The null provide key means the graph never constructs a JsApiMediator; it is built with its
    // WebView and only has its fields injected.
    super(null, "members/com.calviza.filliboyakatalog.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.calviza.filliboyakatalog.jsapi.AuthenticationApi", JsApiMediator.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, so both go in the members set and none in the get set.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(JsApiMediator object) {
    object._authenticationApi = _authenticationApi.get();
    object._threadUtils = _threadUtils.get();
  }
}
