/*
 * Pairs of static write and read methods that the model's private writeObject and readObject call
 * after their default fields. Each read must mirror its write exactly.
 */
package com.calviza.filliboyakatalog.foliomodel;

import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads the Android values that the model holds and that are not Serializable
 * themselves: a Uri as its text, a Rect as its four sides. Either may be null.
 */
final class SerializationHelper
{
    private SerializationHelper() {}

    static void writeUri(ObjectOutputStream out, Uri uri) throws IOException
    {
        // Written as a String object or null, so readUri's cast holds and a null Uri reads back as
        // null.
        out.writeObject(uri != null ? uri.toString() : null);
    }

    static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String text = (String) in.readObject();
        return text != null ? Uri.parse(text) : null;
    }

    static void writeRect(ObjectOutputStream out, Rect rect) throws IOException
    {
        // A leading flag marks presence: Rect(10, 20, 110, 70) is written as true, 10, 20, 110,
        // 70, and null as a lone false.
        out.writeBoolean(rect != null);
        if (rect != null)
        {
            out.writeInt(rect.left);
            out.writeInt(rect.top);
            out.writeInt(rect.right);
            out.writeInt(rect.bottom);
        }
    }

    static Rect readRect(ObjectInputStream in) throws IOException
    {
        // Must take exactly what writeRect wrote: the flag first, then left, top, right, bottom.
        if (!in.readBoolean())
        {
            return null;
        }
        int left = in.readInt();
        int top = in.readInt();
        int right = in.readInt();
        int bottom = in.readInt();
        return new Rect(left, top, right, bottom);
    }
}
