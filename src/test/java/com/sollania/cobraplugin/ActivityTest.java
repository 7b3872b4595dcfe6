/*
 * Robolectric tests for the plugin's launch activity on a 360x640dp xhdpi screen, which is
 * 720x1280 pixels. launch resolves a deep-link intent through the manifest and fully sets up the
 * activity. launchWithObb first writes a zip at the path Info.GetOBBPath computes, so that setup
 * reads splash images from it, and then deletes the zip. The tests cover the stored deep-link URL,
 * the logo layout, splash removal, the startup clock, the screen size and the test crash report.
 */
package com.sollania.cobraplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollania.mfunity.Info;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityTest
{
    static Activity launch(String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Checking the resolved class proves the manifest routes this link to the activity, not
        // merely that the activity can be built directly.
        assertEquals(Activity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    static ImageView logo(Activity activity)
    {
        // The logo image is expected to be the first child of logoLayout.
        return (ImageView) activity.logoLayout.getChildAt(0);
    }

    @Test
    public void launchesFromManifestWithDeepLink()
    {
        Activity activity = launch("cobra://level/3");
        assertTrue(activity.getApplication() instanceof CobraApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(activity.splashImageView.getParent());
        assertNotNull(activity.logoLayout.getParent());
        assertEquals("cobra://level/3", Activity.GetDeepLinkURL());

        // A later launch with an https link must leave the stored URL as the first cobra link.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"))).setup();
        assertEquals("cobra://level/3", Activity.GetDeepLinkURL());
    }

    @Test
    public void logoIsCentredAtHalfScreenWidthKeepingItsAspectRatio()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo(launch("cobra://")).getLayoutParams();
        // 360 px is half of the 720 px screen width. The expected height of 180 means the default
        // logo is twice as wide as it is tall.
        assertEquals(360, params.width);
        assertEquals(180, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }

    /**
     * Lets each test write its own zip entries; write may throw, so lambdas can call storePng
     * directly.
     */
    interface ObbContent
    {
        void write(ZipOutputStream zip) throws Exception;
    }

    static Activity launchWithObb(ObbContent content) throws Exception
    {
        // GetOBBPath reads UnityPlayer.currentActivity, which is only set in onCreate. An activity
        // is built without setup so it can supply the package name and package manager early.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        File obb = new File(Info.GetOBBPath());
        // Creates the Android/obb/<package> folders, which the zip cannot be written into until
        // they exist.
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            content.write(zip);
        }
        Activity activity = launch("cobra://");
        // The activity has already read the images during setup. Deleting the file keeps later
        // launches in the same test free of an expansion file.
        obb.delete();
        return activity;
    }

    @Test
    public void splashImagesComeFromTheMainExpansionFile() throws Exception
    {
        Activity activity = launchWithObb(zip -> {
            storePng(zip, "assets/splash.png", 30, 50);
            storePng(zip, "assets/splashlogo.png", 300, 100);
        });
        // A 30 px intrinsic width means the decoded 30x50 splash image is used at its own pixel
        // size.
        assertEquals(30, activity.splashImageView.getDrawable().getIntrinsicWidth());
        // The 300x100 logo is scaled to 360 px, half the screen width, so its height is 360 * 100
        // / 300 = 120.
        assertEquals(120, logo(activity).getLayoutParams().height);
    }

    static void storePng(ZipOutputStream zip, String name, int width, int height) throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap's width and height are the dimensions the activity later reads back. PNG is
        // lossless, so the quality value of 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        store(zip, name, png.toByteArray());
    }

    public static void store(ZipOutputStream zip, String name, byte[] bytes) throws Exception
    {
        ZipEntry entry = new ZipEntry(name);
        // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, or it
        // throws. Stored data stays uncompressed, so it can be read in place at a fixed offset.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
    }

    @Test
    public void hideSplashImageFadesOutTheLogoThenRemovesBothViews()
    {
        Activity activity = launch("cobra://");
        ImageView splash = activity.splashImageView;
        RelativeLayout logoLayout = activity.logoLayout;
        // The call only starts an alpha fade on the logo. Both views stay attached until the main
        // looper runs the queued work.
        Activity.HideSplashImage();
        assertTrue(logoLayout.getAnimation() instanceof AlphaAnimation);
        assertNotNull(splash.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash.getParent());
        assertNull(logoLayout.getParent());

        // With both views already gone, a second call must start no new animation.
        Activity.HideSplashImage();
        assertNull(logoLayout.getAnimation());
    }

    @Test
    public void hideSplashImageRemovesWhicheverImageLoaded() throws Exception
    {
        // Each pass writes only one of the two images, so hiding must handle whichever view the
        // activity created and then null both fields.
        for (String image : new String[] {"assets/splash.png", "assets/splashlogo.png"})
        {
            Activity activity = launchWithObb(zip -> storePng(zip, image, 300, 100));
            View shown = activity.splashImageView != null ? activity.splashImageView : activity.logoLayout;
            assertNotNull(shown.getParent());
            Activity.HideSplashImage();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shown.getParent());
            assertNull(activity.splashImageView);
            assertNull(activity.logoLayout);
        }
    }

    @Test
    public void timeScreenSizeAndTestCrash() throws Exception
    {
        Activity activity = launch("cobra://");
        float launched = Activity.GetTimeSinceStartup();
        Thread.sleep(500);
        float elapsed = Activity.GetTimeSinceStartup() - launched;
        // The value is measured in seconds: it is under 5 just after launch, and a 500 ms sleep
        // must read as 0.45 to 2.
        assertTrue(launched >= 0 && launched < 5);
        assertTrue(elapsed > 0.45f && elapsed < 2);
        // At xhdpi, 1 dp equals 2 px, so 360 dp is 720 px and 640 dp is 1280 px.
        assertEquals(720, activity.getScreenWidth());
        assertEquals(1280, activity.getScreenHeight());

        // The test crash must arrive as a non-fatal error report with its message, and the
        // activity must keep running.
        Activity.crashApp();
        List<ShadowLog.LogItem> reported = ShadowLog.getLogsForTag("Crashlytics");
        // The last item under the tag is the most recent report.
        ShadowLog.LogItem last = reported.get(reported.size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertEquals("Crashlytics test", last.throwable.getMessage());
        assertFalse(activity.isFinishing());
    }
}
