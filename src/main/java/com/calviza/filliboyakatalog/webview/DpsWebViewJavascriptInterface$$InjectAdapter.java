/*
 * Injects the two fields of DpsWebViewJavascriptInterface through Dagger: the NavigationController
 * and the ExternalIntentHandler. attach looks up both bindings from the linker by their fully
 * qualified type keys. getDependencies reports them so the graph can check them, and injectMembers
 * copies each binding's value into the matching package-private field. attach must run before
 * injectMembers. No supertype binding is requested, so only these two fields are injected.
 */
package com.calviza.filliboyakatalog.webview;

import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link DpsWebViewJavascriptInterface}'s members.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>
                                                      implements MembersInjector<DpsWebViewJavascriptInterface> {

  private Binding<NavigationController> _navigationController;

  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
      // Only a members key is given, with no provide key, and the binding is not a singleton.
      super(
          null, "members/com.calviza.filliboyakatalog.webview.DpsWebViewJavascriptInterface",
          false,
          DpsWebViewJavascriptInterface.class);
  }

  /**
   * These keys have no members/ prefix, so they ask for provided instances rather than members
   * injection.
   */
  @Override public void attach(Linker linker) {
      _navigationController = (Binding<NavigationController>) linker.requestBinding(
              "com.calviza.filliboyakatalog.folioview.controller.NavigationController",
              DpsWebViewJavascriptInterface.class);
      _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
              "com.calviza.filliboyakatalog.utils.ExternalIntentHandler",
              DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> acceptedMemberInjectBindings,
      Set<Binding<?>> acceptedElementInjectBindings) {
    acceptedElementInjectBindings.add(_navigationController);
    acceptedElementInjectBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
