/*
 * Thins an ensemble so that only traces whose position is a multiple of a decimation factor
 * remain. A single text field holds the factor. getAll parses it with Tools_Widget.extractInteger
 * and stores it as the integer parameter "Decimation". work reads the factor back, with a default
 * of 10, and removes every other trace from the ensemble it is given. The thinned ensemble is
 * returned as the single output "Default".
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_Decimator extends EnsembleWorker_Base
  implements GenericObjectListener.Listener,
  ActionListener, IParameterWidgetListener, ItemListener
  {
  public EnsembleWorker_Decimator()
    {
    try
      {
      Abbreviation = "TSBHV";
      ShortDescription = "Trace selector: decimation";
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
    return "EnsembleWorker_Decimator";
    }

  /**
   * The parameter, item and action handlers all funnel into getAll(true), which stores the factor
   * and broadcasts "Modified".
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
   * Reads m_txtDecimation directly, so it depends on editorWidget having created the field.
   */
  protected void getAll(boolean broadcast)
    {
    try
      {
      m_parameterTree.int_put("Decimation", Tools_Widget.extractInteger(m_txtDecimation, 1, 1, 100));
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
      // Without an editor the stored factor is left as it is.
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
        // The default "10" matches the default used by work, so a new worker shows the factor it
        // will apply.
        String dec                             = m_parameterTree.string_get("Decimation","10");
        m_txtDecimation                        = new JTextField(dec);
        // The field fires an action only on Enter, so that is when an edited factor is stored and
        // broadcast.
        m_txtDecimation.addActionListener(this);
        GridLayoutWidget grid  = m_mainWidget.createGridLayoutWidget(3,0);
        grid.addSimple(0,new JLabel("Decimation"),m_txtDecimation);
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
   * The last ensemble given to work. output(0) returns it, and it is null until work runs.
   */
  protected Ensemble m_inputEnsemble     = null;
  protected JTextField m_txtDecimation;

  protected void work(Ensemble ensemble) throws Exception
    {
    try
      {
      m_inputEnsemble = ensemble;
      int dec     = m_parameterTree.int_get("Decimation",10);
      // keep every dec-th trace; walk backwards so removals do not shift the remaining indices
      for (int n    = m_inputEnsemble.traceCount()-1;
      n >= 0;
      n--)
        {
        // For example, with dec = 3 and 7 traces, positions 0, 3 and 6 are kept and the other four
        // are removed; dec = 1 keeps everything. Because the loop runs from the end, n is still
        // the original position. If the stored value were 0, n % dec would throw
        // ArithmeticException, which the catch below reports as a failure.
        boolean remove            = (n % dec) != 0;
        if (remove)
          {
          m_inputEnsemble.removeTrace(n);
          }
        }
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      // Failure is recorded in Success and Reason, and any traces already removed stay removed.
      Success             = false;
      Reason              = error.getMessage();
      }
    }

  public int outputCount()
    {
    return 1;
    }

  /**
   * Only index 0 is an output, and it is valid once work has run.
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
    // Any index other than 0 yields "ERROR".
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
   * Does nothing, so the text field is filled from the tree only once, when the editor is built.
   */
  public void reloadEditorWidgetFromParams() { }
  }
