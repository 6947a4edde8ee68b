/*
 * Low-pass filters every trace of an ensemble in place, using a zero-phase time-domain filter
 * driven by a Butterworth response whose corner and pole count are set before each run. The
 * frequency, pole count and filter length live in the parameter tree. They are written by the
 * editor widget through getAll or by the three public setters, and otherwise fall back to 35, 4
 * and 21. work reads them, configures the response and the filter, and passes each trace through a
 * reused scratch buffer, keeping the ensemble as the single output.
 */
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
import com.BrasaLin.Math.Filter.FilterResponse_ButterworthLowPass;
import com.BrasaLin.Math.Filter.ZeroPhaseFilter_TimeDomain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_ButterworthLowPass extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
 protected ZeroPhaseFilter_TimeDomain          m_filter;
 protected FilterResponse_ButterworthLowPass   m_response;
 /**
  * Holds the ensemble given to work, filtered in place and returned as output 0; it is null until
  * the first run.
  */
 protected Ensemble                             m_inputEnsemble;
 /**
  * Per-trace scratch buffer, kept between calls and resized whenever a trace's length differs.
  */
 protected float[]                              m_tempArray;
 
 // editor widgets
 protected LinearLayoutWidget m_mainWidget;
 /**
  * Changes to the slider arrive through handleParameterWidgetChanged, while the two text fields
  * report through actionPerformed.
  */
 protected SliderWidget       m_freqSlider;
 protected JTextField         m_poleText;
 protected JTextField         m_lengthText;
 
 public EnsembleWorker_ButterworthLowPass()
  {
   super();
   
   m_filter = new ZeroPhaseFilter_TimeDomain();
   m_response = new FilterResponse_ButterworthLowPass();
   m_inputEnsemble = null;
   m_tempArray = null;
   
   try
    {
     Abbreviation = "BWLP";
     ShortDescription = "Butterworth low pass filter";
     WorkerType = "Filter";
     
     // The response is linked once here, so work only has to update m_response before each run.
     m_filter.setResponse(m_response);
     
     InteractiveFlowsOkay = true;
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // constructor
 
 @Override public String uniqueID()
  {
   return "EnsembleWorker_ButterworthLowPass";
  } // uniqueID
 
 @Override public void handleParameterWidgetChanged(Object sender)
  {
   try
    {
     getAll(true); 
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // handleParameterWidgetChanged
 
 @Override public void actionPerformed(ActionEvent e)
  {
   try
    {
     // Only these two fields were registered with this listener. Each match re-reads every
     // parameter, not just the field that fired.
     if (e.getSource() == m_lengthText)
      getAll(true);
     
     if (e.getSource() == m_poleText)
      getAll(true);
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // actionPerformed
 
 /**
  * Extract info from widget
  * 
  * @param broadcast whether or not to broadcast a "Modified" message
  */
 protected void getAll(boolean broadcast)
  {
   try
    {
     // The slider and the text fields exist only after editorWidget, so the reads below need this
     // guard.
     if (m_mainWidget == null)
      return;
         
     // Length and pole count are read from text, while the frequency is taken straight from the
     // slider.
     int len = Tools_Widget.extractInteger(m_lengthText, 21, 11, 121);
     m_parameterTree.int_put("Length", len);
     
     // poles must be >= one
     int poles = Tools_Widget.extractInteger(m_poleText, 4, 1, 20);
     m_parameterTree.int_put("PoleCount", poles);
     
     // The frequency is stored even when it has not changed, so every Enter in a text field also
     // writes the slider's current value.
     m_parameterTree.double_put("Frequency", m_freqSlider.getDoubleValue());
  
     // getParametersFromWidget passes false here, so it syncs without announcing a change.
     if (broadcast)
      broadcast(this, "Modified");
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // getAll
 
 @Override public void getParametersFromWidget()
  {
   try
    {
     if (m_mainWidget == null)
      return;
     
     getAll(false);
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // getParametersFromWidget

 @Override public boolean hasEditorWidget()
  {
   return true;
  } // hasEditorWidget
 
 @Override public JComponent editorWidget() throws Exception
  {
   try
    {
     if (m_mainWidget == null)
      {
       m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                     
       // The default 35 is a float literal widened to double, and it matches the default that work
       // uses.
       double freq = m_parameterTree.double_get("Frequency", 35.f);
       // The slider gets this worker as its first argument, and this class implements
       // IParameterWidgetListener, so slider moves can reach handleParameterWidgetChanged and from
       // there getAll(true).
       m_freqSlider = new SliderWidget(this, null, "Corner frequency", 0, freq, 1., 100.);
       m_freqSlider.setRangeLocked(false);
       Tools_FontChanger.changeSizeOfFont(m_freqSlider, -1, null, true);
       m_mainWidget.addComponent(m_freqSlider, 0);
       
       GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
       
       // default values
       int filterLen = m_parameterTree.int_get("Length", 21);
       // These fallbacks match work, so a fresh parameter tree shows the values that will be
       // applied.
       int poleCount = m_parameterTree.int_get("PoleCount", 4);
      
       m_lengthText = new JTextField(Integer.toString(filterLen));
       m_poleText = new JTextField(Integer.toString(poleCount));
       
       m_lengthText.addActionListener(this);
       m_poleText.addActionListener(this);
       
       grid.addSimple(0, new JLabel("Filter length (samples)"), m_lengthText);
       grid.addSimple(1, new JLabel("Filter pole count (>= 1)"), m_poleText);
      
       m_mainWidget.addStretch(10);
      }
     
     return m_mainWidget;
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
     throw error;
    }
  } // editorWidget
 
 public void reloadEditorWidgetFromParams()
  {
  } // reloadEditorWidgetFromParams
 
 /**
  * The setters write straight to the parameter tree and do not touch any editor fields already
  * built. Values go in as given, and only the widget path passes limits to the extract calls. They
  * take effect on the next call to work.
  */
 public void setCutoffFrequency(final double freq)
  {
   try
    {
     m_parameterTree.double_put("Frequency", freq);
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // setCutoffFrequency
 
 public void setFilterLengthInSamples(final int len)
  {
   try
    {
     m_parameterTree.int_put("Length", len);
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // setFilterLengthInSamples
 
 public void setPoleCount(final int poleCount)
  {
   try
    {
     m_parameterTree.int_put("PoleCount", poleCount);
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // setPoleCount
 
 protected void work(Ensemble ensemble) throws Exception
  {
   try
    {
     m_inputEnsemble = ensemble;
     
     int filterLen = m_parameterTree.int_get("Length", 21);
     int poleCount = m_parameterTree.int_get("PoleCount", 4);
     double freq = m_parameterTree.double_get("Frequency", 35.f);
     
     // The frequency is stored as a double, but the response takes a float, so any precision
     // beyond float is dropped.
     m_response.setCorner((float)freq);
     m_response.setPoleCount(poleCount);
     
     // The length is applied before the loop, so every trace in this call uses the same filter
     // length.
     m_filter.setFilterLength(filterLen);
     
     for (int n = 0; n < ensemble.traceCount(); n++)
      {
       EnsembleTrace trace = ensemble.trace(n);
       
       if (trace.hasData())
        {
         FloatArrayWrapper data = trace.data();
         
         // The null check must precede the length comparison, which would otherwise dereference
         // null.
         if (m_tempArray == null)
          m_tempArray = new float[data.length()];
         
         if (m_tempArray.length != data.length())
          m_tempArray = new float[data.length()];
         
         data.copyToArray(m_tempArray);
         // The interval is taken from each trace, so traces in one ensemble may differ in
         // sampling.
         m_filter.setDigi(data.getSampleInterval());
         m_filter.apply(m_tempArray, m_tempArray.length);
         data.insertArray(m_tempArray, m_tempArray.length);
        }
      }
    }
   catch (Exception error)
    {
     // Traces filtered before the failure keep their new data, and Success and Reason carry the
     // error out.
     ExceptionMonitor.add(error);
     
     Success = false;
     Reason = error.getMessage();
    }
  } // work
 
 public int outputCount()
  {
   return 1;
  } // outputCount
 
 public boolean outputValid(int outputIndex) throws Exception
  {
   // Valid once work has stored an ensemble, whether or not that run succeeded.
   if (outputIndex == 0)
    return m_inputEnsemble != null;
   else
    return false;
  } // outputValid
   
 public String outputName(int outputIndex) throws Exception
  {
   if (outputIndex == 0)
    return "Default";
   else
    return "ERROR";
  } // outputName
 
 public Ensemble output(int outputIndex) throws Exception
  {
   if (outputIndex == 0)
    return m_inputEnsemble;
   else
    return null;
  } // output
} // Class EnsembleWorker_ButterworthLowPass
