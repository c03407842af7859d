package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;

/**
 * Load priority information for a window holding content.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * The type of content being determined
     */
    public enum ContentType
    {
        /**
         * Overlay's main content.
         */
        OVERLAY_VIEWPORT,

        /**
         * Tile's main content.
         */
        TILE_VIEWPORT,

        /**
         * Overlay's non viewport content.
         */
        OVERLAY,

        /**
         * Tile's non-background content.
         */
        TILE_FOREGROUND,

        /**
         * Overlay's background.
         */
        OVERLAY_BACKGROUND,

        /**
         * Tile's background content.
         */
        TILE_BACKGROUND
    }

    /**
     * Variable which defines the content type.
     */
    private final ContentType _contentType;

    /**
     * The lifecycle state of the window
     */
    private final IContentLifecycle.LifecycleState _lifecycleState;

    /**
     * Sub priority of this window within its content type and lifecycle state.
     */
    private final int _subPriority;

    /**
     * Constructor
     * @param contentType Content Type.
     * @param lifecycleState The lifecycle state of the window
     * @param subPriority The sub-priority
     */
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(LoadPriority other)
    {
        // Ordering, first rule wins: TILE_BACKGROUND before everything else, then the later
        // lifecycle state, then the lower sub priority, then the later content type. A non-null
        // priority always orders before null.
        if (other != null)
        {
            //TILE_BACKGROUND values are ordered before all other content types
            if (_contentType == ContentType.TILE_BACKGROUND)
            {
                // Two TILE_BACKGROUND values fall through to the lifecycle and sub-priority
                // comparisons.
                if (other._contentType != ContentType.TILE_BACKGROUND)
                {
                    return -1;
                }
            }
            else if (other._contentType == ContentType.TILE_BACKGROUND)
            {
                return 1;
            }

            //compare lifecycles
            if (_lifecycleState.ordinal() > other._lifecycleState.ordinal())
            {
                // A lifecycle state declared later in its enum sorts earlier. Reordering
                // LifecycleState therefore changes load order.
                return -1;
            }
            else if (other._lifecycleState.ordinal() > _lifecycleState.ordinal())
            {
                return 1;
            }

            //compare sub priorities
            int subPrioritiesDiff = _subPriority - other._subPriority;
            // A smaller sub priority sorts first. For example, 2 against 5 gives -3, so this one
            // comes first.
            if (subPrioritiesDiff > 0)
            {
                return 1;
            }
            else if (subPrioritiesDiff < 0)
            {
                return -1;
            }

            //compare content types
            return other._contentType.ordinal() - _contentType.ordinal();
        }

        //other is null
        return -1;
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("content type:").append(_contentType).append(", ");
        sb.append("lifecycle state:").append(_lifecycleState).append(", ");
        sb.append("sub priority:").append(_subPriority);
        return sb.toString();
    }
}
