/*
 * Value type for a rendition size, normalized so that the same screen in either orientation gives
 * equal objects: TargetDimension(1024, 768) equals TargetDimension(768, 1024).
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.io.Serializable;

/**
 * The rendition size a folio or article was made for, kept free of orientation as a narrow and a
 * wide side: portrait is narrow x wide, landscape wide x narrow. Stored in the database as a
 * serialized value.
 */
public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final int narrowDimension;
    public final int wideDimension;

    /**
     * The two sides may come in either order; the smaller becomes the narrow side.
     */
    public TargetDimension(int width, int height)
    {
        // Equal sides give a square. The constructor does no check on zero or negative values.
        narrowDimension = Math.min(width, height);
        wideDimension = Math.max(width, height);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof TargetDimension))
        {
            return false;
        }
        TargetDimension other = (TargetDimension) object;
        // Compares the normalized sides, so the order of the constructor arguments never matters.
        return narrowDimension == other.narrowDimension && wideDimension == other.wideDimension;
    }

    @Override
    public int hashCode()
    {
        // The hash uses both sides in normalized order: 768 and 1024 give 31 * 768 + 1024 = 24832
        // for either argument order.
        return 31 * narrowDimension + wideDimension;
    }

    /**
     * The rendition as the server names it, wide side first: 1024 by 768 gives "1024x768".
     * SettingsService joins these for the server's targetDimension parameter.
     */
    @Override
    public String toString()
    {
        return wideDimension + "x" + narrowDimension;
    }
}
