/*
 * Supplies Dagger's members-injection binding for ImageSequenceOverlayView. attach asks the linker
 * for three bindings by type key, getDependencies reports them as injected dependencies, and
 * injectMembers copies each provider's value into the view's matching field. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.calviza.filliboyakatalog.content.overlays;

import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between the configuration given for this {@code Injector} and the
 * objects needed to inject it.
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MemoryManager> _memoryManager;

  public ImageSequenceOverlayView$$InjectAdapter() {
    // A null provide key and a false singleton flag make this binding only fill fields of an
    // existing view, never construct one.
    super(null, "members/com.calviza.filliboyakatalog.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified type name, and the view class is passed as the requester.
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ImageSequenceOverlayView.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.calviza.filliboyakatalog.content.MemoryManager", ImageSequenceOverlayView.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    // All three go into injectedBindings rather than injectableBindings because they fill fields,
    // not constructor arguments.
    injectedBindings.add(_signalFactory);
    injectedBindings.add(_executor);
    injectedBindings.add(_memoryManager);
  }

  /**
   * The view's fields are package-private, so this same-package adapter can assign each get()
   * result directly.
   */
  @Override public void injectMembers(ImageSequenceOverlayView object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._memoryManager = _memoryManager.get();
  }

}
