/*
 * Filters an ensemble by azimuth. The editor holds two sliders, one for the center azimuth and one
 * for the width, both in degrees. Each edit calls getAll, which copies both values into the
 * parameter tree as "Angle" and "Width". Later, work reads them back from the tree, converts them
 * to radians and hands them to a reused AzimuthSelector that the ensemble filters against. Because
 * work reads only the tree, it does not need the editor to exist. The filtered ensemble is kept
 * and returned as the single output "Default".
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class EnsembleWorker_AzimuthSelector extends EnsembleWorker_Base
  implements GenericObjectListener.Listener,
  ActionListener, IParameterWidgetListener, ItemListener
  {
  public EnsembleWorker_AzimuthSelector()
    {
    try
      {
      Abbreviation = "Azimuth limits";
      ShortDescription = "Azimuth limits";
      WorkerType = "Trace selection";
      InteractiveFlowsOkay = true;
      }
    catch (Exception __err)
      {
      ExceptionMonitor.add(__err);
      }
    }

  @Override
  public String uniqueID()
    {
    return "EnsembleWorker_AzimuthSelector";
    }

  /**
   * The slider, item and action handlers all call getAll(true), so any edit rewrites both stored
   * values and broadcasts "Modified".
   */
  public void handleParameterWidgetChanged(Object sender)
    {
    try
      {
      getAll(true);
      }
    catch (Exception error) { ExceptionMonitor.add(error); }
    }

  /**
   * Reads the sliders directly, so it must only run after editorWidget has created them. broadcast
   * is false when the host pulls values through getParametersFromWidget, and true when a user edit
   * should notify listeners.
   */
  protected void getAll(boolean broadcast)
    {
    try
      {
      m_parameterTree.double_put("Angle",m_angleEditor.getDoubleValue());
      m_parameterTree.double_put("Width",m_widthEditor.getDoubleValue());
      if (broadcast)
        {
        broadcast(this,"Modified");
        }
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      }
    }

  public void handleGenericObjectListener(Object sender, Object data) { }

  @Override
  public void itemStateChanged(ItemEvent e)
    {
    try
      {
      getAll(true);
      }
    catch (Exception error) { ExceptionMonitor.add(error); }
    }

  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      getAll(true);
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }

  @Override
  public void getParametersFromWidget()
    {
    try
      {
      // With no editor there is nothing to read, so the values already in the tree are kept.
      if (m_mainWidget == null)
        {
        return;
        }
      getAll(false);
      }
    catch (Exception error) { ExceptionMonitor.add(error); }
    }

  @Override
  public boolean hasEditorWidget()
    {
    return true;
    }

  @Override
  public JComponent editorWidget() throws Exception
    {
    try
      {
      if (m_mainWidget == null)
        {
        m_mainWidget                           = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
        // These defaults of 0 and 45 are the same as the ones in work, so an untouched editor
        // shows the limits that will actually be applied.
        double angle                           = m_parameterTree.double_get("Angle",0.0);
        double width                           = m_parameterTree.double_get("Width",45.0);
        m_angleEditor                          = new SliderWidget(this,null,"Center azimuth, degrees",0,angle,0.0,360.0);
        m_angleEditor.setRangeLocked(false);
        m_widthEditor                          = new SliderWidget(this,null,"Azimuth width, degrees",0,width,0.0,180.0);
        m_widthEditor.setRangeLocked(true);
        m_mainWidget.addComponent(m_angleEditor,0);
        m_mainWidget.addComponent(m_widthEditor,0);
        m_mainWidget.addStretch(10);
        Tools_FontChanger.changeSizeOfFont(m_mainWidget,-2,null,true);
        }
      return m_mainWidget;
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      throw error;
      }
    }

  /**
   * Created once by editorWidget; a null value tells getParametersFromWidget to skip reading the
   * sliders.
   */
  protected LinearLayoutWidget m_mainWidget;
  /**
   * Holds the ensemble last passed to work so that output(0) can return it. It stays null until
   * work runs, and outputValid reports exactly that.
   */
  protected Ensemble m_inputEnsemble     = null;
  protected SliderWidget m_angleEditor;
  protected SliderWidget m_widthEditor;


  /**
   * Reused on every call to work; setLimits replaces its limits each time.
   */
  protected AzimuthSelector m_inputAzimuthSelector = new AzimuthSelector();

  protected void work(Ensemble ensemble) throws Exception
    {
    try
      {
      m_inputEnsemble = ensemble;
      // parameters are stored in degrees, the selector works in radians
      double angle = Math.PI * m_parameterTree.double_get("Angle",0.0)/180.0;
      // For example, the default width of 45 degrees becomes PI*45/180, about 0.785 radians.
      double width  = Math.PI * m_parameterTree.double_get("Width",45.0)/180.0;
      m_inputAzimuthSelector.setLimits(angle,width,true);
      // The result is not assigned, so the selection takes effect on the ensemble object itself,
      // which output(0) then returns.
      m_inputEnsemble.filterAzimuth(m_inputAzimuthSelector);
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      // Failure is reported through Success and Reason rather than thrown. m_inputEnsemble is
      // already set at this point, so outputValid still answers true.
      Success             = false;
      Reason              = error.getMessage();
      }
    }

  public int outputCount()
    {
    return 1;
    }

  /**
   * Only index 0 exists, and it counts as valid once work has stored an ensemble.
   */
  public boolean outputValid(int outputIndex) throws Exception
    {
    if (outputIndex == 0)
      {
      return m_inputEnsemble != null;
      }
    return false;
    }

  public String outputName(int outputIndex)  throws Exception
    {
    if (outputIndex == 0)
      {
      return "Default";
      }
    // Any other index yields the name "ERROR" instead of throwing.
    return "ERROR";
    }

  @Override
  public Ensemble output(int outputIndex) throws Exception
    {
    if (outputIndex == 0)
      {
      return m_inputEnsemble;
      }
    return null;
    }

  /**
   * Does nothing, so the editor reflects the tree only at the moment it is first built.
   */
  public void reloadEditorWidgetFromParams() { }
  }
