/*
 * Modal form dialog with one labelled text field per label in a grid, above a row holding an OK
 * button and a Cancel button. The caller constructs it and may pre-fill fields by index with
 * setText. It then calls showDialog, which returns once the dialog closes, checks OK, and reads
 * fields by index through getText, getInt or getDouble. OK becomes true only when the OK button
 * closes the dialog; Cancel or the window's close box leaves it false. Field indexes follow the
 * order of labels. grid_widget and grid_row expose the grid and its next free row.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MultiTextDialog extends JDialog implements ActionListener
{
    protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected GridLayoutWidget   m_grid = new GridLayoutWidget(3, null);
    protected int                m_row = 0;

    /**
     * This caption is only the default; showDialog(String) replaces it on each call.
     */
    protected JButton            m_btnOK = new JButton("Create new model");
    protected JButton            m_btnCancel = new JButton("Cancel");

    protected ArrayList<JLabel>      m_listLabel = new ArrayList<JLabel>();
    protected ArrayList<JTextField>  m_listText = new ArrayList<JTextField>();

    public MultiTextDialog(java.awt.Frame parent, String title, String... labels)
    {
        super(parent, title, true);

        try
        {
            getContentPane().setLayout(new java.awt.BorderLayout());

            // m_row counts the rows added. After the loop it equals labels.length, which is the
            // next free grid row that grid_row reports.
            m_row = 0;
               for(String lbl: labels)
               {
                   JLabel label = new JLabel(lbl);
                   m_listLabel.add(label);
                   JTextField txt = new JTextField("");
                   m_listText.add(txt);

                   // Label n and its text field share row n, so text field index n belongs to
                   // label n.
                   m_grid.addSimple( m_row++, label, txt);
               }

            getContentPane().add(m_grid, java.awt.BorderLayout.CENTER);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);

            m_buttonPanel.addComponent(m_btnOK,0);
            m_buttonPanel.addComponent(m_btnCancel,0);
            m_buttonPanel.addStretch(10);

            getContentPane().add(m_buttonPanel, java.awt.BorderLayout.SOUTH);
            setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Widens the packed size by 250 pixels so the text fields have room for typing; the
            // height is kept.
            setSize( getSize().width + 250, getSize().height );
            setLocationRelativeTo(null);
        }

        catch(Exception error)  { ExceptionMonitor.add(error); }
    }

    public int grid_row() { return m_row; }
    public GridLayoutWidget grid_widget() { return m_grid; }

    public void showDialog(String okText)
    {
        try
        {
            m_btnOK.setText(okText);
            // OK is reset on every show, so a reused dialog does not keep reporting an earlier OK.
            OK = false;
            setVisible(true);
            requestFocus();
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    public void showDialog()
    {
        try
        {
           OK = false;
            setVisible(true);
            requestFocus();
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    /**
     * An index outside the fields makes ArrayList.get throw; the error is logged and rethrown to
     * the caller.
     */
    public void setText(int index, String s) throws Exception
    {
        try { m_listText.get(index).setText(s); }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }


    public String getText(int index) throws Exception
    {
        try { return m_listText.get(index).getText(); }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    /**
     * failureValue, minimum and maximum are passed unchanged to Tools_Widget.extractDouble, which
     * does the parsing; getInt does the same through extractInteger.
     */
    public double getDouble(int index, double failureValue, double minimum, double maximum) throws Exception  
    {
        try { return Tools_Widget.extractDouble( m_listText.get(index), failureValue, minimum, maximum); }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    public int getInt(int index, int failureValue, int minimum, int maximum) throws Exception 
    {
        try { return Tools_Widget.extractInteger( m_listText.get(index), failureValue, minimum, maximum); }
        catch(Exception error) { ExceptionMonitor.add(error); throw error; }
    }

    /**
     * This is meaningful only after showDialog returns: true means the OK button closed the
     * dialog.
     */
    public boolean OK = false;

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Only the OK button sets the flag before disposing; Cancel disposes with OK still
            // false.
            if ( e.getSource() == m_btnOK)
            {
               OK = true;
               dispose();
               return;
            }

            if ( e.getSource() == m_btnCancel)
            {
               dispose();
               return;
            }

        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

}
