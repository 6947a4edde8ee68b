/*
 * Lists database columns that are not required by the statics project and drops the ones the user
 * selects from the Shot table, the Receiver table or both. The constructor builds the layout,
 * fills the list through reloadColumns and then shows the modal dialog, so it does not return
 * until the dialog is closed. Each drop button goes through actionPerformed to dropColumns, which
 * calls dropColumn once per selected column and table. It then calls reloadColumns again so the
 * list and m_columns stay index-aligned. Dropped records whether any ALTER TABLE statement
 * completed.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class DropColumnsDialog
		extends JDialog
		implements ActionListener, ItemListener {

    /**
     * Filtered column names in the same order as the list entries; dropColumns maps selected list
     * indices straight into this list.
     */
    protected ArrayList<String> m_columns;
    protected JList m_list = new JList();

    protected JButton m_dropShotButton;
    protected JButton m_dropRecButton;
    protected JButton m_dropBothButton;
    protected JButton m_btnCancel;

    /**
     * Set to true after at least one drop statement runs without throwing; the modal constructor
     * blocks until close, so a caller can read this once the constructor returns.
     */
    public boolean Dropped = false;

    public DropColumnsDialog(
            Frame parent
    ) {
        super(parent, "Drop nonrequired database columns", true);
        try {

            // The left column holds the label and the scrolling list, and the right column holds
            // the buttons, with a stretch that pushes Close to the bottom.
            LinearLayoutWidget temp = LinearLayoutWidget.horz(0, null);
            LinearLayoutWidget sub = temp.createVertical(0, null, 0);
            sub.addComponent(new JLabel("Select columns to drop"), 0);
            sub.addComponent(new JScrollPane(m_list), 10);

            sub = temp.createVertical(0, null, 0);

            m_dropShotButton = sub.createButton("Drop from shot table", this, 0);
            m_dropRecButton = sub.createButton("Drop from receiver table", this, 0);
            m_dropBothButton = sub.createButton("Drop from both tables", this, 0);
            sub.addStretch(10);
            m_btnCancel = sub.createButton("Close", this, 0);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(temp, BorderLayout.CENTER);

            // Filled before pack so the dialog is sized with the list data already present.
            reloadColumns();

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setLocationRelativeTo(null);
            setVisible(true);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Reloads all project data, takes the union of column names and keeps only the names that are
     * not required, then replaces the list contents. On failure the error is logged and the
     * previous list stays.
     */
    protected void reloadColumns() {
        try {
            RefractionStaticsProject.singleton().reloadAllData();
            ArrayList<String> all = Tools_RefractionStaticsProject.getColumnList_Union();
            m_columns = new ArrayList<String>();
            for(String s : all)
            {
                // The fixed names match ignoring case, so "easting" is also kept off the list.
                boolean required = s.equalsIgnoreCase("Easting") ||
                        s.equalsIgnoreCase("Northing") ||
                        s.equalsIgnoreCase("Elevation") ||
                        s.equalsIgnoreCase("PointDepth") ||
                        s.equalsIgnoreCase("UpholeTime") ||
                        s.equalsIgnoreCase("Killed") ||
                        s.equalsIgnoreCase("UpholeCorrection") ||
                        s.equalsIgnoreCase("LineNumber") ||
                        s.equalsIgnoreCase("PointNumber") ||
                        s.equalsIgnoreCase("PointIndex") ||
                        s.equalsIgnoreCase("Polarity");

                required = required || s.equalsIgnoreCase("ShotID");
                required = required || s.equalsIgnoreCase("ReceiverID");

                // These prefix tests are case-sensitive: "DATUM_ELEV" is treated as required, but
                // "datum_elev" would be listed.
                required = required || s.startsWith("DTA");
                required = required || s.startsWith("DATUM");
                required = required || s.startsWith("INITIAL");
                required = required || s.startsWith("GEOMERR");

                if(required) continue;

                m_columns.add(s);
            }
            m_list.setListData(m_columns.toArray());
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void itemStateChanged(ItemEvent e) {
    }

    /**
     * Does nothing when the column is absent, so "Drop from both tables" on a column that exists
     * only in Shot drops it there and skips Receiver.
     */
    protected void dropColumn(String tableName, String columnName) {
        try {
            IDatabaseConnection database = RefractionStaticsProject.singleton().geometryDatabase();
            if(!database.columnExists(tableName, columnName)) return;

            String sql = String.format("ALTER TABLE %s DROP COLUMN %s",
                    tableName, columnName);

            database.executeUpdateStatement(sql);
            // Reached only if the update call returned normally; an exception skips this line and
            // is logged below.
            Dropped = true;

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void dropColumns(boolean shot, boolean rec) {
        try {
            // When nothing is selected this is an empty array, so the loop does nothing.
            int[] sel = m_list.getSelectedIndices();
            if (sel == null) return;

            for (int n = 0; n < sel.length; n++) {
                int index = sel[n];
                String s = m_columns.get(index);
                // Each dropColumn call catches its own errors, so one failed drop does not stop
                // the remaining columns or tables.
                if(shot) dropColumn("Shot", s);
                if(rec) dropColumn("Receiver", s);
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void actionPerformed(
            ActionEvent e) {
        try {
            if(e.getSource() == m_dropRecButton)
            {
                this.dropColumns(false, true);
                // The reload after each drop removes the dropped names from the list and realigns
                // m_columns with the new list indices.
                this.reloadColumns();
                return;
            }
            if(e.getSource() == m_dropShotButton)
            {
                this.dropColumns(true, false);
                this.reloadColumns();
                return;
            }
            if(e.getSource() == m_dropBothButton)
            {
                this.dropColumns(true, true);
                this.reloadColumns();
                return;
            }
            // Only the Close button disposes; an event from any other source is ignored.
            if(e.getSource() != m_btnCancel) return;
            this.dispose();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

}
