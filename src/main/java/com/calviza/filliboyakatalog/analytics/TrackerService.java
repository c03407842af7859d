package com.calviza.filliboyakatalog.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.TrackEvent.NetworkStatus;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ConfigurationUtils;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerService implements Handler.Callback, android.app.Application.ActivityLifecycleCallbacks
{
	public static final int TRACK_EVENT_MESSAGE = 1;
	private static final String TRACKER_SERVICE_THREAD = "TrackerService Thread";

	private Handler _handler;
	private HandlerThread _thread;
	private SignalFactory.SignalImpl<TrackEvent> _eventSignal;

	// Lazily determined on first use; null means not checked yet
	private Boolean _analyticsEnabled = null;

	private boolean _initialisedTrackers = false;

	// Injected variables
	@Inject SettingsService _settingsService;
	@Inject SignalFactory _signalFactory;
	@Inject OmnitureTracker _defaultTracker;
	@Inject DeviceUtils _deviceUtils;
	@Inject NetworkUtils _networkUtils;

	// TrackerService constants
	private static final int MILLISECONDS_IN_SECOND = 1000;


	// TrackerService variables
	private String _publicationId;
	private String _segmentId;
	private String _visitorId;
	private String _viewerVersion;
	private String _appVersion;
	private String _osVersions;
	private AnalyticsMarketPlace _distributionChannel;
	private AnalyticsMarketPlace _marketplace;
	private ViewerType _viewerType;
	private String _charSet;
	private String _currencyCode;
	private String _reportSuiteId;
	private String _trackerServer;

	// Folio related variables
	private String _folioId;
	private String _folioName;
	private PurchaseType _entitlementCategory;
	private String _contentTitle;
	private int _screenIndex;
	private int _stackIndex;
	private LayoutType _folioLayoutType;
	private SupportedOrientations _folioSupportedOrientations;
	private boolean _isStackAd;
	private boolean _folioActivityChangingConfiguration;

	@Inject
	public TrackerService() {
		MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
	}

	/**
	 * The enabled flag is computed once and cached, so a later change to the account setting has
	 * no effect until the process restarts. The handler thread, signal and service properties are
	 * created only on the first call that finds analytics enabled.
	 */
	private boolean checkAnalyticsEnabledAndInitIfNeeded() {
		if (_analyticsEnabled == null)
			_analyticsEnabled = checkAnalyticsEnabled();

		if (!_analyticsEnabled)
			return false;

		// The null handler marks first-time setup; every send below depends on _handler and
		// _eventSignal existing, so this check must come after the enabled check and before any
		// message is posted.
		if (_handler == null) {
			// Only start up thread if _analyticsEnabled is TRUE
			_thread = new HandlerThread(TRACKER_SERVICE_THREAD);
			_thread.start();
			Looper looper = _thread.getLooper();

			_handler = new Handler(looper, this);
			_eventSignal = _signalFactory.createSignal();
			_eventSignal.add(_defaultTracker);

			// Properties are filled in after the handler exists, so every event built afterwards
			// by getBasicEvent carries them; events built before this would copy nulls.
			initTrackerServiceProperties();
		}

		return true;
	}

	/**
	 * Analytics counts as enabled whenever an account ID setting exists, even an empty one; only a
	 * null value disables it.
	 */
	private Boolean checkAnalyticsEnabled() {
		final String accountId = _settingsService.getString("Analytics/AccountId");
		return accountId != null;
    }

	@Override
	public boolean handleMessage(Message msg) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		switch (msg.what) {
			case TRACK_EVENT_MESSAGE:
				// The message object is always a TrackEvent for this message type, as built by the
				// senders in this class.
				TrackEvent item = (TrackEvent) msg.obj;

				_eventSignal.dispatch(item);

				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Sends one INIT event before the first lifecycle event, carrying the activity that triggered
	 * it. The flag is set before sending, so a failed send is not retried.
	 */
	private boolean initTrackersIfNeeded(final Activity sender) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		if (_initialisedTrackers == false)
		{
			_initialisedTrackers = true;

			TrackEvent item = getBasicEvent(TrackEventType.INIT);
			item.activity = sender;
			Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
			return _handler.sendMessage(msg);
		}

		return true;
	}

	private void initTrackerServiceProperties()
	{
		final AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());

		String reportSuiteId = _settingsService.getString("Analytics/AccountId");
		// An empty string still goes to setReportSuiteId, which then adds only its fixed suite.
		setReportSuiteId(reportSuiteId != null ? reportSuiteId.trim() : "");


		String segmentId = _settingsService.getString("Analytics/SegmentId");
		if (segmentId != null)
			setSegmentId(segmentId.trim());

		Context context = MainApplication.getAppContext();

		String pubId = _settingsService.getString("Analytics/PublicationId");
		// Without a configured publication ID the package name is used, so pubId is never null
		// before trim.
		pubId = pubId != null ? pubId : context.getPackageName();

		setPublicationId(pubId.trim());

		// The installer name can be null, for example for sideloaded installs;
		// getDistributionChannel receives it as is.
		final String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		final AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installerPackageName);

		// Initialize additional fields
		if (ConfigurationUtils.isDevelopmentBuild(context) == true)
			setViewerType(ViewerType.DEVELOPMENT);
		else
			setViewerType(ViewerType.DISTRIBUTION);

		setAppVersion(_deviceUtils.getMarketingVersion());
		setOsVersion(Build.VERSION.RELEASE + "");
		setDistributionChannel(distributionChannel);
		setMarketplace(marketplace);
		setViewerVersion(MainApplication.VIEWER_VERSION);
		setVisitorId(_deviceUtils.getDeviceId());
		setCharSet("UTF-8");
		setCurrencyCode("USD");
		setTrackerServer("dps.sc.omtrdc.net");
	}

	/**
	 * Network info is refreshed on start so later events report current online status.
	 */
	private boolean trackActivityStarted(final Activity sender) {
		if (!initTrackersIfNeeded(sender))
			return false;

		_networkUtils.updateNetworkInfo();

		TrackEvent item = getBasicEvent(TrackEventType.ACTIVITY_START);
		item.activity = sender;
		item.activityClassName = sender.getLocalClassName();

		Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
		return _handler.sendMessage(msg);
	}

	private boolean trackActivityPaused(final Activity sender) {
		if (!initTrackersIfNeeded(sender))
			return false;

		TrackEvent item = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
		item.activity = sender;
		item.activityClassName = sender.getLocalClassName();

		Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
		return _handler.sendMessage(msg);
	}

	private boolean trackActivityResumed(final Activity sender) {
		if (!initTrackersIfNeeded(sender))
			return false;

		TrackEvent item = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
		item.activity = sender;
		item.activityClassName = sender.getLocalClassName();

		Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
		return _handler.sendMessage(msg);
	}

	/**
	 * Stop and destroy take only the class name, not the activity, and skip the INIT step, so they
	 * never send the first INIT event themselves.
	 */
	private boolean trackActivityStopped(final String activityClassName, final boolean changingConfigurations) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		TrackEvent item = getBasicEvent(TrackEventType.ACTIVITY_STOP);
		item.activityClassName = activityClassName;
		item.isChangingConfigurations = changingConfigurations;

		Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
		return _handler.sendMessage(msg);
	}

	private boolean trackActivityDestroyed(final String activityClassName, final boolean changingConfigurations) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		TrackEvent item = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
		item.activityClassName = activityClassName;
		item.isChangingConfigurations = changingConfigurations;

		Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, item);
		return _handler.sendMessage(msg);
	}

	/**
	 * Maps the display rotation to an orientation relative to the device's natural orientation. On
	 * Amazon devices other than the listed Kindle Fire models, the two landscape rotations are
	 * swapped. Any other default orientation or rotation value gives OTHER.
	 */
	private AnalyticsOrientation getOrientation(Boolean isPublicationRelated)
	{
		int rotation = _deviceUtils.getCurrentRotation();
		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
		AnalyticsOrientation outOrientation = AnalyticsOrientation.OTHER;

		boolean isAmazon = android.os.Build.MANUFACTURER.equals("Amazon") &&
				!android.os.Build.MODEL.equals("Kindle Fire") &&
				!android.os.Build.MODEL.equals("KFOT");

		if (defaultOrientation == Orientation.PORTRAIT) {
			switch (rotation) {
				case Surface.ROTATION_0:
					outOrientation = AnalyticsOrientation.PORTRAIT;
					break;

				case Surface.ROTATION_90:
					if (isAmazon) {
						outOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
					} else {
						outOrientation = AnalyticsOrientation.LANDSCAPE;
					}
					break;

				case Surface.ROTATION_180:
					outOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
					break;

				case Surface.ROTATION_270:
					if (isAmazon) {
						outOrientation = AnalyticsOrientation.LANDSCAPE;
					} else {
						outOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
					}
					break;
			}
		} else if (defaultOrientation == Orientation.LANDSCAPE) {
			switch (rotation) {
				case Surface.ROTATION_0:
					outOrientation = AnalyticsOrientation.LANDSCAPE;
					break;

				case Surface.ROTATION_90:
					outOrientation = AnalyticsOrientation.PORTRAIT;
					break;

				case Surface.ROTATION_180:
					outOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
					break;

				case Surface.ROTATION_270:
					outOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
					break;
			}
		}

		// Folio events pass the result through the folio's supported orientations.
		if (isPublicationRelated) {
			return AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, outOrientation);
		}
		return outOrientation;
	}

	private boolean sendTrackEvent(TrackEvent evt)
	{
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		Message msg = _handler.obtainMessage(TrackerService.TRACK_EVENT_MESSAGE, evt);
		return _handler.sendMessage(msg);
	}
	
	/**
	 * Builds an event prefilled with the shared properties and current orientation. Folio fields
	 * reflect whatever setFolio and setArticleInformation last stored; the index fields are turned
	 * into strings, so an unset index reads "0".
	 */
	TrackEvent getBasicEvent(TrackEventType eventType)
	{
		TrackEvent evt = new TrackEvent(eventType);
		Boolean isPublicationRelatedEvent = TrackEventType.isFolioRelatedEvent(eventType);

		evt.publicationId = _publicationId;
		evt.segmentId = _segmentId;
		evt.visitorId = _visitorId;

		evt.viewerVersion = _viewerVersion;
		evt.applicationVersion = _appVersion;
		evt.osVersion = _osVersions;
		evt.marketplace = _marketplace;
		evt.distributionChannel = _distributionChannel;

		evt.viewerType = _viewerType;
		evt.currencyCode = _currencyCode;
		evt.charSet = _charSet;
		evt.reportSuiteId = _reportSuiteId;
		evt.trackerServer = _trackerServer;
		evt.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		evt.orientation = getOrientation(isPublicationRelatedEvent);
		
		if (isPublicationRelatedEvent)
		{
			evt.stackId = String.valueOf(_stackIndex);
			evt.folioFulfillmentId = _folioId;
			evt.folioName = _folioName;
			evt.screenId = String.valueOf(_screenIndex);
			evt.purchaseType = _entitlementCategory;
			evt.contentTitle = _contentTitle;
			evt.folioLayoutType = _folioLayoutType;
			evt.folioSupportedOrientations = _folioSupportedOrientations;

			// An ad screen reports its title as adTitle, any other as stackTitle; contentTitle
			// already carries the "AD: " prefix for ads.
			if (_isStackAd)
				evt.adTitle = _contentTitle;
			else
				evt.stackTitle = _contentTitle;
		}
		
		return evt;
	}
	
	/**
	 * Overlay events default to user-initiated engagement; callers may overwrite it.
	 */
	TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayId, OverlayType overlayType)
	{
		TrackEvent evt = getBasicEvent(eventType);

		evt.overlayName = overlayId;
		evt.overlayType = overlayType;
		evt.engagementType = EngagementType.USER_INITIATED;

		return evt;
	}
	
	/**
	 * Sets the publication ID
	 * @param pubid The publication ID
	 */
	public void setPublicationId(String pubid) {
		_publicationId = pubid;
	}
	
	/**
	 * Sets the segment ID
	 * @param segmentId
	 */
	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}

	/**
	 * Sets the visitor ID
	 * @param visitid The visitor ID
	 */
	public void setVisitorId(String visitid) {
		_visitorId = visitid;
	}
	
	/**
	 * Sets the viewer version
	 * @param ver The viewer version
	 */
	public void setViewerVersion(Version ver) {
		_viewerVersion = ver.toString();
	}
	
	/**
	 * Sets the app version
	 * @param ver The app version
	 */
	public void setAppVersion(String ver) {
		_appVersion = ver;
	}
	
	/**
	 * Sets the OS version
	 * @param ver The OS version
	 */
	public void setOsVersion(String ver) {
		_osVersions = ver;
	}
	
	/**
	 * Sets the distribution channel
	 * @param marketplace The distribution channel
	 */
	public void setDistributionChannel(AnalyticsMarketPlace marketplace) {
		_distributionChannel = marketplace;
	}
	
	/**
	 * Sets the marketplace
	 * @param marketplace The marketplace
	 */
	public void setMarketplace(AnalyticsMarketPlace marketplace) {
		_marketplace = marketplace;
	}
	
	/**
	 * Set the viewer type
	 * @param type The viewer type
	 */
	public void setViewerType(ViewerType type) {
		_viewerType = type;
	}
	
	/**
	 * Sets the char set
	 * @param charSet The char set
	 */
	public void setCharSet(String charSet) {
		_charSet = charSet;
	}
	
	/**
	 * Sets the currency code
	 * @param currencyCode The currency code
	 */
	public void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}
	
	/**
	 * Sets the reporting suite ID
	 * @param reportSuiteId The report suite ID
	 */
	public void setReportSuiteId(String reportSuiteId)
	{
		// Always reports into adp.sj.sec, plus the supplied report suite if any
		_reportSuiteId = "adp.sj.sec";

		if (reportSuiteId != null && reportSuiteId.length() > 0)
			_reportSuiteId += "," + reportSuiteId;
	}
	
	/**
	 * Sets the tracker server
	 * @param trackerServer The tracker server
	 */
	public void setTrackerServer(String trackerServer) {
		_trackerServer = trackerServer;
	}
	
	/**
	 * Sets the Folio information
	 * @param id The folio ID
	 * @param name The folio name
	 * @param entitlementCatergory The entitlement category
	 */
	public void setFolio(String id, String name, PurchaseType entitlementCatergory, SupportedOrientations sO) {
		_folioId = id;
		_folioName = name;

		_entitlementCategory = entitlementCatergory;
		_folioSupportedOrientations = sO;
	}
	
	/**
	 * Sets the current article information
	 * @param name The article name
	 */
	public void setArticleInformation(String name, Boolean isAd, int stackIndex, LayoutType folioLayoutType) {
		// isAd is a Boolean and is unboxed here, so null throws.
		if (isAd)
			_contentTitle = "AD: " + name;
		else
			_contentTitle = name;

		_isStackAd = isAd;
		_stackIndex = stackIndex;
		_folioLayoutType = folioLayoutType;
	}
	
	/**
	 * Tracks a view of a content screen for Folio
	 * @param screenId The screen ID
	 */
	public boolean trackFolioContentView(int screenId) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		// The screen index is stored before building the event so getBasicEvent and later overlay
		// calls at the current position use it.
		_screenIndex = screenId;
		
		TrackEvent evt = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
		
		// Each content view carries a second event type telling ad views from editorial views.
		if (_isStackAd)
			evt.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
		else
			evt.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
		
		return sendTrackEvent(evt);
	}

	/**
	 * Tracks a Folio purchase or free download event
	 * @param eventType The event type
	 * @param purchaseType The Folio entitlement category
	 * @param productId The productId associated with the issue
	 * @param folioId The Folio ID
	 * @param folioName The Folio name
	 * @param formattedPrice Formatted product price
	 */
	public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId, String folioName, String formattedPrice) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;
		
		TrackEvent evt = getBasicEvent(eventType);
		
		evt.purchaseType = purchaseType;
		evt.productId = productId;
		evt.folioFulfillmentId = folioId;
		evt.folioName = folioName;
		evt.formattedPrice = formattedPrice;
		
		return sendTrackEvent(evt);
	}

	/**
	 * Tracks a Folio download start event
	 * @param folioId The folio ID
	 * @param folioName
	 */
	public boolean trackFolioDownloadStarted(String folioId, String folioName) {
		// Null or empty folio IDs are rejected and nothing is sent.
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty())
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
		item.folioFulfillmentId = folioId;
		item.folioName = folioName;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download finished event (failed)
	 * @param folio The folio
	 * @param error The folio error
	 */
	public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType error) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || error == null)
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
		item.folioFulfillmentId = folio.getId();
		item.folioName = folio.getIssueId();
		item.errorType = error;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download error event that can be recovered from
	 * @param folio The folio
	 * @param error The folio error
	 */
	public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType error) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || error == null)
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
		item.folioFulfillmentId = folio.getId();
		item.folioName = folio.getIssueId();
		item.errorType = error;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download resume event
	 * @param folioId The folio ID
	 */
	public boolean trackFolioDownloadResume(String folioId) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty())
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
		item.folioFulfillmentId = folioId;
		
		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download cancellation event
	 * @param folio The folio that was cancelled
	 */
	public boolean trackFolioDownloadCancelled(Folio folio) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
		item.folioFulfillmentId = folio.getId();
		item.folioName = folio.getIssueId();

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download pause event
	 * @param folio The folio that was paused
	 * @param downloadState The folio stage when paused
	 */
	public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState downloadState) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
		item.folioFulfillmentId = folio.getId();
		item.folioName = folio.getIssueId();
		item.downloadState = downloadState;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio download completion event
	 * @param folioId The folio ID
	 * @param folioName
	 */
	public boolean trackFolioDownloadCompleted(String folioId, String folioName) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty())
			return false;
		
		TrackEvent item = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
		item.folioFulfillmentId = folioId;
		item.folioName = folioName;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks an overlay view; currently sends nothing
	 * @param overlayId The overlay ID
	 * @param type The overlay type
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 */
	public boolean trackFolioOverlayView(String overlayId, OverlayType type, int stackIndex, int screenIndex) {
		// Only the enabled check runs; this method always returns false.
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;
		
		return false;
	}
	
	/**
	 * Tracks a Folio overylay start, given that an overlay has started at the screenIndex and stackIndex that was last set.
	 * @param overlayId The overlay ID
	 * @param type The overlay type
	 */
	public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType type) {
		// Uses the last stored stack and screen indexes, with no triggering overlay.
		return trackFolioOverlayStarted(overlayId, type, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	/**
	 * Tracks a Folio overlay start
	 * @param overylayId The overlay ID
	 * @param type The overlay type
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 * @param engagementType The engagement type
	 * @param triggeringOverlayId The triggering overlay ID
	 * @param triggeringOverlayType The triggering overlay type
	 */
	public boolean trackFolioOverlayStarted(String overylayId, OverlayType type, int stackIndex, int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;

		TrackEvent item = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overylayId, type);
		item.stackId = String.valueOf(stackIndex);
		item.screenId = String.valueOf(screenIndex);
		item.engagementType = engagementType;
		item.triggeringOverlayId = triggeringOverlayId;
		item.triggeringOverlayType = triggeringOverlayType;

		return sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio overlay stop
	 * @param overylayId The overlay ID
	 * @param type The overlay type
	 */
	public boolean trackFolioOverlayStopped(String overylayId, OverlayType type) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;
		
		return sendTrackEvent(getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overylayId, type));
	}
	
	/**
	 * Tracks a Folio video overlay start
	 * @param overlayId The overlay ID
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 * @param videoLength The video length
	 * @param videoOffset The video offset
	 */
	public void trackFolioVideoOverlayStarted(String overlayId, int stackIndex, int screenIndex, int videoLength, int videoOffset) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return;
		
		TrackEvent item = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayId, OverlayType.VIDEO);
		item.stackId = String.valueOf(stackIndex);
		item.screenId = String.valueOf(screenIndex);
		// Inputs are in milliseconds and integer division truncates: 2999 ms becomes 2 seconds.
		item.videoLength = videoLength / MILLISECONDS_IN_SECOND;
		item.videoOffset = videoOffset / MILLISECONDS_IN_SECOND;

		sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio video overlay stop
	 * @param overlayId The overlay ID
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 * @param videoOffset The video offset
	 */
	public void trackFolioVideoOverlayStopped(String overlayId, int stackIndex, int screenIndex, int videoOffset) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return;
		
		TrackEvent item = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayId, OverlayType.VIDEO);
		item.stackId = String.valueOf(stackIndex);
		item.screenId = String.valueOf(screenIndex);
		item.videoOffset = videoOffset / MILLISECONDS_IN_SECOND;

		sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio video overlay paused
	 * @param overlayId The overlay ID
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 * @param videoOffset The video offset
	 */
	public void trackFolioVideoOverlayPaused(String overlayId, int stackIndex, int screenIndex, int videoOffset) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return;

		TrackEvent item = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayId, OverlayType.VIDEO);
		item.stackId = String.valueOf(stackIndex);
		item.screenId = String.valueOf(screenIndex);
		item.videoOffset = videoOffset / MILLISECONDS_IN_SECOND;

		sendTrackEvent(item);
	}

	/**
	 * Tracks a Folio video overlay resumed
	 * @param overlayId The overlay ID
	 * @param stackIndex The stack index of the folio
	 * @param screenIndex The screen index of the folio
	 * @param videoOffset The video offset
	 */
	public void trackFolioVideoOverlayResumed(String overlayId, int stackIndex, int screenIndex, int videoOffset) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return;

		TrackEvent item = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayId, OverlayType.VIDEO);
		item.stackId = String.valueOf(stackIndex);
		item.screenId = String.valueOf(screenIndex);
		item.videoOffset = videoOffset / MILLISECONDS_IN_SECOND;

		sendTrackEvent(item);
	}

	/**
	 * Tracks a external or internal URL click from a Folio
	 * @param url
	 * @param urlDest External or internal
	 * @param sourceOverlayId The source overlay ID
	 */
	public boolean trackURLClicks(String url, UrlDestination urlDest, String sourceOverlayId, OverlayType overlayType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded())
			return false;
		
		TrackEventType eventType = TrackEventType.FOLIO_URL_CLICK;

		if (overlayType == OverlayType.APPLICATION)
			eventType = TrackEventType.APP_URL_CLICK;

		TrackEvent item = getBasicEvent(eventType); 
		item.url = url;
		item.urlDestination = urlDest;
		item.overlayName = sourceOverlayId;
		item.overlayType = overlayType;

		return sendTrackEvent(item);
	}

	public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _folioActivityChangingConfiguration;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		// do nothing
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		trackActivityPaused(activity);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		trackActivityResumed(activity);

		// Resuming the folio activity clears the configuration-change flag set when it stopped.
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			_folioActivityChangingConfiguration = false;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		// do nothing
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		trackActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

		// Compares against a fixed local class name, so renaming or moving that activity stops
		// this flag from updating.
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			// Remember whether the folio activity is being recreated for a configuration change
			_folioActivityChangingConfiguration = activity.isChangingConfigurations();
		}
	}
}
