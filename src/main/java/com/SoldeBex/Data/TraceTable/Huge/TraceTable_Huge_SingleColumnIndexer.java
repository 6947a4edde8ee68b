/*
 * Builds and reads an on-disk index from each integer value of one trace-table column to the row
 * numbers that hold it, so callers can fetch those rows without scanning the table. Two schemes
 * coexist. The run-based one (prepare_new, then add_new per row, then finish_new) keeps each
 * value's rows in memory as at most eleven contiguous runs and saves them to the .entry file. The
 * two-pass one (prepare_FirstPass, add_FirstPass per row, prepare_SecondPass, add_SecondPass per
 * row, finished_SecondPass) writes every row number to the .buffer file and each value's offset to
 * the .entry file. The constructor reloads whichever layout the .entry version names, and NewCode
 * tells get which map to read.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class TraceTable_Huge_SingleColumnIndexer
{
	
	/**
	 * A run of Count consecutive row numbers beginning at Start; the constructor makes a one-row
	 * run.
	 */
	public static class Segment
	{
		public long Start = -9999;
		public long Count = 0;
		
		public Segment(long start)
		{
			Start = start;
			Count = 1;
		}
	}
	
	/**
	 * Per-value record for the run-based scheme: Count tallies every row seen for the value, even
	 * after it turns Funky, while Segments holds runs only while Funky is false.
	 */
	public static class EntryNew
	{
		/**
		 * Once true, Segments is emptied and get returns no rows for this value.
		 */
		public boolean Funky = false;		
		public int Count = 0;
		public int Value = -9999;		
		public Segment CurrentSegment;
		public ArrayList<Segment> Segments = new ArrayList<Segment>();		
		
		public EntryNew(int value)
		{
			Value = value;
		}
		
		// Rows are kept as contiguous runs; out-of-order rows or too many runs mark the entry as Funky
		public void add(long row)
		{
			if (Funky) return;

			// add_new raises Count before calling here, so Count == 1 marks the value's first row
			// and opens its first run.
			if (Count == 1)
			{
				CurrentSegment = new Segment(row);
				Segments.add(CurrentSegment);
			}
			else
			{
				// Example: a run starting at 5 with Count 3 covers rows 5-7, so the expected row
				// is 8; row 8 lengthens the run, row 20 starts a new one, and any row below 8
				// makes the entry Funky.
				long predicted_row = CurrentSegment.Start + CurrentSegment.Count;
				
				if (row < predicted_row)
				{
					Funky = true;
					Segments.clear();
					return;
				}
				
				if (predicted_row == row)
				{
					CurrentSegment.Count++;
				}
				else
				{
					// The size is checked before adding, so a gap is accepted while there are at
					// most ten runs; that gives eleven runs at most, and a gap that would start a
					// twelfth turns the entry Funky.
					if (Segments.size() > 10)
					{
						Funky = true;
						Segments.clear();
						return;
					}
					
					CurrentSegment = new Segment(row);
					Segments.add(CurrentSegment);
				}
			}
		}
	}	
	
	/**
	 * Value to run-based entry, filled by add_new or by loading a version 5000 entry file.
	 */
	protected HashMap<HashKey_Integer, EntryNew> m_map_new = new HashMap<HashKey_Integer, EntryNew>();
	
	/**
	 * Set when a version 5000 file is loaded or finish_new runs; selects the map that get and
	 * valid(int) consult.
	 */
	public boolean NewCode = false;
	
	/**
	 * Per-value record for the two-pass scheme: Count comes from the first pass, Row and NumAdded
	 * from the second, and BufferOffset is the byte position of its record in the .buffer file.
	 */
	protected class Entry
	{
		public int Value;
		public int Count = 0;
		public int NumAdded = 0;
		public long BufferOffset = 0;
		public long[] Row;
		
		public Entry(int value)
		{
			Value = value;
		}
	}
	
	protected String m_fileName_Buffer = "";
	protected String m_fileName_Entry = "";
	
	protected String m_path;
	protected String m_columnName;
	
	/**
	 * Reused lookup key so that queries don't allocate; entries are always stored under a fresh
	 * key, because changing a key the map already holds would lose the entry.
	 */
	protected HashKey_Integer m_tempKey = new HashKey_Integer(0);
	protected HashMap<HashKey_Integer, Entry> m_map = new HashMap<HashKey_Integer, Entry>();
	/**
	 * Expected total from prepare_FirstPass; finished_SecondPass requires the per-value counts to
	 * add up to it.
	 */
	protected long m_rowCount = 0;
	
	/**
	 * Width of row numbers in the .buffer file: Long for versions 1002 and 5000, Int for 1000 and
	 * 1001.
	 */
	protected DataType m_indexDataType = DataType.Int;
	
	/**
	 * Set by a load or a finished build and cleared by clear; valid(int) checks it, whereas
	 * valid() only checks whether either map holds entries.
	 */
	protected boolean m_valid = false;
	
	/**
	 * Magic number at the head of every .entry file, whatever its version.
	 */
	protected static final int OldMagic = 434324;
	
	public boolean valid()
	{
		return m_map.size() > 0 || m_map_new.size() > 0;
	}
	
	public TraceTable_Huge_SingleColumnIndexer(String path, String colName) throws Exception
	{
		try
		{
			m_columnName = colName;
			m_path = path;			
			m_fileName_Buffer = fileNameBuffer(path, colName);
			m_fileName_Entry = fileNameEntry(path, colName);
			
			// With neither file present there is nothing to load, so the indexer stays empty and
			// m_valid stays false until a build finishes.
			if (!Tools_FileSystem.exists_file(m_fileName_Buffer) && !Tools_FileSystem.exists_file(m_fileName_Entry))
			{		
				clear();
				return;
			}	

			readEntries();
			m_valid = true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public void clear() throws Exception
	{
		try
		{
			m_map.clear();
			m_map_new.clear();
			// Both index files are deleted along with the maps, so a rebuild starts with nothing
			// on disk.
			Tools_FileSystem.deleteFile(m_fileName_Buffer);
			Tools_FileSystem.deleteFile(m_fileName_Entry);
			m_valid = false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Dispatches on the version that follows the magic; each layout is an entry count followed by
	 * fixed-size fields per entry. An unrecognised version leaves both maps empty without
	 * throwing.
	 */
	protected void readEntries() throws Exception
	{
		try
		{
			m_map.clear();
			m_map_new.clear();
			
			RandomAccessFile file = new RandomAccessFile(m_fileName_Entry, "rw");
			
			m_indexDataType = DataType.Int;
			
			int magic = file.readInt();
			int version = file.readInt();
			
			if (magic != OldMagic)
			{
				file.close();
				throw new Exception("tempMagic != magic");
			}
			
			// Version 5000 stores, per entry, a boolean Funky, an int value, an int row count and
			// an int run count, then a long start and a long length for each run; it uses no
			// .buffer file.
			if (version == 5000)
			{			
				NewCode = true;
				m_indexDataType = DataType.Long;
				
				int num = file.readInt();
				
				for (int n = 0; n < num; n++)
				{
					EntryNew e = new EntryNew(0);
					e.Funky = file.readBoolean();
					e.Value = file.readInt();
					e.Count = file.readInt();
					int ns = file.readInt();
					
					for (int k = 0;k < ns; k++)
					{
						long start = file.readLong();
						// The Segment constructor sets Count to 1, so the stored run length
						// overwrites it here.
						Segment s = new Segment(start);
						s.Count = file.readLong();
						e.Segments.add(s);
					}
					
					m_map_new.put(new HashKey_Integer(e.Value), e);
				}
				
				file.close();
				return;
			}
		
			// Versions 1002 and 1001 share this entry layout with a long offset; they differ only
			// in whether .buffer row numbers are read as longs or ints.
			if (version == 1002)
			{			
				m_indexDataType = DataType.Long;
				
				int num = file.readInt();
				
				for (int n = 0; n < num; n++)
				{
					Entry e = new Entry(0);				
					e.Value = file.readInt();			
					e.Count = file.readInt();
					e.BufferOffset = file.readLong();
					m_map.put(new HashKey_Integer(e.Value), e);
				}
				
				file.close();
				return;
			}			
			
			if (version == 1001)
			{			
				int num = file.readInt();
				
				for (int n = 0; n < num; n++)
				{
					Entry e = new Entry(0);					
					e.Value = file.readInt();			
					e.Count = file.readInt();
					e.BufferOffset = file.readLong();
					m_map.put(new HashKey_Integer(e.Value), e);
				}
				
				file.close();
				return;
			}
			
			if (version == 1000)
			{	
				int num = file.readInt();
				
				for (int n = 0; n < num; n++)
				{
					Entry e = new Entry(0);
					e.Value = file.readInt();			
					e.Count = file.readInt();
					// Version 1000 stores the offset as an int.
					e.BufferOffset = file.readInt();
					m_map.put(new HashKey_Integer(e.Value), e);
				}
				
				file.close();
				return;
			}
			
			file.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public static String fileNameBuffer(String path, String column)
	{
		return path + "/Index_" + column + ".buffer";
	}
	
	public static String fileNameEntry(String path, String column)
	{
		return path + "/Index_" + column + ".entry";
	}
		
	/**
	 * Under the two-pass scheme every id counts as indexed once loaded; under the run-based scheme
	 * the id must be present and not Funky.
	 */
	public boolean valid(int id)
	{
		try
		{
			if (!m_valid)
				return false;
			
			if (!NewCode)
				return true;
			
			m_tempKey.Key = id;			
			if (!m_map_new.containsKey(m_tempKey)) return false;			
			return !m_map_new.get(m_tempKey).Funky;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	/**
	 * Appends the rows that hold value into column from startIndexInColumn onward and returns the
	 * next free slot, so calls chain across several values; an absent or Funky value returns the
	 * index unchanged.
	 */
	public int get(int value, int startIndexInColumn, Column_Abstract column) throws Exception
	{
		try
		{
			m_tempKey.Key = value;

			if (NewCode)
			{
				if (!m_map_new.containsKey(m_tempKey)) return startIndexInColumn;
				EntryNew e = m_map_new.get(m_tempKey);
				
				if (e.Funky) return startIndexInColumn;
				
				// Example: runs (5,3) and (20,1) with startIndexInColumn 0 write 5, 6, 7 and 20
				// into slots 0-3 and return 4.
				for(Segment s : e.Segments)
				{
					for(long n = 0; n < s.Count; n++)
					{
						column.putLong(startIndexInColumn, n + s.Start);	
						startIndexInColumn++;
					}
				}
				
				return startIndexInColumn;
			}
			else 
			{
				if (!m_map.containsKey(m_tempKey)) return startIndexInColumn;
				
				Entry entry = m_map.get(m_tempKey);
				
				if (m_indexDataType == DataType.Long)
				{
					// A record is the 4-byte value followed by Count row numbers; Count 3 reads 4
					// + 24 = 28 bytes starting at BufferOffset.
					int numBytes = 4 + 8 * entry.Count;					
					ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
					
					RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");		
					file.seek(entry.BufferOffset);
					file.read(buff.array(), 0, numBytes);			
					file.close();
	
					// The stored value must equal the requested one, which catches an offset that
					// points at another record.
					int qcValue = buff.getInt();
					if (qcValue != value) throw new Exception("qcValue != value");
	
					int row = startIndexInColumn;
					for(int n = 0; n < entry.Count;n++)
					{
						long traceTableRow = buff.getLong();
						column.putLong(row, traceTableRow);
						row++;
					}
					
					startIndexInColumn += entry.Count;
				}
				else if (m_indexDataType == DataType.Int)
				{
					// Int layout: Count 3 reads 4 + 12 = 16 bytes.
					int numBytes = 4 + 4 * entry.Count;
					
					ByteBuffer buff = ByteBuffer_Shared.buffer(0, numBytes);
					
					RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");		
					file.seek(entry.BufferOffset);
					file.read(buff.array(), 0, numBytes);			
					file.close();
	
					int qcValue = buff.getInt();
					if (qcValue != value) throw new Exception("qcValue != value");

					int row = startIndexInColumn;
					for(int n = 0; n < entry.Count;n++)
					{
						int traceTableRow = buff.getInt();						
						column.putInt(row, traceTableRow);
						row++;						
					}
					
					startIndexInColumn += entry.Count;
				}
				
				return startIndexInColumn;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public void prepare_new() throws Exception
	{
		try
		{
			clear();	
			m_map_new.clear();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}	
	
	/**
	 * Rows must come in ascending order, since a row below the current run's expected row turns
	 * the value Funky.
	 */
	public void add_new(int id, long row) throws Exception
	{
		try
		{
			m_tempKey.Key = id;
						
			if (!m_map_new.containsKey(m_tempKey))			
				m_map_new.put(new HashKey_Integer(id), new EntryNew(id));
			
			EntryNew entry = m_map_new.get(m_tempKey);
			
			entry.Count++;
					
			if (entry.Funky) return;			
			
			entry.add(row);			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Writes only the .entry file, in version 5000 layout; Funky entries are saved with zero runs,
	 * and map iteration order sets the order of entries in the file.
	 */
	public void finish_new() throws Exception
	{
		try
		{
			NewCode = true;
			m_valid = true;
			
			RandomAccessFile file = new RandomAccessFile(m_fileName_Entry, "rw");
			
			int magic = OldMagic;
			int version = 5000;
	
			file.writeInt(magic);
			file.writeInt(version);

			if (version == 5000)
			{			
				file.writeInt(m_map_new.size());
			
				for(EntryNew entry : m_map_new.values())
				{
					file.writeBoolean(entry.Funky);
					file.writeInt(entry.Value);
					file.writeInt(entry.Count);
					
					file.writeInt(entry.Segments.size());
					
					for(Segment s : entry.Segments)
					{
						file.writeLong(s.Start);
						file.writeLong(s.Count);
					}
				}
				
				m_indexDataType = DataType.Long;
			}
			
			file.close();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}	
	
	public void prepare_FirstPass(long rowCount) throws Exception
	{
		try
		{
			clear();	
			m_rowCount = rowCount;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * The first pass only counts rows per value, so that prepare_SecondPass can size each Row
	 * array exactly.
	 */
	public void add_FirstPass(int value) throws Exception
	{
		try
		{
			m_tempKey.Key = value;
			
			if (!m_map.containsKey(m_tempKey))			
				m_map.put(new HashKey_Integer(value), new Entry(value));
			
			Entry entry = m_map.get(m_tempKey);
			
			entry.Count++;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	public void prepare_SecondPass() throws Exception
	{
		try
		{
			for(Entry entry : m_map.values())
			{
				entry.NumAdded = 0;
				entry.Row = new long[entry.Count];
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * The value must have been seen in the first pass; rows are kept in the order given.
	 */
	public void add_SecondPass(int value, long row) throws Exception
	{
		try
		{
			m_tempKey.Key = value;
			
			Entry entry = m_map.get(m_tempKey);
			
			entry.Row[entry.NumAdded] = row;
			entry.NumAdded++;
			
			if (entry.NumAdded > entry.Count)
				throw new Exception("entry.NumAdded > entry.Count");			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Checks that every entry received exactly its counted rows and that the counts add up to
	 * m_rowCount before anything is written.
	 */
	public void finished_SecondPass() throws Exception
	{
		try
		{
			long totalCount = 0;
			int maxCount = 0;
			
			for(Entry entry : m_map.values())
			{
				if (entry.Count != entry.NumAdded)
					throw new Exception("entry.Count != entry.NumAdded");				
			
				totalCount += entry.Count;
				maxCount = Math.max(maxCount, entry.Count);
			}
			
			if (totalCount != m_rowCount)
				throw new Exception("totalCount != m_rowCount");			
			
			RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");			
			// One buffer sized for the largest entry is reused for every record.
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 + 8 * maxCount);
			
			for(Entry entry : m_map.values())
			{
				// Records are written back to back, so each offset is the running total of earlier
				// record sizes; counts 2 then 3 give offsets 0 and 20, and the file ends at 48.
				entry.BufferOffset = file.getFilePointer();
				
				buff.putInt(0, entry.Value);
				
				for(int n = 0;n < entry.Count;n++)
				{
					buff.putLong(4 + n * 8, entry.Row[n]);
				}
				
				int numBytes = 4 + 8 * entry.Count;
				file.write(buff.array(), 0, numBytes);
				
				// Row is dropped once written, freeing memory as the loop goes; get later reads
				// the rows back from the file.
				entry.Row = null;
			}
			
			file.close();
			
			file = new RandomAccessFile(m_fileName_Entry, "rw");
	
			int magic = OldMagic;
			int version = 1002;
	
			file.writeInt(magic);
			file.writeInt(version);

			if (version == 1000)
			{			
				file.writeInt(m_map.size());
			
				for(Entry entry : m_map.values())
				{
					file.writeInt(entry.Value);
					file.writeInt(entry.Count);
					file.writeInt((int)entry.BufferOffset);
				}
				
				m_indexDataType = DataType.Int;
			}
	
			if (version == 1001)
			{			
				file.writeInt(m_map.size());
			
				for(Entry entry : m_map.values())
				{
					file.writeInt(entry.Value);
					file.writeInt(entry.Count);
					file.writeLong(entry.BufferOffset);
				}
				
				m_indexDataType = DataType.Long;
			}
			
			// Version 1002: entry count, then value, count and long offset per entry, with long
			// row numbers in the buffer.
			if (version == 1002)
			{			
				file.writeInt(m_map.size());
			
				for(Entry entry : m_map.values())
				{
					file.writeInt(entry.Value);
					file.writeInt(entry.Count);
					file.writeLong(entry.BufferOffset);
				}
				
				m_indexDataType = DataType.Long;
			}
				
			file.close();
			
			// Requests collection after all Row arrays have been released.
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			
			m_valid = true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
