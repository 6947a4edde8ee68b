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
import com.BrasaLin.Windows.Shared.EditableTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {
  protected GenericObjectListener listeners = new GenericObjectListener();
  protected JButton refreshButton;
  protected JButton addButton;
  protected JButton editButton;
  protected EditableTable table;
  protected Table_Abstract projectTable = new Table_Memory();
  protected TableModelAdapter tableModel;
  protected int nameColumn;
  protected int descriptionColumn;
  protected int dateColumn;
  protected NewProjectDialog newProjectDialog;
  public String selectedName = "";
  public String selectedType = "";
  protected EditProjectDialog editProjectDialog = null;

  private static final String[] STRINGS;

  // Decodes the packed string table used by this widget.
  static {
    String[] decoded = new String[12];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0005';
    int offset = -1;
    outer: while (true) {
      int key = 78;
      offset++;
      String chunk = packed.substring(offset,offset + chunkLength);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 42;
              break;
            case 1:
              mask = 75;
              break;
            case 2:
              mask = 18;
              break;
            case 3:
              mask = 13;
              break;
            case 4:
              mask = 57;
              break;
            case 5:
              mask = 42;
              break;
            default:
              mask = 79;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (stage) {
          case 0:
            decoded[count++] = value;
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              break;
            }
            STRINGS = decoded;
            break outer;
          default:
            decoded[count++] = value;
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0006';
            offset = -1;
            break;
        }
        key = 33;
        offset++;
        chunk = packed.substring(offset,offset + chunkLength);
        stage = 0;
      }
    }
  }

  public ProjectListWidget(GenericObjectListener.Listener listener) {
    super(LinearLayoutWidget.Direction.Vertical,3,null);
    try {
      this.listeners.addListener(listener);
      LinearLayoutWidget horiz = this.createVertical(3,null,0);
      {
        refreshButton = horiz.createButton(STRINGS[9],this,0);
        addButton = horiz.createButton(STRINGS[11],this,0);
        editButton = horiz.createButton(STRINGS[4],this,0);
        horiz.addStretch(11);
      }
      table = new EditableTable();
      this.addComponent(table,10);
      {
        projectTable.setName(STRINGS[1]);
        nameColumn = projectTable.column_append(STRINGS[3],DataType.Text);
        descriptionColumn = projectTable.column_append(STRINGS[10],DataType.Text);
        dateColumn = projectTable.column_append(STRINGS[8],DataType.Text);
        tableModel = new TableModelAdapter(projectTable);
        table.getTable().setModel(tableModel);
        table.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
        table.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(60);
        table.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(210);
        table.getTable().getSelectionModel().addListSelectionListener(this);
      }
      this.loadProjects();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  protected void loadProjects() {
    try {
      this.projectTable.row_clear(true);
      String rootPath = SharedApplicationData.geometryProjectPath();
      ArrayList<String> subdirectories = Tools_FileSystem.subdirectories(rootPath,false);
      Iterator<String> iterator = subdirectories.iterator();
      while (iterator.hasNext()) {
        String subdirectoryName = iterator.next();
        String subdirectoryPath = rootPath + "" + subdirectoryName;
        String parametersPath = subdirectoryPath + "" + STRINGS[2];
        if (Tools_FileSystem.exists_file(parametersPath)) {
          ParameterTree tree = new ParameterTree();
          tree.read(parametersPath);
          int newRow = this.projectTable.row_increment();
          this.projectTable.putString(newRow,this.nameColumn,subdirectoryName);
          this.projectTable.putString(newRow,this.dateColumn,tree.string_get(STRINGS[5],STRINGS[6]));
          this.projectTable.putString(newRow,this.descriptionColumn,tree.string_get(STRINGS[7],STRINGS[0]));
        }
      }
      this.tableModel.fireTableDataChanged();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  protected void createProject() {
    try {
      if (this.newProjectDialog == null) {
        this.newProjectDialog = new NewProjectDialog(null);
      }
      this.newProjectDialog.confirmed = false;
      this.newProjectDialog.showDialog();
      if (this.newProjectDialog.confirmed) {
        this.selectedName = this.newProjectDialog.projectPath;
        this.selectedType = Pecos.F;
        this.loadProjects();
        this.listeners.broadcast(this,null);
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  protected void editProject() {
    try {
      if (this.editProjectDialog == null) {
        this.editProjectDialog = new EditProjectDialog(null);
      }
      this.editProjectDialog.confirmed = false;
      this.editProjectDialog.showDialog();
      if (this.editProjectDialog.confirmed) {
        this.selectedName = this.editProjectDialog.projectPath;
        this.selectedType = Pecos.E;
        this.loadProjects();
        this.listeners.broadcast(this,null);
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }



  @Override
  public void valueChanged(ListSelectionEvent event) {
    try {
      if (event.getSource() == this.table.getTable().getSelectionModel()) {
        int selectedRow = this.table.getTable().getSelectedRow();
        this.selectedName = this.projectTable.getString(selectedRow,this.nameColumn);
        this.selectedType = this.projectTable.getString(selectedRow,this.descriptionColumn);
        this.listeners.broadcast(this,null);
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      if (event.getSource() == this.editButton) {
        this.editProject();
      } else if (event.getSource() == this.refreshButton) {
        this.loadProjects();
      } else if (event.getSource() == this.addButton) {
        this.createProject();
      } else {
        return;
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  @Override
  public void handleGenericObjectListener(Object source, Object object) {
  }
}
