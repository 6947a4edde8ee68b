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

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//------------------------------------------------------------------------------------------------------

public class GeometryListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
  {
  protected GenericObjectListener broadcaster = new GenericObjectListener();

  protected JButton         refreshButton, newButton, copyButton;

  protected TableWidget     tableWidget;
  protected Table_Abstract  table = new Table_Memory();
  protected TableModelAdapter tableModel;
  protected int             folderColumn, dateColumn, descriptionColumn;

  protected NewGeometryDialog newDialog;
  public    String            selectedName = "", selectedType = "";
  protected ImportGeometryDialog copyDialog = null;

  private static final String[] strings;

  // strings are stored encoded and decoded once when the class loads
  static
    {
    String[] decoded = new String[12];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    char chunkLength = '\u000b';
    int offset = -1;
    outer:
    while (true)
      {
      int key = 7;
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      int stage = -1;
      while (true)
        {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int keyValue = key;
        int index = 0;
        while (true)
          {
          if (charCount <= index)
            {
            String value = new String(chars).intern();
            switch (currentStage)
              {
              case 0:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(offset);
                  break;
                  }
                strings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(offset);
                  continue outer;
                  }
                packed = "";
                packedLength = ""
                        .length();
                chunkLength = '\u0016';
                offset = -1;
                break;
              }
            key = 91;
            offset++;
            chunk = packed.substring(offset, offset + chunkLength);
            stage = 0;
            break;
            }
          int mask;
          switch (index % 7)
            {
            case 0:
              mask = 14;
              break;
            case 1:
              mask = 4;
              break;
            case 2:
              mask = 98;
              break;
            case 3:
              mask = 100;
              break;
            case 4:
              mask = 3;
              break;
            case 5:
              mask = 92;
              break;
            default:
              mask = 52;
              break;
            }
          chars[index] = (char) (chars[index] ^ (keyValue ^ mask));
          index++;
          }
        }
      }
    }

  //------------------------------------------------------------------------------------------------------

  public GeometryListWidget( GenericObjectListener.Listener listener )
    {
    super(LinearLayoutWidget.Direction.Vertical,3,null);

    try
      {
      broadcaster.addListener(listener);

      LinearLayoutWidget vert = createVertical(3,null,0);

      refreshButton = vert.createButton(strings[6],this,0);
      newButton     = vert.createButton(strings[1],this,0);
      copyButton    = vert.createButton(strings[11],this,0);

      vert.addStretch(11);

      tableWidget = new TableWidget();
      addComponent(tableWidget,10);

      table.setName(strings[5]);

      folderColumn      = table.column_append(strings[8],DataType.Text);
      dateColumn        = table.column_append(strings[4],DataType.Text);
      descriptionColumn = table.column_append(strings[3],DataType.Text);

      tableModel = new TableModelAdapter(table);

      tableWidget.getTable().setModel(tableModel);

      tableWidget.getTable().getColumnModel().getColumn(folderColumn).setMinWidth(130);
      tableWidget.getTable().getColumnModel().getColumn(dateColumn).setMinWidth(60);
      tableWidget.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(210);

      tableWidget.getTable().getSelectionModel().addListSelectionListener(this);

      refreshList();
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

  //------------------------------------------------------------------------------------------------------

  protected void refreshList()
    {
    RefractionProject [] projects = GeometryEditor.getContext();

    try
      {
      table.row_clear(true);

      String projectsPath = SharedApplicationData.geometryProjectPath();

      ArrayList<String> names = Tools_FileSystem.subdirectories(projectsPath,false);

      for (String folder : names)
        {
        String path = projectsPath + folder;
        String infoFile = path + strings[10];

        if (projects == null)
          return;

        if (Tools_FileSystem.exists_file(infoFile))
          {
          ParameterTree info = new ParameterTree();
          info.read(infoFile);

          int row = table.row_increment();

          table.putString(row,folderColumn,folder);
          table.putString(row,descriptionColumn,info.string_get(strings[0],strings[9]));
          table.putString(row,dateColumn,info.string_get(strings[7],strings[2]));
          }
        }

      tableModel.fireTableDataChanged();
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

  //------------------------------------------------------------------------------------------------------

  protected void newGeometry()
    {
    try
      {
      if (newDialog == null)
        newDialog = new NewGeometryDialog(null);

      newDialog.showDialog();

      if (newDialog.confirmed)
        {
        selectedName = newDialog.projectName;
        selectedType = Pecos.F;
        refreshList();
        broadcaster.broadcast(this,null);
        }
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

  //------------------------------------------------------------------------------------------------------

  protected void copyGeometry()
    {
    try
      {
      if (copyDialog == null)
        copyDialog = new ImportGeometryDialog(null);

      copyDialog.showDialog();

      if (copyDialog.confirmed)
        {
        selectedName = copyDialog.projectName;
        selectedType = Pecos.E;
        refreshList();
        broadcaster.broadcast(this,null);
        }
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

  //------------------------------------------------------------------------------------------------------
  // GenericObjectListener.Listener

  public void handleGenericObjectListener( Object source, Object data ) {}

  //------------------------------------------------------------------------------------------------------
  // ActionListener

  @Override
  public void actionPerformed( ActionEvent e )
    {
    try
      {
      if (e.getSource() == copyButton)
        {
        copyGeometry();
        return;
        }
      if (e.getSource() == refreshButton)
        {
        refreshList();
        return;
        }
      if (e.getSource() == newButton)
        {
        newGeometry();
        return;
        }
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }

  //------------------------------------------------------------------------------------------------------
  // ListSelectionListener

  @Override
  public void valueChanged( ListSelectionEvent e )
    {
    try
      {
      if (e.getSource() == tableWidget.getTable().getSelectionModel())
        {
        int row        = tableWidget.getTable().getSelectedRow();
        selectedName = table.getString(row,folderColumn);
        selectedType = table.getString(row,dateColumn);

        broadcaster.broadcast(this,null);
        }
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }
  }
