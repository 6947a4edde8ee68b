package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.OptionsPage;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.TraceOptionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ColumnFilterDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
  {
    protected class FilterRow
      {
        public JCheckBox enableBox;
        public JComboBox<String> operatorBox;
        public ComboStringListWrapper columnBox;
        public JTextField lowerField;
        public JTextField upperField;
        private static final String[] rowStrings;
        
        //Decodes the string table
        static
          {
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char chunkLength = '\u0005';
            int position = -1;
            outer:
            while (true)
              {
                int key = 116;
                position++;
                String chunk = data.substring(position,position+chunkLength);
                int stage = -1;
                while (true)
                  {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++)
                      {
                        int mask;
                        switch (index % 7)
                          {
                            case 0:
                                mask = 39;
                                break;
                            case 1:
                                mask = 108;
                                break;
                            case 2:
                                mask = 83;
                                break;
                            case 3:
                                mask = 61;
                                break;
                            case 4:
                                mask = 61;
                                break;
                            case 5:
                                mask = 24;
                                break;
                            default:
                                mask = 106;
                                break;
                          }
                        chars[index] = (char)(chars[index] ^ (key ^ mask));
                      }
                    decoded[count++] = new String(chars).intern();
                    position += chunkLength;
                    if (stage == 0)
                      {
                        if (position >= dataLength)
                            break outer;
                        chunkLength = data.charAt(position);
                      }
                    else
                      {
                        if (position < dataLength)
                          {
                            chunkLength = data.charAt(position);
                            continue outer;
                          }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\b';
                        position = -1;
                      }
                    key = 100;
                    position++;
                    chunk = data.substring(position,position+chunkLength);
                    stage = 0;
                  }
              }
            rowStrings = decoded;
          }
        
        public FilterRow()
          {
            enableBox = new JCheckBox(rowStrings[0]);
            operatorBox = new JComboBox<>();
            columnBox = new ComboStringListWrapper();
            lowerField = new JTextField("");
            upperField = new JTextField(rowStrings[1]);
            operatorBox.addItem(rowStrings[5]);
            operatorBox.addItem(rowStrings[7]);
            operatorBox.addItem(rowStrings[3]);
            operatorBox.setSelectedIndex(0);
          }
        
        public double getLower()
          {
            double lower = 0.0;
            lower = Tools_Widget.extractDouble(lowerField,0.0,-1.0E30,1.0E30);
            return lower;
          }
        
        public double getUpper()
          {
            double upper = 0.0;
            upper = Tools_Widget.extractDouble(upperField,0.0,-1.0E30,1.0E30);
            return upper;
          }
        
        public String getColumnName()
          {
            try
              {
                return columnBox.getSelectedString();
              }
            catch (Exception ex)
              {
                ExceptionMonitor.add(ex);
              }
            return null;
          }
        
        public String getOperator()
          {
            if (operatorBox.getSelectedIndex() == 0)
                return rowStrings[2];
            else if (operatorBox.getSelectedIndex() == 1)
                return rowStrings[6];
            else
                return rowStrings[4];
          }
      }
    
    protected ArrayList<FilterRow> rows = new ArrayList<FilterRow>();
    
    protected javax.swing.JButton okButton;
    
    protected javax.swing.JButton cancelButton;
    
    protected javax.swing.JRadioButton allRadio;
    
    protected javax.swing.JRadioButton numericRadio;
    
    protected javax.swing.ButtonGroup radioGroup;
    
    protected ComboStringListWrapper columnCombo;
    
    protected TraceOptionsPanel optionsPanel;
    
    protected JCheckBox excludeCheckBox;
    
    protected JTextField minField;
    
    protected JTextField maxField;
    
    protected javax.swing.JProgressBar progressBar;
    
    public boolean completed;
    
    protected boolean rangeMode;
    
    private static final String[] strings;
    
    //Decodes the string table
    static
      {
        String[] decoded = new String[38];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0005';
        int position = -1;
        outer:
        while (true)
          {
            int key = 59;
            position++;
            String chunk = data.substring(position,position+chunkLength);
            int stage = -1;
            while (true)
              {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                  {
                    int mask;
                    switch (index % 7)
                      {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 11;
                            break;
                        case 2:
                            mask = 53;
                            break;
                        case 3:
                            mask = 74;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 15;
                            break;
                      }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                  }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (stage == 0)
                  {
                    if (position >= dataLength)
                        break outer;
                    chunkLength = data.charAt(position);
                  }
                else
                  {
                    if (position < dataLength)
                      {
                        chunkLength = data.charAt(position);
                        continue outer;
                      }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\n';
                    position = -1;
                  }
                key = 28;
                position++;
                chunk = data.substring(position,position+chunkLength);
                stage = 0;
              }
          }
        strings = decoded;
      }
    
    public ColumnFilterDialog(boolean passRangeMode)
      {
        super();
        
        //---INITIALIZE---
        okButton = new javax.swing.JButton(strings[36]);
         cancelButton = new javax.swing.JButton(strings[26]);
         allRadio = new javax.swing.JRadioButton(strings[34]);
         numericRadio = new javax.swing.JRadioButton(strings[13]);
         radioGroup = new javax.swing.ButtonGroup();
         columnCombo = new ComboStringListWrapper();
         optionsPanel = new TraceOptionsPanel();
         excludeCheckBox = new JCheckBox(strings[16]);
         minField = new JTextField("");
         maxField = new JTextField(strings[29]);
         progressBar = new javax.swing.JProgressBar();
         completed = false;
        //----------------
        
        try
          {
            //Store mode
            rangeMode = passRangeMode;
            
            //---BUILD---
            getContentPane().setLayout(new BorderLayout());
                
                LinearLayoutWidget horizontalArea = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
                 GridLayoutWidget gridArea = horizontalArea.createGridLayoutWidget(3,strings[12],0);
                  gridArea.addSimple(0,new javax.swing.JLabel(strings[4]),columnCombo);
                  columnCombo.setPreferredSelected(strings[24]);
                
                LinearLayoutWidget verticalArea = null;
                
                if (rangeMode == false)
                  {
                    verticalArea = horizontalArea.createVertical(3,strings[37],0);
                     radioGroup.add(numericRadio);
                     radioGroup.add(allRadio);
                     numericRadio.addActionListener(this);
                     allRadio.addActionListener(this);
                     verticalArea.addComponent(numericRadio,0);
                     verticalArea.addComponent(allRadio,0);
                     numericRadio.setSelected(true);
                  }
                
                if (rangeMode == true)
                  {
                    gridArea = horizontalArea.createGridLayoutWidget(3,strings[35],0);
                     gridArea.addSimple(0,new javax.swing.JLabel(strings[31]),minField);
                     gridArea.addSimple(1,new javax.swing.JLabel(strings[22]),maxField);
                  }
                
                if (rangeMode == false)
                  {
                    verticalArea = horizontalArea.createVertical(3,strings[20],0);
                     verticalArea.addComponent(excludeCheckBox,0);
                     horizontalArea.addComponent(optionsPanel,0);
                     gridArea = horizontalArea.createGridLayoutWidget(2,strings[28],0);
                      int gridRow = 0;
                      JLabel label = new JLabel(strings[10]);
                       label.setForeground(java.awt.Color.blue);
                      gridArea.addComponent(label,gridRow,0,1.0,1.0,1,5);
                      gridRow++;
                      int gridCol = 0;
                      gridArea.addComponent(new JLabel(strings[5]),gridRow,gridCol,1.0,1.0); gridCol++;
                      gridArea.addComponent(new JLabel(strings[23]),gridRow,gridCol,1.0,1.0); gridCol++;
                      gridArea.addComponent(new JLabel(strings[32]),gridRow,gridCol,1.0,21.0); gridCol++;
                      gridArea.addComponent(new JLabel(strings[11]),gridRow,gridCol,1.0,1.0); gridCol++;
                      gridArea.addComponent(new JLabel(strings[14]),gridRow,gridCol,1.0,1.0); gridCol++;
                      gridRow++;
                      for (int filter = 0; filter < 4; filter++)
                        {
                          FilterRow addRow = new FilterRow();
                          
                          gridCol = 0;
                          gridArea.addComponent(addRow.enableBox,gridRow,gridCol,1.0,1.0); gridCol++;
                          gridArea.addComponent(addRow.operatorBox,gridRow,gridCol,1.0,1.0); gridCol++;
                          gridArea.addComponent(addRow.columnBox,gridRow,gridCol,1.0,21.0); gridCol++;
                          gridArea.addComponent(addRow.lowerField,gridRow,gridCol,1.0,1.0); gridCol++;
                          gridArea.addComponent(addRow.upperField,gridRow,gridCol,1.0,1.0); gridCol++;
                          
                          addRow.operatorBox.addItemListener(this);
                          
                          rows.add(addRow);
                          gridRow++;
                        }
                  }
                
                progressBar.setMaximum(1000);
                horizontalArea.addComponent(progressBar,0);
               horizontalArea.addStretch(10);
             
             LinearLayoutWidget areaH = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
              areaH.addComponent(okButton,0);
              areaH.addComponent(cancelButton,0);
              okButton.addActionListener(this);
              cancelButton.addActionListener(this);
              areaH.addStretch(10);
            
            getContentPane().add(horizontalArea,strings[33]);
            getContentPane().add(areaH,strings[0]);
            
            setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
            pack();
            setSize(getSize().width+300,getSize().height);
            setTitle(strings[15]);
            setLocationRelativeTo(null);
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
    
    public void setPercentDone(double percent)
      {
        try
          {
            //Clamp value for bar
            percent = Math.max(percent,0.0);
            percent = Math.min(percent,99.99);
            
            //Update bar graphic
            progressBar.setValue((int)(percent*10.0));
            progressBar.paintImmediately(0,0,500,30);
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
      
    public void setMessage(String message)
      {
      }
    
    protected DatabaseConnection getConnection()
      {
        try
          {
            return RefractionContext.current().connection();
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
        return null;
      }
    
    protected void refreshRowValues()
      {
        try
          {
            ArrayList<String> secondChoiceColumns = getConnection().listColumns(strings[25]);
            ArrayList<String> firstChoiceColumns = getConnection().listColumns(strings[9]);
            ArrayList<String> fallbackColumns = new ArrayList<String>();
             fallbackColumns.add(strings[30]);
            for (FilterRow row : rows)
              {
                if (row.operatorBox.getSelectedIndex() == 0)
                  {
                    row.columnBox.setStringArray(firstChoiceColumns);
                  }
                else if (row.operatorBox.getSelectedIndex() == 1)
                  {
                    row.columnBox.setStringArray(secondChoiceColumns);
                  }
                else
                  {
                    row.columnBox.setStringArray(fallbackColumns);
                  }
              }
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
    
    public void itemStateChanged(ItemEvent e)
      {
        try
          {
            refreshRowValues();
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
    
    protected void loadColumns()
      {
        try
          {
            ITraceTable table = RefractionContext.current().getTableSource().traceTable();
            
            ArrayList<String> columns = null;
            if (numericRadio.isSelected() == true)
                columns = table.columns(strings[21]);
            else
                columns = table.columns();
              
            columnCombo.setStringArray(columns);
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
    
    public void showDialog()
      {
        try
          {
            //Reset for operation
            completed = false;
            loadColumns();
            optionsPanel.reset();
            refreshRowValues();
            
            progressBar.setValue(0);
            
            setVisible(true);
            requestFocus();
          }
        catch (Exception ex)
          {
            ExceptionMonitor.add(ex);
          }
      }
    
    protected boolean allowsRun()
      {
        return 1 == 1;
      }
    
    public void actionPerformed(ActionEvent e)
      {
        try
          {
            if (e.getSource() == allRadio || e.getSource() == numericRadio)
              {
                loadColumns();
              }
            else if (e.getSource() == okButton)
              {
                //Get the table source
                ITraceTable table = RefractionContext.current().getTableSource().traceTable();
                
                //Reject protected target columns
                String targetColumn = columnCombo.getSelectedString();
                boolean error = false;
                if (targetColumn.equalsIgnoreCase(strings[1]))
                    error = true;
                else if (targetColumn.equalsIgnoreCase(strings[18]))
                    error = true;
                else if (targetColumn.equalsIgnoreCase(strings[2]))
                    error = true;
                else if (targetColumn.equalsIgnoreCase(strings[17]))
                    error = true;
                else if (targetColumn.equalsIgnoreCase(strings[27]))
                    error = true;
                else if (targetColumn.equalsIgnoreCase(strings[8]))
                    error = true;
                if (error == true)
                  {
                    JOptionPane.showMessageDialog(null,strings[6], strings[3],javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                
                //Confirm change
                int doChange = JOptionPane.showConfirmDialog(this,strings[7]+targetColumn+"", strings[19],javax.swing.JOptionPane.OK_CANCEL_OPTION,javax.swing.JOptionPane.WARNING_MESSAGE);
                if (doChange != JOptionPane.OK_OPTION)
                    return;
                
                this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                
                OptionsPage options = new OptionsPage();
                 options.missingValue = -9999.0f;
                 options.columnIndex = table.column_indexOfColumn(targetColumn);
                 options.useRange = rangeMode;
                 options.minValue = Tools_Widget.extractDouble(minField,0.0,0.0,40000.0);
                 options.maxValue = Tools_Widget.extractDouble(maxField,20000.0,0.0,40000.0);
                 options.firstOption = optionsPanel.getFirstOption();
                 options.secondOption = optionsPanel.getSecondOption();
                 options.thirdOption = optionsPanel.getThirdOption();
                 options.exclude = excludeCheckBox.isSelected();
                
                for (FilterRow row : rows)
                  {
                    if (row.enableBox.isSelected() == true)
                        options.addFilter(row.getOperator(),row.getColumnName(),row.getLower(),row.getUpper());
                  }
              
                options.run(table,this);
                setCursor(java.awt.Cursor.getDefaultCursor());
                progressBar.setValue(0);
                
                completed = true;
              }
            else if (e.getSource() == cancelButton)
              {
                dispose();
              }
          }
        catch (Exception ex)
          {
            setCursor(java.awt.Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
          }
      }
  }
