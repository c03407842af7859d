package com.calviza.filliboyakatalog.image;

import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapPool>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new instances via {@code BitmapPool}'s
 * {@code @Inject}-annotated constructor and
 * <li>Injecting fields and methods via any {@code @Inject}-annotated fields
 * and methods found in {@code BitmapPool} and its supertypes.
 * </ul>
 * <p>
 * This class is an internal implementation detail of the
 * {@code dagger-compiler}
 * processor, which generates implementations of this type from existing
 * {@code @Inject}-annotations. There is no likely reason for any developer to
 * depend on this type directly.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
      implements Provider<BitmapPool>, MembersInjector<BitmapPool> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    super("com.calviza.filliboyakatalog.image.BitmapPool", "members/com.calviza.filliboyakatalog.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Both bindings are keyed by fully qualified class name; BitmapPool.class is the requester
    // passed to the linker.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.BitmapUtils", BitmapPool.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are registered as member-injection bindings, not constructor ones, which
    // matches field injection on BitmapPool.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Returns a fully-injected instance of {@code BitmapPool}.
   * Fields and methods are injected before the instance is returned.
   */
  @Override public BitmapPool get() {
    // The BitmapPool constructor already injects itself through the application graph;
    // injectMembers then assigns the same two fields again from these bindings.
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}. This
   * method is invoked automatically for instances obtained from
   * {@link #get()}, but can also be used to perform injection for
   * instances not constructed by Dagger.
   */
  @Override public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
