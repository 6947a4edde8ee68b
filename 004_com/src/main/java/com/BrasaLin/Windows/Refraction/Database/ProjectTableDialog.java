package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ProjectTableDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  public ProjectTableDialog()
  {
    try
    {
      project = RefractionContext.getCurrent();
      // Load the data table from the project
      tableData = Table_Memory.readTable(project.projectPath(), resourceStrings[11]);
   
      getContentPane().setLayout(new BorderLayout());
      // Create the table buttons
      LinearLayoutWidget tableLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      LinearLayoutWidget buttonLayout = tableLayoutWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      applyToAllButton = buttonLayout.createButton(resourceStrings[12], this, 0);
      applyToSelectedButton = buttonLayout.createButton(resourceStrings[17], this, 0);
      buttonLayout.addStretch(10);
      
      // Add the table
      JScrollPane scrollPane = new JScrollPane(table);
      tableLayoutWidget.addComponent(scrollPane, 10);
      table.setGridColor(Color.LIGHT_GRAY);
      table.setShowGrid(true);

      // Create the dialog buttons
      LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonLayoutWidget.addStretch(10);
      saveButton = buttonLayoutWidget.createButton(resourceStrings[15], this, 0);
      cancelButton = buttonLayoutWidget.createButton(resourceStrings[10], this, 0);
      buttonLayoutWidget.addStretch(10);

      getContentPane().add(tableLayoutWidget, resourceStrings[3]);
      getContentPane().add(buttonLayoutWidget, resourceStrings[21]);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
      if(tableData == null)
      {
        dispose();
        return;
      }
      
      refreshTable(); 
    
      setSize(750, 450);
      setTitle(resourceStrings[20]);
      setLocationRelativeTo(null);
    
      setVisible(true);
      requestFocus();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }  
  }
    
  protected void refreshTable()
  {
    String[] columnArray = ColumnDefinition.instance.getSharedArray();
    try
    {
      tableData.column_indexOfColumn(resourceStrings[5]);
      int keyInx =        tableData.column_indexOfColumn(resourceStrings[16]);
      int nameInx =       tableData.column_indexOfColumn(resourceStrings[4]);
      int statusInx =     tableData.column_append(resourceStrings[0], DataType.Text);

      for(int tableInx = 0; tableInx < tableData.row_count(); tableInx++)
      {
        String keyString = tableData.getString(tableInx, keyInx);
        String nameString = tableData.getString(tableInx, nameInx);
        String dataName;
        if(columnArray == null)
          return;
        if(keyString.endsWith(resourceStrings[13]))
          dataName = keyString.substring(0, keyString.length() - resourceStrings[18].length());
        else
          dataName = keyString;
        String dataPath = nameString + "" + dataName;
        String dataPath2 = dataPath + resourceStrings[14];

        if(Tools_FileSystem.exists_file(dataPath))
          tableData.putString(tableInx, statusInx, resourceStrings[7]);
        else 
        {
          if(Tools_FileSystem.exists_file(dataPath2))
            tableData.putString(tableInx, statusInx, resourceStrings[9]);
          else 
            tableData.putString(tableInx, statusInx, resourceStrings[19]);
        }
      }
      
      TableModelAdapter tableModel = new TableModelAdapter(tableData);
      table.setModel(tableModel);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void handleGenericObjectListener(Object source, Object extra)
  {
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    String[] columnArray = ColumnDefinition.instance.getSharedArray();
    try
    {
      if(e.getSource() == applyToSelectedButton)
      {
        int[] selectedRows = table.getSelectedRows();
        if(selectedRows == null)
          return;
        if(selectedRows.length < 1)
          return;
        String pathString = Tools_Chooser.getDirectory(resourceStrings[1]);
        if(pathString == null)
          return;
        
        int inx = tableData.column_indexOfColumn(resourceStrings[8]);
        for(int tableInx = 0; tableInx < selectedRows.length; tableInx++)
        {
          int rowInx = selectedRows[tableInx];
          tableData.putString(rowInx, inx, pathString);
          if(columnArray == null)
            break;
        }

        refreshTable();
      }
      
      if(e.getSource() == applyToAllButton)
      {
        String pathString = Tools_Chooser.getDirectory(resourceStrings[6]);
        if(pathString == null)
          return;
        
        int inx = tableData.column_indexOfColumn(resourceStrings[8]);
        for(int tableInx = 0; tableInx < tableData.row_count(); tableInx++)
        {
          tableData.putString(tableInx, inx, pathString);
          if(columnArray == null)
            break;
        }
        
        refreshTable();        
      }
      
      if(e.getSource() == saveButton)
      {
        // First load the data table from the project
        Table_Abstract table = Table_Memory.readTable(project.projectPath(), resourceStrings[2]);
        // Move the data modifications to it
        int inInx = table.column_indexOfColumn(resourceStrings[8]);
        int outInx = tableData.column_indexOfColumn(resourceStrings[8]);
        for(int inx = 0; inx < tableData.row_count(); inx++)
        {
          String pathString = tableData.getString(inx, outInx);
          table.putString(inx, inInx, pathString);
          if(columnArray == null)
            break;
        }
        
        table.saveToPath(project.projectPath());
        // Update the modification status
        project.setModified(false);
        dispose();
      }
      
      if(e.getSource() == cancelButton)
      {
        dispose();
      }

    }
    catch(Exception exp)
    {
      ExceptionMonitor.add(exp);
    }
  }

  protected JTable table = new JTable();
  protected Table_Abstract tableData;
  protected JButton applyToAllButton;
  protected JButton applyToSelectedButton;
  protected JButton saveButton;
  protected JButton cancelButton;
  protected RefractionContext project;
  private static final String[] resourceStrings;

  // Decode the obfuscated string table from two length-prefixed, XOR-masked segments
  static
  {
    String[] strings = new String[22];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    int chunkLength = '\u0006';
    int pos = -1;
    int seed = 35;
    boolean lastSegment = false;
    while(true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for(int charInx = 0; charInx < chars.length; charInx++)
      {
        int mask;
        switch(charInx % 7)
        {
          case 0:
            mask = 21;
            break;
          case 1:
            mask = 81;
            break;
          case 2:
            mask = 52;
            break;
          case 3:
            mask = 103;
            break;
          case 4:
            mask = 95;
            break;
          case 5:
            mask = 89;
            break;
          default:
            mask = 10;
            break;
        }
        chars[charInx] = (char)(chars[charInx] ^ (seed ^ mask));
      }
      strings[count++] = new String(chars).intern();
      if((pos += chunkLength) < encodedLength)
      {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if(lastSegment)
        break;
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0014';
      pos = -1;
      seed = 79;
      lastSegment = true;
    }
    resourceStrings = strings;
  }
  
}
