/*
 * Builds a modal dialog with one label, text field and Apply button per refractor, the count
 * coming from the project's delay-time branch assignment, plus a Close button. The constructor
 * itself shows the dialog, so constructing it blocks until the dialog closes. Button presses reach
 * actionPerformed, which finds the pressed button's index in the paired lists. It writes the
 * parsed velocity to that refractor's column in both geometry tables, reloads project data and
 * logs the change to the delay-time history. Exceptions in either path go to ExceptionMonitor
 * instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * One row per refractor; Apply writes one constant velocity to every SHOT and RECEIVER row.
 */
public class RefractorVelocityAssignmentDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    /**
     * When this button is the event source, actionPerformed disposes the dialog.
     */
    protected JButton m_btnCancel = new JButton("Close");
    /**
     * m_listButtons and m_listText are parallel lists, and actionPerformed relies on index n in
     * both belonging to the same refractor.
     */
    protected ArrayList<JButton> m_listButtons = new ArrayList<>();
    protected ArrayList<JTextField> m_listText = new ArrayList<>();

    public RefractorVelocityAssignmentDialog()
    {
        try {
            getContentPane().setLayout(new BorderLayout());

            RefractionStaticsProject.singleton();
            // If maxBranch is zero or less, the loop adds no rows and only the Close button
            // appears.
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            GridLayoutWidget grid = new GridLayoutWidget(3);
            int row = 0;
            // Refractors are numbered from 1; list position n holds refractor n+1.
            for(int b=1; b<=maxBranch; b++) {
                String lbl = String.format("Refractor %d",b);
                // The initial text matches the fallback that extractDouble is given when Apply is
                // pressed.
                JTextField  txt = new JTextField("2000.00");
                JButton     btn = new JButton("Apply");
                btn.addActionListener(this);

                m_listButtons.add(btn);
                m_listText.add(txt);

                // Columns 0, 1 and 2 hold the label, field and button, and the text field gets the
                // larger second weight.
                grid.addComponent(new JLabel(lbl),row,0,1.0,0.0);
                grid.addComponent(txt,row,1,1.0,2.0);
                grid.addComponent(btn,row,2,1.0,0.0);
                row++;
            }

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            // Equal stretches on both sides centre the Close button.
            bottom.addStretch(10);
            bottom.addComponent(m_btnCancel,0);
            bottom.addStretch(10);
            m_btnCancel.addActionListener(this);

            getContentPane().add(grid,BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            // Modal, so setVisible(true) below blocks until the dialog closes and requestFocus
            // runs after that.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // 100 px wider than the packed size.
            setSize(getSize().width + 100, getSize().height);
            setTitle("Refractor velocity assignment");
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public void handleGenericObjectListener(Object sender, Object data) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // The loop checks every button without breaking early, and at most one can be the
            // source.
            for(int n=0; n<m_listButtons.size(); n++) {
                if (e.getSource() == m_listButtons.get(n)) {
                    // 2000 is passed as the default, 10 and 50000 as the limits.
                    double vel = Tools_Widget.extractDouble(m_listText.get(n),2000.0,10.0,50000.0);
                    // The column is chosen by refractor number, so the first row (n=0) uses
                    // refractor 1's column.
                    String colName = Pecos.getColNameVel(n + 1);
                    // No WHERE clause: every shot row gets the value.
                    String sql = String.format(Locale.ROOT, "UPDATE SHOT SET %s = %f",colName,vel);
                    project.geometryDatabase().executeUpdateStatement(sql);
                    sql = String.format(Locale.ROOT, "UPDATE RECEIVER SET %s = %f",colName,vel);
                    project.geometryDatabase().executeUpdateStatement(sql);
                    // Both tables are updated before the reload so the project sees the new
                    // velocities together; history is written afterwards.
                    project.reloadAllData();
                    History hist = project.getDelayTimeData().getHistory();
                    hist.addWithTime("Refractor velocity set to constant");
                    // Double.toString gives the shorter form in the history, e.g. "= 2500.0".
                    hist.add(colName + " = " + Double.toString(vel));
                }
            }
            // Close is checked after the Apply loop, and no Apply button can match it.
            if (e.getSource() == m_btnCancel) {
                dispose();
                return;
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
