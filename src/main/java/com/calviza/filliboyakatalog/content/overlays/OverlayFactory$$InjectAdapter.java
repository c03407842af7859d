/*
 * Supplies OverlayFactory instances to Dagger's object graph. It resolves ten dependency bindings
 * through the Linker, creates the object with its no-argument constructor, and writes each
 * resolved dependency into one of its package-visible fields. The linker calls attach first, which
 * fills every Binding field. getDependencies then reports those bindings as members-injection
 * dependencies. get and injectMembers must only run after attach, because they call get() on the
 * Binding fields.
 */
package com.calviza.filliboyakatalog.content.overlays;

import com.calviza.filliboyakatalog.content.RendererFactory;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.pdf.PdfManager;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OverlayFactory>} implementation which provides and injects
 * instances of type {@link OverlayFactory OverlayFactory}.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
  /**
   * Each field holds the Binding that attach resolves for one injected field of OverlayFactory.
   * All of them stay null until attach runs, so calling get or injectMembers earlier would throw a
   * NullPointerException.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;

  public OverlayFactory$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key with the
    // "members/" prefix. true marks the binding as a singleton, matching @Singleton on
    // OverlayFactory, and the class is the requiredBy source named in linking errors.
    super("com.calviza.filliboyakatalog.content.overlays.OverlayFactory", "members/com.calviza.filliboyakatalog.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name, with no qualifier annotation.
    // OverlayFactory.class is passed as the requester, so a missing binding is reported against
    // it. The unchecked casts are what the @SuppressWarnings covers.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.calviza.filliboyakatalog.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.calviza.filliboyakatalog.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.calviza.filliboyakatalog.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.calviza.filliboyakatalog.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.calviza.filliboyakatalog.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.BitmapUtils", OverlayFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into the members-injection set and none into getBindings. OverlayFactory
    // receives these dependencies through fields, not through constructor parameters.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OverlayFactory get() {
    // Construction and field injection happen before the instance is returned, so callers never
    // see an unwired OverlayFactory.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Each dependency is fetched from its binding at injection time, in field declaration order.
    // Direct assignment works because the target fields in OverlayFactory have package access and
    // this class is in the same package.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
