/*
 * Finds rows of one database table that share the same integer values in up to three chosen
 * columns, and shows the groups, their rows and the matching traces. The three column combos are
 * filled from the database's column list when the widget is built, on "Reload columns", and on
 * ProjectVersionChanged or ColumnsModified messages. "Find duplicates" reads the whole table and
 * groups rows by a three-int key in m_hash. Groups with more than one row go into the top-left
 * table, sorted by key. Picking a group fills the middle table with its rows, and picking one of
 * those rows fills the bottom table with traces that have the same ID. For the Shot or Receiver
 * table of the project's geometry database, the scan also writes a Duplicate flag column back and
 * reloads project data.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class DuplicateEntryWidget extends JSplitPane implements ActionListener, ListSelectionListener, ItemListener, Messenger.Listener, GenericObjectListener.Listener
{
    protected String m_tableName;
    protected String m_IdColumnName;
    protected boolean m_tableHasIdColumn = false;
    protected boolean m_tableHasKilledColumn = false;
    protected ArrayList<String> m_columnNameList = null;
    protected DatabaseEnum m_whichDatabase;
    protected IDatabaseConnection m_db;

    protected Table_Abstract m_table;

    protected ScrollTable m_scrollTableDups = new ScrollTable();
    protected ScrollTable m_scrollTableEntries = new ScrollTable();
    protected ScrollTable m_scrollTableTrace = new ScrollTable();

    protected ComboStringListWrapper m_combo1 = new ComboStringListWrapper();
    protected ComboStringListWrapper m_combo2 = new ComboStringListWrapper();
    protected ComboStringListWrapper m_combo3 = new ComboStringListWrapper();

    protected JButton m_btnExecute;
    protected JButton m_btnReloadColumns;

    public DuplicateEntryWidget(IDatabaseConnection db, String tableName, DatabaseEnum whichDatabase)
    {
        super(JSplitPane.VERTICAL_SPLIT);
        try {
            m_db = db;
            m_whichDatabase = whichDatabase;
            m_tableName = tableName;
            // The ID column name is the table name plus "ID", so "Shot" gives "ShotID";
            // valueChanged uses it to find the traces for a picked row.
            m_IdColumnName = m_tableName + "ID";
            JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

            LinearLayoutWidget left = LinearLayoutWidget.vert(0, null);

            GridLayoutWidget grid = left.createGridLayoutWidget(0, 0);
            grid.addSimple(0, new JLabel("Column 1:"), m_combo1);
            grid.addSimple(1, new JLabel("Column 2:"), m_combo2);
            grid.addSimple(2, new JLabel("Column 3:"), m_combo3);

            m_btnReloadColumns = left.createButton("Reload columns", this, 0);
            m_btnExecute = left.createButton("Find duplicates", this, 0);
            left.addStretch(10);

            topSplit.setLeftComponent(left);

            LinearLayoutWidget right = LinearLayoutWidget.horz(0, null);
            right.addComponent(m_scrollTableDups, 4);
            right.addComponent(m_scrollTableEntries, 6);
            topSplit.setRightComponent(right);

            setTopComponent(topSplit);
            setBottomComponent(m_scrollTableTrace);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            // Single selection means getSelectedRow names exactly one group. Both tables report to
            // this widget's valueChanged, which tells them apart by selection model.
            m_scrollTableDups.table().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_scrollTableDups.table().getSelectionModel().addListSelectionListener(this);

            m_scrollTableEntries.table().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_scrollTableEntries.table().getSelectionModel().addListSelectionListener(this);

            // If this throws, the error goes to ExceptionMonitor and the widget is still built,
            // with the combos left empty.
            reloadListOfColumns();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try {
            if (message == Messenger.Message.ProjectVersionChanged || message == Messenger.Message.ColumnsModified)
                reloadListOfColumns();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Holds one distinct key (V1, V2, V3) and the indexes of the m_table rows that have it. The
     * constructor stores the first row, so a Rows size above 1 means the key is duplicated.
     */
    protected class Entry
    {
        public int V1;
        public int V2;
        public int V3;
        public ArrayList<Integer> Rows = new ArrayList();

        public Entry(int v1, int v2, int v3, int row)
        {
            V1 = v1;
            V2 = v2;
            V3 = v3;
            Rows.add(row);
        }

        public void addRow(int row)
        {
            Rows.add(row);
        }
    }

    /**
     * Maps the three-int key to its Entry for the current scan; execute clears it first.
     */
    protected HashMap_Integers<Entry> m_hash = new HashMap_Integers();

    /**
     * Orders keys by V1, then V2, then V3, so (1,9,0) sorts before (2,0,0) and (2,0,0) before
     * (2,1,0).
     */
    public static class EntrySorter implements Comparator<Entry>
    {
        @Override
        public int compare(Entry e1, Entry e2)
        {
            try {
                if (e1.V1 < e2.V1) return -1;
                if (e1.V1 > e2.V1) return 1;

                if (e1.V2 < e2.V2) return -1;
                if (e1.V2 > e2.V2) return 1;

                if (e1.V3 < e2.V3) return -1;
                if (e1.V3 > e2.V3) return 1;

                return 0;
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }
    }

    /**
     * Model for the duplicate list, with one row per key found more than once. Columns 0 to 2 show
     * the key values under the chosen column names; "Not used" marks a combo left off, and its
     * values are then 0.
     */
    protected class DuplicateTable extends AbstractTableModel
    {
        public String Column1 = "";
        public String Column2 = "Not used";
        public String Column3 = "Not used";
        public ArrayList<Entry> Duplicates = new ArrayList();

        public boolean columnLocked(String colName)
        {
            return true;
        }

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        public String getColumnName(int column)
        {
            try {
                if (column == 0) return Column1;
                if (column == 1) return Column2;
                if (column == 2) return Column3;
                if (column == 3) return "Duplicate count";
                return "ERROR";
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }

        public int getRowCount()
        {
            if (Duplicates == null) return 0;
            return Duplicates.size();
        }

        public int getColumnCount()
        {
            return 4;
        }

        public Object getValueAt(int row, int column)
        {
            try {
                if (column == 0) return Integer.toString(Duplicates.get(row).V1);
                if (column == 1) return Integer.toString(Duplicates.get(row).V2);
                if (column == 2) return Integer.toString(Duplicates.get(row).V3);
                // The count includes the first occurrence, so every listed group shows at least 2.
                if (column == 3) return Integer.toString(Duplicates.get(row).Rows.size());
                return "ERROR";
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }

    }

    protected DuplicateTable m_duplicateTable = new DuplicateTable();

    /**
     * Read-only view of m_table that shows only the row indexes in Rows and every column of Table.
     * execute assigns Rows by reference to the selected Entry's list.
     */
    protected class DetailTableModel extends AbstractTableModel
    {
        public ArrayList<Integer> Rows;
        public Table_Abstract Table;

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        public String getColumnName(int column)
        {
            try {
                return Table.column_name(column);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }

        public int getRowCount()
        {
            try {
                return Rows.size();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }

        public int getColumnCount()
        {
            try {
                return Table.column_count();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return 0;
            }
        }

        public Object getValueAt(int row, int column)
        {
            try {
                // Maps the view row to the underlying m_table row index.
                int r = Rows.get(row);
                return Table.getString(r, column);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }
    }

    protected DetailTableModel m_detailTableModel = null;

    /**
     * Shows the rows of duplicate group number row in the middle table. The detail table is
     * emptied first, so a row of -1 (selection cleared) or any out-of-range row leaves it blank.
     */
    protected void reloadDetailTable(int row)
    {
        try {
            m_scrollTableEntries.table().setModel(new DefaultTableModel());
            if (row < 0 || row >= m_duplicateTable.Duplicates.size()) return;

            m_detailTableModel = new DetailTableModel();
            m_detailTableModel.Rows = m_duplicateTable.Duplicates.get(row).Rows;
            m_detailTableModel.Table = m_table;
            m_scrollTableEntries.table().setModel(m_detailTableModel);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Scans m_table once, keying each row by the chosen column values. The first row with a key
     * creates an Entry; each later row with that key joins the same Entry.
     */
    protected void execute()
    {
        try {
            // Drops the previous results and empties both upper tables, so a scan that fails
            // partway leaves no stale groups on screen.
            m_hash.clear();
            m_duplicateTable = new DuplicateTable();
            m_scrollTableDups.table().setModel(new DefaultTableModel());
            m_scrollTableEntries.table().setModel(new DefaultTableModel());

            Table_Abstract databaseTable = null;
            String colNameID = "";
            // Only "Shot" and "Receiver" (any case) map to a project table. For any other name
            // databaseTable stays null, ok is false, and no Duplicate flags are written.
            if (m_tableName.equalsIgnoreCase("Shot")) {
                colNameID = "ShotID";
                databaseTable = RefractionStaticsProject.singleton().shotTable();
            }
            if (m_tableName.equalsIgnoreCase("Receiver")) {
                colNameID = "ReceiverID";
                databaseTable = RefractionStaticsProject.singleton().receiverTable();
            }
            // This compares references, so ok needs the very same connection object as the
            // project's geometry database.
            boolean ok = (m_db == RefractionStaticsProject.singleton().geometryDatabase() && databaseTable != null);
            if (ok)
            {
                try {
                    // Makes sure an int Duplicate column exists with default 0, then zeroes it in
                    // every row. Any failure is only printed and the scan goes on.
                    m_db.confirmColumn_Int(m_tableName, "Duplicate", 0);
                    m_db.executeUpdateStatement("UPDATE " + m_tableName + " SET DUPLICATE = 0");
                } catch (Exception errr) {
                    errr.printStackTrace();
                }
            }
            // Loads the whole table, up to Pecos.MaxQueryRowCount rows.
            m_table = m_db.extractTableDataUsingQuery(m_tableName, "SELECT * FROM " + m_tableName, Pecos.MaxQueryRowCount);
            // -9999 marks a column as unused; the loop tests each index with >= 0.
            int index1 = -9999;
            int index2 = -9999;
            int index3 = -9999;
            int indexDuplicate = -9999;

            // indexDuplicate stays negative when ok is false or the column is missing, and that
            // turns off every flag write below.
            if (ok)
                if (m_table.column_exists("Duplicate"))
                    indexDuplicate = m_table.column_indexOfColumn("Duplicate");

            String col1 = m_combo1.getSelectedString();
            // Column 1 is always part of the key, unlike columns 2 and 3.
            index1 = m_table.column_indexOfColumn(col1);
            m_duplicateTable.Column1 = col1;

            // Index 0 of combos 2 and 3 is the "Do not use this column" entry. Combo 3 is read
            // only when combo 2 is in use.
            if (m_combo2.getSelectedIndex() >= 1) {
                String col2 = m_combo2.getSelectedString();
                index2 = m_table.column_indexOfColumn(col2);
                m_duplicateTable.Column2 = col2;
                if (m_combo3.getSelectedIndex() >= 1) {
                    String col3 = m_combo3.getSelectedString();
                    index3 = m_table.column_indexOfColumn(col3);
                    m_duplicateTable.Column3 = col3;
                }
            }

            for (int r = 0; r < m_table.row_count(); r++) {
                // Unused key columns stay 0, so with only column 1 chosen the key is (v1, 0, 0).
                int v1 = 0;
                int v2 = 0;
                int v3 = 0;

                v1 = m_table.getInt(r, index1);
                if (index2 >= 0) v2 = m_table.getInt(r, index2);
                if (index3 >= 0) v3 = m_table.getInt(r, index3);

                // Each row is reset to 0 first. Only the second and later rows with a key are
                // flagged 1; the first occurrence keeps 0.
                if (indexDuplicate >= 0) m_table.putInt(r, indexDuplicate, 0);

                // Example: rows 0, 3 and 5 share key (7,7,7). Row 0 creates the Entry. Row 3 finds
                // it with size 1, adds it to Duplicates, then adds itself, making size 2. Row 5
                // sees size 2, so it only adds itself. Each group is therefore listed once.
                if (m_hash.containsKey(v1, v2, v3)) {
                    if (indexDuplicate >= 0) m_table.putInt(r, indexDuplicate, 1);
                    Entry e = m_hash.get(v1, v2, v3);
                    if (e.Rows.size() == 1) m_duplicateTable.Duplicates.add(e);
                    e.addRow(r);
                } else {
                    Entry e = new Entry(v1, v2, v3, r);
                    m_hash.put(e, v1, v2, v3);
                }
            }

            // Writes the flags to the database and reloads project data; errors here are only
            // printed.
            if (indexDuplicate >= 0) {
                try {
                    m_db.writeColumnContentsToDatabase(m_table, "Duplicate");
                    RefractionStaticsProject.singleton().reloadAllData();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            // The dups table gets a model only when at least one group was found; otherwise it
            // keeps the empty model set at the start.
            if (m_duplicateTable.Duplicates.size() >= 1) {
                Collections.sort(m_duplicateTable.Duplicates, new EntrySorter());
                m_scrollTableDups.table().setModel(m_duplicateTable);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Combo 1 gets the column list as read. Element 0 is then replaced with the placeholder before
     * combos 2 and 3 are filled, so their index 0 means "not used" to execute. An empty list makes
     * set(0, ...) throw, and the error goes to ExceptionMonitor.
     */
    protected void reloadListOfColumns()
    {
        try {
            m_tableHasIdColumn = false;
            m_tableHasKilledColumn = false;
            m_columnNameList = m_db.listOfColumnNames(m_tableName);
            m_combo1.setStringArray(m_columnNameList);
            m_columnNameList.set(0, "Do not use this column");
            m_combo2.setStringArray(m_columnNameList);
            m_combo3.setStringArray(m_columnNameList);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try {
            if (e.getSource() == m_scrollTableDups.table().getSelectionModel()) {
                // Before the first scan m_table is null and there are no groups to show.
                if (m_table == null) return;
                int row = m_scrollTableDups.table().getSelectedRow();
                reloadDetailTable(row);
            }

            if (e.getSource() != m_scrollTableEntries.table().getSelectionModel()) return;
            if (m_table != null) {
                int row = m_scrollTableEntries.table().getSelectedRow();
                // Selection is cleared whenever the detail model is replaced
                if (row < 0 || m_detailTableModel == null) return;
                // Converts the view row into the m_table row through the group's row list.
                row = m_detailTableModel.Rows.get(row);
                int indexID = m_table.column_indexOfColumn(m_IdColumnName);
                int id = m_table.getInt(row, indexID);
                Ensemble ensemble = new Ensemble();
                // Passing id as both bounds selects the traces of that single ID.
                RefractionStaticsProject.singleton().traceTableWrapper().populateEnsemble(ensemble, m_IdColumnName, id, id);
                Table_Abstract table = Tools_Ensemble.createPopulatedTable(ensemble, "Trace");
                m_scrollTableTrace.table().setModel(new Table_SimpleModel(table));
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Dispatches button clicks by source: "Find duplicates" runs execute, "Reload columns" refills
     * the combos, and any other source is ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        try {
            RefractionStaticsProject.singleton();

            if (e.getSource() == m_btnExecute) {
                execute();
                return;
            }

            if (e.getSource() != m_btnReloadColumns) return;
            reloadListOfColumns();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
