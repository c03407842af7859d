/*
 * The reader sets each asset from the asset element of that orientation's placement, sized by
 * default to the overlay's bounds.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * A frame whose content, larger than the overlay's bounds, scrolls inside it; one content asset
 * per orientation.
 */
public class ScrollableFrameOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    public Asset portraitAsset;
    public Asset landscapeAsset;

    public ScrollableFrameOverlay(String id)
    {
        super(id);
    }
}
