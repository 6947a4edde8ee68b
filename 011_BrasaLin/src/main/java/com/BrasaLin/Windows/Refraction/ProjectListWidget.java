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
import com.BrasaLin.Data.ProjectTableModel;
import com.BrasaLin.Windows.Shared.GridPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
    protected GridPanel grid;
    
    protected String pathKey = STRINGS[32];
    protected String nameKey = STRINGS[12];
    protected String typeKey = STRINGS[23];
    protected String idKey = STRINGS[11];
    
    protected Table_Abstract table = new Table_Memory();
    protected ProjectTableModel tableModel;
    
    protected int nameColumn;
    protected int descriptionColumn;
    protected int sizeColumn;
    protected int pathColumn;
    
    protected int startColumn;
    protected int endColumn;
    protected int widthColumn;
    protected int heightColumn;
    protected int depthColumn;
    
    protected int spacingColumn;
    protected int gridColumn;
    protected int dateColumn;
    protected int timeColumn;
    protected int titleColumn;
    
    private static final String[] STRINGS;
    
    // Decodes the string table.
    static
    {
        String[] decoded = new String[42];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        decode: while (true)
        {
            int key = 41;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true)
                {
                    if (chars.length <= index)
                    {
                        String value = new String(chars).intern();
                        switch (pass)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    continue decode;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        key = 88;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 8;
                            break;
                        case 2:
                            mask = 119;
                            break;
                        case 3:
                            mask = 62;
                            break;
                        case 4:
                            mask = 88;
                            break;
                        case 5:
                            mask = 124;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        STRINGS = decoded;
    }
    
    
    public ProjectListWidget()
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        
        try
        {
            grid = new GridPanel();
            addComponent(grid, 10);
            
            table.setName(STRINGS[35]);
            nameColumn = table.column_append(STRINGS[40], DataType.Text);
            descriptionColumn = table.column_append(STRINGS[5], DataType.Text);
            titleColumn = table.column_append(STRINGS[20], DataType.Text);
            pathColumn = table.column_append(STRINGS[33], DataType.Text);
            startColumn = table.column_append(STRINGS[8], DataType.Text);
            endColumn = table.column_append(STRINGS[29], DataType.Text);
            widthColumn = table.column_append(STRINGS[3], DataType.Text);
            heightColumn = table.column_append(STRINGS[6], DataType.Text);
            depthColumn = table.column_append(STRINGS[36], DataType.Text);
            spacingColumn = table.column_append(STRINGS[25], DataType.Text);
            sizeColumn = table.column_append(STRINGS[14], DataType.Text);
            gridColumn = table.column_append(STRINGS[34], DataType.Text);
            dateColumn = table.column_append(STRINGS[41], DataType.Text);
            timeColumn = table.column_append(STRINGS[9], DataType.Text);

            tableModel = new ProjectTableModel(table);
            grid.getTable().setModel(tableModel);

            grid.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            grid.getTable().getColumnModel().getColumn(titleColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(pathColumn).setMinWidth(210);
            grid.getTable().getColumnModel().getColumn(startColumn).setMinWidth(210);
            grid.getTable().getColumnModel().getColumn(endColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(widthColumn).setMinWidth(80);
            grid.getTable().getColumnModel().getColumn(heightColumn).setMinWidth(80);
            grid.getTable().getColumnModel().getColumn(depthColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(spacingColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(sizeColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(gridColumn).setMinWidth(100);
            grid.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(90);
            grid.getTable().getColumnModel().getColumn(timeColumn).setMinWidth(90);
            

            reloadItems();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    protected void reloadItems()
    {
        String[] kindNames = SourceSelector.SourceKind.names();
        
        try
        {
            table.row_clear(true);
            
            String projectPath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> subdirectories = Tools_FileSystem.subdirectories(projectPath, false);
            
            for (String subdirectory: subdirectories)
            {
                String directoryPath = projectPath + "" + subdirectory;
                
                try
                {
                    if (kindNames == null) return;
                    
                    if (!Tools_FileSystem.exists_path(directoryPath)) continue;
                    
                    String projectName = subdirectory;
                    
                    if (subdirectory.endsWith(STRINGS[28]))
                    {
                        int length = subdirectory.length() - STRINGS[38].length();
                        projectName = subdirectory.substring(0, length);
                        if (kindNames == null) projectName = subdirectory;
                    }
                    
                    String filePath = directoryPath + STRINGS[17];
                    
                    ParameterTree tree = new ParameterTree();
                    tree.read(filePath);

                    int row = table.row_increment();
                    table.putString(row, nameColumn, projectName);
                    table.putString(row, titleColumn, tree.string_get(STRINGS[1], STRINGS[37]));
                    table.putString(row, pathColumn, tree.string_get(STRINGS[4], STRINGS[7]));
                    table.putString(row, startColumn, tree.string_get(STRINGS[16], STRINGS[19]));
                    
                    table.putString(row, endColumn, tree.string_get(STRINGS[18], STRINGS[0]));
                    table.putString(row, widthColumn, tree.string_get(STRINGS[26], STRINGS[7]));
                    table.putString(row, heightColumn, tree.string_get(STRINGS[39], STRINGS[7]));
                    table.putString(row, depthColumn, tree.string_get(STRINGS[30], STRINGS[7]));
                    table.putString(row, spacingColumn, tree.string_get(STRINGS[15], STRINGS[7]));
                    
                    table.putString(row, descriptionColumn, tree.string_get(STRINGS[24], STRINGS[7]));
                    table.putString(row, sizeColumn, tree.string_get(STRINGS[21], STRINGS[7]));
                    table.putString(row, gridColumn, tree.string_get(STRINGS[2], STRINGS[10]));
                    table.putString(row, dateColumn, tree.string_get(STRINGS[13], STRINGS[22]));
                    table.putString(row, timeColumn, tree.string_get(STRINGS[27], STRINGS[22]));
                }
                catch (Exception ex) { throw ex; }
                if (kindNames == null) break;
            }

            tableModel.fireTableDataChanged();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    public boolean hasSelection()
    {
        try
        {
            int selectedRow = grid.getTable().getSelectedRow();
            
            try
            {
                if (selectedRow < 0 || selectedRow >= table.row_count()) return false;

                return true;
            }
            catch (Exception ex) { throw ex; }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        
        return false;
    }
    
    
    public ArrayList<String> getSelectedNames()
    {
        String[] kindNames = SourceSelector.SourceKind.names();
        
        try
        {
            ArrayList<String> names = new ArrayList();
            
            int[] selectedRows = grid.getTable().getSelectedRows();
            if (selectedRows == null) return names;
            
            for (int index = 0; index < selectedRows.length; index++)
            {
                String name = table.getString(selectedRows[index], nameColumn);
                if (kindNames == null) return names;
                names.add(name);
            
                System.out.println(STRINGS[31] + name);
                if (kindNames == null) return names;
            }
            
            return names;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        
        return new ArrayList();
    }
    
    
    public String getSelectedName()
    {
        try
        {
            if (!hasSelection()) return "";
            
            int selectedRow = grid.getTable().getSelectedRow();
            String name = table.getString(selectedRow, nameColumn);
            return name;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        
        return "";
    }


    @Override
    public void actionPerformed(ActionEvent ev)
    {
        
    }


    @Override
    public void handleGenericObjectListener(Object source, Object info) {}
}
