/*
 * Passes this layout's size to one size listener, but only once both width and height are
 * positive. It also stores a double-tap listener and hands it out through HasOnDoubleTapListener.
 * Neither callback is invoked here except the size report.
 */
package com.calviza.filliboyakatalog.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;

/**
 * The area of the reader that shows the folio's articles (R.id.folio_view in
 * R.layout.activity_folio_view). It reports its size, from which the folio's scroll view is built
 * and scaled, and it takes the taps that no view inside it consumes.
 */
public class FolioView extends FrameLayout implements HasOnDoubleTapListener {

    /**
     * Told when the view gets a size, or a new one.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Only one listener is kept. Setting another replaces it, and null turns the reports off.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;
    private GestureDetector.OnDoubleTapListener _onDoubleTapListener = null;

    public FolioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    /**
     * Sets the listener for the taps that the views inside this one leave.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _onDoubleTapListener = listener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _onDoubleTapListener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero width or height is never reported, so the listener only gets sizes it can scale
        // content to. A later positive size still reaches it.
        if (_onSizeChangedListener != null && width > 0 && height > 0) {
            _onSizeChangedListener.onSizeChanged(width, height);
        }
    }
}
