/*
 * Describes a tappable link overlay and serializes its three URIs by hand.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A link area: tapping it opens its URI (navto:, goto: or an outside link), after a confirmation
 * if one is requested. Optional images show its up and down states.
 */
public class HyperlinkOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    /**
     * All three URIs are transient and are written after the default fields in the order uri,
     * upStateAssetUri, downStateAssetUri. readObject must read them back in exactly that order, or
     * values land in the wrong fields.
     */
    public transient Uri uri;
    public boolean requestNavigationConfirmation;
    public transient Uri upStateAssetUri;
    public transient Uri downStateAssetUri;

    public HyperlinkOverlay(String id)
    {
        super(id);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        SerializationHelper.writeUri(out, uri);
        SerializationHelper.writeUri(out, upStateAssetUri);
        SerializationHelper.writeUri(out, downStateAssetUri);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        uri = SerializationHelper.readUri(in);
        upStateAssetUri = SerializationHelper.readUri(in);
        downStateAssetUri = SerializationHelper.readUri(in);
    }
}
