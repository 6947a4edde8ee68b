/*
 * Modal Swing dialog that lets the user build a list of export column specs, keep them in a
 * comma-separated settings file, and export the trace table into a chosen directory. The public
 * `columns` list is the model. A fixed pool of 25 `ColumnRow` widget groups mirrors it: row i
 * shows columns[i], and rows at or past columns.size() are hidden. Each edit in a row is written
 * back to the matching spec and the file is saved again, so file and model stay in step.
 * `showDialog` fills the table, view and trace-column name lists that the column combos draw from.
 * During export the dialog receives the exporter's progress callbacks as its scanner monitor.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The dialog is its own listener for the file buttons, width fields and all three combos, and it
 * is the monitor handed to TraceTableExporter.
 */
public class TraceTableExportDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor
	{
    /**
     * Destination directory for the export; the constructor sets its starting path from the
     * parameter tree.
     */
    protected FileChooser pathChooser;
    protected JButton openButton;
    protected JButton writeButton;
    protected JButton saveAsButton;
    protected JButton addColumnButton;
    protected JButton exportButton;
    protected JButton closeButton;

    /**
     * Path of the column settings file. It is read-only to the user and changes only through Save
     * As and Open.
     */
    protected JTextField filePathField;

    protected RefractionContext refraction;

    /**
     * Model of the export, handed as-is to TraceTableExporter. populateRows and the handlers index
     * rows by spec position, so it is expected to hold at most as many specs as there are rows.
     */
    public ArrayList<TraceTableExportDialog.ColumnSpec> columns = new ArrayList<TraceTableExportDialog.ColumnSpec>();

    /**
     * Fixed pool of widget rows filled by the constructor; it is never grown or shrunk afterwards.
     */
    protected ArrayList<TraceTableExportDialog.ColumnRow> rows = new ArrayList<TraceTableExportDialog.ColumnRow>();

    /**
     * The three name lists stay null until showDialog fills them; fillColumnCombo picks one by the
     * row's table-combo choice.
     */
    protected ArrayList<String> tableNames;
    protected ArrayList<String> viewNames;
    protected ArrayList<String> traceColumnNames;

    /**
     * One export column: source category, column name, width and data type. Only these four fields
     * are written to or read from the settings file; the remaining flags keep their constructor
     * values.
     */
    public static class ColumnSpec
	    {
        public String table;
        public String column;
        public int width;
        public DataType type;

        public boolean nullable;
        public boolean indexed;
        public boolean unique;
        public boolean primary;
        public int precision;
        public DataType defaultType;
        public boolean ignored;
        public boolean hidden;

        /**
         * Two strings unmasked at class load; the constructor uses them as the default table and
         * column.
         */
        private static final String[] defaultNames;

        /**
         * The text is a run of chunks. The first chunk is 7 chars long, and each later chunk's
         * length is the char just after the previous chunk. With the cursor starting at -1, the
         * first pass reads chars 0 to 6 and moves the cursor to 7. If 7 is still inside the text,
         * char 7 gives the next length, and the next pass starts at 8.
         */
        static
	        {
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            int chunkLength = 7;
            int cursor = -1;

            // chunks follow one another, each preceded by its length
            while (true)
	            {
                ++cursor;
                char[] chars = encoded.substring(cursor, cursor + chunkLength).toCharArray();

                for (int n = 0; n < chars.length; ++n)
	                {
                    int mask;
                    switch (n % 7)
	                    {
                        case 0:
                            mask = 108;
                            break;
                        case 1:
                            mask = 23;
                            break;
                        case 2:
                            mask = 39;
                            break;
                        case 3:
                            mask = 86;
                            break;
                        case 4:
                            mask = 103;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 120;
                            break;
	                    }
                    // XOR with 65 ^ mask, where mask cycles through seven values by position; for
                    // position 0 the key is 65 ^ 108 = 45.
                    chars[n] = (char) (chars[n] ^ (65 ^ mask));
	                }

                decoded[count++] = new String(chars).intern();

                cursor += chunkLength;
                if (cursor >= encoded.length())
                    break;

                chunkLength = encoded.charAt(cursor);
	            }

            defaultNames = decoded;
	        }

        /**
         * A new spec starts as a 73-wide Int column that uses the default table and column names.
         * The add button appends these.
         */
        public ColumnSpec()
    	    {
            table = defaultNames[1];
            column = defaultNames[0];
            width = 73;
            type = DataType.Int;
            nullable = false;
            indexed = false;
            unique = false;
            primary = false;
            defaultType = DataType.Int;
            ignored = false;
            hidden = false;
	        }
	    }

    /**
     * Widgets for one grid line, placed in five columns: remove button, table combo, column combo,
     * width field, type combo.
     */
    protected class ColumnRow
	    {
        public JButton removeButton;
        public ComboStringListWrapper tableCombo;
        public ComboStringListWrapper columnCombo;
        public JTextField widthField;
        public ComboStringListWrapper typeCombo;

        /**
         * captions[0] labels the remove button; captions[1] is passed to the table combo's
         * constructor.
         */
        private static final String[] captions;

        /**
         * Same chunk layout as ColumnSpec's names, with a first chunk length of 6 and keys of 79 ^
         * mask; for position 0 that is 79 ^ 120 = 55.
         */
        static
	        {
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            int chunkLength = 6;
            int cursor = -1;

            // chunks follow one another, each preceded by its length
            while (true)
	            {
                ++cursor;
                char[] chars = encoded.substring(cursor, cursor + chunkLength).toCharArray();

                for (int n = 0; n < chars.length; ++n)
	                {
                    int mask;
                    switch (n % 7)
	                    {
                        case 0:
                            mask = 120;
                            break;
                        case 1:
                            mask = 31;
                            break;
                        case 2:
                            mask = 99;
                            break;
                        case 3:
                            mask = 8;
                            break;
                        case 4:
                            mask = 116;
                            break;
                        case 5:
                            mask = 5;
                            break;
                        default:
                            mask = 92;
                            break;
	                    }
                    chars[n] = (char) (chars[n] ^ (79 ^ mask));
	                }

                decoded[count++] = new String(chars).intern();

                cursor += chunkLength;
                if (cursor >= encoded.length())
                    break;

                chunkLength = encoded.charAt(cursor);
	            }

            captions = decoded;
	        }

        /**
         * Only creates the widgets. The dialog constructor attaches listeners and combo lists.
         */
        protected ColumnRow()
	        {
            removeButton = new JButton(captions[0]);
            tableCombo = new ComboStringListWrapper(captions[1]);
            columnCombo = new ComboStringListWrapper();
            widthField = new JTextField("");
            typeCombo = new ComboStringListWrapper();
	        }

        /**
         * Toggles all five widgets together, so a hidden row leaves no stray control in the grid.
         */
        public void setRowVisible(boolean visible)
	        {
            removeButton.setVisible(visible);
            tableCombo.setVisible(visible);
            columnCombo.setVisible(visible);
            widthField.setVisible(visible);
            typeCombo.setVisible(visible);
	        }
	    }

    /**
     * Builds the layout, restores the settings-file path and destination directory from the
     * parameter tree, creates the 25 rows, then loads the column file. The three buttons created
     * before the try are replaced further down; these first ones keep the fields non-null if the
     * layout code throws before then.
     */
    public TraceTableExportDialog()
	    {
        filePathField = new JTextField("");
        addColumnButton = new JButton(labels[23]);
        closeButton = new JButton(labels[18]);
        exportButton = new JButton(labels[12]);
        try
	        {
            refraction = RefractionContext.singleton();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            pathChooser = new FileChooser(true, false, 0, labels[8], this);
            layout.addComponent(pathChooser, 0);

            // The first horizontal line holds the read-only path field and the write, save-as and
            // open buttons.
            LinearLayoutWidget line = layout.createHorizontal(0, labels[2], 0);
            line.addComponent(filePathField, 10);
            filePathField.setEditable(false);
            writeButton = line.createButton(labels[30], this, 0);
            saveAsButton = line.createButton(labels[4], this, 0);
            openButton = line.createButton(labels[3], this, 0);

            // The default is the home directory plus a fixed suffix. It goes to string_get as the
            // fallback value for the stored path.
            String filePath = SharedApplicationData.singleton().homeDirectory() + labels[16];
            filePath = SharedApplicationData.singleton().getParameterTree().string_get(labels[17], filePath);
            filePathField.setText(filePath);

            String destDirectory = "";
            // The empty string is the fallback for the stored destination directory.
            destDirectory = SharedApplicationData.singleton().getParameterTree().string_get(labels[11], destDirectory);
            pathChooser.setPath(destDirectory);

            line = layout.createHorizontal(3, null, 0);
            // These reassignments replace the buttons made before the try. Only the new ones are
            // laid out and have this dialog as their listener.
            addColumnButton = line.createButton(labels[14], this, 0);
            line.addStretch(10);
            closeButton = line.createButton(labels[29], this, 0);
            exportButton = line.createButton(labels[0], this, 0);

            GridLayoutWidget grid = layout.createGridLayoutWidget(0, "", 0);

            // Offers three types only. Specs map back from these descriptions through
            // DataType.typeFromDescription.
            ArrayList<String> typeNames = new ArrayList<String>();
            typeNames.add(DataType.Int.Description);
            typeNames.add(DataType.Short.Description);
            typeNames.add(DataType.Float.Description);

            // Three source categories. fillColumnCombo matches the first to table names and the
            // second to view names; anything else gets the trace columns.
            ArrayList<String> sourceNames = new ArrayList<String>();
            sourceNames.add(labels[27]);
            sourceNames.add(labels[19]);
            sourceNames.add(labels[6]);

            // The column combo gets three times the horizontal weight of the table, width and type
            // columns; the remove button column gets none.
            int gridRow = 0;
            double tableWeight = 1.0;
            double columnWeight = 3.0;
            double widthWeight = 1.0;
            double typeWeight = 1.0;

            grid.addComponent(new JLabel(" "), gridRow, 0, 0.0, 0.0);
            grid.addComponent(new JLabel(labels[10]), gridRow, 1, 0.0, tableWeight);
            grid.addComponent(new JLabel(labels[5]), gridRow, 2, 0.0, columnWeight);
            grid.addComponent(new JLabel(labels[24]), gridRow, 3, 0.0, widthWeight);
            grid.addComponent(new JLabel(labels[7]), gridRow, 4, 0.0, typeWeight);
            ++gridRow;

            // 25 rows is the most columns the dialog can show.
            for (int i = 0; i < 25; ++i)
	            {
                TraceTableExportDialog.ColumnRow row = new TraceTableExportDialog.ColumnRow();
                rows.add(row);

                grid.addComponent(row.removeButton, gridRow, 0, 0.0, 0.0);
                grid.addComponent(row.tableCombo, gridRow, 1, 0.0, tableWeight);
                grid.addComponent(row.columnCombo, gridRow, 2, 0.0, columnWeight);
                grid.addComponent(row.widthField, gridRow, 3, 0.0, widthWeight);
                grid.addComponent(row.typeCombo, gridRow, 4, 0.0, typeWeight);

                // Every row widget reports to this dialog. The handlers find the row by comparing
                // the event source with each row's widgets by identity.
                row.widthField.addActionListener(this);
                row.removeButton.addActionListener(this);
                row.tableCombo.listener().addListener(this);
                row.columnCombo.listener().addListener(this);
                row.typeCombo.listener().addListener(this);

                // Only the table and type lists are set here. The column combo is filled later,
                // once the name lists are known.
                row.tableCombo.setStringArray(sourceNames);
                row.typeCombo.setStringArray(typeNames);

                ++gridRow;
	            }

            layout.createVertical(3, null, 10);

            Container contentPane = getContentPane();
            contentPane.add(layout, labels[32]);

            // Shrinks fonts by two throughout the whole layout tree.
            Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

            // Application-modal, so setVisible(true) in showDialog blocks until the dialog is
            // hidden or disposed.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            // Keeps the packed width plus 300 pixels and fixes the height at 600.
            setSize(getWidth() + 300, 600);
            setTitle(labels[20]);
            setLocationRelativeTo(null);

            // Runs last, because it fills rows and reads the path field, which both exist only at
            // this point.
            loadColumnsFromFile();
            }

        catch (Exception e)
	        {
            // A failure is reported, and the dialog keeps whatever was built before it.
            ExceptionMonitor.add(e);
	        }
	    }

    // data dialog stuff

    public void showDialog()
	    {
        try
	        {
            refraction = RefractionContext.singleton();

            // If the database check fails, an error message is shown and the dialog is never made
            // visible.
            if (refraction.checkDatabase(labels[33]) == false)
	            {
                JOptionPane.showMessageDialog(null, labels[28], "",
                        JOptionPane.ERROR_MESSAGE);
                return;
	            }

            // The lists must be filled before the combos are refreshed. refreshColumnCombos covers
            // all 25 rows, hidden ones included, and populateRows then sets the selections for the
            // visible rows.
            viewNames = this.getDatabase().queryStringList(labels[15]);
            tableNames = this.getDatabase().queryStringList(labels[26]);
            traceColumnNames = refraction.dataSource().traceTable().columns();
            refreshColumnCombos();
            populateRows();

            this.setVisible(true);
            this.requestFocus();
	        }
        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);
	        }
	    }

    /**
     * Status messages from the exporter are ignored.
     */
    @Override
    public void setMessage(String _message)
	    {
	    }

    /**
     * Progress is only printed to standard output, prefixed by a label.
     */
    @Override
    public void setPercentDone(double _percentDone)
	    {
        try
	        {
            System.out.println(labels[31] + _percentDone);
	        }
        catch (Exception ex)
	        {
            ExceptionMonitor.add(ex);
	        }

	    }

    // methods

    protected DatabaseConnection getDatabase()
	    {
        try
	        {
            // If this fails, the error is reported and null is returned; callers run inside their
            // own try blocks, which catch any later failure.
            return RefractionContext.singleton().database();
	        }
        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);
            return null;
	        }
	    }

    /**
     * Row i is shown only when i < columns.size(); with 3 specs, rows 0–2 are shown and rows 3–24
     * are hidden.
     */
    public void updateRowVisibility()
	    {
        try
	        {
            int numShown = columns.size();

            for (int i = 0; i < rows.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);

                row.setRowVisible(i < numShown);
	            }
	        }

        catch (Exception ex)
	        {
            ExceptionMonitor.add(ex);
	        }
	    }

    protected void refreshColumnCombos()
	    {
        try
	        {
            for (TraceTableExportDialog.ColumnRow row : rows)
	            {
                fillColumnCombo(row.tableCombo, row.columnCombo);
	            }
	        }

        catch (Exception ex)
	        {
            ExceptionMonitor.add(ex);
	        }
	    }

    /**
     * The table combo's selection is compared case-insensitively with the first two source names
     * to pick which name list the column combo shows.
     */
    protected void fillColumnCombo(ComboStringListWrapper tableCombo, ComboStringListWrapper columnCombo)
	    {
        try
	        {
            if (tableCombo.getSelectedString().equalsIgnoreCase(labels[27]))
                columnCombo.setStringArray(tableNames);
            else if (tableCombo.getSelectedString().equalsIgnoreCase(labels[19]))
                columnCombo.setStringArray(viewNames);
            else
                columnCombo.setStringArray(traceColumnNames);
	        }

        catch (Exception e)
	        {
            ExceptionMonitor.add(e);
	        }
	    }

    /**
     * Copies each spec into its row. The table comes first, then the column list is refilled, and
     * only then is the column selected, because the list of valid columns depends on the table
     * choice.
     */
    protected void populateRows()
	    {
        try
	        {
            for (int i = 0; i < columns.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);

                row.tableCombo.setPreferredSelected(columns.get(i).table);
                fillColumnCombo(row.tableCombo, row.columnCombo);
                row.columnCombo.setPreferredSelected(columns.get(i).column);
                row.typeCombo.setPreferredSelected(columns.get(i).type.Description);

                row.widthField.setText(Integer.toString(columns.get(i).width));
	            }

            // Runs after the copy, so rows past the last spec are hidden.
            updateRowVisibility();
	        }
        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);

	        }
	    }

    /**
     * Reverse of populateRows: reads every visible row back into its spec.
     */
    protected void readRowsIntoColumns()
	    {
        try
	        {
            for (int i = 0; i < columns.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);
                TraceTableExportDialog.ColumnSpec spec = columns.get(i);

                spec.table = row.tableCombo.getSelectedString();
                spec.column = row.columnCombo.getSelectedString();
                try
	                {
                    spec.width = Integer.parseInt(row.widthField.getText());
	                }
                catch (Exception ex)
	                {
                    // A width that does not parse is stored as the sentinel -9999.
                    spec.width = -9999;
	                }
                spec.type = DataType.typeFromDescription(row.typeCombo.getSelectedString());
	            }
	        }

        catch (Exception ex)
	        {
            ExceptionMonitor.add(ex);
	        }
	    }

    /**
     * Writes a header line built from the spec count and the field count 4, then one line per spec
     * with table, column, width and type description. loadColumnsFromFile reads this format back
     * by splitting on commas; with 2 specs the file has 3 lines.
     */
    protected void saveColumnsToFile()
	    {
        try
	        {
            BufferedWriter out;

            out = new BufferedWriter(new FileWriter(filePathField.getText()));

            String line = String.format(labels[9], columns.size(), 4);

            out.write(line);
            out.newLine();

            for (int i = 0; i < columns.size(); ++i)
	            {
                TraceTableExportDialog.ColumnSpec spec = columns.get(i);

                line = String.format(labels[13], spec.table, spec.column, spec.width, spec.type.Description);
                out.write(line);
                out.newLine();
	            }

            out.close();
	        }

        catch (Exception e)
	        {
            ExceptionMonitor.add(e);
	        }
	    }

    /**
     * Clears the model first. If the file does not exist, it shows no rows and writes a file with
     * zero specs. Otherwise it reads the count from the header and parses that many lines as
     * table, column, width and type.
     */
    protected void loadColumnsFromFile()
	    {
        try
	        {
            columns.clear();

            if (Tools_FileSystem.exists_file(filePathField.getText()) == false)
	            {
                populateRows();
                saveColumnsToFile();
                return;
	            }

            BufferedReader in;

            in = new BufferedReader(new FileReader(filePathField.getText()));

            // The header's first token is the number of spec lines to read; the second is parsed
            // but not used in the loop.
            String line = in.readLine();
            ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');

            int numColumns = Integer.parseInt(tokens.get(0));
            int numColumnsPerRow = Integer.parseInt(tokens.get(1));

            for (int i = 0; i < numColumns; ++i)
	            {
                line = in.readLine();
                tokens = Tools_Strings.tokenizer_improved(line, ',');

                TraceTableExportDialog.ColumnSpec spec = new TraceTableExportDialog.ColumnSpec();
                spec.table = tokens.get(0);
                spec.column = tokens.get(1);
                spec.width = Integer.parseInt(tokens.get(2));
                spec.type = DataType.typeFromDescription(tokens.get(3));
                columns.add(spec);
	            }

            in.close();
	        }

        catch (Exception e)
	        {
            ExceptionMonitor.add(e);
	        }

        // Runs even after a read failure. The rows and the file are then rebuilt from whatever
        // specs were parsed before the failure.
        try
	        {
            populateRows();

            saveColumnsToFile();
	        }

        catch (Exception e)
	        {
            ExceptionMonitor.add(e);
	        }

	    }

    /**
     * Checks that the destination exists, stores it in the parameter tree and saves the tree, then
     * exports the trace table using the live columns list. It relies on each edit having already
     * updated that list.
     */
    protected void exportTraceTable()
	    {
        try
	        {
            String destDirectory = pathChooser.getPath();

            if (Tools_FileSystem.exists_path(destDirectory) == false)
	            {
                // A missing destination stops the export with an error message; nothing is stored.
                JOptionPane.showMessageDialog(null, labels[1], "", JOptionPane.ERROR_MESSAGE);
                return;
	            }

            SharedApplicationData.singleton().getParameterTree().string_put(labels[21], destDirectory);

            SharedApplicationData.singleton().saveParameterTree();

            TraceTableExporter exporter = new TraceTableExporter(destDirectory, this.columns);

            exporter.export(refraction.dataSource().traceTable(), this);
	        }

        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);
	        }
	    }

    // handlers
    @Override
    public void handleGenericObjectListener(Object instance, Object arguments)
	    {
        // Scans every row for the source. A table change refills the column list and then copies
        // both table and column, since the column selection can change with the new list. A column
        // or type change updates only that field. The file is saved after every event, even one
        // from no row.
        try
	        {
            for (int i = 0; i < rows.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);

                if (instance == row.tableCombo)
	                {
                    fillColumnCombo(row.tableCombo, row.columnCombo);
                    columns.get(i).table = row.tableCombo.getSelectedString();
                    columns.get(i).column = row.columnCombo.getSelectedString();
	                }

                if (instance == row.columnCombo)
                    columns.get(i).column = row.columnCombo.getSelectedString();

                if (instance == row.typeCombo)
                    columns.get(i).type = DataType.typeFromDescription(row.typeCombo.getSelectedString());
	            }

            saveColumnsToFile();
	        }

        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);
	        }
      }

    @Override
    public void actionPerformed(ActionEvent e)
	    {
        try
	        {
            // Actions are told apart by comparing the event source with each known component.
            if (e.getSource() == writeButton)
            	{
                this.saveColumnsToFile();
                return;
            	}

            if (e.getSource() == saveAsButton)
	            {
                String fileName = Tools_Chooser.getSaveFileName(TraceTableExportDialog.labels[25]);

                // A null name means the chooser was cancelled, and nothing changes.
                if (fileName == null)
                    return;

                filePathField.setText(fileName);

                this.saveColumnsToFile();

                // The new path is stored and the parameter tree saved, so the next run starts from
                // this file.
                SharedApplicationData.singleton().getParameterTree().string_put(labels[22], fileName);

                SharedApplicationData.singleton().saveParameterTree();
	            }

            // Loads the chosen file into the model and rows, then stores its path the same way
            // Save As does.
            if (e.getSource() == openButton)
	            {
                String fileName = Tools_Chooser.getFileName();

                if (fileName == null)
                    return;

                filePathField.setText(fileName);

                this.loadColumnsFromFile();

                SharedApplicationData.singleton().getParameterTree().string_put(labels[22], fileName);

                SharedApplicationData.singleton().saveParameterTree();

	            }

            for (int i = 0; i < rows.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);

                if (e.getSource() == row.removeButton)
	                {
                    // Removing a spec shifts later specs up one place. populateRows then redraws
                    // them, and the last used row is hidden. With 4 specs, removing index 1 moves
                    // specs 2 and 3 into rows 1 and 2 and hides row 3.
                    columns.remove(i);

                    this.saveColumnsToFile();
                    this.populateRows();
	                }
	            }

            for (int i = 0; i < rows.size(); ++i)
	            {
                TraceTableExportDialog.ColumnRow row = rows.get(i);

                // A JTextField fires this on Enter. Text that does not parse throws, the outer
                // handler catches it, and the spec keeps its old width.
                if (e.getSource() == row.widthField)
	                {
                    columns.get(i).width = Integer.parseInt(row.widthField.getText());
                    this.saveColumnsToFile();

                    return;
	                }

	            }

            if (e.getSource() == addColumnButton)
	            {
                // Appends a default spec, saves, and redraws so that the next row becomes visible.
                columns.add(new TraceTableExportDialog.ColumnSpec());

                this.saveColumnsToFile();
                this.populateRows();

                return;
	            }

            if (e.getSource() == this.exportButton)
	            {
                // exportTraceTable catches its own failures, so the dialog is disposed whether or
                // not the export succeeded.
                this.exportTraceTable();
                this.dispose();
                return;
	            }

            if (e.getSource() == closeButton)
	            {
                this.dispose();
	            }

	        }

        catch (Exception ex2)
	        {
            ExceptionMonitor.add(ex2);
	        }
	    }

    // declarations

    private static final String[] labels;

    /**
     * Two masked groups are unmasked into one 34-entry array, group 0 first, with k running on
     * across both groups. Each group has its own first chunk length (12 or 6) and group key (99 or
     * 109), and both share one seven-step mask table; for position 0 the key is 99 ^ 72 = 43 in
     * group 0 and 109 ^ 72 = 37 in group 1.
     */
    static
	    {
        String[] decoded = new String[34];
        int k = 0;

        // two encoded groups; within a group chunks follow one another, each preceded by its length
        for (int group = 0; group < 2; ++group)
	        {
            // The group number picks which masked text is walked in this pass.
            String labelText = group == 0 ? "" : "";
            int groupLength = labelText.length();

            int accumulator = group == 0 ? 12 : 6;
            int groupKey = group == 0 ? 99 : 109;

            int cursor = -1;

            do
	            {
                ++cursor;

                char[] chars = labelText.substring(cursor, cursor + accumulator).toCharArray();

                for (int n = 0; n < chars.length; ++n)
	                {
                    int mask;
                    switch (n % 7)
	                    {
                        case 0:
                            mask = 72;
                            break;
                        case 1:
                            mask = 4;
                            break;
                        case 2:
                            mask = 35;
                            break;
                        case 3:
                            mask = 59;
                            break;
                        case 4:
                            mask = 109;
                            break;
                        case 5:
                            mask = 125;
                            break;
                        default:
                            mask = 84;
                            break;
	                    }
                    chars[n] = (char) (chars[n] ^ (groupKey ^ mask));
	                }

                decoded[k++] = new String(chars).intern();

                cursor += accumulator;

                // The group ends once the cursor reaches its length. Otherwise the char at the
                // cursor gives the next chunk's length, and the loop steps past it.
                if (cursor >= groupLength)
                    break;

                accumulator = labelText.charAt(cursor);
	            }
            while (true);
	        }

        labels = decoded;
	    }
	}
