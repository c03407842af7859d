package com.calviza.filliboyakatalog.image;

import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a SINGLETON. */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;

  public BitmapFactory$$InjectAdapter() {
    // The final true marks the binding as a singleton, so one instance is shared across the graph.
    super("com.calviza.filliboyakatalog.image.BitmapFactory", "members/com.calviza.filliboyakatalog.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Binding keys are fully qualified class names; the requesting class is passed for error
    // reporting.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.calviza.filliboyakatalog.image.BitmapPool", BitmapFactory.class);
  }

  /**
   * Gets the set of direct dependencies for
   * this binding.
   *
   * @return The set of direct dependencies for this
   * binding.
   */
  @Override public void getDependencies(Set<Binding<?>> injectionSet, Set<Binding<?>> dependencySet) {
    // Only instance fields are listed; the static DeviceUtils field is handled by the static
    // injection class.
    dependencySet.add(_fileUtils);
    dependencySet.add(_bitmapUtils);
    dependencySet.add(_bitmapPool);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract
   * for {@code Provider<T>}.
   *
   * @return The provisioned instance.
   */
  @Override public BitmapFactory get() {
    // The constructor already injects through the application graph, so these fields are assigned
    // a second time right after it.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<T>}.
   */
  @Override public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
  }

}
