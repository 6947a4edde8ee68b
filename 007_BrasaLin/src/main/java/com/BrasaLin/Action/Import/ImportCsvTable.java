package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ImportCsvTable extends ActionBase
{

public ImportCsvTable()
   {
   runInBackground = true;
   actionName = _STRINGS[8];
   undoable = false;
   category = 512;
   }

@Override
protected void clearState()
   {

   }

@Override
public boolean doImport(IProgressMonitor monitor)
   {
   try
      {
      String tableName = this.parameters.string_get(_STRINGS[16], _STRINGS[1]);

      RefractionProject project = RefractionProject.getCurrent();
      String dir = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), _STRINGS[4]);
      String filePath = dir + "" + tableName + _STRINGS[12];

      if (!Tools_FileSystem.exists_file(filePath))
         {
         this.errorMessage = _STRINGS[13];
         return false;
         }

      monitor.setMessage_Level1(_STRINGS[18]);

      BufferedReader in = new BufferedReader(new FileReader(filePath));
      String line = in.readLine();
      if (line == null)
         {
         in.close();
         JOptionPane.showMessageDialog(null, _STRINGS[2], _STRINGS[3], JOptionPane.ERROR_MESSAGE);
         return false;
         }

      filePath = project.projectPath() + "" + _STRINGS[15];
      project.closeTraceTable();
      Tools_FileSystem.deletePathIfExists(filePath);

      String tableDir = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), _STRINGS[7]);

      Table_Abstract table = new Table_Memory();
      table.setName(_STRINGS[9]);
      //Read the column headers.
      ArrayList<String> headers = Tools_Strings.tokenizer_comma(line, true);
      DataType[] dataTypes = new DataType[headers.size()];
      int count = 0;
      for (String header : headers)
         {
         DataType dataType = DataType.Float;
         String columnName = header;
         if (header.endsWith(_STRINGS[0]))
            {
            dataType = DataType.Double;
            columnName = header.substring(0, header.length() - 2);
            }
         if (header.endsWith(_STRINGS[5]))
            {
            dataType = DataType.Float;
            columnName = header.substring(0, header.length() - 2);
            }
         if (header.endsWith(_STRINGS[10]))
            {
            dataType = DataType.Int;
            columnName = header.substring(0, header.length() - 2);
            }
         if (header.endsWith(_STRINGS[14]))
            {
            dataType = DataType.Long;
            columnName = header.substring(0, header.length() - 2);
            }
         table.column_append(columnName, dataType);
         dataTypes[count++] = dataType;
         }
      TraceTable_Huge traceTable = new TraceTable_Huge(tableDir, _STRINGS[9], table, 8);

      line = in.readLine();
      int readCount = 0;
      while (line != null)
         {
         ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');

         int row = table.row_increment();
         for (int col = 0; col < tokens.size(); col++)
            {
            String token = tokens.get(col);
            if (token != null && !token.isEmpty())
               {
               table.putString(row, col, token);
               }
            else if (token != null) table.putString(row, col, _STRINGS[17]);
            else table.putString(row, col, _STRINGS[11]);
            }
         if (table.row_count() >= 1000)
            {
            //Save to file and clear memory table.
            traceTable.appendTable(table);
            table.row_clear(false);
            }
         readCount++;
         if (readCount % 10000 == 0) monitor.setMessage_Level1(_STRINGS[6] + Integer.toString(readCount));

         line = in.readLine();
         }

      if (table.row_count() >= 1)
         {
         //Save to file and clear memory table.
         traceTable.appendTable(table);
         table.row_clear(false);
         }
      traceTable.finishedAppending(null);

      in.close();

      project.reloadTraceTable();
      Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
      return true;
      }
   catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      return false;
      }
   }

private final static String[] _STRINGS;
//Decodes the string table from its packed form.
static
   {
   String[] strings = new String[19];
   int count = 0;
   String packed = "";
   int packedLength = packed.length();
   char chunkLength = '\u0002';
   int position = -1;
   int key = 89;
   boolean lastPart = false;
   while (true)
      {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++)
         {
         int mask;
         switch (i % 7)
            {
            case 0:
               mask = 21;
               break;
            case 1:
               mask = 40;
               break;
            case 2:
               mask = 82;
               break;
            case 3:
               mask = 124;
               break;
            case 4:
               mask = 121;
               break;
            case 5:
               mask = 115;
               break;
            default:
               mask = 59;
               break;
            }
         chars[i] = (char) (chars[i] ^ (key ^ mask));
         }
      strings[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength)
         {
         chunkLength = packed.charAt(position);
         continue;
         }
      if (lastPart) break;
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0005';
      position = -1;
      key = 44;
      lastPart = true;
      }
   _STRINGS = strings;
   }
}
