package com.calviza.filliboyakatalog.analytics.overlays;

import android.graphics.Rect;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.EngagementType;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.model.Article;

import javax.inject.Inject;

/**
 * The basic Overlay tracking handler. Interfaces with Service and automatically fills overlay type, stack_index
 * and screen index.
 */
public class OverlayTracker {
    @Inject protected TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected boolean _ownTrackingEnabled;
    protected int _screenIndex;
    protected int _stackIndex;

    //parent OverlayTracker for this tracker
    protected OverlayTracker _parent;

    /**
     * Constructs a new OverlayTracker for this overlay
     *
     * @param overlay           the overlay that this is tracking for
     */
    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
        _overlayName = overlay.id;
        _overlayType = overlayType;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        // Injection must happen before computeScreenIndex, which reads _folioViewUtils;
        // _trackerService is also null until here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The screen index is fixed at construction; later layout or orientation changes do not
        // update it.
        _screenIndex = computeScreenIndex(overlay, article);
    }

    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex;
        //if this is a smooth scrolling article, then we want to treat this is as screenIndex 0.
        //we have to make a special case for this because the rendering of smooth scrolling pages
        //is different from paged article, so the computation for screen index would be corrupted
        //otherwise.
        if (_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            screenIndex = 0;
        } else {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);

            Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
            LayoutType articleLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
            // Integer division of the overlay centre by the screen size, e.g. centerY 2500 with
            // height 1024 gives screen 2.
            if (articleLayout == LayoutType.VERTICAL) {
                screenIndex = overlayBounds.centerY() / dimension.height;
            } else {
                screenIndex = overlayBounds.centerX() / dimension.width;
            }
        }
        return screenIndex;
    }

    /**
     * Logs an overlay impression
     */
    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Tracks a user initiated start for this overlay triggered by an inner overlay
     *
     * @param innerId   overlay that triggered the user initiated start for this one
     * @param innerType overlay type that triggered the user initiated start for this one
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String innerId, OverlayType innerType) {
        // Reported as user initiated, naming the inner overlay that caused it.
        doOwnTrackStart(false, innerId, innerType);
        // Walks up the whole parent chain, so each ancestor reports its own start with the same
        // inner overlay.
        if (_parent != null)
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerId, innerType);
    }

    /**
     * Tracks an overlay started, filling in screenIndex as well. Also considers parent. i.e. if the overlay
     * has a parent and the start was user initiated, then it will also report said parent as started.
     *
     * @param isAuto true to denote that the tracking was issued as a result of an automatic initialization instead of a user event
     */
    public void trackStart(boolean isAuto) {
        doOwnTrackStart(isAuto, null, null);
        // Automatic starts stay local; only user starts propagate to ancestors.
        if (_parent != null &&
                !isAuto) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    /**
     * Do the underlying tracking for this start tracker
     */
    protected void doOwnTrackStart(boolean isAuto, String innerId, OverlayType innerType) {
        // When own tracking is disabled, nothing is sent, but parents are still notified.
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    isAuto ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, innerId, innerType);
        }
    }

    /**
     * Tracks an overlay stopped
     */
    public void trackStop() {
        // Stops never propagate to the parent.
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public TrackerService getTrackerService() {
        return _trackerService;
    }

    public OverlayTracker getParent() {
        return _parent;
    }

    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    public void setOwnTrackingEnabled(boolean enabled) {
        _ownTrackingEnabled = enabled;
    }
}
