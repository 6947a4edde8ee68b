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
    public int rowCount = 1000;
    public int keyColumn;
    public int idColumn;

    protected HashMap_Integers<Integer> rowByKey = new HashMap_Integers<>();
    protected HashKey_Integer keyCounter = new HashKey_Integer(1);
    protected HashMap_Integer integerMap = new HashMap_Integer();

    protected boolean reuseHeader;
    protected HashMap_Integers<Integer> pairIndex = new HashMap_Integers<>();
    protected int nextId = 1;

    protected int[] targetColumns = new int[60];
    protected int[] sourceEntries = new int[60];
    protected DataType[] targetTypes = new DataType[60];

    public boolean includeAll = false;

    private static final String[] strings;

    // Decodes the string table used by this class.
    static
    {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int length = "".length();
        char partLength = '\u0005';
        int position = -1;
        int seed = 47;
        boolean secondBlock = false;

        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();

            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                switch (n % 7)
                {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 38;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (seed ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < length)
            {
                partLength = data.charAt(position);
                continue;
            }

            if (secondBlock)
            {
                break;
            }

            data = "";
            length = "".length();
            partLength = '\u0005';
            position = -1;
            seed = 84;
            secondBlock = true;
        }

        strings = decoded;
    }

    public EnsembleTable(Table_Abstract table, boolean reuseHeader)
    {
        try
        {
            this.reuseHeader = reuseHeader;
            this.table = table;

            keyColumn = this.table.column_append(strings[0], DataType.Int);
            idColumn = table.column_append(strings[2], DataType.Int);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void copyEnsemble(Ensemble ensemble)
    {
        try
        {
            int k, j;
            EnsembleHeaderDictionary dictionary;
            int keyEntry, idEntry, regionEntry, targetKeyEntry, targetIdEntry;
            int targetRegionEntry;

            dictionary = ensemble.dictionary();

            keyEntry = -9999;
            idEntry = -9999;

            try
            {
                if (reuseHeader)
                {
                    if (!dictionary.containsEntry(strings[5], strings[2]))
                    {
                        return;
                    }
                }
                else
                {
                    keyEntry = dictionary.getEntryIndex(strings[2], strings[11]);
                    idEntry = dictionary.getEntryIndex(strings[2], strings[1]);
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }

            dictionary.getEntryIndex(strings[7], strings[6]);
            dictionary.getEntryIndex(strings[3], strings[9]);

            regionEntry = -9999;

            if (ensemble.dictionary().containsEntry(strings[3], strings[4]))
            {
                regionEntry = ensemble.dictionary().getEntryIndex(strings[3], strings[8]);
            }

            targetKeyEntry = dictionary.addEntry(strings[2], strings[2], DataType.Int);
            targetIdEntry = dictionary.addEntry(strings[2], strings[10], DataType.Int);
            targetRegionEntry = dictionary.addEntry(strings[3], strings[0], DataType.Int);

            j = 0;

            try
            {
                if (targetColumns.length < dictionary.size())
                {
                    targetColumns = new int[dictionary.size() + 10];
                    sourceEntries = new int[dictionary.size() + 10];
                    targetTypes = new DataType[dictionary.size() + 10];
                }
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }

            for (k = 0; k < dictionary.size(); k++)
            {
                EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(k);

                try
                {
                    if (entry.group.equalsIgnoreCase(strings[2]))
                    {
                        sourceEntries[j] = entry.index;
                        targetTypes[j] = entry.type;
                        targetColumns[j] = table.column_append(entry.name, entry.type);

                        j++;
                    }
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }

            for (k = 0; k < ensemble.traceCount(); k++)
            {
                Column_Abstract header = ensemble.trace(k).header();
                int key;

                try
                {
                    if (reuseHeader)
                    {
                        key = header.getInt(targetKeyEntry);
                    }
                    else
                    {
                        int sourceKey = header.getInt(keyEntry);
                        int sourceId = header.getInt(idEntry);

                        // Each distinct (key, id) pair gets a sequential key.
                        if (this.pairIndex.containsKey(sourceKey, sourceId))
                        {
                            key = this.pairIndex.get(sourceKey, sourceId);
                        }
                        else
                        {
                            key = this.nextId;
                            this.pairIndex.put(new Integer(key), sourceKey, sourceId);
                            this.nextId++;
                        }
                        header.putInt(targetKeyEntry, key);
                    }

                    int region = 1;

                    if (regionEntry >= 0)
                    {
                        region = header.getInt(regionEntry);
                    }

                    int id = -9999;

                    if (this.includeAll || region == 1)
                    {
                        if (!rowByKey.containsKey(key))
                        {
                            int m;
                            id = key;

                            m = table.row_increment();

                            for (int n = 0; n < j; n++)
                            {
                                if ((targetTypes[n] == DataType.Int) || (targetTypes[n] == DataType.Short))
                                {
                                    int value = header.getInt(sourceEntries[n]);
                                    table.putInt(m, targetColumns[n], value);
                                }
                                else
                                {
                                    double value = header.getDouble(sourceEntries[n]);
                                    table.putDouble(m, targetColumns[n], value);
                                }
                            }

                            table.putInt(m, keyColumn, id);
                            table.putInt(m, idColumn, key);

                            rowByKey.put(new Integer(m), key);
                            rowCount++;
                        }
                        else
                        {
                            int row = rowByKey.get(key);
                            id = table.getInt(row, keyColumn);
                            header.putInt(targetRegionEntry, id);
                        }
                    }
                    header.putInt(targetRegionEntry, id);

                    header.putInt(targetIdEntry, id);
                }
                catch (Exception e)
                {
                    throw wrapException(e);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private static Exception wrapException(Exception e)
    {
        return e;
    }
}
