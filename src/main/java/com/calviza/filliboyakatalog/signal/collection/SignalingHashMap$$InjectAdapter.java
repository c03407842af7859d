package com.calviza.filliboyakatalog.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code com.calviza.filliboyakatalog.signal.collection.SignalingHashMap}.
 *
 * <p>This binding does nothing in {@link Binding#attach} as it doesn't have any
 * dependencies.
 *
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    // The third argument, false, means the binding is not a singleton; get() returns a new empty
    // map each time.
    super("com.calviza.filliboyakatalog.signal.collection.SignalingHashMap<K, V>", "members/com.calviza.filliboyakatalog.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    return new SignalingHashMap();
  }

}
