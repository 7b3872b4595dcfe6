// Stand-in for the Unity engine's player view: it renders nothing, and only records the activity
// that hosts it, as the engine does, so that the plugin's static glue methods can reach it.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }
}
