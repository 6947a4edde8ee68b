/*
 * Removes traces whose boolean header value equals a chosen value. The editor has two text fields
 * naming a table and a column, plus a True/False combo. getAll copies these into the parameter
 * tree as "Table", "Column" and "Value". work reads them back, looks the entry up in the
 * ensemble's dictionary and removes every trace whose header matches the chosen value. If the
 * entry is missing, the worker fails with "Header not present" and leaves the ensemble untouched.
 * The ensemble that remains is the single output "Default".
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_BooleanTraceSelector extends EnsembleWorker_Base
  implements GenericObjectListener.Listener,
  ActionListener, IParameterWidgetListener, ItemListener
  {
  public EnsembleWorker_BooleanTraceSelector()
    {
    try
      {
      Abbreviation = "TSBHV";
      ShortDescription = "Trace selector: boolean header values";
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
    return "EnsembleWorker_BooleanTraceSelector";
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
   * Reads the text fields and the combo directly, so it needs editorWidget to have run first.
   */
  protected void getAll(boolean broadcast)
    {
    try
      {
      m_parameterTree.string_put("Table",m_txtTable.getText());
      m_parameterTree.string_put("Column",m_txtColumn.getText());
      // Value is stored as true only when the first combo item, "True", is selected, so the order
      // of the combo items and this index test must stay in step.
      m_parameterTree.bool_put("Value",(m_cmb.getSelectedIndex() == 0));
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
   * A combo change delivers both a deselect event and a select event. getAll and its broadcast
   * therefore run twice per choice, and the second run stores the same values.
   */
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
        JLabel lbl     = new JLabel("Header values will be treated as boolean");
        lbl.setForeground(Color.red);
        lbl.setBorder(BorderFactory.createRaisedBevelBorder());
        m_mainWidget.addComponent(lbl,0);
        String table = m_parameterTree.string_get("Table","");
        String col = m_parameterTree.string_get("Column","");
        // The name reflects the rule in work: when this is true, traces whose header is true are
        // the ones removed. The default of true matches the default in work.
        boolean removeValue                    = m_parameterTree.bool_get("Value",true);
        m_txtTable                             = new JTextField(table);
        m_txtColumn                            = new JTextField(col);
        // A JTextField fires an action only when Enter is pressed. Typed text therefore reaches
        // the tree at that point, or later when the host calls getParametersFromWidget.
        m_txtTable.addActionListener(this);
        m_txtColumn.addActionListener(this);
        GridLayoutWidget grid  = m_mainWidget.createGridLayoutWidget(3,0);
        grid.addSimple(0,new JLabel("Table:"),m_txtTable);
        grid.addSimple(1,new JLabel("Column:"),m_txtColumn);
        m_cmb                                  = new JComboBox<String>();
        m_cmb.addItem("True");
        m_cmb.addItem("False");
        if (removeValue)
          {
          m_cmb.setSelectedIndex(0);
          }
        else
          {
          m_cmb.setSelectedIndex(1);
          }
        // Registered after the initial selection is set, so building the editor does not fire
        // itemStateChanged and broadcast a change the user never made.
        m_cmb.addItemListener(this);
        m_mainWidget.addHorzPair(new JLabel("Traces will be removed if the header value is"),0,m_cmb,10);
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
  protected Ensemble m_inputEnsemble     = null;
  protected JTextField m_txtTable;
  protected JTextField m_txtColumn;
  protected JComboBox<String> m_cmb;


  protected void work(Ensemble ensemble) throws Exception
    {
    try
      {
      m_inputEnsemble = ensemble;
      String table                           = m_parameterTree.string_get("Table","");
      String col                             = m_parameterTree.string_get("Column","");
      boolean removeValue                    = m_parameterTree.bool_get("Value",true);
      // Checked before the index lookup, so a missing entry is reported as a failure and no trace
      // is removed.
      if (!m_inputEnsemble.dictionary().containsEntry(table,col))
        {
        Success             = false;
        Reason              = "Header not present";
        return;
        }
      // The index is resolved once before the loop and then used for every trace.
      int index     = m_inputEnsemble.dictionary().getEntryIndex(table,col);
      // walk backwards so removals do not shift the remaining indices
      for (int n    = m_inputEnsemble.traceCount()-1;
      n >= 0;
      n--)
        {
        // For example, with removeValue false, a trace whose header reads false is removed and one
        // reading true is kept.
        boolean v    = m_inputEnsemble.trace(n).header().getBool(index);
        if (v == removeValue)
          {
          m_inputEnsemble.removeTrace(n);
          }
        }
      }
    catch (Exception error)
      {
      ExceptionMonitor.add(error);
      // If an error occurs partway through the loop, traces already removed stay removed, and the
      // partly filtered ensemble is still what output(0) returns.
      Success             = false;
      Reason              = error.getMessage();
      }
    }

  public int outputCount()
    {
    return 1;
    }

  /**
   * Index 0 is valid once work has stored an ensemble; every other index is invalid.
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
    // Unknown indices get the name "ERROR" rather than an exception.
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
   * Does nothing, so an open editor keeps whatever it showed when it was first built.
   */
  public void reloadEditorWidgetFromParams() { }
  }
