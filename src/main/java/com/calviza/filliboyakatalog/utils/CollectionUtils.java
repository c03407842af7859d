/*
 * Converts Android collection types into java.util collections.
 */
package com.calviza.filliboyakatalog.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new set that holds the values of the sparse array.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray) {
        // Keys are dropped, and equal values stored under different keys become one element.
        // Iteration order is the HashSet's, not the array's.
        Set<T> result = new HashSet<T>();
        for (int i = 0; i < sparseArray.size(); i++) {
            result.add(sparseArray.valueAt(i));
        }
        return result;
    }
}
