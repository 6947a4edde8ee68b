/*
 * Shows a modal dialog with a time-shift field in milliseconds and OK and Cancel buttons. OK calls
 * saveInformation on the project singleton and closes the dialog, and Cancel closes it without
 * that call. Both buttons send their events to actionPerformed, which tells them apart by event
 * source.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DynamiteTimeShiftDialog
		extends JDialog
		implements ActionListener {

    protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

    protected JButton m_btnOK = new JButton("OK");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JTextField m_text = new JTextField("");

    public DynamiteTimeShiftDialog(JFrame parent) {
        super(parent, "Dynamite time shift", true);
        try {

            getContentPane().setLayout(new BorderLayout());

            RefractionStaticsProject.singleton();

            // A vertical stack with a note about rounding to the sample interval, above a label
            // and text field pair where the field gets the stretch weight.
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
            main.addComponent(new JLabel("The time shift will be rounded to the nearest sample interval"), 0);
            main.addHorzPair(new JLabel("Time shift (ms)"), 0, m_text, 10);
            getContentPane().add(main, BorderLayout.CENTER);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);

            m_buttonPanel.addComponent(m_btnOK, 0);
            m_buttonPanel.addComponent(m_btnCancel, 0);
            // The stretch after the buttons keeps OK and Cancel at the left of the bottom row.
            m_buttonPanel.addStretch(10);

            getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setLocationRelativeTo(null);
            // The dialog is modal, so this call blocks until the dialog is disposed.
            setVisible(true);
            requestFocus();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Saves the project information first and closes the dialog only if saving does not
            // throw; after an exception the dialog stays open and the error is logged.
            if (e.getSource() == m_btnOK) {
                RefractionStaticsProject p = RefractionStaticsProject.singleton();
                p.saveInformation();
                this.dispose();
                return;
            }

            if (e.getSource() != m_btnCancel) return;
            this.dispose();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

}
