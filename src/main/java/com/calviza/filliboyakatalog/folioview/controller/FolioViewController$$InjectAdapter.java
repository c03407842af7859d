/*
 * Fills the eleven injected fields of a FolioViewController using Dagger 1's binding and linker
 * types. The linker first calls attach, which looks up one Binding per dependency by its type-name
 * key. getDependencies then reports those bindings so the object graph can check and link them.
 * injectMembers finally copies one instance from each binding into the matching field. Because the
 * binding fields stay null until attach runs, getDependencies and injectMembers rely on attach
 * having been called first.
 */
package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.analytics.AnalyticsFolioController;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * A {@code dagger.internal.Binding} implementation that is used as part of the
 * Dagger mechanism for field-based injection. 
 * 
 * {@code FolioViewController} members are injected using this adapter. NOTE:
 * Do not use this class directly.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController>
    implements MembersInjector<FolioViewController> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<NavigationController> _navController;
    private Binding<AnalyticsFolioController> _analyticsFolioController;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FolioViewModel> _folioViewModel;

    /**
     * Dagger's Binding takes a provide key, a members key, a singleton flag and the class that
     * needs it. The provide key is null, so this binding can only inject an object that already
     * exists and never constructs one. The flag is false, so it is not shared as a singleton.
     */
    public FolioViewController$$InjectAdapter() {
        super(
            null, 
            "members/com.calviza.filliboyakatalog.folioview.controller.FolioViewController",
            false,
            FolioViewController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // requestBinding returns Binding<?>, which is why each result is cast unchecked. Each key
        // string must equal the dependency's fully qualified type name, or a different binding is
        // looked up. FolioViewController.class is passed as the class that requires it.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
            "com.calviza.filliboyakatalog.utils.factories.ViewFactory", FolioViewController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
            "com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", 
            FolioViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
            "com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils",
            FolioViewController.class);
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
            "com.calviza.filliboyakatalog.utils.DeviceUtils", FolioViewController.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
            "com.calviza.filliboyakatalog.configuration.SettingsService", 
            FolioViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding(
            "com.calviza.filliboyakatalog.folioview.controller.NavigationController", 
            FolioViewController.class);
        _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding(
            "com.calviza.filliboyakatalog.analytics.AnalyticsFolioController", 
            FolioViewController.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
            "com.calviza.filliboyakatalog.utils.ActivityLifecycleService",
            FolioViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
            "com.calviza.filliboyakatalog.content.MemoryManager",
            FolioViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
            "com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils",
            FolioViewController.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
            "com.calviza.filliboyakatalog.folioview.model.FolioViewModel", 
            FolioViewController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members-injection set and none into the get set, because
        // all of them are field injections.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_navController);
        injectMembersBindings.add(_analyticsFolioController);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_folioViewModel);
    }

    @Override
    public void injectMembers(FolioViewController object) {
        // The fields are package-private, which is why an adapter in the same package can assign
        // them directly. Each get() asks its binding for an instance, and whether that instance is
        // new or shared depends on how the binding is scoped.
        object._viewFactory = _viewFactory.get();
        object._controllerFactory = _controllerFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._navController = _navController.get();
        object._analyticsFolioController = _analyticsFolioController.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._folioViewModel = _folioViewModel.get();
    }
}
