/*
 * Modal dialog that collects a minimum time, a maximum time and a trace column name in text
 * fields, and reports through the public OK flag whether the user confirmed. A caller invokes
 * showDialog, which clears OK and blocks until a button disposes the dialog, then reads OK and the
 * fields. Exceptions from construction, display and button handling are handed to ExceptionMonitor
 * instead of being thrown, so the caller always gets control back.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class EnergyWindowDialog extends JDialog implements ActionListener {
    protected JButton m_btnOK = new JButton("Create pick column");
    protected JButton m_btnCancel = new JButton("Cancel");

    protected JTextField m_minText = new JTextField("0");
    protected JTextField m_maxText = new JTextField("50");
    protected JTextField m_nameText = new JTextField("Energy1"); 

    /**
     * Only the OK button sets this true; showDialog clears it before each display, so closing with
     * Cancel or the window's close box leaves it false.
     */
    public boolean OK = false;
    
    public EnergyWindowDialog() {
        super();

        try {
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            GridLayoutWidget grid = middle.createGridLayoutWidget(3, 0);

            grid.addSimple(0, new JLabel("Minimum time"), m_minText);
            grid.addSimple(1, new JLabel("Maximum time"), m_maxText);

            grid.addSimple(2, new JLabel("Trace column name"), m_nameText); 

            middle.addStretch(10);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);

            bottom.addStretch(10);

            getContentPane().add(middle, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            // Application modality makes setVisible in showDialog block until the dialog is
            // disposed or hidden, which is why the caller can read OK as soon as showDialog
            // returns.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            this.pack();

            // Adds 100 pixels to the packed width only; the height stays at the value pack
            // computed.
            setSize(getSize().width + 100, getSize().height);

            setTitle("Compute the energy in a time window");

            // centre the dialog on the screen
            setLocationRelativeTo(null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void checkName() {
        try {            
            m_btnOK.setEnabled(true);

            m_nameText.getText();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void showDialog() {
        try {
            // Reset before showing so that a confirmation from an earlier display does not carry
            // over to this one.
            OK = false;

            checkName();

            setVisible(true);
            requestFocus();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected boolean dataOK() {
        return true;
    }

    public void launchJob() {
        try {
            // Builds a Processing sequence whose step is a project trace scanner set to the
            // Sequential scan plane.
            EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);

            EnsembleWorker_ScanProjectTraces scanner = new EnsembleWorker_ScanProjectTraces();
            scanner.setScanPlane(EnsembleWorker_ScanProjectTraces.ScanPlaneEnum.Sequential);

            sequence.add(scanner);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Both buttons dispose the dialog, which ends the modal wait in showDialog; only the
            // OK branch sets the flag first.
            if (e.getSource() == m_btnOK) {
                OK = true;
                dispose();
            }

            if (e.getSource() == m_btnCancel) {
                dispose();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);        
        }
    }
}
