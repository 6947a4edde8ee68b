/*
 * Hosts a DefineGridWidget in an application-modal dialog and acts as the widget's owner. The
 * widget reports the outcome through handleDone or handleCancel, and both dispose the dialog.
 * setVisible runs in the constructor, so construction blocks until one of those callbacks closes
 * the window or the frame is closed.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class DefineGridDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, DefineGridWidget.DefineGridWidgetOwner

{
    protected DefineGridWidget m_gridWidget;
    protected int m_timerCount = 0;

    public DefineGridDialog(boolean a_okayToCancel, boolean a_autoFire)
    {
        try
        {
            // Both flags pass unchanged to the widget, together with this dialog as the owner that
            // receives its done and cancel callbacks.
            m_gridWidget = new DefineGridWidget(a_okayToCancel, this, a_autoFire);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(m_gridWidget, BorderLayout.CENTER);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(650, 750);
            setTitle("Define the  grid");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }

        catch (Exception a_error)
        {
            ExceptionMonitor.add(a_error);
        }
    }

    @Override
    public void handleGenericObjectListener(Object a_sender, Object a_data)
    {
    }

    @Override
    public void actionPerformed(ActionEvent a_e)
    {
    }

    @Override
    public void handleCancel(DefineGridWidget a_sender)
    {
        try
        {
            dispose();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleDone(DefineGridWidget a_sender)
    {
        try
        {
            // Prints a trace line to standard output before disposing; otherwise it behaves the
            // same as handleCancel.
            System.out.println("handleDone");
            dispose();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
