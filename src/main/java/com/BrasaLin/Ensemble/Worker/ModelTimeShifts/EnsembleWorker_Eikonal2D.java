/*
 * Shifts each trace of a shot ensemble by a travel time taken from a 2D Eikonal model. The model
 * is chosen by name from the subdirectories under the refraction statics project's "Eikonal2D"
 * path, and the name is kept under "Name" in the parameter tree. Choosing in the combo box, or
 * loading a model for the first time during a reload, stores the name, rebuilds the model and
 * broadcasts "Modified". m_ignoreModelCombo keeps the combo events fired while the list is
 * refilled from doing the same. work computes the shot once per ensemble, asks the model for a
 * time at every receiver, and moves each trace's first-sample coordinate earlier by that time.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.Eikonal2D.Eikonal2DModelV3;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_Eikonal2D extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener,
    GenericObjectListener.Listener, Messenger.Listener
{
  public EnsembleWorker_Eikonal2D()
  {
    try
    {
      // Needs shot-ordered input and a refraction statics project, since work reads the shot
      // position from the first trace and the model list from the project.
      RequiresShotOrderedData= true;
      Abbreviation= "DT";
      ShortDescription= "Apply 2D Eikonal tomography time shifts";
      WorkerType= "Model/analysis time shifts";
      InteractiveFlowsOkay= true;

      RequiresRefractionStaticsProject= true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public String uniqueID()
  {
    return "EnsembleWorker_Eikonal2D";
  }

  protected Ensemble m_inputEnsemble= null;

  protected float[] m_tempArray= null;

  protected LinearLayoutWidget m_mainWidget;

  protected JButton m_btnReload;

  protected ComboStringListWrapper m_modelCombo;

  /**
   * Starts true, so combo events are ignored until reloadModelCombo has filled the list once.
   */
  protected boolean m_ignoreModelCombo= true;

  protected void reloadModelCombo()
  {
    try
    {
      // Suppresses combo events caused by setStringArray and setPreferredSelected below.
      m_ignoreModelCombo= true;

      RefractionStaticsProject p= RefractionStaticsProject.singleton();
      String path= p.getSubPath("Eikonal2D");
      ArrayList<String> models= Tools_FileSystem.subdirectories(path, false);
      m_modelCombo.setStringArray(models);

      String s= m_parameterTree.string_get("Name", "");
      // A stored name is restored only if it is longer than one character.
      if (s.length() > 1)
        m_modelCombo.setPreferredSelected(s);

      if (m_modelCombo.getItemCount() >= 1)
      {
        // A model is loaded from the combo's selection only when none is loaded yet. A reload
        // while a model exists keeps that model even if the selection changes.
        if (m_model == null)
        {
          String name= m_modelCombo.getSelectedString();
          m_parameterTree.string_put("Name", name);
          loadModel();
          broadcast(this, "Modified");
        }
      }

      m_ignoreModelCombo= false;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
    try
    {
      // Ignores events from any other sender, and combo events while the list is being refilled.
      if (sender == m_modelCombo)
      {
        if (!m_ignoreModelCombo)
        {
          String name= m_modelCombo.getSelectedString();
          m_parameterTree.string_put("Name", name);
          loadModel();
          broadcast(this, "Modified");
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void loadModel()
  {
    try
    {
      // Cleared first, so an empty name, an invalid model or an exception all leave m_model null.
      m_model= null;
      // Resets the shot id to its sentinel together with the model.
      m_currentID= -9999;
      String name= m_parameterTree.string_get("Name", "");
      if (name.length() < 1)
        return;
      m_model= new Eikonal2DModelV3(name);
      if (!m_model.valid())
        m_model= null;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void handleMessenger(Messenger.Message message, Object sender, Object data)
  {
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // The reload button rebuilds the list of model directories.
      reloadModelCombo();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void handleParameterWidgetChanged(Object sender)
  {
  }

  public void getParametersFromWidget()
  {
    try
    {
      if (m_mainWidget == null)
        return;

      // With an empty combo the stored name is kept rather than overwritten.
      if (m_modelCombo.getItemCount() < 1)
        return;

      String name= m_modelCombo.getSelectedString();
      m_parameterTree.string_put("Name", name);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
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
      if (m_mainWidget == null)
      {
        m_mainWidget= new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        m_modelCombo= new ComboStringListWrapper();
        // Combo selections reach handleGenericObjectListener through this registration.
        m_modelCombo.listener().addListener(this);

        String s= "<HTML><font color=\"red\">2D projects only! Eikonal models are created in a separate display </font></HTML>";
        JLabel lbl= new JLabel(s);
        m_mainWidget.addComponent(lbl, 0);

        m_mainWidget.createGapLabel(15);

        m_mainWidget.addComponent(m_modelCombo, 0);
        m_btnReload= m_mainWidget.createButton("Reload list of models", this, 0);

        m_mainWidget.addStretch(10);

        // Fills the combo first, then builds the model from whatever name is stored under "Name".
        reloadModelCombo();
        loadModel();

        // Registers with the global Messenger, whose messages handleMessenger receives.
        Messenger.singleton().addListener(this);
      }

      return m_mainWidget;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  protected Eikonal2DModelV3 m_model;

  protected int m_currentID= -9999;

  protected void work(Ensemble ensemble) throws Exception
  {
    try
    {
      m_inputEnsemble= ensemble;
      // An empty ensemble, or an invalid project, returns without changing Success or Reason.
      if (m_inputEnsemble.traceCount() < 1)
        return;
      if (!RefractionStaticsProject.singleton().valid())
        return;
      // Retries the load once, so a model can be built from a stored name even if the editor was
      // never opened.
      if (m_model == null)
        loadModel();
      if (m_model == null)
      {
        Reason= "Eikonal model not present";
        Success= false;
        return;
      }

      // A negative id means the ensemble is not a shot ensemble.
      int id= Tools_Ensemble.isShotEnsemble(ensemble);
      if (id < 0)
      {
        Reason= "Must be a shot ensemble";
        Success= false;
        return;
      }

      int indexShotX= m_inputEnsemble.dictionary().getEntryIndex("Shot", "Easting");
      int indexShotY= m_inputEnsemble.dictionary().getEntryIndex("Shot", "Northing");
      int indexShotZ= m_inputEnsemble.dictionary().getEntryIndex("Shot", "Elevation");
      // -9999 marks a missing "PointDepth" entry; the shot depth then stays 0.
      int indexShotD= -9999;
      if (m_inputEnsemble.dictionary().containsEntry("Shot", "PointDepth"))
        indexShotD= m_inputEnsemble.dictionary().getEntryIndex("Shot", "PointDepth");

      int indexRecX= m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Easting");
      int indexRecY= m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Northing");
      int indexRecZ= m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Elevation");

      // The shot position comes from trace 0 alone, since every trace in a shot ensemble is taken
      // to share it.
      double sx= m_inputEnsemble.trace(0).header().getDouble(indexShotX);
      double sy= m_inputEnsemble.trace(0).header().getDouble(indexShotY);
      double sz= m_inputEnsemble.trace(0).header().getDouble(indexShotZ);
      double sd= 0;
      if (indexShotD >= 0)
        sd= m_inputEnsemble.trace(0).header().getDouble(indexShotD);

      double maxOffset= Tools_Ensemble.maximumOffset(m_inputEnsemble);

      // The shot is fired once per ensemble, before the per-receiver addRec calls, with the
      // largest offset in the ensemble.
      m_model.fireShot(-9999, sx, sy, sz, sd, maxOffset);
      if (id != m_currentID)
        m_currentID= id;

      for (int n= 0; n < m_inputEnsemble.traceCount(); n++)
      {
        EnsembleTrace trace= m_inputEnsemble.trace(n);

        double rx= trace.header().getDouble(indexRecX);
        double ry= trace.header().getDouble(indexRecY);
        double rz= trace.header().getDouble(indexRecZ);
        // Travel time from the fired shot to this receiver's easting, northing and elevation.
        float time= m_model.addRec(-9999, rx, ry, rz);

        // only shift traces with a usable travel time
        if (time < 20000)
          trace.data().addShiftToFirstSampleCoord(-time);
      }
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      // Any exception fails the worker and uses the exception message as the Reason.
      Success= false;
      Reason= error.getMessage();
    }
  }

  public int outputCount()
  {
    return 1;
  }

  public boolean outputValid(int outputIndex) throws Exception
  {
    // True once work has stored an ensemble, even when work returned early without shifting it.
    if (outputIndex == 0)
      return m_inputEnsemble != null;
    return false;
  }

  public String outputName(int outputIndex) throws Exception
  {
    if (outputIndex == 0)
      return "Default";
    return "ERROR";
  }

  public void reloadEditorWidgetFromParams()
  {
  }

  public Ensemble output(int outputIndex) throws Exception
  {
    if (outputIndex == 0)
      return m_inputEnsemble;
    return null;
  }
}
