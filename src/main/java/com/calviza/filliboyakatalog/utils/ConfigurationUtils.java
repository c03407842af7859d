/*
 * Reads build properties of the running application from its ApplicationInfo.
 */
package com.calviza.filliboyakatalog.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about how the running application was built.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * @return True if the application was built debuggable, as development builds are
     */
    public static boolean isDevelopmentBuild(Context context) {
        // Only the debuggable bit of the flags is tested, so any other flags set alongside it have
        // no effect.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
