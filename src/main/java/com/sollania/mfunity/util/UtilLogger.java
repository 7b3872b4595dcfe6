/*
 * Wraps android.util.Log with one fixed tag, formatting each message with String.format before
 * writing it at info, warn, debug or error level, optionally with an exception's stack trace.
 */
package com.sollania.mfunity.util;

import android.util.Log;

public class UtilLogger {

    /**
     * Because this constant is false, both d overloads log nothing and never format their
     * arguments.
     */
    public static final boolean DEBUG_MODE = false;

    private final String tag;

    public UtilLogger(String tag) {
        this.tag = tag;
    }

    public UtilLogger(Class<?> subjectClass) {
        // For this class the tag would be "UtilLogger".
        this.tag = subjectClass.getSimpleName();
    }

    /**
     * String.format throws IllegalFormatException when arguments don't match placeholders, such as
     * "%d" given a String.
     */
    public void i(String lineFormat, Object... args) {
        Log.i(tag, String.format(lineFormat, args));
    }

    public void i(Exception ex, String lineFormat, Object... args) {
        Log.i(tag, String.format(lineFormat, args), ex);
    }

    public void w(Exception ex, String lineFormat, Object... args) {
        Log.w(tag, String.format(lineFormat, args), ex);
    }

    public void w(String lineFormat, Object... args) {
        Log.w(tag, String.format(lineFormat, args));
    }

    public void d(String lineFormat, Object... args) {
        if (DEBUG_MODE) {
            Log.d(tag, String.format(lineFormat, args));
        }
    }

    public void d(Exception ex, String lineFormat, Object... args) {
        if (DEBUG_MODE) {
            Log.d(tag, String.format(lineFormat, args), ex);
        }
    }

    public void e(String lineFormat, Object... args) {
        Log.e(tag, String.format(lineFormat, args));
    }

    public void e(Exception ex, String lineFormat, Object... args) {
        Log.e(tag, String.format(lineFormat, args), ex);
    }

    public void e(Exception ex) {
        Log.e(tag, ex.getMessage(), ex);
    }
}
