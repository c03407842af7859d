/*
 * Builds and posts the app's status bar notifications and works out image sizes for their large
 * icon. The icon sizes come from dimension resources, and getNotificationPreviewDimensions
 * combines them with a folio's size and orientation to give a preview size that a caller can
 * render and then crop to the icon. sendNotification makes sure the notification channel exists on
 * newer systems before it builds anything. It then attaches a tap action that launches the app,
 * when the package has a launch activity.
 */
package com.calviza.filliboyakatalog.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Posts the app's status bar notifications, and gives the size of their large icon.
 */
@Singleton
public class NotificationHelper {

    /**
     * Android keeps a user's settings for a channel under its id, so a different id makes a new
     * channel with default settings.
     */
    private static final String CHANNEL_ID = "downloads";

    private final Context _context;

    @Inject
    public NotificationHelper(Context context) {
        _context = context;
    }

    /**
     * @return The width in pixels of a notification's large icon
     */
    public int getNotificationIconWidth() {
        return _context.getResources().getDimensionPixelSize(R.dimen.notification_icon_width);
    }

    /**
     * @return The height in pixels of a notification's large icon
     */
    public int getNotificationIconHeight() {
        return _context.getResources().getDimensionPixelSize(R.dimen.notification_icon_height);
    }

    /**
     * The size of a folio preview, in its aspect ratio, that covers the whole large icon, so that
     * the icon can be cut from its top left corner. For example, a 768 by 1024 folio in portrait
     * with a 64 by 64 icon gives 64 by 86.
     *
     * @param targetDimension The folio's size
     * @param orientation The orientation of the preview
     */
    public Dimension getNotificationPreviewDimensions(TargetDimension targetDimension, Orientation orientation) {
        final int previewWidth;
        final int previewHeight;
        // Landscape puts the folio's wide side across; any other orientation, including null,
        // takes the portrait branch.
        if (orientation == Orientation.LANDSCAPE) {
            previewWidth = targetDimension.wideDimension;
            previewHeight = targetDimension.narrowDimension;
        } else {
            previewWidth = targetDimension.narrowDimension;
            previewHeight = targetDimension.wideDimension;
        }

        final int iconWidth = getNotificationIconWidth();
        final int iconHeight = getNotificationIconHeight();
        // Scaled by the larger of the two ratios, so both sides are at least as large as the icon;
        // the other side is rounded up.
        if ((long) iconWidth * previewHeight >= (long) iconHeight * previewWidth) {
            return new Dimension(iconWidth, (int) (((long) iconWidth * previewHeight + previewWidth - 1) / previewWidth));
        }
        return new Dimension((int) (((long) iconHeight * previewWidth + previewHeight - 1) / previewHeight), iconHeight);
    }

    /**
     * Posts a notification that opens the app when tapped. A later notification with the same id
     * replaces it.
     *
     * @param title The first line
     * @param message The second line
     * @param largeIcon The picture shown beside the text, or null
     * @param smallIconId The drawable shown in the status bar
     * @param notificationId The notification's id
     */
    public void sendNotification(String title, String message, Bitmap largeIcon, int smallIconId, int notificationId) {
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // Android 8.0 (API 26) and later post nothing without a channel, so the builder without a
        // channel is used on older systems only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One channel, named after the app; creating it again changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    _context.getApplicationInfo().loadLabel(_context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(_context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(_context);
        }

        // With auto-cancel, the notification is removed when the user taps it.
        builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(smallIconId)
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // This is null when the package has no launcher activity; the notification is then posted
        // without a tap action.
        Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
        if (launchIntent != null) {
            // Every notification uses request code 0, so with FLAG_UPDATE_CURRENT each posting
            // updates the one PendingIntent instead of making new ones.
            builder.setContentIntent(PendingIntent.getActivity(_context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        manager.notify(notificationId, builder.build());
    }
}
