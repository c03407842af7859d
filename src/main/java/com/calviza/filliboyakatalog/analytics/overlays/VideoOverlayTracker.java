/*
 * Sends video playback events for one video overlay to the injected tracker service, tagging each
 * with the overlay id and the stack and screen indexes the base tracker computed when it was
 * built. Start and stop share one flag, so starts are gated by stops, while pause and resume pass
 * straight through.
 */
package com.calviza.filliboyakatalog.analytics.overlays;

import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.model.Article;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Starts true so the first start after construction is reported.
     */
    private boolean _shouldSendVideoStart = true;

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
    }

    public void trackVideoStart(int duration, int position) {
        //Video Start is sent only once until the next stop, so subsequent calls will be ignored
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, duration, position);
        }
    }

    public void trackVideoStop(int position) {
        //allow the next video start to be tracked again
        _shouldSendVideoStart = true;
        // Sent on every call, even when no start was reported before it.
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, position);
    }

    public void trackVideoPause(int position) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, position);
    }

    public void trackVideoResume(int position) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, position);
    }
}
