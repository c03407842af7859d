/*
 * Asset kind the reader creates for type "pdf"; it adds nothing to Asset's location and size.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

/**
 * A PDF asset, rendered to bitmaps by the PDF manager.
 */
public class PdfAsset extends Asset
{
    private static final long serialVersionUID = 1L;

    public PdfAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
