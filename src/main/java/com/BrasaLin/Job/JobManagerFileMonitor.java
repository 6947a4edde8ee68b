package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches one directory for job files on a timer and keeps a map from job ID to the last JobState
 * read from each ".state" file. Registered listeners are called on the thread doing the scan,
 * which is the Timer thread after the first scan.
 */
public class JobManagerFileMonitor
{
	String _sMonitorDirectory;
	Timer _timer;
	Date _lastScanDate;
	int _lastScanFileCount;
	File _directory;
	HashMap<String, JobState> _jobStateHash;
	ArrayList<JobStateListenerInfo> _jobStateListeners;
	ArrayList<IJobFinishedListener> _jobFinishedListeners;
	
	
	//===========================================================================//
	public JobManagerFileMonitor(String sDirectory)
	{
		// The first scan runs on the constructing thread, so the map is filled before the
		// constructor returns. Later scans start after 5000 ms and repeat every 5000 ms.
		try
		{
			//------------------------------------------------------//
			_sMonitorDirectory = sDirectory;
			
			_directory = new File(_sMonitorDirectory);
			_jobStateHash = new HashMap<String, JobState>();
			_jobStateListeners = new ArrayList<JobStateListenerInfo>();
			_jobFinishedListeners = new ArrayList<IJobFinishedListener>();
			
			// java.util.Timer runs its tasks one at a time on a single non-daemon thread, so two
			// scans never overlap each other.
			_timer = new Timer();
			_lastScanDate = new Date(0);
			_lastScanFileCount = 0;
			
			//Check immediately for job files
			checkForModifiedJobStateFiles();
			
			//------------------------------------------------------//
			
			//Check for modified job state files every 5 seconds
			_timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					checkForModifiedJobStateFiles();
				}
			}, 5000, 5000);

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	public synchronized JobState getJobState(String sJobID)
	{
		// Returns null for an unknown ID, or for a job pruned because its state file disappeared.
		return _jobStateHash.get(sJobID);
	}
	
	//===========================================================================//
	public void createKillJobFile(String sJobID)
	{
		try
		{
			// Only the ".kill" suffix of the name matters to checkForKillJobFiles. An existing
			// kill file is left as it is.
			String sFilePath = JobManager.singleton().getJobKillFilePath(sJobID);
			File fKillJobFile = new File(sFilePath);
			
			if(!fKillJobFile.exists())
			{
				FileOutputStream fileOutputStream = new FileOutputStream(sFilePath);
				// Writes one byte so the file has content. Nothing shown here reads the byte back.
				int iValue = 42;
				fileOutputStream.write(iValue);
				fileOutputStream.close();
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	public synchronized void removeJob(String sJobID)
	{
		try
		{
			String sJobStateFile = JobManager.singleton().getJobStateFilePath(sJobID);
			String sJobParameterFile = JobManager.singleton().getJobParamsFilePath(sJobID);
			File fJobStatefile = new File(sJobStateFile);
			File fJobParameterFile = new File(sJobParameterFile);
			JobState lastJobState = null;
			
			// A Working job keeps its files and map entry. It is only asked to stop through the
			// kill file, and its files are removed by the kill-file handling.
			lastJobState = _jobStateHash.get(sJobID);
			if (lastJobState != null && lastJobState.getStatus() == JobStatus.Working)
			{
				//Job is currently running
				//Create a kill job file which will result in the job being killed
				createKillJobFile(sJobID);
				return;
			}
			_jobStateHash.remove(sJobID);
			
			//Delete all files for this job
			if (fJobStatefile.exists())
				fJobStatefile.delete();
			if (fJobParameterFile.exists())
				fJobParameterFile.delete();
			_jobStateHash.remove(sJobID);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	
	//===========================================================================//
	public synchronized ArrayList<String> getJobs(JobStatus status)
	{
		ArrayList<String> jobs = new ArrayList<String>();
		ArrayList<JobState> jobList = new ArrayList<JobState>();
		Collection<JobState> jobSet = _jobStateHash.values();
		
		for (JobState js : jobSet)
		{
			if (js.getJobStatus() == status)
			{
				jobList.add(js);
			}
		}
		
		//Sort list of job states
		Collections.sort(jobList, new JobStateComparator());

		//Convert list of job states to list of job IDs
		for (JobState js : jobList)
			jobs.add(js.getJobID());
		return jobs;
	}
	
	//===========================================================================//
	public synchronized ArrayList<String> getAllJobs()
	{
		ArrayList<String> jobs = new ArrayList<String>();
		ArrayList<JobState> jobList = new ArrayList<JobState>();
		Collection<JobState> jobSet = _jobStateHash.values();
		
		for (JobState js : jobSet)
		{
			jobList.add(js);
		}
		
		//Sort list of job states
		Collections.sort(jobList, new JobStateComparator());

		//Convert list of job states to list of job IDs
		for (JobState js : jobList)
			jobs.add(js.getJobID());
		return jobs;
	}
	
	//===========================================================================//
	public void sendJobStateChangedEvent(String sJobID, JobState oldJobState, JobState newJobState)
	{
		try
		{
			ArrayList<JobStateListenerInfo> stateListeners;
			ArrayList<IJobFinishedListener> finishedListeners;
			synchronized(this)
			{
				stateListeners = new ArrayList<JobStateListenerInfo>(_jobStateListeners);
				finishedListeners = new ArrayList<IJobFinishedListener>(_jobFinishedListeners);
			}
			
			// Each listener gets its own try block, so one listener throwing does not stop the
			// rest from being called.
			for(int i = 0; i < stateListeners.size(); i++)
			{
				try
				{
					JobStateListenerInfo info = stateListeners.get(i);
					// A listener registered with an empty job ID receives events for every job.
					// This includes the broadcast sent with an empty ID and two null states.
					if(info.JobID.equals("") || info.JobID.equals(sJobID))
					{
						info.Listener.jobStateChanged(sJobID, oldJobState, newJobState);
					}
				}
				catch (Exception error)
				{
					ExceptionMonitor.add(error);
				}
			}
			
			// The broadcast carries no new state, so it never reaches the finished listeners.
			if(newJobState == null)
				return;
			
			//If this is a job finished event
			if (newJobState.getStatus() == JobStatus.FinishedSuccess
					|| newJobState.getStatus() == JobStatus.FinishedFailure
					|| newJobState.getStatus() == JobStatus.FinishedHalted)
			{
				// Finished listeners fire only on a change from a known earlier state that was not
				// finished. A job first seen already finished, for example after reset(), fires no
				// finished event.
				boolean bSendEvent = true;

				//Check to see if this is the first JobFinished Event for this job, or a repeat
				if(oldJobState != null)
				{
					if(oldJobState.getStatus() == JobStatus.FinishedSuccess
							|| oldJobState.getStatus() == JobStatus.FinishedFailure
							|| oldJobState.getStatus() == JobStatus.FinishedHalted)
					{
						//This is a repeat job finished event
						bSendEvent = false;
					}
					
					if(bSendEvent)
					{
						//Attempt to read the parameter tree for this job
						ParameterTree paramTree = null;
						// If the params file cannot be read, listeners still get called. They
						// receive a null tree when the path lookup threw, otherwise whatever
						// read() produced.
						try
						{
							String sParamsFile = JobManager.singleton().getJobParamsFilePath(newJobState.getJobID());
							paramTree = new ParameterTree();
							paramTree.read(sParamsFile);
						}
						catch(Exception err)
						{
							ExceptionMonitor.add(err);
						}
						
						//Send top level finished event containing the parameter tree
						//only if this job finished event hasn't been sent previously
						for(int i = 0; i < finishedListeners.size(); i++)
						{
							try
							{
								IJobFinishedListener listener = finishedListeners.get(i);
								listener.jobFinished(newJobState, paramTree);
							}
							catch(Exception error)
							{
								ExceptionMonitor.add(error);
							}
						}
					}
					
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	//===========================================================================//
	public synchronized void removeJobFinishedListener(IJobFinishedListener listener)
	{
		try
		{
			_jobFinishedListeners.remove(listener);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	

	//===========================================================================//
	public synchronized void addJobFinishedListener(IJobFinishedListener listener)
	{
		try
		{
			// Duplicates are detected with equals(), so the same listener is added once.
			if(!containsJobFinishedListener(listener))
				_jobFinishedListeners.add(listener);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	//===========================================================================//
	public synchronized boolean containsJobFinishedListener(IJobFinishedListener listener)
	{
		try
		{
			return _jobFinishedListeners.contains(listener);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	//===========================================================================//
	public synchronized boolean containsJobStateListener(String sJobID, IJobStateListener listener)
	{
		boolean bContainsListener = false;
		try
		{
			for(int i = 0; i < _jobStateListeners.size(); i++)
			{
				JobStateListenerInfo info = _jobStateListeners.get(i);
				// Matching uses identity for the listener and equals() for the job ID. The same
				// listener may be registered once per job ID.
				if(info.JobID.equals(sJobID) && listener == info.Listener)
					return true;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return bContainsListener;
	}
	
	//===========================================================================//
	public synchronized void addJobStateListener(String sJobID, IJobStateListener listener)
	{
		try
		{
			if(containsJobStateListener(sJobID, listener))
				return;
			
			JobStateListenerInfo info = new JobStateListenerInfo(sJobID, listener);
			_jobStateListeners.add(info);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	public synchronized void removeJobStateListener(IJobStateListener listener)
	{
		try
		{
			// Matches are collected first because removing while indexing forward would skip the
			// next entry. Every registration of the listener is removed, whatever its job ID.
			ArrayList<JobStateListenerInfo> removeList = new ArrayList<JobStateListenerInfo>();
			for(int i = 0; i < _jobStateListeners.size(); i++)
			{
				JobStateListenerInfo info = _jobStateListeners.get(i);
				if(listener == info.Listener)
					removeList.add(info);
			}
			for(int i = 0; i < removeList.size(); i++)
			{
				JobStateListenerInfo info = removeList.get(i);
				_jobStateListeners.remove(info);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	public static void deleteDirectory(File fDir)
	{
		// Deletes depth first: contents go before their directory, because a non-empty directory
		// cannot be deleted. A null listFiles() means the path is not a directory or could not be
		// listed, so the path is deleted as a single file. Failed deletes are not reported.
		try
		{
			//Check precondition
			if(fDir == null)
				return;
			
			//Gather list of directory files
			File[] filesInDir = fDir.listFiles();
			
			//If this is not a directory or it cannot be listed
			if(filesInDir == null)
			{
				//Base case
				fDir.delete();
				return;
			}
			
			//Delete the directory contents
			for(int i = 0; i < filesInDir.length; i++)
			{
				File f = filesInDir[i];
				if(f.isDirectory())
				{
					//If this is a subdirectory, recursively delete it
					deleteDirectory(f);
				}
				else
				{
					//If this isn't a directory, just delete the file
					f.delete();
				}
			}
			//After deleting subfiles and directories, delete the directory
			fDir.delete();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	void killJob(String sJobID)
	{
		try
		{
			//Read parameter tree file so you can get scratch directory for job
			String sScratchDirectory = "";
			// The params file must be read before it is deleted, because the scratch directory
			// path is only found in it. The state file is deleted last, so the job stays in the
			// map until a scan finds the file gone.
			String sParamsFile = JobManager.singleton().getJobParamsFilePath(sJobID);
			String sKillFile = JobManager.singleton().getJobKillFilePath(sJobID);
			String sStateFile = JobManager.singleton().getJobStateFilePath(sJobID);
			File fKillFile = new File(sKillFile);
			File fParamsFile = new File(sParamsFile);
			File fStateFile = new File(sStateFile);
			
			//First delete the kill file
			fKillFile.delete();
			
			//Second, delete the parameter tree for this job and get scratch directory
			if(fParamsFile.exists())
			{
				ParameterTree paramTree = new ParameterTree();
				paramTree.read(sParamsFile);
				
				fParamsFile.delete();
				sScratchDirectory = paramTree.string_get("Scratch", "");
			}

			//Third, delete the scratch directory and all of the associated files
			if (sScratchDirectory.length() > 1)
			{
				// Paths of zero or one character are never deleted.
				File fScratchDirectory = new File(sScratchDirectory);
				if(fScratchDirectory.exists())
				{
					deleteDirectory(fScratchDirectory);
				}
			}
			
			//Fourth, delete the job state file for the job
			if(fStateFile.exists())
			{
				fStateFile.delete();
			}
			
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	} 
	
	//===========================================================================//
	void checkForKillJobFiles()
	{
		try
		{
			//Get files from the directory
			File[] listOfFiles = _directory.listFiles();
			
			//Look for kill files in the directory
			for(int i = 0; i < listOfFiles.length; i++)
			{
				if(listOfFiles[i].isFile())
				{
					String sFileName = listOfFiles[i].getPath();

					try
					{
						//If this is a kill file, kill the matching job
						if(sFileName.endsWith(".kill"))
						{
							//Get the ID of the job to kill
							File fKillFile = new File(sFileName);
							// For example, "job7.kill" gives the ID "job7".
							String sJobID = fKillFile.getName().replace(".kill", "");
							JobManagerWorkerMonitor monitor = (JobManagerWorkerMonitor)JobManager.singleton().getWorkerMonitor();
							JobWorkerThread workerThread = monitor.findWorkerThreadFromJobID(sJobID);
							
							
							//If you found a running thread for this job, kill it
							if(workerThread != null)
							{
								//Delete the kill file first so it is not
								//discovered again in a later file check
								fKillFile.delete();
								
								//Signal worker to halt
								Worker_Base worker = workerThread.getWorker();
								if(worker != null)
									worker.setIsHalted(true);
								
								//Wait for thread to terminate after halting
								try
								{
									// Waits at most one second for the halted worker. Then up to
									// ten interrupts are sent back to back with no wait between
									// them, and the files are removed whether or not the thread
									// has ended.
									workerThread.join(1000);
									
									//If thread doesn't die, send interrupt signal
									for(int ii = 0; ii < 10; ii ++)
									{
										if(workerThread.isAlive())
											workerThread.interrupt();
									}
								}
								catch (Exception e)
								{
									ExceptionMonitor.add(e);
								}
								
								//Remove job files after thread dies
								killJob(sJobID);
							}
							else
							{
								//If you didn't find a running thread for this job,
								//remove its files only if its state shows it finished
								JobState js = getJobState(sJobID);
								// With no running thread, files are removed only for a finished
								// job. For an unknown or unfinished job the kill file is left in
								// place.
								if(js != null)
								{
									if(js.getJobStatus() == JobStatus.FinishedFailure || js.getJobStatus() == JobStatus.FinishedHalted || js.getJobStatus() == JobStatus.FinishedSuccess)
									{
										killJob(sJobID);
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
						ExceptionMonitor.add(ex);
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	synchronized void removeMissingJobFilesFromHash()
	{
		try
		{
			//Create a list of job IDs that are no longer valid
			ArrayList<String> missingJobs = new ArrayList<String>();
			// IDs are gathered before removing, because removing from the HashMap while iterating
			// its key set would throw ConcurrentModificationException.
			Set<String> jobKeys = _jobStateHash.keySet();
			for(String sJobID : jobKeys)
			{
				//Retrive the full path to the job state file
				String sJobPath = JobManager.singleton().getJobStateFilePath(sJobID);
				
				//Create a file from the path
				File file = new File(sJobPath);
				
				//If the state file doesn't exist
				//add job ID to list of missing jobs
				if(!file.exists())
					missingJobs.add(sJobID);
			}
			
			//Remove missing job IDs from job state hash
			for(String sJobID : missingJobs)
				_jobStateHash.remove(sJobID);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//===========================================================================//
	//Reset file monitor by clearing job state hash and clearing job scan date
	//This will force an update of the job state table
	public synchronized void reset()
	{
		// The next scan re-reads every state file, since all modification times are at or after 0.
		// Because the map is empty, each state arrives with a null old state.
		_lastScanDate = new Date(0);
		_jobStateHash.clear();
	}
	
	//===========================================================================//
	void checkForModifiedJobStateFiles()
	{
		try
		{
			// The previous scan time is captured here because the field is overwritten before any
			// file is compared.
			long lLastScanTime = _lastScanDate.getTime();
			int nLastScanFileCount = _lastScanFileCount;
			Date scanStartDate = new Date();
			_lastScanDate = scanStartDate;
			
			//Count the job files in the directory 
			//(if there are none, jobs were just removed)
			File[] listOfFiles = _directory.listFiles();
			
			//If the directory could not be listed, no job files are present
			if(listOfFiles == null)
			{
				// An unlistable directory counts as zero files. The map is cleared and the
				// broadcast is sent only when the previous count was non-zero.
				if(_lastScanFileCount != 0)
				{
					synchronized(this)
					{
						_jobStateHash.clear();
					}
					sendJobStateChangedEvent("", null, null);
				}
				_lastScanFileCount = 0;
				return;
			}
			
			//Look for job state files in the directory
			for(int i = 0; i < listOfFiles.length; i++)
			{
				if(listOfFiles[i].isFile())
				{
					String sFileName = listOfFiles[i].getPath();
					
					//If this is a state file, compare the file's last modified date
					//to the last scan time, if it is not older, read new info
					//from state file
					if(sFileName.endsWith(".state"))
					{
						//Check last modified date (to determine if we should re-read file)
						File file = new File(sFileName);
						long lLastModified = file.lastModified();
						
						// The comparison uses >=, so a file modified in the same millisecond as
						// the last scan is read again rather than missed.
						if(lLastModified >= lLastScanTime)
						{
							try
							{
								//Read a new job state and stash it for retrieval
							
								JobState state = JobState.readJobState(sFileName);
								if (state != null)
								{
									String sID = state.getJobID();
									
									// put() returns the previous state, or null for a newly seen
									// job. That value decides whether a finished event is a
									// repeat.
									JobState oldJobState;
									synchronized(this)
									{
										oldJobState = _jobStateHash.put(sID, state);
									}
									
									sendJobStateChangedEvent(sID, oldJobState, state);
									
								}
							}
							catch(Exception ex)
							{
								ExceptionMonitor.add(ex);
							}
						}
					}
				}
			}
			
			// The count covers every entry in the directory, not only ".state" files. For example,
			// 6 entries last scan and 4 now triggers pruning of jobs whose state file is gone,
			// followed by one broadcast.
			if(listOfFiles.length != _lastScanFileCount)
			{
				removeMissingJobFilesFromHash();
				sendJobStateChangedEvent("", null, null);
			}

			_lastScanFileCount = listOfFiles.length;
			
			_lastScanDate = scanStartDate;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	

}
