/*
 * Dagger binding for LibraryActivity that both builds instances and fills their injected fields.
 * The linker first calls attach, which looks up one binding per injected field plus a members-only
 * binding for PurchasingActivity. getDependencies then reports all of them as member-injection
 * dependencies so the graph can be checked as a whole. get constructs the activity with its
 * no-argument constructor and hands it to injectMembers, which reads each binding and assigns the
 * field directly. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package com.calviza.filliboyakatalog;

import com.calviza.filliboyakatalog.auth.AuthProgressDialogFactory;
import com.calviza.filliboyakatalog.auth.AuthenticationHandlerFactory;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.library.PreviewCachingStrategyFactory;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.model.LibraryViewModel;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates LibraryActivity instances and injects their members.
 *
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
    /**
     * Each field holds the linked binding for the LibraryActivity field of the same name, and all
     * of them stay null until attach runs.
     */
    private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<LibraryViewModel> _libraryViewModel;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<FolioPreviewProvider> _previewProvider;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    /**
     * Members-only binding for the parent class, used to fill the fields PurchasingActivity
     * declares once this class's own fields are set.
     */
    private Binding<PurchasingActivity> supertype;

    public LibraryActivity$$InjectAdapter() {
        // The first key is used when something asks for a LibraryActivity, and the "members/" key
        // when only field injection is requested. false marks the binding as not a singleton, so
        // each get call builds a new activity. LibraryActivity.class is recorded as the class that
        // required it.
        super("com.calviza.filliboyakatalog.LibraryActivity", "members/com.calviza.filliboyakatalog.LibraryActivity", false, LibraryActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names, so the linker resolves each one to the binding
        // registered for that type, with LibraryActivity.class passed as the requester.
        _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.calviza.filliboyakatalog.library.PreviewCachingStrategyFactory", LibraryActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryModel", LibraryActivity.class);
        _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.calviza.filliboyakatalog.library.model.LibraryViewModel", LibraryActivity.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.calviza.filliboyakatalog.utils.ExternalIntentHandler", LibraryActivity.class);
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.DeviceUtils", LibraryActivity.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", LibraryActivity.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", LibraryActivity.class);
        _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider", LibraryActivity.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthenticationHandlerFactory", LibraryActivity.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthenticationProvider", LibraryActivity.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.calviza.filliboyakatalog.auth.AuthProgressDialogFactory", LibraryActivity.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", LibraryActivity.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", LibraryActivity.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.calviza.filliboyakatalog.image.BitmapFactory", LibraryActivity.class);
        // The parent is requested by its "members/" key because it is never constructed here; only
        // its fields are filled, on the same LibraryActivity object.
        supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.calviza.filliboyakatalog.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
    }

    /**
     * Used internally to obtain dependency information,
     * such as for cyclical graphs
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because
        // construction uses the no-argument constructor and all fifteen bindings are consumed only
        // while injecting fields.
        injectMembersBindings.add(_cachingStrategyFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_libraryViewModel);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_previewProvider);
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally to create instances.
     */
    @Override
    public LibraryActivity get() {
        // Construction and injection are split, so the same injectMembers path serves both a fresh
        // instance here and an activity created elsewhere.
        LibraryActivity result = new LibraryActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject dependencies into reference (eg. fields) based instances
     */
    @Override
    public void injectMembers(LibraryActivity object) {
        // Fields are assigned directly, so each target field in LibraryActivity must stay visible
        // to this package, as the package-private fields there are. The get call on each binding
        // supplies the value for that field.
        object._cachingStrategyFactory = _cachingStrategyFactory.get();
        object._libraryModel = _libraryModel.get();
        object._libraryViewModel = _libraryViewModel.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._previewProvider = _previewProvider.get();
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        // Parent fields are injected last, after all of LibraryActivity's own fields have been set
        // on the same object.
        supertype.injectMembers(object);
    }
}
