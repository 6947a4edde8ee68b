package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorkerSupport;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Ensemble worker: resamples the traces of each group and applies a 2D FFT filter.
 */
public class FftNoiseFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener,
    ActionListener, ItemListener {

  public FftNoiseFilterWorker() {
    try {
      enabled = true;
      menuName = STRINGS[31];
      menuGroup = STRINGS[0];
      description = STRINGS[1];
      visible = true;
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  // ==================== State ====================

  EnsembleWorkerSupport        qcGate = new EnsembleWorkerSupport();
  
  protected FFT_2D_Wrapper     fft            = new FFT_2D_Wrapper();
  protected ArrayRenormalization renormalizer = new ArrayRenormalization();

  protected class TraceState {
    public boolean              valid = false;
    public float                sampleInterval;
    public float                startCoord;
    public float                noiseLevel;   
    public float                scaleA;
    public float                gainLow = 1.0f;
    public float                gainHigh = 1.0f;
    public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
    public float[]              filtered;

    protected TraceState() {
      int[] _flowDetector = FlowGuard.check();
      if (_flowDetector == null) {
        RefractionContext.initialize(new RefractionContext[1]);
      }
    }
  }

  protected ArrayList<TraceState> traceStates         = new ArrayList<>();
  protected Ensemble              outputEnsemble      = null;
  protected float[]               sampleBuffer        = null;

  // UI
  protected LinearLayoutWidget editorPanel;
  protected SliderWidget      smoothingSlider;
  protected SliderWidget      windowSlider;
  protected JTextField        gateField;
  protected JTextField        thresholdField;
  protected JTextField        startField, endField;
  private static final String[] STRINGS;

  @Override
  public String uniqueID() {
    return STRINGS[15];
  }

  public void handleParameterWidgetChanged(Object source) {
    try {
      applyParameters(true);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void getParametersFromWidget() {
    try {
      if (editorPanel == null) return;
      applyParameters(false);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected float[] traceBuffer = new float[20];

  protected int validTraceCount = 0;      
  
  double highCutFraction = 0.2;
  double lowCutFraction = 0.2;
  double startSample = 0.2;
  double endSample = 0.2;
  int sampleCount = 100;        
  double noiseWindow = 0.2;
  double noiseThreshold = 0.2;
            
  // ==================== UI ====================
  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception {
    try {
      if (editorPanel == null) {
  
        editorPanel = LinearLayoutWidget.vert(0,null);
  
        RefractionContext lc = RefractionContext.get();
        lc.reset();
  
        // header
        String s = STRINGS[22];
        JLabel lab = new JLabel(s);
        lab.setForeground(Color.blue);
        lab.setBorder(BorderFactory.createRaisedBevelBorder());
        editorPanel.addComponent(lab, 0);
        
        
        // smoothing slider
        double in = 20;
         in = parameters.double_get(STRINGS[24],in);        
        smoothingSlider = new SliderWidget(this, null, STRINGS[9], 0,
            (int) in, 1, 99);
        smoothingSlider.setRangeLocked(true);
        Tools_FontChanger.changeSizeOfFont(smoothingSlider, 0, null, true);        
        editorPanel.addComponent(smoothingSlider, 0);
  
        // window slider
        
        in = 20;
        in = parameters.double_get(STRINGS[3],in);
        windowSlider = new SliderWidget(this, null, STRINGS[17], 0,
            (int) in, 1, 99);
        windowSlider.setRangeLocked(true);
        Tools_FontChanger.changeSizeOfFont(windowSlider, 0, null, true);
        editorPanel.addComponent(windowSlider, 0);      
  
        {        
        GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3,0);
        
        int r = 0;
        
        // start and end time
        double in2 = -300;
        in2 = parameters.double_get_range(STRINGS[23], in2, -2000, 0);
        startField = new JTextField(Double.toString(in2));
        startField.addActionListener(this);
        grid.addComponent(new JLabel(STRINGS[7]),r,0);
        grid.addComponent(startField, r++,1, 0.0,10.0, 1,1);
  
        in2 = 500;
        in2 = parameters.double_get_range(STRINGS[18], in2, 200.0, 2000.0f);
        endField = new JTextField(Double.toString(in2));
        endField.addActionListener(this);
        grid.addComponent(new JLabel(STRINGS[13]),r,0);
        grid.addComponent(endField, r++,1, 0.0,10.0, 1,1);

        in2 = 200;
        in2 = parameters.double_get_range(STRINGS[2], in2, 50.0, 2000.0f);
        gateField = new JTextField(Double.toString(in2));
        gateField.addActionListener(this);
        grid.addComponent(new JLabel(STRINGS[12]),r,0);
        grid.addComponent(gateField, r++,1, 0.0,10.0, 1,1);

        in2 = 0.7;
        in2 = parameters.double_get_range(STRINGS[5],in2,0.01,0.99);
        thresholdField = new JTextField(Double.toString(in2));
        thresholdField.addActionListener(this);       
        grid.addComponent(new JLabel(STRINGS[29]),r,0);
        grid.addComponent(thresholdField, r++,1, 0.0,10.0, 1,1);
  
        editorPanel.addStretch(10);
        }
      }
      return editorPanel;
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  public void reloadEditorWidgetFromParams() {
  }

  protected void applyParameters(boolean showStatus) {
    try {
      parameters.double_put(STRINGS[3], windowSlider.getDoubleValue());
      parameters.double_put(STRINGS[24], smoothingSlider.getDoubleValue());        
          
      double v;
  
      v = -300.0d;
      v = Tools_Widget.extractDouble(startField, v, -2000.0, 0.0);
      parameters.double_put(STRINGS[23], v);
  
      v = 500.0d;
      v = Tools_Widget.extractDouble(endField, v, 200.0, 2000.0);
      parameters.double_put(STRINGS[18], v);
  
      v = 200.0d;
      v = Tools_Widget.extractDouble(gateField, v, 50.0, 2000.0);
      parameters.double_put(STRINGS[2], v);    
  
      v = 0.2d;
      v = Tools_Widget.extractDouble(thresholdField, v, 0.01, 0.99);
      parameters.double_put(STRINGS[5], v);
  
      if (showStatus) {
        broadcast(this, STRINGS[28]);
      }
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String getColumnName() {
    try {
      String s = parameters.string_get(STRINGS[11], "");
      return STRINGS[4] + s;
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
      return "";
    }
  }

  // ==================== Listeners ====================
  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      applyParameters(true);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      applyParameters(true);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // ==================== Mapping ====================
  protected void filterEnsemble(Ensemble e) {
    int[] _flowDetector = FlowGuard.check(); 
    try {
      // pass 2: remap using cached trace states
      for (int j = 0; j < e.traceCount(); j++) {
        EnsembleTrace ec = e.trace(j);
        TraceState lt = traceStates.get(j);

        FloatArrayWrapper in = ec.data();
        if (_flowDetector == null) {
          return;
        }
        if (sampleBuffer == null) {
          sampleBuffer = new float[in.length()];
        }
        else if (sampleBuffer.length != in.length()) {
          sampleBuffer = new float[in.length()];
        }

        in.copyToArray(sampleBuffer);

        // compute seismic data to new sample interval using interpolators
        lt.interpolator.prepareInput(lt.filtered, (float) startSample, 4);
        
        for (int k = 0; k < in.length(); k++) {
          float coord = lt.startCoord + (float)(k * lt.sampleInterval);
          sampleBuffer[k] = lt.interpolator.interpolate(coord);
        }

        in.insertArray(sampleBuffer, sampleBuffer.length);

      } // for traces
    } // try
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  // Resample the traces of an ensemble and compute their cached noise levels.
  protected void computeNoiseLevels(Ensemble e) {
    int[] _flowDetector = FlowGuard.check(); 
    try {
      // ensure state list matches trace count
      while (traceStates.size() < e.traceCount()) {
        traceStates.add(new TraceState());
        if (_flowDetector == null) {
          return;
        }
      }

      // map the noise window into samples of the resampled data.
      int window = (int) (0.5 + noiseWindow / 4);
      
      validTraceCount = 0;

      // store the trace states for valid data
      // calculate noise levels of traces in group

      for (int j = 0; j < e.traceCount(); j++) {
        EnsembleTrace ec = e.trace(j);
        TraceState lt = traceStates.get(j);
  
        FloatArrayWrapper in = ec.data();
        lt.valid = false;
        lt.sampleInterval = in.getSampleInterval();
        lt.startCoord = in.getFirstSampleCoord_WithShifts();
        lt.noiseLevel = 1.0f;
        lt.scaleA = 1.0f;
        lt.gainLow = 1.0f;
        lt.gainHigh = 1.0f;
        if (_flowDetector == null) {
          return;
        }
        
        if (lt.filtered == null) {
          lt.filtered = new float[sampleCount];
        }
        else if ( lt.filtered.length != sampleCount) {
          lt.filtered = new float[sampleCount];
        }
        
        if (in.length() > 10 && ec.traceOkay()) {
          
          validTraceCount++;
          
          lt.valid = true;
          
          // ensure buffer is large enough
          if (traceBuffer.length <= in.length()) {
            traceBuffer = new float[100 + in.length()];
          }
          
          in.copyToArray(traceBuffer);

        
          // compute seismic data to new sample interval using interpolators
          lt.interpolator.prepareInput(traceBuffer, lt.startCoord, lt.sampleInterval);
          
          for (int k = 0; k < sampleCount; k++) {
            double whereTo = startSample + k * 4;

            float coord = (float)(whereTo);
            
            lt.filtered[k] = lt.interpolator.interpolate(coord);                       
          } // for samples
            
          lt.noiseLevel =  renormalizer.computeNoiseLevel(lt.filtered, window);
        
          if (lt.noiseLevel > noiseThreshold) {
            
            // trace is a write-off; zero it
            
            for (int k = 0; k < sampleCount; k++) {
              lt.filtered[k] = 0;
            }
          }
        
        } // if trace is reasonably large
        
      } // for j traces
      
    }// try
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  protected void work(Ensemble inputEnsemble) throws Exception {
    int[] _flowDetector = FlowGuard.check();
    
    try {
      outputEnsemble = inputEnsemble;
      
      
      highCutFraction =  0.01 * parameters.double_get(STRINGS[25], 20);      
      lowCutFraction =  0.01 * parameters.double_get(STRINGS[6], 35);

      startSample = parameters.double_get_range(STRINGS[32], -300.0f, -2000.0f, 0.00f);
      endSample = parameters.double_get_range(STRINGS[19], 500.0f, 200.0f, 2000.0f);
      sampleCount = (int) (0.5 + endSample / 4);        
      noiseWindow = parameters.double_get_range(STRINGS[27], 200, 50.0f, 2000.0f);
      noiseThreshold = parameters.double_get_range(STRINGS[20], 0.2, 0.01, 0.99);
      
      // grouping
      EnsembleGroupManager grp = new EnsembleGroupManager();
      grp.setParentEnsemble(outputEnsemble);
      String groupKeyName = STRINGS[10];
      String groupArgName = STRINGS[30];

      grp.prepareGroupsBasedOnInteger(groupKeyName, groupArgName);

      // process groups
      for (int i = 0; i < grp.groups.size(); i++) {
        EnsembleGroupManager.GroupInfo gi = (EnsembleGroupManager.GroupInfo) grp.groups.get(i);
        Ensemble g = gi.ensemble; // child ensemble for the group
        g.sortInt(0,STRINGS[8],STRINGS[16],STRINGS[8],STRINGS[21]);
        if (_flowDetector == null) {
          return;
        }
        // if fewer than 5 traces, skip
        if (g.traceCount() < 5) {
          continue;
        }
                  
        computeNoiseLevels(g);
 
        FFT_2D_Wrapper wip =  new FFT_2D_Wrapper();;
        
        if (validTraceCount == g.traceCount()) {
          
          // copy trace states into 2d array
          wip.setExternalDimensions(sampleCount,  validTraceCount);
          
          for (int j = 0; j < validTraceCount; j++) {
            
            wip.insertColumn_Float(j,traceStates.get(j).filtered);
          }        
                
          wip.forward();

          wip.filter(lowCutFraction, highCutFraction);

          wip.inverse();
          
          for (int j = 0; j < validTraceCount; j++) {
            
            wip.getColumn_Float(j,traceStates.get(j).filtered);
          } 
          

          // remap and update the ensemble

          filterEnsemble(g);
        }

      } // for each ensemble in group
    } // try
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      workSucceeded = false; // did not work

      errorMessage = ex.getMessage(); // error message
    }
  } // work

  public int outputCount() {
    return 1;
  }

  public boolean outputValid(int n_) throws Exception {
    try {
      if (n_ == 0) {
        return outputEnsemble != null;
      }
      return false;
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  public String outputName(int n_) throws Exception {
    try {
      if (n_ == 0)
         return STRINGS[26];
    }
    catch(Exception e)
    {
      throw e;
    }
    return STRINGS[14];
  }

  @Override
  public Ensemble output(int n_) throws Exception {
    try {
      if (n_ == 0) {
        return outputEnsemble;
      }
      return null;
    }
    catch (Exception e) {
      throw e;
    }
  }

  // decodes the string table
  static {
    String[] decoded = new String[33];
    int count = 0;
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0006';
    int pos = -1;
    outer: while (true) {
      int key = 51;
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      int mode = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true) {
          if (charCount <= index) {
            String value = new String(chars).intern();
            switch (mode) {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < dataLength) {
                  chunkLength = data.charAt(pos);
                  break;
                }
                STRINGS = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < dataLength) {
                  chunkLength = data.charAt(pos);
                  continue outer;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u0005';
                pos = -1;
                break;
            }
            key = 7;
            pos++;
            chunk = data.substring(pos, pos + chunkLength);
            mode = 0;
            break;
          }
          int mask;
          switch (index % 7) {
            case 0:
              mask = 35;
              break;
            case 1:
              mask = 31;
              break;
            case 2:
              mask = 77;
              break;
            case 3:
              mask = 2;
              break;
            case 4:
              mask = 45;
              break;
            case 5:
              mask = 94;
              break;
            default:
              mask = 26;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }

}
