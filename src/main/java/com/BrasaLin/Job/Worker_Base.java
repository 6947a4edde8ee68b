package com.BrasaLin.Job;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Tools.Tools_Strings;

import javax.swing.DefaultListModel;

/**
 * Base for jobs run by JobWorkerThread. Halting is cooperative: work must poll m_bIsHalted, or the
 * monitor callbacks throw once it is set.
 */
public abstract class Worker_Base
{
    protected long m_startTime;

    public Worker_Base()
    {
        // The clock starts at construction. resetStartTime restarts it for runTime and message
        // stamps.
        m_startTime = System.currentTimeMillis();
    }

    public void resetStartTime()
    {
        m_startTime = System.currentTimeMillis();
    }

    public long runTime()
    {
       // Whole seconds, truncated: 2,999 ms gives 2.
       return (System.currentTimeMillis() - m_startTime)/1000;
    }

    public abstract String getDescription();

    //*** termination is asynchronous - so if this is false, and the user
    //*** wants to terminate the Worker_Base, this will be set to true.
    protected volatile boolean m_bIsHalted = false;

    //*** set of parameters that will be used for working.  Can also be set by the derived class worker.
    protected ParameterTree m_parameterTree = new ParameterTree();

    //*** path of the scratch directory of this worker
    protected String m_scratchPath = null;
	
	//*** percent of work completed
	protected double m_percentDone = 0.0;

    public synchronized double percentDone()
    {
        return m_percentDone;
    }
	
	//*** list model for the list window
	protected DefaultListModel<String> m_listModel = new DefaultListModel<String>();

    protected Object m_dataObject;

    //*** getListModel
    public DefaultListModel<String> listModel()
    {
        return m_listModel;
    }

    public void addToMessageList(String s)
    {
    	// Null and empty messages are ignored. The newest goes to index 0, and the list is capped
    	// at 500 by dropping the oldest from the end. Exceptions are swallowed, so adding a
    	// message never fails the caller.
    	try
    	{
    		if (s == null)
                return;
    		if (s.length() < 1)
    			return;
    		
    		int seconds = (int)runTime();
    			
    		String t = Tools_Strings.runTimeMessage(seconds);
    		
            m_listModel.add(0, t + " - " + s);

            while (m_listModel.size() > 500)
            {
                m_listModel.remove(m_listModel.size() - 1);
            }
    	}
    	catch (Exception e)
    	{
    		
    	}
    }

	//*** informational status messages that derived worker can set to indicate
	//*** in-progress action or status, one per level
	protected String[] m_message = new String[5];
    /**
     * Valid levels are 0 to 4. Out-of-range or unset levels return a single space, never null or
     * empty.
     */
    public synchronized String getMessage(int level)
    {
    	try
    	{
        if (level < 0 || level >= m_message.length)
            return " ";
        
        String s = m_message[level];
        
        if (s != null)
            return s;
    	}
    	catch (Exception ex)
    	{
       		
    	}
        return " ";
    }

//****************************************************************************************
//***** work - do the work that the Worker_Base is supposed to do
	//**************************************************************************************** 
	public abstract void work() throws Exception;

	
    //***************************************************************************************	
	//***** cleanupAfterFinishedFailure() will be called when the job
	//***** is halted or fails
	//*** Tasks can be:
	//*** 1. close files
	//*** 2. delete scratch files(s)
	//*** 
	//***************************************************************************************
	public abstract void cleanupAfterFinishedFailure();

	//***************************************************************************************	
	//***** setScratchPath()
	//*** Sets the path to the scratch directory where this job is operating.
	//***************************************************************************************
	public void setScratchPath(String scratchPath)
	{
		m_scratchPath = scratchPath;
	}
	
	//***************************************************************************************	
	//***** scratchPath()
	//***************************************************************************************
	public String scratchPath()
	{
		return m_scratchPath;
		
	}
	
	//***************************************************************************************	
	//***** getIsHalted()
	//***************************************************************************************
	public boolean getIsHalted()
	{
		return m_bIsHalted;
	}
	
	//***************************************************************************************	
	//***** setIsHalted
	//***************************************************************************************
	public void setIsHalted(boolean bIsHalted)
	{
		 // Setting the flag has effect only when work polls it or a monitor callback checks it.
		 m_bIsHalted = bIsHalted;
	}
	
	//***************************************************************************************	
	//***** getParameterTree()
	//***************************************************************************************
	public ParameterTree getParameterTree()
	{
		return m_parameterTree;
	}
	
	//***************************************************************************************	
	//***** setParameterTree
	//***************************************************************************************
    public void setParameterTree(ParameterTree params)
	{
		// Replaces the default tree. JobWorkerThread passes its own tree, which may be null.
		m_parameterTree = params;
	}

    //***************************************************************************************
    //***** getDataObject()
    //***************************************************************************************
    public Object getDataObject()
    {
        return m_dataObject;
    }

    //***************************************************************************************
    //***** setDataObject
    //***************************************************************************************
    public void setDataObject(Object obj)
    {
        m_dataObject = obj;
    }
}
