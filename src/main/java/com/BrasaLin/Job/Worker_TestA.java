package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;

/**
 * Test worker that loads the CPU in nested loops and polls the halt flag once per outer pass.
 */
public class Worker_TestA extends Worker_Base
{
    //*****************************************************************************************************
    //***** prepareScratchDirectory
    //***** creates a file in a temporary scratch directory that the job will operate out of
    //*****************************************************************************************************
    public static void prepareScratchDirectory(Worker_TestA worker)
    {
        try
        {
            String sScratchDirectory = JobManager.singleton().getTemporaryScratchDirectory();
            // The file sits inside the temporary scratch directory. run() later deletes the parent
            // of the Scratch path, which is that directory.
            String sTempDatabaseFile = sScratchDirectory + File.separator + "test.dat";


            //*** in this test job, we create a temporary database file
            //*** and write a job state to that file
            JobState testJobState = new JobState();
            // Writing a JobState creates the file, so the Scratch path exists on disk.
            JobState.writeJobState(sTempDatabaseFile, testJobState);


            //*** then this test worker gets a parameter tree and sets the "scratch" parameter
            //*** to be the file that we just created
            worker.getParameterTree().string_put("Scratch", sTempDatabaseFile);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    //***************************************************************************************************
    //***** getParameterTree() this is how the derived class tells the worker
    //****** what parameters are needed to run this worker
    //***************************************************************************************************
    public ParameterTree getParameterTree()
    {
        // Each call puts Outer = 2000 and Inner = 1000000 into the tree before returning it.
        try
        {
            m_parameterTree.int_put("Outer", 2000);
            m_parameterTree.int_put("Inner", 1000000);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return m_parameterTree;
    }

    //**** returns a string that will be displayed as the job description
    @Override
    public String getDescription()
    {
        return "TestA";
    }

    //****************************************************************************************
//***** work - do the work that the Worker_Base is supposed to do
//****************************************************************************************
    @Override
    public void work() throws Exception
    {
        try
        {
            //*** get job parameters
            int numOuterLoop = m_parameterTree.int_get("Outer", 2000);
            int numInnerLoop = m_parameterTree.int_get("Inner", 1000000);


            //*** do some calculations
            double sum1 = 0;
            double sum2 = 0;
            for (int n = 1; n <= numOuterLoop; n++)
            {
                //***** check for halting here
                if (m_bIsHalted)
                    return;

                // Runs Inner minus 1 times: 999,999 for 1,000,000.
                for (int m = 1; m < numInnerLoop; m++)
                {
                    double v1 = Math.log(1 + n + m);
                    double v2 = Math.log10(1 + n + m);
                    sum1 += v1;
                    sum2 += v2;

                    // Both sums are divided down to stay at or below 1e10, keeping them bounded.
                    // Example: 1.2e10 becomes 1.2e9.
                    while (sum1 > 1.e+10)
                    {
                        sum1 /= 10.;
                    }
                    while (sum2 > 1.e+10)
                    {
                        sum2 /= 10.;
                    }
                }
            }
        }
        catch (Exception error)
        {
            // Rethrown so run() records FinishedFailure and calls cleanup.
            throw error;
        }
    }

    //***************************************************************************************************
//***** cleanupAfterFinishedFailure() will be called when the job
//***** is halted or fails
//*** Tasks can be:
//*** 1. close files
//*** 2. delete scratch files(s)
//***
//***************************************************************************************************
    @Override
    public void cleanupAfterFinishedFailure()
    {

    }
}
