/*
 * Adds no behaviour to GridView; the three constructors only pass their arguments on, and the
 * two-argument one is the one layout inflation calls for an XML-declared view.
 */
package com.calviza.filliboyakatalog.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of folio covers on the library screen (R.id.gridview in activity_library). Its adapter
 * is a CoverAdapter; the columns, their width and the spacing come from the layout.
 */
public class CoverGridView extends GridView {

    public CoverGridView(Context context) {
        super(context);
    }

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
