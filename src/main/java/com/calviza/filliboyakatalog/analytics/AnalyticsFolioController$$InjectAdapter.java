/*
 * Builds AnalyticsFolioController for Dagger's runtime graph and sets its two field dependencies,
 * FolioViewUtils and TrackerService. attach resolves both bindings through the linker and must run
 * before get or injectMembers, which read them. get calls the no-arg constructor and then
 * injectMembers, so the controller's constructor runs before its fields are set.
 */
package com.calviza.filliboyakatalog.analytics;

import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
    implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The true flag makes the binding a singleton, matching the controller's @Singleton.
    super("com.calviza.filliboyakatalog.analytics.AnalyticsFolioController", "members/com.calviza.filliboyakatalog.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set because they are injected into fields after construction, not
    // passed to the constructor.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
