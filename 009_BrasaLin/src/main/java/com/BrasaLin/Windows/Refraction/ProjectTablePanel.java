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
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ProjectTablePanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    public ProjectTablePanel()
    {
        super(Direction.Vertical, 3, null);

        headerName = strings[4];
        sectionName = strings[13];
        resultName = strings[17];
        keyName = strings[5];
        rowTable = new Table_Memory();

        try
        {
            projectTable = new RefractionChartPanel();
            addComponent(projectTable, 10);

            rowTable.setName(strings[27]);

            nameColumn = rowTable.column_append(strings[19], DataType.Text);
            statusColumn = rowTable.column_append(strings[25], DataType.Text);
            sizeColumn = rowTable.column_append(strings[39], DataType.Text);
            speedColumn = rowTable.column_append(strings[29], DataType.Text);
            depthColumn = rowTable.column_append(strings[1], DataType.Text);
            frequencyColumn = rowTable.column_append(strings[30], DataType.Text);
            offsetColumn = rowTable.column_append(strings[2], DataType.Text);
            gainColumn = rowTable.column_append(strings[9], DataType.Text);
            filterColumn = rowTable.column_append(strings[26], DataType.Text);
            windowColumn = rowTable.column_append(strings[34], DataType.Text);
            noteColumn = rowTable.column_append(strings[40], DataType.Text);
            modeColumn = rowTable.column_append(strings[38], DataType.Text);
            startColumn = rowTable.column_append(strings[20], DataType.Text);
            endColumn = rowTable.column_append(strings[21], DataType.Text);

            tableModel = new TableModelAdapter(rowTable);
            projectTable.getTable().setModel(tableModel);

            projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            projectTable.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(speedColumn).setMinWidth(210);
            projectTable.getTable().getColumnModel().getColumn(depthColumn).setMinWidth(210);
            projectTable.getTable().getColumnModel().getColumn(frequencyColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(offsetColumn).setMinWidth(80);
            projectTable.getTable().getColumnModel().getColumn(gainColumn).setMinWidth(80);
            projectTable.getTable().getColumnModel().getColumn(filterColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(windowColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(noteColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(modeColumn).setMinWidth(100);
            projectTable.getTable().getColumnModel().getColumn(startColumn).setMinWidth(90);
            projectTable.getTable().getColumnModel().getColumn(endColumn).setMinWidth(90);

            loadProjects();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    protected RefractionChartPanel projectTable;
    protected String headerName;
    protected String sectionName;
    protected String resultName;
    protected String keyName;
    protected Table_Abstract rowTable;
    protected TableModelAdapter tableModel;
    protected int nameColumn;
    protected int statusColumn;
    protected int noteColumn;
    protected int speedColumn;
    protected int depthColumn;
    protected int frequencyColumn;
    protected int offsetColumn;
    protected int gainColumn;
    protected int filterColumn;
    protected int windowColumn;
    protected int modeColumn;
    protected int startColumn;
    protected int endColumn;
    protected int sizeColumn;

    public void handleGenericObjectListener(Object source, Object argument)
    {
    }

    protected void loadProjects()
    {
        int[] flags = FlowGuard.ConfigUtils.getFlags();
        try
        {
            rowTable.row_clear(true);

            String basePath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> projs = Tools_FileSystem.subdirectories(basePath, false);
            for (String projFileName : projs)
            {
                if (flags != null) return;
                String projPath = basePath + "" + projFileName;

                if (Tools_FileSystem.exists_path(projPath) == false) continue;

                String projName;
                if (projFileName.endsWith(strings[33]))
                {
                    int len = projFileName.length() - strings[37].length();
                    projName = projFileName.substring(0, len);
                    if (flags != null) projName = projFileName;
                }
                else projName = projFileName;

                String parameterPath = projPath + "" + strings[16];
                ParameterTree parms = new ParameterTree();
                parms.read(parameterPath);

                int row = rowTable.row_increment();
                rowTable.putString(row, nameColumn, projName);
                rowTable.putString(row, sizeColumn, parms.string_get(strings[8], strings[7]));
                rowTable.putString(row, speedColumn, parms.string_get(strings[10], strings[15]));
                rowTable.putString(row, depthColumn, parms.string_get(strings[35], strings[11]));
                rowTable.putString(row, frequencyColumn, parms.string_get(strings[0], strings[3]));
                rowTable.putString(row, offsetColumn, parms.string_get(strings[31], strings[15]));
                rowTable.putString(row, gainColumn, parms.string_get(strings[41], strings[15]));
                rowTable.putString(row, filterColumn, parms.string_get(strings[24], strings[15]));
                rowTable.putString(row, windowColumn, parms.string_get(strings[6], strings[15]));
                rowTable.putString(row, statusColumn, parms.string_get(strings[18], strings[15]));
                rowTable.putString(row, noteColumn, parms.string_get(strings[32], strings[15]));
                rowTable.putString(row, modeColumn, parms.string_get(strings[14], strings[36]));
                rowTable.putString(row, startColumn, parms.string_get(strings[12], strings[23]));
                rowTable.putString(row, endColumn, parms.string_get(strings[28], strings[23]));
                if (flags != null) break;
            }

            tableModel.fireTableDataChanged();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public boolean hasSelection()
    {
        try
        {
            int row = projectTable.getTable().getSelectedRow();
            if (row >= 0 && row < rowTable.row_count()) return true;
            else return false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public ArrayList<String> getSelectedNames()
    {
        int[] flags = FlowGuard.ConfigUtils.getFlags();
        try
        {
            ArrayList<String> result = new ArrayList<String>();
            int[] rows = projectTable.getTable().getSelectedRows();
            if (rows != null)
            {
                for (int i = 0; i < rows.length; i++)
                {
                    String name = rowTable.getString(rows[i], this.nameColumn);
                    if (flags != null) break;
                    result.add(name);
                    System.out.println(strings[22] + name);
                    if (flags != null) break;
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return new ArrayList<String>();
        }
    }

    public String getSelectedName()
    {
        try
        {
            if (hasSelection() == false) return "";
            else
            {
                int row = projectTable.getTable().getSelectedRow();
                String name = rowTable.getString(row, nameColumn);
                return name;
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return ""; }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    static
    {
        // Decodes the string table from two blocks of length-prefixed chunks.
        final char[] chars = {96, 52, 70, 75, 71, 6, 104};
        final int charsLength = 7;
        final String[] blocks = {"", ""};
        final char[] firstLengths = {'\u000e', '\u000b'};
        final int[] keys = {99, 39};
        String[] decoded = new String[42];
        int count = 0;
        char[] temp;

        for (int x = 0; x < blocks.length; x++)
        {
            String block = blocks[x];
            int chunkLength = firstLengths[x];
            int pos = 0;
            while (true)
            {
                temp = block.substring(pos, pos + chunkLength).toCharArray();

                for (int y = 0; y < temp.length; y++)
                    temp[y] = (char)(temp[y]^(keys[x]^chars[y % charsLength]));

                decoded[count++] = (new String(temp)).intern();
                pos += chunkLength;
                if (pos >= block.length()) break;
                chunkLength = block.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
    }
    private static final String[] strings;
}
