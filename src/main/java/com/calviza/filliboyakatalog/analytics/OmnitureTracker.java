package com.calviza.filliboyakatalog.analytics;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurementDelegate;
import com.adobe.adms.mediameasurement.ADMS_MediaState;
import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.analytics.overlays.monitors.VideoOverlayMonitor;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.signal.Signal;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Omniture tracker implementation.
 *
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent>, ADMS_MediaMeasurementDelegate
{
    /**
     * Our internal tracker instance.
     */
    private CustomAppMeasurement _tracker = null;

    /**
     * Our internal media tracker.
     */
    private ADMS_MediaMeasurement _mediaTracker = null;


    /**
     * Dagger builds this class through the generated inject adapter; the two monitors are
     * field-injected after construction, so they are null inside this constructor.
     */
    @Inject
    public OmnitureTracker(){}

    /**
     * Handler for the track events signal.
     *
     * @param event The analytics track event
     */
    @Override
    public void onDispatch(TrackEvent event) {
        //If there is no event or we haven't been init'd, we let
        //the INIT event through
        if(event == null ||
                (_tracker == null && event.eventTypes.get(0) != TrackEventType.INIT)) {
            // Only a first event type of INIT gets through before the tracker exists; any other
            // event sent earlier is dropped rather than queued.
            return;
        }

        //Dispatch our event to the right handler
        for(TrackEventType eventType : event.eventTypes) {
            // An event can carry several types, and each one is handled in list order, so a single
            // event may be tracked more than once.
            switch (eventType) {
            case INIT:
                handleOnInit(event);
                break;
            case ACTIVITY_START:
                handleActivityStart(event);
                break;
            case ACTIVITY_PAUSE:
                handleActivityPaused(event);
                break;
            case ACTIVITY_RESUME:
                handleActivityResumed(event);
                break;
            case ACTIVITY_STOP:
                handleActivityStop(event);
                break;
            case ACTIVITY_DESTROYED:
                handleActivityDestroyed(event);
                break;
            case APP_START:
                handleAppStart(event);
                break;
            case APP_INSTALL:
                handleAppInstall(event);
                break;
            case APP_CLOSE:
                handleAppClose(event);
                break;
            case FOLIO_PURCHASE_START:
            case FOLIO_PURCHASE_COMPLETE:
                handleFolioPurchaseEvent(event);
                break;
            case FOLIO_DOWNLOAD_START:
                handleFolioDownloadStart(event);
                break;
            case FOLIO_DOWNLOAD_FAIL:
                handleFolioDownloadFail(event);
                break;
            case FOLIO_DOWNLOAD_RESUME:
                handleFolioDownloadResume(event);
                break;
            case FOLIO_DOWNLOAD_PAUSE:
                handleFolioDownloadPause(event);
                break;
            case FOLIO_DOWNLOAD_COMPLETE:
                handleFolioDownloadComplete(event);
                break;
            case FOLIO_DOWNLOAD_CANCEL:
                handleFolioDownloadCancelled(event);
                break;
            case FOLIO_DOWNLOAD_RECOVERABLE_ERROR:
                handleFolioDownloadRecoverable(event);
                break;
            case FOLIO_CONTENT_VIEW:
                handleFolioContentView(event);
                break;
            case FOLIO_OVERLAY_START:
                handleFolioOverlayStart(event);
                break;
            case FOLIO_OVERLAY_STOP:
                handleFolioOverlayStopped(event);
                break;
            case FOLIO_URL_CLICK:
            case APP_URL_CLICK:
                handleUrlClick(event);
                break;
            case FOLIO_VIDEO_START:
                handleFolioVideoOverlayStart(event);
                break;
            case FOLIO_VIDEO_STOP:
                handleFolioVideoOverlayStopped(event);
                break;
            case FOLIO_VIDEO_PAUSE:
                handleFolioVideoOverlayPaused(event);
                break;
            case FOLIO_VIDEO_RESUME:
                handleFolioVideoOverlayResumed(event);
                break;
            case CUSTOM:
                handleCustomEvent(event);
                break;
            }
        }
    }

    /**
     * Collect all our eVars and props for the given event in a list indexed by eVar number.
     *
     * @param event Selected Folio event
     * @return The list of eVar values
     */
    public static ArrayList<String> getEvarsList(TrackEvent event){
        // The list is filled with nulls up to index MAX_EVAR_NUMBER so that set() can use eVar
        // numbers directly. Slot 0 is never read, which gives 76 entries for eVars 1 to 75.
        ArrayList<String> eVars = new ArrayList<String>();
        for(int id=0; id <= MAX_EVAR_NUMBER; id++){
            eVars.add(id,null);

        }

        eVars.set(INDEX_EVENT_TYPE,event.getName());
        // Sends the app version and OS together, for example "3.2;Android-4.4" when
        // applicationVersion is "3.2" and osVersion is "4.4".
        eVars.set(INDEX_APP_VERSION,event.applicationVersion + ";Android-" +event.osVersion);
        eVars.set(INDEX_PUBLICATION_ID, event.publicationId);
        eVars.set(INDEX_ISSUE_FULFILLMENT_ID, event.folioFulfillmentId);
        eVars.set(INDEX_STACK_ID, event.stackId);
        eVars.set(INDEX_SCREEN_ID, event.screenId);
        eVars.set(INDEX_CONTENT_TITLE, event.contentTitle);
        eVars.set(INDEX_OVERLAY_ID, event.overlayName);
        eVars.set(INDEX_OVERLAY_TYPE, event.overlayType != null ? event.overlayType.toString() : null);
        eVars.set(INDEX_ONLINE_STATUS, event.networkStatus != null ? event.networkStatus.toString() : null);
        eVars.set(INDEX_ORIENTATION, event.orientation != null ? event.orientation.toString() : null);
        eVars.set(INDEX_EVENT_CONTEXT,AnalyticsEventHelper.getEventContext(event));
        eVars.set(INDEX_ISSUE_NAME, event.folioName);
        eVars.set(INDEX_AD_TITLE, event.adTitle);
        eVars.set(INDEX_CONTENT_TYPE, event.contentType);
        eVars.set(INDEX_STACK_TITLE, event.stackTitle);
        eVars.set(INDEX_SEGMENT_ID, event.segmentId);
        eVars.set(INDEX_PURCHASE_TYPE, event.purchaseType != null? event.purchaseType.toString() : null);
        eVars.set(INDEX_ERROR_TYPE, event.errorType != null ? event.errorType.toString() : null);
        eVars.set(INDEX_DOWNLOAD_STATE, event.downloadState != null? event.downloadState.toString() : null);
        eVars.set(INDEX_SHARING_MODE, event.sharingMode);
        eVars.set(INDEX_DISTRIBUTION_CHANNEL, event.distributionChannel != null? event.distributionChannel.toString() : null);
        eVars.set(INDEX_VIDEO_NAME, event.videoName);
        eVars.set(INDEX_VIEWER_VERSION, event.viewerVersion);
        eVars.set(INDEX_URL, event.url);
        eVars.set(INDEX_URL_DESTINATION, event.urlDestination != null ? event.urlDestination.toString() : null);
        eVars.set(INDEX_VIEWER_TYPE, event.viewerType != null ? event.viewerType.toString() : null);

        // The custom slots are 46 to 50, and the visitor id is at 42. Slots that are not listed
        // stay null and are skipped when data is sent.
        eVars.set(INDEX_CUSTOM_1,event.custom1);
        eVars.set(INDEX_CUSTOM_2, event.custom2);
        eVars.set(INDEX_CUSTOM_3, event.custom3);
        eVars.set(INDEX_CUSTOM_4, event.custom4);
        eVars.set(INDEX_CUSTOM_5, event.custom5);
        eVars.set(INDEX_STARTUP_SOURCE, event.startupSource);
        eVars.set(INDEX_PUSH_NOTIFICATION_ID, event.pushNotificationId);
        eVars.set(INDEX_ENGAGEMENT_TYPE, event.engagementType != null ? event.engagementType.toString() : null);
        eVars.set(INDEX_PUSH_NOTIFICATION_TYPE, event.pushNotificationType);
        eVars.set(INDEX_DOWNLOAD_SOURCE, event.downloadSource);
        eVars.set(INDEX_VISITOR_ID, event.visitorId);

        return eVars;

    }

    /**
     * Return a list that contains all the evar and prop names that we use.
     *
     * @return The list of eVar's and prop's that we use as a string.
     */
    private String getListOfAllEvarsAndProps() {
        StringBuffer trackedVars = new StringBuffer();
        // Starting with the first pair keeps a leading comma out of the loop. For a max of 3 the
        // result is "eVar1,prop1,eVar2,prop2,eVar3,prop3".
        trackedVars.append("eVar1"); //add one by itself to prevent leading comma
        trackedVars.append("," + "prop1");

        for(int i = 2; i <= MAX_EVAR_NUMBER; i++)
        {
            trackedVars.append("," + "eVar" + i);
            trackedVars.append("," + "prop" + i);
        }

        return trackedVars.toString();
    }

    /**
     * Set the eVar's and props for the given event.
     *
     * @param visitorId    The visitor id to send for this event
     * @param events       The string representation of event list to send for this event
     * @param productsList The string representation of product list to send for this event
     * @param eVars        The list of Evars to fill in.
     */
    private void setEventData(String visitorId, String events, String productsList,
            ArrayList<String> eVars) {
        // Each prop is set to the same value as its eVar of the same number, so a new index
        // constant needs no separate prop mapping.
        _tracker.setVisitorId(visitorId);
        _tracker.setEvents(events);
        _tracker.setProducts(productsList);

        //fill in the non-empty eVars and props for the given event
        for(int evarId = 1; evarId <= MAX_EVAR_NUMBER; evarId++){
            // Null and empty slots are skipped instead of being cleared. A value left from an
            // earlier event stays in place unless clearForNextEvent reset it.
            if(Strings.isNullOrEmpty(eVars.get(evarId)))
                continue;

            _tracker.setEvar(evarId, eVars.get(evarId));
            _tracker.setProp(evarId, eVars.get(evarId));
        }
    }

    /**
     * Method used to track the Folio App, content events.
     */
    public void trackContentEvent(TrackEvent event){
        DpsLog.d(DpsLogCategory.ANALYTICS,"Tracking event: %s (for overlay:%s) on stack %s screen %s",
                event.eventTypes.toString(),
                (event.overlayName != null)? event.overlayName : "-",
                event.stackId, event.screenId);

        //Set all the eVar and props
        ArrayList<String> eVars = getEvarsList(event);
        // The data has to be set before setAppState and track(), because track() sends whatever is
        // on the tracker at that moment.
        setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event),eVars);

        //Log our full state name
        _tracker.setAppState(AnalyticsEventHelper.getOmniturePageName(event));

        //Call our track method
        _tracker.track();

        //Clear everything for next event's use
        clearForNextEvent();
    }

    /**
     * Blanks out any appropriate fields in the overall tracker object to prevent
     * accidental mixing into subsequent tracking calls.
     */
    private void clearForNextEvent() {

        //clear our data for next event
        _tracker.setProducts(null);
        // Events and products are cleared every time, while eVars and props are cleared only when
        // they are not persisted data.
        _tracker.setEvents(null);

        // Run through and de-assign everything for eVars and props that are not persisted
        for(int id = 1; id <= MAX_EVAR_NUMBER; id++)
        {
            // Persisted slots keep their value across calls, so later events still send them even
            // when they leave that slot empty.
            if(!AnalyticsEventHelper.isPersistedData(id))
            {
                _tracker.setEvar(id, null);
                _tracker.setProp(id, null);
            }
        }
    }

    /**
     * Fills the shared tracker before a media track call. Nothing is cleared afterwards, so these
     * values stay on the tracker until the next clearForNextEvent.
     */
    private void prepareForVideoEvent(TrackEvent event){

        ArrayList<String> eVars = getEvarsList(event);

        //Set init eVars
        _tracker.setVisitorId(event.visitorId);
        // This sets an empty string rather than null, so events from a previous call are not sent
        // with the media hit.
        _tracker.setEvents("");
        _tracker.setAppState(AnalyticsEventHelper.getOmniturePageName(event));

        // Run through and assign everything for eVars and props
        for(int id = 1; id <= MAX_EVAR_NUMBER; id++)
        {
            if(Strings.isNullOrEmpty(eVars.get(id)))
                continue;

            _tracker.setEvar(id,eVars.get(id));
            _tracker.setProp(id, eVars.get(id));
        }

    }

    /**
     * Track an app-level event
     *
     * @param event The analytics event object
     */
    private void trackApplicationLevelEvent(TrackEvent event) {
        DpsLog.d(DpsLogCategory.ANALYTICS,"Tracking event: %s",
                event.eventTypes.toString());

        //Set all the eVar and props
        ArrayList<String> eVars = getEvarsList(event);
        setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event),eVars);

        //Currency if applicable
        if(event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)){
            // The purchase currency is taken from the formatted price and replaces the code set at
            // INIT. Later events keep this currency because it is not cleared here.
            String extractedCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(event.formattedPrice);
            _tracker.setCurrencyCode(extractedCode);
        }

        //Log our full state name and track a link
        String state = AnalyticsEventHelper.getOmniturePageName(event);
        _tracker.setAppState(state);
        // This is link tracking of type "o", with the page name passed as the link name, so
        // app-level events are not counted as page views.
        _tracker.trackLink(null,LINK_TYPE_VALUE,state,null,null);

        //Clear everything for next event's use
        clearForNextEvent();
    }

    /**
     * Send an activity start event
     *
     * @param event The analytics event object
     */
    private void handleActivityStart(TrackEvent event) {
        // Activity events with no Activity are ignored; FolioView detection relies on
        // activityClassName being set.
        if(event.activity == null)
            return;

        // The start is recorded before the FolioView check, so the monitor sees every Activity
        // start.
        _appStateMonitor.monitorActivityStarted(event);

        // If this is the FolioView activity, we set a flag here, but also check if we need to
        // send the last content view event again.
        if (event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME))
        {
            _folioViewActivityStarted = true;

            if(_needToSendLastContentViewEvent && _lastContentViewEvent != null)
            {
                // The cached view is resent after an app close/start cycle, with network status
                // and orientation updated from the new start event.
                AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(_lastContentViewEvent, event);
                // Goes back through onDispatch, so the cached event's own types
                // (FOLIO_CONTENT_VIEW) handle it and reset the resend flag.
                onDispatch(_lastContentViewEvent);
            }
        }
    }

    private boolean _needToSendLastContentViewEvent;
    private boolean _folioViewActivityStarted;
    private TrackEvent _lastContentViewEvent;


    /**
     * Handler when activity is paused.
     *
     * @param event The track event
     */
    private void handleActivityPaused(TrackEvent event) {
        //Stop tracking any activities
        _tracker.stopActivity();
    }

    /**
     * Handler when activity is resumed.
     *
     * @param event The track event
     */
    private void handleActivityResumed(TrackEvent event) {
        //Resume tracking activities
        _tracker.startActivity(event.activity);
    }

    /**
     * Handler when activity is stopped.
     *
     * @param event The track event
     */
    private void handleActivityStop(TrackEvent event){
        // Stops are forwarded only to the app start/close monitor; this tracker sends nothing
        // itself.
        _appStateMonitor.monitorActivityStopped(event);
    }

    /**
     * Handler on destroy call.
     *
     * @param event The track event
     */
    private void handleActivityDestroyed(TrackEvent event){
        // If the FolioView is destroyed, reset these flags
        if(event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME))
        {
            // Both flags are reset even on a rotation, and only a real finish discards the cached
            // content view.
            _needToSendLastContentViewEvent = false;
            _folioViewActivityStarted = false;

            // A configuration change recreates the Activity, so the cached view event is kept to
            // be resent when it starts again.
            if (!event.isChangingConfigurations)
            {
                _lastContentViewEvent = null;

                //FolioView is finishing for real
                _overlayMonitor.monitorFolioActivityIsFinishing(event);
            }
        }
    }

    /**
     * Handler when tracking is initialized.
     *
     * @param event The track event
     */
    private void handleOnInit(TrackEvent event) {
        //Exit early if no activity
        if(event.activity == null)
            return;

        //Create our tracker instance
        if(_tracker == null)
        {
            // The tracker and monitors are created only once, by the first INIT that has an
            // Activity; later INITs only reconfigure them.
            _tracker = new CustomAppMeasurement(event.activity);

            // Initialize our start/stop monitor as soon as we have an Activity
            _appStateMonitor.initWithHandler(this);

            //init our overlay monitor
            _overlayMonitor.initWithHandler(this);
        }

        //Set tracker init settings
        _tracker.configureMeasurement(event.reportSuiteId,event.trackerServer);
        // Settings are applied on every INIT, so a later INIT can change the report suite, server
        // or currency.
        _tracker.setCharSet(event.charSet);
        _tracker.setCurrencyCode(event.currencyCode);
        _tracker.setOfflineTrackingEnabled(true);

        // Create media tracker instance
        if(_mediaTracker == null)
            _mediaTracker =  ADMS_MediaMeasurement.sharedInstance();

        //Setup trackData
        Hashtable<String, Object> trackData = new Hashtable<String, Object>();
        // Maps media context keys to eVar/prop pairs, for example INDEX_VIDEO_NAME 26 gives
        // "eVar26,prop26".
        trackData.put("a.media.name","eVar"+INDEX_VIDEO_NAME+","+"prop"+INDEX_VIDEO_NAME);
        trackData.put("a.media.segment","eVar"+INDEX_VIDEO_SEGMENT+","+"prop"+INDEX_VIDEO_SEGMENT);
        trackData.put("a.contentType","eVar"+INDEX_OVERLAY_TYPE+","+"prop"+INDEX_OVERLAY_TYPE);
        trackData.put("a.media.timePlayed","event37");
        trackData.put("a.media.view","event38");
        trackData.put("a.media.segmentView","event36");
        trackData.put("a.media.complete","event39");
        _mediaTracker.contextDataMapping = trackData;

        // Lets media calls send every eVar and prop from 1 to MAX_EVAR_NUMBER, which
        // prepareForVideoEvent fills in before track.
        _mediaTracker.trackVars = getListOfAllEvarsAndProps();
        // With segmentByMilestones set, these quarter points split each video into segments.
        _mediaTracker.trackMilestones = "25,50,75";
        _mediaTracker.segmentByMilestones = true;

        //listen for callbacks while tracking media
        _mediaTracker.delegate = this;
    }

    /**
     * Handler for app close.
     *
     * @param event The event
     */
    private void handleAppClose(TrackEvent event) {
        // The overlay monitor is told before the close event is tracked.
        _overlayMonitor.monitorAppClose(event);
        trackApplicationLevelEvent(event);

        // If FolioView was open when the app closed, its last content view is resent on the next
        // FolioView start.
        if(_folioViewActivityStarted)
        {
            _needToSendLastContentViewEvent = true;
        }
    }

    /**
     * Handler for app start.
     *
     * @param event The event
     */
    private void handleAppStart(TrackEvent event) {
        trackApplicationLevelEvent(event);
    }

    /**
     * Handler for app install.
     *
     * @param event The event
     */
    private void handleAppInstall(TrackEvent event) {
        trackApplicationLevelEvent(event);
    }

    /**
     * Handler for folio purchase events.
     *
     * @param event The event
     */
    private void handleFolioPurchaseEvent(TrackEvent event) {
        //The simple app-level handler is sufficient
        trackApplicationLevelEvent(event);
    }

    /**
     * The downloads monitor we use to keep state on each download.
     */
    private Hashtable<String, FolioDownloadAnalyticsState> _activeDownloads = new Hashtable<String, FolioDownloadAnalyticsState>();

    /**
     * Helper function to identify an event as a download
     *
     * @param event The event in question
     * @param state The state for this event
     */
    private void trackFolioDownloadHelper(TrackEvent event, AnalyticsFolioDownloadPathingState state) {
        // A copy is used so that changing downloadState and errorType does not affect the event
        // already tracked by the caller.
        TrackEvent helperEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.FOLIO_DOWNLOAD_HELPER);
        helperEvent.downloadState = state;

        //Treat fail and error exactly the same
        if(state.equals(AnalyticsFolioDownloadPathingState.FAILED) || state.equals(AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR))
            helperEvent.errorType = null;//so that helpers always have the same exact value where we bucket download states

        //send the pathing stream event with the full copy of all properties in a "link tracking" type of call
        trackApplicationLevelEvent(helperEvent);
    }

    /**
     * Handler for folio download start events.
     *
     * @param event The event
     */
    private void handleFolioDownloadStart(TrackEvent event) {
        //If the downloads monitor doesn't have us yet, we add the download
        if(!_activeDownloads.containsKey(event.folioFulfillmentId)) {
            //Add to monitor map
            _activeDownloads.put(event.folioFulfillmentId,FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);

            // The caller's event is changed in place; the download state is set before tracking so
            // it fills INDEX_DOWNLOAD_STATE.
            event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
            trackApplicationLevelEvent(event);
        }
    }

    /**
     * Handler for folio download failure events.
     *
     * @param event The event
     */
    private void handleFolioDownloadFail(TrackEvent event) {
        // Fail, cancel and complete are ignored for downloads never seen starting, or already
        // finished, so each download ends at most once.
        if(_activeDownloads.containsKey(event.folioFulfillmentId)) {
            //Remove from monitor
            _activeDownloads.remove(event.folioFulfillmentId);
            //Track error
            event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
            trackApplicationLevelEvent(event);
            //Add failed state helper download path
            trackFolioDownloadHelper(event,AnalyticsFolioDownloadPathingState.FAILED);
        }
    }

    /**
     * Handler for folio recoverable download error events.
     *
     * @param event The event
     */
    private void handleFolioDownloadRecoverable(TrackEvent event) {
        // A recoverable error only pauses the entry, so a later fail, cancel or complete is still
        // tracked.
        if(_activeDownloads.containsKey(event.folioFulfillmentId)) {
            //Mark in monitor as paused
            _activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);

            //Track event with error type
            event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
            trackApplicationLevelEvent(event);

            //Track error
            trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR);
        }
    }

    /**
     * Handler for folio resumed download events.
     *
     * @param event The event
     */
    private void handleFolioDownloadResume(TrackEvent event) {
        //Add or update monitor map
        _activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
    }

    /**
     * Handler for folio download pause events.
     *
     * @param event The event
     */
    private void handleFolioDownloadPause(TrackEvent event) {
        //Update monitor map if the download is known and not yet paused
        if(_activeDownloads.containsKey(event.folioFulfillmentId)){
            FolioDownloadAnalyticsState state = _activeDownloads.get(event.folioFulfillmentId);
            // A repeated pause, or a pause after a recoverable error, sends no second helper
            // event.
            if(state != FolioDownloadAnalyticsState.DOWNLOAD_PAUSED){
                //Mark in monitor as paused
                _activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);
                //Track pause status
                trackFolioDownloadHelper(event, event.downloadState);
            }
        }
    }

    /**
     * Handler for folio download cancel events.
     *
     * @param event The event
     */
    private void handleFolioDownloadCancelled(TrackEvent event) {
        //If the downloads monitor has us, we remove the download
        if(_activeDownloads.containsKey(event.folioFulfillmentId)) {
            // Remove from monitor map
            _activeDownloads.remove(event.folioFulfillmentId);

            //Track cancelled state
            event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
            trackApplicationLevelEvent(event);
        }
    }

    /**
     * Handler for folio download completion events.
     *
     * @param event The event
     */
    private void handleFolioDownloadComplete(TrackEvent event) {
        //If the downloads monitor has us, we remove the download
        if(_activeDownloads.containsKey(event.folioFulfillmentId)) {
            // Remove from monitor map
            _activeDownloads.remove(event.folioFulfillmentId);

            //Track completed state
            event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
            trackApplicationLevelEvent(event);
        }
    }

    /**
     *  Handler for folio active content view events.
     *
     * @param event The event
     */
    private void handleFolioContentView(TrackEvent event){
        //Track a content view event with track data
        _lastContentViewEvent = event;
        // A new view is being sent, so a resend of the older cached view is no longer pending.
        _needToSendLastContentViewEvent = false;
        trackContentEvent(event);
        _overlayMonitor.monitorContentView(event);
    }

    /**
     * Handler for folio overlay start events.
     *
     * @param event The event
     */
    private void handleFolioOverlayStart(TrackEvent event){
        // A start for an overlay that is already monitored is dropped, which removes duplicates.
        boolean overlayStarted = _overlayMonitor.isOverlayMonitored(event);

        //Only track overlays not yet monitored that are untriggered or triggered by a user-initiated overlay
        if(!overlayStarted && (event.triggeringOverlayId == null || _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event) == EngagementType.USER_INITIATED))
        {
            trackContentEvent(event);

            //Add an overlay monitor entry for this event to handle further ones correctly
            _overlayMonitor.monitorOverlayStarted(event);
        }
    }

    /**
     * Handler for folio overlay stop events.
     *
     * @param event The event
     */
    private void handleFolioOverlayStopped(TrackEvent event){
        //Only send the stop if the overlay monitor says so
        if(_overlayMonitor.shouldSendOverlayStop(event))
            trackContentEvent(event);

        //Update the overlay monitor
        _overlayMonitor.monitorOverlayStopped(event);
    }

    /**
     * Handler for app and folio view url click events.
     *
     * @param event The event
     */
    private void handleUrlClick(TrackEvent event){
        // Events with both URL types are sent as app-level link tracking.
        if(event.eventTypes.contains(TrackEventType.APP_URL_CLICK))
            trackApplicationLevelEvent(event);
        else
            trackContentEvent(event);
    }

    /**
     * Handler for custom content tracking events
     *
     * @param event The event
     */
    private void handleCustomEvent(TrackEvent event){
        trackContentEvent(event);
    }

    /**
     * Handler for start event of video overlay
     *
     * @param event The event
     */
    private void handleFolioVideoOverlayStart(TrackEvent event){
        // Video events are ignored unless an overlay start registered this overlay first.
        if(!_overlayMonitor.isOverlayMonitored(event)){
            DpsLog.e(DpsLogCategory.ANALYTICS,"Video-Start not tracked. No start event for overlay: %s",
                    event.overlayName);
            return;
        }
        // get the milestone monitor corresponding to this video overlay and update it
        VideoOverlayMonitor vom = _overlayMonitor.getVideoOverlayMonitor();
        // The event is replaced by the monitor's version, which supplies the length and offset
        // passed to open and play.
        event = vom.updateEventFromStart(event);

        // The overlay name is the media key; stop, close, play and the delegate callback must all
        // use the same name.
        _mediaTracker.open(event.overlayName,event.videoLength,DEFAULT_PLAYER_NAME);
        _mediaTracker.play(event.overlayName,event.videoOffset);
    }

    /**
     * Handler for stop event of video overlay
     *
     * @param event The event
     */
    private void handleFolioVideoOverlayStopped(TrackEvent event){
        if(!_overlayMonitor.isOverlayMonitored(event)){
            DpsLog.e(DpsLogCategory.ANALYTICS,"Video-Stop not tracked. No start event for overlay: %s",
                    event.overlayName);
            return;
        }
        // get the milestone monitor corresponding to this video overlay and update it
        VideoOverlayMonitor vom = _overlayMonitor.getVideoOverlayMonitor();
        event = vom.updateEventFromStart(event);

        // Stop must come before close so the final play offset is recorded.
        _mediaTracker.stop(event.overlayName,event.videoOffset);
        _mediaTracker.close(event.overlayName);

        //remove the overlay from overlay monitor
        _overlayMonitor.monitorOverlayStopped(event);
    }

    /**
     * Handler for pause event of video overlay
     *
     * @param event The event
     */
    private void handleFolioVideoOverlayPaused(TrackEvent event){
        if(!_overlayMonitor.isOverlayMonitored(event)){
            DpsLog.e(DpsLogCategory.ANALYTICS,"Video-Pause not tracked. No start event for overlay: %s",
                    event.overlayName);
            return;
        }

        // Pause is sent as a media stop without close, so a resume can continue the same session
        // with play.
        _mediaTracker.stop(event.overlayName,event.videoOffset);
    }

    /**
     * Handler for resume event of video overlay
     *
     * @param event The event
     */
    private void handleFolioVideoOverlayResumed(TrackEvent event){
        if(!_overlayMonitor.isOverlayMonitored(event)){
            DpsLog.e(DpsLogCategory.ANALYTICS,"Video-Resume not tracked. No start event for overlay: %s",
                    event.overlayName);
            return;
        }

        _mediaTracker.play(event.overlayName,event.videoOffset);
    }

    @Override
    public void ADMS_MediaMeasurementMonitor(ADMS_Measurement instance, ADMS_MediaState state){
        // MONITOR callbacks arrive repeatedly during playback and are ignored. Anything other than
        // OPEN or CLOSE is treated as a segment milestone.
        if(state.mediaEvent.equals("MONITOR"))
            //ignore this as we dont really need it
            return;

        TrackEventType type = TrackEventType.FOLIO_VIDEO_SEGMENT;
        if(state.mediaEvent.equals("OPEN"))
            type = TrackEventType.FOLIO_VIDEO_START;
        else if(state.mediaEvent.equals("CLOSE"))
            type = TrackEventType.FOLIO_VIDEO_STOP;

        // get the milestone monitor corresponding to this video overlay and get the matching milestone
        VideoOverlayMonitor vom = _overlayMonitor.getVideoOverlayMonitor();
        TrackEvent event = vom.getMilestoneVideoEvent(state.name,type);
        // The monitor may have no event for this name and type, and then nothing is sent.
        if(event != null){
            prepareForVideoEvent(event);
            _mediaTracker.track(state.name);
        }

    }

    public static final String OS_TYPE = "Android";

    /**
     * The maximum legal eVar number.
     */
    public static final int MAX_EVAR_NUMBER = 75;

    /**
     * The type string to use for link tracking.
     */
    public static final String LINK_TYPE_VALUE = "o";

    /**
     * The FolioView activity we want to catch.
     */
    public static final String FOLIOVIEW_ACTIVITY_NAME = "folioview.FolioActivity";

    /**
     * The preferences used to read/write analytics related data.
     */
    public static final String ANALYTICS_PREFS = "AnalyticsPrefs";

    /*
     * Helper reference to the app start/stop monitor
     */
    @Inject
    AnalyticsAppStartCloseMonitor _appStateMonitor;

    /*
     * The overlay monitor
     */
    @Inject
    AnalyticsOverlayTrackingMonitor _overlayMonitor;

    // Track data indices (eVar/prop numbers)
    public static final int INDEX_EVENT_TYPE = 1;
    public static final int INDEX_APP_VERSION = 2;
    public static final int INDEX_PUBLICATION_ID = 3;
    public static final int INDEX_ISSUE_FULFILLMENT_ID = 4;
    public static final int INDEX_STACK_ID = 5;
    public static final int INDEX_SCREEN_ID = 6;
    public static final int INDEX_CONTENT_TITLE = 7;
    public static final int INDEX_OVERLAY_ID = 8;
    public static final int INDEX_OVERLAY_TYPE = 9;
    public static final int INDEX_ONLINE_STATUS = 10;
    public static final int INDEX_ORIENTATION = 11;
    public static final int INDEX_EVENT_CONTEXT = 12;
    public static final int INDEX_ISSUE_NAME = 14;
    public static final int INDEX_AD_TITLE = 15;
    public static final int INDEX_CONTENT_TYPE = 16;
    public static final int INDEX_STACK_TITLE = 17;
    public static final int INDEX_SEGMENT_ID = 18;
    public static final int INDEX_PURCHASE_TYPE = 19;
    public static final int INDEX_ERROR_TYPE = 20;
    public static final int INDEX_DOWNLOAD_STATE = 21;
    public static final int INDEX_SHARING_MODE = 22;

    public static final int INDEX_DISTRIBUTION_CHANNEL = 25;
    public static final int INDEX_VIDEO_NAME = 26;
    public static final int INDEX_VIDEO_SEGMENT = 28;
    public static final int INDEX_VIEWER_VERSION = 30;
    public static final int INDEX_URL = 31;
    public static final int INDEX_URL_DESTINATION = 32;
    public static final int INDEX_VIEWER_TYPE = 33;

    public static final int INDEX_CUSTOM_1 = 46;
    public static final int INDEX_CUSTOM_2 = 47;
    public static final int INDEX_CUSTOM_3 = 48;
    public static final int INDEX_CUSTOM_4 = 49;
    public static final int INDEX_CUSTOM_5 = 50;
    public static final int INDEX_STARTUP_SOURCE = 58;

    public static final int INDEX_PUSH_NOTIFICATION_ID = 59;
    public static final int INDEX_ENGAGEMENT_TYPE = 60;
    public static final int INDEX_PUSH_NOTIFICATION_TYPE = 62;
    public static final int INDEX_DOWNLOAD_SOURCE = 64;

    public static final int INDEX_VISITOR_ID = 42;

    /**
     * The player name reported to the media tracker.
     */
    public static final String DEFAULT_PLAYER_NAME = "Android Native Player";
}
