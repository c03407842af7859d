/*
 * Holds the oversized image a pan overlay shows inside its smaller bounds, with one asset for each
 * orientation.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * An image larger than the overlay's bounds that the user pans around in, one per orientation.
 */
public class ImagePanOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    public Asset portraitAsset;
    public Asset landscapeAsset;

    public ImagePanOverlay(String id)
    {
        super(id);
    }
}
