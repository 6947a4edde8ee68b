/*
 * A modal dialog that lets the user choose among four pick-kill rules and then runs a
 * TraceTable_BranchPickKiller over the project's trace table, labelled "FBP_User". The kill button
 * is enabled only while at least one rule is ticked. The dialog acts as the scanner monitor and
 * draws progress on its own bar during the scan. The constructor blocks until the dialog closes,
 * and OK then tells the caller whether a kill ran.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_BranchPickKiller;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.Picking.PickCopyDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class BranchPickKillDialog
    extends JDialog
    implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
    {
    protected RefractionStaticsProject m_project;
    protected DelayTimeData m_delayTimeData;
    protected BranchAssignment m_branchAssignment;
    protected JCheckBox m_killOutsideAcceptanceZone;
    protected JProgressBar m_progress = new JProgressBar();
    protected JCheckBox m_killOutsideBranch;
    protected JCheckBox m_killLessBranch;
    protected JCheckBox m_killMoreBranch;
    protected JButton m_btnOK = new JButton("Kill picks");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JButton m_btnCopy = new JButton("Open pick copy dialog");
    /**
     * True only after a kill scan completed. Callers read it after the blocking constructor
     * returns.
     */
    public boolean OK = false;

    public BranchPickKillDialog()
        {
        try
            {
            m_project = RefractionStaticsProject.singleton();
            m_delayTimeData = m_project.getDelayTimeData();
            // Takes the assignment already stored in the delay-time data, so it must be set there
            // before this dialog is built.
            m_branchAssignment = m_delayTimeData.branchAssignment();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            m_killOutsideAcceptanceZone = new JCheckBox("Kill picks inside branch but outside acceptance zone");
            main.addComponent(m_killOutsideAcceptanceZone, 0);
            m_killOutsideBranch = new JCheckBox("Kill all picks outside of branch");
            main.addComponent(m_killOutsideBranch, 0);
            m_killLessBranch = new JCheckBox("Kill picks less than minimum branch offset");
            main.addComponent(m_killLessBranch, 0);
            m_killMoreBranch = new JCheckBox("Kill picks more than maximum branch offset");
            main.addComponent(m_killMoreBranch, 0);
            m_killOutsideAcceptanceZone.addActionListener(this);
            m_killOutsideBranch.addActionListener(this);
            m_killLessBranch.addActionListener(this);
            m_killMoreBranch.addActionListener(this);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addComponent(m_btnOK, 0);
            bottom.addStretch(10);
            bottom.addComponent(m_btnCopy, 0);
            // A maximum of 1000 gives tenths of a percent; setPercentDone scales by 10 to match.
            m_progress.setMaximum(1000);
            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            m_btnCopy.addActionListener(this);
            // Stays off until a checkbox event turns it on in actionPerformed.
            m_btnOK.setEnabled(false);
            main.addComponent(m_progress, 0);

            getContentPane().add(main, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            setTitle("Kill picks using branch assignment");
            

            setLocationRelativeTo(null);

            setVisible(true);
            requestFocus();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    /**
     * Applies the same numbering check as the assignment dialog, branches 1 to maxBranch-1 all
     * present, but writes no status text. It only toggles the kill button.
     */
    protected boolean branchOK()
        {
        try
            {
            m_btnOK.setEnabled(false);
            int maxBranch = m_branchAssignment.maxBranch();
            if (maxBranch < 1)
                return false;
            for (int branch = 1; branch < maxBranch; ++branch)
                {
                if (!m_branchAssignment.hasBranch(branch))
                    {
                    return false;
                    }
                }
            m_btnOK.setEnabled(true);
            return true;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            return false;
            }
        }

    /**
     * Clamps to 0 to 99.99 and scales by 10. For example, 42.37 becomes 423, and 100 becomes 999,
     * so the bar never reaches its full 1000.
     */
    public void setPercentDone(double percent)
        {
        try
            {
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);
            m_progress.setValue((int) (10 * percent));

            // The scan runs inside actionPerformed on the event thread, so an ordinary repaint
            // would wait until it ends. A fixed 500x30 region is painted at once instead.
            m_progress.paintImmediately(0, 0, 500, 30);
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    /**
     * Scanner messages are ignored; only the progress bar is shown.
     */
    public void setMessage(String message)
        {
        }

    public void handleGenericObjectListener(Object sender, Object data)
        {
        try
            {
            if (sender != m_branchAssignment)
                return;
            branchOK();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    public void actionPerformed(ActionEvent e)
        {
        try
            {
            // Recomputed on every action, including each checkbox toggle, so the kill button is
            // enabled exactly while at least one rule is selected.
            m_btnOK.setEnabled(m_killOutsideBranch.isSelected() || m_killOutsideAcceptanceZone.isSelected()
                || m_killMoreBranch.isSelected() || m_killLessBranch.isSelected());
                
            if (e.getSource() == m_btnCopy)
                {
                // Opens the shared pick copy dialog and leaves this one open.
                PickCopyDialog dlg = PickCopyDialog.singleton();
                dlg.showDialog(null);
                return;
                }

            if (e.getSource() == m_btnOK)
                {
                ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
                TraceTable_BranchPickKiller killer = new TraceTable_BranchPickKiller(table, "FBP_User");
                killer.KillAllPicksOutsideBranch = m_killOutsideBranch.isSelected();
                killer.KillOutsideAcceptanceZone = m_killOutsideAcceptanceZone.isSelected();
                killer.KillPicksGreaterThanMaximumOffset = m_killMoreBranch.isSelected();
                // Each killer flag mirrors one checkbox. The scan below reports progress back
                // through setPercentDone.
                killer.KillPicksLessThanMinimimOffset = m_killLessBranch.isSelected();
                killer.scan(table, this);
                // The kill count is written only to standard output.
                System.out.println("killer.NumKilled = "+killer.NumKilled);
                OK = true;
                dispose();
                }


            // After a kill, the source is not Cancel, so execution returns here.
            if (e.getSource() != m_btnCancel)
                return;
            // Cancel closes without killing anything, leaving OK false.
            dispose();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }
    }
