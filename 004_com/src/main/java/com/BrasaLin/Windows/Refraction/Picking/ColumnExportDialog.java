package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ColumnExportDialog extends JDialog implements ActionListener
{
    public ColumnExportDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
                        
            LinearLayoutWidget columnPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // column list
            
            GridLayoutWidget gridPanel = columnPanel.createGridLayoutWidget(3, 0);
            gridPanel.addSimple(0, new JLabel(strings[6]), columnList);
            
            columnList.setPreferredSelected(strings[3]);
            
            columnPanel.addStretch(10);
            
            // action buttons
            
            LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayoutWidget.addComponent(exportButton, 0);
            buttonLayoutWidget.addComponent(cancelButton, 0);
            
            exportButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            buttonLayoutWidget.addStretch(10);
            
            // Add
                        
            getContentPane().add(columnPanel, strings[5]);            
            getContentPane().add(buttonLayoutWidget, strings[0]);
                        
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            
            // Adjust final size
            
            Dimension size = this.getSize();
            this.setSize(size.width + 100, size.height);
            
            this.setTitle(strings[4]);
            this.setLocationRelativeTo(null);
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
            accepted = false;
                        
            ITraceTable traceDataTable = RefractionContext.getInstance().getTraceData().traceTable();

            ArrayList<String> columnNames = traceDataTable.columns();
            columnList.setStringArray(columnNames);
                        
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
        
    protected boolean allowsExport()
    {
        return true;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == exportButton)
            {
                RefractionContext.getInstance().getTraceData().traceTable();
                String columnName = columnList.getSelectedString();
                
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                RefractionContext.getInstance().getTraceData().exportColumn(columnName, false);
                setCursor(Cursor.getDefaultCursor());
                                
                accepted = true;
                dispose();
            }
            
            if (e.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch (Exception ex)
        {
            setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }
    }
        
    protected JButton exportButton = new JButton(strings[2]);
    protected JButton cancelButton = new JButton(strings[1]);
    
    protected ComboStringListWrapper columnList = new ComboStringListWrapper();

    public boolean accepted = false;
    private static final String[] strings;

    // string table, decoded once when the class is loaded
    static
    {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0005';
        int position = -1;
        int key = 1;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0006';
            position = -1;
            key = 1;
        }
        strings = decoded;
    }
}
