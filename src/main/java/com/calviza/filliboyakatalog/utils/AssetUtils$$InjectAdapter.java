/*
 * Dagger binding that creates the AssetUtils singleton from an android.content.Context. attach
 * looks up the Context binding, getDependencies reports it to the graph, and get passes the
 * provided Context to the constructor. attach must run before get.
 */
package com.calviza.filliboyakatalog.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.calviza.filliboyakatalog.utils.AssetUtils}.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with @Singleton on AssetUtils.
    super("com.calviza.filliboyakatalog.utils.AssetUtils", "members/com.calviza.filliboyakatalog.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
