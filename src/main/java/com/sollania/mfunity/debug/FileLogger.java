/*
 * Writes log text to a file named app.log in a Logs folder under the given root, and keeps the
 * previous run's file as app-prev.log. The constructor rotates the files and opens a buffered
 * writer. WriteLine adds text to that buffer, Flush pushes it to disk, GetAppLog flushes and then
 * reads the whole current file back, and Finish flushes and closes. If the writer could not be
 * opened, Writer stays null and WriteLine, Flush and Finish all return without doing anything.
 */
package com.sollania.mfunity.debug;

import com.sollania.mfunity.MfCrashlytics;
import com.sollania.mfunity.util.UtilLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

public class FileLogger
{
    private static final UtilLogger Log = new UtilLogger(FileLogger.class);
    private static final String FILENAME = "app.log";  
    private static final String FILENAME_PREV = "app-prev.log";
    private final File RootDir;
    private static final String LOGSDIRNAME ="Logs" ;
    private Writer Writer;
  
    public FileLogger(File rootDir)
    {
        RootDir = rootDir;
        
        try
        {            
            // Only one older log is kept: the old prev file is deleted so that the current file
            // can take its name.
            File prevFile = getFile(FILENAME_PREV);
            if (prevFile.exists()) prevFile.delete();
            File currentFile = getFile(FILENAME);
            
            if (currentFile.exists())
            {
                currentFile.renameTo(prevFile);
            }
            
            // FileWriter without append mode truncates, so each new FileLogger starts with an
            // empty app.log.
            Writer = new BufferedWriter(new FileWriter(getFile(FILENAME)));
        }
        catch (IOException e)
        {
            MfCrashlytics.LogException(e);
            Log.e(e);
        }
    }
    
    public void Finish()
    {
        if (Writer == null) 
        {
            return;
        }
        
        try
        {
            this.Flush();
            Writer.close();
        }
        catch (IOException e)
        {
            MfCrashlytics.LogException(e);
            Log.e(e);
        }
    }
    
    public String GetAppLog()
    {  
        BufferedReader reader;
        String line;
    
        StringBuilder completeLog = new StringBuilder();
    
        try
        {
            // Flushing first puts lines still held in the buffer into the file before it is read
            // back.
            this.Flush();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(FILENAME))));
            while ((line = reader.readLine()) != null)
            {
                completeLog.append(line);
                completeLog.append('\n');              
            }
            reader.close();
        }  
        catch (Exception e) 
        {
            MfCrashlytics.LogException(e);
            Log.e(e);
        }
    
        return completeLog.toString();
    }
  
    public void Flush()
    {
        if (Writer == null) 
        {
            return;
        }
        
        try
        {
            Writer.flush();
        }
        catch (IOException e) 
        {
            
        }
    }
    
    public void WriteLine( String message)
    {
        if (Writer == null) 
        {
            return;
        }
        
        try
        {
            // The text stays buffered until Flush or Finish, and write errors are dropped without
            // notice.
            Writer.write(message);
            Writer.append('\n');
        }
        catch (IOException e) 
        {
            
        }
    }
  
    private File getFile( String fileName)
    {
        // Creating the folder here means the rotation and the writer both find the Logs directory
        // on first use.
        File folder = new File(getLogFilePath());
        if (!folder.exists())
        {
            folder.mkdirs();
        }
    
        return new File(folder, fileName);
    }
  
    private String getLogFilePath()
    {
        return RootDir+File.separator+LOGSDIRNAME;
    }
}
