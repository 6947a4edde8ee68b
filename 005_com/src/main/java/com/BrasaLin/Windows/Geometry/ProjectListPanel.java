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
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectListPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {
    protected GenericObjectListener listeners = new GenericObjectListener();
    protected JButton refreshButton;
    protected JButton newButton;
    protected JButton openButton;
    protected TableWidget projectTable;
    protected Table_Abstract projectData = new Table_Memory();
    protected DataTableModel tableModel;
    protected int nameColumn;
    protected int descriptionColumn;
    protected int modifiedColumn;
    protected NewProjectDialog newDialog;
    public String selectedName = "";
    public String selectedDescription = "";
    protected GeometryDialog openDialog = null;
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int position = -1;
        outer: while (true) {
            int key = 34;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int chunkKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 109;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 58;
                            break;
                        case 1:
                            mask = 5;
                            break;
                        case 2:
                            mask = 73;
                            break;
                        case 3:
                            mask = 28;
                            break;
                        case 4:
                            mask = 15;
                            break;
                        case 5:
                            mask = 87;
                            break;
                        default:
                            mask = 127;
                            break;
                    }
                    chars[index] = (char) (current ^ (chunkKey ^ mask));
                    index++;
                }
            }
        }
    }

    public ProjectListPanel(GenericObjectListener.Listener listener) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.listeners.addListener(listener);
            LinearLayoutWidget buttonColumn = this.createVertical(3, null, 0);
            this.refreshButton = buttonColumn.createButton(strings[6], this, 0);
            this.newButton = buttonColumn.createButton(strings[9], this, 0);
            this.openButton = buttonColumn.createButton(strings[1], this, 0);
            buttonColumn.addStretch(11);
            this.projectTable = new TableWidget();
            this.addComponent(this.projectTable, 10);
            this.projectData.setName(strings[4]);
            this.nameColumn = this.projectData.column_append(strings[3], DataType.Text);
            this.descriptionColumn = this.projectData.column_append(strings[11], DataType.Text);
            this.modifiedColumn = this.projectData.column_append(strings[0], DataType.Text);
            this.tableModel = new DataTableModel(this.projectData);
            this.projectTable.getTable().setModel(this.tableModel);
            this.projectTable.getTable().getColumnModel().getColumn(this.nameColumn).setMinWidth(130);
            this.projectTable.getTable().getColumnModel().getColumn(this.descriptionColumn).setMinWidth(60);
            this.projectTable.getTable().getColumnModel().getColumn(this.modifiedColumn).setMinWidth(210);
            this.projectTable.getTable().getSelectionModel().addListSelectionListener(this);
            this.reloadProjects();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void reloadProjects() {
        RefractionContext[] shared = GeometryEditWidget.getSharedArgs();
        try {
            this.projectData.row_clear(true);
            String path = SharedApplicationData.geometryProjectPath();
            ArrayList<String> projectNames = Tools_FileSystem.subdirectories(path, false);
            for (String name : projectNames) {
                String root = path + "" + name;
                String settingsFile = root + "" + strings[5];
                if (shared == null) return;
                if (Tools_FileSystem.exists_file(settingsFile)) {
                    ParameterTree settings = new ParameterTree();
                    settings.read(settingsFile);
                    int row = this.projectData.row_increment();
                    this.projectData.putString(row, this.nameColumn, name);
                    this.projectData.putString(row, this.modifiedColumn, settings.string_get(strings[7], strings[8]));
                    this.projectData.putString(row, this.descriptionColumn, settings.string_get(strings[10], strings[2]));
                }
                if (shared != null) continue;
                break;
            }
            this.tableModel.fireTableDataChanged();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void newProject() {
        try {
            if (this.newDialog == null) {
                this.newDialog = new NewProjectDialog(null);
            }
            this.newDialog.showDialog();
            if (this.newDialog.confirmed) {
                this.selectedName = this.newDialog.projectName;
                this.selectedDescription = Pecos.F;
                this.reloadProjects();
                this.listeners.broadcast(this, null);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void openProject() {
        try {
            if (this.openDialog == null) {
                this.openDialog = new GeometryDialog(null);
            }
            this.openDialog.showDialog();
            if (this.openDialog.accepted) {
                this.selectedName = this.openDialog.geometryName;
                this.selectedDescription = Pecos.E;
                this.reloadProjects();
                this.listeners.broadcast(this, null);
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object value) {
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            if (e.getSource() == this.projectTable.getTable().getSelectionModel()) {
                int row = this.projectTable.getTable().getSelectedRow();
                this.selectedName = this.projectData.getString(row, this.nameColumn);
                this.selectedDescription = this.projectData.getString(row, this.descriptionColumn);
                this.listeners.broadcast(this, null);
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.openButton) {
                this.openProject();
                return;
            }
            if (e.getSource() == this.refreshButton) {
                this.reloadProjects();
                return;
            }
            if (e.getSource() != this.newButton) return;
            this.newProject();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }
}
