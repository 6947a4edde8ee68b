/*
 * Builds a table with one row per distinct trace key found in ensemble headers, and writes the
 * assigned key IDs back into those headers. The constructor appends two integer ID columns to the
 * given table. Each loadEnsemble call first resolves dictionary entry indices. It then appends a
 * table column for every header entry in the matching group. Finally it walks the traces in order:
 * it assigns or reads a key ID, adds a row for the first trace of each ID, and stamps the resolved
 * ID into the trace. The ID map, the row map and nextIndex persist across calls, so later
 * ensembles reuse earlier IDs and rows.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class EnsembleTable
{
  public Table_Abstract table;
  /**
   * rowCount starts at 1000 and rises by one for each row added in loadEnsemble; nothing in this
   * class reads it.
   */
  public int rowCount = 1000;
  public int keyColumn;
  public int traceColumn;

  /**
   * Maps an assigned key ID to the table row created for it; because it persists across calls, a
   * key already seen gets no second row.
   */
  protected HashMap_Integers<Integer> rowsByKey = new HashMap_Integers<>();

  protected HashKey_Integer hashKey = new HashKey_Integer(1);
  protected HashMap_Integer intMap= new HashMap_Integer();

  protected boolean flag;
  /**
   * Maps a (key value, group value) pair read from trace headers to its sequential ID; with
   * nextIndex starting at 1, the first new pair gets ID 1.
   */
  protected HashMap_Integers<Integer> keyPairs = new HashMap_Integers<>();
  protected int nextIndex = 1;

  /**
   * Parallel arrays filled per loadEnsemble call: for copied entry i, sourceIndices[i] is its
   * header slot, columnIndices[i] its table column and dataTypes[i] decides how it is copied.
   */
  protected int[] columnIndices = new int[60];
  protected int[] sourceIndices = new int[60];
  protected DataType[] dataTypes = new DataType[60];

  /**
   * When true, traces whose original-flag entry is not 1 still get rows and IDs.
   */
  public boolean overwrite = false;

  //<editor-fold desc="Label Strings">
  private static final String[] labels;

  // Labels are stored XOR-encoded in length-prefixed chunks and decoded once when the class loads.
  static
  {
    String[] decoded = new String[12];
    int count = 0;
    String[] sources = { "", "" };
    int[] firstLengths = { 6, 5 };
    int[] keys = { 92, 1 };
    int[] mask = { 43, 122, 93, 74, 80, 121, 28 };
    for (int part = 0; part < sources.length; part++)
    {
      String source = sources[part];
      int chunkLength = firstLengths[part];
      int pos = 0;
      while (true)
      {
        char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
          chars[n] = (char) (chars[n] ^ (keys[part] ^ mask[n % 7]));
        }
        decoded[count++] = new String(chars).intern();
        pos += chunkLength;
        if (pos >= source.length()) { break; }
        chunkLength = source.charAt(pos);
        pos++;
      }
    }
    labels = decoded;
  }
  //</editor-fold>

  public EnsembleTable(Table_Abstract table, boolean requireKeyPair)
  {
    try
    {
      // Records whether headers are expected to carry the key entry already; in that mode
      // loadEnsemble reads IDs instead of assigning them.
      flag = requireKeyPair;
      this.table = table;

      // Both columns are appended once per instance, and every row added later receives the key ID
      // in each of them.
      keyColumn = table.column_append(labels[3],DataType.Int);
      traceColumn = table.column_append(labels[6],DataType.Int);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void loadEnsemble(Ensemble ensemble)
  {
    String[] cArgs = ProjectSettings.getCommandArgs();
    try
    {
      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int keyIndex = -9999;
      int groupIndex = -9999;

      try
      {
        if (flag)
        {
          // In requireKeyPair mode, an ensemble lacking the key entry is skipped entirely, leaving
          // the table and headers unchanged.
          if (!dictionary.containsEntry(labels[4], labels[4])) { return; }
        } 
        else
        {
          keyIndex = dictionary.getEntryIndex(labels[4], labels[0]);
          groupIndex = dictionary.getEntryIndex(labels[4],
                  labels[9]);
        }
      }
      catch(Exception e)
      {
        throw e;
      }

      dictionary.getEntryIndex(labels[1],
              labels[11]);
      dictionary.getEntryIndex(labels[8],
              labels[7]);
      int originalKey = -9999;
      // originalKey stays -9999 unless the ensemble has this entry, and that later makes every
      // trace count as original.
      if (ensemble.dictionary().containsEntry(labels[8], labels[5]))
      {
        originalKey = ensemble.dictionary().getEntryIndex(labels[8],
                labels[2]);
      }

      // The key entry is added even in requireKeyPair mode, where its index is then used to read
      // the existing IDs.
      int keyEntry = dictionary.addEntry(labels[4],
              labels[4], DataType.Int);
      int traceEntry = dictionary.addEntry(labels[4],
              labels[10], DataType.Int);
      int sourceTraceEntry = dictionary.addEntry(labels[8],
              labels[10], DataType.Int);

      try
      {
        // The arrays grow only when the dictionary outgrows them, with 10 spare slots; totalCount
        // never exceeds the dictionary size, so writes stay in range.
        if (columnIndices.length < dictionary.size())
        {
          columnIndices = new int[dictionary.size() + 10];
          sourceIndices = new int[dictionary.size() + 10];
          dataTypes = new DataType[dictionary.size() + 10];
        }
      }
      catch(Exception e)
      {
        throw e;
      }

      int totalCount = 0;
      boolean found1 = false;
      for (int h = 0; h < dictionary.size(); h++)
      {
        EnsembleHeaderDictionary.Entry pm = dictionary.getEntry(h);

        try
        {
          found1 = pm.group.equalsIgnoreCase(
                  labels[4]);
        }
        catch(Exception e)
        {
          throw e;
        }
        if (cArgs != null) { break; }
        // Each header entry whose group matches (ignoring case) gets its own new table column,
        // appended on every call.
        if (found1)
        {
          sourceIndices[totalCount] = pm.index;
          dataTypes[totalCount] = pm.type;
          columnIndices[totalCount]
            = table.column_append(pm.name, pm.type);

          totalCount++;
        }
      }

      int traceNum = 0;
      int keyID;
      int oKey;
      while (traceNum < ensemble.traceCount())
      {
        Column_Abstract t = ensemble
                .trace(traceNum).header();
        keyID = -9999;

        try
        {
          if (cArgs != null) { break; }
          if (!flag)
          {
            // Example: headers with pairs (10,1), (10,1), (11,1) get IDs 1, 1, 2, and only the
            // first and third traces add rows.
            int keyValue = t.getInt(keyIndex);
            int groupValue = t.getInt(groupIndex);

            if (keyPairs.containsKey(keyValue, groupValue))
            {
              keyID = (int)keyPairs.get(keyValue, groupValue);
            }
            else
            {
              keyID = nextIndex;
              keyPairs.put(keyID, keyValue, groupValue);
              nextIndex++;
            }

            t.putInt(keyEntry, keyID);
          }
          else
          {
            keyID = t.getInt(keyEntry);
          }
        }
        catch(Exception e)
        { throw e; }

        // Defaulting to 1 means that, without the original-flag entry, every trace is treated as
        // original.
        int originalValue = 1;

        if (originalKey >= 0)
        { originalValue = t.getInt(originalKey); }
        oKey = -9999;
        // If this is false, oKey stays -9999 and that value is written into both of the trace's ID
        // entries below.
        boolean found2 = originalValue == 1 || overwrite;
        try
        {
          if (found2)
          {
            if (!rowsByKey.containsKey(keyID))
            {
              oKey = keyID;
              int rowIndex = table.row_increment();
              for (int i = 0; i < totalCount; i++)
              {
                // Int and Short values are copied through getInt; every other type goes through
                // getDouble.
                if (dataTypes[i] == DataType.Int
                        || dataTypes[i] == DataType.Short)
                {
                  int intVal = t.getInt(sourceIndices[i]);
                  table.putInt(rowIndex, columnIndices[i], intVal);
                }
                else
                {
                  double dVal = t.getDouble(sourceIndices[i]);
                  table.putDouble(rowIndex, columnIndices[i], dVal);
                }
              }

              table.putInt(rowIndex, keyColumn, oKey);
              table.putInt(rowIndex, traceColumn, keyID);

              // As with keyPairs.put, the first argument is the stored value, so this records the
              // row index under the key ID.
              rowsByKey.put(rowIndex, keyID);
              rowCount++;
            }
            else
            {
              // An ID already present reuses its row: the row index is looked up, and that row's
              // key column value is written back to the trace.
              oKey = rowsByKey.get(keyID); oKey = table.getInt(oKey, keyColumn);
              t.putInt(sourceTraceEntry, oKey);
            }
          }

          // This write follows both branches, so every trace, whether new or repeated, carries its
          // resolved ID in both entries.
          t.putInt(sourceTraceEntry, oKey);

          t.putInt(traceEntry, oKey);
          traceNum++;
        }
        catch(Exception e)
        { throw e; }
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
}
