package com.sollania.mfunity;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BaseActivity extends UnityPlayerActivity
{
	/**
	 * Safe to call from any thread: the dialog is shown on the UI thread of the current activity.
	 */
	public static void showOutOfSpaceDialog()
	{
		final android.app.Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setTitle("Out of storage space")
					.setMessage("The device is out of storage space. Please free some space and try again.")
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}
}
