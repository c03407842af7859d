/*
 * Four final ints are fixed at construction, and one options field can be changed later through
 * setOptions. Java serialization writes all five fields.
 */
package com.calviza.filliboyakatalog.model;

import java.io.Serializable;

/**
 * A reading position within a folio (which article) or within an article (which tile): the pixel
 * offset along the scroll axis, the first and last index that are visible, and the index that has
 * the focus. Positions compare by these four values; the options only tell the listeners of one
 * change how to treat it. Stored in the database as a serialized value.
 */
public class ScrollPosition implements Serializable
{
    /**
     * Pinned so that stored serialized positions keep loading; changing it makes the existing
     * stored values fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * How the listeners of a position change update the content lifecycle.
     */
    public enum ScrollPositionOptions
    {
        NONE,
        FORCE_LIFECYCLE_UPDATE,
        PROHIBIT_LIFECYCLE_UPDATE
    }

    /**
     * The start of a folio or an article: offset 0, showing and focusing index 0.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    /**
     * The only mutable field; it starts at NONE and takes no part in equals or hashCode.
     */
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex)
    {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset()
    {
        return _pixelOffset;
    }

    public int getFirstIndex()
    {
        return _firstIndex;
    }

    public int getLastIndex()
    {
        return _lastIndex;
    }

    public int getFocusIndex()
    {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions()
    {
        return _options;
    }

    /**
     * Changes this instance in place, so every holder of the same reference sees the new options.
     */
    public void setOptions(ScrollPositionOptions options)
    {
        _options = options;
    }

    /**
     * True when both positions show the same window of indexes, first to last, whatever their
     * pixel offsets and focus.
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other)
    {
        // Example: (offset 0, indexes 2 to 5, focus 3) and (offset 120, indexes 2 to 5, focus 4)
        // match here but not in equals. A null argument gives false.
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof ScrollPosition))
        {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode()
    {
        // Mixes with multiplier 31 the same four fields that equals compares, so equal positions
        // hash alike; BEGINNING hashes to 0.
        int result = _pixelOffset;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        result = 31 * result + _focusIndex;
        return result;
    }
}
