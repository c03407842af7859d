/*
 * Models a displayable file of an article by its location and pixel size. Serialization writes the
 * location by hand, and equality also requires the same concrete subclass.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A file of an article that a view shows: where it is and its full size in pixels. The subclass
 * tells its kind (raster image, PDF page, HTML page).
 */
public abstract class Asset implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient because android.net.Uri is not Serializable. writeObject and readObject carry it
     * through SerializationHelper right after the default fields, and the two must keep that
     * order.
     */
    public transient Uri uri;
    public Dimension size;

    protected Asset(Uri uri, Dimension size)
    {
        this.uri = uri;
        this.size = size;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        SerializationHelper.writeUri(out, uri);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        uri = SerializationHelper.readUri(in);
    }

    /**
     * Assets are equal when they are of the same kind and have the same location and size.
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        // getClass rather than instanceof, so an HtmlAsset never equals another subclass's asset
        // with the same uri and size.
        if (object == null || object.getClass() != getClass())
        {
            return false;
        }
        Asset other = (Asset) object;
        return (uri == null ? other.uri == null : uri.equals(other.uri))
                && (size == null ? other.size == null : size.equals(other.size));
    }

    @Override
    public int hashCode()
    {
        // Null parts count as 0; for example, a null uri with size 2x3 gives 0 + (31*2 + 3) = 65.
        return 31 * (uri == null ? 0 : uri.hashCode()) + (size == null ? 0 : size.hashCode());
    }
}
