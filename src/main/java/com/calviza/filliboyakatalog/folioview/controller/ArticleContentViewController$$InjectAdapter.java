/*
 * Injects the eight @Inject fields of ArticleContentViewController through Dagger's
 * member-injection binding. The Linker calls attach first to look up one binding per dependency by
 * its fully qualified type name. getDependencies then reports those bindings so the graph can
 * check and link them. injectMembers copies each binding's current instance into the matching
 * field of a controller that already exists. attach must have run before the other two methods,
 * because until then every binding field is null.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.analytics.AnalyticsFolioController;
import com.calviza.filliboyakatalog.content.ContentFactory;
import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.content.overlays.OverlayFactory;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController> implements MembersInjector<ArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MemoryManager> _memoryManager;

  public ArticleContentViewController$$InjectAdapter() {
    // Passing no provide key means this binding cannot construct a controller; it can only fill
    // the fields of one that exists. The false marks it as not a singleton, and the class is
    // recorded as the requester.
    super(null, "members/com.calviza.filliboyakatalog.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  @Override 
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and ArticleContentViewController is
    // named as the class that requires it.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.calviza.filliboyakatalog.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.calviza.filliboyakatalog.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.calviza.filliboyakatalog.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", ArticleContentViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.calviza.filliboyakatalog.content.MediaPlaybackManager", ArticleContentViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.calviza.filliboyakatalog.content.MemoryManager", ArticleContentViewController.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into injectMembersBindings rather than getBindings, since they are needed only
    // for field injection and not for construction.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_memoryManager);
  }

  @Override 
  public void injectMembers(ArticleContentViewController object) {
    // Each value comes from that dependency's own binding, so whether the instance is new or
    // shared is decided there, not here.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._signalFactory = _signalFactory.get();
    object._mediaManager = _mediaManager.get();
    object._memoryManager = _memoryManager.get();
  }
}
