package com.SoldeBex.Ensemble;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// Headers for an ensemble.
public class EnsembleHeaderDictionary implements Serializable
{
    // Individual dictionary and FieldRecord definition
    public static class Entry implements Serializable
    {
        /**
         * Index is the field record index, which is not always the position in the list;
         * getIndexInListArray returns the position.
         */
        public String Table;
        public String Column;
        public DataType PreferredType;
        public int Index = -999999;
        public DataType ConnectedColumnType;
        public int ConnectedColumnIndex = -999;
        public int ArrayLength = 1;

        public Entry(String iTable, String iColumn, DataType iPreferredType, int iIndex)
        {
            Table = iTable;
            Column = iColumn;
            PreferredType = iPreferredType;
            Index = iIndex;
            int ii = 0;
            if (Column.equals("3DM_YCORD") || Column.equals("NN_NORM_CONST"))
                ii++;
            if (ii == 0)
                ii++;
        }

        public Entry(String iTable, String iColumn, DataType iPreferredType, int iIndex, int iArrayLength)
        {
            Table = iTable;
            Column = iColumn;
            PreferredType = iPreferredType;
            Index = iIndex;
            ArrayLength = iArrayLength;
            int ii = 0;
            if (Column.equals("3DM_YCORD") || Column.equals("NN_NORM_CONST"))
                ii++;
            if (ii == 0)
                ii++;
        }


        /**
         * Only Table, Column, PreferredType, Index and ArrayLength are carried over.
         * ConnectedColumnType and ConnectedColumnIndex go back to their defaults.
         */
        public Entry createExactCopy()
        {
            return new Entry(Table, Column, PreferredType, Index, ArrayLength);
        }

    }

    // Class fields
    protected ArrayList<Entry> m_list = new ArrayList();
    /**
     * This holds the entries that clear() removed, so addEntry can bring back the same Entry
     * object instead of making a new one.
     */
    protected ArrayList<Entry> m_dummyList = new ArrayList();

    // Constructor
    public EnsembleHeaderDictionary()
    {
    }


    protected EnsembleHeaderDictionary(EnsembleHeaderDictionary mapDictionary, ArrayList<Entry> inputList)
            throws Exception
    {
        // Entries are first rebuilt through addEntry with sequential indices, then each Index is
        // overwritten with the map dictionary's index. A name missing from mapDictionary throws.
        // Repeated table/column pairs in inputList collapse into one entry.
        try
        {
            // Establish a list of headers and types
            for (Entry dictEntry : inputList)
                addEntry(dictEntry.Table, dictEntry.Column, dictEntry.PreferredType, dictEntry.ArrayLength);

            // Set the index values to the original dictionary
            for (Entry dictEntry : m_list)
                dictEntry.Index = mapDictionary.getEntryIndex(dictEntry.Table, dictEntry.Column);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public int size()
    {
        // Accessor for number of entries
        return m_list.size();
    }


    public void print()
    {
        // Diagnostic
        try
        {
            for (int n = 0; n < m_list.size(); n++)
            {
                EnsembleHeaderDictionary.Entry dict = getEntry(n);
                System.out.println("Dictionary entry: " + n + ", " + dict.Table + ", " + dict.Column + ", " + dict.PreferredType);
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            e.printStackTrace();
        }
    }


    public Entry getEntry(int index)
            throws Exception
    {
        try
        {
            // An index out of range is logged and rethrown.
            return m_list.get(index);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public void clear()
    {
        // Clear the contents
        try
        {
            // Only the entries from the latest clear are kept for revival; anything left over from
            // an earlier clear is dropped.
            m_dummyList.clear();
            for (Entry dictEntry : m_list)
                m_dummyList.add(dictEntry);
            m_list.clear();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    public EnsembleHeaderDictionary createExactCopy()
            throws Exception
    {
        // Create an exact copy.  The indices of the method exactly match the original
        try
        {
            // Passing this as the map makes every copied Index equal to the original's, even where
            // the indices are not sequential.
            EnsembleHeaderDictionary dict = new EnsembleHeaderDictionary(this, m_list);
            return dict;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public boolean compare(EnsembleHeaderDictionary compareDict)
    {
        // Perform an identity comparison of the dictionaries.  The indices must match
        try
        {
            // The check runs both ways: every name in each dictionary must exist in the other with
            // the same Index. List order, PreferredType and ArrayLength are not compared, and
            // names match ignoring case. Any exception gives false.
            if (compareDict == null)
                return false;

            // Compare the dictionary contents
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                if (!compareDict.containsEntry(dictEntry.Table, dictEntry.Column))
                    return false;
                if (compareDict.getEntryIndex(dictEntry.Table, dictEntry.Column) != getEntryIndex(dictEntry.Table, dictEntry.Column))
                    return false;
            }

            // Compare the dictionary contents
            ArrayList<Entry> inputHeaderList = compareDict.getList();
            for (EnsembleHeaderDictionary.Entry dictEntry : inputHeaderList)
            {
                if (!containsEntry(dictEntry.Table, dictEntry.Column))
                    return false;
                if (compareDict.getEntryIndex(dictEntry.Table, dictEntry.Column) != getEntryIndex(dictEntry.Table, dictEntry.Column))
                    return false;
            }

            // Return true to indicate the dictionaries are the same
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }


    // Return the list components
    protected ArrayList<EnsembleHeaderDictionary.Entry> getList()
    {
        return m_list;
    }


    // Create a list of columns that match the input table
    public ArrayList<EnsembleHeaderDictionary.Entry> getListOfColumns(String table)
            throws Exception
    {
        try
        {
            ArrayList<EnsembleHeaderDictionary.Entry> outList = new ArrayList();
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                // The table name must match exactly, including case, unlike containsEntry and the
                // index lookups.
                if (table.equals(dictEntry.Table))
                    outList.add(dictEntry);
            }
            return outList;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Create a list of column names that match the input table and have the given prefix
    public ArrayList<String> getListOfColumnNames(String table, String snippet)
            throws Exception
    {
        try
        {
            ArrayList<String> outList = new ArrayList();
            // The prefix test ignores case, but the table must match exactly. The sort is plain
            // String order, so upper case sorts before lower case.
            String upperSnippet = snippet.toUpperCase();
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                if (!table.equals(dictEntry.Table))
                    continue;
                String upperColumn = dictEntry.Column.toUpperCase();
                if (upperColumn.startsWith(upperSnippet))
                    outList.add(dictEntry.Column);
            }

            Collections.sort(outList);
            return outList;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Create a list of column names that match the input table
    public ArrayList<String> getListOfColumnNames(String table)
            throws Exception
    {
        try
        {
            ArrayList<String> outList = new ArrayList();
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                if (!table.equals(dictEntry.Table))
                    continue;
                outList.add(dictEntry.Column);
            }

            Collections.sort(outList);
            return outList;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Create a list of column names that match the first break definition
    public ArrayList<String> getListOfFirstBreakNames()
            throws Exception
    {
        try
        {
            ArrayList<String> outList = new ArrayList();
            // "Trace" is matched ignoring case, but "FBP_" must match exactly, the same rule
            // addRequiredPick uses.
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                // Must be in the Trace table first
                if (!dictEntry.Table.equalsIgnoreCase("Trace"))
                    continue;

                // Check that the the column meets the criteria
                if (dictEntry.Column.startsWith("FBP_"))
                    outList.add(dictEntry.Column);
            }

            Collections.sort(outList);
            return outList;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    // Create a list of table names
    // Load table names and column names
    public ArrayList<String> getListOfTableNames()
            throws Exception
    {
        try
        {
            ArrayList<String> outList = new ArrayList();

            // Load the table names.  Only store a unique set of entries
            HashMap<String, String> tempHash = new HashMap();
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                // "Kill" tables are left out. Duplicates are removed by exact spelling, so "Trace"
                // and "TRACE" would both be listed.
                if (dictEntry.Table.equalsIgnoreCase("Kill"))
                    continue;

                if (tempHash.containsKey(dictEntry.Table))
                    continue;
                tempHash.put(dictEntry.Table, dictEntry.Table);
                outList.add(dictEntry.Table);
            }

            // Sort the table names
            Collections.sort(outList);
            return outList;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public boolean containsEntry(String table, String column)
            throws Exception
    {
        try
        {
            // Null names give false rather than an exception.
            if (table == null || column == null)
                return false;

            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return true;
            return false;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    public int addEntry(String table, String column, DataType preferredType)
            throws Exception
    {
        // A single value per field is the default.
        return addEntry(table, column, preferredType, 1);
    }


    public int addEntry(String table, String column, DataType preferredType, int arrayLength)
            throws Exception
    {
        // Empty names throw "Invalid names". Null names throw as well; both are logged and
        // rethrown.
        try
        {
            // Check the input names
            if (table.length() < 1 || column.length() < 1)
                throw new Exception("Invalid names");

            // First check the existing list
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
            {
                // An existing name returns its current Index. The preferredType and arrayLength
                // passed in are then ignored.
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return dictEntry.Index;
            }

            // If the entry exists in the dummy list, add it back
            for (EnsembleHeaderDictionary.Entry dictEntry : m_dummyList)
            {
                // A cleared entry comes back only if its type matches. It gets a new Index equal
                // to the current list size, which may differ from its index before the clear, and
                // it keeps its own ArrayLength. Removing it during the loop is safe because the
                // method returns at once.
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column) && preferredType == dictEntry.PreferredType)
                {
                    // Add the entry to the main list
                    dictEntry.Index = m_list.size();
                    m_list.add(dictEntry);
                    m_dummyList.remove(dictEntry);
                    return dictEntry.Index;
                }
            }

            // Create a new field record
            Entry dictEntry = new Entry(table, column, preferredType, m_list.size(), arrayLength);
            // The new Index is the list size before adding, so with three entries the new one gets
            // 3.
            m_list.add(dictEntry);
            return dictEntry.Index;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // Throw an exception if the entry does not exist
    // Accessor of preferred type
    public DataType getPreferredType(String table, String column)
            throws Exception
    {
        try
        {
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return dictEntry.PreferredType;
            // A missing name is an error here; getEntryIndex_ReturnInvalid is the variant that
            // does not throw.
            throw new Exception("entry does not exist");
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // Throw an exception if the entry does not exist
    // Accessor of field record index
    public int getEntryIndex(String table, String column)
            throws Exception
    {
        try
        {
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return dictEntry.Index;
            throw new Exception("entry does not exist");
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // Throw an exception if no match
    // Accessor of field record index in the list array rather than the field index
    public int getIndexInListArray(String table, String column)
            throws Exception
    {
        try
        {
            // This returns the position in m_list, which differs from Index once indices were
            // copied from another dictionary.
            for (int m = 0; m < m_list.size(); m++)
            {
                Entry dictEntry = m_list.get(m);
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return m;
            }
            throw new Exception("entry does not exist");
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // Do not throw an exception if no match
    // Accessor of field record index
    public int getEntryIndex_ReturnInvalid(String table, String column)
            throws Exception
    {
        try
        {
            for (EnsembleHeaderDictionary.Entry dictEntry : m_list)
                if (table.equalsIgnoreCase(dictEntry.Table) && column.equalsIgnoreCase(dictEntry.Column))
                    return dictEntry.Index;
            // -9999 means "not found"; callers must check for it before using the result as an
            // index.
            return -9999;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
}
