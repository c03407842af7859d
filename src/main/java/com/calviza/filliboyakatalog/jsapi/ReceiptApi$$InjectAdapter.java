/*
 * Lets the Dagger graph build ReceiptApi: attach resolves the LibraryModel binding and the
 * JsApiService members binding, and get passes the model to the constructor before running
 * inherited members injection.
 */
package com.calviza.filliboyakatalog.jsapi;

import com.calviza.filliboyakatalog.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReceiptApi$$InjectAdapter extends Binding<ReceiptApi> implements Provider<ReceiptApi>, MembersInjector<ReceiptApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<JsApiService> supertype;

  public ReceiptApi$$InjectAdapter() {
    // The false flag makes this binding unscoped, so each get builds a new ReceiptApi with its own
    // mediator set and active flag.
    super("com.calviza.filliboyakatalog.jsapi.ReceiptApi", "members/com.calviza.filliboyakatalog.jsapi.ReceiptApi", false, ReceiptApi.class);
  }

  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", ReceiptApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.calviza.filliboyakatalog.jsapi.JsApiService", ReceiptApi.class, false, true);
  }

  /**
   * The model is a constructor dependency and the supertype a members one, hence the two sets.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public ReceiptApi get() {
    ReceiptApi result = new ReceiptApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ReceiptApi object) {
    supertype.injectMembers(object);
  }
}
