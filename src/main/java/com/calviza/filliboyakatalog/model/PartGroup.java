/*
 * Gives any item that holds parts a common way to expose them as one signaling map.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.signal.collection.SignalingMap;

/**
 * A content item that holds folio parts, keyed by part id.
 */
public interface PartGroup<T>
{
    SignalingMap<String, FolioPart<?>> getPartsMap();
}
