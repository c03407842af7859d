/*
 * Robolectric tests that check the analytics hits recorded by the ADMS_Measurement shared
 * instance, and how an event context is cut to a byte limit. The first test opens the library
 * screen and waits for the "spring" folio. It then clicks the privacy-policy menu item, downloads
 * that folio and closes the screen. Finally it compares the appState of every recorded hit, in
 * order, and two fields of single hits. pages() reads that appState list from the shared instance,
 * and each wait polls it.
 */
package com.calviza.filliboyakatalog.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest extends AppTestCase {

    @Test
    public void appStartALinkADownloadAndTheCloseReachTheAnalyticsSdk() throws Exception {
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        final LibraryModel model = get(LibraryModel.class);
        // The folio must be in the model before downloadFolio can start it, so this polls until
        // the library has loaded "spring".
        waitFor("the library", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getFolios().containsKey("spring");
            }
        });
        // Following the privacy-policy link is what produces the "App URL Click" hit checked
        // below.
        shadowOf(library.get()).clickMenuItem(R.id.menu_privacy_policy);
        downloadFolio("spring");
        // Pausing and stopping the screen is followed by the "App Close" hit, which can arrive
        // later, so the next wait polls for it.
        library.pause().stop();
        waitFor("the close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages().contains("App Close");
            }
        });
        assertEquals("[App Start, App Install, App URL Click, Download Start | spring, Download Complete | spring, App Close]",
                pages().toString());
        List<Map<String, Object>> hits = ADMS_Measurement.sharedInstance().getHits();
        // Index 2 is the "App URL Click" hit in the order asserted above, and its eVar31 carries
        // the followed link.
        assertEquals("http://127.0.0.1:18642/privacy", hits.get(2).get("eVar31"));
        // Index 5 is the "App Close" hit.
        assertEquals("adp.sj.sec,localsuite", hits.get(5).get("reportSuiteIDs"));
    }

    @Test
    public void anOverLongNonAsciiFolioNameIsCutAtItsByteLimitOnACharacterBoundary() {
        // The expected text ends inside "Ausgabe", and no accented letter, dash or emoji surrogate
        // pair is split.
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        event.folioName = "Caf\u00e9 \u2013 Fr\u00fchling \ud83d\ude00 Ausgabe";
        // 27 bytes as UTF-8, of 32: 2 for each accented letter, 3 for the dash and 4 for the emoji
        assertEquals("DlStart | Caf\u00e9 \u2013 Fr\u00fchling \ud83d\ude00 Au", AnalyticsEventHelper.getEventContext(event));
    }

    /**
     * Gives an empty list, not an exception, while no shared measurement instance exists, so the
     * polling wait can call it early.
     */
    private static List<String> pages() {
        List<String> pages = new ArrayList<String>();
        if (ADMS_Measurement.sharedInstance() != null) {
            for (Map<String, Object> hit : ADMS_Measurement.sharedInstance().getHits()) {
                pages.add((String) hit.get("appState"));
            }
        }
        return pages;
    }
}
