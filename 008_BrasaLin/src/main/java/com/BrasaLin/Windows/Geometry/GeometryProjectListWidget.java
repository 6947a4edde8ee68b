/*
 * Shows the geometry projects found on disk as a three-column table and lets the user refresh it,
 * create a new project or import one. The list is rebuilt from the subfolders of the shared
 * geometry project path: each folder's index file is read into an in-memory table, which the Swing
 * table shows through an adapter. Selecting a row, or accepting the create or import dialog,
 * stores a name and a source in the public fields and then broadcasts to the registered listeners.
 * The broadcast passes null as data, so those two fields are how the values reach listeners. Each
 * entry point catches its own exceptions and passes them to the exception monitor.
 */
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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeometryProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
  /**
   * Holds the listener given to the constructor; it is notified after every row selection and
   * every accepted dialog.
   */
  protected GenericObjectListener listeners = new GenericObjectListener();
  
  protected JButton refreshButton;
  
  protected JButton createButton;
  
  protected JButton importButton;
  
  protected TableWidget tableWidget;
  
  /**
   * Backing store for the table; refreshList clears and refills it, and valueChanged reads it
   * using the row index that the Swing table reports.
   */
  protected Table_Abstract tableData = new Table_Memory();
  
  protected TableModelAdapter tableModel;
  
  /**
   * Index returned by column_append in the constructor; it is used both for the data table and for
   * the Swing column model when setting minimum widths.
   */
  protected int nameColumn;
  
  protected int dateColumn;
  
  protected int descriptionColumn;
  
  /**
   * Created on the first click of the create button and reused afterwards, so later clicks show
   * the same dialog instance with its field contents.
   */
  protected NewGeometryDialog newDialog;
  
  /**
   * Starts empty rather than null, so listeners can read it before any selection has been made.
   */
  public String selectedName = "";
  
  public String selectedSource = "";
  
  /**
   * Created lazily and reused, in the same way as newDialog.
   */
  protected GeometryDialog importDialog = null;
  
  /**
   * Filled once by the static block below; the constructor and refreshList look entries up by
   * position.
   */
  private static final String[] strings;
  
  // Decodes the string table used by this widget.
  static
  {
    String[] result = new String[12];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    int chunkLength = 11;
    int position = -1;
    outer:
    while (true)
    {
      // Each character is XORed with the current key combined with a mask picked by its position
      // modulo 7, so the masks repeat every seven characters.
      int key = 28;
      position++;
      String chunk = data.substring(position, position + chunkLength);
      int stage = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 108;
              break;
            case 1:
              mask = 108;
              break;
            case 2:
              mask = 89;
              break;
            case 3:
              mask = 21;
              break;
            case 4:
              mask = 57;
              break;
            case 5:
              mask = 114;
              break;
            default:
              mask = 73;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        // Strings are stored in the order they are read, so their array position is the index that
        // the rest of the class uses.
        String decoded = new String(chars).intern();
        result[count++] = decoded;
        position += chunkLength;
        if (stage == 0)
        {
          if (position >= dataLength) {
            break outer;
          }
          // The length of the next chunk is taken from the character that follows the current
          // chunk.
          chunkLength = data.charAt(position);
        }
        else
        {
          if (position < dataLength)
          {
            chunkLength = data.charAt(position);
            continue outer;
          }
          data = "";
          dataLength = "".length();
          chunkLength = 31;
          position = -1;
        }
        key = 1;
        position++;
        chunk = data.substring(position, position + chunkLength);
        stage = 0;
      }
    }
    strings = result;
  }
  
  public GeometryProjectListWidget(GenericObjectListener.Listener listener)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try
    {
      listeners.addListener(listener);
      
      LinearLayoutWidget buttonColumn = createVertical(3, null, 0);
      
      // The three buttons share this widget as their ActionListener, and actionPerformed tells
      // them apart by event source.
      refreshButton = buttonColumn.createButton(strings[6], this, 0);
      createButton = buttonColumn.createButton(strings[8], this, 0);
      importButton = buttonColumn.createButton(strings[10], this, 0);
      buttonColumn.addStretch(11);
      
      tableWidget = new TableWidget();
      addComponent(tableWidget, 10);
      
      tableData.setName(strings[1]);
      // Columns are appended in name, date, description order, and the returned indices are stored
      // rather than assumed.
      nameColumn = this.tableData.column_append(strings[5], DataType.Text);
      dateColumn = this.tableData.column_append(strings[9], DataType.Text);
      descriptionColumn = this.tableData.column_append(strings[7], DataType.Text);
      
      tableModel = new TableModelAdapter(tableData);
      // The model is installed before widths are set, because the table builds its column model
      // from the model it is given.
      tableWidget.getTable().setModel(tableModel);
      tableWidget.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
      tableWidget.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(60);
      tableWidget.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(210);
      // The source check in valueChanged compares against this same selection model.
      tableWidget.getTable().getSelectionModel().addListSelectionListener(this);
      
      // Filled immediately so the table already has content when first shown.
      refreshList();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void refreshList()
  {
    RefractionProject[] handles = FieldEditorPanel.getHandles();
    try
    {
      // Clears old rows first so that repeated refreshes do not duplicate entries.
      tableData.row_clear(true);
      
      String projectPath = SharedApplicationData.geometryProjectPath();
      ArrayList<String> folders = Tools_FileSystem.subdirectories(projectPath, false);
      Iterator<String> iterator = folders.iterator();
      while (iterator.hasNext())
      {
        String folderName = iterator.next();
        
        // The folder name is appended directly to the project path, so the configured path must
        // end with a separator for the index file path to be valid.
        String folderPath = projectPath + "" + folderName;
        
        String indexFile = folderPath + "" + strings[2];
        try
        {
          if (handles != null) {
            return;
          }
          // Folders without an index file are skipped, so only folders holding a project get a
          // row.
          if (Tools_FileSystem.exists_file(indexFile))
          {
            ParameterTree parameters = new ParameterTree();
            parameters.read(indexFile);
            
            int row = tableData.row_increment();
            tableData.putString(row, nameColumn, folderName);
            tableData.putString(row, descriptionColumn, parameters.string_get(strings[0], strings[3]));
            tableData.putString(row, dateColumn, parameters.string_get(strings[4], strings[11]));
          }
        }
        catch (Exception e)
        {
          throw unwrap(e);
        }
        if (handles != null) {
          break;
        }
      }
      // The view is notified once, after all rows are added.
      tableModel.fireTableDataChanged();
    }
    catch (Exception e)
    {
      // An exception from any folder aborts the refresh; rows already added stay in the table, but
      // the change notification is skipped.
      ExceptionMonitor.add(e);
    }
  }
  
  protected void runNewDialog()
  {
    try
    {
      if (newDialog == null) {
        try
        {
          newDialog = new NewGeometryDialog(null);
        }
        catch (Exception e)
        {
          throw unwrap(e);
        }
      }
      // NewGeometryDialog is modal, so this call blocks until the dialog disposes itself.
      newDialog.showDialog();
      if (newDialog.accepted)
      {
        // The list is refreshed before listeners are told, so the new folder is already listed
        // when they react.
        this.selectedName = newDialog.enteredFileName;
        this.selectedSource = Pecos.F;
        refreshList();
        
        listeners.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void runImportDialog()
  {
    try
    {
      if (importDialog == null) {
        try
        {
          importDialog = new GeometryDialog(null);
        }
        catch (Exception e)
        {
          throw unwrap(e);
        }
      }
      importDialog.showDialog();
      if (importDialog.accepted)
      {
        this.selectedName = importDialog.refractionName;
        // Pecos.E marks an imported project, while runNewDialog marks a created one with Pecos.F.
        this.selectedSource = Pecos.E;
        refreshList();
        
        listeners.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Required by the listener interface; events received here are ignored.
   */
  public void handleGenericObjectListener(Object source, Object data) {}
  
  @Override
  public void valueChanged(ListSelectionEvent event)
  {
    try
    {
      if (event.getSource() == tableWidget.getTable().getSelectionModel())
      {
        // When the selection is cleared getSelectedRow returns -1, and any exception getString
        // raises for that row is logged by the catch below.
        int row = tableWidget.getTable().getSelectedRow();
        selectedName = tableData.getString(row, nameColumn);
        selectedSource = tableData.getString(row, dateColumn);
        
        listeners.broadcast(this, null);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Dispatch by event source; clicks from any other component fall through and do nothing.
      if (event.getSource() == importButton) {
        runImportDialog();
      } else if (event.getSource() == refreshButton) {
        refreshList();
      } else if (event.getSource() == createButton) {
        runNewDialog();
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  // Returns the given exception unchanged.
  private static Exception unwrap(Exception e)
  {
    return e;
  }
}
