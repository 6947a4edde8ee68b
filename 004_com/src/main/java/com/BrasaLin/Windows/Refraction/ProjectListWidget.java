/*
 * Lists projects in a table, one row per subdirectory of the shared project path, filled from a
 * parameter file inside each directory. The constructor builds an in-memory table of fourteen text
 * columns, wraps it in a TableModelAdapter shown by a TablePane, sets minimum column widths and
 * calls reloadProjects once. Callers then read the selection through hasSelectedRow,
 * getSelectedName and getSelectedNames, which map selected row indexes back to the name column of
 * that same table. Column labels, parameter keys and fallback values all come from the static
 * strings array, which the static initializer fills before any instance can exist.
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
import com.BrasaLin.Windows.Shared.TablePane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Both listener interfaces are implemented with empty handlers, so events delivered here have no
 * effect.
 */
public class ProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{

    //-------------------------------------------------------------------------
    //Attributes::Interface
    //-------------------------------------------------------------------------
    protected TablePane table;

    //-------------------------------------------------------------------------
    //Attributes::Implementation
    //-------------------------------------------------------------------------
    protected String captionText;
    protected String tooltipText;
    protected String labelText;
    protected String helpText;

    /**
     * rowTable holds the row data and tableModel only adapts it for the view, so a row index from
     * the view is used directly as a row index into rowTable.
     */
    protected Table_Abstract rowTable;
    protected TableModelAdapter tableModel;

    /**
     * Each of these holds the index returned by column_append and is used both for putString and
     * for the view's column model.
     */
    protected int nameColumn;
    protected int titleColumn;
    protected int kindColumn;
    protected int sourceColumn;
    protected int targetColumn;
    protected int stateColumn;
    protected int countColumn;
    protected int sizeColumn;
    protected int dateColumn;
    protected int versionColumn;
    protected int modeColumn;

    protected int leftColumn;
    protected int rightColumn;
    protected int ownerColumn;

    //-------------------------------------------------------------------------
    //Constructors
    //-------------------------------------------------------------------------
    public ProjectListWidget()
    {
        super(Direction.Vertical, 3, null);
        this.captionText = strings[29];
        this.tooltipText = strings[9];
        this.labelText = strings[11];
        this.helpText = strings[26];
        // Created before the try block so that rowTable is never null, even if building the view
        // fails.
        this.rowTable = new Table_Memory();

        try
        {
            // GUI
            this.table = new TablePane();
            this.addComponent(this.table, 10);

            // Table
            this.rowTable.setName(strings[4]);
            // The append order fixes the column order on screen. The title column is appended
            // second even though it is declared after the name field.
            this.nameColumn = this.rowTable.column_append(strings[37], DataType.Text);
            this.titleColumn = this.rowTable.column_append(strings[13], DataType.Text);
            this.ownerColumn = this.rowTable.column_append(strings[16], DataType.Text);
            this.sourceColumn = this.rowTable.column_append(strings[5], DataType.Text);
            this.targetColumn = this.rowTable.column_append(strings[27], DataType.Text);
            this.stateColumn = this.rowTable.column_append(strings[23], DataType.Text);
            this.countColumn = this.rowTable.column_append(strings[12], DataType.Text);
            this.sizeColumn = this.rowTable.column_append(strings[2], DataType.Text);
            this.dateColumn = this.rowTable.column_append(strings[7], DataType.Text);
            this.versionColumn = this.rowTable.column_append(strings[24], DataType.Text);
            this.kindColumn = this.rowTable.column_append(strings[0], DataType.Text);
            this.modeColumn = this.rowTable.column_append(strings[3], DataType.Text);

            this.leftColumn = this.rowTable.column_append(strings[17], DataType.Text);
            this.rightColumn = this.rowTable.column_append(strings[19], DataType.Text);

            // Table Model
            this.tableModel = new TableModelAdapter(rowTable);
            // Setting the model lets the JTable create its columns from the model by default, so
            // getColumn(index) below lines up with the column_append indexes; the width calls must
            // therefore come after this line. The title column gets no minimum width.
            this.table.getTable().setModel(tableModel);
            this.table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            this.table.getTable().getColumnModel().getColumn(ownerColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(sourceColumn).setMinWidth(210);
            this.table.getTable().getColumnModel().getColumn(targetColumn).setMinWidth(210);
            this.table.getTable().getColumnModel().getColumn(stateColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(countColumn).setMinWidth(80);
            this.table.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(80);
            this.table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(versionColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(kindColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(modeColumn).setMinWidth(100);
            this.table.getTable().getColumnModel().getColumn(leftColumn).setMinWidth(90);
            this.table.getTable().getColumnModel().getColumn(rightColumn).setMinWidth(90);

            // Rows are filled here once; nothing else in this class reloads them.
            this.reloadProjects();
        }
        catch(Exception ex)
        {
            // A failure leaves the widget partly built; the public methods each catch and report
            // their own exceptions.
            ExceptionMonitor.add(ex);
        }
    }


    //-------------------------------------------------------------------------
    //Method(s): Helper
    //-------------------------------------------------------------------------
    protected void reloadProjects()
    {
        // The flag is read once, so the same value governs every pass of the loop below.
        boolean stayPos = RuntimeFlags.FlagSet.isEnabled();

        try
        {
            // Clearing first makes a reload replace the rows instead of adding to them.
            this.rowTable.row_clear(true);

            // For each project directory
            String projectRootPath = SharedApplicationData.staticsProjectPath();
            // Only entry names come back. They are joined to the root by plain concatenation
            // below, so the root must end with a path separator for the joined path to point
            // inside it.
            ArrayList<String> dirs = Tools_FileSystem.subdirectories(projectRootPath, false);
            for(String name : dirs)
            {
                String path = projectRootPath + "" + name;
                // With the flag false, the method returns at the first directory after the rows
                // were cleared, adding no row and not firing the change event.
                if(stayPos == false)
                {
                    return;
                }

                // Entries whose joined path does not exist are skipped rather than shown as empty
                // rows.
                if(Tools_FileSystem.exists_path(path) == false)
                {
                    continue;
                }

                // Strip the name suffix
                if(name.endsWith(strings[36]) == true)
                {
                    // The cut length comes from strings[14], not from the entry tested above, so
                    // the two entries must have the same length for exactly the suffix to be
                    // removed.
                    int index = name.length() - strings[14].length();
                    name = name.substring(0, index);
                }

                // Load parameters
                String filePath = path + "" + strings[33];
                ParameterTree params = new ParameterTree();
                // Each value below uses the second argument of string_get as the fallback when the
                // file lacks that key.
                params.read(filePath);

                // Store project name
                int row = this.rowTable.row_increment();
                this.rowTable.putString(row, nameColumn, name);
                this.rowTable.putString(row, ownerColumn, params.string_get(strings[21], strings[34]));

                this.rowTable.putString(row, sourceColumn, params.string_get(strings[39], strings[18]));
                this.rowTable.putString(row, targetColumn, params.string_get(strings[1], strings[10]));

                this.rowTable.putString(row, stateColumn, params.string_get(strings[32], strings[25]));
                this.rowTable.putString(row, countColumn, params.string_get(strings[20], strings[18]));
                this.rowTable.putString(row, sizeColumn, params.string_get(strings[41], strings[18]));
                this.rowTable.putString(row, dateColumn, params.string_get(strings[38], strings[18]));
                this.rowTable.putString(row, versionColumn, params.string_get(strings[22], strings[18]));
                this.rowTable.putString(row, titleColumn, params.string_get(strings[35], strings[18]));
                this.rowTable.putString(row, kindColumn, params.string_get(strings[28], strings[18]));
                this.rowTable.putString(row, modeColumn, params.string_get(strings[40], strings[31]));

                this.rowTable.putString(row, leftColumn, params.string_get(strings[6], strings[8]));
                this.rowTable.putString(row, rightColumn, params.string_get(strings[15], strings[8]));

                if(stayPos == false)
                {
                    break;
                }
            }

            // Respond to changes
            this.tableModel.fireTableDataChanged();
        }
        catch(Exception ex)
        {
            // Rows already added stay in the table, but the change event is not fired for them.
            ExceptionMonitor.add(ex);
        }
    }


    //-------------------------------------------------------------------------
    //Method(s): Public
    //-------------------------------------------------------------------------
    public boolean hasSelectedRow()
    {
        try
        {
            // JTable returns -1 when nothing is selected. The upper bound also turns a selection
            // beyond the current row count into false.
            int index = this.table.getTable().getSelectedRow();
            if((index < 0) || (index >= this.rowTable.row_count()))
            {
                return false;
            }
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return false;
    }
    public ArrayList<String> getSelectedNames()
    {
        // Read once at entry; when true, the loop returns at the first selected row before adding
        // it, so the list comes back empty.
        boolean stayPos = RuntimeFlags.FlagSet.isStopped();

        try
        {
            ArrayList<String> names = new ArrayList<>();

            // JTable returns an empty array when nothing is selected, so the loop does not run and
            // an empty list is returned.
            int[] selectedRows = this.table.getTable().getSelectedRows();
            if(selectedRows != null)
            {
                for(int i = 0; i < selectedRows.length; i++)
                {
                    int index = selectedRows[i];
                    String name = this.rowTable.getString(index, nameColumn);
                    if(stayPos == true)
                    {
                        return names;
                    }

                    names.add(name);
                    // Each collected name is also printed to standard output.
                    System.out.println(strings[30] + name);
                    if(stayPos == true)
                    {
                        return names;
                    }
                }
            }

            return names;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // On an exception, any names gathered so far are dropped and an empty list is returned.
        return new ArrayList<String>();
    }
    public String getSelectedName()
    {
        try
        {
            // Reusing hasSelectedRow range-checks the index before getString. An empty result
            // means either no selection or a failure.
            if(this.hasSelectedRow() == false)
            {
                return "";
            }
            int index = this.table.getTable().getSelectedRow();
            String name = this.rowTable.getString(index, this.nameColumn);
            return name;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return "";
    }


    @Override
    public void actionPerformed(ActionEvent event)
    {
    }


    public void handleGenericObjectListener(Object source, Object object)
    {
    }
    /**
     * Filled once by the static initializer with 42 entries; the constant indexes used above
     * select labels, parameter keys and fallback values from it.
     */
    private static final String[] strings;

    // Decode the string table
    static
    {
        String[] tempArray = new java.lang.String[42];
        int index = 0;

        String encoded = "";
        int length = encoded.length();
        int i = -1;
        char c = 11;

        // Each chunk is XOR-transformed by a key chosen from its character position modulo 7
        // together with a per-block constant. The character after each chunk gives the length of
        // the next chunk. When the first block runs out, decoding moves to a second block with its
        // own constant, and reaching the end of that block stops the loop.
        decodeLoop:  while(true)
        {
            int magicNumber_1 = 18;
            i++;
            String chunk = encoded.substring(i, i + c);
            int switchPos = -1;

            while(true)
            {
                char[] charArray = chunk.toCharArray();

                for(int y = 0; y < charArray.length; y++)
                {

                    char nextChar = charArray[y];
                    switch(y % 7)
                    {
                        case 0:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x49);
                            break;
                        case 1:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0xE);
                            break;
                        case 2:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x3E);
                            break;
                        case 3:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x61);
                            break;
                        case 4:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x41);
                            break;
                        case 5:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x35);
                            break;
                        default:
                            nextChar = (char)(nextChar ^ magicNumber_1 ^ 0x3A);
                            break;
                    }
                    charArray[y] = nextChar;
                }

                chunk = new String(charArray);
                chunk = chunk.intern();

                // switchPos stays -1 while the first block is read and is set to 0 for the second,
                // which picks the branch that stops decoding at the block's end.
                switch(switchPos)
                {
                    case 0:
                        tempArray[index++] = chunk;
                        i += c;
                        if(i < length)
                        {
                            c = encoded.charAt(i);
                            break;
                        }
                        else
                        {
                            break decodeLoop;
                        }
                    default:
                        tempArray[index++] = chunk;
                        i += c;
                        if(i < length)
                        {
                            c = encoded.charAt(i);
                            continue decodeLoop;
                        }
                        else
                        {
                            // Switch to the second encoded block
                            encoded = "";
                            length = encoded.length();
                            c = 10;
                            i = -1;
                        }
                }

                magicNumber_1 = 44;
                i++;
                chunk = encoded.substring(i, i + c);
                switchPos = 0;
            }

        }

        // The array becomes visible through strings only after every chunk has been stored.
        strings = tempArray;

    }

}
