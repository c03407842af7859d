/*
 * Holds one tile of an article rendition and makes it Serializable despite its Rect. The reader
 * creates a tile for each page and sets its content and optional browse thumbnail. It assigns
 * index and bounds only once every page of the orientation is known. It then appends each
 * top-level overlay whose bounds reach the tile. Equality covers every field, while the hash
 * leaves out the overlay list.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page-sized piece of an article in one orientation: its place in the article, its content
 * asset, an optional low-resolution thumbnail shown while the content loads, and the overlays
 * that lie on it. An overlay that spans several tiles is listed in each of them. Tiles and all
 * they hold are Serializable, as the article descriptors that carry them are.
 */
public class Tile implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Position of the tile in its article's tile list, from 0.
     */
    public int index;
    /**
     * Where the tile lies in the article's content, in pixels.
     */
    public transient Rect bounds;
    /**
     * The reader sets this for every tile; its size gives the tile's width and height when the
     * tile is placed.
     */
    public Asset content;
    /**
     * Null when the page has no thumbnail element.
     */
    public Asset browseThumbnail;
    /**
     * Shared with other tiles: an overlay that reaches two tiles is the same object in both lists.
     */
    public List<Overlay> overlays = new ArrayList<Overlay>();

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // defaultWriteObject writes index and the Serializable fields. The bounds follow as a flag
        // and four ints, and readObject must take them back in this same order.
        out.defaultWriteObject();
        SerializationHelper.writeRect(out, bounds);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        bounds = SerializationHelper.readRect(in);
    }

    /**
     * Tiles are equal when all their fields are equal; overlays compare as the same objects.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof Tile))
        {
            return false;
        }
        Tile other = (Tile) object;
        // A null field equals only a null field. Bounds compare by Rect values, and the overlay
        // lists compare element by element, in order.
        return index == other.index
                && equal(bounds, other.bounds)
                && equal(content, other.content)
                && equal(browseThumbnail, other.browseThumbnail)
                && equal(overlays, other.overlays);
    }

    @Override
    public int hashCode()
    {
        // The overlay list is left out. Appending overlays therefore does not change the hash, and
        // equal tiles still hash alike because every hashed field takes part in equals.
        int result = index;
        result = 31 * result + (bounds == null ? 0 : bounds.hashCode());
        result = 31 * result + (content == null ? 0 : content.hashCode());
        result = 31 * result + (browseThumbnail == null ? 0 : browseThumbnail.hashCode());
        return result;
    }

    private static boolean equal(Object one, Object two)
    {
        // Two nulls are equal; a null and a value are not.
        return one == null ? two == null : one.equals(two);
    }
}
