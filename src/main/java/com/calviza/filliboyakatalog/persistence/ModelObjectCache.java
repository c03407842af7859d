/*
 * Is the identity map that ORMLite DAOs consult. One concurrent map per class holds objects by id,
 * and each class's map is created on first use by getCache. put stores a loaded object and then
 * injects and post-constructs it. remove, updateId and the clear methods keep the maps in step
 * with ORMLite's row changes.
 */
package com.calviza.filliboyakatalog.persistence;

import com.j256.ormlite.dao.ObjectCache;

import dagger.ObjectGraph;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The object cache of every model DAO. It keeps one instance per stored row, by class and id, so
 * that every query for a row returns the object the application already holds. An object that a
 * query loads from the database is injected from the application graph and post-constructed when
 * it is put here; silentPut only stores.
 */
@Singleton
public class ModelObjectCache implements ObjectCache
{
    /**
     * The outer map is keyed by model class; each inner map goes from row id to the single object
     * for that row.
     */
    private final ConcurrentMap<Class<?>, ConcurrentMap<Object, Object>> _caches = new ConcurrentHashMap<Class<?>, ConcurrentMap<Object, Object>>();

    /**
     * This graph injects objects that ORMLite instantiated through their no-arg constructors.
     */
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public ModelObjectCache()
    {
    }

    @Override
    public <T> void registerClass(Class<T> clazz)
    {
        // Registering only makes sure the class's map exists.
        getCache(clazz);
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id)
    {
        // An unregistered class yields null without creating a map.
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        @SuppressWarnings("unchecked")
        T result = cache == null ? null : (T) cache.get(id);
        return result;
    }

    /**
     * Called by ORMLite for each row a query loads and each row it creates. A loaded object is
     * stored first, so that lookups made while it is set up find it, then injected and
     * post-constructed; an object built by the application has been already.
     */
    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data)
    {
        silentPut(clazz, id, data);
        // shouldPostConstruct is false for an object that was already set up, so it is not
        // injected a second time.
        if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct())
        {
            _applicationGraph.inject(data);
            ((PostConstruct) data).postConstruct();
        }
    }

    /**
     * Stores data under id without setting it up; used by model objects to register themselves.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
    {
        getCache(clazz).put(id, data);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id)
    {
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        if (cache != null)
        {
            cache.remove(id);
        }
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId)
    {
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        if (cache == null)
        {
            return null;
        }
        // The object is moved from the old id to the new one. When nothing is stored under oldId,
        // nothing is added and null is returned.
        Object data = cache.remove(oldId);
        if (data != null)
        {
            cache.put(newId, data);
        }
        @SuppressWarnings("unchecked")
        T result = (T) data;
        return result;
    }

    @Override
    public <T> void clear(Class<T> clazz)
    {
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        if (cache != null)
        {
            cache.clear();
        }
    }

    @Override
    public void clearAll()
    {
        for (ConcurrentMap<Object, Object> cache : _caches.values())
        {
            cache.clear();
        }
    }

    @Override
    public <T> int size(Class<T> clazz)
    {
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        // An unregistered class counts as 0.
        return cache == null ? 0 : cache.size();
    }

    @Override
    public int sizeAll()
    {
        int size = 0;
        for (ConcurrentMap<Object, Object> cache : _caches.values())
        {
            // This sums the sizes of the per-class maps.
            size += cache.size();
        }
        return size;
    }

    private ConcurrentMap<Object, Object> getCache(Class<?> clazz)
    {
        ConcurrentMap<Object, Object> cache = _caches.get(clazz);
        if (cache == null)
        {
            // putIfAbsent followed by get makes racing threads end up with the same map; any map
            // that loses the race is discarded.
            _caches.putIfAbsent(clazz, new ConcurrentHashMap<Object, Object>());
            cache = _caches.get(clazz);
        }
        return cache;
    }
}
