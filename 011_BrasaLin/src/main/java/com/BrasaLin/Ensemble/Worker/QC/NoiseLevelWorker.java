package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;


public class NoiseLevelWorker extends EnsembleWorker_Base
                                   implements IParameterWidgetListener,
                                              ActionListener
{
  public NoiseLevelWorker()
  {
    super();
    try
    {
    workerName        = strings[4];
    workerCategory    = strings[19];
    workerDescription = strings[23];
    active            = true;
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  }


  protected ArrayRenormalization noiseEstimator = new ArrayRenormalization();
  protected Ensemble outputEnsemble = null;
  protected float    sampleBuffer[] = null;

  public String uniqueID()      { return strings[3]; }




  protected LinearLayoutWidget editorLayout;
  protected SliderWidget       sliderWidget;

  protected JCheckBox  noiseFlagCheckBox;
  protected JTextField thresholdField;


  protected JCheckBox  dcBiasCheckBox;
  protected JTextField dcWindowField;


  protected Tools_Ensemble dcBiasComputer = new Tools_Ensemble();



  protected void storeParameters(boolean store)
  {
    try
    {
    parameters.double_put(strings[1], sliderWidget.getDoubleValue());
    double threshold = Tools_Widget.extractDouble(thresholdField, 10.0, 0.01, 100.0);
    parameters.double_put(strings[14], threshold);
    parameters.bool_put(strings[12], noiseFlagCheckBox.isSelected());

    parameters.bool_put(strings[21], dcBiasCheckBox.isSelected());
    double windowDuration = Tools_Widget.extractDouble(dcWindowField, 100.0, 10.0, 3000.0);
    parameters.double_put(strings[15], windowDuration);


    if(store)
      broadcast(this, strings[8]);
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  }


  public void actionPerformed(ActionEvent e)
  {
    try
    {
    storeParameters(true); 
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }

  }


  public void handleParameterWidgetChanged(Object source)
  {
    try
    {
    storeParameters(true);
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  }



  public void getParametersFromWidget()
  {
    try
    {
 
    if(editorLayout == null)
      return;

    storeParameters(false);   
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }       
  }


  public boolean hasEditorWidget()
  {
    return true;
  }

  public JComponent editorWidget() throws Exception
  {
    try
    {
    if(editorLayout == null)
    {
      editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      double windowDuration = parameters.double_get(strings[9], 100.0);
      sliderWidget = new SliderWidget(this, null, strings[25], 0, windowDuration, 12.0, 2000.0);
      sliderWidget.setRangeLocked(false);
      Tools_FontChanger.changeSizeOfFont(sliderWidget, -1, null, true);
      editorLayout.addComponent(sliderWidget, 0);

      LinearLayoutWidget scopeLayout = editorLayout.createVertical(0,  strings[2],  0);

      boolean noiseFlagDefault = parameters.bool_get(strings[27], true);
      noiseFlagCheckBox = new JCheckBox(strings[26]);
      noiseFlagCheckBox.setSelected(noiseFlagDefault);
      noiseFlagCheckBox.addActionListener(this);
      scopeLayout.addComponent(noiseFlagCheckBox,0);

      double defaultThreshold = parameters.double_get(strings[6], 20.0);
      thresholdField = scopeLayout.createSubTextField(strings[29], Double.toString(defaultThreshold), this);


      LinearLayoutWidget dcBiasLayout = editorLayout.createVertical(0,  strings[10],  0);


      boolean dcBiasEnabled = parameters.bool_get(strings[21], true);
      dcBiasCheckBox = new JCheckBox(strings[13]);
      dcBiasCheckBox.setSelected(dcBiasEnabled);
      dcBiasCheckBox.addActionListener(this);
      dcBiasLayout.addComponent(dcBiasCheckBox,0);


      double defaultDCBias = parameters.double_get(strings[5], 150.0);
      dcWindowField = dcBiasLayout.createSubTextField(strings[16], Double.toString(defaultDCBias), this);
      dcWindowField.addActionListener(this);

      editorLayout.addStretch(10);
    }

    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
      throw e_inner;
    }  

    return editorLayout;    
  }


  public void reloadEditorWidgetFromParams()
  {
    
  }




  public void setWindowDuration(double windowDuration)
  {
    try
    {
    parameters.double_put(strings[1], windowDuration); 
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  } 

  public void setThreshold(double threshold)
  {
    try
    {
    parameters.double_put(strings[14], threshold);
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  }

  public void setNoiseFlagEnabled(boolean enabled)
  {
    try
    {
    parameters.bool_put(strings[12], enabled);
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  }

  public void setEnabled(boolean enabled)
  {
    try
    {
    parameters.bool_put(strings[0], enabled); 
    }
    catch(Exception e_inner)
    {
      ExceptionMonitor.add(e_inner);
    }
  } 



  protected void work(Ensemble ensemble) throws Exception
  {
    String abortMsg = RunGuard.abortReason();
    try
    {    
    outputEnsemble = ensemble;

    double windowDuration = parameters.double_get(strings[1], 100.0);
    double threshold      = parameters.double_get(strings[14], 10.0);
    boolean noiseFlag     = parameters.bool_get(strings[12], true);

    if(Math.abs(windowDuration) < 4.0)
    { 
      workSucceeded = false;
      errorMessage  = strings[22];
      return;
    }

    EnsembleHeaderDictionary dict = ensemble.dictionary();


    int noiseLevelIndex = dict.addEntry(strings[17], strings[24], DataType.Double); 

    for(int t=0; t<ensemble.traceCount(); t++)
    {
      EnsembleTrace trace = ensemble.trace(t);
      try
      {
      if(abortMsg != null)
        return;

      if(!trace.hasData())
        continue;

      FloatArrayWrapper samples = trace.data();

      if(sampleBuffer == null)
        sampleBuffer = new float[samples.length()];

      if(sampleBuffer.length != samples.length())
      {
        sampleBuffer = new float[samples.length()];
      }

      samples.copyToArray(sampleBuffer);

      int windowLength = (int)(windowDuration/samples.getSampleInterval());
      float noiseLevel = 100.0f*noiseEstimator.computeNoiseLevel(sampleBuffer, windowLength);
      trace.header().putDouble(noiseLevelIndex, noiseLevel);
      trace.noiseRejected = false;

      if(noiseFlag && noiseLevel > threshold)  // if noiseFlag is false, just set the noiseLevel header, don't "reject" any traces
        trace.noiseRejected = true;

      }
      catch(Exception e3)
      {
        throw unwrap(e3);
      }
      
      if(abortMsg != null)
        break;

      
    }

    double dcWindowDuration = parameters.double_get(strings[15], 150.0);
    boolean dcBiasEnabled = parameters.bool_get(strings[21], true);
    dcBiasComputer.computeDCBias(ensemble, dcBiasEnabled, dcWindowDuration);


    if(ensemble.dictionary().containsEntry(strings[28], strings[20]))  // if the dc bias entry is present
    {
      int dcFlagIndex = ensemble.dictionary().getEntryIndex(strings[28], strings[18]);
      for(int t=0; t<ensemble.traceCount(); t++)
      {
        EnsembleTrace trace = ensemble.trace(t);
        boolean rejectTraceFlag = trace.header().getBool(dcFlagIndex);

        try
        {
        if(abortMsg != null)
          return;

        if(noiseFlag)
          rejectTraceFlag = rejectTraceFlag || trace.noiseRejected;

        if(dcBiasEnabled)
          rejectTraceFlag = rejectTraceFlag || trace.dcBiasRejected;

        trace.header().putBool(dcFlagIndex, rejectTraceFlag);

        }
        catch(Exception e3)
        {
          throw unwrap(e3);
        }
        
        if(abortMsg != null)
          return;
      }
    }

    }
    catch(Exception e1)
    {
      ExceptionMonitor.add(e1);
      workSucceeded = false;
      errorMessage  = e1.getMessage();
    }
  }



  public int outputCount()
  {
    return 1;
  }

  public boolean outputValid(int outputIndex) throws Exception
  {
    try
    {
    if(outputIndex != 0)
      return false;

    if(outputEnsemble == null)
      return false;

    return true;
    }
    catch(Exception e2)
    {
      throw unwrap(e2);
    }
  }

  public String outputName(int outputIndex) throws Exception
  {
    try
    {
    if(outputIndex == 0)
      return strings[7];
    }
    catch(Exception e1)
    {
      throw unwrap(e1);
    }

    return strings[11];
  }

  public Ensemble output(int outputIndex) throws Exception
  {
    try
    {
    if(outputIndex == 0)
      return outputEnsemble;
    }
    catch(Exception e1)
    {
      throw unwrap(e1);
    }
    return null;
  }


  private static Exception unwrap(Exception e)
  {
    return e;
  }


  private static final String[] strings;

  // decodes the packed string table
  static
  {
    String[] decoded = new String[30];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0006';
    int position = -1;
    int key = 121;
    boolean lastPart = false;

    while(true)
    {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();

      for(int j=0; j<chars.length; j++)
      {
        int mask;
        switch(j % 7)
        {
        case  0: mask = 99; break;
        case  1: mask = 80; break;
        case  2: mask = 127; break;
        case  3: mask = 120; break;
        case  4: mask = 91; break;
        case  5: mask = 123; break;
        default: mask = 29; break;
        }

        chars[j] = (char)(chars[j] ^ (key ^ mask));
      }

      decoded[count++] = new String(chars).intern();

      if((position += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(position);
        continue;
      }

      if(lastPart)
        break;

      packed = "";
      packedLength = "".length();
      chunkLength = '\u0005';
      position = -1;
      key = 112;
      lastPart = true;
    }

    strings = decoded;
  }

}
