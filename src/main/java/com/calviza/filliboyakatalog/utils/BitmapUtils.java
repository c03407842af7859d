/*
 * Builds BitmapFactory options that decode into an existing bitmap, and estimates a bitmap's
 * memory as width times height times bytes per pixel.
 */
package com.calviza.filliboyakatalog.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap decoding options and memory estimates for the bitmap pool.
 */
@Singleton
public class BitmapUtils {

    @Inject
    public BitmapUtils() {
    }

    /**
     * Options that decode into the given bitmap, reusing its memory, at the given sample size. The
     * decoded bitmap is mutable, so that it can be reused in turn.
     *
     * @param bitmapToRecycle The bitmap to decode into, or null to let the decoder allocate one
     * @param inSampleSize 1 for full size, 2 for half the width and height, and so on
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reusing a bitmap through inBitmap requires a mutable bitmap. Decoding as mutable also
        // lets the result serve as the next inBitmap.
        options.inMutable = true;
        options.inSampleSize = inSampleSize;
        options.inBitmap = bitmapToRecycle;
        // getConfig can return null for some bitmaps, so the config then falls back to ARGB_8888,
        // the same as when no bitmap is given.
        options.inPreferredConfig = bitmapToRecycle != null && bitmapToRecycle.getConfig() != null
                ? bitmapToRecycle.getConfig() : Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * @return The bytes an ARGB_8888 bitmap of this size takes
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return The bytes a bitmap of this size and configuration takes: 1 byte per pixel for
     *         ALPHA_8, 2 for RGB_565 and ARGB_4444, 8 for RGBA_F16, and 4 otherwise
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // For example, 1024 by 768 at ARGB_8888 is 1024 times 768 times 4, or 3,145,728 bytes. The
        // product is int arithmetic, so it holds only while it stays below 2,147,483,648.
        return width * height * getBytesPerPixel(config);
    }

    private int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.RGBA_F16) {
            return 8;
        }
        // ARGB_8888 and any config not named above, null included, count as 4 bytes per pixel.
        return 4;
    }
}
