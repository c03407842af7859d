/*
 * Opens named shared preferences files through the application Context that it is given at
 * injection, as one instance for the whole graph.
 */
package com.calviza.filliboyakatalog.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the application's shared preferences files by name, so that the services that keep
 * state in them do not need a Context of their own.
 */
@Singleton
public class SharedPreferencesFactory {

    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context;
    }

    /**
     * @param name The preferences file, such as "EntitlementPrefs"
     * @param mode The Context.MODE_* flags, normally Context.MODE_PRIVATE (0)
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Android returns the same SharedPreferences object for a given name within the process,
        // so callers that ask twice share one in-memory copy.
        return _context.getSharedPreferences(name, mode);
    }
}
