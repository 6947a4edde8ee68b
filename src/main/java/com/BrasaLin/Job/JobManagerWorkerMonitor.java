package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//===========================================================================//
//An implementation of worker monitor
//Keeps track of the registered job worker threads
//===========================================================================//
public class JobManagerWorkerMonitor implements IWorkerMonitor
{
	/**
	 * Iterating a synchronizedList still requires locking on the list itself. This is why every
	 * loop below runs inside synchronized(_registeredThreads).
	 */
	List<JobWorkerThread> _registeredThreads;
	
	//===========================================================================//
	public JobManagerWorkerMonitor()
	{
		try
		{
			//Create a new registered thread list
			//That is synchronized for multiple thread access
			_registeredThreads = Collections.synchronizedList(new ArrayList<JobWorkerThread>());
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	//Add a worker thread to the registered
	//list.  Thread remains in list until it is removed
	//===========================================================================//
	public void addWorkerThread(JobWorkerThread thread)
	{
		try
		{
			synchronized(_registeredThreads)
			{
				_registeredThreads.add(thread);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	//Remove a thread from the list of registered threads
	//===========================================================================//
	public void removeWorkerThread(JobWorkerThread thread)
	{
		try
		{
			synchronized(_registeredThreads)
			{
				_registeredThreads.remove(thread);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	//Find the registered worker thread running the job with the given ID
	//===========================================================================//
	public JobWorkerThread findWorkerThreadFromJobID(String sJobID)
	{
		// Returns the first registered thread whose job state has this ID. Null entries and
		// threads with no job state are skipped. Null means no match.
		try
		{
			synchronized(_registeredThreads)
			{
				for(JobWorkerThread tmpThread : _registeredThreads)
				{
					if(tmpThread != null)
					{
						JobState jobState = tmpThread.getJobState();
						if(jobState != null)
						{
							if(jobState.getJobID().equals(sJobID))
								return tmpThread;
						}
					}

				}
				return null;
			}

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return null;
	}
	
	//===========================================================================//
	//Find the worker thread that corresponds to a specific worker
	//===========================================================================//
	JobWorkerThread findWorkerThread(Worker_Base worker)
	{
		// The worker is compared by identity, so only the exact instance matches.
		JobWorkerThread thread = null;
		try
		{
			synchronized(_registeredThreads)
			{
				for(JobWorkerThread tmpThread : _registeredThreads)
				{
					if(tmpThread != null)
					{
						if(tmpThread.getWorker() == worker)
						{
							thread = tmpThread;
							break;
						}
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return thread;
	}
	
	//===========================================================================//
	@Override
	public void setPercentDone(Object sender, double percent, String sMessage) throws InterruptedException
	{
		
		
	}

	//===========================================================================//
	@Override
	public void setPercentDone(Object sender, double percent) throws InterruptedException
	{
	}
	
	//===========================================================================//
	@Override
	public void addMessageLevel1(Object sender, String message) throws InterruptedException
	{

	}
	
	//===========================================================================//
	@Override
	public void addMemoryAtTimeEntry(Object sender) throws InterruptedException
	{
		
	}

}
