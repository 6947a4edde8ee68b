package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;

/**
 * Callback for the end of a job. Check status before reading outputs.
 */
public interface IJobFinishedListener {
	
	/* This method gets called when a job is finished.
	 * @param status
	 * 		indicates how the job finished.
	 * @param outputs
	 * 		outputs written by job if any. If status
	 * 		is Fail then this value is null.
	 */
	public void jobFinished(
		JobState status, 
		ParameterTree outputs);

	
}
