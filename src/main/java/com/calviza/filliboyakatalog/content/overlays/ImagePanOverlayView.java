/*
 * Shows an image pan overlay by handing the scrollable frame the image asset for the given
 * orientation, so panning, fling, scaling and lifecycle all come from ScrollableFrameOverlayView
 * while analytics record the overlay as IMAGE_PAN.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;

import com.calviza.filliboyakatalog.foliomodel.ImagePanOverlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;

/**
 * An image larger than the overlay's bounds that the user pans around in: a scrollable frame whose
 * content is the image for the orientation.
 */
public class ImagePanOverlayView extends ScrollableFrameOverlayView
{
    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation)
    {
        // Only PORTRAIT takes the portrait asset; any other orientation takes the landscape asset,
        // and a null asset leaves the frame empty.
        super(context, article, overlay, orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset, orientation,
                OverlayType.IMAGE_PAN);
    }
}
