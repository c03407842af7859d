/*
 * Registers a fake browser activity for a VIEW intent on the privacy URL, clicks the
 * privacy-policy menu item, and checks that the next started activity is a VIEW of that same URI.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;

import org.junit.Test;

public class PrivacyPolicyTest extends AppTestCase {

    @Test
    public void thePrivacyPolicyItemOpensItsUrlInTheBrowser() throws Exception {
        LibraryActivity activity = startLibrary();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18642/privacy"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The ResolveInfo gives the shadow package manager an activity that matches this VIEW
        // intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);

        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        // Robolectric records started intents instead of launching them, so the next one is the
        // intent the menu item sent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }
}
