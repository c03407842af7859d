package com.calviza.filliboyakatalog.content;

import android.graphics.Rect;
import android.view.View;

/**
 * Interface for the content which can be scaled in folioview.
 */
public interface IScalableContent
{
    /**
     * The default scaling factor that content should be set to if a scaling factor is not provided.
     */
    public static final float DEFAULT_SCALING_FACTOR = 1.0f;

    /**
     * Get the view this delegate is controlling.
     * @return View
     */
    View getView();

    /**
     * Set the scaling factor of the content.
     * @param newScale The new scaling factor of the content
     * @param oldScale The old scaling factor of the content
     * @param newViewportPx The new viewport rectangle in pixels
     * @param scroll Flag to indicate whether the current viewport should be kept
     */
    void setScalingFactor(float newScale, float oldScale, Rect newViewportPx, boolean scroll);

    /**
     * Sets the viewport when the content is scaled.
     * @param viewportPx The target viewport after the content is scaled
     * @param scroll Scroll flag
     */
    void setViewportWhenScaled(Rect viewportPx, boolean scroll);
}
