/*
 * Wires ApplicationModule into the Dagger 1 runtime. Two static arrays list the types the graph
 * may members-inject and the classes whose static fields it fills, and getBindings registers one
 * provider binding per @Provides method, keyed by the fully qualified name of the returned type.
 * Each nested adapter forwards get() to the matching module method. The two adapters whose method
 * takes a parameter follow a fixed order: attach first gets the dependency's binding from the
 * linker, getDependencies then reports it for graph validation, and get() reads it and passes the
 * value in. All nine bindings are marked library, and four are scoped as singletons.
 */
package com.calviza.filliboyakatalog;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.library.operation.BaseFolioDownload;
import com.calviza.filliboyakatalog.library.operation.BaseSectionDownload;
import com.calviza.filliboyakatalog.library.operation.DownloadManager;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.OtherFolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.model.Subscription;
import com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper;
import com.calviza.filliboyakatalog.signal.collection.SignalingArrayList;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Each entry is a members-injection key: the prefix "members/" followed by the binary class
   * name, so a nested class appears with a dollar sign, as in
   * OverlayActionTasks$OpenLinkActionTask. The array holds the same classes as the injects
   * attribute on ApplicationModule, in a different order. The runtime reads this array when it
   * loads the adapter, so a class added to one list must be added to the other, or the graph will
   * refuse to inject it through this module.
   */
  private static final String[] INJECTS = { "members/com.calviza.filliboyakatalog.utils.ActivityLifecycleService", "members/com.calviza.filliboyakatalog.utils.AlertUtils", "members/com.calviza.filliboyakatalog.analytics.AnalyticsAppStartCloseMonitor", "members/com.calviza.filliboyakatalog.analytics.AnalyticsFolioController", "members/com.calviza.filliboyakatalog.analytics.AnalyticsOverlayTrackingMonitor", "members/com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper", "members/com.calviza.filliboyakatalog.model.Article", "members/com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities", "members/com.calviza.filliboyakatalog.folioview.controller.ArticleContentViewController", "members/com.calviza.filliboyakatalog.folioview.view.ArticleInfoView", "members/com.calviza.filliboyakatalog.model.operation.ArticleParse", "members/com.calviza.filliboyakatalog.folioview.controller.ArticleViewController", "members/com.calviza.filliboyakatalog.content.AssetView", "members/com.calviza.filliboyakatalog.auth.AuthenticationHandler", "members/com.calviza.filliboyakatalog.auth.AuthenticationHandlerFactory", "members/com.calviza.filliboyakatalog.auth.AuthProgressDialogFactory", "members/com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", "members/com.calviza.filliboyakatalog.image.BitmapFactory", "members/com.calviza.filliboyakatalog.image.BitmapPool", "members/com.calviza.filliboyakatalog.utils.BitmapUtils", "members/com.calviza.filliboyakatalog.content.overlays.ButtonOverlayView", "members/com.calviza.filliboyakatalog.configuration.SettingsService", "members/com.calviza.filliboyakatalog.utils.ConnectivityBroadcastReceiver", "members/com.calviza.filliboyakatalog.content.ContentFactory", "members/com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory", "members/com.calviza.filliboyakatalog.folioview.model.ContentViewModel", "members/com.calviza.filliboyakatalog.library.CoverGridView", "members/com.calviza.filliboyakatalog.library.CoverView", "members/com.calviza.filliboyakatalog.content.CrossfadeView", "members/com.calviza.filliboyakatalog.content.overlays.CustomVideoControls", "members/com.calviza.filliboyakatalog.content.overlays.CustomVideoView", "members/com.calviza.filliboyakatalog.utils.DeviceUtils", "members/com.calviza.filliboyakatalog.entitlement.DirectEntitlementParser", "members/com.calviza.filliboyakatalog.entitlement.DirectEntitlementService", "members/com.calviza.filliboyakatalog.distribution.DistributionService", "members/com.calviza.filliboyakatalog.webview.DpsAbstractWebView", "members/com.calviza.filliboyakatalog.webview.DpsWebViewClient", "members/com.calviza.filliboyakatalog.webview.DpsWebViewGestureListener", "members/com.calviza.filliboyakatalog.webview.DpsWebViewJavascriptInterface", "members/com.calviza.filliboyakatalog.library.EntitlementBannerView", "members/com.calviza.filliboyakatalog.entitlement.EntitlementService", "members/com.calviza.filliboyakatalog.entitlement.EntitlementXmlParser", "members/com.calviza.filliboyakatalog.utils.ExternalIntentHandler", "members/com.calviza.filliboyakatalog.utils.FileUtils", "members/com.calviza.filliboyakatalog.model.Folio", "members/com.calviza.filliboyakatalog.folioview.FolioActivity", "members/com.calviza.filliboyakatalog.library.operation.FolioArchive", "members/com.calviza.filliboyakatalog.model.FolioFactory", "members/com.calviza.filliboyakatalog.library.operation.FolioDownload", "members/com.calviza.filliboyakatalog.library.FolioOpenController", "members/com.calviza.filliboyakatalog.model.operation.FolioParse", "members/com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider", "members/com.calviza.filliboyakatalog.library.preview.FolioPreviewProviderDependencyFactory", "members/com.calviza.filliboyakatalog.library.operation.FolioPurchase", "members/com.calviza.filliboyakatalog.library.operation.FolioUpdate", "members/com.calviza.filliboyakatalog.folioview.controller.FolioViewController", "members/com.calviza.filliboyakatalog.folioview.model.FolioViewModel", "members/com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils", "members/com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader", "members/com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity", "members/com.calviza.filliboyakatalog.content.HtmlAssetView", "members/com.calviza.filliboyakatalog.net.HttpUrlConnectionFactory", "members/com.calviza.filliboyakatalog.utils.HttpUtils", "members/com.calviza.filliboyakatalog.content.overlays.ImageOverlayView", "members/com.calviza.filliboyakatalog.content.overlays.ImagePanOverlayView", "members/com.calviza.filliboyakatalog.content.overlays.ImageSequenceOverlayView", "members/com.calviza.filliboyakatalog.webview.JavascriptEventToViewerGesture", "members/com.calviza.filliboyakatalog.jsapi.JsApiMediator", "members/com.calviza.filliboyakatalog.utils.JsonUtils", "members/com.calviza.filliboyakatalog.LibraryActivity", "members/com.calviza.filliboyakatalog.library.model.LibraryModel", "members/com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", "members/com.calviza.filliboyakatalog.library.operation.LibraryUpdate", "members/com.calviza.filliboyakatalog.library.model.LibraryViewModel", "members/com.calviza.filliboyakatalog.content.MediaPlaybackManager", "members/com.calviza.filliboyakatalog.content.MemoryManager", "members/com.calviza.filliboyakatalog.persistence.ModelObjectCache", "members/com.calviza.filliboyakatalog.content.overlays.MultiStateOverlayView", "members/com.calviza.filliboyakatalog.folioview.controller.NavigationController", "members/com.calviza.filliboyakatalog.utils.NetworkUtils", "members/com.calviza.filliboyakatalog.utils.NotificationHelper", "members/com.calviza.filliboyakatalog.analytics.OmnitureTracker", "members/com.calviza.filliboyakatalog.utils.factories.OperationFactory", "members/com.calviza.filliboyakatalog.utils.operation.OperationManager", "members/com.calviza.filliboyakatalog.model.OtherFolioPart", "members/com.calviza.filliboyakatalog.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService", "members/com.calviza.filliboyakatalog.analytics.overlays.OverlayStartTracker", "members/com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker", "members/com.calviza.filliboyakatalog.library.operation.PartDownload", "members/com.calviza.filliboyakatalog.pdf.PdfManager", "members/com.calviza.filliboyakatalog.persistence.PersistenceManager", "members/com.calviza.filliboyakatalog.library.operation.PersistenceUtils", "members/com.calviza.filliboyakatalog.library.PreviewCachingStrategyFactory", "members/com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory", "members/com.calviza.filliboyakatalog.content.RendererFactory", "members/com.calviza.filliboyakatalog.content.overlays.ScrollableFrameOverlayView", "members/com.calviza.filliboyakatalog.utils.factories.ScrollerFactory", "members/com.calviza.filliboyakatalog.folioview.view.ScrollView2D", "members/com.calviza.filliboyakatalog.placeholder.SdcardBrowserActivity", "members/com.calviza.filliboyakatalog.model.Section", "members/com.calviza.filliboyakatalog.library.operation.SectionDownload", "members/com.calviza.filliboyakatalog.library.operation.SectionUpdate", "members/com.calviza.filliboyakatalog.utils.SharedPreferencesFactory", "members/com.calviza.filliboyakatalog.signal.SignalFactory", "members/com.calviza.filliboyakatalog.library.operation.SignIn", "members/com.calviza.filliboyakatalog.library.operation.SignOut", "members/com.calviza.filliboyakatalog.library.operation.StackDownloadManager", "members/com.calviza.filliboyakatalog.utils.factories.StreamFactory", "members/com.calviza.filliboyakatalog.model.Subscription", "members/com.calviza.filliboyakatalog.library.operation.Subscribe", "members/com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils", "members/com.calviza.filliboyakatalog.folioview.toc.TocListAdapter", "members/com.calviza.filliboyakatalog.folioview.toc.TocListView", "members/com.calviza.filliboyakatalog.folioview.toc.TocListItemView", "members/com.calviza.filliboyakatalog.analytics.TrackerService", "members/android.support.v4.util.TimeUtils", "members/com.calviza.filliboyakatalog.persistence.UpgradeHelper", "members/com.calviza.filliboyakatalog.analytics.overlays.VideoOverlayTracker", "members/com.calviza.filliboyakatalog.content.overlays.VideoOverlayView", "members/com.calviza.filliboyakatalog.folioview.model.VideoOverlayViewModel", "members/com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory", "members/com.calviza.filliboyakatalog.utils.factories.ViewFactory", "members/com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView", "members/com.calviza.filliboyakatalog.web.WebViewUtils" };
  /**
   * Classes whose static fields the graph fills when static injection is requested, for example
   * through ObjectGraph.injectStatics(). It matches the staticInjections attribute on
   * ApplicationModule entry for entry, in the same order, thirteen classes in all.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty, so this module pulls in no other modules. Any binding it requests, such as
   * SettingsService, has to come from a constructor-injectable type or from another module placed
   * in the same graph.
   */
  private static final Class<?>[] INCLUDES = {   };

  public ApplicationModule$$ModuleAdapter() {
    // The arguments, in order: the module class, injected types, static injections, overrides = false, includes,
    // complete = true and library = true. Because complete is true, every binding the module
    // requests must resolve when the graph is built.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Builds a module through the no-argument constructor when the runtime has to create the module
   * itself. An instance made this way has no MainApplication set, and every provider method reads
   * that field.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Registers the nine provider bindings. Each key is the same string passed as the first argument
   * to that adapter's super constructor, and other bindings use that string in requestBinding. For
   * example, the Context key registered here is the one the open-helper adapter asks for in
   * attach. Renaming a key on one side without the other leaves the request unresolved when the
   * graph links.
   */
  @Override public void getBindings(BindingsGroup map, ApplicationModule module) {
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("com.calviza.filliboyakatalog.MainApplication", new ProvideManApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.calviza.filliboyakatalog.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.calviza.filliboyakatalog.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method from {@link ApplicationModule}.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    /**
     * The module instance that get() calls. Every adapter receives the same instance from
     * getBindings, so all of them read the same MainApplication.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // false marks it unscoped. The last two strings name the source module and method and appear
      // in binding error messages.
      super("android.app.Application", false, "com.calviza.filliboyakatalog.ApplicationModule", "provideApplication");
      this.module = module;
      // Marks the binding as library, so full graph validation does not report it as unused when
      // nothing in the graph asks for Application.
      setLibrary(true);
    }

    /**
     * Unscoped, so every lookup calls the module again. It still yields the same object each time,
     * because the module returns its stored application.
     */
    @Override public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * A {@code @Provides} method from {@link ApplicationModule}.
   */
  public static final class ProvideManApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideManApplicationProvidesAdapter(ApplicationModule module) {
      // The method name is used with the provideManApplication spelling as it stands. The key is
      // MainApplication itself, separate from the Application key, although both resolve to the
      // same object.
      super("com.calviza.filliboyakatalog.MainApplication", false, "com.calviza.filliboyakatalog.ApplicationModule", "provideManApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      return module.provideManApplication();
    }
  }

  /**
   * A {@code @Provides} method from {@link ApplicationModule}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", false, "com.calviza.filliboyakatalog.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns the application object under the Context key. Both the open-helper adapter and any
     * class that injects Context receive it.
     */
    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code @Provides} method from {@link ApplicationModule}.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", false, "com.calviza.filliboyakatalog.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      // Hands out the graph the application holds. The value is fetched on each call rather than
      // kept here, so a graph replaced on the application is seen by later lookups.
      return module.provideGraph();
    }
  }

  /**
   * A {@code @Provides} method from {@link ApplicationModule}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", false, "com.calviza.filliboyakatalog.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      // Unscoped, so every injection point asks the module again and gets the application's
      // Resources at that moment.
      return module.provideResources();
    }
  }

  /**
   * A {@code @Provides @Singleton} method from {@link ApplicationModule}.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Set in attach and null until linking happens. getDependencies and get() depend on attach
     * having run first.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // True scopes the binding as a singleton. The linker keeps the first helper returned from
      // get() and reuses it, instead of calling the module again for each injection.
      super("com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper", true, "com.calviza.filliboyakatalog.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Asks the linker for the Context binding. The second argument names ApplicationModule as
      // the requester in the error raised if no Context binding exists. Within this graph, the key
      // resolves to the Context adapter registered in getBindings.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the Context binding as a dependency lets graph validation see the edge from this
      // helper to Context and check that it is bound. The injectMembersBindings set stays
      // untouched, because this binding only calls a method.
      getBindings.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Resolves the Context at call time and passes it to the module, which opens the database
      // helper with it. Because of the singleton scope, this runs once per graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code @Provides @Singleton} method from {@link ApplicationModule}.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends ProvidesBinding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // Scoped as a singleton. The module creates a new StackDownloadManager each time it is
      // invoked, so this scoping is what keeps a single download manager in the graph.
      super("com.calviza.filliboyakatalog.library.operation.DownloadManager", true, "com.calviza.filliboyakatalog.ApplicationModule", "provideDownloadManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@code @Provides @Singleton} method from {@link ApplicationModule}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Scoped as a singleton, so the system service lookup in the module happens only on the
      // first request.
      super("android.net.ConnectivityManager", true, "com.calviza.filliboyakatalog.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code @Provides @Singleton} method from {@link ApplicationModule}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Set in attach and null until then. Same lifecycle as the Context binding in the open-helper
     * adapter.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.calviza.filliboyakatalog.auth.AuthenticationProvider", true, "com.calviza.filliboyakatalog.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Follows the same linking order as the open-helper adapter, here for SettingsService. No
      // provider in this module supplies that key, so the linker must find it elsewhere in the
      // graph.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.calviza.filliboyakatalog.configuration.SettingsService", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    @Override public AuthenticationProvider get() {
      // Because the binding is scoped, the settings are read only on the first request. The
      // provider chosen then stays for the life of the graph, even if the setting changes later.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }
}
