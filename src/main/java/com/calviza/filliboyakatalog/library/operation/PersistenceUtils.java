/*
 * Packs an operation's stored state into Base64 text made with Java serialization, and unpacks it.
 * Collections and maps of stored objects become lists of localStorageId strings. They are turned
 * back into objects by looking up each id through a Queryable, and ids that no longer resolve are
 * dropped. Collections written together share one stream and one string, while a map gets a string
 * of its own.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.util.Base64;

import com.calviza.filliboyakatalog.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the in-memory state of a stored operation into Base64 text for one of its columns, and
 * back. Collections of stored model objects (sections, folio parts) are written as the
 * localStorageIds of their elements and read back through a Queryable, so they come back as the
 * objects the application holds. Readers get an ObjectInputStream over the decoded text and read
 * in the order things were written.
 */
@Singleton
public class PersistenceUtils
{
    @Inject
    public PersistenceUtils()
    {
    }

    /**
     * @return object, Java-serialized and Base64-encoded; object may be null
     */
    public String writeObjectForPersistence(Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(bytes);
        objectStream.writeObject(object);
        // Closing flushes the object stream's buffer. Calling toByteArray before it could miss
        // bytes.
        objectStream.close();
        // Base64.DEFAULT breaks the text into lines, which Base64 decoding accepts.
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads an object written by writeObjectForPersistence. A class that cannot be found any more
     * is reported as an InvalidClassException.
     */
    public Object readPersistedObject(ObjectInputStream objectStream) throws IOException
    {
        try
        {
            return objectStream.readObject();
        }
        catch (ClassNotFoundException e)
        {
            // Callers then handle a vanished class as one more IOException.
            throw new InvalidClassException(e.getMessage());
        }
    }

    /**
     * Writes each collection, in list order, as the ids of its elements, which must be
     * {@link Content} objects.
     */
    public String writeObjectCollectionsForPersistence(List<Collection<?>> collections) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(bytes);
        for (Collection<?> collection : collections)
        {
            // Each collection is a separate object in the stream, written as an ArrayList of ids.
            // An empty collection still writes an empty list, which keeps the positions of the
            // collections after it.
            objectStream.writeObject(toIds(collection));
        }
        objectStream.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the next collection written by writeObjectCollectionsForPersistence and adds the
     * objects that queryable still finds to collection.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream objectStream, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException
    {
        for (String id : readIds(objectStream))
        {
            // An id that queryable no longer finds returns null and is skipped, so the result can
            // hold fewer objects than were written. Found objects are added to whatever collection
            // already holds.
            T object = queryable.queryForId(id);
            if (object != null)
            {
                collection.add(object);
            }
        }
    }

    /**
     * Writes a map of named lists of {@link Content} objects as the ids of the objects.
     */
    public <T> String writeObjectMapForPersistence(Map<String, ArrayList<T>> map) throws IOException
    {
        HashMap<String, ArrayList<String>> idMap = new HashMap<String, ArrayList<String>>();
        for (Map.Entry<String, ArrayList<T>> entry : map.entrySet())
        {
            idMap.put(entry.getKey(), toIds(entry.getValue()));
        }
        // The whole id map is one serialized object in its own Base64 string.
        return writeObjectForPersistence(idMap);
    }

    /**
     * Reads a map written by writeObjectMapForPersistence into map, with the objects that
     * queryable still finds.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream objectStream, Map<String, ArrayList<T>> map, Queryable<T> queryable) throws IOException, SQLException
    {
        @SuppressWarnings("unchecked")
        Map<String, ArrayList<String>> idMap = (Map<String, ArrayList<String>>) readPersistedObject(objectStream);
        for (Map.Entry<String, ArrayList<String>> entry : idMap.entrySet())
        {
            ArrayList<T> objects = new ArrayList<T>(entry.getValue().size());
            for (String id : entry.getValue())
            {
                T object = queryable.queryForId(id);
                if (object != null)
                {
                    objects.add(object);
                }
            }
            // An existing key in map is replaced, and keys found only in map are left as they are.
            // A list whose objects have all vanished is stored empty.
            map.put(entry.getKey(), objects);
        }
    }

    private ArrayList<String> toIds(Collection<?> collection)
    {
        ArrayList<String> ids = new ArrayList<String>(collection.size());
        for (Object object : collection)
        {
            // An element that is not a Content fails here with a ClassCastException, and nothing
            // is written.
            ids.add(((Content<?>) object).getLocalStorageId());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private List<String> readIds(ObjectInputStream objectStream) throws IOException
    {
        // Expects the next object in the stream to be an id list, as written by toIds.
        return (List<String>) readPersistedObject(objectStream);
    }
}
