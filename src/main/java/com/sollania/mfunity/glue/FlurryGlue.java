/*
 * Bridges Unity calls to the Flurry analytics SDK: Init starts the agent, PrepareEventParams
 * collects key-value pairs per event name in a shared buffer, and LogEvent sends an event with its
 * buffered pairs. Init must run first.
 */
package com.sollania.mfunity.glue;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FlurryGlue implements FlurryAgentListener{
		
	static boolean IsSetup = false;
	static ConcurrentHashMap<String, HashMap<String, String> > ParamBuffer = new ConcurrentHashMap<String, HashMap<String, String>>();

	public static void Init(String key, int logLevel) 
    {
		new FlurryAgent.Builder()
			.withCaptureUncaughtExceptions (false) 
		    .withListener(new FlurryGlue())
		    .withLogEnabled(logLevel > 0)
		    .withLogLevel(ToAndroidLogLevel(logLevel))
		    .build(UnityPlayer.currentActivity, key);
		IsSetup = true;	
    }
	
	public static void LogEvent(String event)
	{
		if (event == null || event.length() == 0)
			return;
		if (!IsSetup)
		{
			// Logging before setup discards buffered parameters for every event, not just this
			// one.
			ParamBuffer.clear();
			return;
		}
		
		if (ParamBuffer.containsKey(event))
		{
			// remove both returns and drops the pairs, so the next log of this event starts empty.
			FlurryAgent.logEvent(event, ParamBuffer.remove(event));
		}
		else
		{
			FlurryAgent.logEvent(event);
		}		
	}
		
	public static void PrepareEventParams(String event, String key, String val)
	{
		if (key == null || key.length() == 0)
			return;
		
		// A null value is stored as an empty string.
		if (val == null)
			val = "";
		
		HashMap<String, String> map = null;
		if (ParamBuffer.containsKey(event))
		{
			map = ParamBuffer.get(event);
		}
		else
		{
			map = new HashMap<String, String>();
			ParamBuffer.put(event, map); 
		}
		
		
		map.put(key, val);
		
	}
	
	@Override
	public void onSessionStarted() {
		
		
	}
	
	private static int ToAndroidLogLevel(int loglevel)
	{
		// 1 gives error, 2 info, 3 verbose; any other level falls through to 0.
		switch (loglevel)
		{
		case 1:
			return Log.ERROR;
		case 2:
			return Log.INFO;
		case 3:
			return Log.VERBOSE;
		}
		
		return 0;
	}
	
}
