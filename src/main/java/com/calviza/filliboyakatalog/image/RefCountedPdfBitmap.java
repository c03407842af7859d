/*
 * A reference-counted bitmap that also records the crop box, the clip region within a PDF page to
 * decode. The crop box starts as null and is read and written under the object's lock; counting,
 * pooling and release behave exactly as in the parent class.
 */
package com.calviza.filliboyakatalog.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{
	// clip region within the pdf page to be decoded.
	private Rect	_cropBox = null;

	//--------------------------------------------------------------------------------------------
	public RefCountedPdfBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options, final BitmapPool pool)
	{
		super(bitmap, options, pool);
	}

	//--------------------------------------------------------------------------------------------
	synchronized public void setCropBox(final Rect cropBox)
	{
		_cropBox = cropBox;
	}

	//--------------------------------------------------------------------------------------------
	synchronized public Rect getCropBox()
	{
		return _cropBox;
	}
}
