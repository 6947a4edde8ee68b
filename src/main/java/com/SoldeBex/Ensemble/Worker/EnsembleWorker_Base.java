/*
 * Base for workers that process an Ensemble. Subclasses supply work, the editor widget, parameter
 * syncing and output accessors, and callers run work through performWork. performWork resets the
 * status fields, throws when the worker is turned off, and times work in milliseconds. Parameters
 * live in a ParameterTree that is written to and read from a child XML element named by
 * Parameters, and cloneWithParameterTree copies that tree into a new instance. The project and
 * parent-sequence references are transient, so they are not serialized and must be set again after
 * deserializing.
 */
package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_XML;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.io.Serializable;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Element;

//EnsembleWorker_Base is the base class for any class that can manipulate an ensemble
abstract public class EnsembleWorker_Base extends GenericObjectListener implements Serializable {
  
  /**
   * Transient, so it is null after deserialization until set again.
   */
  transient IRefractionStaticsProject _refractionStaticsProject = null;

  //If this worker is being executed as part of a sequence, this marks
  //the sequence that owns this worker.
  transient EnsembleWorker_Sequence _parent_sequence = null;

  public static final String Modified = "Modified";
  /**
   * Also the tag name of the XML element that holds the parameter tree.
   */
  public static final String Parameters = "Parameters";
  public static final String SendMessageToOwner = "SendMessageToOwner";

  public IRefractionStaticsProject getRefractionStaticsProject() {
    return _refractionStaticsProject;
  }

  public void setRefractionStaticsProject(IRefractionStaticsProject refractionStaticsProject) {
    _refractionStaticsProject = refractionStaticsProject;
  }

  public EnsembleWorker_Sequence getParentSequence() {
    return _parent_sequence;
  }

  /**
   * @param _sequence
   *          the parent sequence object or null if this worker object is not within
   *          a sequence
   */
  public void setParentSequence(EnsembleWorker_Sequence _sequence) {
    this._parent_sequence = _sequence;
  }

  public ParameterTree getParameterTree(){
    return m_parameterTree;
  }

  /**
   * Does nothing by default. Subclasses that read from a project override it.
   */
  public void readParameters(IRefractionStaticsProject ProjectWorker) throws Exception{
  }

  /**
   * The default is a single iteration.
   */
  public int getIterationCount(){ return 1; }
  
  public boolean getIsOkToLaunchBatch(){ return true; }
  public String getLaunchBatchError() {return ""; }
  
  boolean _bRunningInGeospark = false; 
  public boolean getIsRunningInGeoSpark(){ return _bRunningInGeospark; }  
  public void setIsRunningInGeoSpark(boolean IsRunningInGeospark){
    _bRunningInGeospark = IsRunningInGeospark;
  }  
  
  public boolean RequiresRefractionStaticsProject = false;
  
  public boolean requiresTraceTableColumns(){
    return false;
  }
  
  //workers that can source ensembles themselves override these
  public boolean EnsembleSource = false; 
  /**
   * Reports the public field rather than a fixed value, so a subclass can turn source mode on by
   * setting EnsembleSource. The methods below are no-op defaults for such sources.
   */
  public boolean isEnsembleSource(){ return EnsembleSource; }
  public boolean prepareSource(){ return false; }
  public boolean hasMoreEnsembles(){ return false; }
  public double percentDone(){ return 0.0; }
  public void resetInputWorker(){}
  public void work_OverrideSequence(IProgressMonitor progressMonitor){}
  public List<String> getErrorList(){ return null; }
  public List<String> getWarningList(){ return null; }
  public List<String> getInfoList(){ return null; }
  public Ensemble nextEnsemble(){ return null; }  

  /**
   * The base worker has no column, so it logs an exception naming ShortDescription and returns an
   * empty string. Workers with a column override this.
   */
  public String getColumnName(){
    try{
      throw new Exception("no column name set for module: " + ShortDescription);
    }catch(Exception error){
    	ExceptionMonitor.add(error);
    	return "";
    }
  }
       
  /**
   * Prints the three forms of the runtime class name to standard error.
   */
  public void printClassInfo(){
    try{
      System.err.println("printClassInfo getCanonicalName = " + getClass().getCanonicalName());
      System.err.println("printClassInfo getName = " + getClass().getName());
      System.err.println("printClassInfo getSimpleName = " + getClass().getSimpleName());
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  public abstract String uniqueID();
  
  /**
   * Builds the new worker by reflection, which needs a public no-argument constructor. Only the
   * parameter tree is copied. Other fields keep their constructor defaults, and the project and
   * parent sequence are left unset.
   */
  public EnsembleWorker_Base cloneWithParameterTree() throws Exception{
    try{
      Class c = getClass();
      EnsembleWorker_Base worker = (EnsembleWorker_Base)c.newInstance();
      worker.setParameterTree(m_parameterTree.createExactCopy());
      return worker;
    }catch(Exception error){
    	ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  public abstract void reloadEditorWidgetFromParams();
  
  public int ID = -999999;
  public String Abbreviation = "NOTSET";
  
  public String ShortDescription = "NOTSET";
  public String WorkerType = "NOTSET";
  
  protected String m_concat = null;
  /**
   * ShortDescription is cached on the first call, so later changes to it are not seen while
   * m_concat stays set.
   */
  public String concat(){
    if (m_concat == null) m_concat = ShortDescription;
    return m_concat;
    
  }
  
  public boolean InteractiveMode = false;
    
  public boolean FinalEnsemble = false;
  
  public String DistanceUnits = "unknown";
  
  public boolean InteractiveFlowsOkay = true;
  public boolean WorkerTurnedOn = true;
  public boolean WorkerToggleLocked = true;
  
  public boolean FirstBreakAutoPicker = false;
  
  public boolean RequiresShotOrderedData = false; 
  
  public EnsembleWorker_SharedData SharedData; 
  
  public String ActionString = "";
  
  protected String m_successString = "Success, run time = %0.2f ms";
  protected String m_offString = "Item not on";  
  
  public boolean BelongsToInputSequence = false;
  
  protected ParameterTree m_parameterTree = new ParameterTree();
  
  public ParameterTree parameterTree(){ return m_parameterTree; }
  /**
   * A null argument is ignored and the current tree is kept.
   */
  public void setParameterTree(ParameterTree pt){
    if (pt != null) m_parameterTree = pt;
  }

  /**
   * Creates the element from the parent's owner document, fills it from the tree and appends it to
   * the parent.
   */
  public void saveParametersInXmlNode(Element creationParentNode) throws Exception{

    try{
    	// Add the parameter tree to the node
    	Element paramTree = creationParentNode.getOwnerDocument().createElement(Parameters);
    	m_parameterTree.writeToNode(paramTree);
    	creationParentNode.appendChild(paramTree);
    } catch (Exception error){
    	ExceptionMonitor.add(error);
    	throw error;
    }
    
  }
  
  public void readParametersFromXmlNode(Element creationParentNode) throws Exception{
    try{
      // look for optional params in xml
      Element node = Tools_XML.getChildWithTagName(creationParentNode, Parameters, false);
      // When the element is absent, the tree keeps its current values.
      if (node != null) m_parameterTree.readFromNode(node);	
    } catch (Exception error){
    	ExceptionMonitor.add(error);
    	throw error;
    }
  }
  
  public abstract boolean hasEditorWidget(); 
  
  public abstract JComponent editorWidget() throws Exception;
  public abstract void getParametersFromWidget();
  /**
   * Protected, so outside callers reach it through performWork, which resets status and timing
   * around it.
   */
  protected abstract void work(Ensemble ensemble) throws Exception;
  
  //these are set in performWork() and can be overridden within the work() procedure  
  public boolean Success = false;
  public String Reason = "Not yet called";
  public boolean IasAutopicker = false;
  public String AutopickerColumnName = "Not yet called";
  public double WorkTime = 0.0;
  
  protected PickPlaneEnum m_pickPlane;
  protected double m_sparseCmpX;
  protected double m_sparseCmpY;
  
  /**
   * Success, Reason and the autopicker fields are reset before work runs, so values from an
   * earlier run never leak into this one. work may overwrite them.
   */
  public void performWork(Ensemble ensemble) throws Exception{
    try{
      IasAutopicker = false;    
      AutopickerColumnName = "";
      
      Success = true;
      Reason = "";
      WorkTime = 0.0;
      
      // A turned-off worker never reaches work. The exception is logged and rethrown to the
      // caller.
      if (WorkerTurnedOn == false) throw new Exception("WorkerTurnedOn == false");
      
      long start = System.nanoTime();
      work(ensemble);
      long finish = System.nanoTime();
      // Nanoseconds are scaled to milliseconds, so 2,500,000 ns becomes 2.5. If work throws,
      // WorkTime stays 0.
      WorkTime = (1.0e-6 * (double)(finish - start));
      
    }catch(Exception error){
      ExceptionMonitor.add(error);
      throw error;
    }
  }
  
  public void setPickPlane(PickPlaneEnum pickPlane){
    m_pickPlane = pickPlane;
  }
  
  /**
   * The value is stored for subclasses to use during work.
   */
  public void setSparseCmpX(double x){
    try{ m_sparseCmpX = x; }catch(Exception ex){ ExceptionMonitor.add(ex); }
  }
  public void setSparseCmpY(double y){
    try{ m_sparseCmpY = y; }catch(Exception ex){ ExceptionMonitor.add(ex); }
  }
  
  //finally, the ability to have an output
  public abstract int outputCount();
  /**
   * Valid indexes run from 0 to outputCount() minus 1.
   */
  public abstract boolean outputValid(int index) throws Exception;
  public abstract String outputName(int index) throws Exception;
  public abstract Ensemble output(int index) throws Exception;  
}
