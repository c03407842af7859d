/*
 * Answers questions about the device and this installation, using the injected Context and
 * preferences. It covers a stable per-install id, the package name and version texts, display
 * sizes and orientations, an activity's requested orientation, and heap figures. The only state it
 * keeps is the lazily read client version. The device id lives in preferences, so it survives
 * restarts but not a clearing of the app's data. getDefaultOrientation combines getCurrentRotation
 * with getCurrentOrientation. setRequestedOrientation checks the manifest through
 * isOrientationFixedByManifest before it changes anything.
 */
package com.calviza.filliboyakatalog.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.model.Orientation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and this installation: identifiers and versions, the display, the
 * orientation, and memory.
 */
@Singleton
public class DeviceUtils {

    /**
     * Package-visible rather than private, so the file name and key can be used from elsewhere in
     * this package.
     */
    static final String DEVICE_PREFS = "DevicePrefs";
    static final String DEVICE_ID = "deviceId";

    /**
     * Divides byte counts into megabytes: 1024 times 1024 is 1,048,576.
     */
    private static final int BYTES_IN_MEGABYTE = 1024 * 1024;

    private final Context _context;
    private final SharedPreferencesFactory _sharedPreferencesFactory;

    // Read from the version resource on first use
    private String _clientVersion = null;

    @Inject
    public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory) {
        _context = context;
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    // ============================================================================================
    // IDENTIFIERS AND VERSIONS
    // ============================================================================================

    /**
     * A random id made on first use and kept in the "DevicePrefs" preferences, so it stays the same
     * for this installation.
     */
    public synchronized String getDeviceId() {
        // Synchronized so that two first calls cannot each create and store a different id. apply
        // writes to disk in the background but updates the in-memory preferences at once, so the
        // next read already sees the id.
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            // A random UUID in its text form, 36 characters including hyphens.
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * @return The application's package name
     */
    public String getApplicationId() {
        return _context.getPackageName();
    }

    /**
     * @return The application's version name from its manifest, or the viewer version if it has
     *         none
     */
    public String getMarketingVersion() {
        String versionName = null;
        try {
            // Flags 0 asks for the basic package info. versionName can be null when the manifest
            // sets none, and the catch covers a package that cannot be found.
            versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        // Falls back to the viewer version's text, so the result is never null.
        return versionName != null ? versionName : MainApplication.VIEWER_VERSION.toString();
    }

    /**
     * The build's version text, the first line of the raw resource "version". A development build
     * ships that resource empty.
     *
     * @return The version text, or an empty string, never null
     */
    public synchronized String getClientVersion() {
        // Even the empty result is cached, so a failed read is not retried for the lifetime of
        // this instance.
        if (_clientVersion == null) {
            String version = "";
            InputStream stream = null;
            try {
                stream = _context.getResources().openRawResource(R.raw.version);
                // Only the first line is read, as UTF-8. An empty resource makes readLine return
                // null, which leaves the version empty.
                String line = new BufferedReader(new InputStreamReader(stream, "UTF-8")).readLine();
                if (line != null) {
                    version = line.trim();
                }
            } catch (Exception e) {
                // Any failure, such as a missing resource, is logged and leaves the version empty
                // instead of failing the caller.
                DpsLog.e(DpsLogCategory.UTILS, e, "The version resource could not be read.");
            } finally {
                // Closed in finally, so the resource stream is released whether or not the read
                // succeeded; a failure to close is only logged.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.UTILS, e);
                    }
                }
            }
            _clientVersion = version;
        }
        return _clientVersion;
    }

    // ============================================================================================
    // DISPLAY AND ORIENTATION
    // ============================================================================================

    /**
     * @return The display's size held upright: the narrow side is the width
     */
    public Dimension getPortraitDisplaySpace() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // A 1080 by 1920 display gives 1080 wide and 1920 high here whichever way the metrics
        // report it, because min and max ignore the current orientation.
        return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * @return The display's size held sideways: the wide side is the width
     */
    public Dimension getLandscapeDisplaySpace() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // The same 1080 by 1920 display gives 1920 wide and 1080 high.
        return new Dimension(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * @return The rotation of the display from its natural orientation, one of the
     *         Surface.ROTATION_* values
     */
    public int getCurrentRotation() {
        DisplayManager displayManager = (DisplayManager) _context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // With no default display, the rotation is taken as 0, and getDefaultOrientation then
        // simply reports the current orientation.
        return display != null ? display.getRotation() : Surface.ROTATION_0;
    }

    /**
     * @return The orientation the display is in now
     */
    public Orientation getCurrentOrientation() {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The device's natural orientation, the one of rotation 0: phones are portrait, many tablets
     * landscape. It is the current orientation, turned back if the display is rotated by 90 or 270
     * degrees.
     */
    public Orientation getDefaultOrientation() {
        int rotation = getCurrentRotation();
        boolean isRotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean isLandscape = getCurrentOrientation() == Orientation.LANDSCAPE;
        // A phone held sideways has rotation 90 and is landscape, so both flags are true and the
        // result is PORTRAIT. A tablet at rotation 0 in landscape has only isLandscape true, which
        // gives LANDSCAPE.
        return isLandscape != isRotated ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Asks the activity to show in the given orientations, following the sensor within them,
     * unless its manifest entry fixes its orientation.
     *
     * @return False if the manifest fixes the activity's orientation, and nothing was changed
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations) {
        // An orientation fixed in the manifest wins, so the given orientations are ignored for
        // that activity.
        if (isOrientationFixedByManifest(activity)) {
            return false;
        }

        int requestedOrientation;
        if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            // Any other value, null included, hands the choice of orientation back to the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(requestedOrientation);
        return true;
    }

    private boolean isOrientationFixedByManifest(Activity activity) {
        int declaredOrientation;
        try {
            declaredOrientation = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that the package manager cannot find is treated as not fixed, so its
            // requested orientation is still set.
            declaredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        // Values that name a portrait or landscape form, or locked, count as fixed. Any other
        // value, such as unspecified or sensor, leaves the choice to setRequestedOrientation.
        switch (declaredOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                return true;
            default:
                return false;
        }
    }

    // ============================================================================================
    // MEMORY
    // ============================================================================================

    /**
     * @return The most heap memory this process may use, in megabytes
     */
    public int getMaxMemory() {
        // For example, a limit of 268,435,456 bytes gives 256. The division truncates, so any part
        // of a megabyte is dropped.
        return (int) (Runtime.getRuntime().maxMemory() / BYTES_IN_MEGABYTE);
    }

    /**
     * @return The heap memory this process uses now, in bytes
     */
    public int getCurrentMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the heap allocated so far minus its free part. The cast to int limits the
        // result to under 2 GB.
        return (int) (runtime.totalMemory() - runtime.freeMemory());
    }
}
