/*
 * Dagger binding that fills in the injected members of an existing WebOverlayView rather than
 * constructing one. attach must run first to resolve the two bindings. injectMembers then sets the
 * lifecycle delegate factory field and hands the same object to the DpsAbstractWebView members
 * binding, so fields declared on the superclass are filled too.
 */
package com.calviza.filliboyakatalog.content.overlays.web;

import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory;
import com.calviza.filliboyakatalog.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // A null provide key means this binding is found only by its members key, not requested as a
    // WebOverlayView value.
    super(null, "members/com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView", false,
        WebOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
        "com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.calviza.filliboyakatalog.webview.DpsAbstractWebView",
        WebOverlayView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> required) {
    // Both are reported as required so the linker resolves them before injectMembers calls get on
    // them.
    required.add(_contentLifecycleDelegateFactory);
    required.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
