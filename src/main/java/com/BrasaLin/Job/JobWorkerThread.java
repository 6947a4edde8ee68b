/*
 * Runs one job on its own thread: run() hands the parameter tree to a Worker_Base, calls its
 * work(), and records start time, progress, end time, final status and any error in a JobState
 * that is written to the job's state file. The same object serves as the worker's monitor; each
 * progress, message and memory callback first checks for a kill file, this thread's interrupt flag
 * and the worker's halted flag, and throws InterruptedException so the calling code stops. A kill
 * file found there makes killJob() delete the job's files and scratch directory before that
 * exception is thrown. Routine state writes are limited to one per five seconds, while status
 * changes force a write. In its finally block run() deregisters from the job manager's worker
 * monitor and deletes the parent directory of the scratch path.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

//*** Every job that is submitted to the JobManager will be run in its own JobWorkerThread.
//*** The job manager maintains a collection of JobWorkerThreads.
//*** Each JobWorkerThread runs until its task is completed, halted or killed.

public class JobWorkerThread extends Thread implements IWorkerMonitor
{
    Worker_Base _worker;
    JobState _jobState;
    String _sJobStateFile;        //*** path
    String _sKillJobFile;      //*** file path
    Path _killJobFilePath;        //*** path of the file that indicates that this job should be killed
    File _killJobFile;            //*** existence of this file indicates that this job should be killed
    Exception _lastError;
    ParameterTree _parameterTree;        //*** set of parameters that will be used for working.
    /**
     * Starts at 0, so the first writeJobState call always passes the five second limit, since any
     * current time is far more than 5000 ms after 1970.
     */
    long _lastJobStateWriteTime;       //*** time (in milliseconds) since 1970 when job state was last written


    //***************************************************************
    //***** constructors
    //***************************************************************
    JobWorkerThread(Worker_Base worker, ParameterTree paramTree, JobState jobState, String sJobStateFile)
    {
        // If the kill file lookup throws, the error is only logged, and _killJobFile stays null.
        try
        {
            _worker = worker;

            _jobState = jobState;

            _sJobStateFile = sJobStateFile;

            _parameterTree = paramTree;

            _lastJobStateWriteTime = 0;

            //*** This is the file that indicates that this job should be killed.
            _sKillJobFile = JobManager.singleton().getJobKillFilePath(_jobState.getJobID());
            _killJobFilePath = Paths.get(_sKillJobFile);
            _killJobFile = new File(_sKillJobFile);

        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //***************************************************************
    //***** writeJobState()
    //*** limits the write rate to no more than once per 5 seconds,
    //*** unless the write is forced.
    //***************************************************************
    void writeJobState(boolean bForceWrite)
    {
        try
        {
            Date currentTime = new Date();
            long lCurrentTime = currentTime.getTime();
            // Example: with the last write at 10,000 ms, a call at 14,000 gives 4,000 and is
            // skipped unless forced, while a call at 15,001 gives 5,001 and writes. The timestamp
            // only moves when a write is attempted, so skipped calls do not push the next write
            // further out.
            long timeSinceLastWrite = lCurrentTime - _lastJobStateWriteTime;
            if (timeSinceLastWrite > 5000 || bForceWrite)
            {
                JobState.writeJobState(_sJobStateFile, _jobState);
                _lastJobStateWriteTime = lCurrentTime;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //***************************************************************
    //***** getWorker()
    //***************************************************************
    public Worker_Base getWorker()
    {
        return _worker;
    }


    //***************************************************************
    //***** getJobState()
    //***************************************************************
    public JobState getJobState()
    {
        return _jobState;
    }


    //***************************************************************
    //***** getJobStateFile()
    //***************************************************************
    public String getJobStateFile()
    {
        return _sJobStateFile;
    }


    //***************************************************************
//***** getLastError()
//***************************************************************
    public Exception getLastError()
    {
        return _lastError;
    }


    //***************************************************************
    //***** run
    //***************************************************************
    public void run()
    {
        String sScratchDirectory = "";
        try
        {
            Date date = new Date();
            _jobState.setStartTime(date);

            //*** first entry in job state is that the job is running.
            addMessageLevel1(_worker, "Running " + _worker.getDescription());
            _jobState.setPercentDone(0, new Date());
            _jobState.setStatus(JobStatus.SettingParameters);

            writeJobState(true);


            // The "Scratch" value is kept in a local so the finally block can remove its directory
            // even if work() throws; with no tree it stays "" and nothing is deleted.
            if (_parameterTree != null)
                sScratchDirectory = _parameterTree.string_get("Scratch", "");

            _worker.setParameterTree(_parameterTree);

            _jobState.setStatus(JobStatus.Working);
            writeJobState(true);

            // A job halted before this point skips work() but still falls through to the halted
            // branch below, getting an end time and cleanup.
            if (!_worker.getIsHalted())
            {
                _worker.work();
            }

            date = new Date();
            _jobState.setEndTime(date);

            if (_worker.getIsHalted())
            {
                _jobState.setJobStatus(JobStatus.FinishedHalted);
                _worker.cleanupAfterFinishedFailure();
            }
            else
            {
                _jobState.setJobStatus(JobStatus.FinishedSuccess);
            }


            // Both the halted and the success outcomes end at 100 percent; the status is set to
            // FinishedSuccess only when the worker was not halted.
            _jobState.setPercentDone(100, date);
            if (!_worker.getIsHalted())
                _jobState.setStatus(JobStatus.FinishedSuccess);

            writeJobState(true);
        }
        catch (InterruptedException e)
        {
            // Reached when a monitor callback or work() throws InterruptedException. No state is
            // written here; whether the finally block writes depends on the status it reads back.
            Date date = new Date();
            _jobState.setEndTime(date);
            _jobState.setPercentDone(100, date);
            _jobState.setJobStatus(JobStatus.FinishedHalted);

            _worker.cleanupAfterFinishedFailure();
        }
        catch (Exception error)
        {
            // The inner try keeps a failure while recording the error, or in the worker's cleanup,
            // from escaping run(); such a failure is only logged.
            try
            {
                _lastError = error;
                Date date = new Date();
                _jobState.setEndTime(date);
                _jobState.setLastError(error);
                _jobState.setPercentDone(100, date);
                _jobState.setJobStatus(JobStatus.FinishedFailure);

                writeJobState(true);
                _worker.cleanupAfterFinishedFailure();
            }
            catch (Exception error2)
            {
                ExceptionMonitor.add(error2);
            }
        }
        finally
        {
            try
            {
                // Runs on the success, halted and failure paths alike, so the job manager's
                // monitor drops this thread however the job ended.
                JobManagerWorkerMonitor monitor = (JobManagerWorkerMonitor)JobManager.singleton().getWorkerMonitor();

                monitor.removeWorkerThread(this);

                // The scratch value is a file path, so its parent directory is the one removed.
                // Empty and one-character values are skipped.
                if (sScratchDirectory.length() > 1)
                {
                    //*** delete the directory that contains the scratch path
                    File fScratch = new File(sScratchDirectory);
                    File fDir = fScratch.getParentFile();
                    if (fDir != null)
                    {
                        if (fDir.exists())
                            JobManagerFileMonitor.deleteDirectory(fDir);
                    }
                    else
                    {
                        //*** debug
                        int iii = 0;
                        iii++;
                    }
                }

                // Halted jobs get no final write here; every other status is written again after
                // deregistration.
                if (_jobState.getStatus() != JobStatus.FinishedHalted)
                    writeJobState(true);
            }
            catch (Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }
    }


    //***************************************************************
    //***** setPercentDone
    //***************************************************************
    @Override
    public void setPercentDone(Object sender, double d, String message) throws InterruptedException
    {
        try
        {
            // The checks run in a fixed order: the kill file first, so a kill request also deletes
            // the job's files, then this thread's interrupt flag, then the worker's halted flag.
            // isInterrupted() leaves the flag set.
            if (_killJobFile.exists())
            {
                killJob();
                throw new InterruptedException();
            }

            if (this.isInterrupted())
                throw new InterruptedException();
            if (_worker != null)
            {
                if (_worker.getIsHalted())
                {
                    throw new InterruptedException();
                }

            }

            JobState jobState = getJobState();

            Date date = new Date();
            jobState.setPercentDone(d, date);
            jobState.addMessageLevel1(message, date);

            // Not forced, so during frequent progress calls the state file is written at most once
            // per five seconds.
            writeJobState(false);
        }
        catch (InterruptedException ie)
        {
            // InterruptedException is rethrown so the caller stops, while any other exception is
            // logged and swallowed, so a failed state update does not end the job.
            throw ie;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //***************************************************************
    //***** setPercentDone
    //***************************************************************
    @Override
    public void setPercentDone(Object sender, double d) throws InterruptedException
    {
        try
        {
            // Same kill, interrupt and halt checks, in the same order, as the overload that also
            // records a message.
            if (_killJobFile.exists())
            {
                killJob();
                throw new InterruptedException();
            }

            if (this.isInterrupted())
                throw new InterruptedException();
            if (_worker != null)
            {
                if (_worker.getIsHalted())
                {
                    throw new InterruptedException();
                }
            }

            JobState jobState = getJobState();

            Date date = new Date();

            jobState.setPercentDone(d, date);

            writeJobState(false);
        }
        catch (InterruptedException ie)
        {
            throw ie;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //***************************************************************
    //***** addMessageLevel1
    //***************************************************************
    @Override
    public void addMessageLevel1(Object sender, String message) throws InterruptedException
    {
        try
        {
            if (_killJobFile.exists())
            {
                killJob();
                throw new InterruptedException();
            }

            if (this.isInterrupted())
                throw new InterruptedException();
            if (_worker != null)
            {
                if (_worker.getIsHalted())
                {
                    throw new InterruptedException();
                }
            }

            getJobStateFile();

            JobState jobState = getJobState();

            Date date = new Date();
            jobState.addMessageLevel1(message, date);

            writeJobState(false);
        }
        catch (InterruptedException ie)
        {
            throw ie;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //***************************************************************
    //***** addMemoryAtTimeEntry
    //***************************************************************
    @Override
    public void addMemoryAtTimeEntry(Object sender) throws InterruptedException
    {
        try
        {
            if (_killJobFile.exists())
            {
                killJob();
                throw new InterruptedException();
            }

            if (this.isInterrupted())
                throw new InterruptedException();
            if (_worker != null)
            {
                if (_worker.getIsHalted())
                {
                    throw new InterruptedException();
                }
            }

            getJobStateFile();

            JobState jobState = getJobState();

            Date date = new Date();

            // Records the JVM's total allocated heap as reported by Runtime, not the memory in
            // use.
            long lMemory = Runtime.getRuntime().totalMemory();

            jobState.addMemoryAtTime(lMemory, date.getTime());

            writeJobState(false);
        }
        catch (InterruptedException ie)
        {
            throw ie;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //***************************************************************
    //***** killJob - kill this job.  This removes the kill, parameter and state files
    //***** and the scratch directory of the job.
    //***************************************************************
    void killJob()
    {
        try
        {
            // The file paths are derived from the job ID through the job manager, so they match
            // the paths used when the job was set up.
            String sJobID = _jobState.getJobID();
            String sParamsFile = "";
            String sKillFile = "";
            String sStateFile = "";
            String sScratchDirectory = "";

            sParamsFile = JobManager.singleton().getJobParamsFilePath(sJobID);
            sKillFile = JobManager.singleton().getJobKillFilePath(sJobID);
            sStateFile = JobManager.singleton().getJobStateFilePath(sJobID);

            File fKillFile = new File(sKillFile);
            File fParamsFile = new File(sParamsFile);
            File fStateFile = new File(sStateFile);

            sScratchDirectory = _parameterTree.string_get("Scratch", "");

            // The kill file is deleted first, so later monitor calls do not call killJob again for
            // the same request.
            fKillFile.delete();

            if (fParamsFile.exists())
                fParamsFile.delete();

            if (sScratchDirectory.length() > 1)
            {
                // Unlike run(), which removes the parent of the scratch path, this deletes the
                // scratch path itself, and only if it exists.
                File fScratchDirectory = new File(sScratchDirectory);
                if (fScratchDirectory.exists())
                    JobManagerFileMonitor.deleteDirectory(fScratchDirectory);
            }

            if (fStateFile.exists())
                fStateFile.delete();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

}
