/*
 * Tests LogcatHelper. getLastLogLine must return the app's most recent line as level/tag: message.
 * getLogcatProcess must stream lines, including ones logged before it started, until it is
 * destroyed. Each marker contains System.nanoTime, so lines left over from earlier runs cannot
 * match.
 */
package com.sollania.mfunity.logcat;

import static org.junit.Assert.*;

import com.sollania.mfunity.util.UtilLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogcatHelperTest
{
    /**
     * The expected "I/LogcatHelperTest" prefix shows the tag is the simple class name.
     */
    static final UtilLogger Log = new UtilLogger(LogcatHelperTest.class);

    @Test
    public void lastLogLineIsTheLastLineTheAppLogged()
    {
        String marker = "last line " + System.nanoTime();
        Log.i(marker);
        assertEquals("I/LogcatHelperTest: " + marker, LogcatHelper.getLastLogLine());
    }

    static boolean readUntil(BufferedReader reader, String marker) throws Exception
    {
        // readLine blocks, so reading runs on another thread. get waits at most 10 seconds, and a
        // marker that never appears fails with a timeout instead of hanging.
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                for (String line; (line = reader.readLine()) != null; )
                    if (line.endsWith(marker))
                        return true;
                return false;
            }
            catch (Exception e)
            {
                // A read error counts as the marker not being found.
                return false;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void logcatProcessStreamsNewLinesUntilDestroyed() throws Exception
    {
        String before = "before " + System.nanoTime();
        Log.i(before);
        Process process = LogcatHelper.getLogcatProcess();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Finding a line logged before the process started shows the stream includes earlier log
        // lines.
        assertTrue(readUntil(reader, before));
        String after = "after " + System.nanoTime();
        Log.i(after);
        assertTrue(readUntil(reader, after));
        assertTrue(process.isAlive());
        process.destroy();
        // waitFor returns true only if the destroyed process exits within 5 seconds.
        assertTrue(process.waitFor(5, TimeUnit.SECONDS));
    }
}
