package com.sollania.cobraplugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
    @Test
    public void launchesFromManifestWithDeepLink() throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cobra://level/3"));
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(Activity.class.getName(), info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        assertTrue(activity.getApplication() instanceof CobraApplication);
        assertNotNull(activity.splashImageView.getParent());
        assertNotNull(activity.logoLayout.getParent());
        assertEquals("cobra://level/3", Activity.GetDeepLinkURL());
    }
}
