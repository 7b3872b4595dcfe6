/*
 * Builds logcat command lines and runs them as child processes, using "-v time" and one "-b"
 * option per requested buffer. getLastLogLine adds "-d", so logcat dumps what is logged and exits.
 * It reads all of that output, keeps only the final line and destroys the process.
 * getLogcatProcess starts logcat without "-d" and hands the running process to the caller.
 */
package com.sollania.mfunity.logcat;

import com.sollania.mfunity.util.UtilLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogcatHelper
{
	public static final String BUFFER_MAIN = "main";
	public static final String BUFFER_SYSTEM = "system";
	public static final String BUFFER_EVENTS = "events";
	public static final String BUFFER_RADIO = "radio";
    public static final String[] BUFFERS_ALL = new String[] {BUFFER_MAIN, BUFFER_SYSTEM, BUFFER_EVENTS, BUFFER_RADIO};
    
	private static final UtilLogger Log = new UtilLogger(LogcatHelper.class);
	
	public static String getLastLogLine()
	{
		return getLastLogLine(BUFFERS_ALL);
	}
	
	/**
	 * Returns null when the dump prints nothing or when exec fails before any line is read.
	 */
	public static String getLastLogLine(String[] buffers)
	{
		Process logcatProcess = null;
        BufferedReader reader = null;
        String lastLine = null;
        try
        {
            String[] commandLine = getLogcatArgs(buffers, new String[]{"-d"});
            logcatProcess = Runtime.getRuntime().exec(commandLine);

            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 8192);
            String line = null;
            while ((line = reader.readLine()) != null)
            {
            	lastLine = line;
            }
        }
        catch (IOException e)
        {
            Log.e(e, "unexpected exception");
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.e(e, "unexpected exception");
                }
            }

            if (logcatProcess != null)
            {
                // This runs in finally, so the child process is ended even if reading threw.
                logcatProcess.destroy();
                Log.d("destroyed 1 dump logcat process");
            }
        }
        
        return lastLine;
	}
	
    
    public static Process getLogcatProcess() throws IOException
    {
    	return getLogcatProcess(BUFFERS_ALL);
    }
    
    /**
     * The caller owns the returned process and must read its output and destroy it, because
     * without "-d" logcat keeps streaming new entries.
     */
    public static Process getLogcatProcess(String[] buffers) throws IOException
    {
        String commandLine[] = getLogcatArgs(buffers);
        return Runtime.getRuntime().exec(commandLine);
    }
    
    private static String[] getLogcatArgs(String[] buffers)
    {
    	return getLogcatArgs(buffers, null);
    }
    
    /**
     * Example: buffers {"main","radio"} with options {"-d"} give logcat -v time -b main -b radio
     * -d. A null buffers array adds no -b options, so logcat picks its default buffers.
     */
    private static String[] getLogcatArgs(String[] buffers, String[] options)
    {
        List<String> commandLine = new ArrayList<String>(Arrays.asList("logcat", "-v", "time"));
        if (buffers != null)
        {
        	for (String buffer : buffers)
        	{
        		commandLine.add("-b");
        		commandLine.add(buffer);
        	}
        }
        if (options != null)
        {
        	commandLine.addAll(Arrays.asList(options));
        }

        String[] arr = new String[commandLine.size()];

        for (int i = 0 ; i < commandLine.size() ; i++)
        {
        	arr[i] = commandLine.get(i);
        }
        return arr;
    }
}
