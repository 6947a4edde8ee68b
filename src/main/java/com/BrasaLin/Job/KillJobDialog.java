/*
 * Modal confirmation dialog for killing a job: the caller constructs it with the job's
 * description, creation date and ID, then calls showDialog(), which blocks until the dialog
 * closes. After that, getDialogResult() reports true only if the "Kill Job" button was pressed.
 * Cancel or closing the window leaves it false.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class KillJobDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ItemListener
{
    LinearLayoutWidget _topWidget;
    LinearLayoutWidget _bottomWidget;
    String _sJobID;
    JButton _btnOK;
    JButton _btnClose;


    /**
     * Defaults to false, so closing the window without pressing either button reads as a cancel.
     */
    boolean _bDialogResult = false;

    public KillJobDialog(String sJobDescription, Date creationDate, String sJobID)
    {
        try
        {
            _sJobID = sJobID;

            getContentPane().setLayout(new BorderLayout());

            // set modality of dialog
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // HIDE_ON_CLOSE ends the modal wait without touching _bDialogResult.
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            setSize(800, 300);

            setLocationRelativeTo(null);

            // A null creationDate throws here; the error is logged and the buttons are never
            // created.
            String sTitle = "Kill Job ? : " + sJobDescription + " created on : " + creationDate.toString();

            setTitle(sTitle);

            _topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            _bottomWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);

            // The dialog passes itself as the listener, and actionPerformed tells the two buttons
            // apart by comparing the event source.
            _btnOK = _bottomWidget.createButton("Kill Job", this, 0);
            _btnClose = _bottomWidget.createButton("Cancel", this, 0);

            getContentPane().add(_bottomWidget, BorderLayout.SOUTH);
            getContentPane().add(_topWidget, BorderLayout.NORTH);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    public boolean getDialogResult()
    {
        return _bDialogResult;
    }


    public void showDialog()
    {
        try
        {
            // With APPLICATION_MODAL, setVisible(true) blocks until dispose() or hiding closes the
            // dialog.
            setVisible(true);
            requestFocus();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == _btnOK)
            {
                _bDialogResult = true;
                dispose();
            }

            if (e.getSource() == _btnClose)
            {
                _bDialogResult = false;
                dispose();
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {

    }


    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }
}
