/*
 * Shows the projects found on disk as rows of an editable Swing table and reports which of them
 * the user has selected. At class load, a static initializer fills a label array, and every fixed
 * text in the class is then taken from it by index. The constructor builds an in-memory table with
 * fourteen text columns, wraps it in a TableModelAdapter for the view, sets minimum column widths
 * and then calls reloadProjects. reloadProjects clears the table, adds one row per project
 * subdirectory from that project's parameter file, and then notifies the view. The selection
 * getters turn the view's selected rows into values from the name column.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.EditableTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 ******************************************************************************
 ** Provides project table widget.
 ******************************************************************************
 */
public class ProjectTablePanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    /* declarations */
    protected EditableTable projectTable;
    /**
     * Set from the label array in the constructor.
     */
    protected String titleText;
    protected String headerText;
    protected String suffix;
    protected String hint;

    /**
     * Backing store for the view, which sees it only through tableModel, so the view shows edits
     * to its rows only after fireTableDataChanged.
     */
    protected Table_Abstract table;
    protected TableModelAdapter tableModel;

    /**
     * Each index is the value column_append returned, so it follows the append order in the
     * constructor rather than this declaration order. It is used both for the memory table and for
     * the Swing column model.
     */
    protected int nameColumn;
    protected int sourceColumn;
    protected int countColumn;
    protected int depthColumn;
    protected int minOffsetColumn;
    protected int speedColumn;
    protected int xColumn;
    protected int yColumn;
    protected int zColumn;
    protected int extraColumn;
    protected int shotColumn;
    protected int lengthColumn;
    protected int widthColumn;
    protected int ratioColumn;

    /**
     * Filled once by the static initializer below and read only by fixed index afterwards.
     */
    private static final String[] labels;

    static {
        /* decode the string table from two blocks of length-prefixed segments */
        String[] decoded = new String[42];
        // Number of entries stored so far; the next entry goes in this slot.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first segment only; each later length is read from the data itself.
        int segmentLength = 6;
        // Starts at -1 because the loop increments before reading, so the first segment begins at
        // index 0. After a segment, position rests on the length character, and the next increment
        // steps past it.
        int position = -1;
        int seed = 120;
        boolean lastBlock = false;
        while (true) {
            position++;
            // Copies the current segment so its characters can be rewritten in place.
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // Picks a mask from a cycle of seven by the character's index within the segment.
                // So the mask pattern restarts at every segment, not at every block.
                switch (i % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 123;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 47;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                // Each character is XORed with seed ^ mask; because XOR is its own inverse,
                // applying the same step again restores the input.
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
            }
            // Entries are stored in the order they are produced. Decoded has 42 slots, so the two
            // blocks together must give at most 42 segments, or this store goes past the end.
            decoded[count++] = new String(chars).intern();
            // If data remains, the character at position gives the next segment's length as its
            // char code, and the loop goes on in the same block.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // The loop ends only after the second block runs out.
            if (lastBlock) {
                break;
            }
            // Switches to the second block, which has its own first segment length and seed and
            // starts again at -1.
            data = "";
            dataLength = data.length();
            segmentLength = 14;
            position = -1;
            seed = 12;
            lastBlock = true;
        }
        labels = decoded;
    }

    /**
     ***************************************************************************
     ** Default constructor.
     **
     ***************************************************************************
     */
    public ProjectTablePanel() {
        // Lays the panel out vertically; the other two arguments go straight to
        // LinearLayoutWidget.
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        this.titleText = labels[21];
        this.headerText = labels[34];
        this.suffix = labels[5];
        this.hint = labels[39];

        // Created outside the try, so reloadProjects and the getters always have a table, even if
        // building the view fails.
        this.table = new Table_Memory();

        // Any failure below goes to ExceptionMonitor and is not rethrown. The fields already set
        // stay as they are, and later fields stay null.
        try {
            this.projectTable = new EditableTable();

            /* add table */
            this.addComponent(this.projectTable, 10);

            this.table.setName(labels[24]);

            /* columns */
            this.nameColumn = this.table.column_append(labels[29], DataType.Text);
            this.sourceColumn = this.table.column_append(labels[37], DataType.Text);
            this.ratioColumn = this.table.column_append(labels[26], DataType.Text);
            this.depthColumn = this.table.column_append(labels[28], DataType.Text);
            this.minOffsetColumn = this.table.column_append(labels[17], DataType.Text);
            this.speedColumn = this.table.column_append(labels[27], DataType.Text);
            this.xColumn = this.table.column_append(labels[15], DataType.Text);
            this.yColumn = this.table.column_append(labels[32], DataType.Text);
            this.zColumn = this.table.column_append(labels[14], DataType.Text);
            this.extraColumn = this.table.column_append(labels[36], DataType.Text);
            this.countColumn = this.table.column_append(labels[8], DataType.Text);
            this.shotColumn = this.table.column_append(labels[19], DataType.Text);
            this.lengthColumn = this.table.column_append(labels[10], DataType.Text);
            this.widthColumn = this.table.column_append(labels[13], DataType.Text);

            /* user table */
            this.tableModel = new TableModelAdapter(this.table);

            /* assign model */
            this.projectTable.getTable().setModel(this.tableModel);

            /* sizes */
            this.projectTable.getTable().getColumnModel().getColumn(this.nameColumn).setMinWidth(130);
            this.projectTable.getTable().getColumnModel().getColumn(this.ratioColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.depthColumn).setMinWidth(210);
            this.projectTable.getTable().getColumnModel().getColumn(this.minOffsetColumn).setMinWidth(210);
            this.projectTable.getTable().getColumnModel().getColumn(this.speedColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.xColumn).setMinWidth(80);
            this.projectTable.getTable().getColumnModel().getColumn(this.yColumn).setMinWidth(80);
            this.projectTable.getTable().getColumnModel().getColumn(this.zColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.extraColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.countColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.shotColumn).setMinWidth(100);
            this.projectTable.getTable().getColumnModel().getColumn(this.lengthColumn).setMinWidth(90);
            this.projectTable.getTable().getColumnModel().getColumn(this.widthColumn).setMinWidth(90);

            /* reload */
            this.reloadProjects();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     ***************************************************************************
     ** Reloads projects from file system.
     **
     ***************************************************************************
     */
    protected void reloadProjects() {
        try {
            // Clearing first lets a repeated reload rebuild the rows instead of adding duplicates.
            this.table.row_clear(true);

            //get folders
            String path = SharedApplicationData.staticsProjectPath();
            ArrayList<String> projects = Tools_FileSystem.subdirectories(path, false);
            for (String name : projects) {

                //get directory
                String dir = path + "" + name;
                // A name whose path does not exist produces no row.
                if (!Tools_FileSystem.exists_path(dir)) {
                    continue;
                }

                //trim suffix
                String projectName = name;
                // The suffix is tested with labels[0], but the number of characters removed is
                // labels[1].length(). For example, a 12-character name and a 4-character labels[1]
                // give the first 8 characters as projectName.
                if (name.endsWith(labels[0])) {
                    int length = name.length();
                    length -= labels[1].length();
                    projectName = name.substring(0, length);
                }

                //get parameter file
                String parameterFile = dir + "" + labels[18];
                ParameterTree parameters = new ParameterTree();
                // If reading throws, the catch below ends the whole reload. Rows added earlier
                // stay in the table, but fireTableDataChanged is skipped.
                parameters.read(parameterFile);

                //parameters
                int row = this.table.row_increment();
                this.table.putString(row, this.nameColumn, projectName);

                //parameters
                this.table.putString(row, this.ratioColumn, parameters.string_get(labels[30], labels[2]));
                this.table.putString(row, this.depthColumn, parameters.string_get(labels[25], labels[9]));
                this.table.putString(row, this.minOffsetColumn, parameters.string_get(labels[40], labels[16]));
                this.table.putString(row, this.speedColumn, parameters.string_get(labels[11], labels[6]));
                this.table.putString(row, this.xColumn, parameters.string_get(labels[38], labels[9]));
                this.table.putString(row, this.yColumn, parameters.string_get(labels[12], labels[9]));
                this.table.putString(row, this.zColumn, parameters.string_get(labels[3], labels[9]));
                this.table.putString(row, this.extraColumn, parameters.string_get(labels[41], labels[9]));
                // The source column is filled late even though it was appended second; only the
                // column index decides where a value lands.
                this.table.putString(row, this.sourceColumn, parameters.string_get(labels[35], labels[9]));
                this.table.putString(row, this.countColumn, parameters.string_get(labels[22], labels[9]));
                this.table.putString(row, this.shotColumn, parameters.string_get(labels[20], labels[7]));
                this.table.putString(row, this.lengthColumn, parameters.string_get(labels[4], labels[31]));
                this.table.putString(row, this.widthColumn, parameters.string_get(labels[23], labels[31]));
            }

            /* update model */
            this.tableModel.fireTableDataChanged();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     ***************************************************************************
     ** Determines whether a project is selected.
     **
     ** @return True if a project is selected.
     **
     ***************************************************************************
     */
    public boolean hasSelectedProject() {
        try {
            // JTable gives -1 when no row is selected. The upper check also rejects a selection
            // index that is beyond the memory table's row count.
            int row = this.projectTable.getTable().getSelectedRow();
            if (row < 0 || row >= this.table.row_count()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Reached only after an exception, so an error counts as no selection.
        return false;
    }

    /**
     ***************************************************************************
     ** Outputs selected projects.
     **
     ** @return All selected project names.
     **
     ***************************************************************************
     */
    public ArrayList<String> getSelectedProjects() {
        try {
            ArrayList<String> names = new ArrayList<String>();
            // JTable gives an empty array when nothing is selected; the null test is an extra
            // guard.
            int[] rows = this.projectTable.getTable().getSelectedRows();
            if (rows != null) {
                for (int i = 0; i < rows.length; i++) {
                    // Each selected view index is used directly as a row of the memory table.
                    String name = this.table.getString(rows[i], this.nameColumn);
                    names.add(name);
                    // Writes each selected name to standard output, prefixed with labels[33].
                    System.out.println(labels[33] + name);
                }
            }
            return names;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Reached only after an exception; the caller gets an empty list, as if nothing were
        // selected.
        return new ArrayList<String>();
    }

    /**
     ***************************************************************************
     ** Outputs selected project name.
     **
     ** @return Project name, or empty.
     **
     ***************************************************************************
     */
    public String getSelectedProject() {
        try {
            // Going through hasSelectedProject first means getString below gets a row that passed
            // the bounds check.
            if (!this.hasSelectedProject()) {
                return "";
            }
            // Reads the selection again, because hasSelectedProject returns only a boolean.
            int row = this.projectTable.getTable().getSelectedRow();
            String name = this.table.getString(row, this.nameColumn);
            return name;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // After an error, callers get the same empty string as for no selection.
        return "";
    }

    /**
     ***************************************************************************
     ** Callback for action events.
     **
     ** @param event Action event.
     **
     ***************************************************************************
     */
    @Override
    public void actionPerformed(ActionEvent event) {
    }

    /**
     ***************************************************************************
     ** Callback for generic events.
     **
     ** @param name Name.
     **  
     ** @param object User object.
     **
     ***************************************************************************
     */
    @Override
    public void handleGenericObjectListener(Object name, Object object) {
    }

}
