package com.calviza.filliboyakatalog.analytics.overlays;

import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.model.Article;

/**
 * This can be used by overlay trackers that start and stop.
 * This hides all future start calls, until trackStop is called. Once trackStop is called, then
 * the OverlayStartTracker considers the overlay as stopped and will accept future trackStart call.
 */
public class OverlayStartTracker extends OverlayTracker{
    /**
     * True from an accepted start until the matching stop; while set, further starts are dropped.
     */
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType type){
        super(overlay, article, type);
    }

    /**
     * Filters the given trackStart invocation if it has already been tracked
     * @param automatic true to denote that the tracking was issued as a result of an automatic initialization instead of a user event
     */
    @Override
    public void trackStart(boolean automatic) {
        // A repeated start without a stop in between sends nothing, and the parent is not notified
        // either.
        if(!_isStartAlreadyTracked){
            _isStartAlreadyTracked = true;
            super.trackStart(automatic);
        }
    }
    /**
     * Filters the given trackStop invocation depending if a trackStart call has already been issued
     * Once trackStop has been issued, trackStart calls will be accepted
     */
    @Override
    public void trackStop(){
        // A stop with no accepted start sends nothing, so each stop event pairs with exactly one
        // start.
        if(_isStartAlreadyTracked){
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked(){
        return _isStartAlreadyTracked;
    }

    /**
     * Changes the filter state without sending any event, so the next start or stop may be dropped
     * or allowed.
     */
    public void setStartAlreadyTracked(boolean startAlreadyTracked){
        _isStartAlreadyTracked = startAlreadyTracked;
    }
}
