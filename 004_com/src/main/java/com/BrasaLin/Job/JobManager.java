package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ClassNameResolver;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * JobManager is a single point of entry for modifying the job system
 * @see JobTask
 * @see JobService
 * @see JobStore
 * @see JobQueue
 */
public class JobManager
{
    static JobManager instance;
    
    String jobDirectory = "";
    String jobName = "";
    String jobPath = "";
    boolean jobFound = false;
    Exception lastError = null;
    
    String workingDirectory = "";
    String rootDirectory = "";
    
    JobQueue jobQueue = new JobQueue();
    JobService service = null;
    
    public static final String defaultJobsName;
    
    private static final String[] labelTable;
    static {
        // decode the label table from its encoded chunks
        String[] parts = new String[19];
        int idx = 0;
        String input = "";
        int pos = -1, len = input.length(), key = 98;
        char chunkLen = 5;

        byte mode = -1;
        char[] hex;
        for (;;) {
            pos++;
            String chunk = input.substring(pos, pos + chunkLen);
            hex = chunk.toCharArray();
            int hexLen = hex.length;
            for (int i = 0; i < hexLen; i++) {
                int xorMask = switch (i % 7) {
                    case 0 -> key ^ 0x12;
                    case 1 -> key ^ 0x67;
                    case 2 -> key ^ 0x22;
                    case 3 -> key ^ 0xB;
                    case 4 -> key ^ 0x38;
                    case 5 -> key ^ 0x46;
                    default -> key ^ 0x5E;
                };
                hex[i] ^= xorMask;
            }
            String decoded = new String(hex).intern();

            parts[idx++] = decoded;
            pos += chunkLen;
            if (pos < len) {
                chunkLen = input.charAt(pos);
                continue;
            }
            if (mode == 0) {
                break;
            }
            // continue with the second encoded string
            input = "";
            len = input.length();
            chunkLen = 17;
            pos = -1;
            key = 17;
            mode = 0;
        }
        labelTable = parts;

        defaultJobsName = com.BrasaLin.Job.JobManager.labelTable[16];
    }
    
    JobManager(){}
    
    /**
     * Get instance of job manager
     * @return singleton instance
     */
    public static JobManager getInstance(){
        if (instance == null){
            instance = new JobManager();
        }
        return instance;
    }
    
    /**
     * Add job
     * @param job job to add
     */
    public void addJob(JobTask job){
        try {
            getService().addJob(job);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Remove job
     * @param job job to remove
     */
    public void removeJob(JobTask job){
        try {
            getService().removeJob(job);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Assign new listener
     * @param jobName job to attach to
     * @param listener listener to assign
     */
    public void setListener(String jobName, JobListener listener){
        try {
            getService().setListener(jobName, listener);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Check if job exists
     * @param job job to check for
     * @return true if job exists
     */
    public boolean hasJob(JobTask job){
        boolean out = false;
        try {
            out =  getService().hasJob(job);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
        return out;
    }
    
    /**
     * Check if listener exists
     * @param jobName job name to check
     * @param listener listener to check for
     * @return true if listener exists
     */
    public boolean hasListener(String jobName, JobListener listener){
        try {
            return getService().hasListener(jobName, listener);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
        return false;
    }
    
    /**
     * Remove job listener
     * @param listener listener to remove
     */
    public void removeListener(JobListener listener){
        try {
            getService().removeListener(listener);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Get job store
     * @return job queue store
     */
    public JobStore getJobStore(){
        return jobQueue;
    }
    
    /**
     * Get reference to job service
     * @return job service
     * @throws Exception exceptions
     */
    public JobService getService() throws Exception {
        try {
            if (service == null){
                service = new JobService(getJobsDirectory());
            }
        } catch(Exception ex){
            throw ex;
        }
        return service;
    }
    
    /**
     * Add jobs to the service
     * @param jobs list of job names that reside within the jobs directory
     */
    public void addJobs(ArrayList<String> jobs){
        boolean halt = JobInfo.isHaltRequested();
        try {
            if (jobs == null){
                return;
            }

            for (String job:jobs){
                try {
                    addJobByName(job);
                    if (!halt){
                        continue;
                    }
                    return;
                }catch(Exception ex){
                    throw ex;
                }
            }
        } catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Add job, by name, to job service
     * @param jobName name of job to add to the service 
     */
    public void addJobByName(String jobName){
        try{
            getService().addJobByName(jobName);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Get job information
     * @param jobName name of the job to retrieve information for
     * @return job information
     */
    public JobInfo getJobInfo(String jobName){
        try {
            return getService().getJobInfo(jobName);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
        return null;
    }
    
    /**
     * Find jobs in job queue
     * @param pickingMenu pickingMenu containing search criteria
     * @return list of jobs that match the provided search criteria
     */
    public ArrayList<String> findJobs(PickingMenu pickingMenu) {
        ArrayList<String> out;
        try {
            out =  getService().findJobs(pickingMenu);
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
            out = new ArrayList<>();
        }
        return out;
    }
    
    /**
     * Get all job names
     * @return list of job names
     */
    public ArrayList<String> getAllJobNames(){
        ArrayList<String> out = new ArrayList<>();
        try {
            out =  getService().getAllJobNames();
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
            out = new ArrayList<>();
        }
        return out;
    }
    
    /**
     * Start a new job
     * @param jobName name of the job to start
     * @param jobClass name of the job class
     * @throws Exception exceptions
     */
    public void startJob(String jobName, String jobClass) throws Exception {
        String jobInfoPath = getJobInfoPath(jobName);
        String jobParametersPath = getJobParametersPath(jobName);
        
        File jobInfoFile = new File(jobInfoPath);
        File jobParametersFile = new File(jobParametersPath);
        
        try {
            if (!jobInfoFile.exists()){
                throw new Exception(com.BrasaLin.Job.JobManager.labelTable[3] + jobName);
            }
            
            try {
                if (!jobParametersFile.exists()){
                    throw new Exception(com.BrasaLin.Job.JobManager.labelTable[13] + jobName);
                }

                JobInfo jobInfo = JobInfo.fromFile(jobInfoPath);
                ParameterTree parameterTree = new ParameterTree();
                parameterTree.read(jobParametersPath);

                Class c = Class.forName(ClassNameResolver.resolve(jobClass));
                Object obj = c.newInstance();

                try {
                    if (!(obj instanceof JobWorker)){
                        throw new Exception(com.BrasaLin.Job.JobManager.labelTable[1] + jobClass + "");
                    } else {
                        JobWorker jobWorker = (JobWorker)obj;

                        JobProcess process = new JobProcess(jobWorker,parameterTree,jobInfo, jobInfoPath);

                        jobQueue.addProcess(process);
                        process.start();
                    }
                } catch (Exception ex){
                    throw ex;
                }
            } catch (Exception ex){
                throw ex;
            }
        } catch (Exception ex){
            throw ex;
        }
    }
    
    /**
     * Get path to job archive directory
     * @param jobName name of the job to search for
     * @return path to job archive
     * @throws Exception exceptions
     */
    public String getJobArchivePath(String jobName) throws Exception {
        String out = "";
        String jobsDir = getJobsDirectory();
        out = jobsDir + File.separator + jobName + com.BrasaLin.Job.JobManager.labelTable[5];
        return out;
    }
    
    /**
     * Get path to job information file
     * @param jobName name of the job to search for
     * @return path to job information file
     * @throws Exception exceptions
     */
    public String getJobInfoPath(String jobName) throws Exception {
        String out = "";
        String jobsDir = getJobsDirectory();
        out = jobsDir + File.separator + jobName + com.BrasaLin.Job.JobManager.labelTable[8];
        return out;
    }
    
    /**
     * Get path to job parameters file
     * @param jobName name of the job to search for
     * @return path to job parameters
     * @throws Exception exceptions
     */
    public String getJobParametersPath(String jobName) throws Exception {
        String out = "";
        String jobsDir = getJobsDirectory();
        out = jobsDir + File.separator + jobName + com.BrasaLin.Job.JobManager.labelTable[15];
        return out;
    }
    
    /**
     * Get path to job log file
     * @param jobName name of the job to search for
     * @return path to job log file
     * @throws Exception exceptions
     */
    public String getJobLogPath(String jobName) throws Exception {
        String out = "";
        String jobsDir = getJobsDirectory();
        out = jobsDir + File.separator + jobName + com.BrasaLin.Job.JobManager.labelTable[4];
        return out;
    }
    
    /**
     * Set root directory 
     * @param path root directory path to set
     * @throws Exception exceptions
     */
    public void setRootDirectory(String path) throws Exception{
        File rootDirFile = new File(path);
        try {
            if (rootDirFile.exists() || rootDirFile.mkdirs()){
                rootDirectory = path;
            } else {
                throw new Exception(com.BrasaLin.Job.JobManager.labelTable[10] + path);
            }
        } catch (Exception ex){
            throw ex;
        }
    }
    
    /**
     * Get root directory
     * @return root directory path
     * @throws Exception exceptions
     */
    public String getRootDirectory() throws Exception{
        String out = "";
        if (!rootDirectory.equals("")){
            File rootDirFile = new File(rootDirectory);
            try {
                if (rootDirFile.exists() || rootDirFile.mkdirs()){
                    return rootDirectory;
                } else {
                    throw new Exception(com.BrasaLin.Job.JobManager.labelTable[6] + rootDirectory);
                }
            } catch (Exception ex){
                throw ex;
            }
        } else {
            out = SharedApplicationData.singleton().homeDirectory()+ File.separator+  com.BrasaLin.Job.JobManager.labelTable[14];
            File rootDirFile = new File(out);
            try {
                if (rootDirFile.exists() || rootDirFile.mkdirs()){
                    return out;
                } else {
                    throw new Exception(com.BrasaLin.Job.JobManager.labelTable[10] + out);
                }
            } catch (Exception ex){
                throw ex;
            }
        }
    }
    
    /**
     * Get jobs directory
     * @return jobs directory path
     * @throws Exception exceptions
     */
    String getJobsDirectory() throws Exception {
        String out = SharedApplicationData.singleton().homeDirectory();
        if (!workingDirectory.equals("")){
            out = workingDirectory;
        }
        out += File.separator +  com.BrasaLin.Job.JobManager.labelTable[12];
        File jobsDirFile = new File(out);
        try {
            if (jobsDirFile.exists() || jobsDirFile.mkdirs()){
                return out;
            } else {
                throw new Exception(com.BrasaLin.Job.JobManager.labelTable[10] + out);
            }
        } catch (Exception ex){
            throw ex;
        }
    }
    
    /**
     * Parse arguments for log path
     * @param arguments arguments to parse for log path
     * @return log path
     */
    public String getLogPathArgument(String[] arguments){
        boolean enabled = JobInfo.isRunEnabled();
        String output = "";
        if (arguments == null){
            return output;
        } 

        for (int i=0;i<arguments.length-1;i++){
            String value = arguments[i];
            String param = arguments[i+1];
            
            if (!enabled){ return value; }
            if (value.equals(com.BrasaLin.Job.JobManager.labelTable[7])){
                return param;
            }

            if (!enabled){ break; }
        }
        
        return output;
    }
    
    /**
     * Parse arguments for job name
     * @param arguments arguments to parse for job name
     * @return job name
     */
    public String getJobNameArgument(String[] arguments){
        boolean halt = JobInfo.isHaltRequested();
        String output = "";
        if (arguments == null){
            return output;
        } 

        for (int i=0;i<arguments.length-1;i++){
            String value = arguments[i];
            String param = arguments[i+1];
            
            if (halt){ return value; }
            if (value.equals(com.BrasaLin.Job.JobManager.labelTable[11])){
                return param;
            }

            if (halt){ break; }
        }
        
        return output;
    }
    
    /**
     * Parse arguments for job class
     * @param arguments arguments to parse for job class
     * @return job class
     */
    public String getJobClassArgument(String[] arguments){
        boolean enabled = JobInfo.isRunEnabled();
        String output = "";
        if (arguments == null){
            return output;
        } 

        for (int i=0;i<arguments.length-1;i++){
            String value = arguments[i];
            String param = arguments[i+1];
            
            if (!enabled){ return value; }
            if (value.equals(com.BrasaLin.Job.JobManager.labelTable[9])){
                return param;
            }

            if (!enabled){ break; }
        }
        
        return output;
    }
    
    /**
     * Determine if arguments contain required passed parameters
     * @param arguments arguments to parse
     * @return true if passed arguments are valid
     */
    public boolean hasRequiredArguments(String[] arguments){
        try {
            String jobClass = getJobClassArgument(arguments);
            String jobName = getJobNameArgument(arguments);
            
            try {
                if (jobClass.equals("") || jobName.equals("")){
                    return false;
                } else {
                    return true;
                }
            } catch (Exception ex){
                throw ex;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Start job from arguments
     * @param arguments passed through main of class
     */
    public void runFromArguments(String[] arguments){
        try {
            String jobClass = getJobClassArgument(arguments);
            String jobName = getJobNameArgument(arguments);
            String logPath = getLogPathArgument(arguments);
            
            try {
                if (logPath.length() > 1){
                    ExceptionMonitor.instance().setPath(logPath);
                }
                
                startJob(jobName, jobClass);
            } catch (Exception ex){
                throw ex;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Set working directory
     * @param dir working directory to set
     */
    public void setWorkingDirectory(String dir){
        workingDirectory = dir;
    }
    
    /**
     * Get working directory
     * @return working directory
     */
    public String getWorkingDirectory(){
        return workingDirectory;
    }
    
    /**
     * Locate job, store in class
     * @param directory directory to assign to the job
     * @param name name of the job
     */
    public void locateJob(String directory, String name){
        try {
            jobFound = false;
            String combo = directory + File.separator + name;
            
            File dirFile = new File(directory);
            File comboFile = new File(combo);
            
            if (comboFile.exists()){
                jobName = name;
                jobDirectory = directory;
                jobPath = combo;
                jobFound = true;
                return;
            }
            
            //try a subdirectory of the directory two levels above dirFile
            File parentFile = dirFile.getParentFile();
            File appFile = parentFile.getParentFile();
            String jobPathStr = appFile.getPath() + File.separator + com.BrasaLin.Job.JobManager.labelTable[2];
            combo = jobPathStr+ File.separator + name;
            
            comboFile = new File(combo);
            if (comboFile.exists()){
                jobName = name;
                jobDirectory = directory;
                jobPath = combo;
                jobFound = true;
                return;
            }
            
            this.lastError = new Exception(com.BrasaLin.Job.JobManager.labelTable[17]+name+com.BrasaLin.Job.JobManager.labelTable[18]+directory);
            
        } catch (Exception ex){
            this.lastError = ex;
            throw ex;
        }
    }
    
    /**
     * Create a new job directory
     * @return path to new job directory
     */
    public String createUniqueJobDirectory(){
        try {
            return Tools_FileSystem.confirmSubDirectoryExists(getRootDirectory(), UUID.randomUUID().toString());
        } catch (Exception ex){
            ExceptionMonitor.add(ex);
        }
        
        return com.BrasaLin.Job.JobManager.labelTable[0];
    }
}
