/*
 * Base of every overlay kind. It carries the id, the bounds for each orientation in content
 * coordinates, and an accessibility description. Rect is not Serializable, so both bounds are
 * transient and are written by SerializationHelper after the default fields, portrait first;
 * readObject restores them in that same order. Each subclass writes only its own extra fields,
 * because Java serialization calls each class's private writeObject in turn.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An interactive element on an article's tiles. The subclass tells its kind. Overlays keep the
 * identity of the object for equality: the views and view models keep state per overlay object.
 */
public abstract class Overlay implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The overlay's id in its article; actions name their target overlay by it.
     */
    public final String id;
    /**
     * Where the overlay lies in the article's content in each orientation, in pixels; null when the
     * overlay is not shown in that orientation.
     */
    public transient Rect portraitBounds;
    public transient Rect landscapeBounds;
    /**
     * Content description of the overlay's view, for accessibility and UI automation; may be null.
     */
    public String contentDescriptionForAutomation;

    protected Overlay(String id)
    {
        // The reader passes the id attribute as it is, so the id is null for an overlay element
        // that has none.
        this.id = id;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        SerializationHelper.writeRect(out, portraitBounds);
        SerializationHelper.writeRect(out, landscapeBounds);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        portraitBounds = SerializationHelper.readRect(in);
        landscapeBounds = SerializationHelper.readRect(in);
    }
}
