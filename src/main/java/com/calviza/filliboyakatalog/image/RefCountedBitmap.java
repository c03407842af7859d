/*
 * Wraps a bitmap with a reference count that starts at 1, together with the decode options, a
 * viewport and a scaling factor. retain adds a reference and release removes one; at zero the
 * bitmap is offered back to the pool with the stored options, recycled here if there is no pool or
 * the pool does not keep it, and the wrapper then holds null.
 */
package com.calviza.filliboyakatalog.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

//--------------------------------------------------------------------------------------------
public class RefCountedBitmap
{
    private Bitmap                 			_bitmap;
    private int                             _referenceCount = 1;
    private final BitmapPool                _pool;
    /**
     * When it is released, the pool keeps the bitmap only if these options have an inSampleSize of
     * 1; null options or any other sample size leads to the bitmap being recycled.
     */
    private android.graphics.BitmapFactory.Options 	_options;
    private Rect							_viewport = null;
    private float							_scalingFactor = 1.0f;

    //--------------------------------------------------------------------------------------------
    public RefCountedBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options, final BitmapPool pool)
    {
        // The constructor rejects a null bitmap, so the wrapper holds a bitmap until its count
        // reaches zero.
        if (bitmap == null) {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }
    
    //--------------------------------------------------------------------------------------------
    public RefCountedBitmap(final Bitmap bitmap) {
        // With no options and no pool, reaching zero always recycles the bitmap directly.
        this(bitmap, null, null);
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized void retain()
    {
        ++_referenceCount;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized void release()
    {
        // A release after the count has already reached zero throws rather than going negative.
        if (_referenceCount == 0) {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }
        
        --_referenceCount;
        if (_referenceCount == 0) 
        {
            /*
             * return bitmap to bitmap pool.  if the bitmap pool is not available, then it's ok 
             * to explicitly recycle the bitmap object.
             */
        	boolean mustRecycled = true;
        	if(_pool != null)
        	{
        		// The pool returns true when it keeps the bitmap; it throws
        		// IllegalArgumentException for an immutable bitmap, which then escapes from
        		// release with the count already at zero.
        		mustRecycled = !_pool.returnBitmap(_bitmap, _options); 
        	}
                        
        	if (mustRecycled)
        	{
                _bitmap.recycle(); 
        	}
        	
        	// Afterwards getBitmap returns null, so holders must not touch the bitmap once their
        	// last reference is released.
        	_bitmap = null;
        }
    }
    
    //--------------------------------------------------------------------------------------------
    public void setOptions(android.graphics.BitmapFactory.Options options)
    {
    	// The options set here are the ones the pool sees at release time.
    	_options = options;
    }

    //--------------------------------------------------------------------------------------------
    public android.graphics.BitmapFactory.Options getOptions()
    {
    	return _options;
    }

    //--------------------------------------------------------------------------------------------
    public void setViewport(final Rect viewport)
    {
    	_viewport = viewport;
    }
    
    //--------------------------------------------------------------------------------------------
    public Rect getViewport()
    {
    	return _viewport;
    }
    
    //--------------------------------------------------------------------------------------------
    public void setScalingFactor(final float scalingFactor)
    {
    	_scalingFactor = scalingFactor;
    }
    
    //--------------------------------------------------------------------------------------------
    public float getScalingFactor()
    {
    	return _scalingFactor;
    }
}
