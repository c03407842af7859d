/*
 * Model that the reader fills from a webview element. Absent attributes keep the initial values
 * below, and the uri is resolved against the article's folder.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A web view on the article showing a local or remote page. The defaults are those of the web
 * view itself.
 */
public class WebviewOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient because Uri is not Serializable. It is written by hand as its text after the
     * default fields and parsed back in readObject.
     */
    public transient Uri uri;
    public boolean scaleContentToFit = true;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean autoStart;
    /**
     * Milliseconds the overlay must be in view before it loads on its own.
     */
    public int autoStartDelay;

    public WebviewOverlay(String id)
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
