package com.calviza.filliboyakatalog.analytics.overlays;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated fields and constructors in com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // No provide key is given, so this binding only injects members into existing OverlayTracker
    // instances and does not construct them.
    super(null, "members/com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker", NOT_SINGLETON, OverlayTracker.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looked up by the fully qualified class name; renaming or moving these classes requires
    // updating these keys.
    this._folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", OverlayTracker.class);
    this._trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", OverlayTracker.class);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are registered as member dependencies, not constructor dependencies.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override 
  public void injectMembers(OverlayTracker object) {
    // Must run before fields are used; OverlayTracker calls inject in its constructor for this
    // reason.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
