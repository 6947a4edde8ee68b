/*
 * Hosts a DraggerWidget in a modal dialog where the user picks a new location for a shot and then
 * commits or discards it. dragShot checks the ID against the project's shot map, loads the widget
 * and shows the dialog. The Accept button asks the widget to apply the move and hides the dialog.
 * Cancel and the window's close button only hide it. The dialog is built once in the constructor
 * and can be reused for later shots, because closing hides it instead of disposing it.
 */
package com.BrasaLin.Windows.Refraction.Database;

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

public class DraggerDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {

    protected DraggerWidget m_draggerWidget;

    protected JButton m_btnCancel = new JButton("Cancel");
    protected JButton m_btnAccept = new JButton("Move to new location");

    protected JLabel m_label = new JLabel("ll");


    //******************************************************************
    // Constructor
    //******************************************************************
    public DraggerDialog() {
        super();

        try {

            getContentPane().setLayout(new BorderLayout());

            // Contents
            m_draggerWidget = new DraggerWidget();

            // button panel
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Equal stretches before and after the two buttons keep them centered in the bottom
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

            // Because the dialog is application-modal, setVisible(true) in dragShot blocks the
            // program's other windows until the dialog is hidden again.
            setModalityType(ModalityType.APPLICATION_MODAL);
            // Hiding keeps the built widget for the next dragShot call, and closing the window
            // this way applies no move.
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
    public void dragShot(int shotID) {

        try {

            // check shot number
            RefractionStaticsProject.singleton().shotTable();
            HashMap_Integer map = RefractionStaticsProject.singleton().shotMap();
            // An unknown ID is reported to the user and the method returns before the widget is
            // asked to load anything.
            if (map.containsKey(shotID) == false) {
                JOptionPane.showMessageDialog(null, "Selected shot ID does not exist", "Cannot open drag dialog", JOptionPane.ERROR_MESSAGE);
                return;
            }


            // open dialog
            m_draggerWidget.dragShot(shotID);
            // With a modal dialog, this call returns only after Accept, Cancel or the close button
            // has hidden the window, so requestFocus runs after that.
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

            // Returns the project's geometry database, or logs the error and returns null when the
            // lookup throws.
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

            // Accept commits the dragged position through the widget before hiding. Cancel below
            // hides without touching the project.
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
