package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScan;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.CheckBoxPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog used to scan a trace table column, optionally restricted by a set of
 * filter rows.
 */
public class TraceTableScanDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
   { 
	  private static final String[] strings;

	  // Decodes the dialog's strings when the class is loaded
	  static
	    {
	      String[] decoded = new String[38];
	      int count = 0;
	      String encoded = "";
	      int encodedLength = "".length();
	      char chunkLength = '\b';
	      int position = -1;
	      outer: while (true)
	        {
	          int key = 54;
	          position++;
	          String chunk = encoded.substring(position, position + chunkLength);
	          int stage = -1;
	          while (true)
	            {
	              int currentStage = stage;
	              char[] chars = chunk.toCharArray();
	              int charCount = chars.length;
	              int keyValue = key;
	              int index = 0;
	              while (true)
	                {
	                  if (charCount <= index)
	                    {
	                      String value = new String(chars).intern();
	                      switch (currentStage)
	                        {
	                          case 0:
	                            decoded[count++] = value;
	                            if ((position += chunkLength) < encodedLength)
	                              {
	                                chunkLength = encoded.charAt(position);
	                                break;
	                              }
	                            strings = decoded;
	                            break outer;
	                          default:
	                            decoded[count++] = value;
	                            if ((position += chunkLength) < encodedLength)
	                              {
	                                chunkLength = encoded.charAt(position);
	                                continue outer;
	                              }
	                            encoded = "";
	                            encodedLength = "".length();
	                            chunkLength = '\u0006';
	                            position = -1;
	                            break;
	                        }
	                      key = 57;
	                      position++;
	                      chunk = encoded.substring(position, position + chunkLength);
	                      stage = 0;
	                      break;
	                    }
	                  char current = chars[index];
	                  int mask;
	                  switch (index % 7)
	                    {
	                      case 0:
	                        mask = 122;
	                        break;
	                      case 1:
	                        mask = 72;
	                        break;
	                      case 2:
	                        mask = 4;
	                        break;
	                      case 3:
	                        mask = 35;
	                        break;
	                      case 4:
	                        mask = 94;
	                        break;
	                      case 5:
	                        mask = 60;
	                        break;
	                      default:
	                        mask = 20;
	                        break;
	                    }
	                  chars[index] = (char) (current ^ (keyValue ^ mask));
	                  index++;
	                }
	            }
	        }
	    }
  
    protected ArrayList<FilterRow> rows = new ArrayList<>();
    protected JButton scanButton = new JButton(strings[35]);
    protected JButton cancelButton = new JButton(strings[4]);
    protected JRadioButton secondaryOption = new JRadioButton(strings[25]);
    protected JRadioButton primaryOption = new JRadioButton(strings[24]);
    protected ButtonGroup optionGroup = new ButtonGroup();
    protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
    protected CheckBoxPanel optionsPanel = new CheckBoxPanel();
    protected JCheckBox skipBlanks = new JCheckBox(strings[20]);
    protected JTextField minValueField = new JTextField("");
    protected JTextField maxValueField = new JTextField(strings[31]);
    protected JProgressBar progressBar = new JProgressBar();
    public boolean done = false;
    protected boolean fullScan;

    public TraceTableScanDialog(boolean fullScan)
      {
        try
          {
            this.fullScan = fullScan;

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, strings[7], 0);
            gridLayout.addSimple(0, new JLabel(strings[3]), columnCombo);
            columnCombo.setPreferredSelected(strings[0]);

            if (!fullScan)
              {
                LinearLayoutWidget radioLayout = layout.createVertical(3, strings[32], 0);
                optionGroup.add(primaryOption);
                optionGroup.add(secondaryOption);
                primaryOption.addActionListener(this);
                secondaryOption.addActionListener(this);
                radioLayout.addComponent(primaryOption, 0);
                radioLayout.addComponent(secondaryOption, 0);
                primaryOption.setSelected(true);
              }

            if (fullScan)
              {
                gridLayout = layout.createGridLayoutWidget(3, strings[21], 0);
                gridLayout.addSimple(0, new JLabel(strings[12]), minValueField);
                gridLayout.addSimple(1, new JLabel(strings[37]), maxValueField);
              }
            
            if (!fullScan)
              {
                LinearLayoutWidget checkLayout = layout.createVertical(3, strings[29], 0);
                checkLayout.addComponent(skipBlanks, 0);
                layout.addComponent(optionsPanel, 0);
                gridLayout = layout.createGridLayoutWidget(2, strings[18], 0);

                int row = 0;
                JLabel infoLabel = new JLabel(strings[22]);
                infoLabel.setForeground(Color.blue);
                gridLayout.addComponent(infoLabel, row++, 0, 1.0, 1.0, 1, 5);

                gridLayout.addComponent(new JLabel(strings[8]), row, 0, 1.0, 1.0);
                gridLayout.addComponent(new JLabel(strings[14]), row, 1, 1.0, 1.0);
                gridLayout.addComponent(new JLabel(strings[36]), row, 2, 1.0, 21.0);
                gridLayout.addComponent(new JLabel(strings[19]), row, 3, 1.0, 1.0);
                gridLayout.addComponent(new JLabel(strings[30]), row, 4, 1.0, 1.0);
                row++;

                for (int i = 0; i < 4; i++)
                  {
                    FilterRow filterRow = new FilterRow();

                    gridLayout.addComponent(filterRow.enabledBox, row, 0, 1.0, 1.0);
                    gridLayout.addComponent(filterRow.operatorCombo, row, 1, 1.0, 1.0);
                    gridLayout.addComponent(filterRow.valueCombo, row, 2, 1.0, 21.0);
                    gridLayout.addComponent(filterRow.minField, row, 3, 1.0, 1.0);
                    gridLayout.addComponent(filterRow.maxField, row, 4, 1.0, 1.0);

                    filterRow.operatorCombo.addItemListener(this);

                    rows.add(filterRow);
                    row++;
                  }
              }

            progressBar.setMaximum(1000);
            layout.addComponent(progressBar, 0);
            layout.addStretch(10);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(scanButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            scanButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttonLayout.addStretch(10);

            getContentPane().add(layout, strings[23]);
            getContentPane().add(buttonLayout, strings[1]);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width + 300, getSize().height);
            setTitle(strings[2]);
            setLocationRelativeTo(null);
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }

    @Override
    public void setPercentDone(double percent)
     {
       try
         {
           percent = Math.max(percent, 0);
           percent = Math.min(percent, 99.99);
           progressBar.setValue((int) (percent * 10));
           progressBar.paintImmediately(0, 0, 500, 30);
         }
       catch (Exception e)
         {
           ExceptionMonitor.add(e);
         }
     }
    
    public void setMessage(String message)
     {
     }

    protected Database getDatabase()
      {
        try
          {
            return RefractionProject.getCurrent().getProjectDatabase();
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }

        return null;
      }

    protected void refreshRowColumns()
      {
        try
          {
            ArrayList<String> shortList = getDatabase().getColumnNames(strings[34]);
            ArrayList<String> longList = getDatabase().getColumnNames(strings[17]);

            ArrayList<String> noneList = new ArrayList<String>();
            noneList.add(strings[6]);

            for (FilterRow row : rows)
              {
                if (row.operatorCombo.getSelectedIndex() == 0)
                  row.valueCombo.setStringArray(longList);
                else if (row.operatorCombo.getSelectedIndex() == 1)
                  row.valueCombo.setStringArray(shortList);
                else
                  row.valueCombo.setStringArray(noneList);
              }
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }

    @Override
    public void itemStateChanged(ItemEvent event)
      {
        try
          {
            refreshRowColumns();
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }

    protected void loadColumns()
      {
        try
          {
            ITraceTable traceTable = RefractionProject.getCurrent().getScanSource().traceTable();
            ArrayList<String> columns = null;
            
            if (primaryOption.isSelected())
              columns = traceTable.columns(strings[27]);
            else
              columns = traceTable.columns();
          
            columnCombo.setStringArray(columns);
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }
    
    public void showDialog()
      {
        try
          {
            done = false;
            loadColumns();
            optionsPanel.updateEnabledState();
            refreshRowColumns();
            progressBar.setValue(0);

            setVisible(true);
            requestFocus();
          }
        catch (Exception e)
          {
            ExceptionMonitor.add(e);
          }
      }

    protected boolean allowsScan()
      {
        return true;
      }

    @Override
    public void actionPerformed(ActionEvent event)
      {
        try
          {
            if ((event.getSource() == secondaryOption) || (event.getSource() == primaryOption))
              {
                loadColumns();
              }
            else if (event.getSource() == scanButton)
              {
                ITraceTable traceTable = RefractionProject.getCurrent().getScanSource().traceTable();
                String columnName = columnCombo.getSelectedString();

                boolean showError = (columnName.equalsIgnoreCase(strings[5])
                    || columnName.equalsIgnoreCase(strings[13])
                    || columnName.equalsIgnoreCase(strings[9])
                    || columnName.equalsIgnoreCase(strings[33])
                    || columnName.equalsIgnoreCase(strings[26])
                    || columnName.equalsIgnoreCase(strings[15]));

                if (showError)
                  {
                    JOptionPane.showMessageDialog(null, strings[28], strings[16], JOptionPane.ERROR_MESSAGE);
                    return;
                  }

                StringBuilder warning = new StringBuilder();
                warning.append(strings[10]).append(columnName).append("");
                
                int choice = JOptionPane.showConfirmDialog(this, warning.toString(), strings[11], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                
                if (choice != 0)
                  return;

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                TraceTableScan scan = new TraceTableScan();

                scan.nullValue = -9999;
                scan.columnIndex = traceTable.column_indexOfColumn(columnName);
                scan.fullScan = fullScan;
                scan.minValue = Tools_Widget.extractDouble(minValueField, 0, 0, 40000);
                scan.maxValue = Tools_Widget.extractDouble(maxValueField, 20000, 0, 40000);
                scan.useThird = optionsPanel.isThirdOptionSelected();
                scan.useSecond = optionsPanel.isSecondOptionSelected();
                scan.useFirst = optionsPanel.isFirstOptionSelected();
                scan.skipBlanks = skipBlanks.isSelected();

                for (FilterRow row : rows)
                  if (row.enabledBox.isSelected())
                    scan.addFilter(row.getOperator(), row.getSelectedValue(), row.getMin(), row.getMax());

                scan.execute(traceTable, this);
                setCursor(Cursor.getDefaultCursor());
                progressBar.setValue(0);
                done = true;
              }
            else if (event.getSource() == cancelButton)
              {
                dispose();
              }
          }
        catch (Exception e)
          {
            setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(e);
          }
      }

    protected class FilterRow
      {
        public JCheckBox enabledBox;
        public JComboBox<String> operatorCombo;

        public ComboStringListWrapper valueCombo;
        public JTextField minField;
        public JTextField maxField;

        private static final String[] rowStrings;

        // Decodes the row's strings when the class is loaded
        static
          {
            String[] decoded = new String[8];
            int count = 0;
            String encoded = "";
            int encodedLength = "".length();
            char chunkLength = '\u0005';
            int position = -1;
            outer: while (true)
              {
                int key = 122;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int stage = -1;
                while (true)
                  {
                    int currentStage = stage;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int keyValue = key;
                    int index = 0;
                    while (true)
                      {
                        if (charCount <= index)
                          {
                            String value = new String(chars).intern();
                            switch (currentStage)
                              {
                                case 0:
                                  decoded[count++] = value;
                                  if ((position += chunkLength) < encodedLength)
                                    {
                                      chunkLength = encoded.charAt(position);
                                      break;
                                    }
                                  rowStrings = decoded;
                                  break outer;
                                default:
                                  decoded[count++] = value;
                                  if ((position += chunkLength) < encodedLength)
                                    {
                                      chunkLength = encoded.charAt(position);
                                      continue outer;
                                    }
                                  encoded = "";
                                  encodedLength = "".length();
                                  chunkLength = '\u0004';
                                  position = -1;
                                  break;
                              }
                            key = 5;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            stage = 0;
                            break;
                          }
                        char current = chars[index];
                        int mask;
                        switch (index % 7)
                          {
                            case 0:
                              mask = 75;
                              break;
                            case 1:
                              mask = 34;
                              break;
                            case 2:
                              mask = 55;
                              break;
                            case 3:
                              mask = 32;
                              break;
                            case 4:
                              mask = 12;
                              break;
                            case 5:
                              mask = 40;
                              break;
                            default:
                              mask = 15;
                              break;
                          }
                        chars[index] = (char) (current ^ (keyValue ^ mask));
                        index++;
                      }
                  }
              }
          }

        public FilterRow()
          {
            enabledBox = new JCheckBox(rowStrings[7]);
            operatorCombo = new JComboBox<>();
            valueCombo = new ComboStringListWrapper();
            minField = new JTextField("");
            maxField = new JTextField(rowStrings[4]);

            operatorCombo.addItem(rowStrings[5]);
            operatorCombo.addItem(rowStrings[1]);
            operatorCombo.addItem(rowStrings[0]);
            operatorCombo.setSelectedIndex(0);
          }

        public double getMin()
          {
            return Tools_Widget.extractDouble(minField, 0, -1e30, 1e30);
          }

        public double getMax()
          {
            return Tools_Widget.extractDouble(maxField, 0, -1e30, 1e30);
          }

        public String getSelectedValue()
          {
            try
              {
                return valueCombo.getSelectedString();
              }
            catch (Exception e)
              {
                ExceptionMonitor.add(e);
              }

            return null;
          }

        public String getOperator()
          {
            if (operatorCombo.getSelectedIndex() == 0)
              return rowStrings[6];
            else if (operatorCombo.getSelectedIndex() == 1)
              return rowStrings[2];
            else
              return rowStrings[3];
          }
      }
  }
