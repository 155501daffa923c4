// Stand-in for the maker's core library (com.syrenor.libs.core), which no registry serves.
package com.syrenor.libs.core;

import android.util.Log;

/**
 * Logs through android.util.Log under the simple class name of the tag object (or of the Class
 * given). Debug lines are written only while enabled; warnings always.
 */
public class Logger {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object tag, String format, Object... args) {
        if (enabled) {
            Log.d(tagOf(tag), args.length == 0 ? format : String.format(format, args));
        }
    }

    public static void warn(Object tag, String message) {
        Log.w(tagOf(tag), message);
    }

    public static void warn(Object tag, Throwable throwable) {
        Log.w(tagOf(tag), throwable);
    }

    public static void warn(Object tag, String message, Throwable throwable) {
        Log.w(tagOf(tag), message, throwable);
    }

    private static String tagOf(Object tag) {
        if (tag == null) {
            return "Logger";
        }
        return tag instanceof Class ? ((Class<?>) tag).getSimpleName() : tag.getClass().getSimpleName();
    }
}
