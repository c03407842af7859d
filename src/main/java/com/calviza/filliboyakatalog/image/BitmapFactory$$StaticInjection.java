/*
 * Supplies BitmapFactory's static DeviceUtils field: attach first asks the linker for the
 * DeviceUtils binding, and inject, which needs that binding, assigns its instance to the static
 * field.
 */
package com.calviza.filliboyakatalog.image;

import com.calviza.filliboyakatalog.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
