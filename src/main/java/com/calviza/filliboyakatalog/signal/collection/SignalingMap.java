/*
 * A read-only view of a map plus add and remove signals that carry the affected values. It offers
 * HashMap queries and clone but no methods that change the map, so holders of this type can
 * observe the map but not modify it.
 */
package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {

    int size();

    boolean isEmpty();

    boolean containsKey(Object key);

    boolean containsValue(Object value);

    V get(Object key);

    Set<K> keySet();

    Collection<V> values();

    Set<Map.Entry<K, V>> entrySet();

    boolean equals(Object o);

    int hashCode();

    Signal<List<V>> getAddSignal();

    Signal<List<V>> getRemoveSignal();

    Map<K, V> clone();
}
