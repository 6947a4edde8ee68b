/*
 * Applies a four-corner bandpass to every trace of an ensemble in place, using a zero-phase
 * time-domain filter whose response object is linked once in the constructor. The corner
 * frequencies and the filter length live in the shared parameter tree. The optional editor widget
 * writes them through getAll, and work reads them back with the same defaults before each run.
 * work copies each trace into a reused scratch buffer, filters it and writes it back, then keeps
 * the ensemble as the only output. editorWidget must run before any widget edit can reach the
 * parameter tree.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.FilterResponse_BandPass;
import com.BrasaLin.Math.Filter.ZeroPhaseFilter_TimeDomain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_Bandpass extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
 protected ZeroPhaseFilter_TimeDomain m_filter;
 protected FilterResponse_BandPass m_response;
 /**
  * Holds the ensemble last passed to work, which is filtered in place and returned as the single
  * output; it stays null until work runs.
  */
 protected Ensemble m_inputEnsemble;
 /**
  * Scratch buffer reused across traces and calls, and reallocated only when a trace's sample count
  * differs from its length.
  */
 protected float[] m_tempArray;
 
 // editor widgets
 protected LinearLayoutWidget m_mainWidget;
 /**
  * These fields are created only by editorWidget and stay null until then, which is why getAll
  * checks the main widget before reading them.
  */
 protected JTextField         m_corner1Text, m_corner2Text, m_corner3Text, m_corner4Text;
 protected JTextField         m_lengthText;
 
 public EnsembleWorker_Bandpass()
  {
   super();
   
   m_filter = new ZeroPhaseFilter_TimeDomain();
   
   m_response = new FilterResponse_BandPass();
   m_inputEnsemble = null;
   m_tempArray = null;
   
   try
    {
     Abbreviation = "BP";
     ShortDescription = "Bandpass filter";
     WorkerType = "Filter";
     
     // The response is linked into the filter once here, so work can change the corners through
     // m_response alone, with no second setResponse call.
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
   return "EnsembleWorker_Bandpass";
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
     // The text fields exist only after editorWidget has built them, so without this check the
     // reads below would hit null fields.
     if (m_mainWidget == null)
      return;
     
     // Each corner's extracted value is passed into the next corner's read together with fixed
     // numbers, so the four reads depend on each other and must stay in this order.
     float c1 = (float)Tools_Widget.extractDouble(m_corner1Text, 5.f, 0.f, 100.f);
     float c2 = (float)Tools_Widget.extractDouble(m_corner2Text, 10.f, c1, 120.f);
     float c3 = (float)Tools_Widget.extractDouble(m_corner3Text, 35.f, c2, 140.f);
     float c4 = (float)Tools_Widget.extractDouble(m_corner4Text, 45.f, c3, 200.f);
     
     // Values are stored as doubles under the keys, and with the fallbacks, that editorWidget and
     // work read back.
     m_parameterTree.double_put("Corner1", (double)c1);
     m_parameterTree.double_put("Corner2", (double)c2);
     m_parameterTree.double_put("Corner3", (double)c3);
     m_parameterTree.double_put("Corner4", (double)c4);
     
     int len = Tools_Widget.extractInteger(m_lengthText, 21, 11, 121);
     m_parameterTree.int_put("Length", len);
     
     // Only the listener callbacks pass true; getParametersFromWidget passes false, so a plain
     // sync does not announce a change.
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
       // Built once and cached, so later calls return the same widget holding the user's text, not
       // fresh values from the parameter tree.
       m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
       GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
       
       // default values
       int filterLen = m_parameterTree.int_get("Length", 21);
       // These fallbacks match the ones in work, so an untouched parameter tree shows the values
       // the filter would actually use.
       float c1 = (float)m_parameterTree.double_get("Corner1", 5.f);
       float c2 = (float)m_parameterTree.double_get("Corner2", 10.f);
       float c3 = (float)m_parameterTree.double_get("Corner3", 35.f);
       float c4 = (float)m_parameterTree.double_get("Corner4", 45.f);
       
       m_lengthText = new JTextField(Integer.toString(filterLen));
       m_corner1Text = new JTextField(Float.toString(c1));
       m_corner2Text = new JTextField(Float.toString(c2));
       m_corner3Text = new JTextField(Float.toString(c3));
       m_corner4Text = new JTextField(Float.toString(c4));
       
       // Pressing Enter in any field fires actionPerformed, which re-reads all five fields and
       // broadcasts.
       m_lengthText.addActionListener(this);
       m_corner1Text.addActionListener(this);
       m_corner2Text.addActionListener(this);
       m_corner3Text.addActionListener(this);
       m_corner4Text.addActionListener(this);
       
       grid.addSimple(0, new JLabel("Filter length (samples)"), m_lengthText);
       grid.addSimple(1, new JLabel("Corner #1 frequency"), m_corner1Text);
       grid.addSimple(2, new JLabel("Corner #2 frequency"), m_corner2Text);
       grid.addSimple(3, new JLabel("Corner #3 frequency"), m_corner3Text);
       grid.addSimple(4, new JLabel("Corner #4 frequency"), m_corner4Text);
       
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
 
 protected void work(Ensemble ensemble) throws Exception
  {
   try
    {
     m_inputEnsemble = ensemble;
     
     // Parameters are read again on every call, so edits made since the last run take effect here
     // without rebuilding the filter.
     int filterLen = m_parameterTree.int_get("Length", 21);
     float c1 = (float)m_parameterTree.double_get("Corner1", 5.f);
     float c2 = (float)m_parameterTree.double_get("Corner2", 10.f);
     float c3 = (float)m_parameterTree.double_get("Corner3", 35.f);
     float c4 = (float)m_parameterTree.double_get("Corner4", 45.f);
     
     m_response.setCorners(c1, c2, c3, c4);
     m_filter.setFilterLength(filterLen);
     
     for (int n = 0; n < ensemble.traceCount(); n++)
      {
       EnsembleTrace trace = ensemble.trace(n);
       
       if (trace.hasData())
        {
         FloatArrayWrapper data = trace.data();
         
         // The null test must come first, because the length comparison below would dereference a
         // null array.
         if (m_tempArray == null)
          m_tempArray = new float[data.length()];
         
         if (m_tempArray.length != data.length())
          m_tempArray = new float[data.length()];
         
         data.copyToArray(m_tempArray);
         // The sample interval is set per trace, so each trace is filtered with its own spacing
         // even if the traces in one ensemble differ.
         m_filter.setDigi(data.getSampleInterval());
         // This filters the copy in place, and insertArray then writes it back, so the input
         // ensemble itself ends up holding the result.
         m_filter.apply(m_tempArray, m_tempArray.length);
         data.insertArray(m_tempArray, m_tempArray.length);
        }
      }
    }
   catch (Exception error)
    {
     // A failure ends the loop early. Traces already processed keep their filtered data, and
     // Success and Reason report the error.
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
   // Only index 0 exists. It becomes valid as soon as work has stored an ensemble, even when that
   // run later failed.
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
} // Class EnsembleWorker_Bandpass
