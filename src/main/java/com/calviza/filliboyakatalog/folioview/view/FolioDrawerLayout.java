package com.calviza.filliboyakatalog.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.R;

/**
 * The root of the reader (R.layout.activity_folio_view): the folio view, and over it a drawer
 * with the table of contents (R.id.toc_listview), which is hidden until it is opened. While the
 * drawer is open, a touch outside it closes it.
 */
public class FolioDrawerLayout extends FrameLayout {

    private View _drawerView = null;
    private boolean _drawerOpen = false;
    /** Set while a touch outside the open drawer is being taken to close it. */
    private boolean _closingTouch = false;
    private final Rect _drawerFrame = new Rect();

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _drawerView = findViewById(R.id.toc_listview);
        if (_drawerView != null) {
            _drawerView.setVisibility(View.GONE);
        }
    }

    public void openDrawer() {
        if (_drawerView != null) {
            _drawerView.setVisibility(View.VISIBLE);
            _drawerView.bringToFront();
            _drawerOpen = true;
        }
    }

    public void closeDrawer() {
        if (_drawerView != null) {
            _drawerView.setVisibility(View.GONE);
        }
        _drawerOpen = false;
    }

    public boolean isDrawerOpen() {
        return _drawerOpen;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _closingTouch = false;
            if (_drawerOpen) {
                _drawerView.getHitRect(_drawerFrame);
                _closingTouch = !_drawerFrame.contains((int) event.getX(), (int) event.getY());
            }
        }
        return _closingTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_closingTouch) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _closingTouch = false;
            if (action == MotionEvent.ACTION_UP) {
                closeDrawer();
            }
        }
        return true;
    }
}
