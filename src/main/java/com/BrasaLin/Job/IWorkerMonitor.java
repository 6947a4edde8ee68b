package com.BrasaLin.Job;

/*
 * IWorkerMonitor is the interface to monitor a worker thread 
 * while it is running. This interface methods can only be called
 * by the worker thread within which this worker is running. This interface can not be used
 * to communicate with the WorkerNode node process. This interface is implemented by Worker.
 * Worker also contains a reference to the currently active WorkerMonitor which is set
 * by the running worker thread.
 * 
 * Do not allow this interface to be publicly accessible. Only give this
 * interface to the worker thread within which the worker is running.
 * 
 */
public interface IWorkerMonitor
{
	
	/**
	 * Call only from the worker's own thread. InterruptedException lets the worker stop when its
	 * thread is interrupted.
	 */
	void setPercentDone(
			Object worker,
			double percentDone, 
			String message) throws InterruptedException;

	/**
	 * Same as the three-argument form, without a message.
	 */
	void setPercentDone(
			Object worker,
			double percentDone) throws InterruptedException;

	/**
	 * Same thread rule. Adds a level-1 message for the given worker.
	 */
	void addMessageLevel1(
			Object worker, 
			String message) throws InterruptedException;

	 /*
	 * Only use this to record the memory at the start 
	 * and end of a task. This should be turned off 
	 * in production runs because it creates a large
	 * memory log line.
	 */
	public void addMemoryAtTimeEntry(Object worker) throws InterruptedException;
	
}
