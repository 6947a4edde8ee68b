/*
 * Modal chooser dialog that shows one button per label, laid out along the given direction. The
 * caller builds it, then calls showDialog. That call returns once the dialog closes, and the
 * caller then reads SelectedButtonIndex. A button click stores that button's position in labels
 * and disposes the dialog. Closing the window instead leaves the -1 set by showDialog.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

public class MultiButtonTextDialog extends JDialog implements ActionListener
{
    protected LinearLayoutWidget m_buttonPanel;
    /**
     * Buttons are stored in the order of labels, so a position in this list is the index of the
     * chosen label.
     */
    protected ArrayList<JButton> m_listButton = new ArrayList<JButton>();

    /**
     * Set to -1 by showDialog when the window is closed without a button.
     */
    public int SelectedButtonIndex = 0;

    public MultiButtonTextDialog(LinearLayoutWidget.Direction dir, java.awt.Frame parent, String title, String... labels)
    {
        super(parent, title, true);

        try
        {
            getContentPane().setLayout(new java.awt.BorderLayout());

            
            m_buttonPanel = new LinearLayoutWidget(dir, 3, null);

            int row = 0;
            
               for(String lbl : labels)
               {
                   JButton btn = new JButton(lbl);
                   btn.addActionListener(this);
                   m_listButton.add(btn);
                   m_buttonPanel.addComponent(btn,0);
                   
               }
            
            getContentPane().add(m_buttonPanel, java.awt.BorderLayout.CENTER);
            // Disposing on close does not touch SelectedButtonIndex, so the -1 written by
            // showDialog remains when the window is closed without a button.
            setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
            pack();
            setLocationRelativeTo(null);
        }

        catch(Exception error)  { ExceptionMonitor.add(error); }
    }

    public void showDialog()
    {
        try
        {
            // The index is reset before showing because, for a modal dialog, setVisible(true)
            // blocks until a button click or the close box disposes it.
            SelectedButtonIndex = -1;
            setVisible(true);
            requestFocus();
        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Matches the event source by identity against each button. For example, with labels
            // "Yes", "No", "Cancel", clicking "No" stores 1.
            for(int n = 0; n < m_listButton.size(); n++)
                if ( e.getSource() == m_listButton.get(n))
                {
                   SelectedButtonIndex = n;
                   dispose();
                   return;
                }

        }
        catch(Exception error) { ExceptionMonitor.add(error); }
    }

}
