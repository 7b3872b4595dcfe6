/*
 * Builds the path where the main expansion (OBB) file for the running app's package and version
 * code should sit under external storage, and checks whether that file exists.
 */
package com.sollania.mfunity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Info
{
	public static boolean HasMainOBB()
	{
		String path = GetOBBPath();
		// A failed package lookup makes GetOBBPath report the exception and return null, so
		// HasMainOBB returns false instead of throwing.
		return path != null && new File(path).exists();
	}

	/**
	 * The main expansion file, where Google Play puts it:
	 * &lt;external storage&gt;/Android/obb/&lt;package&gt;/main.&lt;versionCode&gt;.&lt;package&gt;.obb
	 */
	public static String GetOBBPath()
	{
		Activity activity = UnityPlayer.currentActivity;
		String packageName = activity.getPackageName();
		try
		{
			// The version code is part of the file name, so each app version looks for its own
			// expansion file.
			int versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
			return new File(obbDir, "main." + versionCode + "." + packageName + ".obb").getPath();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			MfCrashlytics.LogException(e);
			return null;
		}
	}
}
