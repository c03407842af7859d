/*
 * An immutable pixel width and height with value equality, used for asset sizes.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.io.Serializable;

/**
 * A width and height in pixels. Immutable, so it can serve as part of a hash key (BitmapPoolKey).
 */
public class Dimension implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * @return true when both sides are positive, so a bitmap of this size can be created.
     */
    public boolean isValid()
    {
        // A side of zero or below, as in 0x768, makes the dimension invalid.
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof Dimension))
        {
            return false;
        }
        Dimension other = (Dimension) object;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode()
    {
        // For 1024x768 this gives 31*1024 + 768 = 32512. Swapped sides give 31*768 + 1024 = 24832,
        // so 768x1024 hashes differently.
        return 31 * width + height;
    }
}
