/*
 * Tests UnpackAPKAsset: copying an asset directory in the background, the failure path with its
 * out-of-space dialog, and finding the offset and length of raw entry bytes inside the APK and
 * inside a zip expansion file. Before each test an activity is set up, because
 * UnityPlayer.currentActivity hosts the dialog. After each test, Clear resets the shared unpack
 * state. The unpack finishes asynchronously, so its results are polled.
 */
package com.sollania.mfunity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sollania.cobraplugin.Activity;
import com.sollania.cobraplugin.ActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnpackAPKAssetTest
{
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Activity activity;

    @Before
    public void launch()
    {
        // Setup runs onCreate, whose UnityPlayer sets UnityPlayer.currentActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clear()
    {
        UnpackAPKAsset.Clear();
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // Polls every 50 ms at most 100 times, about 5 seconds. The final assert makes a timeout
        // fail the test instead of passing silently.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static byte[] readAt(File file, long offset, int length) throws Exception
    {
        byte[] bytes = new byte[length];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            in.seek(offset);
            // readFully throws if the file ends before length bytes are read.
            in.readFully(bytes);
        }
        return bytes;
    }

    @Test
    public void unpacksDirectoryThenClearsTheRun() throws Exception
    {
        File dest = temp.newFolder("out");
        // The two-argument call keeps the "unpack" folder under dest and copies every file, .meta
        // included.
        UnpackAPKAsset.UnpackDirectory("unpack", dest.getPath());
        waitUntil(UnpackAPKAsset::IsUnpacked);
        assertEquals("alpha\n", Files.readString(new File(dest, "unpack/a.bin").toPath()));
        assertEquals("bravo\n", Files.readString(new File(dest, "unpack/b.bin").toPath()));
        assertEquals("skip\n", Files.readString(new File(dest, "unpack/c.meta").toPath()));
        // After a run ends, SharedInstance returns to null, which lets the next call start a fresh
        // run.
        waitUntil(() -> UnpackAPKAsset.SharedInstance == null);

        File flat = temp.newFolder("flat");
        // With ".meta" and true, files land directly in flat without the "unpack" folder, and
        // .meta files are skipped.
        UnpackAPKAsset.UnpackDirectory("unpack", flat.getPath(), ".meta", true);
        waitUntil(() -> UnpackAPKAsset.SharedInstance == null);
        assertEquals("alpha\n", Files.readString(new File(flat, "a.bin").toPath()));
        assertEquals("bravo\n", Files.readString(new File(flat, "b.bin").toPath()));
        assertFalse(new File(flat, "c.meta").exists());
        assertFalse(new File(flat, "unpack/a.bin").exists());
    }

    @Test
    public void failedCopyMarksTheRunAndShowsOutOfSpaceDialog() throws Exception
    {
        File blocker = temp.newFile("blocker");
        // A regular file cannot hold a folder, so creating the destination fails and the copy
        // fails with it.
        UnpackAPKAsset.UnpackDirectory("unpack", new File(blocker, "out").getPath());
        // The run is captured at once, because SharedInstance may be cleared once the run ends.
        UnpackAPKAsset run = UnpackAPKAsset.SharedInstance;
        // IsDone is set even when the copy fails, while IsUnpacked stays false.
        waitUntil(() -> run.IsDone.get());
        assertFalse(UnpackAPKAsset.IsUnpacked());
        // The dialog is posted with runOnUiThread, so the main looper must run before it shows.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("out of storage space"));

        File freed = temp.newFolder("freed");
        // A failed run must not block a retry to a writable folder.
        UnpackAPKAsset.UnpackDirectory("unpack", freed.getPath());
        waitUntil(UnpackAPKAsset::IsUnpacked);
        assertEquals("alpha\n", Files.readString(new File(freed, "unpack/a.bin").toPath()));
    }

    @Test
    public void findsAssetsInsideTheApk() throws Exception
    {
        byte[] splash;
        try (InputStream in = activity.getAssets().open("splash.png"))
        {
            splash = in.readAllBytes();
        }
        long offset = UnpackAPKAsset.getFileOffsetInsideAPK("splash.png");
        long length = UnpackAPKAsset.getFileLengthInsideAPK("splash.png");
        assertEquals(splash.length, length);
        // The offset and length must select exactly the bytes AssetManager returns, which requires
        // the asset to be stored uncompressed in the archive.
        assertArrayEquals(splash, readAt(new File("target/cobraplugin.ap_"), offset, (int) length));
        // -3 marks an asset that is not in the APK, in both lookups.
        assertEquals(-3, UnpackAPKAsset.getFileOffsetInsideAPK("missing.png"));
        assertEquals(-3, UnpackAPKAsset.getFileLengthInsideAPK("missing.png"));
        assertTrue(UnpackAPKAsset.listAssetFiles("unpack"));
    }

    @Test
    public void findsStoredEntriesInsideAnExpansionFile() throws Exception
    {
        byte[] data = "stored data".getBytes(StandardCharsets.UTF_8);
        File obb = temp.newFile("main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            // putNextEntry without a method uses DEFLATED, so this entry is compressed.
            zip.putNextEntry(new ZipEntry("assets/packed.txt"));
            zip.write(data);
            ActivityTest.store(zip, "assets/stored.bin", data);
        }
        long offset = UnpackAPKAsset.getFileOffsetInsideOBB(obb.getPath(), "assets/stored.bin");
        assertArrayEquals(data, readAt(obb, offset, data.length));
        // A compressed entry gives -1 because its bytes cannot be read in place. A missing zip
        // gives -3.
        assertEquals(-1, UnpackAPKAsset.getFileOffsetInsideOBB(obb.getPath(), "assets/packed.txt"));
        assertEquals(-3, UnpackAPKAsset.getFileOffsetInsideOBB(new File(temp.getRoot(), "none.obb").getPath(), "assets/stored.bin"));
    }
}
