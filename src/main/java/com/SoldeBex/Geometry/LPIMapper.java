/*
 * Keeps a table that maps (line, point, index) keys to integer IDs, held both as four parallel
 * columns for file storage and as a hash for lookup. add appends a row to the columns and the
 * hash, save writes the flags and columns, and read loads them and rebuilds the hash.
 * prepEnsembleID looks up each trace's key and writes the ID into its header. The two flags reduce
 * the key by replacing line or index with -9999, so they must match between add and getID; read
 * overwrites them with the saved values.
 */
package com.SoldeBex.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

// Maps a line number, point number, point index tuple to a trace ID

public class LPIMapper
{
	/**
	 * When false, add and getID store and look up -9999 in place of the line, so the key depends
	 * only on point and index.
	 */
	public boolean UseLineNumber = true;
	public boolean UsePointIndex = true;
	
	//number of mapped entries
	protected int m_count = 0;
	
	public int count()
	{
		return m_count;
	}
	
	/**
	 * Row n of each column holds the nth added entry, and m_count is the next free row.
	 */
	protected Column_Int m_id, m_line, m_point, m_index;
	protected HashMap_Integers<Integer> m_hash = new HashMap_Integers<Integer>();
	
	public LPIMapper()
	{	
		try
		{
			this.m_id = new Column_Int("ID");
			this.m_line = new Column_Int("Line");
			this.m_point = new Column_Int("Point");
			this.m_index = new Column_Int("Index");
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}	
	
	public void prepEnsembleID(Ensemble ensemble, String table)
	{
		try
		{
			// The same ID is written to two header entries, one under "Trace" and one under the
			// given table.
			int indexTraceID = ensemble.dictionary().addEntry("Trace", table + "ID", DataType.Int);
			int indexTableID = ensemble.dictionary().addEntry(table, table + "ID", DataType.Int);
			
			// -9999 marks a missing entry, so the trace's value stays -9999, the same placeholder
			// add stores when a flag is off.
			int indexPoint = -9999;
			if(ensemble.dictionary().containsEntry(table, "PointNumber"))
			{
				indexPoint = ensemble.dictionary().getEntryIndex(table, "PointNumber");
			}
			
			int indexLine = -9999;
			if(ensemble.dictionary().containsEntry(table, "LineNumber"))
			{
				indexLine = ensemble.dictionary().getEntryIndex(table, "LineNumber");
			}
			
			int indexIndex = -9999;
			if(ensemble.dictionary().containsEntry(table, "PointIndex"))
			{
				indexIndex = ensemble.dictionary().getEntryIndex(table, "PointIndex");
			}
			
			for(int n = 0; n < ensemble.traceCount(); n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				
				int point = -9999;
				if(indexPoint >= 0)
					point = header.getInt(indexPoint);
				
				int line = -9999;
				if(indexLine >= 0)
					line = header.getInt(indexLine);
				
				int index = -9999;
				if(indexIndex >= 0)
					index = header.getInt(indexIndex);
				
				// If getID throws, the catch below ends the loop, and the remaining traces get no
				// ID.
				int id = this.getID(line, point, index);
				
				header.putInt(indexTraceID, id);
				header.putInt(indexTableID, id);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void read(String fileName)
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			
			int version = file.readInt();
			
			// Only format 1000 is read; any other version leaves the columns and count as they
			// were.
			if(version == 1000)
			{
				this.m_count = file.readInt();
				this.UseLineNumber = file.readBoolean();
				this.UsePointIndex = file.readBoolean();
				
				this.m_id.read(file);
				this.m_line.read(file);
				this.m_point.read(file);
				this.m_index.read(file);
			}
			
			file.close();
			
			// The hash is not stored on file, so it is rebuilt here from the loaded columns.
			for(int n = 0; n < this.m_count; n++)
			{
				int id = this.m_id.getInt(n);
				int line = this.m_line.getInt(n);
				int point = this.m_point.getInt(n);
				int index = this.m_index.getInt(n);
				
				this.m_hash.put(new Integer(id), line, point, index);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void save(String fileName)
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			
			int version = 1000;
			
			file.writeInt(version);
			
			if(version == 1000)
			{
				file.writeInt(this.m_count);
				file.writeBoolean(this.UseLineNumber);
				file.writeBoolean(this.UsePointIndex);
				
				this.m_id.save(file);
				this.m_line.save(file);
				this.m_point.save(file);
				this.m_index.save(file);
			}
			
			file.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public int getID(int line, int point, int index) throws Exception
	{
		try
		{
			if(this.UseLineNumber == false)
				line = -9999;
			
			if(this.UsePointIndex == false)
				index = -9999;
			
			return this.m_hash.get(line, point, index);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public void add(int id, int line, int point, int index) throws Exception
	{
		try
		{
			if(this.UseLineNumber == false)
				line = -9999;
			
			if(this.UsePointIndex == false)
				index = -9999;
			
			// Rejecting duplicates before writing keeps the columns and hash in step.
			if(this.m_hash.containsKey(line, point, index))
			{
				throw new Exception("Already exists");
			}
			
			// For example, with m_count 3 the entry fills row 3 and m_count becomes 4.
			this.m_id.putInt(this.m_count, id);
			this.m_line.putInt(this.m_count, line);
			this.m_point.putInt(this.m_count, point);
			this.m_index.putInt(this.m_count, index);
			
			this.m_count++;
			
			this.m_hash.put(new Integer(id), line, point, index);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
