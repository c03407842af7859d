/*
 * Model that the reader fills from a video element. Each flag comes from its attribute or is left
 * at the field default of false, and the uri is resolved against the article's folder.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A video: where it is, whether it starts on its own after a delay, whether it plays inside the
 * article or only full screen, whether the user may pause it and whether its controls show.
 */
public class VideoOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient because Uri is not Serializable. writeObject stores it as text after the default
     * fields, and readObject parses it back, null included.
     */
    public transient Uri uri;
    public boolean autoStart;
    /**
     * Milliseconds the overlay must be in view before it starts on its own.
     */
    public int autoStartDelay;
    /**
     * true: plays in the overlay's bounds on the page; false: plays full screen.
     */
    public boolean playInContext;
    public boolean allowPause;
    public boolean showControls;

    public VideoOverlay(String id)
    {
        super(id);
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
}
