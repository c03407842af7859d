/*
 * Gives the wall-clock time in milliseconds since the epoch, as an injectable singleton that tests
 * can override.
 */
package com.calviza.filliboyakatalog.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The clock that time-dependent services read, so that it can be replaced.
 */
@Singleton
public class TimeUtils {

    @Inject
    public TimeUtils() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
