package com.sollania.mfunity;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.sollania.mfunity.util.UtilLogger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unpacks directories packaged in APK into our temp or app_data location. 
 *
 */
public class UnpackAPKAsset
{
	/**
	 * Created lazily by UnpackDirectory and getFileLengthInsideAPK, replaced by UnpackDirectory once
	 * its runs have finished, and set back to null by Clear. While it is null, IsUnpacked reports true.
	 */
	static UnpackAPKAsset SharedInstance = null;

	private static final UtilLogger Log = new UtilLogger(UnpackAPKAsset.class);

	public UnpackAPKAsset()
	{
		super();
		AssetManager = UnityPlayer.currentActivity.getAssets();
		IsDone = new AtomicBoolean(false);      
		FoundProblem = new AtomicBoolean(false);     
	}
	
	final AssetManager AssetManager;
	final AtomicBoolean IsDone;    
    final AtomicBoolean FoundProblem;
    int Running = 0;
	
	public static void UnpackDirectory(String srcdir,String destdir)
	{
	    UnpackDirectory(srcdir,destdir,null,false);
	}
	
	/**
	 * The work runs on background threads, so this returns at once. A call during a run joins it;
	 * a call after it, failed or not, starts with fresh flags. The watcher thread polls every
	 * 100 ms and drops the shared instance once its runs finish without a problem.
	 */
	public static synchronized void UnpackDirectory(String srcdir,String destdir, String ignore_extension, boolean flatten_destination)
	{
		if (SharedInstance == null || SharedInstance.IsDone.get())
		{
			SharedInstance = new UnpackAPKAsset();
		}
		
		new File(destdir).mkdirs(); // Make the destination directory if it doesn't exist yet.
		SharedInstance.unpack(srcdir, destdir, ignore_extension, flatten_destination);
		final UnpackAPKAsset run = SharedInstance;
		
	    // Start up a thread that monitors anything that calls UnpackDirectory. It stays alive until all operations spun off by UnpackDirectory are complete.
	    new Thread(new Runnable() {
	            @Override
				public void run() 
	            {
	                // Move this thread to the lowest priority since it isn't very important.
	                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
	                
	                while (!run.IsDone.get())
	                {
	                    try
	                    {
	                        Thread.sleep(100);
	                    }
	                    catch (InterruptedException e)
	                    {
	                       
	                    }
	                }	                   
	                
	                // A failed run stays, so IsUnpacked keeps reporting false.
	                synchronized (UnpackAPKAsset.class)
	                {
	                    if (SharedInstance == run && run.IsDone())
	                        Clear();
	                }
	            }
	    }).start();		
	
	}
	
	public static synchronized boolean IsUnpacked()
	{
		if (SharedInstance ==null)
		{
			return true;
		}
		
		return SharedInstance.IsDone();
	}
	
	public static synchronized void Clear()
	{
		SharedInstance = null;
	}
	
	/**
	 * Once FoundProblem is set, this stays false for the life of the instance, even after every
	 * worker has finished.
	 */
	public boolean IsDone()
	{
		return IsDone.get() && FoundProblem.get() ==false;
	}
	
	public void unpack(final String [] assets,final String destination_dir)
	{
	    unpack(assets, destination_dir, null, false);
	}
	
	public void unpack(final String [] assets,final String destination_dir,final String ignore_extension, final boolean flatten_destination)
	{
	    synchronized (UnpackAPKAsset.class)
	    {
	        Running++;
	    }
		// Spin off threads to handle the asset unpacking so we don't stall the main thread.
	    int nproc = Runtime.getRuntime().availableProcessors(); // Number of processors/cores on this device
	    // Example: 4 cores and 11 assets give groups of 2 and 5 threads. Threads 0 to 3 take 2
	    // each and the last takes the remaining 3. With 3 assets the group size is 0, so one
	    // thread takes all 3.
	    int group_size = assets.length/nproc; // Divde the assets into N groups.
	    int total_threads = nproc + (assets.length % nproc > 0 ? 1 : 0);
	    if (group_size == 0) // ie fewer assets than procs
	    {
	        group_size = assets.length;
	        total_threads = 1;
	    }
	    
	    // With no assets this still holds one slot, but the loop below starts no thread and leaves
	    // it null.
	    final Thread[] threads = new Thread[total_threads];
	    int start_index = 0;
	    
	    // Parent directories must exist before any worker opens its output file.
	    MakeDirectories(assets,destination_dir);	        

	    for (int i=0; start_index < assets.length && i < threads.length;i++)
	    {	        
	        int end_index = start_index + ((i == threads.length-1)?(assets.length-start_index):group_size);
	        
	        final int group_start = start_index;
	        final int group_end = end_index;
	        
	        Runnable assetThread = new Runnable() {
	            @Override
	            public void run()
	            {
	                // Set priority low on this thread so we don't starve the UI thread 
	                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
	                
	                // Each worker owns its own 2 MiB copy buffer, so threads share nothing while
	                // copying.
	                byte[] buffer = new byte[2097152];
	                
	                for (int i=group_start; i<group_end; ++i)
	                {
	                    String a = assets[i];	                    

	                    // This is matched against the end of the full asset path. Null disables
	                    // filtering.
	                    if (ignore_extension != null)
	                    {
	                        if (a.endsWith(ignore_extension))
	                        {
	                            continue;
	                        }
	                    }
	                    
	                    // When flattening, only the file name is kept, so assets with the same
	                    // name in different folders map to one output file.
	                    File output = new File(destination_dir,(flatten_destination?new File(a).getName():a));
	                    // An existing output counts as complete and is skipped. Data only gets the
	                    // final name after it is fully written, so a half-written file never
	                    // passes this check.
	                    if (output.exists())
	                    {
	                        continue;
	                    }
	                    
	                    File asset = new File(a);
	                    
	                    try
	                    {
	                        InputStream is = AssetManager.open(asset.getPath(),AssetManager.ACCESS_BUFFER);
	                        // Write to temp path, rename once it's full
	                        File outtmp = new File(output.getPath() + ".tmp");
	                        OutputStream os = new FileOutputStream(outtmp);
	                        int read = 0;
	                        while((read = is.read(buffer))!=-1)
	                        {
	                            os.write(buffer,0,read);
	                        }
	                        
	                        is.close();
	                        os.flush();
	                        os.close();
	                        outtmp.renameTo(output);
	                    }
	                    catch(Exception e)
	                    {
	                        // Any exception here, not only a full disk, is reported as out of
	                        // space and sets FoundProblem. The loop still goes on with the next
	                        // asset, so each further failure shows the dialog again.
	                        MfCrashlytics.Log("UnpackAPKAsset - Out of space");
	                        Log.e(e,"Failed to extract " + asset + " to " + output.toString());

	                        // Likely out of space, so cancel whole process
	                        FoundProblem.set(true);

	                        // Tell the user to check storage
	                        BaseActivity.showOutOfSpaceDialog();
	                    }

	                }
	            }
	            
	        };
	        
	        
	        threads[i] = new Thread(assetThread);
	        threads[i].start();
	        
	        start_index = end_index;
	    }
	    
	 // Start up a thread that monitors the threads spun off by unpack so we can keep track of when they're done.
	    Runnable monitorThread = new Runnable() {
	            @Override
				public void run() 
	            {
	                for (Thread t:threads)
	                {
	                    // No thread is started when there are no assets
	                    if (t == null)
	                    {
	                        continue;
	                    }
	                    try 
	                    {
	                        t.join();
	                    } 
	                    catch (InterruptedException e) 
	                    {
	                        
	                    }
	                }
	                
	                // Set only after every worker of every run on this instance has been joined.
	                synchronized (UnpackAPKAsset.class)
	                {
	                    if (--Running == 0)
	                        IsDone.set(true);
	                }
	            }
	    };
	    
	    new Thread(monitorThread).start();
	}
	
	private void MakeDirectories(final String [] assets,final String destination_dir)
	{
	    // Make all the necessary directories before the assets are unpacked. The advantage here is that during actual asset decompression we don't have to create
	    // a bunch of dirs which would force the processor to do work and require unnecessary locking within the unpack threads.
        Set<String> dirs = new HashSet<String>();
        // The set removes duplicate parents, so each directory is created once.
        for (String fn:assets)
        {
            File d = new File(destination_dir,fn);
            dirs.add(d.getParent());
        }
        
        for (String dn:dirs)
        {
            new File(dn).mkdirs();
        }
	}
	
    public void unpack(final String dir,final String destination_dir)
	{
	    unpack(dir,destination_dir,null,false);
	}
    
	public void unpack(final String dir,final String destination_dir, final String ignore_extension, final boolean flatten_destination)
	{
		String[] all_contents = null;
		
		try 
		{
			// list returns bare names, not paths, which is why each entry is prefixed with dir
			// below.
			all_contents = AssetManager.list(dir);
		} 
		catch (IOException e) 
		{
		    MfCrashlytics.LogException(e);
			Log.e(e,"Failed to get asset files from " + dir);
			this.FoundProblem.set(true);
			this.IsDone.set(true);
			return;
		}


		for (int i=0;i<all_contents.length;i++)
		{
			all_contents[i]= dir + File.separator + all_contents[i];				
		}
		
		unpack(all_contents,destination_dir,ignore_extension,flatten_destination);
	}

	/**
	 * Returns the start offset of the asset inside the APK.
	 * @param AssetName
	 * @return offset in bytes or negative error code: -1 == file not found, -3 == unknown exception
	 */
	public static long getFileOffsetInsideAPK(String AssetName)
	{
		long offset;

		try
		{
			// openFd throws for a missing or compressed asset, so those cases return -3 from the
			// catch rather than -1.
			AssetFileDescriptor astFileDescr = UnityPlayer.currentActivity.getAssets().openFd(AssetName);
			if (astFileDescr == null) // AssetFileDescriptor unavailable. Normal conditions. 
			{
				return -1;
			}
			offset = astFileDescr.getStartOffset();
			astFileDescr.close();
		} catch (Exception e)
		{
			offset = -3;
			Log.i("Failed to getFileOffsetInsideAPK: " + AssetName + " : " + e.toString());
		}
		return offset;
	}

	/**
	 * Returns the start offset of the asset inside the APK Expansion File.
	 * @param obbFilePath
	 * @param AssetName
	 * @return offset in bytes or negative error code: -1 == file not found, -3 == unknown exception
	 */
	public static long getFileOffsetInsideOBB(String obbFilePath, String AssetName)
	{
		long offset;

		try
		{
			// If the expansion zip cannot give a descriptor for the entry, the null check below
			// returns -1.
			ZipResourceFile obbFile = new ZipResourceFile(obbFilePath);
			AssetFileDescriptor astFileDescr = obbFile.getAssetFileDescriptor(AssetName);
			if (astFileDescr == null) // AssetFileDescriptor unavailable. Normal conditions. 
			{
				return -1;
			}
			offset = astFileDescr.getStartOffset();
			astFileDescr.close();
		} catch (Exception e)
		{
			offset = -3;
			Log.i("Failed to getFileOffsetInsideOBB: " + AssetName + " : " + e.toString());
		}
		return offset;
	}
	
	/**
	 * Returns the length of the asset inside the APK.
	 * @param AssetName
	 * @return length of file in bytes or negative error code: -1 == file not found, -3 == unknown exception
	 */
	public static synchronized long getFileLengthInsideAPK(String AssetName)
	{
		// Creating the shared instance here means IsUnpacked reports false until an unpack run on
		// that instance finishes.
		if(SharedInstance == null)
		{
			SharedInstance = new UnpackAPKAsset();
		}
		
		long length;

		try
		{
			AssetFileDescriptor astFileDescr = UnityPlayer.currentActivity.getAssets().openFd(AssetName);
			if (astFileDescr == null) // AssetFileDescriptor unavailable. Normal conditions. 
			{
				return -1;
			}
			// This is the asset's byte length in the APK. The -1 and -3 results follow the same
			// rules as the offset lookup.
			length = astFileDescr.getLength();
			astFileDescr.close();
		} catch (Exception e)
		{
			length = -3;
			Log.i("Failed to getFileLengthInsideAPK: " + AssetName + " : " + e.toString());
		}
		return length;
	}

	/**
	 * Recursively lists the built in apk assets under the given path. 
	 * @param path
	 * @return False if listing any of the paths failed. 
	 */
	public static boolean listAssetFiles(String path) {

        String [] list;
        try 
        {
        	Log.i("listAssetFiles: " + path);
            
        	// list returns an empty array for a plain file, which ends the recursion at leaves.
        	// Paths are only logged. The first failed listing stops the walk and returns false.
        	list = UnityPlayer.currentActivity.getAssets().list(path);
            for(String file:list)
            {
                if(!listAssetFiles(path + "/" + file))
                {
                    return false;
                }
            }
        } 
        catch (IOException e) 
        {
            return false;
        }

        return true;
    }
}
