package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Main interface to the JobManager, can execute other jobs.
 */
public class JobManager 
{
    static JobManager _singleton;
    
    /**
     * Constructor - use singleton() to access object.
     */
    JobManager()
    {
    }
    
    /**
     * Singleton.
     * @return 
     */
    static public JobManager singleton()
    {
        // Created lazily on the first call; later calls return the same instance.
        if ( _singleton == null ){
            _singleton = new JobManager();
        }
        return _singleton;
    }
    
    /**
     * Add a listener for job finished.
     * @param listener 
     */
    public void addJobFinishedListener(IJobFinishedListener listener)
    {
        try
        {
            // Failures, including being unable to create the jobs directory, are logged to
            // ExceptionMonitor and not rethrown. The caller gets no signal that the listener was
            // not added.
            this.getFileMonitor().addJobFinishedListener(listener);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Remove a listener for job finished.
     * @param listener 
     */
    public void removeJobFinishedListener(IJobFinishedListener listener)
    {
        try
        {
            this.getFileMonitor().removeJobFinishedListener(listener);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Add a listener for job progress.
     * @param sJobID
     * @param listener 
     */
    public void addJobStateListener(String sJobID, IJobStateListener listener)
    {
        try
        {
            this.getFileMonitor().addJobStateListener(sJobID, listener);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Return if the given job finished listener
     *  is registered.
     * @param listener
     * @return 
     */
    public boolean containsJobFinishedListener(IJobFinishedListener listener)
    {
        try
        {
            return this.getFileMonitor().containsJobFinishedListener(listener);
        }
        catch (Exception ex)
        {
            // A failure reads as "not registered".
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    /**
     * Return if the given state listener for 
     *  the given job is registered.
     * @param sJobID
     * @param listener
     * @return 
     */
    public boolean containsJobStateListener(String sJobID, IJobStateListener listener)
    {
        try
        {
            return this.getFileMonitor().containsJobStateListener(sJobID, listener);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }
    
    /**
     * Remove a listener for job progress.
     * @param listener 
     */
    public void removeJobStateListener(IJobStateListener listener)
    {
        try
        {
            this.getFileMonitor().removeJobStateListener(listener);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Get the job thread monitor.
     * @return 
     */
    public IWorkerMonitor getWorkerMonitor()
    {
        return _monitor;
    }
    
    /**
     * Get the file monitor.
     * @return
     * @throws Exception 
     */
    public JobManagerFileMonitor getFileMonitor() throws Exception
    {
        // Created once, using the jobs directory current at the first call. Changing the project
        // directory later updates the path getters below but not this monitor, so set the project
        // directory before any listener or job call.
        if ( _fileMonitor == null ){
            _fileMonitor = new JobManagerFileMonitor(getJobsDirectory());
        }
        return _fileMonitor;
    }
    
    /**
     * Remove a list of jobs.
     * @param jobs 
     */
    public void removeJobs(ArrayList<String> jobs)
    {
        try
        {
            if ( jobs == null ){
                return;
            }
            
            for(int iJob=0;iJob<jobs.size();iJob++)
            {
                String sJobID = jobs.get(iJob);
                removeJob(sJobID);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Remove the given job.
     * @param sJobID 
     */
    public void removeJob(String sJobID)
    {
        try
        {
            this.getFileMonitor().removeJob(sJobID);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Get the job state info for the given job.
     * @param sJobID
     * @return 
     */
    public JobState getJobState(String sJobID)
    {
        try
        {
            return this.getFileMonitor().getJobState(sJobID);
        }
        catch (Exception error)
        {
            // Null means either the lookup failed or the file monitor returned null.
            ExceptionMonitor.add(error);
            return null;
        }
    }
    
    /**
     * Get all jobs in a given running state.
     * @param status
     * @return 
     */
    public ArrayList<String> getJobs(JobStatus status)
    {
        ArrayList<String> jobs;
        
        try
        {
            jobs = this.getFileMonitor().getJobs(status);
        }
        catch (Exception error)
        {
            // On failure the caller gets an empty list, which cannot be told apart from "no jobs
            // in this state".
            ExceptionMonitor.add(error);
            jobs = new ArrayList<String>();
        }
        
        return jobs;
    }
    
    /**
     * Get a list of all known jobs.
     * @return 
     */
    public ArrayList<String> getAllJobs()
    {
        ArrayList<String> jobs = new ArrayList<String>();
        
        try
        {
            jobs = this.getFileMonitor().getAllJobs();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            jobs = new ArrayList<String>();
        }
        
        return jobs;
    }
    
    /**
     * Run the given job in a thread.
     * @param sJobID
     * @param sClassName 
     * @throws Exception 
     */
    public void runJobInThread(String sJobID, String sClassName) throws Exception
    {
        String sJobStateFilePath = this.getJobStateFilePath(sJobID);
        String sJobParamsFilePath = this.getJobParamsFilePath(sJobID);
        
        File fJobStateFile = new File(sJobStateFilePath);
        File fJobParamsFile = new File(sJobParamsFilePath);
            
        // Both files must exist before anything is read or any worker class is loaded, so a
        // missing file creates no worker.
        if ( fJobStateFile.exists() == false ){
            throw new Exception("Missing state file for job : " + sJobID);
        }
        if ( fJobParamsFile.exists() == false ){
            throw new Exception("Missing params file for job : " + sJobID);
        }
        
        JobState jobState = JobState.readJobState(sJobStateFilePath);
        
        ParameterTree paramTree = new ParameterTree();
        paramTree.read(sJobParamsFilePath);
        
        // Create the worker
        Class workerClass = Class.forName(sClassName);
        // Requires an accessible no-argument constructor. The type check comes after construction,
        // so a constructor's side effects still run for a rejected class.
        Object workerObj = workerClass.newInstance();
        if ( !(workerObj instanceof Worker_Base) ){
            throw new Exception("Invalid worker class name '" + sClassName + "'");
        }
        Worker_Base worker = (Worker_Base)workerObj;
        
        JobWorkerThread jobWorkerThread = new JobWorkerThread(worker, paramTree, jobState, sJobStateFilePath);
         // Registered before start, so the monitor holds the thread from the moment it can run.
         _monitor.addWorkerThread(jobWorkerThread);
        jobWorkerThread.start();
    }
    
    /**
     * Get the log file for the given job
     * @param sJobID
     * @return
     * @throws Exception 
     */
    public String getLogFilePath(String sJobID) throws Exception
    {
        String sJobDirectory = getJobsDirectory();
        // All per-job files share one base name in the jobs directory. Job "abc" gives
        // Jobs/abc.txt, .state, .params and .kill. Each getter may create the jobs directory.
        String sJobLogFile = sJobDirectory + File.separator + sJobID + ".txt";
        return sJobLogFile;
    }
    
    /**
     * Get the state file path for the given job.
     * @param sJobID
     * @return
     * @throws Exception 
     */
    public String getJobStateFilePath(String sJobID) throws Exception
    {
        String sJobDirectory = this.getJobsDirectory();
        String sJobStateFile = sJobDirectory + File.separator + sJobID + ".state";
        return sJobStateFile;
    }
    
    /**
     * Get the params file path for the given job.
     * @param sJobID
     * @return
     * @throws Exception 
     */
    public String getJobParamsFilePath(String sJobID) throws Exception
    {
        String sJobDirectory = this.getJobsDirectory();
        String sJobStateFile = sJobDirectory + File.separator + sJobID + ".params";
        return sJobStateFile;
    }
    
    /**
     * Get the kill file for the given job.
     * @param sJobID
     * @return
     * @throws Exception 
     */
    public String getJobKillFilePath(String sJobID) throws Exception
    {
        String sJobDirectory = this.getJobsDirectory();
        String sJobKillFile = sJobDirectory + File.separator + sJobID + ".kill";
        return sJobKillFile;
    }
    
    /**
     * Set the scratch directory
     * @param sScratchDirectory
     * @throws Exception 
     */
    public void setScratchDirectory(String sScratchDirectory) throws Exception
    {
        File fScratchDir = new File(sScratchDirectory);
        // The directory is created before the field is set, so a failure keeps the previous
        // scratch directory.
        if ( fScratchDir.exists() == false ){
            if ( fScratchDir.mkdirs() == false ){
                throw new Exception("Unable to create directory : " + sScratchDirectory);
            }
        }
        _sScratchDirectory = sScratchDirectory;
    }
    
    public static final String Scratch = "Scratch";
    
    /**
     * Get the scratch directory.
     * @return 
     */
    public String getScratchDirectory() throws Exception
    {
        // Empty means none was set, and the fallback is <home>/Scratch. A set directory is
        // recreated if it was removed after being set.
        if ( _sScratchDirectory.equals("") == false ){
            File fScratchDir = new File(_sScratchDirectory);
            if ( fScratchDir.exists() == false ){
                if ( fScratchDir.mkdirs() == false ){
                    throw new Exception("Unable to create directory : " + _sScratchDirectory);
                }
            }
            return _sScratchDirectory;
        }
        
        String sHomeDir = SharedApplicationData.singleton().homeDirectory();
        
        String sScratchDir = sHomeDir + File.separator + Scratch;
        
        File fScratchDir = new File(sScratchDir);
        if ( fScratchDir.exists() == false ){
            if ( fScratchDir.mkdirs() == false ){
                throw new Exception("Unable to create directory : " + sScratchDir);
            }
        }
        
        return sScratchDir;
    }
    
    // Execution location of the app.
    String _sExecutionDirectory = "";
    String _sExecutionJarFile = "";
    String _sExecutionJarFilePath = "";
    boolean _bInitialized = false; // Executable jar file was found by initialize
    Exception _initializeError = null; // Any error initializing the JobManager
    
    String _sProjectDirectory = "";
    String _sScratchDirectory = "";
    
    // Thread monitor
    JobManagerWorkerMonitor _monitor = new JobManagerWorkerMonitor();
    
    // File monitor
    JobManagerFileMonitor _fileMonitor = null;
            
    /**
     * Get the jobs directory, if it is not already
     * existing, then it is created.
     * 
     * The directory used is:
     *   Project directory, or the app home directory if none is set
     *    Jobs
     * 
     * @return
     * @throws Exception 
     */
    String getJobsDirectory() throws Exception
    {
        String sHomeDir = SharedApplicationData.singleton().homeDirectory();
        // Empty means no project is set, and the app home directory is used.
        if ( _sProjectDirectory.equals("") == false ){
            sHomeDir = _sProjectDirectory;
        }
        String sJobsDir = sHomeDir + File.separator + "Jobs";
        
        File fJobsDir = new File(sJobsDir);
        
        // The exists check comes first because mkdirs also returns false when the directory is
        // already there.
        if ( fJobsDir.exists() == false ){
            if ( fJobsDir.mkdirs() == false ){
                throw new Exception("Unable to create directory : " + sJobsDir);
            }
        }
        
        return sJobsDir;
    }
    
    /**
     * Find a Log File argument
     * @param args
     * @return 
     */
    public String findLogFile(String[] args)
    {
        if ( args == null ){
            return "";
        }
        
        // Stops one short of the end because each flag takes the next argument as its value, so a
        // trailing "-logFile" with no value is ignored. The first match wins; {"-logFile"} alone
        // gives "".
        for(int iArg=0;iArg<args.length-1;iArg++)
        {
            String sFlag = args[iArg];
            String sValue = args[iArg + 1];
            
            if ( sFlag.equals("-logFile") ){
                return sValue;
            }
        }
        
        return "";
    }
    
    /**
     * Find a batch job ID argument
     * @param args
     * @return 
     */
    public String findJobID(String[] args)
    {
        if ( args == null ){
            return "";
        }
        
        // Same pairing rule as findLogFile: a trailing "-batch" with no value is ignored, and the
        // first occurrence wins.
        for(int iArg=0;iArg<args.length-1;iArg++)
        {
            String sFlag = args[iArg];
            String sValue = args[iArg + 1];
            
            if ( sFlag.equals("-batch") ){
                return sValue;
            }
        }
        
        return "";
    }
    
    /**
     * Find a class name argument
     * @param args
     * @return 
     */
    public String findClassName(String[] args)
    {
        if ( args == null ){
            return "";
        }
        
        // Same pairing rule: a trailing "-batchClass" is ignored, and the first occurrence wins.
        for(int iArg=0;iArg<args.length-1;iArg++)
        {
            String sFlag = args[iArg];
            String sValue = args[iArg + 1];
            
            if ( sFlag.equals("-batchClass") ){
                return sValue;
            }
        }
        
        return "";
    }
    
    /**
     * Return if the app is in batch mode.
     * @param args
     * @return 
     */
    public boolean isInBatchMode(String[] args)
    {
        try
        {
            String sBatchClass = findClassName(args);
            String sJobID = findJobID(args);
            
            // Batch mode needs both "-batchClass" and "-batch" with values. "-logFile" is
            // optional. Null args make both finders return "", so the result is false.
            if ( sBatchClass.equals("") || sJobID.equals("") ){
                return false;
            }
        }
        catch (Exception error)
        {
            // Any error is treated as "not in batch mode".
            error.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Run the job in batch mode.
     * @param args
     */
    public void runBatchMode(String[] args)
    {
        try
        {
            String sBatchClass = findClassName(args);
            String sJobID = findJobID(args);
            String sLogFile = findLogFile(args);
            // An empty result means no "-logFile" was given. A one-character value is also left
            // unused here.
            if ( sLogFile.length() > 1 ){
                ExceptionMonitor.instance().setPath(sLogFile);
            }

            // Returns once the worker thread has started. Failures before that, such as missing
            // job files or a bad class name, are only printed.
            runJobInThread(sJobID, sBatchClass);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }
    
    /**
     * Set the project directory.
     * @param sProjectDirectory
     */
    public void setProjectDirectory(String sProjectDirectory)
    {
        _sProjectDirectory = sProjectDirectory;
    }
    
    /**
     * Get the project directory
     * @return 
     */
    public String getProjectDirectory()
    {
        return _sProjectDirectory;
    }
    
    /**
     * Initialize the job manager with the executable jar file.
     * @param sExeDirectory
     * @param sExecutableJarFile
     */
    public void initialize(String sExeDirectory, String sExecutableJarFile)
    {
        try
        {
            _bInitialized = false;

            String sJarPath = sExeDirectory + File.separator + sExecutableJarFile;

            File exeDir = new File(sExeDirectory);
            File exeJar = new File(sJarPath);
            
            if ( exeJar.exists() ){
                _sExecutionJarFile = sExecutableJarFile;
                _sExecutionDirectory = sExeDirectory;
                _sExecutionJarFilePath = sJarPath;
                _bInitialized = true;
                return;
            }

            // Fall back to the "dist" directory two levels above the executable directory
            File classesDir = exeDir.getParentFile();
            File buildDir = classesDir.getParentFile();

            // With executable directory /a/b/c, this looks for /a/dist/<jar>.
            String sDistDir = buildDir.getPath() + File.separator + "dist";
            sJarPath = sDistDir + File.separator + sExecutableJarFile;

            exeJar = new File(sJarPath);
            
            if ( exeJar.exists() ){
                _sExecutionJarFile = sExecutableJarFile;
                // The execution directory stays the one passed in, even though the jar was found
                // under dist.
                _sExecutionDirectory = sExeDirectory;
                _sExecutionJarFilePath = sJarPath;
                _bInitialized = true;
                return;
            }

            // A jar that cannot be found does not throw. _bInitialized stays false and the reason
            // is kept in _initializeError.
            _initializeError = new Exception("Unable to find : " + sExecutableJarFile + " in directory " + sExeDirectory);
            return;

        }
        catch (Exception error)
        {
          _initializeError = error;
          // The try body throws no checked exceptions, so only runtime errors reach here. One
          // example is a null parent when the executable directory has fewer than two ancestors.
          // They are recorded in _initializeError and then propagated to the caller.
          throw error;
        }
    }
    
    /**
     * Get the path to a temporary directory inside
     *  the scratch directory.
     * @return 
     */
    public String getTemporaryScratchDirectory()
    {
        try
        {
            // A new random subdirectory on every call, so two calls never share a directory.
            return Tools_FileSystem.confirmSubDirectoryExists(this.getScratchDirectory(), UUID.randomUUID().toString());
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // On failure the literal "ERROR" is returned instead of a path, so callers must check
            // for it before using the result.
            return "ERROR";
        }
    }
}
