/*
 * Tests FileLogger, which writes lines to Logs/app.log under a root folder. Creating a new logger
 * keeps the previous run's log as app-prev.log and starts an empty app.log. Lines written after
 * Finish are dropped. When the root is a regular file, every call does nothing and none of them
 * throws.
 */
package com.sollania.mfunity.debug;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest
{
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writesAppLogAndKeepsThePreviousRun() throws Exception
    {
        File root = temp.getRoot();
        FileLogger first = new FileLogger(root);
        first.WriteLine("one");
        first.WriteLine("two");
        first.Flush();
        // Each WriteLine appends "\n", and Flush makes the lines visible in the file.
        assertEquals("one\ntwo\n", Files.readString(new File(root, "Logs/app.log").toPath()));
        assertEquals("one\ntwo\n", first.GetAppLog());
        first.Finish();
        first.WriteLine("dropped");
        first.Flush();

        FileLogger second = new FileLogger(root);
        assertEquals("one\ntwo\n", Files.readString(new File(root, "Logs/app-prev.log").toPath()));
        // The "dropped" line never reached the file, since the previous log holds only the two
        // lines.
        assertEquals("", second.GetAppLog());
    }

    @Test
    public void unwritableRootHasNoEffect() throws Exception
    {
        File root = temp.newFile("not-a-folder");
        FileLogger logger = new FileLogger(root);
        logger.WriteLine("line");
        logger.Flush();
        assertEquals("", logger.GetAppLog());
        logger.Finish();
        // A zero length shows nothing was written into the file that stood in for the root.
        assertEquals(0, root.length());
    }
}
