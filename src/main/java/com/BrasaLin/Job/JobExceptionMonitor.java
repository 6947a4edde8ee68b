package com.BrasaLin.Job;

import com.SoldeBex.Shared.IExceptionMonitorRedirect;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Sends exceptions to a job's error file instead of the default monitor.
 */
public class JobExceptionMonitor implements IExceptionMonitorRedirect{

	String _sPath;
	
	/*
	 * sPath	
	 * 		Is the full path to a "job.err" text file that will be created in the given directory.
	 */
	public JobExceptionMonitor(String sPath){
		
		_sPath = sPath;
	
	}
	
	/*
	 * The message of the given error is appended as a line to the file at sPath.
	 */
	public void addException(Exception err) {
		
		try
		{
			// The file is opened in append mode and closed on every call, so earlier lines are
			// kept.
			PrintWriter out = new PrintWriter(new BufferedWriter(
				new FileWriter(_sPath, true)));
			
			// Only the message is written, with no stack trace. A null message is written as
			// "null".
			out.println(err.getMessage());
			
			out.close();
		}
		catch (Exception e) {
		}
	}
}
