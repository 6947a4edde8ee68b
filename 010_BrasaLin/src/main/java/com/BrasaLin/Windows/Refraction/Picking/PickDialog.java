package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceScanSettings;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionState;
import com.BrasaLin.Windows.Shared.RangeDialog;
import com.BrasaLin.Windows.Shared.RangeFilterPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickDialog
extends JDialog
implements ActionListener, ITraceTableScannerMonitor
{
  private static final String[] labels;

  static
  {
    String[] decoded = new String[58];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char segmentLength = '\t';
    int key = 72;
    boolean secondPart = false;
    int pos = -1;
    while (true)
    {
      pos++;
      decoded[count++] = decodeSegment(data.substring(pos, pos + segmentLength), key);
      if ((pos += segmentLength) < dataLength)
      {
        segmentLength = data.charAt(pos);
        continue;
      }
      if (secondPart)
        break;
      // switch to the second encoded block
      data = "";
      dataLength = "".length();
      segmentLength = '\u0005';
      key = 124;
      secondPart = true;
      pos = -1;
    }
    labels = decoded;
  }

  protected JButton expandButton = new JButton(labels[14]);
  protected JButton parametersButton;
  protected JButton runButton = new JButton(labels[10]);
  protected JButton cancelButton = new JButton(labels[32]);
  protected JRadioButton fullTableRadio = new JRadioButton(labels[15]);
  protected JRadioButton selectedColumnsRadio = new JRadioButton(labels[11]);
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected JCheckBox clampZeroCheck = new JCheckBox(labels[23]);
  protected JCheckBox includeEndsCheck = new JCheckBox(labels[45]);
  protected RangeFilterPanel rangeWidget = new RangeFilterPanel();
  protected JCheckBox accumulateCheck = new JCheckBox(labels[54]);
  protected JTextField offsetField = new JTextField("");
  protected JCheckBox limitCheck = new JCheckBox(labels[49]);
  protected JComboBox<String> limitCombo = new JComboBox<String>();
  protected ComboStringListWrapper xColumnCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper yColumnCombo = new ComboStringListWrapper();
  protected JProgressBar progressBar = new JProgressBar();
  public boolean computed = false;
  protected ArrayList<ConditionRow> conditionRows = new ArrayList<ConditionRow>();
  protected static PickDialog instance = null;
  protected ArrayList<String> lookupNames;
  protected ArrayList<String> secondLookupNames;
  protected ArrayList<String> columnsWithNone;
  protected ArrayList<String> allColumnNames = new ArrayList<String>();
  RangeDialog rangeDialog;
  protected PickTask pickTask = new PickTask();
  protected boolean cacheDirty = false;

  /**
   * Static method available for accessing singleton instance.
   * @return instance Reference to single instance of class
   */
  public static PickDialog getInstance()
  {
    try
    {
      if (instance == null)
      {
        instance = new PickDialog();
      }
      return (instance);
    } catch (Exception error)
    {
      error.printStackTrace();
    }
    return (null);
  } // getInstance

  // Constructor
  protected PickDialog()
  {
    try
    {
      getContentPane().setLayout(new BorderLayout());

      // *************************** Stuff at top ***************************************
      LinearLayoutWidget vbox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      GridLayoutWidget columnGridLayout = vbox.createGridLayoutWidget(3, labels[19], 0);
      columnGridLayout.addSimple(0, new JLabel(labels[57]), this.xColumnCombo);
      columnGridLayout.addSimple(1, new JLabel(labels[36]), this.yColumnCombo);
      xColumnCombo.setPreferredSelected(labels[55]);
      yColumnCombo.setPreferredSelected(labels[20]);

      LinearLayoutWidget radioHBox = vbox.createVertical(3, labels[39], 0);
      radioGroup.add(selectedColumnsRadio);
      radioGroup.add(fullTableRadio);
      selectedColumnsRadio.addActionListener(this);
      fullTableRadio.addActionListener(this);
      radioHBox.addComponent(selectedColumnsRadio, 0);
      radioHBox.addComponent(fullTableRadio, 0);
      selectedColumnsRadio.setSelected(true);

      LinearLayoutWidget optionsHBox = vbox.createVertical(3, labels[8], 0);
      optionsHBox.addComponent(accumulateCheck, 0);
      JLabel offsetLabel = new JLabel(labels[27]);
      optionsHBox.addHorzPair(offsetLabel, 0, offsetField, 9);

      LinearLayoutWidget limitHBox = vbox.createVertical(3, labels[13], 0);
      limitHBox.addComponent(clampZeroCheck, 0);
      includeEndsCheck.setSelected(true);
      limitHBox.addComponent(includeEndsCheck, 0);
      limitCombo.addItem(labels[24]);
      for (int i = 1; i < 10; i++)
        limitCombo.addItem(String.format(labels[0], i));
      limitCombo.setSelectedIndex(0);
      limitCombo.setEnabled(limitCheck.isSelected());
      limitHBox.addHorzPair(limitCheck, 0, limitCombo, 10);
      limitCheck.addActionListener(this);

      vbox.addComponent(buildConditionPanel(), 0);
      vbox.addComponent(rangeWidget, 0);

      progressBar.setMaximum(1000);
      vbox.addComponent(progressBar, 0);
      vbox.addStretch(10);

      // Bottom buttons
      LinearLayoutWidget hbox = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      hbox.addComponent(runButton, 0);
      hbox.addComponent(cancelButton, 0);
      runButton.addActionListener(this);
      cancelButton.addActionListener(this);
      hbox.addStretch(10);
      hbox.addComponent(expandButton, 0);
      expandButton.addActionListener(this);

      // Set up dialog
      getContentPane().add(vbox, labels[12]);
      getContentPane().add(hbox, labels[56]);
      setModalityType(ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      setSize(getSize().width + 100, getSize().height);
      setTitle(labels[46]);
      setLocationRelativeTo(null); // center on screen
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // constructor

  public JComponent buildConditionPanel()
  {
    try
    {
      GridLayoutWidget layout = new GridLayoutWidget(0, labels[1]);
      layout.addSimple(0, new JLabel(labels[7]), new JLabel(labels[22]), new JLabel(labels[26]), new JLabel(labels[17]));
      for (int i = 0; i < 4; i++)
      {
        ConditionRow row = new ConditionRow();
        conditionRows.add(row);
        layout.addSimple(i + 1, row.operatorCombo, row.valueListCombo, row.minField, row.maxField);
      }
      return (layout);
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return (null);
  }

  protected class ConditionRow
    implements ItemListener
  {
    public JComboBox<String> operatorCombo = new JComboBox<String>();
    public ComboStringListWrapper valueListCombo = new ComboStringListWrapper();
    public JTextField minField = new JTextField("");
    public JTextField maxField = new JTextField("");
    private static final String[] labels;

    static
    {
      String[] decoded = new String[4];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char segmentLength = '\b';
      int key = 108;
      boolean secondPart = false;
      int pos = -1;
      while (true)
      {
        pos++;
        decoded[count++] = decodeRowSegment(data.substring(pos, pos + segmentLength), key);
        if ((pos += segmentLength) < dataLength)
        {
          segmentLength = data.charAt(pos);
          continue;
        }
        if (secondPart)
          break;
        // switch to the second encoded block
        data = "";
        dataLength = "".length();
        segmentLength = '\u0005';
        key = 15;
        secondPart = true;
        pos = -1;
      }
      labels = decoded;
    }

    public ConditionRow()
    {
      try
      {
        operatorCombo.addItem(labels[1]);
        operatorCombo.addItem(labels[2]);
        operatorCombo.addItem(labels[3]);
        operatorCombo.addItem(labels[0]);
        operatorCombo.addItemListener(this);
      } catch (Exception error)
      {
        error.printStackTrace();
      }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
      try
      {
        refreshValues();
      } catch (Exception error)
      {
        ExceptionMonitor.add(error);
      }
    } // itemStateChanged

    public void refreshValues()
    {
      try
      {
        if (operatorCombo.getSelectedIndex() == 0)
          valueListCombo.setStringArray(allColumnNames);
        if (operatorCombo.getSelectedIndex() == 1)
          valueListCombo.setStringArray(columnsWithNone);
        if (operatorCombo.getSelectedIndex() == 2)
          valueListCombo.setStringArray(lookupNames);
        if (operatorCombo.getSelectedIndex() == 3)
          valueListCombo.setStringArray(secondLookupNames);
      } catch (Exception error)
      {
        ExceptionMonitor.add(error);
      }
    }

    private static String decodeRowSegment(String segment, int key)
    {
      char[] chars = segment.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int mask;
        switch (i % 7)
        {
          case 0:
            mask = 27;
            break;
          case 1:
            mask = 4;
            break;
          case 2:
            mask = 101;
            break;
          case 3:
            mask = 77;
            break;
          case 4:
            mask = 78;
            break;
          case 5:
            mask = 118;
            break;
          default:
            mask = 8;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      return new String(chars).intern();
    }
  } // ConditionRow

  /**
   * Shows approximate progress on task
   * @param percentDone progress in percent
   */
  @Override
  public void setPercentDone(double percentDone)
  {
    try
    {
      percentDone = Math.max(percentDone, 0.0);
      percentDone = Math.min(percentDone, 99.99);
      progressBar.setValue((int) (10.0 * percentDone));
      progressBar.paintImmediately(0, 0, 500, 30);
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // setPercentDone

  public void setMessage(String message)
  {

  } // setMessage

  protected void reloadColumns()
  {
    try
    {
      ITraceTable traces = RefractionModel.getInstance().getProject().traceTable();
      ArrayList<String> columns = null;
      if (selectedColumnsRadio.isSelected())
        columns = traces.columns(labels[9]);
      else
        columns = traces.columns();
      xColumnCombo.setStringArray(columns);
      yColumnCombo.setStringArray(columns);

      // Refresh any column lookup combos in conditions
      lookupNames = RefractionModel.getInstance().getJdbcSession().getStringList(labels[51]);
      secondLookupNames = RefractionModel.getInstance().getJdbcSession().getStringList(labels[4]);

      // Put together list of columns with an extra entry at the beginning
      columnsWithNone = traces.columns();
      columnsWithNone.add(0, labels[3]);
      for (ConditionRow row : conditionRows)
        row.refreshValues();
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // reloadColumns

  public void showDialog(String prefColumn)
  {
    try
    {
      cacheDirty = false;
      computed = false;
      reloadColumns();
      try
      {
        if (prefColumn != null)
          if (prefColumn.length() >= 1)
            xColumnCombo.setPreferredSelected(prefColumn);
      } catch (Exception error)
      {
        error.printStackTrace();
      }
      progressBar.setValue(0);
      rangeWidget.reset();
      setVisible(true);
      requestFocus();
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // showDialog

  protected boolean isSelectionValid()
  {
    return (true);
  } // isSelectionValid

  protected void runScan()
  {
    try
    {
      // Ask for confirmation before scanning
      int returnValue = JOptionPane.showConfirmDialog(this,
                                                      labels[38],
                                                      labels[30],
                                                      JOptionPane.OK_CANCEL_OPTION,
                                                      JOptionPane.WARNING_MESSAGE,
                                                      null);
      if (returnValue != JOptionPane.OK_OPTION)
        return;

      if (rangeDialog == null)
        rangeDialog = new RangeDialog(null, labels[53], labels[33], labels[2], labels[47]);

      // show min/max range dialog
      rangeDialog.showDialog();
      if (!rangeDialog.accepted)
        return;

      // Get values from dialog
      double start = rangeDialog.getValue(0, 3000.0, 500.0, 10000.0);
      double gridSize = rangeDialog.getValue(1, 500.0, 100.0, 2000.0);
      double end = rangeDialog.getValue(2, start + 100, start + 50.0, 30000.0);

      double gridCount = (end - start) / gridSize;

      TraceScanSettings settings = new TraceScanSettings();
      settings.gridCount = gridCount;
      settings.startDistance = start;
      ITraceTable traces = RefractionModel.getInstance().getProject().traceTable();
      settings.scan(traces, this);
      setCursor(Cursor.getDefaultCursor()); // normal pointer
      progressBar.setValue(0);
    } catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  } // runScan

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      RefractionModel model = RefractionModel.getInstance();

      //************************** Update Event **********************************************
      if (e.getSource() == fullTableRadio || e.getSource() == selectedColumnsRadio)
      {
        reloadColumns();
        return;
      }

      //********************** Parameters button ***********************************************
      if (e.getSource() == parametersButton)
      {
        runScan();
        return;
      } // Parameters Action

      //************************* Expand Event
      // ****************************************************************
      if (e.getSource() == expandButton)
      {
        // First check if there is enough memory for a new column.
        if (model.getProject().traceTable().needToExpandTableMemory(DataType.Float))
        {
          JOptionPane.showMessageDialog(null,
                                        labels[29],
                                        labels[50],
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }

        // add the column
        pickTask.execute();
        if (pickTask.columnAdded)
        {
          reloadColumns();
          Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
        }
        return;
      } // expand dialog

      //**************************** Limit Checkbox ***********************************************
      if (e.getSource() == limitCheck)
      {
        limitCombo.setEnabled(limitCheck.isSelected());
        return;
      } // Limit Checkbox

      //************************************ Run button
      // ****************************************
      if (e.getSource() == runButton)
      {
        ITraceTable traces = RefractionModel.getInstance().getProject().traceTable();
        String xColumnName = xColumnCombo.getSelectedString();
        String groupColumnName = yColumnCombo.getSelectedString();

        boolean groupColumnRejected = (groupColumnName.equalsIgnoreCase(labels[52]) ||
                                       groupColumnName.equalsIgnoreCase(labels[48]) ||
                                       groupColumnName.equalsIgnoreCase(labels[5]) ||
                                       groupColumnName.equalsIgnoreCase(labels[18]) ||
                                       groupColumnName.equalsIgnoreCase(labels[16]) ||
                                       groupColumnName.equalsIgnoreCase(labels[37]));

        // Some group columns cannot be used
        if (groupColumnRejected)
        {
          JOptionPane.showMessageDialog(null,
                                        labels[43],
                                        labels[40],
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }

        // We ask for permission before scanning
        int returnValue = JOptionPane.showConfirmDialog(this,
                                                        labels[42] + groupColumnName + "",
                                                        labels[28],
                                                        JOptionPane.OK_CANCEL_OPTION,
                                                        JOptionPane.WARNING_MESSAGE,
                                                        null);
        if (returnValue != JOptionPane.OK_OPTION)
          return;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // trace table scanner
        int limitOffset = limitCombo.getSelectedIndex();
        float clampLimit = -1E30F;
        if (clampZeroCheck.isSelected())
          clampLimit = 0.0f;
        TraceTableScanner scan = new TraceTableScanner(traces, xColumnName, groupColumnName,
                                                       limitCheck.isSelected(), limitOffset,
                                                       includeEndsCheck.isSelected(),
                                                       -1f, clampLimit);
        scan.accumulate = accumulateCheck.isSelected();
        scan.offset = (float) Tools_Widget.extractDouble(offsetField, 0.0, -20000, 20000);
        scan.lowerBound = rangeWidget.getLowerBound();
        scan.upperBound = rangeWidget.getUpperBound();
        scan.filterMode = rangeWidget.getFilterMode();

        for (ConditionRow row : conditionRows)
        {
          double minRange = Tools_Widget.extractDouble(row.minField, 0.0, -1E20, 1E20);
          double maxRange = Tools_Widget.extractDouble(row.maxField, 0.0, -1E20, 1E20);
          final double bufferAmount = 0.00000001;
          if (row.operatorCombo.getSelectedIndex() == 1)
            scan.addCondition(labels[31], row.valueListCombo.getSelectedString(),
                                      minRange - bufferAmount, maxRange + bufferAmount);
          if (row.operatorCombo.getSelectedIndex() == 2)
            scan.addCondition(labels[21], row.valueListCombo.getSelectedString(),
                                      minRange - bufferAmount, maxRange + bufferAmount);
          if (row.operatorCombo.getSelectedIndex() == 3)
            scan.addCondition(labels[44], row.valueListCombo.getSelectedString(),
                                      minRange - bufferAmount, maxRange + bufferAmount);
        }

        long startTime = System.currentTimeMillis();
        scan.scan(traces, this);
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        double duration = 0.001 * elapsed;
        double durationMinutes = duration / 60.0;
        double rowsPerMinute = traces.rowCount() / (0.00001 + durationMinutes);
        double millionRowsPerMinute = rowsPerMinute * 0.000001;
        System.out.println(labels[6] + Double.toString(millionRowsPerMinute) + labels[34]);

        // Remember whether the cached state must be reset if the user cancels
        cacheDirty = groupColumnName.equalsIgnoreCase(labels[20]);

        setCursor(Cursor.getDefaultCursor());
        progressBar.setValue(0);
        JOptionPane.showMessageDialog(null,
                                      labels[41] + xColumnName + labels[25] + groupColumnName,
                                      labels[35],
                                      JOptionPane.ERROR_MESSAGE);
        computed = true;
        return;
      }
      //*************************** Cancel Button **********************************************
      if (e.getSource() == cancelButton)
      {
        // Potentially some stuff has been created that needs to go
        if (cacheDirty)
          RefractionState.getInstance().reset();
        cacheDirty = false;
        dispose();
        return;
      }
    } catch (Exception error)
    {
      setCursor(Cursor.getDefaultCursor());
      ExceptionMonitor.add(error);
    }
  } // ActionEvent

  private static String decodeSegment(String segment, int key)
  {
    char[] chars = segment.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 7)
      {
        case 0:
          mask = 81;
          break;
        case 1:
          mask = 78;
          break;
        case 2:
          mask = 119;
          break;
        case 3:
          mask = 92;
          break;
        case 4:
          mask = 76;
          break;
        case 5:
          mask = 117;
          break;
        default:
          mask = 82;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
