package com.calviza.filliboyakatalog.persistence;

/**
 * An object whose state that is not stored (signals, locks, listeners) is set up after it is
 * built, whether new or loaded from the database.
 */
public interface PostConstruct {

    /**
     * Sets up what the object could not get from its constructor or its stored fields.
     */
    void postConstruct();

    /**
     * True while postConstruct has not run yet.
     */
    boolean shouldPostConstruct();
}
