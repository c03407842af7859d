package com.calviza.filliboyakatalog.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code com.calviza.filliboyakatalog.utils.AlertUtils}.
 *
 * <p>This binding does nothing in {@link Binding#attach} as it doesn't have any
 * dependencies.
 *
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements Provider<AlertUtils> {
  public AlertUtils$$InjectAdapter() {
    // The singleton flag is true, so a single instance is shared.
    super("com.calviza.filliboyakatalog.utils.AlertUtils", "members/com.calviza.filliboyakatalog.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public AlertUtils get() {
    return new AlertUtils();
  }

}
