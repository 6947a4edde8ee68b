package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ColumnExportDialog extends JDialog implements GenericObjectListener.Listener,
      ActionListener, ITraceTableScannerMonitor
{
   public static class ColumnSpec
   {
      private static final String[] module;

      // Decodes the string table
      static
      {
         String[] decoded = new String[2];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         char chunkLength = '\u0007';
         int offset = -1;
         int key = 126;

         while (true)
         {
            ++offset;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; ++index)
            {
               int mask;

               switch (index % 7)
               {
                  case 0:
                     mask = 47;
                     break;
                  case 1:
                     mask = 98;
                     break;
                  case 2:
                     mask = 19;
                     break;
                  case 3:
                     mask = 22;
                     break;
                  case 4:
                     mask = 36;
                     break;
                  case 5:
                     mask = 16;
                     break;
                  default:
                     mask = 40;
                     break;
               }

               chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((offset += chunkLength) < dataLength)
            {
               chunkLength = data.charAt(offset);
               continue;
            }

            break;
         }

         module = decoded;
      }

      public String name;
      public String label;
      public int length;
      public DataType dataType;
      public boolean nullable;
      public boolean primaryKey;
      public boolean indexed;
      public boolean unique;
      public int position;
      public DataType defaultType;
      public boolean visible;
      public boolean editable;

      public ColumnSpec()
      {
         name = module[1];
         label = module[0];
         length = 73;
         dataType = DataType.Int;

         nullable = false;
         primaryKey = false;
         indexed = false;
         unique = false;
         defaultType = DataType.Int;
         visible = false;
         editable = false;
      }
   }

   protected class ColumnRow
   {
      private static final String[] module;

      // Decodes the string table
      static
      {
         String[] decoded = new String[2];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         char chunkLength = '\u0006';
         int offset = -1;
         int key = 41;

         while (true)
         {
            ++offset;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; ++index)
            {
               int mask;

               switch (index % 7)
               {
                  case 0:
                     mask = 39;
                     break;
                  case 1:
                     mask = 71;
                     break;
                  case 2:
                     mask = 22;
                     break;
                  case 3:
                     mask = 7;
                     break;
                  case 4:
                     mask = 106;
                     break;
                  case 5:
                     mask = 75;
                     break;
                  default:
                     mask = 14;
                     break;
               }

               chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((offset += chunkLength) < dataLength)
            {
               chunkLength = data.charAt(offset);
               continue;
            }

            break;
         }

         module = decoded;
      }

      public JButton removeButton;
      public ComboStringListWrapper nameCombo;
      public ComboStringListWrapper valueCombo;
      public JTextField lengthField;
      public ComboStringListWrapper dataTypeCombo;

      protected ColumnRow()
      {
         removeButton = new JButton(module[0]);
         nameCombo = new ComboStringListWrapper(module[1]);
         valueCombo = new ComboStringListWrapper();
         lengthField = new JTextField("");
         dataTypeCombo = new ComboStringListWrapper();
      }

      public void setRowVisible(boolean visible)
      {
         removeButton.setVisible(visible);
         nameCombo.setVisible(visible);
         valueCombo.setVisible(visible);
         lengthField.setVisible(visible);
         dataTypeCombo.setVisible(visible);
      }
   }

   public ArrayList<ColumnSpec> columns = new ArrayList<>();
   protected ArrayList<ColumnRow> rows = new ArrayList<>();
   protected JButton cancelButton;
   protected JButton exportButton;
   protected JButton saveButton;
   protected JTextField pathField;
   protected JButton browseSaveButton;
   protected JButton browseOpenButton;
   protected FileSelectWidget pathWidget;
   protected JButton addColumnButton;

   protected ArrayList<String> tableNames;
   protected ArrayList<String> viewNames;
   protected ArrayList<String> traceColumns;

   protected RefractionProject session;

   private static final String[] module;

   // Decodes the string table, which is stored in two blocks
   static
   {
      String[] decoded = new String[34];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\b';
      int offset = -1;
      int key = 70;
      boolean secondBlock = false;

      while (true)
      {
         ++offset;
         char[] chars = data.substring(offset, offset + chunkLength).toCharArray();

         for (int index = 0; index < chars.length; ++index)
         {
            int mask;

            switch (index % 7)
            {
               case 0:
                  mask = 86;
                  break;
               case 1:
                  mask = 47;
                  break;
               case 2:
                  mask = 18;
                  break;
               case 3:
                  mask = 2;
                  break;
               case 4:
                  mask = 27;
                  break;
               case 5:
                  mask = 4;
                  break;
               default:
                  mask = 125;
                  break;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
         }

         decoded[count++] = new String(chars).intern();

         if ((offset += chunkLength) < dataLength)
         {
            chunkLength = data.charAt(offset);
            continue;
         }

         if (secondBlock)
         {
            break;
         }

         secondBlock = true;
         data = "";
         dataLength = "".length();
         chunkLength = '\u0005';
         offset = -1;
         key = 80;
      }

      module = decoded;
   }

   public ColumnExportDialog()
   {
      pathField = new JTextField("");
      addColumnButton = new JButton(module[9]);
      cancelButton = new JButton(module[29]);
      exportButton = new JButton(module[14]);

      try
      {
         session = RefractionProject.getInstance();

         getContentPane().setLayout(new BorderLayout());

         LinearLayoutWidget baseLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
         pathWidget = new FileSelectWidget(true, false, 0, module[30], this);
         baseLayout.addComponent(pathWidget, 0);

         LinearLayoutWidget subLayout = baseLayout.createHorizontal(0, module[10], 0);

         subLayout.addComponent(pathField, 10);
         pathField.setEditable(false);
         saveButton = subLayout.createButton(module[25], this, 0);
         browseSaveButton = subLayout.createButton(module[24], this, 0);
         browseOpenButton = subLayout.createButton(module[11], this, 0);

         String defaultPath = SharedApplicationData.singleton().homeDirectory() + "" + module[23];
         defaultPath = SharedApplicationData.singleton().getParameterTree().string_get(module[18], defaultPath);
         pathField.setText(defaultPath);

         String defaultExportPath = "";
         defaultExportPath = SharedApplicationData.singleton().getParameterTree()
                              .string_get(module[7], defaultExportPath);
         pathWidget.setPath(defaultExportPath);

         subLayout = baseLayout.createHorizontal(3, null, 0);

         addColumnButton = subLayout.createButton(module[19], this, 0);
         subLayout.addStretch(10);
         cancelButton = subLayout.createButton(module[33], this, 0);
         exportButton = subLayout.createButton(module[13], this, 0);

         GridLayoutWidget rowLayout = baseLayout.createGridLayoutWidget(0, "", 0);

         ArrayList<String> dataTypeNames = new ArrayList<String>();

         dataTypeNames.add(DataType.Int.Description);
         dataTypeNames.add(DataType.Short.Description);
         dataTypeNames.add(DataType.Float.Description);

         ArrayList<String> nameOptions = new ArrayList<>();
         nameOptions.add(module[15]);
         nameOptions.add(module[8]);
         nameOptions.add(module[12]);

         int gridY = 0;

         rowLayout.addComponent(new JLabel(" "), gridY, 0, 0.0, 0.0);
         rowLayout.addComponent(new JLabel(module[1]), gridY,  1, 0.0, 1.0);
         rowLayout.addComponent(new JLabel(module[27]), gridY,  2, 0.0, 3.0);
         rowLayout.addComponent(new JLabel(module[31]), gridY,  3, 0.0, 1.0);
         rowLayout.addComponent(new JLabel(module[17]), gridY,  4, 0.0, 1.0);
         ++gridY;

         // Fixed pool of 25 rows; only those with a column are shown
         for (int i = 0; i < 25; ++i)
         {
            ColumnRow next = new ColumnRow();

            rows.add(next);
            rowLayout.addComponent(next.removeButton, gridY, 0, 0.0, 0.0);
            rowLayout.addComponent(next.nameCombo, gridY, 1, 0.0, 1.0);
            rowLayout.addComponent(next.valueCombo, gridY, 2, 0.0, 3.0);
            rowLayout.addComponent(next.lengthField, gridY, 3, 0.0, 1.0);
            rowLayout.addComponent(next.dataTypeCombo, gridY, 4, 0.0, 1.0);

            next.lengthField.addActionListener(this);
            next.removeButton.addActionListener(this);
            next.nameCombo.listener().addListener(this);
            next.valueCombo.listener().addListener(this);
            next.dataTypeCombo.listener().addListener(this);

            next.nameCombo.setStringArray(nameOptions);
            next.dataTypeCombo.setStringArray(dataTypeNames);

            ++gridY;
         }

         subLayout = baseLayout.createVertical(3, null, 10);

         getContentPane().add(baseLayout, module[26]);

         // Decrease the size of all fonts
         Tools_FontChanger.changeSizeOfFont(baseLayout, -2, null, true);

         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         pack();
         setSize(getWidth() + 300, 600);
         setTitle(module[2]);
         setLocationRelativeTo(null);
         readColumnsFile();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public void showDialog()
   {
      try
      {
         session = RefractionProject.getInstance();

         if (!session.isDatabaseReady(module[4]))
         {
            JOptionPane.showMessageDialog(null, module[5], "", JOptionPane.ERROR_MESSAGE);

            return;
         }

         viewNames = getConnection().getStringList(module[8]);
         tableNames = getConnection().getStringList(module[15]);
         traceColumns = session.getDataSet().traceTable().columns();

         refreshComboBoxes();
         copyColumnsToRows();
         setVisible(true);
         requestFocus();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void setPercentDone(double percent)
   {
      try
      {
         System.out.println(module[22] + percent);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public void setMessage(String message)
   {
   }

   public void updateRowVisibility()
   {
      try
      {
         int nColumns = columns.size();

         for (int i = 0; i < rows.size(); ++i)
         {
            ColumnRow row = rows.get(i);
            boolean visible = i < nColumns;

            row.setRowVisible(visible);
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void refreshComboBoxes()
   {
      try
      {
         for (ColumnRow row : rows)
         {
            populateComboBoxes(row.nameCombo, row.valueCombo);
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void populateComboBoxes(ComboStringListWrapper nameCombo, ComboStringListWrapper valueCombo)
   {
      try
      {
         String selectedString = nameCombo.getSelectedString();

         if (selectedString.equalsIgnoreCase(module[28]))
         {
            valueCombo.setStringArray(tableNames);

            return;
         }

         if (selectedString.equalsIgnoreCase(module[0]))
         {
            valueCombo.setStringArray(viewNames);

            return;
         }

         valueCombo.setStringArray(traceColumns);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected DatabaseConnection getConnection()
   {
      try
      {
         return RefractionProject.getInstance().getDatabase();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }

      return null;
   }

   protected void copyRowsToColumns()
   {
      try
      {
         for (int i = 0; i < columns.size(); ++i)
         {
            ColumnRow row = rows.get(i);
            ColumnSpec column = columns.get(i);

            column.name = row.nameCombo.getSelectedString();
            column.label = row.valueCombo.getSelectedString();

            try
            {
               column.length = Integer.parseInt(row.lengthField.getText());
            }
            catch (Exception e)
            {
               column.length = -9999;
            }

            column.dataType = DataType.typeFromDescription(row.dataTypeCombo.getSelectedString());
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void copyColumnsToRows()
   {
      try
      {
         for (int i = 0; i < columns.size(); ++i)
         {
            ColumnRow row = rows.get(i);

            row.nameCombo.setPreferredSelected(columns.get(i).name);

            populateComboBoxes(row.nameCombo, row.valueCombo);

            row.valueCombo.setPreferredSelected(columns.get(i).label);
            row.dataTypeCombo.setPreferredSelected(columns.get(i).dataType.Description);
            row.lengthField.setText(Integer.toString(columns.get(i).length));
         }

         updateRowVisibility();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void writeColumnsFile()
   {
      try
      {
         BufferedWriter writer = new BufferedWriter(new FileWriter(pathField.getText()));
         String line = String.format(module[32], columns.size(), 4);

         writer.write(line);
         writer.newLine();

         for (int i = 0; i < columns.size(); ++i)
         {
            ColumnSpec column = columns.get(i);

            line = String.format(module[6], column.name, column.label, column.length, column.dataType.Description);

            writer.write(line);
            writer.newLine();
         }

         writer.close();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void readColumnsFile()
   {
      try
      {
         columns.clear();

         if (!Tools_FileSystem.exists_file(pathField.getText()))
         {
            copyColumnsToRows();
            writeColumnsFile();

            return;
         }

         BufferedReader reader = new BufferedReader(new FileReader(pathField.getText()));
         String line = reader.readLine();
         ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
         int numberOfColumns = Integer.parseInt(tokens.get(0));
         Integer.parseInt(tokens.get(1));

         for (int i = 0; i < numberOfColumns; ++i)
         {
            line = reader.readLine();
            tokens = Tools_Strings.tokenizer_improved(line, ',');

            ColumnSpec column = new ColumnSpec();

            column.name = tokens.get(0);
            column.label = tokens.get(1);
            column.length = Integer.parseInt(tokens.get(2));
            column.dataType = DataType.typeFromDescription(tokens.get(3));

            columns.add(column);
         }

         reader.close();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }

      try
      {
         copyColumnsToRows();
         writeColumnsFile();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   protected void exportTraceTable()
   {
      try
      {
         String traceTablePath = pathWidget.getPath();

         if (!Tools_FileSystem.exists_path(traceTablePath))
         {
            JOptionPane.showMessageDialog(null, module[3], "", JOptionPane.ERROR_MESSAGE);

            return;
         }

         // Remember the chosen path
         SharedApplicationData.singleton().getParameterTree().string_put(module[21], traceTablePath);
         SharedApplicationData.singleton().saveParameterTree();

         TraceTableExporter exporter = new TraceTableExporter(traceTablePath, columns);

         exporter.export(session.getDataSet().traceTable(), this);
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public void handleGenericObjectListener(Object source, Object newValue)
   {
      try
      {
         for (int i = 0; i < rows.size(); ++i)
         {
            ColumnRow row = rows.get(i);

            if (source == row.nameCombo)
            {
               populateComboBoxes(row.nameCombo, row.valueCombo);

               columns.get(i).name = row.nameCombo.getSelectedString();
               columns.get(i).label = row.valueCombo.getSelectedString();
            }

            if (source == row.valueCombo)
            {
               columns.get(i).label = row.valueCombo.getSelectedString();
            }

            if (source == row.dataTypeCombo)
            {
               columns.get(i).dataType = DataType.typeFromDescription(row.dataTypeCombo.getSelectedString());
            }
         }

         writeColumnsFile();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if (e.getSource() == saveButton)
         {
            writeColumnsFile();

            return;
         }

         if (e.getSource() == browseSaveButton)
         {
            String pathName = Tools_Chooser.getSaveFileName(module[16]);

            if (pathName == null)
            {
               return;
            }

            pathField.setText(pathName);
            writeColumnsFile();

            SharedApplicationData.singleton().getParameterTree().string_put(module[20], pathName);
            SharedApplicationData.singleton().saveParameterTree();
         }

         if (e.getSource() == browseOpenButton)
         {
            String pathName = Tools_Chooser.getFileName();

            if (pathName == null)
            {
               return;
            }

            pathField.setText(pathName);
            readColumnsFile();

            SharedApplicationData.singleton().getParameterTree().string_put(module[18], pathName);
            SharedApplicationData.singleton().saveParameterTree();
         }

         for (int i = 0; i < rows.size(); ++i)
         {
            ColumnRow row = rows.get(i);

            if (e.getSource() == row.removeButton)
            {
               columns.remove(i);
               writeColumnsFile();
               copyColumnsToRows();
            }
         }

         for (int i = 0; i < rows.size(); ++i)
         {
            ColumnRow row = rows.get(i);

            if (e.getSource() == row.lengthField)
            {
               columns.get(i).length = Integer.parseInt(row.lengthField.getText());

               writeColumnsFile();

               return;
            }
         }

         if (e.getSource() == addColumnButton)
         {
            columns.add(new ColumnSpec());
            writeColumnsFile();
            copyColumnsToRows();

            return;
         }

         if (e.getSource() == exportButton)
         {
            exportTraceTable();
            dispose();

            return;
         }

         if (e.getSource() == cancelButton)
         {
            dispose();

            return;
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
}
