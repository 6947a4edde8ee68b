package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FilterSettings;
import com.BrasaLin.Math.Filter.SignalFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FilterWorker extends EnsembleWorker_Base
  implements IParameterWidgetListener, ActionListener
{
  protected SignalFilter filter = new SignalFilter();
  protected FilterSettings filterSettings = new FilterSettings();
  
  protected Ensemble inputEnsemble = null;
  protected float[] buffer = null;
  
  protected LinearLayoutWidget editorPanel;
  protected SliderWidget cutoffSlider;
  protected SliderWidget widthSlider;
  protected JTextField windowSizeField;
  
  /** Strings used by this worker, decoded once when the class is loaded. */
  private static final String[] STRINGS;
  
  static {
    String[] decoded = new String[16];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 12;
    int position = -1;
    int key = 60;
    boolean lastBlock = false;
    while(true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for(int index=0; index<chars.length; index++) {
        int mask;
        switch(index % 7) {
          case 0: mask = 3; break;
          case 1: mask = 42; break;
          case 2: mask = 39; break;
          case 3: mask = 95; break;
          case 4: mask = 86; break;
          case 5: mask = 71; break;
          default: mask = 112; break;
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
      chunkLength = 8;
      position = -1;
      key = 98;
      lastBlock = true;
    }
    STRINGS = decoded;
  }
  
  /** Constructor. */
  public FilterWorker() {
    try {
      workerName = STRINGS[15];
      workerCategory = STRINGS[0];
      workerDescription = STRINGS[13];
      
      filter.setSettings(filterSettings);
      
      initialized = true;
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /** Returns the unique identifier for this worker. */
  @Override
  public String uniqueID() {
    return STRINGS[10];
  }
  
  /** Called when the user changes any displayed parameters on the
   * editor widget. Stores the parameters and broadcasts the change.
   */
  public void handleParameterWidgetChanged(Object source)
  {
    try {
      saveParameters(true);
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** Called when the user hits the enter-key in the window-size field. */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try {
      if(event.getSource() == windowSizeField) {
        saveParameters(true);
      }
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected void saveParameters(boolean broadcastChange)
  {
    try {
      int windowSize = Tools_Widget.extractInteger(windowSizeField, 41, 11, 121);
      
      parameters.int_put(STRINGS[7], windowSize);
      parameters.double_put(STRINGS[1], cutoffSlider.getDoubleValue());
      parameters.double_put(STRINGS[2], widthSlider.getDoubleValue());

      if(broadcastChange)
        broadcast(this, STRINGS[14]);
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /** Gets the worker parameters from the editor widget, if it exists. */
  @Override
  public void getParametersFromWidget() {
    try {
      if(editorPanel == null) return;
      saveParameters(false);
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /** Indicates to the tool whether or not this worker implements an
   * editor widget.
   */
  @Override
  public boolean hasEditorWidget() { return true; }
  
  /** Returns the editor component. The component allows editing
   * of all parameters required by this worker and is created on the
   * first call.
   */
  @Override
  public JComponent editorWidget() throws Exception {
    try {
      if(editorPanel == null) {
        editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        
        double cutoff = parameters.double_get(STRINGS[1], 60.0);
        cutoffSlider = new SliderWidget(this, null, STRINGS[6], 0, cutoff, 1.0, 120.0);
        cutoffSlider.setRangeLocked(false);
        Tools_FontChanger.changeSizeOfFont(cutoffSlider, -1, null, true);
        editorPanel.addComponent(cutoffSlider, 0);
        
        double width = parameters.double_get(STRINGS[2], 2.0);
        widthSlider = new SliderWidget(this, null, STRINGS[5], 0, width, 1.0, 20.0);
        widthSlider.setRangeLocked(false);
        Tools_FontChanger.changeSizeOfFont(widthSlider, -1, null, true);
        editorPanel.addComponent(widthSlider, 0);
        
        GridLayoutWidget gridLayout = editorPanel.createGridLayoutWidget(3, 0);
        int windowSize = parameters.int_get(STRINGS[7], 41);
        windowSizeField = new JTextField(Integer.toString(windowSize));
        windowSizeField.addActionListener(this);
        gridLayout.addSimple(0, new JLabel(STRINGS[12]), windowSizeField);
        
        editorPanel.addStretch(10);
      }
      
      return editorPanel;
    }
    catch(Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  /** Filters the data of every trace in the ensemble in place. The
   * ensemble is kept as the output of this worker.
   */
  protected void work(Ensemble ensemble) throws Exception
  {
    boolean abort = AbortState.isAborted();
    
    try
    {
      inputEnsemble = ensemble;
      int order = parameters.int_get(STRINGS[4], 41);
      
      double cutoffFrequency = parameters.double_get(STRINGS[11], 60.0);
      double bandwidth = parameters.double_get(STRINGS[9], 2.0);
      
      filterSettings.setCutoffFrequency((float)cutoffFrequency);
      filterSettings.setBandwidth((float)bandwidth);
      filter.setOrder(order);
  
      // Loop over traces and filter the data of each one.
      for(int index=0; index<ensemble.traceCount() && !abort; index++) {
        EnsembleTrace trace = ensemble.trace(index);
        
        if(!abort && trace.hasData()) {
          FloatArrayWrapper data = trace.data();
          
          if(buffer == null)
            buffer = new float[data.length()];
          if(buffer.length != data.length())
            buffer = new float[data.length()];
          data.copyToArray(buffer);
          
          filter.setSampleInterval(data.getSampleInterval());
          filter.apply(buffer,buffer.length);
          
          data.insertArray(buffer, buffer.length);
        }
      }
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
      workSucceeded = false;
      errorMessage = ex.getMessage();
    }
  }
  
  /** Indicates to the tool how many outputs this worker has. */
  public int outputCount() { return 1; }

  /** Lets the base worker class know whether or not an output is valid.
   * Returns 'true' once work() has been called.
   */
  public boolean outputValid(int index) throws Exception {
    if(index != 0) return false;
    return inputEnsemble != null;
  }
  
  /** Generates the name for the output button. */
  public String outputName(int index) throws Exception {
    if(index == 0) return STRINGS[3];
    return STRINGS[8];
  }
  
  /** Returns the output at the index. */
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
