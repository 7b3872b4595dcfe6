// Stand-in for the Crashlytics crash-report service: what the app reports goes to the Android log
// under the tag Crashlytics instead of to a server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
    public static final String TAG = "Crashlytics";

    public static void log(String message)
    {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable)
    {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
