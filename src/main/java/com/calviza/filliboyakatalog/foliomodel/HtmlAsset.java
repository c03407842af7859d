/*
 * An Asset whose file is an HTML page; it adds no fields of its own.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

/**
 * An HTML page asset, shown in a web view.
 */
public class HtmlAsset extends Asset
{
    private static final long serialVersionUID = 1L;

    public HtmlAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
