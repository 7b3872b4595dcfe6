/*
 * Tests FlurryGlue against the Flurry SDK through Robolectric shadows that record each event and
 * the API key on their way into the real SDK. An event is recorded as its name, followed by the
 * params map's toString when params are sent. Before each test an activity is set up and IsSetup
 * is reset, so each test must call Init itself.
 */
package com.sollania.mfunity.glue;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.sollania.cobraplugin.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FlurryGlueTest.RecordingAgent.class, FlurryGlueTest.RecordingBuilder.class})
public class FlurryGlueTest
{
    /** Records what reaches the real Flurry SDK, then hands it on. */
    @Implements(FlurryAgent.class)
    public static class RecordingAgent
    {
        /**
         * Static and shared across tests; launch clears it before each one.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String event)
        {
            // @Direct calls the real logEvent and bypasses this shadow, so the SDK still runs and
            // the call does not recurse into this method.
            return record(event, reflector(Agent.class).logEvent(event));
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params)
        {
            return record(event + params, reflector(Agent.class).logEvent(event, params));
        }

        static FlurryEventRecordStatus record(String event, FlurryEventRecordStatus status)
        {
            // The SDK must accept every event, so a rejected event fails the test here.
            assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, status);
            events.add(event);
            return status;
        }
    }

    @ForType(FlurryAgent.class)
    interface Agent
    {
        @Static @Direct FlurryEventRecordStatus logEvent(String event);
        @Static @Direct FlurryEventRecordStatus logEvent(String event, Map<String, String> params);
    }

    @Implements(FlurryAgent.Builder.class)
    public static class RecordingBuilder
    {
        static String apiKey;
        /**
         * The builder the shadowed build was called on, needed to forward the real call.
         */
        @RealObject FlurryAgent.Builder builder;

        @Implementation
        protected void build(Context context, String key)
        {
            apiKey = key;
            reflector(Builder.class, builder).build(context, key);
        }
    }

    @ForType(FlurryAgent.Builder.class)
    interface Builder
    {
        @Direct void build(Context context, String key);
    }

    @Before
    public void launch()
    {
        Robolectric.buildActivity(Activity.class).setup();
        RecordingAgent.events.clear();
        FlurryGlue.IsSetup = false;
    }

    @Test
    public void initStartsSessionAndPreparedParamsGoWithTheNextEventOnce()
    {
        FlurryGlue.Init("COBRATESTKEY", 0);
        assertEquals("COBRATESTKEY", RecordingBuilder.apiKey);
        assertTrue(FlurryAgent.isSessionActive());

        // Params prepared for "level" go only with the next "level" event, in the order they were
        // added. The null value is sent as an empty string.
        FlurryGlue.PrepareEventParams("level", "score", "10");
        FlurryGlue.PrepareEventParams("level", "name", null);
        FlurryGlue.LogEvent("level");
        // The second "level" carries no params, because the first one used them up.
        FlurryGlue.LogEvent("level");
        FlurryGlue.LogEvent("start");
        assertEquals(Arrays.asList("level{score=10, name=}", "level", "start"), RecordingAgent.events);
    }

    @Test
    public void emptyNamesAreIgnoredAndLogEventBeforeInitDropsEveryBufferedParam()
    {
        FlurryGlue.PrepareEventParams("a", "k", "v");
        FlurryGlue.PrepareEventParams("b", "k", "v");
        // A LogEvent before Init records nothing and drops the buffered params of every event,
        // which is why "b" later arrives without params.
        FlurryGlue.LogEvent("a");
        FlurryGlue.Init("COBRATESTKEY", 0);
        // An empty param name is ignored and an empty event name is never logged, so only "b" and
        // "c" arrive, both without params.
        FlurryGlue.PrepareEventParams("c", "", "v");
        FlurryGlue.LogEvent("");
        FlurryGlue.LogEvent("b");
        FlurryGlue.LogEvent("c");
        assertEquals(Arrays.asList("b", "c"), RecordingAgent.events);
    }
}
