/*
 * Keeps a private copy of the folio list and serves every position from it. Each new row gets a
 * freshly inflated CoverView, and a recycled one is simply handed a different folio. Observers are
 * counted: the first registration subscribes to the view model's changed signal and pulls the
 * current list, and the last unregistration unsubscribes. Changes dispatched from another thread
 * are posted to the main looper. There takeDisplayableFolios compares the new list with the copy
 * and notifies observers only when the two differ.
 */
package com.calviza.filliboyakatalog.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryViewModel;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.signal.Signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the library view model's displayable folios to the cover grid, one CoverView per folio.
 * While anyone observes the adapter (the grid does while it is attached), it follows the view
 * model's changed signal and takes the new list on the UI thread.
 */
public class CoverAdapter extends BaseAdapter {

    private final Context _context;
    private final LibraryViewModel _libraryViewModel;
    private final FolioPreviewProvider _previewProvider;
    /**
     * Bound to the main looper whatever thread builds the adapter, so every posted list update
     * runs on the UI thread where _folios is read.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /** Touched only on the UI thread. */
    private List<Folio> _folios;
    /**
     * Counts registered DataSetObservers; the subscription to the view model's changed signal
     * exists exactly while this is above zero.
     */
    private int _observerCount = 0;

    /**
     * @param folios the folios to show until the view model signals a change; null means none
     */
    public CoverAdapter(Context context, LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folios) {
        _context = context;
        _libraryViewModel = libraryViewModel;
        _previewProvider = previewProvider;
        // A new list, so later changes to the caller's list do not alter what getCount and getItem
        // report between notifications.
        _folios = copy(folios);
    }

    @Override
    public int getCount() {
        return _folios.size();
    }

    @Override
    public Folio getItem(int position) {
        return _folios.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and change meaning when the list changes; BaseAdapter's
        // hasStableIds stays false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CoverView coverView;
        // A recycled CoverView already has its preview provider, so only a freshly inflated one
        // needs it set.
        if (convertView instanceof CoverView) {
            coverView = (CoverView) convertView;
        } else {
            // attachToRoot is false so the grid's layout params are applied but the grid itself
            // adds the view; the cast relies on the layout's root being a CoverView.
            coverView = (CoverView) LayoutInflater.from(_context).inflate(R.layout.view_cover, parent, false);
            coverView.setPreviewProvider(_previewProvider);
        }
        // For a recycled view this switches it to another folio, and CoverView drops the old
        // folio's subscriptions and preview itself.
        coverView.setFolio(getItem(position));
        return coverView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Post-increment, so the test sees the count before this registration and only the step
        // from 0 to 1 subscribes.
        if (_observerCount++ == 0) {
            // The list may have changed while nobody listened.
            _libraryViewModel.getChangedSignal().add(_displayableFoliosChangedHandler);
            takeDisplayableFolios();
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Pre-decrement, so only the step from 1 to 0 removes the handler.
        if (--_observerCount == 0) {
            _libraryViewModel.getChangedSignal().remove(_displayableFoliosChangedHandler);
        }
    }

    private void takeDisplayableFolios() {
        final List<Folio> folios = _libraryViewModel.getDisplayableFolios();
        // Before the view model's first update its list is null; the folios given at construction
        // stay until then.
        if (folios != null && !folios.equals(_folios)) {
            _folios = copy(folios);
            notifyDataSetChanged();
        }
    }

    private static List<Folio> copy(List<Folio> folios) {
        // Null becomes an empty list, so getCount and getItem never meet a null _folios.
        return folios != null ? new ArrayList<Folio>(folios) : new ArrayList<Folio>();
    }

    /**
     * Dispatched on the view model's background thread.
     */
    private final Signal.Handler<Void> _displayableFoliosChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void message) {
            // Each dispatch posts its own update, but the runnable reads the view model's list
            // when it runs; later runs that find an equal list do nothing.
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    takeDisplayableFolios();
                }
            });
        }
    };
}
