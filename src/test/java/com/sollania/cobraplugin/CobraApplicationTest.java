/*
 * Checks that CobraApplication reports each activity lifecycle callback and both memory callbacks
 * both under its own log tag and through Crashlytics. One activity is driven from create to
 * destroy, and then the memory callbacks are called directly. Each tag's messages must then
 * contain the event name followed by " - " and the activity class name, plus "onTrimMemory 80" and
 * "onLowMemory".
 */
package com.sollania.cobraplugin;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CobraApplicationTest
{
    static List<String> messages(String tag)
    {
        // Keeps only the message text of every item logged under the tag, in logging order.
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            result.add(item.msg);
        return result;
    }

    @Test
    public void logsEveryLifecycleEventAndMemoryCallback()
    {
        Robolectric.buildActivity(Activity.class).setup().pause().saveInstanceState(new Bundle()).stop().destroy();
        CobraApplication application = (CobraApplication) RuntimeEnvironment.getApplication();
        // The level 80 must appear unchanged in the logged text.
        application.onTrimMemory(80);
        application.onLowMemory();

        String name = " - " + Activity.class.getName();
        for (String tag : new String[] {"CobraApplication", "Crashlytics"})
        {
            List<String> logged = messages(tag);
            for (String event : new String[] {"onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
                    "onActivitySaveInstanceState", "onActivityStopped", "onActivityDestroyed"})
                assertTrue(tag + " " + event, logged.contains(event + name));
            assertTrue(logged.contains("onTrimMemory 80"));
            assertTrue(logged.contains("onLowMemory"));
        }
    }
}
