/*
 * Gives SignalingHashMap its shared SignalFactory through Dagger static injection. attach requests
 * the factory binding from the linker, and inject copies the provided instance into the class's
 * static field, which each SignalingHashMap constructor reads.
 */
package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for {@code com.calviza.filliboyakatalog.signal.collection.SignalingHashMap}.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<com.calviza.filliboyakatalog.signal.SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<com.calviza.filliboyakatalog.signal.SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", com.calviza.filliboyakatalog.signal.collection.SignalingHashMap.class);
  }

  @Override public void inject() {
    // Must run before the first map is created.
    com.calviza.filliboyakatalog.signal.collection.SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
