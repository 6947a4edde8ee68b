/*
 * Abstract base for a unit of work. It carries status, progress and message fields exposed through
 * the IAction_Base getters and setters, and requires subclasses to implement work. Its parameter
 * tree Hasher is saved as a Parameters child element of an XML node. Reading clears Hasher, loads
 * it if that child exists, and then calls the justReadFromNode hook so that subclasses can react
 * to the loaded parameters.
 */
package com.BrasaLin.Action;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.IAction_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.lang.ref.WeakReference;

import org.w3c.dom.Element;

public abstract class Action_Base implements IAction_Base
{
	//------------------- statuses ------------------------------------
	public String Description   = "Error";
	/**
	 * Actions start pending and not failed, with empty messages and zero progress.
	 */
	public Action_Status Status =  Action_Status.Pending;
	public double PercentDone = 0;
	public boolean Failed = false;
	public String FailureReason = "";
	public String FinishMessage = "";
	public String StatusMessage = "";
	public double SubTaskPercentDone = 0;
	public String SubTaskStatusMessage = "";
	
	public boolean getFailed()	{	return  Failed; }
	public void    setFailed( boolean bFailed)	{	Failed = bFailed; }


	public double  getPercentDone()				{ return PercentDone; }
	public void    setPercentDone  (double  dPercentDone){		PercentDone =  dPercentDone; }
	
	public String  getStatusMessage() 		   {return StatusMessage; }
	public void    setStatusMessage (String sMessage)   {		StatusMessage = sMessage; }

	public String  getFailureReason() 		   	   {  return FailureReason; }
	public void    setFailureReason (String  sFailureReason)
						{			FailureReason = sFailureReason; }
	
	public String  getFinishMessage()				{ return FinishMessage; }
	public void    setFinishMessage(String sFinishMessage)
											{ FinishMessage = sFinishMessage; }

	public double  getSubTaskPercentDone()			{ return SubTaskPercentDone; }
	public void    setSubTaskPercentDone  (double  dPercentDone){ SubTaskPercentDone =  dPercentDone; }

	public String  getSubTaskStatusMessage() 		   {return SubTaskStatusMessage; }
	public void    setSubTaskStatusMessage (String sMessage)   {SubTaskStatusMessage = sMessage; }
	
	
	
  /**
   * Each concrete action performs its job here, using the given monitor for progress and messages.
   */
  public     abstract boolean work(IProgressMonitor monitor);
	
	
  public int MemoryRequired = 128;


	
  /**
   * Holds the action's parameters; writeContentsToNode saves it and readContentsFromNode restores
   * it.
   */
  public ParameterTree Hasher = new ParameterTree();	
    

  /**
   * Declared volatile so that a value set from another thread is seen by other threads without
   * locking.
   */
  public volatile boolean Halt=false;
  /**
   * A weak reference, so holding an action does not keep its Action_Thread from being garbage
   * collected.
   */
  public WeakReference<Action_Thread> ThreadRef = null;
  
  public boolean RequiresRefractionStaticsProject = false;
  
  public boolean RequiresDelayTimeData = false;
  public boolean ComputingShearWaveDelayTimes=false;
  public boolean RequiresCompleteTraceTable = true;
  public Action_SharedDelayTimeData DelayTimeData;

  public String SandboxPath="";
  
  public boolean DelayTimeDataModified=false;
  
  public boolean UseGriddedVelocity				  = false;
  public boolean UseAnisotropicGriddedVelocity  = true;
  
  

  
  public void writeContentsToNode( Element node ) 
  		throws Exception
  { 
    try
    {
    	// The element is created from the node's own document, which DOM requires before it can be
    	// appended to that node.
    	Element paramNode = node.getOwnerDocument().createElement( "Parameters");
    	Hasher.writeToNode( paramNode, false, false );
    	node.appendChild( paramNode );
  	}
  	catch (Exception ex)
  	{
  		ExceptionMonitor.add (ex);
  		throw ex;
  	}
  	
  }//end writeContentsToNode


  
  
  public void readContentsFromNode     ( Element node )
    throws Exception
    {
		  try
		  {			
				// Clearing first means a node with no Parameters child leaves an empty tree
				// instead of the previous values.
				Hasher.clear();
			  
				Element paramNode = Tools_XML.getChildWithTagName( node, "Parameters", false );
				if (paramNode != null)
					Hasher.readFromNode( paramNode );
				
				// The hook runs whether or not a Parameters child was found.
				justReadFromNode();
			}
		  catch (Exception ex)
		  {
		    ExceptionMonitor.add( ex );
		    throw ex;
		  }
    }//end readContentsFromNode

  	
  	/**
  	 * Does nothing by default; subclasses override it to react to newly loaded parameters.
  	 */
  	protected void justReadFromNode( )
  	{
  	}
  	
  

  
}//end class
