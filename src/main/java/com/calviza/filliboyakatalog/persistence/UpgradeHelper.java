/*
 * Runs one-time work when the viewer version changes and migrates the SQLite schema of databases
 * older than version 2. upgradeViewer compares the version saved under UpgradePrefs with
 * MainApplication.VIEWER_VERSION. A saved 0.0.0 with no entitlement ticket counts as a new
 * install. A saved version below 29.3 queues a device re-registration. Both paths save the current
 * version, so later calls do nothing until the version changes. Both injected fields must be set
 * before any method is called.
 */
package com.calviza.filliboyakatalog.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;
import com.calviza.filliboyakatalog.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {
    /**
     * Preference key under which the last seen viewer version is stored as a string.
     */
    protected static final String OLD_VIEWER_VERSION = "oldViewerVersion";
    protected static final String UPGRADE_PREFS = "UpgradePrefs";

    @Inject
    EntitlementService _entitlementService;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    public void upgradeViewer() {
        Version currentViewerVersion = MainApplication.VIEWER_VERSION;

        // A device that never stored a version reads as 0.0.0 through the default in
        // getOldVersion.
        Version oldVersion = getOldVersion();

        // check if viewer has been updated or is out of date
        if (!oldVersion.equals(currentViewerVersion)) {
            // check if this is a new installation
            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                // new installation: only store the current version, without re-registering the device
                setCurrentVersion();
            } else {
                // this is an upgrade
                if (oldVersion.compareTo(new Version(29, 3)) < 0)
                    _entitlementService.queueReregisterDevice();

                // The version is saved after queuing re-registration so that the next launch finds
                // equal versions and does not queue it again. For example, a saved 28.x is below
                // 29.3 and queues re-registration once, while a saved 29.3 or later only records
                // the new version.
                setCurrentVersion();
            }
        }
    }

    /**
     * Only oldVersion is checked; newVersion is never read. For oldVersion 0 or 1, each existing
     * table is rebuilt with localStorageId as its primary key. The insert copies rows by position,
     * so the old table must have the same column count and order as the new definition. It fails
     * if two old rows share a localStorageId.
     */
    public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        // only databases older than version 2 need migrating
        if (oldVersion < 2) {
            // The guard lets the migration run on databases where this table was never created.
            if (tableExists(database, "article")) {
                database.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                // The rows are copied before the drop, and the rename comes last because the name
                // article is free only after the drop.
                database.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                database.execSQL("DROP TABLE `article`;");
                database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(database, "otherfoliopart")) {
                database.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                database.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                database.execSQL("DROP TABLE `otherfoliopart`;");
                database.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // IF EXISTS keeps this from failing on databases that never had the table; no
            // replacement table is created.
            database.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
    }

    /**
     * A stored entitlement ticket shows that the app ran before even though no version was saved,
     * so a 0.0.0 version is treated as an upgrade rather than a new install.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

        String ticket = prefs.getString("entitlementTicket", null);
        if (ticket != null)
            return true;
        else
            return false;
    }

    private Version getOldVersion() {
        SharedPreferences vPrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);

        return Version.fromString(vPrefs.getString(OLD_VIEWER_VERSION, "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences vPrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = vPrefs.edit();
        editor.putString(OLD_VIEWER_VERSION, MainApplication.VIEWER_VERSION.toString());

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase database, String tableName) {
        // The query does not filter on object type, so an index, view or trigger with this name
        // also counts as existing. The name is bound as a parameter rather than concatenated into
        // the SQL.
        Cursor cursor = database.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            // The cursor is closed on both the found and not-found paths; a null cursor is treated
            // as table absent.
            cursor.close();
        }
        return false;
    }
}
