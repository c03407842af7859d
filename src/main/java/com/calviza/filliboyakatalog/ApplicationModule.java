/*
 * Builds the application-wide objects for a Dagger 1 object graph from a single MainApplication
 * instance. The module annotation lists every type the graph may inject members into and the
 * classes whose static fields it fills, and marks the module as a library. Unscoped providers hand
 * out the application, its context, its resources and the graph it holds. Singleton providers open
 * the ORMLite database helper, create the download manager, look up the connectivity service and
 * pick an authentication provider from settings. Three providers call back into the application's
 * graph, so that graph must already be stored on the application when they run.
 */
package com.calviza.filliboyakatalog;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.library.operation.DownloadManager;
import com.calviza.filliboyakatalog.library.operation.StackDownloadManager;
import com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Library = true keeps the graph from reporting bindings here that nothing consumes. The injects
 * array names the types the graph may members-inject or fetch by class through this module. The
 * staticInjections array names the classes whose static fields are set when static injection runs.
 * The adapter carries the same classes in its INJECTS and STATIC_INJECTIONS arrays, and the
 * runtime reads those, so both lists must change together.
 */
@dagger.Module(library = true,
        injects =
                {
                    com.calviza.filliboyakatalog.LibraryActivity.class,
                    com.calviza.filliboyakatalog.analytics.AnalyticsAppStartCloseMonitor.class,
                    com.calviza.filliboyakatalog.analytics.AnalyticsFolioController.class,
                    com.calviza.filliboyakatalog.analytics.AnalyticsOverlayTrackingMonitor.class,
                    com.calviza.filliboyakatalog.analytics.OmnitureTracker.class,
                    com.calviza.filliboyakatalog.analytics.TrackerService.class,
                    com.calviza.filliboyakatalog.analytics.overlays.OverlayStartTracker.class,
                    com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker.class,
                    com.calviza.filliboyakatalog.analytics.overlays.VideoOverlayTracker.class,
                    com.calviza.filliboyakatalog.auth.AuthenticationHandler.class,
                    com.calviza.filliboyakatalog.auth.AuthenticationHandlerFactory.class,
                    com.calviza.filliboyakatalog.auth.AuthProgressDialogFactory.class,
                    com.calviza.filliboyakatalog.configuration.SettingsService.class,
                    com.calviza.filliboyakatalog.content.AssetView.class,
                    com.calviza.filliboyakatalog.content.ContentFactory.class,
                    com.calviza.filliboyakatalog.content.CrossfadeView.class,
                    com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory.class,
                    com.calviza.filliboyakatalog.content.HtmlAssetView.class,
                    com.calviza.filliboyakatalog.content.MediaPlaybackManager.class,
                    com.calviza.filliboyakatalog.content.MemoryManager.class,
                    com.calviza.filliboyakatalog.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class,
                    com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService.class,
                    com.calviza.filliboyakatalog.content.overlays.ButtonOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.CustomVideoView.class,
                    com.calviza.filliboyakatalog.content.overlays.CustomVideoControls.class,
                    com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity.class,
                    com.calviza.filliboyakatalog.content.overlays.ImageOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.ImagePanOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.ImageSequenceOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.MultiStateOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.ScrollableFrameOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.VideoOverlayView.class,
                    com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView.class,
                    com.calviza.filliboyakatalog.content.RendererFactory.class,
                    com.calviza.filliboyakatalog.distribution.DistributionService.class,
                    com.calviza.filliboyakatalog.entitlement.DirectEntitlementParser.class,
                    com.calviza.filliboyakatalog.entitlement.DirectEntitlementService.class,
                    com.calviza.filliboyakatalog.entitlement.EntitlementService.class,
                    com.calviza.filliboyakatalog.entitlement.EntitlementXmlParser.class,
                    com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities.class,
                    com.calviza.filliboyakatalog.folioview.controller.ArticleContentViewController.class,
                    com.calviza.filliboyakatalog.folioview.controller.ArticleViewController.class,
                    com.calviza.filliboyakatalog.folioview.controller.FolioViewController.class,
                    com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils.class,
                    com.calviza.filliboyakatalog.folioview.controller.NavigationController.class,
                    com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory.class,
                    com.calviza.filliboyakatalog.folioview.FolioActivity.class,
                    com.calviza.filliboyakatalog.folioview.model.ContentViewModel.class,
                    com.calviza.filliboyakatalog.folioview.model.FolioViewModel.class,
                    com.calviza.filliboyakatalog.folioview.model.VideoOverlayViewModel.class,
                    com.calviza.filliboyakatalog.folioview.toc.TocListAdapter.class,
                    com.calviza.filliboyakatalog.folioview.toc.TocListView.class,
                    com.calviza.filliboyakatalog.folioview.toc.TocListItemView.class,
                    com.calviza.filliboyakatalog.folioview.view.ArticleInfoView.class,
                    com.calviza.filliboyakatalog.folioview.view.ScrollView2D.class,
                    com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader.class,
                    com.calviza.filliboyakatalog.image.BitmapFactory.class,
                    com.calviza.filliboyakatalog.image.BitmapPool.class,
                    com.calviza.filliboyakatalog.jsapi.JsApiMediator.class,
                    com.calviza.filliboyakatalog.library.CoverGridView.class,
                    com.calviza.filliboyakatalog.library.CoverView.class,
                    com.calviza.filliboyakatalog.library.EntitlementBannerView.class,
                    com.calviza.filliboyakatalog.library.FolioOpenController.class,
                    com.calviza.filliboyakatalog.library.model.LibraryModel.class,
                    com.calviza.filliboyakatalog.library.model.LibraryViewModel.class,
                    com.calviza.filliboyakatalog.library.operation.FolioArchive.class,
                    com.calviza.filliboyakatalog.library.operation.FolioDownload.class,
                    com.calviza.filliboyakatalog.library.operation.FolioPurchase.class,
                    com.calviza.filliboyakatalog.library.operation.FolioUpdate.class,
                    com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory.class,
                    com.calviza.filliboyakatalog.library.operation.LibraryUpdate.class,
                    com.calviza.filliboyakatalog.library.operation.PartDownload.class,
                    com.calviza.filliboyakatalog.library.operation.PersistenceUtils.class,
                    com.calviza.filliboyakatalog.library.operation.SectionDownload.class,
                    com.calviza.filliboyakatalog.library.operation.SectionUpdate.class,
                    com.calviza.filliboyakatalog.library.operation.SignIn.class,
                    com.calviza.filliboyakatalog.library.operation.SignOut.class,
                    com.calviza.filliboyakatalog.library.operation.StackDownloadManager.class,
                    com.calviza.filliboyakatalog.library.operation.Subscribe.class,
                    com.calviza.filliboyakatalog.library.PreviewCachingStrategyFactory.class,
                    com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider.class,
                    com.calviza.filliboyakatalog.library.preview.FolioPreviewProviderDependencyFactory.class,
                    com.calviza.filliboyakatalog.model.Article.class,
                    com.calviza.filliboyakatalog.model.Folio.class,
                    com.calviza.filliboyakatalog.model.FolioFactory.class,
                    com.calviza.filliboyakatalog.model.OtherFolioPart.class,
                    com.calviza.filliboyakatalog.model.Section.class,
                    com.calviza.filliboyakatalog.model.Subscription.class,
                    com.calviza.filliboyakatalog.model.operation.ArticleParse.class,
                    com.calviza.filliboyakatalog.model.operation.FolioParse.class,
                    com.calviza.filliboyakatalog.net.HttpUrlConnectionFactory.class,
                    com.calviza.filliboyakatalog.pdf.PdfManager.class,
                    com.calviza.filliboyakatalog.persistence.ApplicationOpenHelper.class,
                    com.calviza.filliboyakatalog.persistence.ModelObjectCache.class,
                    com.calviza.filliboyakatalog.persistence.PersistenceManager.class,
                    com.calviza.filliboyakatalog.persistence.UpgradeHelper.class,
                    com.calviza.filliboyakatalog.placeholder.SdcardBrowserActivity.class,
                    com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory.class,
                    com.calviza.filliboyakatalog.signal.SignalFactory.class,
                    com.calviza.filliboyakatalog.utils.ActivityLifecycleService.class,
                    com.calviza.filliboyakatalog.utils.AlertUtils.class,
                    com.calviza.filliboyakatalog.utils.BitmapUtils.class,
                    com.calviza.filliboyakatalog.utils.ConnectivityBroadcastReceiver.class,
                    com.calviza.filliboyakatalog.utils.DeviceUtils.class,
                    com.calviza.filliboyakatalog.utils.ExternalIntentHandler.class,
                    com.calviza.filliboyakatalog.utils.FileUtils.class,
                    com.calviza.filliboyakatalog.utils.HttpUtils.class,
                    com.calviza.filliboyakatalog.utils.JsonUtils.class,
                    com.calviza.filliboyakatalog.utils.NetworkUtils.class,
                    com.calviza.filliboyakatalog.utils.NotificationHelper.class,
                    com.calviza.filliboyakatalog.utils.SharedPreferencesFactory.class,
                    com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor.class,
                    com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils.class,
                    com.calviza.filliboyakatalog.utils.factories.OperationFactory.class,
                    com.calviza.filliboyakatalog.utils.factories.ScrollerFactory.class,
                    com.calviza.filliboyakatalog.utils.factories.StreamFactory.class,
                    com.calviza.filliboyakatalog.utils.factories.ViewFactory.class,
                    com.calviza.filliboyakatalog.utils.operation.OperationManager.class,
                    com.calviza.filliboyakatalog.webview.DpsAbstractWebView.class,
                    com.calviza.filliboyakatalog.webview.DpsWebViewClient.class,
                    com.calviza.filliboyakatalog.webview.DpsWebViewGestureListener.class,
                    com.calviza.filliboyakatalog.webview.DpsWebViewJavascriptInterface.class,
                    com.calviza.filliboyakatalog.webview.JavascriptEventToViewerGesture.class,
                    com.calviza.filliboyakatalog.web.WebViewUtils.class,
                    android.support.v4.util.TimeUtils.class
                },
        staticInjections =
                {
                    com.calviza.filliboyakatalog.image.BitmapFactory.class,
                    com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils.class,
                    com.calviza.filliboyakatalog.library.operation.BaseFolioDownload.class,
                    com.calviza.filliboyakatalog.library.operation.BaseSectionDownload.class,
                    com.calviza.filliboyakatalog.library.operation.FolioArchive.class,
                    com.calviza.filliboyakatalog.model.Article.class,
                    com.calviza.filliboyakatalog.model.Folio.class,
                    com.calviza.filliboyakatalog.model.OtherFolioPart.class,
                    com.calviza.filliboyakatalog.model.Section.class,
                    com.calviza.filliboyakatalog.signal.collection.SignalingHashMap.class,
                    com.calviza.filliboyakatalog.signal.collection.SignalingArrayList.class,
                    com.calviza.filliboyakatalog.model.Subscription.class,
                    com.adobe.reader.ARApp.class
                }
)

/**
 *  Provides application-wide bindings. No-argument constructor required for moduleAdapter
 */
public class ApplicationModule
{
	// Set only by the one-argument constructor. With the no-argument constructor it stays null.
	// The first three providers then return null, and those that call through it throw
	// NullPointerException.
	private MainApplication _app;

	// The usual way to build this module: the running application passed here backs the
	// Application, MainApplication and Context bindings and supplies the graph.
	public ApplicationModule(MainApplication app)
	{
		_app = app;
	}

	//Required for moduleAdapter
	public ApplicationModule()
    {

    }

    @Provides
    Application provideApplication()
    {
        // The Application, MainApplication and Context providers all return this same field, so
        // every lookup yields one object even though none of the three is scoped.
        return _app;
	}

	@Provides
	MainApplication provideManApplication()
	{
		// Binds the concrete MainApplication type, the one that carries getApplicationGraph, which
		// this module uses in three providers.
		return _app;
	}

	@Provides
	Context provideContext()
	{
		// The Context handed out is the application object itself. Every class injected with
		// Context therefore receives the application-wide context rather than an activity.
		return _app;
	}

	@Provides
	ObjectGraph provideGraph()
	{
		// Each request reads whatever graph the application holds at that moment. Nothing here
		// creates or caches a graph.
		return _app.getApplicationGraph();
	}

	@Provides
	Resources provideResources()
	{
		// Taken from the application on each call, since the provider is unscoped.
		return _app.getResources();
	}

	@Provides @Singleton
	ApplicationOpenHelper providesApplicationOpenHelper(Context appContext)
	{
		// Names ApplicationOpenHelper as the helper class for ORMLite's OpenHelperManager, which
		// keeps one shared helper per process, before any helper is fetched.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);

		// getHelper creates the shared helper on first use and counts each call. Because this
		// provider is a singleton, it runs once per graph, so the graph holds a single reference.
		ApplicationOpenHelper appOpenHelper =
				OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);

        // The helper is built by OpenHelperManager rather than by the graph, so its injected
        // members are filled in explicitly here. This uses the application's graph, which must
        // already be set. ApplicationOpenHelper appears in the injects list, so that graph accepts
        // it.
        _app.getApplicationGraph().inject(appOpenHelper);

		return appOpenHelper;
	}

	@Provides @Singleton
	DownloadManager provideDownloadManager()
	{
		// Scoped as a singleton, so this StackDownloadManager, built with the application, is the
		// one instance every injection point receives.
		return new StackDownloadManager(_app);
	}
	
    @Provides @Singleton
    ConnectivityManager provideConnectivityManager()
    {
        // Uses the static MainApplication.getAppContext() instead of the stored field.
        // getSystemService with CONNECTIVITY_SERVICE returns the ConnectivityManager, hence the
        // cast. The singleton scope means the lookup runs once per graph.
        return (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settings)
    {
        // Picks the implementation from settings on the first request only. For example, if
        // isAdobeContentViewer() returns true, the graph's DistributionService becomes the
        // AuthenticationProvider for the life of the graph; if it returns false, the graph's
        // EntitlementService does. Both classes appear in the injects list, so the application's
        // graph can supply either one by class.
        return settings.isAdobeContentViewer()
        		? _app.getApplicationGraph().get(DistributionService.class)
        		: _app.getApplicationGraph().get(EntitlementService.class);
    }
}
