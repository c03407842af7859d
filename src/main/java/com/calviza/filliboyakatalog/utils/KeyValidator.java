package com.calviza.filliboyakatalog.utils;

/**
 * This class represents a class that can validate {@code Keys}
 */
public interface KeyValidator{

    /**
     * This method checks if key of a distinct type can be modified by instances of this class
     * @param key the key to check
     * @return True if it can be modified by this instance. False otherwise, because this
     * instance has no access to the right to modify it.
     */
    public boolean validateKey(ModificationKey key);
}
