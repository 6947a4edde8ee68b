package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TablePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectListPanel
    extends LinearLayoutWidget
    implements ActionListener,GenericObjectListener.Listener,ListSelectionListener
{
    protected GenericObjectListener listeners = new GenericObjectListener();
    protected JButton refreshButton;
    protected JButton newButton;
    protected JButton importButton;
    protected TablePanel projectTable;
    protected Table_Abstract projectData = new Table_Memory();
    protected TableModelAdapter tableModel;
    protected int nameColumn;
    protected int descriptionColumn;
    protected int titleColumn;
    protected NewProjectDialog newProjectDialog;
    public String selectedPath = "";
    public String selectedType = "";
    protected ProjectImportDialog importDialog = null;

    private static final String[] strings;

    static
    {
        // Decode the string table from its two encoded sources.
        String[] decoded = new String[12];
        int count = 0;
        String[] sources = {"",""};
        char[] firstLengths = {'\u000b','\u0005'};
        int[] keys = {77,13};

        for(int pass = 0; pass < sources.length; pass++)
        {
            String source = sources[pass];
            int length = source.length();
            char partLength = firstLengths[pass];
            int index = -1;

            while(true)
            {
                index++;
                char[] chars = source.substring(index,index+partLength).toCharArray();

                for(int pos = 0; pos < chars.length; pos++)
                {
                    int mask;

                    switch(pos % 7)
                    {
                        case 0: mask = 68; break;
                        case 1: mask = 12; break;
                        case 2: mask = 77; break;
                        case 3: mask = 25; break;
                        case 4: mask = 95; break;
                        case 5: mask = 57; break;
                        default: mask = 7; break;
                    }

                    chars[pos] = (char)(chars[pos] ^ (keys[pass] ^ mask));
                }

                decoded[count++] = new String(chars).intern();
                index += partLength;

                if(index >= length) {
                    break;
                }

                partLength = source.charAt(index);
            }
        }

        strings = decoded;
    }


    public ProjectListPanel(GenericObjectListener.Listener fileListener)
    {
        super(LinearLayoutWidget.Direction.Vertical,3,null);

        try
        {
            // Events.
            listeners.addListener(fileListener);
            // Create the panel.
            LinearLayoutWidget v = createVertical(3,null,0);
            // Buttons.
            refreshButton = v.createButton(strings[7],this,0);
            newButton = v.createButton(strings[5],this,0);
            importButton = v.createButton(strings[8],this,0);
            v.addStretch(11);
            // Table.
            projectTable = new TablePanel();
            addComponent(projectTable,10);
            // Table data.
            projectData.setName(strings[9]);
            nameColumn = projectData.column_append(strings[3],DataType.Text);
            descriptionColumn = projectData.column_append(strings[1],DataType.Text);
            titleColumn = projectData.column_append(strings[11],DataType.Text);
            // Model.
            tableModel = new TableModelAdapter(projectData);
            projectTable.getTable().setModel(tableModel);
            projectTable.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
            projectTable.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(60);
            projectTable.getTable().getColumnModel().getColumn(titleColumn).setMinWidth(210);
            // Listeners.
            projectTable.getTable().getSelectionModel().addListSelectionListener(this);
            // Refresh the list of projects.
            refreshProjects();
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void refreshProjects()
    {
        try
        {
            String loadPath;
            // Start fresh.
            projectData.row_clear(true);
            // Get the path to all the geometry projects.
            String basePath = SharedApplicationData.geometryProjectPath();
            // Get the name of each subdirectory.
            ArrayList<String> subdirs = Tools_FileSystem.subdirectories(basePath,false);

            for(String name : subdirs)
            {
                // Get the geometry parameters.
                if(Tools_FileSystem.exists_file(loadPath = basePath+name+strings[4]))
                {
                    ParameterTree p = new ParameterTree();
                    p.read(loadPath);
                    // Add the info to the table.
                    int row = projectData.row_increment();
                    projectData.putString(row,nameColumn,name);
                    projectData.putString(row,titleColumn,p.string_get(strings[0],strings[10]));
                    projectData.putString(row,descriptionColumn,p.string_get(strings[2],strings[6]));
                }
            }
            // Update the table.
            tableModel.fireTableDataChanged();
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void newProject()
    {
        try
        {
            if(newProjectDialog == null) {
                newProjectDialog = new NewProjectDialog(null);
            }

            newProjectDialog.showDialog();

            if(newProjectDialog.confirmed)
            {
                selectedPath = newProjectDialog.projectPath;
                selectedType = Pecos.F;
                refreshProjects();
                listeners.broadcast(this,null);
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void importProject()
    {
        try
        {
            if(importDialog == null) {
                importDialog = new ProjectImportDialog(null);
            }

            importDialog.showDialog();

            if(importDialog.confirmed)
            {
                selectedPath = importDialog.projectPath;
                selectedType = Pecos.E;
                refreshProjects();
                listeners.broadcast(this,null);
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        try
        {
            if(event.getSource() == projectTable.getTable().getSelectionModel())
            {
                int row;
                row = projectTable.getTable().getSelectedRow();
                // Get the selected names.
                selectedPath = projectData.getString(row,nameColumn);
                selectedType = projectData.getString(row,descriptionColumn);
                listeners.broadcast(this,null);
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object sender,Object reason) {
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if(event.getSource() == importButton) {
                importProject();
            }
            else if(event.getSource() == refreshButton) {
                refreshProjects();
            }
            else if(event.getSource() == newButton) {
                newProject();
            }
        }
        catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
