/*
 * Orders preview requests by a load reason and a global counter: compareTo compares the reasons in
 * declaration order, then the counter values. FolioPreviewProvider's queue therefore serves
 * visible covers first, and earlier requests before later ones.
 */
package com.calviza.filliboyakatalog.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Order in which preview requests are served: every request for a cover in view comes before any
 * pre-caching request, and within one reason the earlier request comes first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /**
     * Why a preview is loaded. Declared in priority order.
     */
    public static enum LoadReason {
        /** The preview is shown now (a cover on screen, a notification icon). */
        IN_VIEW,
        /** The preview is loaded ahead of time for covers near the visible ones. */
        PRECACHE
    }

    /**
     * Shared by all generators, so priorities made by different generators still order by time.
     */
    private static final AtomicLong _sequence = new AtomicLong(0);

    private final LoadReason _loadReason;
    /**
     * Taken from _sequence, so no two priorities share it.
     */
    private final long _order;

    private PreviewLoadPriority(LoadReason loadReason, long order) {
        _loadReason = loadReason;
        _order = order;
    }

    public LoadReason getLoadReason() {
        return _loadReason;
    }

    @Override
    public int compareTo(PreviewLoadPriority another) {
        // Enum compareTo follows declaration order, so IN_VIEW#7 comes before PRECACHE#2.
        int result = _loadReason.compareTo(another._loadReason);
        if (result == 0) {
            // Reached only for equal reasons: IN_VIEW#3 comes before IN_VIEW#7; comparing instead
            // of subtracting avoids the overflow a difference of longs could give.
            result = _order < another._order ? -1 : (_order == another._order ? 0 : 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return _loadReason + "#" + _order;
    }

    /**
     * Hands out priorities of one load reason, each later than the one before.
     */
    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _loadReason;

        public PreviewLoadPriorityGenerator(LoadReason loadReason) {
            _loadReason = loadReason;
        }

        public PreviewLoadPriority getNext() {
            // getAndIncrement hands each call a distinct number, even across threads.
            return new PreviewLoadPriority(_loadReason, _sequence.getAndIncrement());
        }
    }
}
