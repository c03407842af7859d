/*
 * Stand-in for the vendor's com.adobe.widget.ProgressBar, the busy bar of the library layout
 * (R.id.activity_bar in activity_library). The vendor widget is not available here; this plain
 * subclass of android.widget.ProgressBar takes its place with the usual view constructors, so the
 * layout inflates and LibraryActivity can show, hide and set it indeterminate.
 */
package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
