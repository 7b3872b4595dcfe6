/*
 * Forwards log messages and non-fatal exceptions unchanged to Crashlytics, one static call each.
 */
package com.sollania.mfunity;

import com.crashlytics.android.Crashlytics;

public class MfCrashlytics
{
	public static void Log(String message)
	{
		Crashlytics.log(message);
	}

	public static void LogException(Exception exception)
	{
		Crashlytics.logException(exception);
	}
}
