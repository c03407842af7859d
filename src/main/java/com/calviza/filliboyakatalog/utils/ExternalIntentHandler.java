package com.calviza.filliboyakatalog.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.analytics.UrlDestination;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class launches intents external to the application. A single instance of this
 * class should exist because it depends on the {@link TrackerService} singleton.
 */
@Singleton
public class ExternalIntentHandler{
    @Inject TrackerService _trackerService;

    /**
     * Injects its own members from the application graph.
     */
    public ExternalIntentHandler(){
        // Injection runs inside the constructor, so _trackerService is set before any method can
        // use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Tracks this Uri used as a web-page link. Launches the Uri using the user's
     * preferred application(s). Typically, this Uri is http/https based, but may use
     * any other scheme if the intended application supports it.
     * @param uri The link to launch. Must not be null.
     * @param linkName The name of this link shown to the end user. May be null.
     * @param overlayType If this link is an overlay, pass the type here.
     * If it's in-page content, pass null.
     * @return False if the uri cannot be handled
     */
    public boolean handleUriWithAnalytics(Uri uri, String linkName, OverlayType overlayType){
        // Only http and https links are tracked, and only while an activity is current. The launch
        // below happens in every case.
        if(UriUtils.isHttpUri(uri)){
            if(MainApplication.getCurrentActivity() != null){
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                        linkName, overlayType);
            }
        }
        else{
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    /**
     * Launches the Uri using the user's preferred application(s). Typically, this
     * Uri is http/https based, but may use any other scheme if the intended application supports it.
     * @param uri The link to launch. Must not be null.
     * @return False if the uri cannot be handled
     */
    public boolean handleUri(Uri uri){
        return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Launches the Intent using the user's preferred application(s).
     * @param intent The intent containing the link.
     * @return False if the intent cannot be handled
     */
    public boolean handleIntent(Intent intent){
        boolean success = false;
        Activity activity = MainApplication.getCurrentActivity();
        // Launching needs an activity context, so with no current activity nothing is started and
        // false is returned.
        if(activity == null){
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        }
        else{
            success = handleIntent(intent, activity);
        }

        return success;
    }

    /**
     * Launches the Intent using the user's preferred application(s).
     * @param intent The intent containing the link.
     * @param context The context used to launch the intent. Typically this is an Activity.
     * @return False if the intent cannot be handled
     */
    private boolean handleIntent(Intent intent, Context context){
        // First, make sure there are applications available that can perform this activity
        boolean success = false;
        // Querying first lets a uri with no handler fail quietly with false instead of throwing.
        List<ResolveInfo> applications = context.getPackageManager().queryIntentActivities(intent, 0);
        if(applications != null && !applications.isEmpty()){
            try{
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                // This should never occur, because we check the list of availble applications
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            // Stays true even when startActivity threw, because at least one handler was resolved.
            success = true;
        }
        else{
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return success;
    }
}
