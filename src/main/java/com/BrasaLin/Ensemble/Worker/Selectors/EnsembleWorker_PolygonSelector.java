/*
 * Removes traces whose shot, receiver or midpoint falls outside the project polygon held by the
 * RefractionStaticsProject singleton. Three checkboxes choose which of those points must lie
 * inside, and getAll stores them as the booleans "Shot", "Receiver" and "CMP". work reads the
 * flags back and takes coordinates from the Easting and Northing header entries. It then removes
 * each trace that fails any enabled test. If there is no polygon, the ensemble passes through
 * unchanged, and if no box is checked, every trace is kept. The result is the single output
 * "Default".
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnsembleWorker_PolygonSelector extends EnsembleWorker_Base
  implements GenericObjectListener.Listener,
  ActionListener, IParameterWidgetListener, ItemListener
  {
  public EnsembleWorker_PolygonSelector()
    {
    try
      {
      Abbreviation = "TSPP";
      ShortDescription = "Trace selector: project polygon";
      WorkerType = "Trace selection";
      InteractiveFlowsOkay = false;
      }
    catch (Exception __err)
      {
      ExceptionMonitor.add(__err);
      }
    }

  @Override
  public String uniqueID()
    {
    return "EnsembleWorker_PolygonSelector";
    }

  public void handleParameterWidgetChanged(Object sender)
    {
    try
      {
      getAll(true);
      }
    catch (Exception error) { ExceptionMonitor.add(error); }
    }

  /**
   * Copies all three checkbox states at once, so it needs the boxes that editorWidget creates.
   */
  protected void getAll(boolean broadcast)
    {
    try
      {
      m_parameterTree.bool_put("Shot",m_chkShot.isSelected());
      m_parameterTree.bool_put("Receiver",m_chkRec.isSelected());
      m_parameterTree.bool_put("CMP",m_chkCMP.isSelected());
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

  /**
   * Left empty because the checkboxes report through actionPerformed; this worker is never
   * registered as an item listener.
   */
  @Override
  public void itemStateChanged(ItemEvent e)
    {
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

  /**
   * Without an editor the flags already in the tree are kept.
   */
  @Override
  public void getParametersFromWidget()
    {
    try
      {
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
        m_chkShot                              = new JCheckBox("The shot must be inside project polygon");
        m_chkRec                               = new JCheckBox("The receiver must be inside project polygon");
        m_chkCMP                               = new JCheckBox("The midpoint must be inside project polygon");
        // The defaults of false match those in work, so a new worker keeps all traces.
        m_chkShot.setSelected(m_parameterTree.bool_get("Shot",false));
        m_chkRec.setSelected(m_parameterTree.bool_get("Receiver",false));
        m_chkCMP.setSelected(m_parameterTree.bool_get("CMP",false));
        // Each click fires an action, so every toggle stores all three flags and broadcasts
        // "Modified".
        m_chkShot.addActionListener(this);
        m_chkRec.addActionListener(this);
        m_chkCMP.addActionListener(this);
        m_mainWidget.addComponent(m_chkShot,0);
        m_mainWidget.addComponent(m_chkRec,0);
        m_mainWidget.addComponent(m_chkCMP,0);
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

  protected LinearLayoutWidget m_mainWidget;
  /**
   * The ensemble last given to work, which output(0) returns; it is null until work runs.
   */
  protected Ensemble m_inputEnsemble     = null;
  protected JCheckBox m_chkShot;
  protected JCheckBox m_chkRec;
  protected JCheckBox m_chkCMP;

  protected void work(Ensemble ensemble) throws Exception
    {
    try
      {
      m_inputEnsemble = ensemble;
      boolean shot   = m_parameterTree.bool_get("Shot",false);
      boolean rec   = m_parameterTree.bool_get("Receiver",false);
      boolean cmp   = m_parameterTree.bool_get("CMP",false);
      // The polygon comes from the project singleton at run time rather than from this worker's
      // parameters.
      Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();
      if (poly == null)
        {
        // Returning here leaves Success untouched, so a missing polygon is not treated as a
        // failure.
        return;
        }
      // The four header indices are resolved once and used for every trace in the loop.
      int indexSX   = m_inputEnsemble.dictionary().getEntryIndex("Shot","Easting");
      int indexSY   = m_inputEnsemble.dictionary().getEntryIndex("Shot","Northing");
      int indexRX   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Easting");
      int indexRY   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Northing");
      // walk backwards so removals do not shift the remaining indices
      for (int n    = m_inputEnsemble.traceCount()-1;
      n >= 0;
      n--)
        {
        double sx    = m_inputEnsemble.trace(n).header().getDouble(indexSX);
        double sy    = m_inputEnsemble.trace(n).header().getDouble(indexSY);
        double rx    = m_inputEnsemble.trace(n).header().getDouble(indexRX);
        double ry    = m_inputEnsemble.trace(n).header().getDouble(indexRY);
        // The midpoint is the plain average of the two points. For example, a shot at (100, 200)
        // and a receiver at (300, 400) give a midpoint of (200, 300).
        double mx    = 0.5*(sx+rx);
        double my    = 0.5*(sy+ry);
        // All three containment tests run for every trace, even when their checkbox is off.
        boolean shotInside    = poly.contains(sx,sy);
        boolean recInside    = poly.contains(rx,ry);
        boolean midInside    = poly.contains(mx,my);
        // ok starts true and each enabled test can only turn it false, so the tests combine with
        // AND. For example, with Shot and CMP checked, a trace is kept only if both its shot and
        // its midpoint are inside.
        boolean ok            = true;
        if (shot)
          {
          ok                  = ok && shotInside;
          }
        if (rec)
          {
          ok                  = ok && recInside;
          }
        if (cmp)
          {
          ok                  = ok && midInside;
          }
        if (!ok)
          {
          m_inputEnsemble.removeTrace(n);
          }
        }
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      // Any error stops the loop, leaves the removals made so far in place and records the message
      // in Reason.
      Success             = false;
      Reason              = error.getMessage();
      }
    }

  public int outputCount()
    {
    return 1;
    }

  /**
   * Index 0 is valid once work has stored an ensemble; other indices are not.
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
    // Unknown output indices are named "ERROR".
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
   * Does nothing, so the checkboxes reflect the tree only as it was when the editor was first
   * built.
   */
  public void reloadEditorWidgetFromParams() { }
  }
