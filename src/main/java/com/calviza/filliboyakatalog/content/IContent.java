package com.calviza.filliboyakatalog.content;

import android.view.View;

import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;

/**
 * Interface for the content which user can interact with.
 */
public interface IContent
{
    /**
     * Gets the view which holds the content
     * @return The view containing the content
     */
    View getView();

    /**
     * Set the layer type of this view. See {@link android.view.View#setLayerType(int, android.graphics.Paint)} for more
     * information.
     * @param layerType The layer type
     * @return true if the layout type of this view changed.
     */
    boolean setLayerType(int layerType);

    /**
     * Gets an estimate of the size of the memory required to hold the content in memory. 0 indicates that the memory usage should be
     * ignored.
     * @param currentLifecycleState the current lifecycle state
     * @return An estimate of the amount of memory required to hold the content in memory
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState currentLifecycleState);

    /**
     * Returns the lifecycle delegate for view.
     * @return The lifecycle delegate. May be null
     */
    IContentLifecycle getLifecycleDelegate();
}
