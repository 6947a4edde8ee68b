/*
 * Wraps a DraggerWidget_V2 in a reusable modal dialog where the user relocates a shot or a
 * receiver, given the ensemble it belongs to. dragShot and dragReceiver each check the ID against
 * the project's matching map, pass the ensemble and ID to the widget, and then show the dialog.
 * The Accept button asks the widget to commit the move and hides the window. Cancel and the close
 * button only hide it, so nothing is written. Closing hides the dialog rather than disposing it,
 * so the same widget serves later calls.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DraggerDialog_V2 extends JDialog implements GenericObjectListener.Listener, ActionListener {

    protected DraggerWidget_V2 m_draggerWidget;

    protected JButton m_btnCancel = new JButton("Cancel");
    protected JButton m_btnAccept = new JButton("Move to new location");

    protected JLabel m_label = new JLabel("ll");


    //******************************************************************
    // Constructor
    //******************************************************************
    public DraggerDialog_V2() {
        super();

        try {

            getContentPane().setLayout(new BorderLayout());

            // Contents
            m_draggerWidget = new DraggerWidget_V2();

            // button panel
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // The stretches on both sides center the Accept and Cancel buttons in the bottom
            // strip.
            bottom.addStretch(10);
            bottom.addComponent(m_btnAccept, 0);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addStretch(10);

            // add software event listeners
            m_btnAccept.addActionListener(this);
            m_btnCancel.addActionListener(this);


            // add main widgets
            getContentPane().add(m_draggerWidget, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            // Application modality makes setVisible(true) in the drag methods block until a button
            // or the close box hides the dialog.
            setModalityType(ModalityType.APPLICATION_MODAL);
            // Hiding on close keeps the widget alive for reuse and commits nothing, just like
            // Cancel.
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            setSize(1050, 850);
            setTitle("Drag to new location");
            setLocationRelativeTo(null);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }


    //******************************************************************
    // Open the dialog with a shot number
    //******************************************************************
    public void dragShot(Ensemble ensemble, int shotID) {

        try {

            // check shot number
            RefractionStaticsProject.singleton().shotTable();
            HashMap_Integer map = RefractionStaticsProject.singleton().shotMap();
            // An unknown shot ID is reported and the method returns early, so the widget keeps
            // whatever it showed before.
            if (map.containsKey(shotID) == false) {
                JOptionPane.showMessageDialog(null, "Selected shot ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
                return;
            }


            // open dialog
            m_draggerWidget.dragShot(ensemble, shotID);
            // Because the dialog is modal, this returns only once the dialog has been hidden
            // again.
            setVisible(true);
            requestFocus();


        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }


    //******************************************************************
    // Open the dialog with a receiver number
    //******************************************************************
    public void dragReceiver(Ensemble ensemble, int recID) {

        try {


            // check receiver number
            RefractionStaticsProject.singleton().receiverTable();
            HashMap_Integer map = RefractionStaticsProject.singleton().receiverMap();
            // Receiver IDs are checked against the receiver map, a separate lookup from the shot
            // map, so a number that is a valid shot can still be rejected here.
            if (map.containsKey(recID) == false) {
                JOptionPane.showMessageDialog(null, "Selected receiver ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // open dialog
            m_draggerWidget.dragReceiver(ensemble, recID);
            setVisible(true);
            requestFocus();


        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }


    //******************************************************************
    // Get the database
    //******************************************************************
    protected IDatabaseConnection database() {

        try {

            // Gives the project's geometry database, or null after logging if the lookup throws.
            return RefractionStaticsProject.singleton().geometryDatabase();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }

    }


    //******************************************************************
    // GenericObjectListener.Listener required method
    //******************************************************************
    public void handleGenericObjectListener(Object sender, Object data) {
    }


    //******************************************************************
    // ActionListener required method
    //******************************************************************
    public void actionPerformed(ActionEvent e) {

        try {

            // Accept asks the widget to apply the move and then hides the dialog. Cancel hides it
            // and leaves the project unchanged.
            if (e.getSource() == m_btnAccept) {
                m_draggerWidget.acceptMove();
                setVisible(false);
                return;
            }

            if (e.getSource() == m_btnCancel) {
                setVisible(false);
                return;
            }


        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
