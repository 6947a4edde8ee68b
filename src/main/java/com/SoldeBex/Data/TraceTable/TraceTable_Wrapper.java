/*
 * Wraps a trace table opened from a path, plus single-column indexers for ShotID and ReceiverID
 * that are built from the table whenever the stored ones are not valid. Range or list queries on
 * those two columns ask the indexer for matching row numbers, collect them in a shared row list,
 * then have the table fill an ensemble from that list. Other columns fall back to the table's own
 * selection. prepareIndexColumn fills the same shared list that setIntValueUsingPreparedIndices
 * writes through, so calling a ShotID or ReceiverID populateEnsemble in between replaces the
 * selection. Index building makes two full passes over the rows, and errors are recorded in
 * ExceptionMonitor, with some methods rethrowing.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class TraceTable_Wrapper implements ITraceTable_Wrapper {

    /**
     * Exposes the indexers so callers can query them directly. They stay null if construction
     * failed before they were created.
     */
    public TraceTable_SingleColumnIndexer receiverIndexer() {return m_receiverIndexer;}
    public TraceTable_SingleColumnIndexer shotIndexer() {return m_shotIndexer;} 
    
    
    protected TraceTable_TwoColumnIndexer m_gridIndexer;    
    protected TraceTable_SingleColumnIndexer m_receiverIndexer;
    protected TraceTable_SingleColumnIndexer m_shotIndexer;
    
    
    protected TraceTable m_traceTable;
    /**
     * Shared selection of row numbers. Only the first m_indexCount entries belong to the current
     * selection, and later entries are never read.
     */
    protected Column_Long m_indexColumn = new Column_Long();
    protected int m_indexCount = 0;
    
    
    public TraceTable_Wrapper(String path)
    {
        try
        {
            // Built first because the indexer checks below need it. If it throws, both indexers
            // stay null.
            m_traceTable = new TraceTable(path, "Trace");
            
            m_receiverIndexer = new TraceTable_SingleColumnIndexer(path, "ReceiverID");
            // A valid stored index is reused as is. The index is rebuilt only when it is not valid
            // and the table actually has the column.
            if (!m_receiverIndexer.valid() && m_traceTable.column_exists("ReceiverID"))
                createIndex(m_receiverIndexer, "ReceiverID");
                
            m_shotIndexer = new TraceTable_SingleColumnIndexer(path, "ShotID");
            if (!m_shotIndexer.valid() && m_traceTable.column_exists("ShotID"))
                createIndex(m_shotIndexer, "ShotID");
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Rebuilds from the current table contents. Failures are recorded but not rethrown.
     */
    public void recreateReceiverIndex() 
    {
        try 
        {
            createIndex(m_receiverIndexer, "ReceiverID");
        } 
        catch (Exception error) 
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Writes one value per line to <table path>/<column>_export.txt, in row order. A column that
     * does not exist produces no file.
     */
    public void exportColumn(String columnName, boolean forceInt)
    {
        try
        {
            if (!m_traceTable.column_exists(columnName))
                return;

            int indexCol = m_traceTable.column_indexOfColumn(columnName);
            DataType type = m_traceTable.column_type(indexCol);
            // Int and Short columns are written as integers. Any other type is read as float.
            boolean isInt = (type == DataType.Int || type == DataType.Short);
            
            String fileName = m_traceTable.path() + "/" + columnName + "_export.txt";
            
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            for (int row = 0; row < m_traceTable.rowCount(); row++)
            {
                if (isInt)
                    out.println(Integer.toString(m_traceTable.getInt(row, indexCol)));
                else 
                {
                    float v = m_traceTable.getFloat(row, indexCol);
                    if (forceInt)
                        out.println(Integer.toString(Math.round(v)));
                    else
                        out.println(Float.toString(v));
                }
                
                // Progress output every 100000 rows, including row 0.
                if ((row % 100000)==0)
                    System.out.println(" "+row);
            }
            
            out.close();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Rebuilds the grid indexer from the Inline and Crossline columns. Failures are recorded, not
     * rethrown.
     */
    public void recomputeGridIndexer()
    {
        try
        {
            createDoubleIndex(m_gridIndexer, "Inline", "Crossline"); 
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Two-column ranges go straight to the table without an indexer, and the shared row list is
     * left untouched.
     */
    public void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1,
            String columnName2, int min2, int max2) throws Exception
    {
        try
        {
            
           m_traceTable.populateEnsemble(ensemble, columnName1, min1, max1,
                    columnName2, min2, max2);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
        
    public void prepareIndexColumn(String columnName, int min, int max) throws Exception
    {
        try
        {

            // Resets the selection, so rows never carry over from an earlier call.
            m_indexCount = 0;
        
            if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
            {
                // Bounds are inclusive: min=5, max=7 looks up 5, 6 and 7, while min greater than
                // max selects nothing. Each get call is given the current count as its write
                // position, and its result becomes the next position. Rows therefore come out
                // grouped by value, not by row number.
                for (int v = min; v <= max; v++)
                    m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
            }
            else if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
            {
                for (int v = min; v <= max; v++)
                    m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
            }
            else
            {
                int colIndex =m_traceTable.column_indexOfColumn(columnName);
                // Without an indexer, every row is scanned and rows within [min, max] are kept in
                // ascending row order.
                for (int row = 0; row < m_traceTable.rowCount(); row++)
                {
                    int v = m_traceTable.getInt(row, colIndex);
                    if (v >= min && v <=max)
                    {
                        m_indexColumn.putInt(m_indexCount, row);
                        m_indexCount++;
                    }
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Writes v into the column at every row of the last prepared selection. A missing column is
     * silently ignored.
     */
    public void setIntValueUsingPreparedIndices(String columnName, int v) throws Exception
    {
        try
        {
            if (!m_traceTable.column_exists(columnName))
               return;
        
            int colIndex = m_traceTable.column_indexOfColumn(columnName);
            for (int n = 0; n < m_indexCount; n++)
            {
                int row = m_indexColumn.getInt(n);
                m_traceTable.putInt(row, colIndex, v);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * For ShotID or ReceiverID with a valid indexer, this overwrites the shared selection before
     * passing it to the table. Other columns use the table's range query.
     */
    public void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception
    {
        try
        {
            if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
            {
                m_indexCount = 0;
                for (int v = min; v <= max; v++)
                    m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
               
                m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
            }
            else if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
            {
                m_indexCount = 0;
                for (int v = min; v <= max; v++)
                    m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
               
                m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
            }
            else
                m_traceTable.populateEnsemble(ensemble, columnName, min, max);
        } 
        catch (Exception error) 
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Values are looked up in list order, each appending its rows to the shared selection.
     */
    public void populateEnsemble(Ensemble ensemble, String columnName, List<Integer> values) throws Exception
    {
        try
        {
            if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
            {
                m_indexCount = 0;
                for (Integer v : values)
                {
                    m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
                }
               
                m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
            }
            else if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
            {
                m_indexCount = 0;
                for (Integer v : values)
                {
                    m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
                }
               
                m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
            }
            else
            {
                m_traceTable.populateEnsemble(ensemble, columnName, values);
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * The indexer is cleared before the column checks, so a missing column leaves it empty rather
     * than stale.
     */
    public void createDoubleIndex(TraceTable_TwoColumnIndexer indexer, String colName1, String colName2) throws Exception
    {
        try
        {
            Runtime rt = java.lang.Runtime.getRuntime();

            indexer.clear();
            if (!m_traceTable.column_exists(colName1))
                return;
            if (!m_traceTable.column_exists(colName2))
                return;

            // The row count is narrowed to int, which limits indexing to int-sized tables.
            int rowCount = (int)m_traceTable.rowCount();
            
            // The printed figures are the drop in free heap since this point, so the first print
            // is about zero.
            long startMem = rt.freeMemory();
            System.out.println("call prepare_FirstPass.."+Integer.toString((int)(startMem-rt.freeMemory())));
                        
            
            indexer.prepare_FirstPass(rowCount);

            System.out.println("after prepare_FirstPass.."+Integer.toString((int)(startMem-rt.freeMemory())));

            
            int index1 = m_traceTable.column_indexOfColumn(colName1);
            int index2 = m_traceTable.column_indexOfColumn(colName2);

            // The first pass feeds every key pair without row numbers, and prepare_SecondPass is
            // called only after all of them.
            for (int row = 0; row < rowCount; row++) 
            {
                int key1 = m_traceTable.getInt(row, index1);
                int key2 = m_traceTable.getInt(row, index2);
                indexer.add_FirstPass(key1, key2);

            }
            System.out.println("after add_FirstPass.."+Integer.toString((int)(startMem-rt.freeMemory())));

            indexer.prepare_SecondPass();
            System.out.println("after prepare_SecondPass.."+Integer.toString((int)(startMem-rt.freeMemory())));

            // The second pass must visit the same rows with the same keys as the first, this time
            // adding each row number.
            for (int row = 0; row < rowCount; row++) {
                int key1 = m_traceTable.getInt(row, index1);
                int key2 = m_traceTable.getInt(row, index2);

                indexer.add_SecondPass(key1, key2, row);
            }
            System.out.println("after add_SecondPass.."+Integer.toString((int)(startMem-rt.freeMemory())));
            // Must follow the second pass.
            indexer.finished_SecondPass();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Same two-pass sequence as createDoubleIndex, for one key column. A missing column leaves the
     * indexer cleared and empty.
     */
    public void createIndex(TraceTable_SingleColumnIndexer indexer, String colName) throws Exception {
        try {

            indexer.clear();
            if (!m_traceTable.column_exists(colName))
            {
                return;
            }
            int rowCount = (int) m_traceTable.rowCount();

            indexer.prepare_FirstPass(rowCount);

            int index = m_traceTable.column_indexOfColumn(colName);

            for (int row = 0; row < rowCount; row++) {
                int id = m_traceTable.getInt(row, index);
                indexer.add_FirstPass(id);

            }

            indexer.prepare_SecondPass();
            for (int row = 0; row < rowCount; row++) {
                int id = m_traceTable.getInt(row, index);

                indexer.add_SecondPass(id, row);
            }
            indexer.finished_SecondPass();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    @Override
    public String path() {
        return m_traceTable.path();
    }

    @Override
    public ITraceTable traceTable() {
        return m_traceTable;
    }

    @Override
    public void recreateIndexers() {
        try 
        {
            createIndex(m_shotIndexer, "ShotID");
            createIndex(m_receiverIndexer, "ReceiverID");
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    
    
    
    
}
