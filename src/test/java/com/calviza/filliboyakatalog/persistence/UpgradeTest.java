package com.calviza.filliboyakatalog.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.MainApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpgradeTest extends AppTestCase {

    @Test
    public void anUpgradeFromAnOldViewerRegistersTheDeviceAgainAndTheDatabaseUpgradeKeepsTheLibrary() throws Exception {
        SharedPreferences versions = RuntimeEnvironment.getApplication().getSharedPreferences("UpgradePrefs", 0);
        SharedPreferences entitlement = RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs", 0);
        assertEquals("30.0.0", versions.getString("oldViewerVersion", null)); // recorded by the app's start

        versions.edit().putString("oldViewerVersion", "29.2.0").commit();
        entitlement.edit().putString("entitlementTicket", "old").commit();
        get(UpgradeHelper.class).upgradeViewer();
        assertEquals("30.0.0", versions.getString("oldViewerVersion", null));
        startLibrary(); // its update asks for entitlements, which registers the device again
        assertNotEquals("old", entitlement.getString("entitlementTicket", null));
        assertFalse(entitlement.getBoolean("entitlementReregisterQueued", true));

        // the library as a version 1 database held it: articles keyed by id, part downloads
        SQLiteDatabase database = get(ApplicationOpenHelper.class).getWritableDatabase();
        String folios = text(database, "SELECT COUNT(*) FROM `folio`;");
        String article = text(database, "SELECT `sql` FROM `sqlite_master` WHERE `name` = 'article';");
        database.execSQL("DROP TABLE `article`;");
        database.execSQL(article.replace("PRIMARY KEY (`localStorageId`)", "PRIMARY KEY (`id`)"));
        database.execSQL("INSERT INTO `article` (`id`, `folioId`) VALUES (?, ?);", new Object[] {"cover", "spring"});
        database.execSQL("CREATE TABLE `partdownload` (`id` VARCHAR);");
        database.setVersion(1);

        // the next start's helper opens it
        ApplicationOpenHelper helper = new ApplicationOpenHelper(RuntimeEnvironment.getApplication());
        MainApplication.getApplication().getApplicationGraph().inject(helper);
        try {
            database = helper.getWritableDatabase();
            assertEquals(2, database.getVersion());
            assertNotEquals("0", folios);
            assertEquals(folios, text(database, "SELECT COUNT(*) FROM `folio`;"));
            assertEquals("spring", text(database, "SELECT `folioId` FROM `article` WHERE `id` = 'cover';"));
            assertTrue(text(database, "SELECT `sql` FROM `sqlite_master` WHERE `name` = 'article';")
                    .endsWith("PRIMARY KEY (`localStorageId`) )"));
            assertEquals("0", text(database, "SELECT COUNT(*) FROM `sqlite_master` WHERE `name` = 'partdownload';"));
        } finally {
            helper.close();
        }
    }

    private static String text(SQLiteDatabase database, String query) {
        Cursor cursor = database.rawQuery(query, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
