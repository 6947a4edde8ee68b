package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Shared.SettingsWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.function.IntUnaryOperator;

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

//scans the trace table by the selected column, filtered by the enabled row conditions

public class ScanDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
{

    protected ArrayList<ConditionRow> rows = new ArrayList<>();
    protected JButton runButton      		= new JButton(labels[2]);
    protected JButton cancelButton			= new JButton(labels[21]);

    protected JRadioButton otherRadio       = new JRadioButton(labels[30]);
    protected JRadioButton defaultRadio		= new JRadioButton(labels[19]);
    protected ButtonGroup radioGroup        = new ButtonGroup();

    protected ComboStringListWrapper columnList     = new ComboStringListWrapper();
    protected SettingsWidget optionsPanel			= new SettingsWidget();
    protected JCheckBox includeCheckBox				= new JCheckBox(labels[20]);
    protected JTextField minField					= new JTextField("");
    protected JTextField maxField					= new JTextField(labels[36]);

    protected JProgressBar progressBar				= new JProgressBar();

    public boolean done								= false; //true after a scan has been run
    protected boolean rangeMode;

    public ScanDialog(boolean range)
    {
        try
        {
            this.rangeMode = range;

            //init
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget g = mainLayout.createGridLayoutWidget(3, labels[18], 0);

            //scan by
            g.addSimple(0, new JLabel(labels[1]), this.columnList);
            columnList.setPreferredSelected(labels[37]);

            //default vs others data columns
            if(!this.rangeMode)
            {
                LinearLayoutWidget horiz = mainLayout.createVertical(3, labels[23], 0);

                radioGroup.add(defaultRadio);
                radioGroup.add(otherRadio);
                defaultRadio.addActionListener(this);
                otherRadio.addActionListener(this);

                horiz.addComponent(defaultRadio, 0);
                horiz.addComponent(otherRadio, 0);

                defaultRadio.setSelected(true);
            }

            //range
            if(this.rangeMode)
            {
                g = mainLayout.createGridLayoutWidget(3, labels[3], 0);
                g.addSimple(0, new JLabel(labels[22]), minField);
                g.addSimple(1, new JLabel(labels[7]), maxField);
            }

            //options and conditions
            if(!this.rangeMode)
            {
                LinearLayoutWidget horiz = mainLayout.createVertical(3,labels[27], 0);
                horiz.addComponent(includeCheckBox, 0);

                mainLayout.addComponent(optionsPanel, 0);
                g = mainLayout.createGridLayoutWidget(2,labels[15], 0);

                int row = 0;
                JLabel l = new JLabel(labels[35]);
                l.setForeground(Color.blue);

                g.addComponent(l,              row, 0, 1, 1, 1,  5);
                row++;

                g.addComponent(new JLabel(labels[10]),       row, 0, 1, 1);
                g.addComponent(new JLabel(labels[24]),       row, 1, 1, 1);
                g.addComponent(new JLabel(labels[29]),       row, 2, 1, 21);
                g.addComponent(new JLabel(labels[11]),        row, 3, 1, 1);
                g.addComponent(new JLabel(labels[34]),        row, 4, 1, 1);
                row++;

                for(int i=0; i<4; i++)
                {
                    ConditionRow r = new ConditionRow();

                    g.addComponent(r.enabledBox,   row, 0, 1, 1);
                    g.addComponent(r.operatorCombo, row, 1, 1, 1);
                    g.addComponent(r.columnCombo,   row, 2, 1, 21);
                    g.addComponent(r.minField,      row, 3, 1, 1);
                    g.addComponent(r.maxField,      row, 4, 1, 1);

                    r.operatorCombo.addItemListener(this);

                    rows.add(r);
                    row++;
                }
            }

            //progress bar
            this.progressBar.setMaximum(1000);
            mainLayout.addComponent(this.progressBar, 0);
            mainLayout.addStretch(10);

            //buttons
            LinearLayoutWidget horiz = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            horiz.addComponent(runButton, 0);
            horiz.addComponent(cancelButton, 0);
            runButton.addActionListener(this);
            cancelButton.addActionListener(this);
            horiz.addStretch(10);

            //main layout
            this.getContentPane().add(mainLayout, labels[26]);
            this.getContentPane().add(horiz,      labels[4]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 300, this.getSize().height);
            this.setTitle(labels[6]);
            this.setLocationRelativeTo(null);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void setMessage(String message)
    {}

    @Override
    public void setPercentDone(double percent)
    {
        try
        {
            percent = Math.max(percent, 0.);
            percent = Math.min(percent, 99.99);
            this.progressBar.setValue((int)(10. * percent));
            this.progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected DatabaseConnection openConnection()
    {
        try
        {
            return RefractionModel2.getCurrent().getConnection();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    protected void refreshRowColumns()
    {
        try
        {
            // three possible sets of column names...
            DatabaseConnection session = this.openConnection();
            ArrayList<String> sourceCols = session.queryColumns(labels[33]);
            ArrayList<String> traceCols = this.openConnection().queryColumns(labels[12]);

            ArrayList<String> emptyCols = new ArrayList<>();
            emptyCols.add(labels[28]);

            for(ConditionRow row : this.rows)
            {
                if(row.operatorCombo.getSelectedIndex() == 0)
                    row.columnCombo.setStringArray(traceCols);
                else if(row.operatorCombo.getSelectedIndex() == 1)
                    row.columnCombo.setStringArray(sourceCols);
                else
                    row.columnCombo.setStringArray(emptyCols);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            this.refreshRowColumns();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void loadColumns()
    {
        try
        {
            //read columnList
            ITraceTable db = RefractionModel2.getCurrent().getData().traceTable();
            ArrayList<String> cols = null;
            if(this.defaultRadio.isSelected())
                cols = db.columns(labels[31]);
            else
                cols = db.columns();

            this.columnList.setStringArray(cols);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void open()
    {
        try
        {
            this.done = false;
            this.loadColumns();
            this.optionsPanel.clear();
            this.refreshRowColumns();

            this.progressBar.setValue(0);
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected boolean isReady()
    {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == this.otherRadio || e.getSource() == this.defaultRadio)
                this.loadColumns();

            else if(e.getSource() == this.runButton)
            {
                //get trace table
            	ITraceTable db = RefractionModel2.getCurrent().getData().traceTable();

                String cName = this.columnList.getSelectedString();
                boolean scanByShot = 	cName.equalsIgnoreCase(labels[16]) ||
                        cName.equalsIgnoreCase(labels[13]) ||
                        cName.equalsIgnoreCase(labels[0]) ||
                        cName.equalsIgnoreCase(labels[8]) ||
						cName.equalsIgnoreCase(labels[14]) ||
						cName.equalsIgnoreCase(labels[9]);

                if(scanByShot)
                {
                    JOptionPane.showMessageDialog(null,
                            labels[25],
                            labels[5],
                            JOptionPane.ERROR_MESSAGE);

                    return;
                }

                //confirm
                int option =  JOptionPane.showConfirmDialog(this,
                        labels[32] + cName + "",
                        labels[17],JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null);
                if(option != JOptionPane.YES_OPTION)
                    return;

                //make scanner
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                TraceTableScanner scanner = new TraceTableScanner();
                scanner.fillValue 		= -9999.0f;
                scanner.columnIndex 	= db.column_indexOfColumn(cName);
                scanner.rangeMode = this.rangeMode;
                scanner.minValue        = Tools_Widget.extractDouble(this.minField, 0., 0, 40000);
                scanner.maxValue        = Tools_Widget.extractDouble(this.maxField, 20000., 0, 40000);
                scanner.firstSetting	= this.optionsPanel.getFirst();
                scanner.secondSetting	= this.optionsPanel.getSecond();
				scanner.thirdSetting	= this.optionsPanel.getThird();
                scanner.includeFlag 	= this.includeCheckBox.isSelected();

                //conditions for scanner
                for(ConditionRow row : this.rows)
                {
                    if(row.enabledBox.isSelected())
                        scanner.addCondition(row.getOperator(), row.getColumn(), row.getMin(), row.getMax());
                }

                scanner.execute(db, this);

                this.setCursor(Cursor.getDefaultCursor());
                this.progressBar.setValue(0);
                this.done = true;
            }
            else if(e.getSource() == this.cancelButton)
            {
                this.dispose();
            }
        }
        catch(Exception ex)
        {
            this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }
    }

    protected class ConditionRow
    {
        public JCheckBox enabledBox;
        public JComboBox<String> operatorCombo;
        public ComboStringListWrapper columnCombo;
        public JTextField minField;
        public JTextField maxField;

        private static final String[] rowLabels;

        static
        {
            String[] decoded = new String[8];
            int count = decodeBlock("", '\u0005', 61, ConditionRow::rowMask, decoded, 0);
            decodeBlock("", '\u0004', 32, ConditionRow::rowMask, decoded, count);
            rowLabels = decoded;
        }

        private static int rowMask(int index)
        {
            switch(index % 7)
            {
                case 0: return 31;
                case 1: return 6;
                case 2: return 53;
                case 3: return 13;
                case 4: return 76;
                case 5: return 126;
                default: return 1;
            }
        }

        public ConditionRow()
        {
            this.enabledBox = new JCheckBox(rowLabels[4]);
            this.operatorCombo = new JComboBox<>();
            this.columnCombo = new ComboStringListWrapper();
            this.minField = new JTextField("");
            this.maxField = new JTextField(rowLabels[6]);

            this.operatorCombo.addItem(rowLabels[5]);
            this.operatorCombo.addItem(rowLabels[7]);
            this.operatorCombo.addItem(rowLabels[2]);
            this.operatorCombo.setSelectedIndex(0);
        }

        public double getMin()
        {
            return Tools_Widget.extractDouble(this.minField, 0., -1E30, 1E30);
        }

        public double getMax()
        {
            return Tools_Widget.extractDouble(this.maxField, 0., -1E30, 1E30);
        }

        public String getColumn()
        {
            try
            {
                return this.columnCombo.getSelectedString();
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
                return null;
            }
        }

        public String getOperator()
        {
            if(this.operatorCombo.getSelectedIndex() == 0)
                return rowLabels[3];
            else if(this.operatorCombo.getSelectedIndex() == 1)
                return rowLabels[1];
            else
                return rowLabels[0];
        }

    }

    private static final String[] labels;

    static
    {
        String[] decoded = new String[38];
        int count = decodeBlock("", '\u0006', 113, ScanDialog::mask, decoded, 0);
        decodeBlock("", '\u0006', 101, ScanDialog::mask, decoded, count);
        labels = decoded;
    }

    private static int mask(int index)
    {
        switch(index % 7)
        {
            case 0: return 100;
            case 1: return 111;
            case 2: return 52;
            case 3: return 116;
            case 4: return 103;
            case 5: return 24;
            default: return 107;
        }
    }

    //decodes length-prefixed chunks of the encoded data into target, returns the next free index
    private static int decodeBlock(String data, char firstLength, int salt, IntUnaryOperator maskOf, String[] target, int count)
    {
        char c = firstLength;
        int pos = 0;
        while(true)
        {
            char[] chars = data.substring(pos, pos + c).toCharArray();
            for(int k = 0; k < chars.length; k++)
                chars[k] = (char)(chars[k] ^ (salt ^ maskOf.applyAsInt(k)));
            target[count++] = new String(chars).intern();

            pos += c;
            if(pos >= data.length())
                return count;
            c = data.charAt(pos);
            pos++;
        }
    }

}
