/*
 * Asset kind the reader creates when type is absent or "raster"; it adds nothing else.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

/**
 * A raster image (PNG, JPEG) asset.
 */
public class RasterAsset extends Asset
{
    private static final long serialVersionUID = 1L;

    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
