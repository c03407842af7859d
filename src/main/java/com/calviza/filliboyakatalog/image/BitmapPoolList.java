/*
 * Holds the spare bitmaps for a single size and config, plus the time of the last take or return.
 * getBitmap takes from the front of the list and returnBitmap erases a bitmap and puts it at the
 * front, so the most recently returned bitmap is the first to be reused. drain and trim recycle
 * bitmaps and remove them, reporting the bytes freed. BitmapPool compares last access times across
 * lists to pick which list to trim first.
 */
package com.calviza.filliboyakatalog.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//--------------------------------------------------------------------------------------------
public class BitmapPoolList
{
    /**
     * Set when the list is created and again on each successful get and each return; an empty get
     * leaves it unchanged.
     */
    private Time          	_lastAccessTime		= new Time();
    private List<Bitmap> 	_bitmaps			= new ArrayList<Bitmap>();
    
    //--------------------------------------------------------------------------------------------
    public BitmapPoolList() {
        _lastAccessTime.setToNow();
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized Bitmap getBitmap()
    {
        Bitmap bitmap = null;
        
        if (_bitmaps.size() > 0)
        {
            bitmap = _bitmaps.remove(0);
        }
        
        if (bitmap != null)
        {
            _lastAccessTime.setToNow();
        }
        
        return bitmap;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized boolean returnBitmap(final Bitmap returnedBitmap)
    {
        boolean result = false;
        
        if (returnedBitmap != null)
        {
            if (!returnedBitmap.isMutable())
            {
            	throw new IllegalArgumentException("Bitmap must be mutable!");
            }
            
            // Clears leftover pixels so the next caller of getBitmap starts from a fully
            // transparent image.
            returnedBitmap.eraseColor(Color.TRANSPARENT);
            
            // Inserting at index 0 makes the list last in, first out.
            _bitmaps.add(0, returnedBitmap);
            _lastAccessTime.setToNow();
            
            result = true;
        }
        
        return result;
    }
    
    //--------------------------------------------------------------------------------------------
    public Time getLastAccessTime()
    {
        // Returns the field itself rather than a copy, so the value a caller holds changes with
        // later gets and returns.
        return _lastAccessTime;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized int drain()
    {
        int byteDrained = 0;
        
        for (final Iterator<Bitmap> iter = _bitmaps.iterator(); iter.hasNext();)
        {
            final Bitmap bitmap = iter.next();
            
            // The byte count is read before recycle, which releases the pixel memory.
            byteDrained += bitmap.getByteCount();
            
            bitmap.recycle();
            
            iter.remove();
        }
        
        _bitmaps.clear();
        
        return byteDrained;
    }

    //--------------------------------------------------------------------------------------------
    public synchronized int trim(final int byteToBeDrained)
    {
        int byteDrained = 0;
        
        // Bitmaps are removed from the front until the freed total reaches the target; with three
        // 4 MB bitmaps and a target of 6 MB, two are recycled and 8 MB is reported. The check runs
        // after each removal, so a target of zero or less still removes one bitmap when the list
        // is not empty.
        for (final Iterator<Bitmap> iter = _bitmaps.iterator(); iter.hasNext();)
        {
            final Bitmap bitmap = iter.next();
            
            byteDrained += bitmap.getByteCount();
            
            bitmap.recycle();
            
            iter.remove();
            
            if (byteDrained >= byteToBeDrained)
            {
                break;
            }
        }
        
        return byteDrained;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized int getByteCount()
    {
        int bitmapListByteCount = 0;
        
        for (final Bitmap bitmap : _bitmaps)
        {
            bitmapListByteCount += bitmap.getByteCount();
        }
        
        return bitmapListByteCount;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized boolean isEmpty()
    {
        return _bitmaps.isEmpty();
    }
}
