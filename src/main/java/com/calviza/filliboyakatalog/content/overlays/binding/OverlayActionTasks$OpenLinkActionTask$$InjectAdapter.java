/*
 * Injects the three service dependencies of OpenLinkActionTask through Dagger's binding API. The
 * linker first calls attach, which looks up one binding per dependency by key. getDependencies
 * then reports those bindings so the graph can link them. injectMembers copies each binding's
 * instance into the task's fields, so it relies on attach having run, because the binding fields
 * are null until then.
 */
package com.calviza.filliboyakatalog.content.overlays.binding;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding trampoline used by Dagger to inject fields.
 */
@SuppressWarnings("all")
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key and a non-singleton flag make this a members-only binding: it fills the
    // fields of an instance that already exists and never constructs one.
    super(null, "members/com.calviza.filliboyakatalog.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup is keyed by the dependency's fully qualified class name, and the task class is
    // passed as the requester.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.calviza.filliboyakatalog.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set and none into the get set, because they
    // are needed only for field injection.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // get() supplies each instance; whether it is new or shared depends on how that dependency is
    // bound elsewhere in the graph.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
