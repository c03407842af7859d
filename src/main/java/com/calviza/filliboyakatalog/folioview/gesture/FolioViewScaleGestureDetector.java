package com.calviza.filliboyakatalog.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of the central gesture detector; it reports to the same listener.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector
{
	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener)
	{
		super(context, listener);
		// A double tap belongs to the double-tap listeners (the zoom toggle), so it must not also
		// start a quick scale.
		setQuickScaleEnabled(false);
	}
}
