/*
 * Replaces each trace of an ensemble, in place, with the amplitude envelope produced by the FFT
 * wrapper's envelope routine. It takes no parameters and offers no editor. work copies each trace
 * into a reused scratch buffer, runs the envelope on it and writes the buffer back, then keeps the
 * ensemble as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class EnsembleWorker_Envelope extends EnsembleWorker_Base implements IParameterWidgetListener
{
 /**
  * Holds the ensemble last processed, which is returned as output 0.
  */
 protected Ensemble                   m_inputEnsemble;
 protected FFT_1D_Wrapper             m_fft;
 /**
  * Scratch buffer reused between traces and reallocated only when the sample count changes.
  */
 protected float[]                    m_tempArray;
 
 // editor widgets
 protected LinearLayoutWidget m_mainWidget;
 
 public EnsembleWorker_Envelope()
  {
   super();
   
   m_inputEnsemble = null;
   m_fft = new FFT_1D_Wrapper(512);
   m_tempArray = null;
   
   try
    {
     // This is the same abbreviation the crude envelope worker uses, so uniqueID is what tells the
     // two apart.
     Abbreviation = "ENVELOPE";
     ShortDescription = "Compute amplitude envelope";
     WorkerType = "Filter";
          
     InteractiveFlowsOkay = true;
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // constructor
 
 @Override public String uniqueID()
  {
   return "EnsembleWorker_Envelope";
  } // uniqueID
 
 @Override public void handleParameterWidgetChanged(Object sender)
  {
   try
    {
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // handleParameterWidgetChanged
 
 @Override public void getParametersFromWidget()
  {
   try
    {
     if (m_mainWidget == null)
      return;
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // getParametersFromWidget

 @Override public boolean hasEditorWidget()
  {
   // No editor is offered, although editorWidget still returns an empty layout if called.
   return false;
  } // hasEditorWidget
 
 @Override public JComponent editorWidget() throws Exception
  {
   try
    {
     if (m_mainWidget == null)
      {
       m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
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
 
 protected void work(Ensemble ensemble) throws Exception
  {
   try
    {
     m_inputEnsemble = ensemble;
     
     for (int n = 0; n < ensemble.traceCount(); n++)
      {
       EnsembleTrace trace = ensemble.trace(n);
       
       if (trace.hasData())
        {
         FloatArrayWrapper data = trace.data();

         // The null case must be handled before the length comparison below.
         if (m_tempArray == null)
          m_tempArray = new float[data.length()];
         
         if (m_tempArray.length != data.length())
          m_tempArray = new float[data.length()];
         
         data.copyToArray(m_tempArray);
         // The same buffer is inserted afterwards, so the code relies on envelope writing its
         // result into the array it receives.
         m_fft.envelope(m_tempArray);
         data.insertArray(m_tempArray, m_tempArray.length);
        }
      }
    }
   catch (Exception error)
    {
     // A failure stops the loop, and traces already replaced keep their envelopes.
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
   // Output 0 is valid once work has stored an ensemble; all other indices are invalid.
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
} // Class EnsembleWorker_Envelope
