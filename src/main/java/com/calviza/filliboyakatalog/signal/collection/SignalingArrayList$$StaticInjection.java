/*
 * Hands SignalingArrayList its shared SignalFactory through Dagger static injection. attach asks
 * the linker for the factory binding, and inject later writes the provided instance into the
 * class's static field. That write must happen before any list is constructed.
 */
package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@code com.calviza.filliboyakatalog.signal.collection.SignalingArrayList}.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<com.calviza.filliboyakatalog.signal.SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<com.calviza.filliboyakatalog.signal.SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", com.calviza.filliboyakatalog.signal.collection.SignalingArrayList.class);
  }

  @Override public void inject() {
    // Overwrites the one static field used by all instances; lists built earlier keep the signals
    // they already created.
    com.calviza.filliboyakatalog.signal.collection.SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
