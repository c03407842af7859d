/*
 * Decodes images from files, byte arrays and resources into reference-counted bitmaps drawn from
 * or registered with a shared BitmapPool. Each decode first reads only the image bounds, then
 * picks a power-of-two inSampleSize so the larger side fits MAX_BITMAP_SIZE. At sample size 1 it
 * decodes into a pooled ARGB_8888 bitmap of exactly those bounds; otherwise it decodes a fresh
 * bitmap and hands it to the pool to be counted. When decoding into a pooled bitmap yields null or
 * a different bitmap, the pooled one is released and null is returned. releaseResources drains the
 * pool that every other method draws from.
 */
package com.calviza.filliboyakatalog.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.calviza.filliboyakatalog.debug.log.DpsLogCategory.BITMAP_POOLING;

@Singleton
public class BitmapFactory {
    /**
     * Computed once when the class loads, from the system display metrics; it is either 2048 or
     * 4096.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
    @Inject FileUtils _fileUtils;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BitmapPool _bitmapPool;
    /**
     * Static, so one value serves every instance; it is set through static injection rather than
     * by the constructor's per-instance inject call.
     */
    @Inject static DeviceUtils _deviceUtils;

    @Inject
    public BitmapFactory()
    {
        // Injecting itself from the application graph means an instance created directly with new
        // still gets its pool and utility fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public RefCountedBitmap decodeFile(String pathName)
    {
        // Normalized before both the bounds read and the real decode, so both passes open the same
        // path.
        pathName = _fileUtils.normalizeUnicodeInFilePath(pathName);
        Dimension decodedDimension = getDimensions(pathName);
        // Example: a 5000x3000 image with a limit of 2048 gives scale ceil(5000/2048) = 3,
        // inSampleSize 4 and scaled bounds 1250x750.
        int inSampleSize = getMinimumInSampleSize(decodedDimension);
        Dimension scaledDimension = getScaledDimensions(decodedDimension, inSampleSize);
        RefCountedBitmap recycledBitmap;

        // Only full-size decodes reuse a pooled bitmap, because the pool is queried by the exact
        // scaled bounds.
        if(inSampleSize == 1) {
            recycledBitmap = _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888);
            if(recycledBitmap != null) {
                Options options;

                options = _bitmapUtils.createOptionsToRecycle(recycledBitmap.getBitmap(), inSampleSize);
                Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(pathName, options);
                // A null result or a bitmap other than the pooled one means reuse did not happen,
                // so the pooled bitmap's count is given back before returning null.
                if(decodedBitmap == null || decodedBitmap != recycledBitmap.getBitmap()) {
                    recycledBitmap.release();
                    recycledBitmap = null;
                } else {
                    recycledBitmap.setOptions(options);
                }
            }
        } else {
            Options options;

            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(pathName, options);
            // The decoded bitmap is passed on even if it is null; a null from refCountBitmap is
            // logged below.
            recycledBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        if(recycledBitmap == null) {
            DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return recycledBitmap;
    }

    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
    {
        Dimension decodedDimension = getDimensions(data, offset, length);
        int inSampleSize = getMinimumInSampleSize(decodedDimension);
        Dimension scaledDimension = getScaledDimensions(decodedDimension, inSampleSize);
        RefCountedBitmap recycledBitmap;

        if(inSampleSize == 1) {
            recycledBitmap = _bitmapPool.getBitmap(scaledDimension, Bitmap.Config.ARGB_8888);
            if(recycledBitmap != null) {
                Options options = _bitmapUtils.createOptionsToRecycle(recycledBitmap.getBitmap(), 1);
                Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
                if(decodedBitmap == null || decodedBitmap != recycledBitmap.getBitmap()) {
                    DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    recycledBitmap.release();
                    recycledBitmap = null;
                } else {
                    recycledBitmap.setOptions(options);
                }
            }
        } else {
            Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            recycledBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        if(recycledBitmap == null) {
            DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return recycledBitmap;
    }

    public RefCountedBitmap decodeResource(Resources resources, int resourceId)
    {
        // Resources are never downsampled: the pooled bitmap must match the resource's full
        // bounds, and a null from the pool returns at once without logging.
        RefCountedBitmap recycledBitmap = getPooledBitmap(resources, resourceId);
        if(recycledBitmap == null) {
            return null;
        }

        Options options = _bitmapUtils.createOptionsToRecycle(recycledBitmap.getBitmap(), 1);
        Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeResource(resources, resourceId, options);

        if(decodedBitmap == null || decodedBitmap != recycledBitmap.getBitmap()) {
            DpsLog.e(BITMAP_POOLING, "BitmapFactory.decodeResource failed.");
            recycledBitmap.release();
            recycledBitmap = null;
        } else {
            recycledBitmap.setOptions(options);
        }

        return recycledBitmap;
    }

    public int getMinimumInSampleSize(Dimension dimension)
    {
        int inSampleSize = 1;
        // A side exactly equal to MAX_BITMAP_SIZE still decodes at sample size 1.
        if(dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE) {
            int scale;
            // When width and height are equal, the height branch runs, which gives the same scale.
            if(dimension.width > dimension.height) {
                scale = (int) Math.ceil((double) dimension.width / (double) MAX_BITMAP_SIZE);
            } else {
                scale = (int) Math.ceil((double) dimension.height / (double) MAX_BITMAP_SIZE);
            }
            // Rounds the scale up to the next power of two: 3 becomes 4, 2 stays 2 and 5 becomes
            // 8.
            inSampleSize = (int) Math.pow(2, (int) Math.ceil(Math.log(scale) / Math.log(2)));
        }
        return inSampleSize;
    }

    public Dimension getScaledDimensions(Dimension dimension, int inSampleSize)
    {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        if (inSampleSize != 1) {
            // Integer division truncates, so a 5001-pixel side at sample size 4 becomes 1250.
            return new Dimension(dimension.width / inSampleSize, dimension.height / inSampleSize);
        }

        // At sample size 1 the same Dimension instance is returned, not a copy.
        return dimension;
    }

    public RefCountedBitmap createScaledBitmap(RefCountedBitmap src, int dstWidth, int dstHeight)
    {
        Bitmap bitmap = src.getBitmap();

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // When the sizes already match, the caller's own reference comes back unchanged; otherwise
        // the result is a separate pooled bitmap, and the original is not released here.
        if (dstWidth != srcWidth || dstHeight != srcHeight) {
            src = _bitmapPool.getBitmap(new Dimension(dstWidth, dstHeight), Bitmap.Config.ARGB_8888);
            if(src == null) {
                return null;
            }
            Canvas scaledCanvas = new Canvas();
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            scaledCanvas.setBitmap(src.getBitmap());
            // A null source rectangle draws the whole source bitmap, stretched into dest.
            Rect source = null;
            Rect dest = new Rect(0, 0, dstWidth, dstHeight);
            scaledCanvas.drawBitmap(bitmap, source, dest, paint);
            // The options are cleared because this bitmap's contents were drawn, not decoded.
            src.setOptions(null);
        }

        return src;
    }

    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap)
    {
        RefCountedPdfBitmap refCountedBitmap = null;
        // A null input returns null without touching the pool.
        if(bitmap != null) {
            //Copy bitmap, keeping its config and mutability
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

            //RefCount mutableBitmap
            Options options = _bitmapUtils.createOptionsToRecycle(mutableBitmap, 1);
            // The copy, not the caller's bitmap, is what the pool counts, so the caller keeps
            // ownership of the original.
            refCountedBitmap = _bitmapPool.refCountPdfBitmap(mutableBitmap, options);
        }

        return refCountedBitmap;
    }

    public void releaseResources()
    {
        // Drain the bitmap pool.
        _bitmapPool.drain();
    }

    private RefCountedBitmap getPooledBitmap(Resources resources, int resourceId)
    {
        // Reads only the resource's bounds, which become the exact size requested from the pool.
        Dimension dimension = getDimensions(resources, resourceId);
        return _bitmapPool.getBitmap(dimension, Bitmap.Config.ARGB_8888);
    }

    private Dimension getDimensions(String pathName)
    {
        Options options = new Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(pathName, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] data, int offset, int length)
    {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(Resources resources, int resourceId)
    {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(resources, resourceId, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    private static int getMaxBitmapSize()
    {
        int maxSize = 2048;
        // Uses the system-wide display metrics and the longer screen side, so the limit does not
        // depend on orientation.
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int maxResolution = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Example: a 2560x1600 screen gives 4096; screens of 2048 or less keep 2048, and screens
        // above 4096 are still capped at 4096 but logged as unsupported.
        if( maxResolution > 2048 ) {
            if( maxResolution > 2048 && maxResolution <= 4096 ) {
                maxSize = 4096;
            } else {
                // Size not supported (Max 4K)
                maxSize = 4096;
                DpsLog.e(BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxResolution);
            }
        }
        DpsLog.v(BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);
        return maxSize;
    }
}
