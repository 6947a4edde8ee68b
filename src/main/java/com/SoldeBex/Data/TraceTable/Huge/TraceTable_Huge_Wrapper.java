/*
 * Gives access to a large on-disk trace table and keeps ShotID and ReceiverID indexers beside it.
 * The constructor opens the table and builds any index that loaded no entries, provided its column
 * exists. Lookups by ShotID or ReceiverID first gather matching row numbers through the indexer
 * into m_indexColumn, and fall back to a scan or to the table's own query when the indexer yields
 * no rows. setIntValueUsingPreparedIndices then writes over whichever rows were gathered last.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class TraceTable_Huge_Wrapper implements ITraceTable_Wrapper
{
	protected TraceTable_Huge_SingleColumnIndexer m_receiverIndexer;
	public TraceTable_Huge_SingleColumnIndexer receiverIndexer() {return m_receiverIndexer;}
	
	protected TraceTable_Huge_SingleColumnIndexer m_shotIndexer;
	public TraceTable_Huge_SingleColumnIndexer shotIndexer() {return m_shotIndexer;}
	
	protected TraceTable_Huge m_traceTable;
	
	/**
	 * Scratch list of row numbers shared by prepareIndexColumn, the populateEnsemble overloads and
	 * setIntValueUsingPreparedIndices; only its first m_indexCount slots are current.
	 */
	protected Column_Long m_indexColumn = new Column_Long();
	protected int m_indexCount = 0;
	
	/**
	 * Errors are only logged, so a failure part-way leaves the later fields null.
	 */
	public TraceTable_Huge_Wrapper(String path)
	{		
		try
		{	
			m_traceTable = new TraceTable_Huge(path, "Trace");
			
			m_receiverIndexer = new TraceTable_Huge_SingleColumnIndexer(path, "ReceiverID");
			
			// valid() is true only when the indexer loaded entries, so a missing or empty index is
			// rebuilt from the table here.
			if (!m_receiverIndexer.valid() && m_traceTable.column_exists("ReceiverID"))
				createIndex(m_receiverIndexer, "ReceiverID");
			
			m_shotIndexer = new TraceTable_Huge_SingleColumnIndexer(path, "ShotID");
			
			if (!m_shotIndexer.valid() && m_traceTable.column_exists("ShotID"))
				createIndex(m_shotIndexer, "ShotID");
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void recreateReceiverIndex()
	{
		try
		{
			// createIndex deletes the old index first, so if the column is gone the indexer ends
			// up empty.
			createIndex(m_receiverIndexer, "ReceiverID");			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void recreateIndexers()
	{
		try
		{
			createIndex(m_shotIndexer, "ShotID");
			createIndex(m_receiverIndexer, "ReceiverID");
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Writes one value per row to path/column_export.txt: Int and Short columns as integers,
	 * others as floats, rounded to the nearest int when forceInt is set; progress goes to standard
	 * output every 100000 rows, starting at row 0.
	 */
	@Override
	public void exportColumn(String columnName, boolean forceInt)
	{
		try
		{
			if (!m_traceTable.column_exists(columnName))
				return;
			
			int indexCol = m_traceTable.column_indexOfColumn(columnName);
			DataType type = m_traceTable.column_type(indexCol);
			
			boolean isInt = type == DataType.Int || type == DataType.Short;
			String fileName = m_traceTable.path() + "/" + columnName + "_export.txt";
			
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
			
			for(long row = 0; row < m_traceTable.rowCount(); row++)
			{
				if (isInt)
				{
					out.println(Integer.toString(m_traceTable.getInt(row, indexCol)));
				}
				else
				{
					float v = m_traceTable.getFloat(row, indexCol);
					
					if (forceInt)
					{
						out.println(Integer.toString(Math.round(v)));
					}
					else
					{
						out.println(Float.toString(v));
					}
				}				
				
				if (row % 100000 == 0)
					System.out.println(" " + row);				
			}
			
			out.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Two-column queries go straight to the table without using the indexers.
	 */
	@Override
	public void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1, String columnName2, int min2, int max2) throws Exception
	{
		try
		{
			m_traceTable.populateEnsemble(ensemble, columnName1, min1, max1, columnName2, min2, max2);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Gathers the rows whose value lies in the inclusive range [min, max] into m_indexColumn, for
	 * later use by setIntValueUsingPreparedIndices.
	 */
	@Override
	public void prepareIndexColumn(String columnName, int min, int max) throws Exception
	{
		try
		{			
			m_indexCount = 0;

			if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
			{
				for(int v = min; v <= max; v++)
				{	
					m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
				}
				
				// An index that yields no rows is passed over, and the scan below runs instead.
				if (m_indexCount > 0)
					return;
			}

			if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
			{
				for(int v = min; v <= max; v++)
				{	
					m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
				}
				
				if (m_indexCount > 0)
					return;
			}
			
			// Reaching here means m_indexCount is still 0, so the scan fills from the start; with
			// min 10 and max 12 it gathers every row whose value is 10, 11 or 12, in row order.
			int colIndex = m_traceTable.column_indexOfColumn(columnName);
				
			for(long row = 0; row < m_traceTable.rowCount(); row++)
			{
				int v = m_traceTable.getInt(row, colIndex);
				
				if (v >= min && v <= max)
				{
					m_indexColumn.putLong(m_indexCount, row);
					m_indexCount++;
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Writes v into columnName at each row from the last gathered set, so it must follow
	 * prepareIndexColumn; it does nothing if the column is missing.
	 */
	@Override
	public void setIntValueUsingPreparedIndices(String columnName, int v) throws Exception
	{		
		try
		{
			if (!m_traceTable.column_exists(columnName))
				return;
			
			int colIndex = m_traceTable.column_indexOfColumn(columnName);
			
			for(int n = 0; n < m_indexCount; n++)
			{
				long row = m_indexColumn.getLong(n);
				m_traceTable.putInt(row, colIndex, v);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Takes the same index-first path as prepareIndexColumn but passes the gathered rows to the
	 * table; with no indexed rows it uses the table's own range query.
	 */
	@Override
	public void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception
	{
		try
		{
			if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
			{
				m_indexCount = 0;
				
				for(int v = min; v <= max; v++)
				{	
					m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
				}
				
				if (m_indexCount > 0)
				{				
					m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
					return;
				}
			}
			
			if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
			{
				m_indexCount = 0;
				for(int v = min; v <= max; v++)
				{	
					m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
				}
								
				if (m_indexCount > 0)
				{
					m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);
					return;
				}
			}
			
			m_traceTable.populateEnsemble(ensemble, columnName, min, max);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}	
	
	/**
	 * Values are looked up in list order, so the rows come out grouped by value in that order.
	 */
	public void populateEnsemble(Ensemble ensemble, String columnName, List<Integer> values) throws Exception
	{
		try
		{
			if (columnName.equalsIgnoreCase("ShotID") && m_shotIndexer.valid())
			{
				m_indexCount = 0;
				
				for(Integer v : values)
				{	
					m_indexCount = m_shotIndexer.get(v, m_indexCount, m_indexColumn);
				}
				
				if (m_indexCount > 0)
				{
					m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);				
					return;
				}
			}
			
			if (columnName.equalsIgnoreCase("ReceiverID") && m_receiverIndexer.valid())
			{
				m_indexCount = 0;
				
				for(Integer v : values)
				{	
					m_indexCount = m_receiverIndexer.get(v, m_indexCount, m_indexColumn);
				}
								
				if (m_indexCount > 0)
				{
					m_traceTable.populateEnsemble(ensemble, m_indexColumn, m_indexCount);				
					return;
				}
			}
						
			m_traceTable.populateEnsemble(ensemble, columnName, values);			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}	
	
	/**
	 * Rebuilds from scratch with the run-based scheme. Rows are fed in ascending order, so an
	 * incoming row is never below its run's expected row, and an entry turns Funky only by
	 * exceeding the run limit. An empty table leaves the indexer with no entries, so valid() stays
	 * false.
	 */
	public void createIndex(TraceTable_Huge_SingleColumnIndexer indexer, String colName) throws Exception
	{
		try
		{
			indexer.clear();
			
			if (!m_traceTable.column_exists(colName))
				return;
			
			indexer.prepare_new();
			
			int index = m_traceTable.column_indexOfColumn(colName);
			
			long rowCount = m_traceTable.rowCount();
				
			for(long row = 0; row < rowCount; row++)
			{
				int id = m_traceTable.getInt(row, index);
				indexer.add_new(id, row);
			}
			
			indexer.finish_new();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	@Override
	public String path()
	{
		return m_traceTable.path();
	}
	
	@Override
	public ITraceTable traceTable()
	{
		return m_traceTable;
	}
}
