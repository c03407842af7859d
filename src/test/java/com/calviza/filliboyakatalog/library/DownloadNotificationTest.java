/*
 * Checks that a finished folio download posts the completion notification. The library starts,
 * spring is downloaded, and the test waits on Robolectric's shadow notification manager until a
 * notification under R.id.notification_download_complete exists. It then reads the title and text
 * from the notification's extras and samples the first pixel of its large icon.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadNotificationTest extends AppTestCase {

    @Test
    public void aFinishedDownloadPostsTheFolioTitleWithItsPreview() throws Exception {
        startLibrary();
        downloadFolio("spring");
        // The shadow keeps the notifications the app posted, keyed by id, so the test can read
        // them back without a status bar.
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification can appear after downloadFolio returns, so the test waits for it
        // instead of looking it up once.
        waitFor("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.getNotification(R.id.notification_download_complete) != null;
            }
        });
        Notification notification = notifications.getNotification(R.id.notification_download_complete);
        assertEquals("Katalog", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finished_downloading_notification),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // the served preview is green; the placeholder would be grey
        assertEquals(0xff2e7d32, notification.getLargeIcon().getBitmap().getPixel(0, 0));
    }
}
