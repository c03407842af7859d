/*
 * Model of a link-opening action, which the reader builds from an openLink element with its uri
 * resolved against the article's folder.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Opens a link: navto: and goto: inside the reader, any other scheme outside it, after a
 * confirmation if one is requested.
 */
public class OpenLinkAction extends BaseOverlayAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient because Uri is not Serializable. It is written by hand below as its text, and a
     * null survives the round trip.
     */
    public transient Uri uri;
    public boolean requestConfirmation;

    public OpenLinkAction(Uri uri, boolean requestConfirmation)
    {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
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
