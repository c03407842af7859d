package com.calviza.filliboyakatalog.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.DeviceUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

//--------------------------------------------------------------------------------------------
@Singleton
public class BitmapPool
{
    @Inject
    DeviceUtils                              _deviceUtils;
    @Inject
    BitmapUtils                              _bitmapUtils;
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
    private LinkedList<Bitmap>               _inUseBitmapList    = new LinkedList<Bitmap>();
    private int                              _curMemoryRetained  = 0;
    private final int                        _maxMemoryBeforeBitmapPoolDrain;
    private int                              _maxMemoryUsage     = 0;

    //--------------------------------------------------------------------------------------------
    @Inject
    public BitmapPool()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Drain threshold is 80% of getMaxMemory() taken as megabytes, e.g. 64 gives
        // 64*1024*1024*0.8 = 53687091 bytes. canCreateBitmap compares current usage plus the new
        // bitmap against this.
        _maxMemoryBeforeBitmapPoolDrain = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8F);
        // Retained-pool cap defaults to half of max memory, e.g. 64 MB gives 33554432 bytes.
        // trim() keeps _curMemoryRetained under it, and setMaxMemoryUsage can replace it.
        _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
    }
    
    //--------------------------------------------------------------------------------------------
    /*
     * get and return bitmaps from the pool:
     *
     * Bitmaps are reference counted.
     * - getBitmap return a bitmap with a reference count of 1.
     * - returnBitmap returns the specified bitmap object to the bitmap pool.
     *
     * The bitmap is stored internally by the bitmap pool thru bitmapPoolKey object, which consists
     * of:
     * - size, width x height
     * - format:  RGB_565 / ARGB_8888
     *
     * Retained bitmaps are kept in the bitmapPoolKey->BitmapPoolList table for reuse.
     */
    /*
     * getBitmap retrieves a bitmap of the specified size and format cached in the bitmap pool.
     * If no bitmap of the requested size and format is found, the bitmap pool attempts to create
     * a new bitmap of the requested format.  Memory allocation may take place during this new
     * bitmap creation.
     * If a bitmap of the requested format and size is found, this bitmap is returned with a
     * reference count of 1.
     */
    public synchronized RefCountedBitmap getBitmap(final Dimension requestedDimension, final Bitmap.Config bitmapConfig)
    {
        RefCountedBitmap refCountedBitmap = null;
        final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(requestedDimension, bitmapConfig);
        final BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
        
        // case #1: Bitmap of the requested size and format is found in the bitmap pool
        //          return the bitmap.
        Bitmap cachedBitmap = bitmapPoolList != null ? bitmapPoolList.getBitmap() : null;
        // A pooled bitmap leaves the retained byte count and joins the in-use list. returnBitmap
        // reverses both steps.
        if (cachedBitmap != null)
        {
            _curMemoryRetained -= cachedBitmap.getByteCount();
            
            _inUseBitmapList.add(cachedBitmap);
            
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.getBitmap((%d, %d), %s) return existing bitmap",
                     requestedDimension.width,
                     requestedDimension.height,
                     bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
            
            // it is up to the caller to instantiate the initial reference counted bitmap
            // with the proper bitmap factory options.  Unfortunately, there is no way to
            // reuse a bitmap thru the bitmapFactory.getBitmap request if inSampleSize > 1,
            // this is because the bitmap that is returned will always have the size after
            // re-sampled is taken into consideration.  As a result, we cannot use
            // getBitmap to obtain a bitmap from the pool if inSampleSize != 1.
            // As a result, we can blindly reuse the same factory options.
            //
           refCountedBitmap = new RefCountedBitmap(cachedBitmap,_bitmapUtils.createOptionsToRecycle(cachedBitmap, 1), this);
        }
        // case #2: Bitmap of the requested size and format is not found in the bitmap pool
        //          AND we have sufficient memory to allocate a new bitmap of requested size
        //      Allocate and return the new bitmap.
        else if (canCreateBitmap(requestedDimension, bitmapConfig))
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.getBitmap((%d, %d), %s) return new bitmap",
                     requestedDimension.width,
                     requestedDimension.height,
                     bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
            
            refCountedBitmap = createBitmap(requestedDimension, bitmapConfig);
        }
        // case #3: Bitmap of the requested size and format is not found in the bitmap pool
        //          AND there is insufficient memory to allocate a new bitmap of requested size.
        //      If unable to allocate additional memory thru draining the bitmap
        //      pool, this method simply returns NULL and caller should handle it.
        else
        {
            // Fallback path: every retained bitmap is recycled and the pool emptied before the
            // memory check is retried once. A null result means even an empty pool left too little
            // room.
            drain();
            
            if (canCreateBitmap(requestedDimension, bitmapConfig))
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                         "BitmapPool.getBitmap((%d, %d), %s) return new bitmap",
                         requestedDimension.width,
                         requestedDimension.height,
                         bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
                
                refCountedBitmap = createBitmap(requestedDimension, bitmapConfig);
            }
            else
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                         "BitmapPool.getBitmap((%d, %d), %s) return null",
                         requestedDimension.width,
                         requestedDimension.height,
                         bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
                
                refCountedBitmap = null;
            }
        }
        
        return refCountedBitmap;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized RefCountedBitmap getBitmap(final int requestedWidth,
                                                   final int requestedHeight,
                                                   final Bitmap.Config bitmapConfig)
    {
        return getBitmap(new Dimension(requestedWidth, requestedHeight), bitmapConfig);
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized boolean canGetBitmap(final Dimension requestedDimension, final Bitmap.Config bitmapConfig)
    {
        final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(requestedDimension, bitmapConfig);
        final BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
        
        return !(bitmapPoolList == null || bitmapPoolList.isEmpty());
    }

    //--------------------------------------------------------------------------------------------
    public synchronized boolean canGetBitmap(final int requestedWidth,
                                             final int requestedHeight,
                                             final Bitmap.Config bitmapConfig)
    {
        return canGetBitmap(new Dimension(requestedWidth, requestedHeight), bitmapConfig);
    }

    //--------------------------------------------------------------------------------------------
    public synchronized boolean canCreateBitmap(final Dimension requestedDimension, final Bitmap.Config bitmapConfig)
    {
        // The estimate is checked against process-wide usage, not only pool bytes, so bitmaps held
        // outside the pool also count.
        final int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        final int sizeInBytes = _bitmapUtils.getEstimatedBitmapSizeInBytes(requestedDimension.width, requestedDimension.height, bitmapConfig);
        // The check is inclusive, so a request that lands exactly on the threshold is allowed.
        final boolean bCanCreateBitmap = (currentMemoryUsage + sizeInBytes) <= _maxMemoryBeforeBitmapPoolDrain;
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                 "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d",
                 bCanCreateBitmap,
                 currentMemoryUsage,
                 _maxMemoryBeforeBitmapPoolDrain,
                 getInUseBitmapByteCount(),
                 getRetainedBitmapByteCount());
        
        return bCanCreateBitmap;
    }

    //--------------------------------------------------------------------------------------------
    public synchronized boolean canCreateBitmap(final int requestedWidth,
                                                final int requestedHeight,
                                                final Bitmap.Config bitmapConfig)
    {
        return canCreateBitmap(new Dimension(requestedWidth, requestedHeight), bitmapConfig);
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized RefCountedBitmap refCountBitmap(final Bitmap bitmap, final BitmapFactory.Options options)
    {
        RefCountedBitmap refCountedBitmap = null;
        
        // Only bitmaps decoded with inSampleSize other than 1 are wrapped here; for inSampleSize
        // 1, or a null bitmap, this returns null. refCountPdfBitmap accepts the opposite case.
        if ((bitmap != null) && (options.inSampleSize != 1))
        {
            _inUseBitmapList.add(bitmap);
            refCountedBitmap = new RefCountedBitmap(bitmap, options, this);
        }
        
        return refCountedBitmap;
    }

    //--------------------------------------------------------------------------------------------
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final BitmapFactory.Options options)
    {
        RefCountedPdfBitmap refCountedPdfBitmap = null;
        
        // Only inSampleSize 1 is accepted, so on release the bitmap goes back to the pool rather
        // than being recycled.
        if ((bitmap != null) && (options.inSampleSize == 1))
        {
            _inUseBitmapList.add(bitmap);
            refCountedPdfBitmap = new RefCountedPdfBitmap(bitmap, options, this);
        }
        
        return refCountedPdfBitmap;
    }

    //--------------------------------------------------------------------------------------------
    /*
     * return the specified bitmap object to the bitmap pool.  If the bitmap was created with an
     * inSampleSize of 1, it is retained and stored back into the bitmap pool for reuse;
     * otherwise it is recycled.
     */
    public synchronized boolean returnBitmap(final Bitmap returnedBitmap, final BitmapFactory.Options options)
    {
        boolean added = false;
        
        // A null or immutable bitmap throws here. Pooled bitmaps are later erased and reused as
        // decode targets, which needs them mutable.
        if ((returnedBitmap == null) || !returnedBitmap.isMutable())
        {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }
        
        /*
         * remove from in used bitmap list
         */
        final Dimension requestedDimension = new Dimension(returnedBitmap.getWidth(), returnedBitmap.getHeight());
        // A bitmap not on the in-use list is only logged; it can still be retained below.
        final boolean removed = _inUseBitmapList.remove(returnedBitmap);
        if (!removed)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT retained from BitmapPool",
                     requestedDimension.width,
                     requestedDimension.height,
                     returnedBitmap.getConfig() == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
        }
        
        // Bitmaps with a null options object or inSampleSize other than 1 are recycled rather than
        // pooled. Returning false tells RefCountedBitmap.release the bitmap was not retained.
        if ((options != null) && (options.inSampleSize == 1))
        {
            final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(requestedDimension, returnedBitmap.getConfig());
            BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
            
            if (bitmapPoolList == null)
            {
                bitmapPoolList = new BitmapPoolList();

                _retainedBitmapMap.put(bitmapPoolKey, bitmapPoolList);
            }
                
            bitmapPoolList.returnBitmap(returnedBitmap);
            // trim() runs after the byte count is raised, so the newly returned bitmap can itself
            // be trimmed away.
            _curMemoryRetained += returnedBitmap.getByteCount();
            
            trim();
            
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.returnBitmap((%d, %d), %s)",
                     requestedDimension.width,
                     requestedDimension.height,
                     returnedBitmap.getConfig() == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
            
            added = true;
        }
        else
        {
            returnedBitmap.recycle();
        }
                
        return added;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized int drain()
    {
        int byteDrained = 0;
        
        for (final Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet())
        {
            final BitmapPoolKey bitmapPoolKey = entry.getKey();
            final BitmapPoolList bitmapPoolList = entry.getValue();
            
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.drain((%d, %d), %s)",
                     bitmapPoolKey.getDimension().width,
                     bitmapPoolKey.getDimension().height,
                     bitmapPoolKey.getConfig() == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
            
            byteDrained += bitmapPoolList.drain();
        }
        
        // A GC is requested only when recycling actually freed bytes.
        if (byteDrained > 0)
        {
            System.gc();
        }
        
        // All lists are dropped after draining, so empty keys do not linger in the map.
        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
        
        return byteDrained;
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized void setMaxMemoryUsage(final int maxMemoryUsage)
    {
        _maxMemoryUsage = maxMemoryUsage;
        
        // A lower limit takes effect at once rather than at the next return.
        trim();
    }
    
    //--------------------------------------------------------------------------------------------
    public synchronized int getRetainedBitmapByteCount()
    {
        int retainedBitmapByteCount = 0;
        
        for (final BitmapPoolList bitmapPoolList : _retainedBitmapMap.values())
        {
            retainedBitmapByteCount += bitmapPoolList.getByteCount();
        }
        
        return retainedBitmapByteCount;
    }

    //--------------------------------------------------------------------------------------------
    private synchronized RefCountedBitmap createBitmap(final Dimension requestedDimension, final Bitmap.Config bitmapConfig)
    {
        RefCountedBitmap refCountedBitmap = null;
        
        // case #1: invalid dimension; return null.
        if (requestedDimension.isValid() == false)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                     "BitmapPool.createBitmap((%d, %d), %s) return null",
                     requestedDimension.width,
                     requestedDimension.height,
                     bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
        }
        else
        {
            Bitmap bitmap = Bitmap.createBitmap(requestedDimension.width, requestedDimension.height, bitmapConfig);
            
            if (bitmap != null)
            {
                _inUseBitmapList.add(bitmap);
                
                DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                         "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                         requestedDimension.width,
                         requestedDimension.height,
                         bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
    
                refCountedBitmap = new RefCountedBitmap(bitmap, _bitmapUtils.createOptionsToRecycle(bitmap, 1), this);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                         "BitmapPool.createBitmap((%d, %d), %s) return null",
                         requestedDimension.width,
                         requestedDimension.height,
                         bitmapConfig == Bitmap.Config.ARGB_8888 ? "ARGB_8888" : "RGB_565");
            }
        }
        
        return refCountedBitmap;
    }

    //--------------------------------------------------------------------------------------------
    private synchronized void trim()
    {
        // Below the limit nothing is trimmed; at exactly the limit trimming starts.
        if (_curMemoryRetained < _maxMemoryUsage)
        {
            return;
        }
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                 "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)",
                 _curMemoryRetained,
                 _maxMemoryUsage);
        
        /*
         * iterate and remove bitmap(s) based on configured max memory usage.
         * always remove entry of the oldest accessed time.
         */
        do
        {
            final BitmapPoolList bitmapPoolList = getBitmapListToBeTrimmed();
            if (bitmapPoolList == null)
            {
                break;
            }
            
            // Each pass asks the least recently used list for just the overshoot, e.g. 10 MB
            // retained with an 8 MB cap asks for 2 MB. A list may free more, since whole bitmaps
            // are recycled.
            final int byteToBeDrained = _curMemoryRetained - _maxMemoryUsage;
            final int byteDrained = bitmapPoolList.trim(byteToBeDrained);
            _curMemoryRetained -= byteDrained;
            
        } while (_curMemoryRetained > _maxMemoryUsage);
        
        // The counter is rebuilt from the real list contents so that any drift from the running
        // arithmetic is not carried forward.
        _curMemoryRetained = getRetainedBitmapByteCount();
    }
    
    //--------------------------------------------------------------------------------------------
    private synchronized BitmapPoolList getBitmapListToBeTrimmed()
    {
        BitmapPoolList oldestBitmapPoolList = null;
        for (final BitmapPoolList bitmapPoolList : _retainedBitmapMap.values())
        {
            // The first non-empty list seeds the search; empty lists are never chosen, so null
            // means nothing is left to trim.
            if ((oldestBitmapPoolList == null) && !bitmapPoolList.isEmpty())
            {
                oldestBitmapPoolList = bitmapPoolList;
                continue;
            }
            
            if (!bitmapPoolList.isEmpty() && bitmapPoolList.getLastAccessTime().before(oldestBitmapPoolList.getLastAccessTime()))
            {
                oldestBitmapPoolList = bitmapPoolList;
            }
        }
        
        return oldestBitmapPoolList;
    }
    
    //--------------------------------------------------------------------------------------------
    private synchronized int getInUseBitmapByteCount()
    {
        int inUseBitmapByteCount = 0;
        
        for (final Bitmap bitmap : _inUseBitmapList)
        {
            inUseBitmapByteCount += bitmap.getByteCount();
        }
        
        return inUseBitmapByteCount;
    }
}
