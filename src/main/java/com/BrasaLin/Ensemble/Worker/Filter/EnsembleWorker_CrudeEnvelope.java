/*
 * Replaces each trace of an ensemble, in place, with a rough amplitude envelope. The samples are
 * rectified, strict local maxima are marked as peaks, and every other sample is linearly
 * interpolated between the nearest peak on each side. It has no parameters and offers no editor,
 * so the widget-related methods do nothing beyond building an empty layout on request. Two scratch
 * arrays, one for values and one for peak flags, are reused across traces and resized to each
 * trace's length.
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

public class EnsembleWorker_CrudeEnvelope extends EnsembleWorker_Base implements IParameterWidgetListener
{
 /**
  * Holds the ensemble last processed, which is returned as output 0.
  */
 protected Ensemble                   m_inputEnsemble;
 protected FFT_1D_Wrapper             m_fft;
 protected float[]                    m_tempArray;
 /**
  * Holds one peak flag per sample, parallel to m_tempArray and resized along with it.
  */
 protected boolean[]                  m_isPeak;
 
 // editor widgets
 protected LinearLayoutWidget m_mainWidget;
 
 public EnsembleWorker_CrudeEnvelope()
  {
   super();
   
   m_inputEnsemble = null;
   m_fft = new FFT_1D_Wrapper(512);
   m_tempArray = null;
   m_isPeak = null;
   
   try
    {
     Abbreviation = "ENVELOPE";
     ShortDescription = "Simple envelope";
     WorkerType = "Amplitude";
          
     InteractiveFlowsOkay = true;
    }
   catch (Exception error)
    {
     ExceptionMonitor.add(error);
    }
  } // constructor
 
 @Override public String uniqueID()
  {
   return "EnsembleWorker_CrudeEnvelope";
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
   // No editor is offered, but editorWidget still builds an empty layout if it is asked for one.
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
         int samp;
         
         if (m_isPeak == null)
          m_isPeak = new boolean[data.length()];
         
         if (m_isPeak.length != data.length())
          m_isPeak = new boolean[data.length()];
         
         if (m_tempArray == null)
          m_tempArray = new float[data.length()];
         
         if (m_tempArray.length != data.length())
          m_tempArray = new float[data.length()];
         
         data.copyToArray(m_tempArray);  
         
         // init
         m_isPeak[0] = true;
         m_isPeak[m_tempArray.length - 1] = true;
         m_tempArray[0] = Math.abs(m_tempArray[0]);
         m_tempArray[m_tempArray.length - 1] = Math.abs(m_tempArray[m_tempArray.length - 1]);
         
         // rectify and mark peaks
         for (samp=1; samp<m_tempArray.length-1; samp++)
          {
           // By now sample samp-1 is already rectified, either by the init step or by the previous
           // pass. Sample samp+1 is not, so its absolute value is taken locally without being
           // stored.
           m_tempArray[samp] = Math.abs(m_tempArray[samp]);
           float dm1 = m_tempArray[samp - 1];
           float d0 = m_tempArray[samp];
           float dp1 = Math.abs(m_tempArray[samp + 1]);
           
           // A peak must be strictly greater than both neighbours. A flat top of equal values
           // therefore yields no peak, and its samples are interpolated instead.
           m_isPeak[samp] = ((d0 > dm1) && (d0 > dp1)); 
          }
         
         // interpolate between peaks
         for (samp=1; samp<m_tempArray.length-1; samp++)
          {
           // nice simple linear interpolation
           if (!m_isPeak[samp])
            {
             int sm, sp;
             
             // These loops walk down and up to the nearest peaks. Peak samples are never
             // overwritten in this loop, so the values read are still the rectified peaks even
             // after their neighbours have changed.
             for (sm=samp; !m_isPeak[sm]; sm--);
             for (sp=samp; !m_isPeak[sp]; sp++);
             
             float dm = m_tempArray[sm];
             float dp = m_tempArray[sp];
             // (samp - sm) times a float gives a float, so the division is not integer division.
             // For example, rectified samples 2, 1, 3, 0, 0, 4 have peaks at 0, 2 and 5. Sample 1
             // becomes 2 + 1*(3-2)/2 = 2.5, and sample 4 becomes 3 + 2*(4-3)/3 ≈ 3.67.
             m_tempArray[samp] = dm + ((samp - sm) * (dp - dm)) / (sp - sm);
            }
          }
         
         data.insertArray(m_tempArray, m_tempArray.length);
        }
      }
    }
   catch (Exception error)
    {
     // A failure ends the loop, leaving the traces already processed as envelopes, and marks the
     // run unsuccessful.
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
   // Only index 0 exists, and it is valid once work has stored an ensemble.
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
} // Class EnsembleWorker_CrudeEnvelope
