/*
 * Injects the dependency fields of PartDownload through Dagger's runtime linker. attach looks up
 * one binding for each of the six injected fields, plus one for the Operation superclass's
 * members. getDependencies reports these seven bindings for graph checks. injectMembers then fills
 * each field from its binding and hands the object to the superclass binding. attach must
 * therefore run before injectMembers, or every binding field is still null.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.factories.StreamFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PartDownload$$InjectAdapter extends Binding<PartDownload> implements MembersInjector<PartDownload> {
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DistributionService> _distributionService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  /**
   * Injects the fields declared on Operation, so that PartDownload needs no knowledge of them.
   */
  private Binding<Operation> supertype;

  public PartDownload$$InjectAdapter() {
    // The provide key is null, so this binding can only inject fields into an existing
    // PartDownload and can never construct one. The false flag marks it as not a singleton.
    super(null, "members/com.calviza.filliboyakatalog.library.operation.PartDownload", false, PartDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. Every binding is requested on behalf of
    // PartDownload, so errors from the linker name the class that needed it.
    _navigationController = (Binding<NavigationController>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.NavigationController", PartDownload.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", PartDownload.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("com.calviza.filliboyakatalog.distribution.DistributionService", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.calviza.filliboyakatalog.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", PartDownload.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities", PartDownload.class);
    // The "members/" prefix asks only for Operation's field injection, not for a way to build an
    // Operation.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.calviza.filliboyakatalog.utils.operation.Operation", PartDownload.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> mayNeedDependencies, Set<Binding<?>> dependencies) {
    dependencies.add(_navigationController);
    dependencies.add(_executor);
    dependencies.add(_distributionService);
    dependencies.add(_streamFactory);
    dependencies.add(_fileUtils);
    dependencies.add(_articleCacheUtilities);
    // The superclass binding is listed too, so cycles that pass through Operation's own
    // dependencies are still detected.
    dependencies.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override
  public void injectMembers(PartDownload object) {
    // Each get() returns whatever instance that binding supplies, which may or may not be shared,
    // depending on how it was bound.
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._distributionService = _distributionService.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    // The subclass fields are assigned first and the superclass fields last, so Operation's fields
    // are not set while the assignments above run.
    supertype.injectMembers(object);
  }
}
