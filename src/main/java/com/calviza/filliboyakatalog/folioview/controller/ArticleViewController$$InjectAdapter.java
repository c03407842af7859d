package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleViewController>} implementation which injects the
 * ArticleViewController members marked with the {@link javax.inject.Inject} annotation.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
    implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  /**
   * Creates a new members injection binding for ArticleViewController.
   */
  public ArticleViewController$$InjectAdapter() {
    // The key "members/" plus the fully qualified class name identifies a members-only binding.
    // The false argument marks it as not a singleton, and the null leaves it with no provider key,
    // since instances are built by the constructor and only injected here.
    super(null, "members/com.calviza.filliboyakatalog.folioview.controller.ArticleViewController", false, ArticleViewController.class);
    }

   /**
    * Requests the bindings of the ArticleViewController dependencies.
    * 
    * @param linker The linker used to locate bindings for 
    *               ArticleViewController dependencies.
    */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name. Renaming or moving one of
    // these classes without updating its string breaks linking.
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.calviza.filliboyakatalog.utils.factories.ViewFactory", ArticleViewController.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.calviza.filliboyakatalog.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>)linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.NavigationController", ArticleViewController.class);
  }

  /**
   * Adds the bindings of the injected members to {@code injectMembersBindings}.
   * 
   * @param getBindings Bindings needed for construction; none are added.
   * @param injectMembersBindings Bindings needed for member injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled. getBindings stays empty because this adapter never
    // constructs the class.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_articleCacheUtilities);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  /**
   * Injects the injectable fields for this ArticleViewController. 
   * This includes all fields marked with a {@link javax.inject.Inject} annotation.
   * 
   * @param object An instance of ArticleViewController in need of field injection(s).
   */
  @Override public void injectMembers(ArticleViewController object) {
    // Each get() is called once per injection, so the fields receive whatever instance each
    // binding provides at that moment.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }
}
