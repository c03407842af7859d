/*
 * Holds an image overlay's asset for each orientation, plus optional raster thumbnails that are
 * shown while a PDF asset renders.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * An image placed on the article, one asset per orientation (raster or PDF). A PDF asset may come
 * with a raster thumbnail that is shown while the PDF renders.
 */
public class ImageOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;

    public ImageOverlay(String id)
    {
        super(id);
    }
}
