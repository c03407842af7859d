package com.calviza.filliboyakatalog.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code com.calviza.filliboyakatalog.signal.collection.SignalingArrayList}.
 *
 * <p>This binding does nothing in {@link Binding#attach} as it doesn't have any
 * dependencies.
 *
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    // The third argument, false, means the binding is not a singleton, so every get() builds a new
    // list.
    super("com.calviza.filliboyakatalog.signal.collection.SignalingArrayList<E>", "members/com.calviza.filliboyakatalog.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    // The constructor reads the static factory, so static injection must have run before this is
    // called.
    return new SignalingArrayList();
  }

}
