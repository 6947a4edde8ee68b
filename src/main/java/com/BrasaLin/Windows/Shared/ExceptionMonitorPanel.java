/*
 * Shows the shared exception monitor in two tables. The upper table uses the monitor singleton
 * itself as its model, and selecting a row loads that entry into the lower detail table. The panel
 * registers with the monitor's listener controller, so each ExceptionAdded message clears the
 * details, refreshes the upper table and flags the list as unsaved in red. The Save button writes
 * the monitor's state and shows the returned message in blue.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.ExceptionMonitorEntry;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ExceptionMonitorPanel extends LinearLayoutWidget implements ActionListener, ListSelectionListener, GenericObjectListener.Listener {
    protected JButton m_btnSave;
    protected JLabel m_lblSave;

    protected ScrollTable m_mainTable;
    protected ScrollTable m_detailTable;

    public ExceptionMonitorPanel() {
        super(Direction.Vertical, 0, null);
        m_mainTable = new ScrollTable();
        m_detailTable = new ScrollTable();

        try {
            LinearLayoutWidget top = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
            m_btnSave = top.createButton("Save", this, 0);
            m_lblSave = top.createLabel("", 0, 10);

            addComponent(m_mainTable, 10);
            addComponent(new JLabel("Details of selected exception:"), 0);
            addComponent(m_detailTable, 10);

            // Set the model and install the selection listener
            m_mainTable.table().setModel(ExceptionMonitor.instance());
            // The panel itself handles selection changes, rebuilding the detail table from the
            // first selected row.
            m_mainTable.table().getSelectionModel().addListSelectionListener(this);

            // Set the minimum column widths
            m_mainTable.setMininimumColumnWidth(0, 410);
            // Columns 0 and 1 get minimum widths of 410 and 310; the detail table gets the same
            // pair plus column 3 once an entry is shown.
            m_mainTable.setMininimumColumnWidth(1, 310);

            // Listen to the exception monitor
            ExceptionMonitor.instance().getListenerController().addListener(this);
            reload();
            // reload sets the unsaved warning, so the label is cleared right after, and it stays
            // empty until an exception arrives or Save is pressed.
            m_lblSave.setText("");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty DefaultTableModel drops stale details, fireTableDataChanged makes the upper table
     * redraw from the monitor, and the red label warns that the new state is not yet written.
     */
    protected void reload() {
        try {
            m_detailTable.table().setModel(new DefaultTableModel());
            ExceptionMonitor.instance().fireTableDataChanged();
            m_lblSave.setText("Current exception list not saved");
            m_lblSave.setForeground(Color.red);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            // Other senders, and null or non-Message data, are ignored; only ExceptionAdded
            // triggers a reload.
            if (sender != ExceptionMonitor.instance()) return;
            if (data == null) return;

            if (data instanceof ExceptionMonitor.Message) {
                ExceptionMonitor.Message message = (ExceptionMonitor.Message) data;
                if (message == ExceptionMonitor.Message.ExceptionAdded) reload();
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            // Emptied first so that an empty selection or a missing entry leaves no stale details
            // on screen.
            m_detailTable.table().setModel(new DefaultTableModel());
            int[] sel = m_mainTable.table().getSelectedRows();
            if (sel == null) return;
            if (sel.length < 1) return;

            // Only the first selected row counts; with rows 2 and 5 selected, entry 2 fills the
            // detail table.
            ExceptionMonitorEntry entry = ExceptionMonitor.instance().getEntry(sel[0]);
            if (entry == null) return;
            m_detailTable.table().setModel(entry);

            m_detailTable.setMininimumColumnWidth(0, 410);
            m_detailTable.setMininimumColumnWidth(1, 310);
            m_detailTable.setMininimumColumnWidth(3, 310);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_btnSave) {
                String message = ExceptionMonitor.instance().saveCurrentState();
                m_lblSave.setText(message);
                // Blue marks the saved state, against the red that reload sets.
                m_lblSave.setForeground(Color.blue);
            }
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }
}
