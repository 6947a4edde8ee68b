package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class ImportEnsembleValues extends ActionBase
{
public String columnName;
public String filePath;
public double offset;

//TEMP-FIELDS
protected Ensemble ensemble;
protected int shotHeaderIndex;
protected int traceHeaderIndex;
protected Table_Abstract shotTable;
protected int shotColumn;
protected int traceColumn;
protected int ensembleColumn;
protected ITraceTable traceTable;
protected int columnIndex;

public ImportEnsembleValues()
   {
   columnName = _STRINGS[7];
   filePath = "";
   offset = 0;
   runInBackground = true;
   actionName = _STRINGS[2];
   undoable = false;
   category = 512;
   }

protected void findEnsemble(int traceNumber, int shotNumber) throws Exception
   {
   try
      {
      ensemble = null;
      RefractionProject project = RefractionProject.getCurrent();
      for (int row = 0; row < shotTable.row_count(); row++)
         {
         int shot = shotTable.getInt(row, shotColumn);
         int trace = shotTable.getInt(row, traceColumn);
         if (shot == shotNumber && trace == traceNumber)
            {
            int ens = shotTable.getInt(row, ensembleColumn);
            ensemble = new Ensemble();
            project.ensemble_Shot(ensemble, ens, false);
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            shotHeaderIndex = dict.getEntryIndex(_STRINGS[3], _STRINGS[4]);
            traceHeaderIndex = ensemble.dictionary().getEntryIndex(_STRINGS[10], _STRINGS[8]);
            return;
            }
         }
      }
   catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
   }

protected void storeTraceValue(int traceNum, float value) throws Exception
   {
   try
      {
      if (ensemble == null) return;
      value += (float) offset;
      for (int t = 0; t < ensemble.traceCount(); t++)
         {
         int i = ensemble.trace(t).header().getInt(shotHeaderIndex);
         if (i != traceNum) continue;
         long traceRow = ensemble.trace(t).header().getInt(traceHeaderIndex);
         traceTable.putFloat(traceRow, columnIndex, value);
         return;
         }
      }
   catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      throw ex;
      }
   }

@Override
public boolean doImport(IProgressMonitor monitor)
   {
   try
      {
      if (!Tools_FileSystem.exists_file(this.filePath)) return false;

      RefractionProject project = RefractionProject.getCurrent();
      shotTable = project.shotTable();
      shotColumn = shotTable.column_indexOfColumn(_STRINGS[6]);
      traceColumn = shotTable.column_indexOfColumn(_STRINGS[0]);
      ensembleColumn = shotTable.column_indexOfColumn(_STRINGS[9]);

      traceTable = project.traceData().traceTable();

      columnIndex = traceTable.column_append(this.columnName, DataType.Float);

      monitor.setMessage_Level1(_STRINGS[1]);
      for (long row = 0; row < traceTable.rowCount(); row++)
         {
         traceTable.putFloat(row, columnIndex, -9999.0F);
         if (row % 10000 == 0) monitor.setPercentDone(100.0 * (double) row / (double) traceTable.rowCount());
         }

      monitor.setPercentDone(0d);
      monitor.setMessage_Level1(_STRINGS[5]);
      BufferedReader in = new BufferedReader(new FileReader(this.filePath));
      String line = in.readLine();
      int traceNumber = 1;
      int shotNumber = -9999;
      int ensNumber = -9999;
      while (line != null)
         {
         if (cancelled) break;
         if (!line.startsWith(""))
            {
            ArrayList<String> tokens = Tools_Strings.tokenizer(line);
            if (tokens.size() >= 1)
               {
               if (tokens.get(0).equalsIgnoreCase(""))
                  {
                  if (tokens.size() == 2)
                     {
                     float dptValue = Float.parseFloat(tokens.get(1));
                     this.storeTraceValue(traceNumber, dptValue);
                     }
                  traceNumber++;
                  }
               if (tokens.size() == 3 && tokens.get(0).equalsIgnoreCase(""))
                  {
                  traceNumber = 1;
                  shotNumber = Integer.parseInt(tokens.get(1));
                  ensNumber = Integer.parseInt(tokens.get(2));
                  this.findEnsemble(shotNumber, ensNumber);
                  }
               }
            }
         line = in.readLine();
         }
      in.close();
      traceTable.saveCurrentSection();
      return true;
      }
   catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      hasError = true;
      }
   return false;
   }

@Override
protected void clearState()
   {

   }

private final static String[] _STRINGS;
//Decodes the string table from its packed form.
static
   {
   String[] strings = new String[11];
   int count = 0;
   String packed = "";
   int packedLength = packed.length();
   char chunkLength = '\n';
   int position = -1;
   int key = 118;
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
               mask = 58;
               break;
            case 1:
               mask = 30;
               break;
            case 2:
               mask = 95;
               break;
            case 3:
               mask = 107;
               break;
            case 4:
               mask = 59;
               break;
            case 5:
               mask = 5;
               break;
            default:
               mask = 109;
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
      chunkLength = '\u0006';
      position = -1;
      key = 21;
      lastPart = true;
      }
   _STRINGS = strings;
   }
}
