package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

/** Computes azimuth and offset information for the traces in an ensemble.
 */
public class AzimuthOffsetWorker extends EnsembleWorker_Base
                                 implements IParameterWidgetListener
{
  protected Ensemble inputEnsemble = null;
  
  /** Strings used by this worker, decoded once when the class is loaded. */
  private static final String[] STRINGS;
  
  static {
    String[] decoded = new String[8];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 23;
    int position = -1;
    int key = 85;
    boolean lastBlock = false;
    while(true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for(int index=0; index<chars.length; index++) {
        int mask;
        switch(index % 7) {
          case 0: mask = 73; break;
          case 1: mask = 17; break;
          case 2: mask = 88; break;
          case 3: mask = 36; break;
          case 4: mask = 34; break;
          case 5: mask = 19; break;
          default: mask = 43; break;
        }
        chars[index] = (char)(chars[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      
      // Each further chunk is preceded by its length.
      position += chunkLength;
      if(position < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if(lastBlock)
        break;
      
      packed = "";
      packedLength = packed.length();
      chunkLength = 38;
      position = -1;
      key = 7;
      lastBlock = true;
    }
    STRINGS = decoded;
  }
  
  /** Constructor. */
  public AzimuthOffsetWorker() {
    try {
      workerName = STRINGS[4];
      workerCategory = STRINGS[5];
      workerDescription = STRINGS[2];

      initialized = true;
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
 
  /** Returns the unique identifier for this worker. */
  @Override
  public String uniqueID() {
    return STRINGS[6];
  }
  
  /** Called when the user changes any displayed parameters on an
   * editor widget. This worker has no parameters.
   */
  public void handleParameterWidgetChanged(Object source)
  {
  }

  /** Gets the worker parameters from the editor widget. This worker
   * has no parameters.
   */
  @Override
  public void getParametersFromWidget() {
  }
  
  /** Indicates to the tool whether or not this worker implements an
   * editor widget.
   * @return False, this worker has no editor widget.
   */
  @Override
  public boolean hasEditorWidget() { return false; }
  
  /** This worker has no editor component; always throws.
   * @return Never returns normally.
   */
  @Override
  public JComponent editorWidget() throws Exception {
    try {
      throw new Exception(STRINGS[0]);
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  /** Computes azimuth and offset for the traces of the ensemble. The
   * ensemble is kept as the output of this worker.
   * @param ensemble The ensemble to process.
   */
  protected void work(Ensemble ensemble) throws Exception
  {
    RefractionContext[] cache = CenterSearchWorker.getUnitCache();
    
    try
    {
      inputEnsemble = ensemble;
      
      boolean ok = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
      
      if(!ok) {
        workSucceeded = false;
        errorMessage = STRINGS[3];
      }
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
      workSucceeded = false;
      errorMessage = ex.getMessage();
    }
    
    if(cache != null)
      RefractionContext.setEnabled(!RefractionContext.isEnabled());
  }
  
  /** Indicates to the tool how many outputs this worker has.
   * @return The number of outputs.
   */
  public int outputCount() { return 1; }

  /** Lets the base worker class know whether or not an output is valid.
   * Returns 'true' once work() has been called.
   * @param index The index of the specified output.
   * @return True if the output is valid, false otherwise.
   */
  public boolean outputValid(int index) throws Exception {
    if(index != 0) return false;
    return inputEnsemble != null;
  }
  
  /** Generates the name for the output button.
   * @param index The index of the output to retrieve a name for.
   * @return The name of the output.
   */
  public String outputName(int index) throws Exception {
    if(index == 0) return STRINGS[7];
    return STRINGS[1];
  }
  
  /** Returns the output at the index.
   * @param index An index.
   * @return The ensemble at the specified index.
   */
  @Override
  public Ensemble output(int index) throws Exception {
    if(index == 0) return inputEnsemble;
    return null;
  }

  /** Reloads the values on the widget editor from the stored parameters.
   * Nothing to do for this worker.
   */
  public void reloadEditorWidgetFromParams() {
  }
  
  
}
