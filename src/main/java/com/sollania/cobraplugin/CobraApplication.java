/*
 * Application subclass that writes a breadcrumb for every activity lifecycle event and every
 * memory-pressure event. Each event goes to the local logger and to the Crashlytics log, so crash
 * reports show the sequence that led up to a crash. The lifecycle listener is registered once in
 * onCreate, after the base class setup, and then covers all activities in the process. The memory
 * callbacks log only after the base handlers have run.
 */
package com.sollania.cobraplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.sollania.mfunity.util.UtilLogger;

import io.fabric.unity.android.FabricApplication;

public class CobraApplication extends FabricApplication
{
    /**
     * Static logger shared by onCreate, the lifecycle listener and the memory callbacks.
     */
    static UtilLogger Log = new UtilLogger(CobraApplication.class);

	@Override
	public void onCreate()
	{
        super.onCreate();

        // Each message carries the activity's class name, for example "onActivityResumed -
        // com.sollania.cobraplugin.Activity".
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle)
            {
                String message = "onActivityCreated - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                String message = "onActivityStarted - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                String message = "onActivityResumed - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                String message = "onActivityPaused - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                String message = "onActivityStopped - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
            {
                String message = "onActivitySaveInstanceState - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                String message = "onActivityDestroyed - " + activity.getClass().getName();
                Log.i(message);
                Crashlytics.log(message);
            }
        });

        // Logged after the listener is registered, so lifecycle messages for activities created
        // later follow this line.
        Log.i("onCreate");
        Crashlytics.log("onCreate");
	}

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // The level is the raw ComponentCallbacks2 value; for example, TRIM_MEMORY_UI_HIDDEN (20)
        // produces "onTrimMemory 20".
        String message = "onTrimMemory " + level;
        Log.i(message);
        Crashlytics.log(message);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Called when the whole system is low on memory, not just this process.
        Log.i("onLowMemory");
        Crashlytics.log("onLowMemory");
    }
}
