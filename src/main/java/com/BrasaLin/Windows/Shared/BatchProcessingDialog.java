/*
 * Shows a modal dialog for editing a processing sequence and launching it as a batch job. The
 * constructor builds the dialog, makes it application-modal, starts a 2-second timer whose
 * listener is the dialog, and shows it. Because the dialog is modal, construction does not return
 * until the dialog is closed. Clicks reach actionPerformed. "Launch job" calls runJob, which wraps
 * the widget's current sequence in an Action_RunSequence, passes it to the
 * RefractionStaticsProject singleton and then disposes the dialog. "Cancel" only disposes. Errors
 * go to ExceptionMonitor instead of propagating, except in getRunSequence.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

public class BatchProcessingDialog extends JDialog
        implements ActionListener
{
    protected Sequence_MainWidget m_mainWidget;
    
    protected JButton m_btnOK = new JButton("Launch job");
    protected JButton m_btnCancel = new JButton("Cancel");
    
    /**
     * Fires every 2000 ms into actionPerformed. Its source matches neither button, so the ticks
     * trigger no action there.
     */
    protected javax.swing.Timer m_timer = new javax.swing.Timer(2000, this);
    
    public BatchProcessingDialog()
    {
    	try {
            getContentPane().setLayout(new BorderLayout());

            EnsembleWorker_Sequence.SequenceType type = EnsembleWorker_Sequence.SequenceType.Processing;
            m_mainWidget = new Sequence_MainWidget("Batch",type);
            getContentPane().add(m_mainWidget,BorderLayout.CENTER);

            LinearLayoutWidget bottom = new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal,
                    3,null);
            // Replaces both field initialisers with the buttons that are actually displayed.
            // actionPerformed compares event sources against these fields, so without the
            // reassignment no click would be recognised.
            m_btnCancel = bottom.createButton("Cancel",this,0);
            m_btnOK = bottom.createButton("Launch job",this,0);
            bottom.addStretch(10);
            getContentPane().add(bottom,BorderLayout.SOUTH);
            
    		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            
            // Enlarges the packed size to give the sequence editor room. For example, a packed
            // size of 400x300 becomes 550x800.
            setSize(
                getSize().width+150,
                getSize().height+500);                

            setLocationRelativeTo(null);
            m_timer.start();
            // For an application-modal dialog, setVisible(true) blocks until the dialog is
            // disposed.
            setVisible(true);
            requestFocus();            
    	}
    	catch(Exception error) {
    		ExceptionMonitor.add(error);
    	}
    }
    
    /**
     * Builds a description of the current sequence without running it. Unlike runJob, it leaves
     * SharedData.Type unset and marks the refraction statics project as not required. Exceptions
     * propagate to the caller.
     */
    public Action_RunSequence getRunSequence() throws Exception
    {
        Action_RunSequence action = new Action_RunSequence();
        action.Hasher.string_put("Description", "Batch job");
        action.Hasher.bool_put("RequiresDelayTimeData", false);
        action.Hasher.bool_put("RequiresRefractionStaticsProject", false);
        action.Sequence = m_mainWidget.sequence();
        return action;
    }
    
    public void runJob()
    {
        try {           
            EnsembleWorker_Sequence.SequenceType type = EnsembleWorker_Sequence.SequenceType.Processing;
            Action_RunSequence action = new Action_RunSequence();
            action.SharedData.Type = type;
            action.Sequence = m_mainWidget.sequence();
            action.Hasher.string_put("Description", "Batch job");
            action.Hasher.bool_put("RequiresDelayTimeData", false);
            action.Hasher.bool_put("RequiresRefractionStaticsProject", true);
            
            // dispose is reached only if executeSingleAction returns normally. On an exception,
            // the error is recorded and the dialog stays open.
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            project.executeSingleAction(action);
            dispose();
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public void actionPerformed(ActionEvent e)
    {
        try {
            // Two independent checks: only a source identical to one of the two button fields has
            // any effect.
            if(e.getSource() == m_btnOK) {
                runJob();
            }
            if(e.getSource() == m_btnCancel) {
                dispose();
            }
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
