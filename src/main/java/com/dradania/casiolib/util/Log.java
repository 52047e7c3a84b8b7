/*
 * Forwards debug and warning lines to android.util.Log, turning the tag into its enum name; a null
 * tag throws NullPointerException before anything is logged.
 */
package com.dradania.casiolib.util;

/**
 * Library log output. Wraps {@link android.util.Log}, with the {@link Log$Tag} name as the logcat
 * tag. Every build logs.
 */
public final class Log {

    private Log() {
    }

    public static void d(Log$Tag tag, String msg) {
        android.util.Log.d(tag.name(), msg);
    }

    public static void w(Log$Tag tag, String msg) {
        android.util.Log.w(tag.name(), msg);
    }

    public static void w(Log$Tag tag, String msg, Throwable tr) {
        android.util.Log.w(tag.name(), msg, tr);
    }
}
