/*
 * Static logging helpers that send messages to Android's Log class at info, warn, error and wtf
 * levels, each gated by the category's enabled flag and tagged with the category's tag. The
 * verbose and debug overloads check the flag but write nothing. Messages are built with
 * createFormattedString, which formats with a fixed locale and turns formatting errors into text
 * instead of throwing. The toast overloads also log at warn level and show a long Toast using the
 * application context, and logStackTrace dumps every live thread's stack to standard output.
 */
package com.calviza.filliboyakatalog.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.calviza.filliboyakatalog.MainApplication;

import java.util.Locale;
import java.util.Map;

/**
 * A Simple wrapper around android's logging mechanism. Every log method takes a
 * log category enum that can be used for filtering in the Logcat Viewer.
 * <p>
 * The verbose and debug methods log nothing.
 */
public final class DpsLog
{
    /**
     * Private so the class is used only through its static methods.
     */
    private DpsLog()
    {
    }

    // ===========================================================================================
    // LOG LEVEL VERBOSE
    // ===========================================================================================

    public static void v(DpsLogCategory category, String format, Object... args)
    {
        if (category.isEnabled())
        {
        }
    }

    public static void v(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
        }
    }

    public static void v(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
        }
    }

    // ===========================================================================================
    // LOG LEVEL DEBUG
    // ===========================================================================================
    public static void d(DpsLogCategory category, String format, Object... args)
    {
        if (category.isEnabled())
        {
        }
    }

    public static void d(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
        }
    }

    public static void d(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
        }
    }

    // ===========================================================================================
    // LOG LEVEL INFO
    // ===========================================================================================
    public static void i(DpsLogCategory category, String format, Object... args)
    {
        // Formatting happens only after the enabled check, so disabled categories cost no
        // String.format work.
        if (category.isEnabled())
        {
            Log.i(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void i(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Log.i has no overload taking only a tag and a Throwable, so an empty message is
            // passed to still get the stack trace.
            Log.i(category.getTag(), "", throwable);
        }
    }

    public static void i(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.i(category.getTag(), createFormattedString(format, args), throwable);
        }
    }

    // ===========================================================================================
    // LOG LEVEL WARN
    // ===========================================================================================
    public static void w(DpsLogCategory category, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Unlike info and error, Log.w offers a tag and Throwable overload, so no empty
            // message is needed.
            Log.w(category.getTag(), throwable);
        }
    }

    public static void w(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.w(category.getTag(), createFormattedString(format, args), throwable);
        }
    }

    // ===========================================================================================
    // LOG LEVEL ERROR
    // ===========================================================================================
    public static void e(DpsLogCategory category, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Same empty-message workaround as the info level, since Log.e also lacks a tag and
            // Throwable overload.
            Log.e(category.getTag(), "", throwable);
        }
    }

    public static void e(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), createFormattedString(format, args), throwable);
        }
    }

    // ===========================================================================================
    // LOG LEVEL WTF
    // ===========================================================================================
    public static void wtf(DpsLogCategory category, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.wtf(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable)
    {
        if (category.isEnabled())
        {
            // Log.wtf accepts a Throwable without a message, like Log.w.
            Log.wtf(category.getTag(), throwable);
        }
    }

    public static void wtf(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        if (category.isEnabled())
        {
            Log.wtf(category.getTag(), createFormattedString(format, args), throwable);
        }
    }

    // ===========================================================================================
    // TOAST
    // ===========================================================================================
    public static void toast(DpsLogCategory category, Throwable throwable, String format, Object... args)
    {
        // Unlike the level methods, the toast overloads accept a null category and then do
        // nothing.
        if (category != null && category.isEnabled())
        {
            String str = null;
            // With a null format, str stays null, so string concatenation makes the Toast text,
            // for example, "null: java.io.IOException".
            if (format != null)
            {
                str = createFormattedString(format, args);
            }
            Log.w(category.getTag(), str, throwable);
            String throwableStr = (throwable != null ? throwable.toString() : "null");
            // Uses the application context, so it depends on MainApplication having stored one;
            // Toast.show must also be called on a thread with a Looper, normally the main thread.
            Toast.makeText(MainApplication.getAppContext(), str + ": " + throwableStr, Toast.LENGTH_LONG).show();
        }
    }

    public static void toast(DpsLogCategory category, Throwable throwable)
    {
        if (category != null && category.isEnabled())
        {
            Log.w(category.getTag(), throwable);
            // A null throwable is still passed to Log.w but produces no Toast.
            if (throwable != null)
            {
                Toast.makeText(MainApplication.getAppContext(), throwable.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void toast(DpsLogCategory category, String format, Object... args)
    {
        if (category != null && category.isEnabled())
        {
            String str = null;
            if (format != null)
            {
                str = createFormattedString(format, args);
            }
            Log.w(category.getTag(), str);
            // No Toast when format was null, since there is no text to show.
            if (str != null)
            {
                Toast.makeText(MainApplication.getAppContext(), str, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ===========================================================================================
    // HELPER
    // ===========================================================================================
    /**
     * Returns the formatted string passed in or catches an exception with the
     * format and args and returns a string with the exception details.
     */
    private static String createFormattedString(String pattern, Object... args)
    {
        try
        {
            // Locale.US keeps number formatting the same across device locales; for example,
            // "%.1f" with 2.5 gives "2.5" rather than "2,5" under a German locale.
            return String.format(Locale.US, pattern, args);
        }
        catch (Exception e)
        {
            // A mismatched pattern such as "%d" with a String argument throws
            // IllegalFormatConversionException, and its text is logged instead, so a bad log call
            // never crashes the caller. A null pattern ends up here too.
            return e.toString();
        }
    }

    // ===========================================================================================
    // STACK TRACE
    // ===========================================================================================
    /**
     * Prints the stack traces of all live threads to standard output.
     */
    public static void logStackTrace()
    {
        // getAllStackTraces returns a snapshot, so threads started afterwards are not printed.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();

        for (Thread thread : allStackTraces.keySet())
        {
            System.out.println("\n THREAD ID: " + thread.getId() + " NAME: " + thread.getName());
            // Each thread's stack array is looked up by key in the same snapshot map.
            for (StackTraceElement element : allStackTraces.get(thread))
            {
                System.out.println("\t" + element.toString());
            }
        }
    }

}
