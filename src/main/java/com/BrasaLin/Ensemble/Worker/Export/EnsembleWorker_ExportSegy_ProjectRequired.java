/*
 * Exports processed ensembles to a SEG-Y file through a Segy_Exporter whose header layout comes
 * from three tabbed tables of column, byte offset and type choices, one each for the shot,
 * receiver and trace data of the refraction statics project. editorWidget builds the File tab and
 * the three TableOutputWidget tabs once, loading each from the worker's parameter tree, and
 * getParametersFromWidget writes widget values back to that tree. On the first non-empty ensemble
 * of a processing sequence, work builds the exporter from the tree, fills its Segy_Dictionary from
 * the three tables and prepares the file. That ensemble and each later non-empty one are then
 * appended, and every ensemble passed to work becomes the single output unchanged.
 */
package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Acts as an output worker: it also implements the listener interfaces so it can be passed as the
 * callback target, as FileWidget receives it in editorWidget, though both callbacks below are
 * empty.
 */
public class EnsembleWorker_ExportSegy_ProjectRequired extends EnsembleWorker_Base
implements GenericObjectListener.Listener, ActionListener
{


    //
    // Method: Constructor
    //
    public EnsembleWorker_ExportSegy_ProjectRequired()
    {
        try
        {
            // These fields come from EnsembleWorker_Base; the project requirement matters because
            // every TableOutputWidget reads RefractionStaticsProject.singleton() to list columns
            // and check them.
            Abbreviation = "SEGYEXP";
            ShortDescription = "SEG-Y file export (project-based)";
            WorkerType = "Output";
            RequiresRefractionStaticsProject = true;
            InteractiveFlowsOkay = false;

        }

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }   // End EnsembleWorker_ExportSegy_ProjectRequired


    //
    // Last ensemble received
    //
    protected Ensemble m_inputEnsemble = null;




    //
    // Class: TableWidgetRow
    //
    public class TableWidgetRow
    {
        //
        // Constructor
        //
        public TableWidgetRow()
        {
            // The three items are added in the order Int, Short, Float, and every other method
            // relies on that order, treating index 0 as Int, 1 as Short and 2 as Float when
            // reading or setting the type.
            TypeCombo.addItem(DataType.Int.Description);
            TypeCombo.addItem(DataType.Short.Description);
            TypeCombo.addItem(DataType.Float.Description);
            TypeCombo.setSelectedIndex(0);

            // Editable, so a name not in the project list can be typed in; setStatus then marks
            // such a row yellow if the table has no column of that name.
            ColumnList.setEditable(true);
        }

        //
        // Widgets
        //
        public ComboStringListWrapper ColumnList = new ComboStringListWrapper();
        /**
         * Holds the one-based header byte position as text; populateSegyDictionary converts it to
         * zero-based by subtracting one.
         */
        public JTextField OffsetText = new JTextField();
        /**
         * Its selected item text is saved to the tree by save, and the constructor matches that
         * text against the DataType descriptions on reload.
         */
        public JComboBox<String> TypeCombo = new JComboBox<>();

    }   // End TableWidgetRow



    //
    // Class: TableOutputWidget
    //
    public class TableOutputWidget extends LinearLayoutWidget
    implements ItemListener, GenericObjectListener.Listener
    {

        //
        // Parameter keys for each row
        //
        public String colKey(int row) { return "Column" + Integer.toString(row); }
        /**
         * Row keys are the prefix plus the row index, so the 15 rows use Column0 to Column14,
         * Offset0 to Offset14 and Type0 to Type14; the constructor treats a missing Column0 as the
         * sign that the tree was never saved.
         */
        public String offKey(int row) { return "Offset" + Integer.toString(row); }
        public String typeKey(int row) { return "Type" + Integer.toString(row); }



        //
        // Constructor
        //
        public TableOutputWidget(String table, ParameterTree tree)
        {
            // One table tab: a 15-row grid where each row picks a column of the named table, a
            // header byte offset and a storage type, all kept in the given ParameterTree.
            super(LinearLayoutWidget.Direction.Vertical, 0, null);

            // firstTime is decided before any row exists: only when the tree has no Column0 entry
            // are the built-in defaults applied, otherwise every row is restored from the tree.
            try
            {
                //
                // Save
                //
                m_tree = tree;

                //
                // Check for first run
                //
                boolean firstTime = !m_tree.string_exists(colKey(0));

                //
                // Initialize
                //
                TableName = table;

                //
                // Initialize
                //
                Grid = createGridLayoutWidget(0, 10);

                //
                // Get list of columns
                //
                RefractionStaticsProject project = RefractionStaticsProject.singleton();

                // The trace list gets four extra names (Offset, Azimuth, CdpX, CdpY) and is sorted
                // before "UNUSED" is inserted, so "UNUSED" stays at index 0 ahead of the
                // alphabetical names.
                if (TableName.equalsIgnoreCase("Trace"))
                {
                    Columns = project.traceTableWrapper().traceTable().columns();
                    Columns.add("Offset");
                    Columns.add("Azimuth");
                    Columns.add("CdpX");
                    Columns.add("CdpY");
                    Collections.sort(Columns);
                }
                else
                {
                    // Shot, Receiver and any other table name take their names straight from the
                    // geometry database, unsorted and with no extra names.
                    Columns = project.geometryDatabase().listOfColumnNames(TableName);
                }

                //
                // Add placeholder for unused rows
                //
                Columns.add(0, "UNUSED");

                //
                // Loop through possible output columns
                //
                for (int n = 0; n < 15; ++n)
                {
                    //
                    // Add list of column
                    //
                    TableWidgetRow row = new TableWidgetRow();
                    // Every row shares the same Columns list; addDefaultSeisupColumns later edits
                    // that list and calls setStringArray again on each row to refresh them.
                    row.ColumnList.setStringArray(Columns);

                    //
                    // Add in interface
                    //
                    Grid.addComponent(row.ColumnList, n, 0, 0.0, 10.0);
                    // Grid columns are fixed: 0 is the column chooser, 1 the offset text and 2 the
                    // type combo, one grid row per table row n.
                    Grid.addComponent(row.OffsetText, n, 1, 0.0, 6.0);
                    Grid.addComponent(row.TypeCombo, n, 2, 0.0, 6.0);

                    //
                    // Save for later use
                    //
                    RowList.add(row);

                    //
                    // Restored select column if already saved
                    //
                    if (!firstTime)
                    {
                        // A missing column key falls back to "UNUSED" and a missing offset to 1,
                        // so a partly saved tree still restores each row.
                        String col = m_tree.string_get(colKey(n), "UNUSED");
                        row.ColumnList.setPreferredSelected(col);
                        int off = m_tree.int_get(offKey(n), 1);
                        row.OffsetText.setText(Integer.toString(off));
                        // Type text is matched without regard to case: the Int description selects
                        // index 0, the Short description index 1, and any other text, Float
                        // included, falls to index 2.
                        String dataType = m_tree.string_get(typeKey(n), DataType.Int.Description);

                        if (dataType.equalsIgnoreCase(DataType.Int.Description))
                        {
                            row.TypeCombo.setSelectedIndex(0);
                        }
                        else
                        {
                            if (dataType.equalsIgnoreCase(DataType.Short.Description))
                            {
                                row.TypeCombo.setSelectedIndex(1);
                            }
                            else
                            {
                                row.TypeCombo.setSelectedIndex(2);
                            }
                        }

                    }

                    //
                    // Handle changes
                    //
                    row.ColumnList.listener().addListener(this);
                }

                //
                // Pre-select some defaults
                //
                if (firstTime)
                {
                    // At most one of these three branches runs, and only on a first run; a table
                    // name other than these three leaves every row as set up by TableWidgetRow.
                    if (TableName.equalsIgnoreCase("Trace"))
                    {
                        addDefaultTrace();
                    }

                    if (TableName.equalsIgnoreCase("Shot"))
                    {
                        addDefaultShot();
                    }

                    if (TableName.equalsIgnoreCase("Receiver"))
                    {
                        addDefaultReceiver();
                    }

                }

                //
                // Now go back and make status warnings as necessary
                //
                addStretch(10);
                // The font is shrunk after all rows exist so the size change reaches every widget
                // added above; setStatus runs last so the initial row colours match the loaded or
                // default selections.
                Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
                setStatus();

            }   // End try

            catch (Exception error)
            {
                // A failure part-way leaves the tab with whatever rows were added before it; the
                // error is handed to ExceptionMonitor instead of being thrown to editorWidget.
                ExceptionMonitor.add(error);
            }

        }   // End Constructor


        //
        // Item state changes (unused)
        //
        @Override
        public void itemStateChanged(ItemEvent e)
        {
        }   // End itemStateChanged



        //
        // Handle callback from combo-boxes
        //
        public void handleGenericObjectListener(Object sender, Object data)
        {
            try
            {
                // Called back when any row's column chooser changes, so every row is re-coloured,
                // not only the one that changed.
                setStatus();
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End handleGenericObjectListener


        //
        // Add a column (helper method)
        //
        protected void addColumn(String column)
        {
            // Adds the name only if no entry matches it without regard to case, so calling it
            // twice with "SSPN" leaves one "SSPN"; it neither sorts the list nor refreshes the
            // rows.
            try
            {
                for (String s : Columns)
                {
                    if (s.equalsIgnoreCase(column))
                    {
                        return;
                    }
                }

                Columns.add(column);

            }

            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }

        }   // End addColumn



        //
        // Set status widgets
        //
        public void setStatus()
        {
            // Colours the offset box of each row white when its chosen column is found, and yellow
            // otherwise, to flag choices the export cannot resolve.
            try
            {
                //
                // Get database for this table
                //
                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                Table_Abstract tbl = null;
                ITraceTable trc = null;

                // Only one of tbl and trc is set, chosen by the table name; for any other name
                // both stay null and every row is marked yellow.
                if (TableName.equalsIgnoreCase("Shot"))
                {
                    tbl = project.shotTable();
                }

                if (TableName.equalsIgnoreCase("Receiver"))
                {
                    tbl = project.receiverTable();
                }

                if (TableName.equalsIgnoreCase("Trace"))
                {
                    trc = project.traceTableWrapper().traceTable();
                }

                //
                // Loop through rows
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Get row
                    //
                    TableWidgetRow row = RowList.get(n);

                    //
                    // Get column
                    //
                    String col = row.ColumnList.getSelectedString();

                    //
                    // See if column is valid
                    //
                    boolean okay = false;

                    if (tbl != null)
                    {
                        okay = tbl.column_exists(col);
                    }

                    // Trace rows also accept Offset and Azimuth although they are not trace table
                    // columns; CdpX and CdpY, though offered in the list, are not in this check,
                    // so a row set to them shows yellow unless the trace table itself has such a
                    // column.
                    if (trc != null)
                    {
                        okay = trc.column_exists(col);
                        okay = okay || col.equalsIgnoreCase("Offset");
                        okay = okay || col.equalsIgnoreCase("Azimuth");
                    }

                    //
                    // Set color
                    //
                    if (okay)
                    {
                        row.OffsetText.setBackground(Color.white);
                    }
                    else
                    {
                        row.OffsetText.setBackground(Color.yellow);
                    }

                }

                //
                // Done
                //
            }

            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }

        }   // End setStatus


        //
        // Select a column in the first unused slot
        //
        protected void selectInFirstUnused(String column, int offset)
        {
            // The first loop makes the call a no-op when any row already shows the column,
            // compared without regard to case, so a column is never placed in two rows by this
            // method.
            try
            {
                //
                // Loop through rows
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // See if it is already selected
                    //
                    TableWidgetRow row = RowList.get(n);
                    String col = row.ColumnList.getSelectedString();

                    if (col.equalsIgnoreCase(column))
                    {
                        return;
                    }

                }

                //
                // Loop through rows
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Get the row
                    //
                    TableWidgetRow row = RowList.get(n);

                    //
                    // See if unused
                    //
                    String col = row.ColumnList.getSelectedString();

                    // Only the first row showing "UNUSED" is filled, with type index 0 (Int); if
                    // no row is "UNUSED", the column is silently not added.
                    if (col.equalsIgnoreCase("UNUSED"))
                    {
                        row.ColumnList.setPreferredSelected(column);
                        row.TypeCombo.setSelectedIndex(0);
                        row.OffsetText.setText(Integer.toString(offset));
                        return;
                    }

                }

            }   // End try

            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }

        }   // End selectInFirstUnused


        //
        // Add in default Seisup columns.  Regenerate columns, then
        // go find certain column names.
        //
        public void addDefaultSeisupColumns()
        {
            // Removing index 0 drops the "UNUSED" entry the constructor put first, so the added
            // names can be sorted with the rest and "UNUSED" put back at the head.
            try
            {
                //
                // Regenerate
                //
                Columns.remove(0);

                // Shot gets SSPN and FSPN and Trace gets Channel, each added only when not already
                // listed; Receiver gets no new names.
                if (TableName.equalsIgnoreCase("Shot"))
                {
                    addColumn("SSPN");
                    addColumn("FSPN");
                }

                if (TableName.equalsIgnoreCase("Trace"))
                {
                    addColumn("Channel");
                }

                Collections.sort(Columns);
                Columns.add(0, "UNUSED");

                //
                // Reload in each row
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Rebuild column list
                    //
                    TableWidgetRow row = RowList.get(n);
                    // Each row is given the rebuilt list again because the new names would not
                    // otherwise appear in choosers built from the earlier list.
                    row.ColumnList.setStringArray(Columns);

                }   // End loop through rows

                //
                // Make some replacements
                //
                if (TableName.equalsIgnoreCase("Shot"))
                {
                    //
                    // Append new columns
                    //
                    selectInFirstUnused("SSPN", 9);
                    selectInFirstUnused("FSPN", 9);

                    //
                    // Replace items
                    //
                    overrideSettings("PointNumber", 197, DataType.Int);
                    overrideSettings("PointIndex", 185, DataType.Int);
                    overrideSettings("LineNumber", 181, DataType.Int);

                }

                if (TableName.equalsIgnoreCase("Receiver"))
                {
                    overrideSettings("PointNumber", 201, DataType.Int);
                    overrideSettings("PointIndex", 27, DataType.Int);
                }

                if (TableName.equalsIgnoreCase("Trace"))
                {
                    // Channel is placed at byte 13 only if no row already shows it, so a first-run
                    // trace table that already has Channel in row 1 is left as it is.
                    selectInFirstUnused("Channel", 13);
                }

                //
                // Set error status
                //
                setStatus();

            }

            catch (Exception ex)
            {
                ExceptionMonitor.add(ex);
            }

        }   // End addDefaultSeisupColumns


        //
        // Add selected column entries to the SEGY dictionary
        //
        public void populateSegyDictionary(Segy_Dictionary dict)
        {
            // Adds one dictionary entry per row whose column is not "UNUSED", in row order, so the
            // same column chosen in two rows gives two entries.
            try
            {
                //
                // Loop through rows
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Get row
                    //
                    TableWidgetRow row = RowList.get(n);

                    //
                    // Get column
                    //
                    String col = row.ColumnList.getSelectedString();

                    //
                    // Get offset
                    //
                    int offset = Tools_Widget.extractInteger(row.OffsetText, 1, 1, 237);

                    //
                    // Get data type
                    //
                    DataType type = DataType.Int;

                    // Index 0 or any index other than 1 or 2 leaves the type as Int.
                    if (row.TypeCombo.getSelectedIndex() == 1)
                    {
                        type = DataType.Short;
                    }

                    if (row.TypeCombo.getSelectedIndex() == 2)
                    {
                        type = DataType.Float;
                    }

                    //
                    // See if unusable
                    //
                    if (col.equalsIgnoreCase("UNUSED"))
                    {
                        continue;
                    }

                    //
                    // Add it in
                    //
                    dict.addEntry(TableName, col, type, DataType.Int, offset - 1, Segy_Dictionary.Modification.None, 1);
                }

                //
                // Done
                //
            }

            catch (Exception error)
            {
                // An exception stops the loop, so rows after the failing one add no entries; work
                // still goes on to prepare the file with whatever was added.
                ExceptionMonitor.add(error);
            }

        }   // End populateSegyDictionary



        //
        // Override settings
        //
        protected void overrideSettings(String column, int offset, DataType type)
        {
            // Checks every row, not just the first, so each row showing the column, compared
            // without regard to case, gets the new offset and type.
            try
            {
                //
                // Loop through rows
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Get the row
                    //
                    TableWidgetRow row = RowList.get(n);

                    //
                    // Get column
                    //
                    String col = row.ColumnList.getSelectedString();

                    //
                    // See if this matches what we're looking for
                    //
                    if (col.equalsIgnoreCase(column))
                    {
                        // The row's own current name is passed back to setDefaults, so the chosen
                        // column stays as it was and only offset and type change.
                        setDefaults(n, col, offset, type);
                    }

                    //
                    // Done
                    //
                }

                //
                // Done
                //
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End overrideSettings


        //
        // set defaults for a row
        //
        protected void setDefaults(int n, String col, int offset, DataType type)
        {
            try
            {
                //
                // Reset it
                //
                TableWidgetRow row = RowList.get(n);

                // Overwrites whatever row n held, with no check for the same column in another
                // row; the caller must pass n within 0 to 14 or RowList.get throws and the error
                // goes to ExceptionMonitor.
                row.ColumnList.setPreferredSelected(col);
                row.OffsetText.setText(Integer.toString(offset));

                // The type is compared by identity against the three constants; a type other than
                // Int, Short or Float leaves the combo where it was.
                if (type == DataType.Int)
                {
                    row.TypeCombo.setSelectedIndex(0);
                }

                if (type == DataType.Short)
                {
                    row.TypeCombo.setSelectedIndex(1);
                }

                if (type == DataType.Float)
                {
                    row.TypeCombo.setSelectedIndex(2);
                }

                //
                // Done
                //
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End setDefaults


        //
        // Add some default shot columns
        //
        public void addDefaultShot()
        {
            try
            {
                //
                // Add in shot fields
                //
                int n = 0;
                // Fills rows 0 to 8 in this order; FFID at byte 9, coordinates at 73 and 77, and
                // UpholeTime is the only two-byte (Short) entry.
                setDefaults(n++, "FFID", 9, DataType.Int);
                setDefaults(n++, "Easting", 73, DataType.Int);
                setDefaults(n++, "Northing", 77, DataType.Int);
                setDefaults(n++, "Elevation", 45, DataType.Int);
                setDefaults(n++, "PointDepth", 49, DataType.Int);
                setDefaults(n++, "UpholeTime", 95, DataType.Short);
                setDefaults(n++, "LineNumber", 201, DataType.Int);
                setDefaults(n++, "PointNumber", 205, DataType.Int);
                setDefaults(n++, "PointIndex", 209, DataType.Int);
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End addDefaultShot


        //
        // Add some default receiver columns
        //
        public void addDefaultReceiver()
        {
            try
            {
                //
                // Add in receiver fields
                //
                int n = 0;
                // Fills rows 0 to 5; receiver coordinates sit at bytes 81 and 85 and elevation at
                // 41, all as Int.
                setDefaults(n++, "Easting", 81, DataType.Int);
                setDefaults(n++, "Northing", 85, DataType.Int);
                setDefaults(n++, "Elevation", 41, DataType.Int);
                setDefaults(n++, "LineNumber", 213, DataType.Int);
                setDefaults(n++, "PointNumber", 217, DataType.Int);
                setDefaults(n++, "PointIndex", 221, DataType.Int);

            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End addDefaultReceiver


        //
        // Add some default Trace columns
        //
        public void addDefaultTrace()
        {
            try
            {
                //
                // Add in trace fields
                //
                int n = 0;
                // Fills rows 0 and 1: TraceCode at byte 29 as Short and Channel at byte 13 as Int.
                setDefaults(n++, "TraceCode", 29, DataType.Short);
                setDefaults(n++, "Channel", 13, DataType.Int);
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End addDefaultTrace


        //
        // Save to tree
        //
        public void save()
        {
            // Writes all 15 rows, "UNUSED" ones included, so the next constructor finds Column0
            // and restores from the tree instead of applying defaults.
            try
            {
                //
                // Loop through available columns
                //
                for (int n = 0; n < RowList.size(); ++n)
                {
                    //
                    // Save the column name and offset
                    //
                    TableWidgetRow row = RowList.get(n);

                    // The offset text is turned into an integer before saving, so the tree holds a
                    // number even if the box held other text; it is stored with string_put and
                    // read back by the constructor with int_get.
                    int offset = Tools_Widget.extractInteger(row.OffsetText, 1, 1, 237);

                    m_tree.string_put(colKey(n), row.ColumnList.getSelectedString());
                    m_tree.string_put(offKey(n), Integer.toString(offset));
                    // Saves the combo's visible text, one of the DataType descriptions, which is
                    // what the constructor compares against on reload.
                    m_tree.string_put(typeKey(n), (String) row.TypeCombo.getSelectedItem());

                }   // End loop through available columns

                // Re-colours the rows after saving; this also runs when work calls
                // getParametersFromWidget before the export starts.
                setStatus();
            }

            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }

        }   // End save



        //
        // Data
        //
        public String TableName;
        /**
         * Holds exactly the 15 rows built in the constructor, in grid order; row index n here
         * matches the n in the parameter keys.
         */
        public ArrayList<TableWidgetRow> RowList = new ArrayList<>();
        /**
         * Shared by every row's chooser; index 0 is always "UNUSED" after the constructor and
         * after addDefaultSeisupColumns.
         */
        public ArrayList<String> Columns = null;

        //
        // Interface
        //
        protected GridLayoutWidget Grid;

        //
        // Parameters
        //
        protected ParameterTree m_tree;

    }   // End TableOutputWidget


    //
    // Generic listener callback
    //
    public void handleGenericObjectListener(Object sender, Object data)
    {
        // The file chooser reports to this worker, but nothing is done on its callback; the chosen
        // name is read from the widget in getParametersFromWidget.
        try
        {
        }

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }   // End handleGenericObjectListener



    //
    // Actions
    //
    @Override
    public void actionPerformed(ActionEvent e)

    {
        // Empty, so actions sent to this listener have no effect.
        try
        {
        }

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    //
    // User widgets
    //
    protected JTabbedPane m_editor;
    /**
     * All these widgets are created only in editorWidget, so they are null until it has run;
     * getParametersFromWidget and work both rely on that check.
     */
    protected FileWidget m_outFileWidget;
    protected JTextField m_txtSampleCount;
    protected JTextField m_txtDigi;
    protected JCheckBox m_chkTwoByteInt;
    protected TableOutputWidget ShotWidget;
    protected TableOutputWidget ReceiverWidget;
    protected TableOutputWidget TraceWidget;
    protected JCheckBox m_chkExcludeKilledShots;
    protected JCheckBox m_chkExcludeKilledReceivers;
    protected JCheckBox m_chkExcludeKilledTraces;
    protected JCheckBox m_chkExportPolarity;
    protected JTextField m_txtPolarityOffset;


    //
    // Interface
    //
    @Override
    public String uniqueID()
    {
        // Returns the class name as a fixed string.
        return "EnsembleWorker_ExportSegy_ProjectRequired";
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }


    /**
     * Empty: widgets are filled from the parameter tree only when editorWidget first builds them,
     * so later tree changes do not reach an editor that already exists.
     */
    public void reloadEditorWidgetFromParams()
    {

    }   // End reloadEditorWidgetFromParams



    //
    // Method: editorWidget
    //
    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            // Builds the editor once and returns the same tabbed pane on later calls, so the
            // TableOutputWidget tabs are not rebuilt from the tree afterwards.
            if (m_editor == null)
            {
                //
                // Parent tab editor
                //
                m_editor = new JTabbedPane();

                //
                // Main page
                //
                LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
                m_outFileWidget = new FileWidget(false, 3, "Select output SEG-Y file name", this);
                m_outFileWidget.OpenFile = false;

                main.addComponent(m_outFileWidget, 0);

                //
                // Panel with multiple tabs for file-related data
                //
                JTabbedPane extraTabs = new JTabbedPane();
                main.addComponent(extraTabs, 0);

                //
                // Data subpanel
                //
                LinearLayoutWidget sub = LinearLayoutWidget.vert(3, null);
                GridLayoutWidget grid = new GridLayoutWidget(3, null);

                m_txtSampleCount = new JTextField();
                m_txtDigi = new JTextField();
                m_chkTwoByteInt = new JCheckBox("Use two-byte integer format");
                // Restored from the tree with a false default; getParametersFromWidget writes it
                // back under the same key.
                m_chkTwoByteInt.setSelected(m_parameterTree.bool_get("TwoByteInt", false));

                int row = 0;
                grid.addSimple(row++, new JLabel("Output sample count"), m_txtSampleCount);
                grid.addSimple(row++, new JLabel("Sample interval (ms)"), m_txtDigi);

                sub.addComponent(grid, 0);
                sub.addComponent(new JLabel("It is okay to have zero samples per trace"), 0);
                sub.addComponent(m_chkTwoByteInt, 0);

                sub.addStretch(10);
                extraTabs.addTab("Data", sub);

                //
                // Exclusions subpanel
                //
                sub = LinearLayoutWidget.vert(3, null);
                m_chkExcludeKilledShots = new JCheckBox("Exclude killed shots");
                m_chkExcludeKilledReceivers = new JCheckBox("Exclude killed receivers");
                m_chkExcludeKilledTraces = new JCheckBox("Exclude killed traces");

                // All three exclusions default to on when the tree has no saved value.
                m_chkExcludeKilledShots.setSelected(m_parameterTree.bool_get("ExcludeKilledShots", true));
                m_chkExcludeKilledReceivers.setSelected(m_parameterTree.bool_get("ExcludeKilledReceivers", true));
                m_chkExcludeKilledTraces.setSelected(m_parameterTree.bool_get("ExcludeKilledTraces", true));

                sub.addComponent(m_chkExcludeKilledShots, 0);
                sub.addComponent(m_chkExcludeKilledReceivers, 0);
                sub.addComponent(m_chkExcludeKilledTraces, 0);
                sub.addStretch(row);
                extraTabs.addTab("Exclusions", sub);

                //
                // Polarity subpanel
                //
                sub = LinearLayoutWidget.vert(3, null);
                m_chkExportPolarity = new JCheckBox("Export trace polarity");
                m_chkExportPolarity.setSelected(m_parameterTree.bool_get("ExportPolarity", true));
                sub.addComponent(m_chkExportPolarity, 0);

                // Polarity offset defaults to byte 35; the label below states it is written as a
                // two-byte integer.
                int off = m_parameterTree.int_get("PolarityOffset", 35);
                m_txtPolarityOffset = new JTextField(Integer.toString(off));
                sub.addHorzPair(new JLabel("Offset in header"), 0, m_txtPolarityOffset, 9);

                sub.addComponent(new JLabel("The polarity will be saved as a two byte integer"), 0);

                sub.addStretch(row);
                extraTabs.addTab("Polarity", sub);

                //
                // Show tab widget
                //
                main.addStretch(10);

                //
                // Get widget parameters
                //
                String outName = m_parameterTree.string_get("OutFile", "");
                // Defaults are 500 samples and 4.0 ms when the tree has no saved value.
                int numSamp = m_parameterTree.int_get("NumSamp", 500);
                double digi = m_parameterTree.double_get("Digi", 4.0);

                // The interval shown is clamped into 0.2 to 12.0, so a saved 0.1 shows as 0.2 and
                // a saved 20.0 as 12.0.
                digi = Math.max(digi, 0.2);
                digi = Math.min(digi, 12.0);

                //
                // Set parameters
                //
                m_txtDigi.setText(Double.toString(digi));
                m_outFileWidget.setText(outName);
                m_txtSampleCount.setText(Integer.toString(numSamp));

                //
                // Add in various widgets
                //
                ShotWidget = new TableOutputWidget("Shot", m_parameterTree.ParameterTree_get("Shot"));
                ReceiverWidget = new TableOutputWidget("Receiver", m_parameterTree.ParameterTree_get("Receiver"));
                TraceWidget = new TableOutputWidget("Trace", m_parameterTree.ParameterTree_get("Trace"));

                //
                // Add in parameters
                //
                m_editor.addTab("File", main);
                m_editor.addTab("Shot", ShotWidget);
                m_editor.addTab("Receiver", ReceiverWidget);
                m_editor.addTab("Trace", TraceWidget);
            }   // End initialize editor

            return m_editor;
        }   // End try

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // On failure the editor may be left part-built and null is returned; work then reaches
            // its catch when it uses ShotWidget or the other widgets.
            return null;
        }

    }   // End editorWidget

    //
    // Method: getParametersFromWidget
    //
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Nothing is written before the editor exists, so the tree keeps its stored values.
            if (m_editor == null)
            {
                return;
            }

            //
            // Save simple parameters
            //
            m_parameterTree.string_put("OutFile", m_outFileWidget.getText());

            // The sample count and interval are read from the text boxes with these fallback and
            // limit arguments before being stored.
            int numSamp = Tools_Widget.extractInteger(m_txtSampleCount, 100, 0, 8000);
            m_parameterTree.int_put("NumSamp", numSamp);

            double digi = Tools_Widget.extractDouble(m_txtDigi, 4.0, 0.25, 12.0);
            m_parameterTree.double_put("Digi", digi);

            //
            // Save
            //
            ShotWidget.save();
            ReceiverWidget.save();
            TraceWidget.save();

            m_parameterTree.bool_put("TwoByteInt", m_chkTwoByteInt.isSelected());
            m_parameterTree.bool_put("ExcludeKilledShots", m_chkExcludeKilledShots.isSelected());
            m_parameterTree.bool_put("ExcludeKilledReceivers", m_chkExcludeKilledReceivers.isSelected());
            m_parameterTree.bool_put("ExcludeKilledTraces", m_chkExcludeKilledTraces.isSelected());
            m_parameterTree.bool_put("ExportPolarity", m_chkExportPolarity.isSelected());

            int off = Tools_Widget.extractInteger(m_txtPolarityOffset, 35, 1, 237);
            m_parameterTree.int_put("PolarityOffset", off);
        }

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }   // End getParametersFromWidget


    // *************************************************************************
    // Support For Output Ensemble
    // *************************************************************************

    //
    // Method: outputCount
    //
    public int outputCount()
    {
        return 1;
    }



    //
    // Method: outputValid
    //
    public boolean outputValid(int outputIndex) throws Exception
    {
        // Only index 0 exists, and it is valid once work has received any ensemble, even an empty
        // one or one outside a processing sequence.
        if (outputIndex == 0)
        {
            if (m_inputEnsemble != null)
            {
                return true;
            }

            return false;
        }

        return false;
    }   // End outputValid



    //
    // Method: outputName
    //
    public String outputName(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
        {
            return "Default";
        }

        return "ERROR";
    }



    // Method: output
    //
    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
        if (outputIndex == 0)
        {
            // Passes on the ensemble last given to work, not a copy, so downstream workers see the
            // same object the exporter read.
            return m_inputEnsemble;
        }

        return null;
    }   // End output



    // *************************************************************************
    // Source Object For exporting data to SEG-Y
    // *************************************************************************

    protected Segy_Exporter m_exporter = null;

    //
    // method: work
    //
    protected void work(Ensemble ensemble) throws Exception
    {
        // The ensemble is stored first so it is passed on as output even when the checks below
        // stop the export.
        try
        {
            //
            // Remember
            //
            m_inputEnsemble = ensemble;

            //
            // Don't worry about empty ensembles
            //
            if (ensemble.traceCount() < 1)
            {
                // An ensemble with no traces is passed through without creating the exporter or
                // writing anything.
                return;
            }

            //
            // Only operate if processing
            //
            if (SharedData.Type != EnsembleWorker_Sequence.SequenceType.Processing)
            {
                // Outside a processing sequence nothing is exported, so no file is prepared.
                return;
            }

            //
            // Create the exporter if necessary
            //
            if (m_exporter == null)
            {
                //
                // Make sure the widget is loaded
                //
                if (ShotWidget == null)
                {
                    // Builds the widgets if the editor was never shown, because the dictionary
                    // below is read from the table tabs and not from the tree.
                    editorWidget();
                }

                // Writes the widget values into the tree first, so the settings read back below
                // match what the widgets show, and the table rows are saved and re-coloured.
                getParametersFromWidget();

                //
                // Write options
                //
                m_exporter = new Segy_Exporter();
                m_exporter.ExportPolarity = m_parameterTree.bool_get("ExportPolarity", true);
                m_exporter.PolarityOffset = m_parameterTree.int_get("PolarityOffset", 35);
                m_exporter.ExcludeKilledReceivers = m_parameterTree.bool_get("ExcludeKilledReceivers", true);
                m_exporter.ExcludeKilledShots = m_parameterTree.bool_get("ExcludeKilledShots", true);
                m_exporter.ExcludeKilledTraces = m_parameterTree.bool_get("ExcludeKilledTraces", true);

                //
                // Figure out dictionary
                //
                m_exporter.Dictionary = new Segy_Dictionary();

                // Entries are added shot first, then receiver, then trace, in each tab's row
                // order.
                ShotWidget.populateSegyDictionary(m_exporter.Dictionary);
                ReceiverWidget.populateSegyDictionary(m_exporter.Dictionary);
                TraceWidget.populateSegyDictionary(m_exporter.Dictionary);

                //
                // Save
                //
                m_exporter.FileName = m_parameterTree.string_get("OutFile", "");
                // Sample count, interval and file name are read back from the tree just written by
                // getParametersFromWidget; the interval is narrowed to float for the exporter.
                m_exporter.OutputSampleCount = m_parameterTree.int_get("NumSamp", 500);
                m_exporter.OutputDigi = (float)m_parameterTree.double_get("Digi", 4.0);
                // Must run once before the first appendEnsemble; it runs within the same creation
                // block, so it is called only once per exporter.
                m_exporter.prepareFile();
            }

            //
            // Append ensemble
            //
            m_exporter.appendEnsemble(ensemble);

        }   // End try

        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // Any failure, including in prepareFile or appendEnsemble, marks the worker as failed
            // with the exception's message; a failure after m_exporter was set leaves that
            // exporter in place for the next ensemble.
            Success = false;
            Reason = error.getMessage();
        }

    }   // End work

}   // End class EnsembleWorker_ExportSegy_ProjectRequired
