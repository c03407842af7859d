package com.calviza.filliboyakatalog.utils;

import android.content.Context;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {

    public static final String BANNER_DIRECTORY = "banner";
    public static final String BANNER_FILENAME = "index.html";
    public static final String ASSETS_URL_PREFIX = "file:///android_asset/";
    public static final String BANNER_URL = ASSETS_URL_PREFIX + BANNER_DIRECTORY + "/" + BANNER_FILENAME;

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    /**
     * Checks, if the Banner is available in assets.
     * The Banner is named banner/index.html, so this will return true if this file does exist in
     * the asset directory.
     * @return True, if the Banner could be found.
     */
    public boolean evaluateBannerAvailability() {

        try {
            // list may return an empty array when the directory is missing; the loop then finds
            // nothing and false is returned.
            String[] filesInBannerDirectory = _context.getAssets().list(BANNER_DIRECTORY);

            for (String filename : filesInBannerDirectory) {
                if (BANNER_FILENAME.equals(filename)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An IO failure is logged and treated as the banner being absent, so callers only ever
            // get a boolean and never an exception.
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. " +
                    "No Banner will be shown.");
        }

        return false;
    }

}
