package com.sollania.cobraplugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.crashlytics.android.Crashlytics;
import com.sollania.mfunity.BaseActivity;
import com.sollania.mfunity.Info;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;

public class Activity extends BaseActivity
{
	/**
	 * Full-screen splash view; null before creation, when its image failed to load, or after
	 * removal.
	 */
	ImageView 	splashImageView;
	/**
	 * Full-screen container that centers the logo; null in the same cases as the splash.
	 */
	RelativeLayout logoLayout;						
	/**
	 * Time in milliseconds at which the logo fade-in was started.
	 */
	long		splashImageStart = 0;
	
	/**
	 * Static, so it is shared by every instance in the process; it stays null until a launch
	 * carries matching data.
	 */
	static String deepLinkURL;
	
	static boolean showingNativeDialog = false;

    /**
     * Wall-clock milliseconds at the most recent onCreate, used as the base for
     * GetTimeSinceStartup.
     */
    static long startTime;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Taken before super.onCreate, so the elapsed time also covers the base class setup.
        startTime = System.currentTimeMillis();

		super.onCreate(savedInstanceState);
        
        Crashlytics.log("Activity - onCreate");
		// addContentView stacks views over content that is already set, so the splash goes first
		// and the logo is added above it.
		createAndShowSplashImageView();
        Uri data = getIntent().getData();
		if (data != null)
		{
			String uriString = data.toString();
			// A substring test, so the scheme may appear anywhere in the URI; other data leaves
			// any earlier deep link in place.
			if (uriString.contains("cobra://"))
			{
				deepLinkURL = uriString;
			}
		}
	}

    private void createAndShowSplashImageView()
    {
        Crashlytics.log("Activity - createAndShowSplashImageView");
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	// While a splash is showing, a repeated call does nothing.
    	if(splashImageView==null)
    	{
    		splashImageView = createSplashImage();
    		if(splashImageView!=null) 
    			addContentView(splashImageView, layoutParams);
    		
    		logoLayout = createLogoLayout();
    		if(logoLayout!=null)
    			addContentView(logoLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	}
    }
    
    private ImageView createSplashImage()
	{
		ImageView result = new ImageView(this);
		result.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try 
        {
            InputStream ims = null;
            if (Info.HasMainOBB())
            {
            	ZipResourceFile expansionFile = new ZipResourceFile(Info.GetOBBPath());
            	ims = expansionFile.getInputStream("assets/splash.png");
            }
            else
            {
            	ims = getAssets().open("splash.png");
            }
            Drawable d = Drawable.createFromStream(ims, null);
            result.setImageDrawable(d);
            ims.close();
        }
        catch(Exception ex)
        {
        	Crashlytics.logException(ex);
            return null;
        }
		
		return result;
	}
    
    private RelativeLayout createLogoLayout()
	{
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		int imageWidth = 0;
		int imageHeight = 0;

		try {
			Bitmap bitmap = null;
			InputStream ims = null;
			if (Info.HasMainOBB())
			{
            	ZipResourceFile expansionFile = new ZipResourceFile(Info.GetOBBPath());
            	ims = expansionFile.getInputStream("assets/splashlogo.png");
			}
			else
			{
				ims = getAssets().open("splashlogo.png");
			}

			// decodeStream returns null for undecodable data; the getWidth call below then throws,
			// which the catch turns into a null layout.
			bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			iv.setImageBitmap(bitmap);
        } 
        catch(Exception ex)
        {
        	Crashlytics.logException(ex);
            return null;
        }

		// The logo spans half the screen width, and its height keeps the image's aspect ratio: a
		// 1080 px screen and a 400x200 image give 540x270.
		int scaledWidth = getScreenWidth() / 2;
		int scaledHeight = (imageHeight * scaledWidth) / imageWidth;

		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(params);
		layout.addView(iv);

		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(fadeInOutDuration);
		iv.startAnimation(anim);

		splashImageStart = System.currentTimeMillis();

		return layout;
	}

	/**
	 * Milliseconds used for both the fade-in and the fade-out.
	 */
	static long fadeInOutDuration = 2500;
	
	/**
	 * Called statically, so UnityPlayer.currentActivity must be an instance of this class. The
	 * work is posted to the UI thread, and the views are removed only after the logo fade-out
	 * ends (the splash fades when there is no logo).
	 */
	public static void HideSplashImage()
	{
        Crashlytics.log("Activity - HideSplashImage");
		final Activity activity = (Activity)UnityPlayer.currentActivity;
		
		long currentTime = System.currentTimeMillis();
		
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// After a removal both are null, so a repeated call does nothing.
				if (activity.splashImageView != null || activity.logoLayout != null)
				{
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setInterpolator(new LinearInterpolator());
					anim.setDuration(fadeInOutDuration);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationEnd(Animation animation)
						{
							activity.RemoveSplashImageFromView();
						}						
					});
					
					(activity.logoLayout != null ? activity.logoLayout : activity.splashImageView).startAnimation(anim);
				}
			}
		});
	}
	
	public static String GetDeepLinkURL()
	{
		return deepLinkURL;
	}

	private void RemoveSplashImageFromView()
	{
		// Either view is missing when its image failed to load.
		if(splashImageView!=null)
		{
			splashImageView.setVisibility(View.GONE);
			((ViewGroup)splashImageView.getParent()).removeView(splashImageView);
			// Clearing the field lets createAndShowSplashImageView build a fresh splash if it is
			// called again.
			splashImageView = null;
		}
		if(logoLayout!=null)
		{
			logoLayout.setVisibility(View.GONE);
			((ViewGroup)logoLayout.getParent()).removeView(logoLayout);
			logoLayout = null;
		}
	}
	
	/**
	 * Cached screen size in pixels; 0 means not yet measured, and getScreenDimensions fills in
	 * both values together.
	 */
	int gScreenWidth = 0;
	int gScreenHeight = 0;
	
	public int getScreenWidth()
	{
		if (gScreenWidth == 0)
			getScreenDimensions();
		return gScreenWidth;
	}

	public int getScreenHeight()
	{
		if (gScreenHeight == 0)
			getScreenDimensions();
		return gScreenHeight;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(17)
	private void getScreenDimensions()
	{
		int width = 0;
		int height = 0;
		int orientation = this.getResources().getConfiguration().orientation;
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Below API 13 only the deprecated getWidth and getHeight exist. From API 17, getRealSize
		// includes system decoration such as the navigation bar. In between, getSize excludes it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			width = display.getWidth();
			height = display.getHeight();
		}
		else
		{
			Point size = new Point();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				display.getRealSize(size);
				width = size.x;
				height = size.y;
			}
			else
			{
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
		}
		gScreenWidth = width;
		gScreenHeight = height;
	}

	/**
	 * The exception never escapes: it is caught at once and reported as a non-fatal event, and the
	 * app keeps running.
	 */
	public static void crashApp()
	{
		try
		{
			throw new RuntimeException("Crashlytics test");
		}
		catch(Exception exception)
		{
			Crashlytics.logException(exception);
		}
	}

    /**
     * Returns seconds since the last onCreate, for example 1500 ms elapsed gives 1.5. Before any
     * onCreate, startTime is 0, so the result counts from the Unix epoch.
     */
    public static float GetTimeSinceStartup()
    {
        return (float)(System.currentTimeMillis() - startTime) / 1000F;
    }
}
