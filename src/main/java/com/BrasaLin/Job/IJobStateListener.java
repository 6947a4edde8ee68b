/*
 * Callback given a job's name with its old and new JobState.
 */
package com.BrasaLin.Job;

/*
 * IJobStateListener
 */
public interface IJobStateListener {
	
	public void jobStateChanged(
			String jobName,
			JobState oldState, 
			JobState newState);
	
}
