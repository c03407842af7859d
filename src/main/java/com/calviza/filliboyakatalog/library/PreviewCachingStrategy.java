/*
 * Keeps the previews of the covers just beyond the visible grid loading ahead of the user. Both
 * callbacks end in precache, which reads the grid's current layout and walks the positions after
 * the visible ones, then those before. For each folio cover it submits a preview request tagged as
 * precache. Each request's done signal releases the bitmap the request returns, so the strategy
 * itself holds no previews.
 */
package com.calviza.filliboyakatalog.library;

import android.database.DataSetObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.library.preview.PreviewDescriptor;
import com.calviza.filliboyakatalog.library.preview.PreviewLoadPriority;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.signal.Signal;

import java.util.concurrent.ExecutionException;

/**
 * Loads the previews of the covers just outside the visible part of a cover grid ahead of time,
 * one screenful before and one after, so they are in the preview cache when they scroll in. It
 * works when the grid's data changes and when a scroll comes to rest. It is registered as the
 * adapter's data set observer and as the grid's scroll listener (both on the UI thread).
 */
public class PreviewCachingStrategy extends DataSetObserver implements AbsListView.OnScrollListener {

    private final CoverGridView _gridView;
    private final FolioPreviewProvider _previewProvider;
    /**
     * One generator serves the strategy's whole lifetime, so each precache request takes the
     * generator's next priority in the order the requests are made.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator =
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.PRECACHE);

    public PreviewCachingStrategy(CoverGridView gridView, FolioPreviewProvider previewProvider) {
        _gridView = gridView;
        _previewProvider = previewProvider;
    }

    @Override
    public void onChanged() {
        precache();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            precache();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void precache() {
        final ListAdapter adapter = _gridView.getAdapter();
        final int width = _gridView.getColumnWidth();
        // Nothing can be sized before the grid has an adapter and a laid-out column width, since
        // the preview descriptor depends on the width.
        if (adapter == null || width <= 0) {
            return;
        }

        final int first = _gridView.getFirstVisiblePosition();
        final int last = _gridView.getLastVisiblePosition();
        // Example: with covers 6 to 17 visible, visibleCount is 12, so positions 18 to 29 are
        // loaded, then 5 down to 0. The column count is a floor when few or no covers are visible.
        final int visibleCount = Math.max(last - first + 1, _gridView.getNumColumns());

        // After the visible covers first, since scrolling on is the more likely direction.
        for (int position = last + 1; position <= last + visibleCount && position < adapter.getCount(); position++) {
            precache(adapter.getItem(position), width);
        }
        // Both loops stop at the adapter's ends, so fewer covers are loaded near the top or the
        // bottom.
        for (int position = first - 1; position >= first - visibleCount && position >= 0; position--) {
            precache(adapter.getItem(position), width);
        }
    }

    private void precache(Object item, int width) {
        // Items that are not folios, and folios with no preview descriptor, are skipped.
        if (item instanceof Folio) {
            final Folio folio = (Folio) item;
            final PreviewDescriptor previewDescriptor = CoverView.createPreviewDescriptor(folio, width);
            if (previewDescriptor != null) {
                final FolioPreviewProvider.RequestFuture request = _previewProvider.getPreviewFuture(previewDescriptor, _priorityGenerator.getNext());
                // The release handler is added before submit, so it is in place even if the
                // request finishes at once.
                request.getDoneSignal().add(_releaseHandler);
                _previewProvider.submit(request);
            }
        }
    }

    /**
     * Only the cache keeps a pre-cached preview, so the reference a request hands over is released.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _releaseHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture request) {
            try {
                final RefCountedBitmap preview = request.get();
                if (preview != null) {
                    preview.release();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that code further up the thread still sees
                // it.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // nothing was loaded, so there is nothing to release
            }
        }
    };
}
