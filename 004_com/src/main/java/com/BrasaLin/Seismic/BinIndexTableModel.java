/*
 * Groups fixed-size trace records into bins by dividing each trace's x location by the bin size,
 * and presents the bins as a three-column read-only table. Each bin's records are appended to a
 * file of their own, and an index file holds a header plus per-bin metadata. To write, call
 * configure, then indexEnsemble for each ensemble, then save; save flushes every bin and rewrites
 * the index. To read, the constructor parses an existing index, and loadBinTraces turns one bin's
 * file back into ensemble traces by dividing 16-bit samples by a per-trace factor.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/*******************************************************************************
 * BinIndexTableModel keeps an on-disk index of trace bins and presents the
 * bins as a table.
 ******************************************************************************/
public class BinIndexTableModel extends AbstractTableModel
{
	/***************************************************************************
	 * Bin.
	 **************************************************************************/
	public class Bin
	{
		///////////////////////////////////////////////////////////////////////
		// VARIABLES
		///////////////////////////////////////////////////////////////////////
		public double startTime;
		public double endTime;
		/**
		 * Position of the bin in the outer list; it is also the numeric suffix of the bin's file
		 * name.
		 */
		public int index = 0;
		/**
		 * Counts every appended record, including ones still pending in the buffer. save stores
		 * this count, and loadBinTraces requires the file length to equal traceCount*traceBytes.
		 */
		public int traceCount = 0;
		public String path;
		public ArrayList<BinEntry> children = new ArrayList<BinEntry>();
		/**
		 * Records held in the buffer but not yet written; capacity is the buffer size in records.
		 */
		public int pending = 0;
		public int capacity = 100;
		/**
		 * Allocated on first append from the outer traceBytes at that moment.
		 */
		public ByteBuffer buffer = null;
		
		/**
		 * Passed as the RandomAccessFile mode by flush.
		 */
		private static final String mode;
		
		/**
		 * Each character is XORed with 18 combined with one of seven masks, cycling by position;
		 * the result is interned.
		 */
		static
		{
			// Decode the file mode string.
			char[] chars = "".toCharArray();
			for(int i=0; i<chars.length; i++)
			{
				int mask;
				switch(i % 7)
				{
					case 0: mask = 94; break;
					case 1: mask = 49; break;
					case 2: mask = 13; break;
					case 3: mask = 37; break;
					case 4: mask = 124; break;
					case 5: mask = 87; break;
					default: mask = 106; break;
				}
				chars[i] = (char)(chars[i] ^ (18 ^ mask));
			}
			mode = new String(chars).intern();
		}
		
		///////////////////////////////////////////////////////////////////////
		// FUNCTIONS
		///////////////////////////////////////////////////////////////////////
		public void append(ByteBuffer trace)
		{
			// append copies one record into the next buffer slot and counts it. Exceptions are
			// reported to ExceptionMonitor, not thrown.
			String tag = SeismicLine.getSessionTag();
						
			try
			{
				if(buffer == null)
					buffer = ByteBuffer.allocate(capacity*traceBytes);
				// Flushing a full buffer resets pending to 0, so the new record goes to slot 0 and
				// the buffer never overruns.
				if(pending >= capacity)
					this.flush();
				
				// With traceBytes 240, the fourth pending record lands at byte 720.
				int offset = pending*traceBytes;
				// Copies from index 0 of the backing array, whatever the buffer's position. The
				// source must be array-backed and hold at least traceBytes bytes.
				byte[] si = trace.array();
				byte[] so = buffer.array();
				for(int i=0; i<traceBytes; i++)
				{
					so[i+offset] = si[i];
					if(tag != null)
						return;
				}
				// Both counters rise only after the full copy.
				pending++;
				traceCount++;
			}
			catch(Exception ex) { ExceptionMonitor.add(ex); }
		}
		
		public void flush()
		{
			try
			{
				// With nothing pending, no file is opened or created.
				if(pending < 1)
					return;
				
				RandomAccessFile file = new RandomAccessFile(path, mode);
				// Seeking to the end makes each flush append after earlier flushes rather than
				// overwrite them.
				file.seek(file.length());
				file.write(buffer.array(), 0, pending*traceBytes);
				file.close();
				// pending is cleared only after a successful write. On an exception the records
				// stay buffered and the error is reported.
				pending = 0;
			}
			catch(Exception ex)
			{ ExceptionMonitor.add(ex); }
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// VARIABLES
	///////////////////////////////////////////////////////////////////////////
	protected String path;
	/**
	 * The data path plus a fixed suffix; it is read by the constructor and written by save.
	 */
	protected String indexPath;
	
	/**
	 * Set only after a full index read or a save; it gates the table's rows.
	 */
	protected boolean loaded;
	protected int sampleCount;
	protected int headerSize;
	/**
	 * Bytes per record. The constructor derives it as headerSize plus two bytes per sample.
	 */
	protected int traceBytes;
	protected float sampleInterval;
	/**
	 * Bin width in x-location units; configure never lets it fall below 10.
	 */
	protected double binSize;
	
	protected ArrayList<Bin> bins;
	
	/**
	 * Scratch sample array reused across traces, reallocated only when sampleCount changes.
	 */
	protected float[] samples;

	protected boolean ready;
	/**
	 * Holds the section/region pairs already indexed. Only key presence is tested.
	 */
	protected HashMap_Integers<Integer> binLookup;
	/**
	 * Stays -9999 when no index header was read.
	 */
	protected int version;
	
	private static final String[] strings;
	
	/**
	 * Walks the source in chunks; the character after each chunk gives the next chunk's length. At
	 * the end of the first block it switches to a second block with a new key and starting length,
	 * filling at most 25 entries.
	 */
	static
	{
		// Decode the string table: two encoded blocks, each a run of
		// length-prefixed chunks.
		String[] decoded = new String[25];
		int count = 0;
		String source = "";
		int chunkLength = 2;
		int position = -1;
		int key = 78;
		boolean lastBlock = false;
		while(true)
		{
			position++;
			char[] chars = source.substring(position, position+chunkLength).toCharArray();
			for(int i=0; i<chars.length; i++)
			{
				int mask;
				switch(i % 7)
				{
					case 0: mask = 94; break;
					case 1: mask = 37; break;
					case 2: mask = 110; break;
					case 3: mask = 21; break;
					case 4: mask = 12; break;
					case 5: mask = 31; break;
					default: mask = 45; break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if(position < source.length())
			{
				chunkLength = source.charAt(position);
				continue;
			}
			if(lastBlock)
				break;
			
			source = "";
			chunkLength = 10;
			position = -1;
			key = 87;
			lastBlock = true;
		}
		strings = decoded;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// GETTERS
	///////////////////////////////////////////////////////////////////////////
	public boolean isLoaded() { return loaded; }
	public double getBinSize() { return binSize; }
	public int getBinCount() { return bins.size(); }
	public Bin getBin(int i) { return bins.get(i); }
	
	///////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	///////////////////////////////////////////////////////////////////////////
	public BinIndexTableModel(String data)
	{
		// Reads the index written by save, which stores a marker, a version, the sample interval,
		// header size, sample count, bin count and bin size. Then, for each bin, it reads the
		// index, trace count, start and end. Any missing file or mismatch returns with loaded
		// false.
		String tag = SeismicLine.getSessionTag();
		
		loaded = false;
		bins = new ArrayList<Bin>();
		ready = false;
		version = -9999;
		
		try
		{
			loaded = false;
			path = data;
			indexPath = data+strings[13];
			
			if(!Tools_FileSystem.exists_path(path))
				return;
			if(!Tools_FileSystem.exists_file(indexPath))
				return;
			
			// RandomAccessFile reads big-endian, matching how save writes.
			RandomAccessFile file = new RandomAccessFile(indexPath, strings[0]);
			
			version = 1001;
			int t = 5645645;
			// A wrong leading marker means the file is not an index of this kind.
			int o = file.readInt();
			if(o != t)
			{
				file.close();
				return;
			}
			
			version = file.readInt();
			if(version != 1000 && version != 1001)
			{
				file.close();
				return;
			}
			sampleInterval = file.readFloat();
			headerSize = file.readInt();
			sampleCount = file.readInt();
			int binCount = file.readInt();
			binSize = file.readDouble();
			// For example, a header size of 240 and 1000 samples gives 2240 bytes per record.
			traceBytes = headerSize + 2*sampleCount;
			
			for(int i=0; i<binCount; i++)
			{
				Bin b = new Bin();					
				b.index = file.readInt();
				b.traceCount = file.readInt();
				b.startTime = file.readDouble();
				b.endTime = file.readDouble();
				// Bin files sit beside the data path, named by a suffix plus the bin index.
				b.path = data+strings[2]+Integer.toString(b.index);
				bins.add(b);
				if(tag != null)
					return;
			}
			
			// loaded is set only after every bin entry has been read.
			loaded = true;
			file.close();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/*******************************************************************
	 * This function loads the indexed traces for a bin into the given
	 * ensemble.
	 *******************************************************************/
	public void loadBin(int index, Ensemble ensemble, boolean keep) throws Exception { loadBinTraces(index, ensemble, keep, true); }
	public void loadBinTraces(int index, Ensemble ensemble, boolean keep,
		boolean inputKill) throws Exception
	{
		// Reads the whole bin file in one block and adds one ensemble trace per record. The header
		// values go into three dictionary entries, and the samples are scaled to floats.
		String tag = SeismicLine.getSessionTag();
		
		try
		{
			// Clear the ensemble first when requested.
			try
			{
				// loadBin always passes true, so its ensemble is cleared first.
				if(inputKill)
					ensemble.clearTraces(false);
			}
			catch(Exception ex) { throw ex; }
			
			try
			{
				// An out-of-range index returns quietly, possibly after the ensemble was cleared.
				if(index < 0 || index >= bins.size())
					return;
			}
			catch(Exception ex) { throw ex; }
			
			Bin bin = bins.get(index);
			if(bin.traceCount < 1)
				return;
			int sz = bin.traceCount*traceBytes;
			RandomAccessFile file = new RandomAccessFile(bin.path, strings[24]);
			
			// Verify the file.
			long fl = file.length();
			try
			{
				if(fl != sz)
				{
					file.close();
					throw new Exception(strings[4]);
				}
			}
			catch(Exception ex) { throw ex; }
			
			// Read the block.
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, sz);
			// The buffer starts big-endian on each load; the marker check below may switch it.
			buffer.order(ByteOrder.BIG_ENDIAN);
			int actual = file.read(buffer.array(), 0, sz);
			
			try
			{
				file.close();
				if(actual != sz)
					throw new Exception(strings[16]);	
			}
			catch(Exception ex) { throw ex; }
			
			// Add the header entries.
			int seqEntry = ensemble.dictionary().addEntry(strings[22], strings[7], DataType.Int);
			int blockEntry = ensemble.dictionary().addEntry(strings[22], strings[23], DataType.Int);
			int timeEntry = ensemble.dictionary().addEntry(strings[22], strings[12], DataType.Long);
			
			// Load each trace.
			try
			{
				if(samples == null)
					samples = new float[sampleCount];
			}
			catch(Exception ex) { throw ex; }
			
			try
			{
				if(samples.length != sampleCount)
					samples = new float[sampleCount];
			}
			catch(Exception ex) { throw ex; }
			
			for(int i=0; i<bin.traceCount; i++)
			{
				int start = i*traceBytes;
				
				// Verify a trace.  If this fails, try little endian.
				int check = buffer.getInt(start+0);
				
				try
				{
					if(tag != null)
						return;
					
					// If the marker fails big-endian, the buffer switches to little-endian and
					// retries. The switch persists for the remaining records of this load, and
					// failing both orders throws.
					if(check != 8254829)
					{
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						check = buffer.getInt(start+0);
						if(check != 8254829)
							throw new Exception(strings[9]);
					}
				}
				catch(Exception ex) { throw ex; }
				
				// Read header.
				int seq = buffer.getInt(start+8);
				int block = buffer.getInt(start+4);
				float factor = buffer.getFloat(start+12);
				int time = buffer.getInt(start+16);
				
				// Add the trace.
				EnsembleTrace trace = ensemble.addTrace();
				trace.header().putInt(seqEntry, seq);
				trace.header().putInt(blockEntry, block);
				// The time is read as a 4-byte int but stored in a long entry.
				trace.header().putLong(timeEntry, time);
				
				int z = start + headerSize;
				
				for(int k=0; k<sampleCount; k++)
				{
					// For example, a raw sample of 500 with a factor of 250 becomes 2.0. A zero
					// factor gives an infinite or NaN value rather than an exception.
					short data = buffer.getShort(z+2*k);
					try { samples[k] = data / factor; }
					catch(Exception ex) { throw ex; }
					if(tag != null)
						break;
				}
				
				if(tag != null)
					break;
				
				trace.data().insertArray(samples, samples.length);
				trace.data().setSampleInterval(sampleInterval);
				
				if(tag != null)
					break;
			}
			Tools_Ensemble.killTraces(ensemble);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	/*******************************************************************
	 * This function resets this object to prepare for indexing.
	 *******************************************************************/
	public void configure(double bs, int hs, int tb, float si, int sc)
	{
		// Prepares a fresh indexing pass by clearing bins and forgetting earlier pairs. tb should
		// equal hs plus 2*sc, because readers recompute the record size that way from the saved
		// header.
		try
		{
			ready = false;
			bins.clear();
			loaded = false;
			// A requested size of 5 becomes 10.
			binSize = Math.max(bs, 10.0);
			headerSize = hs;
			traceBytes = tb;
			sampleInterval = si;
			sampleCount = sc;
			
			// A missing data path leaves ready false, so indexEnsemble and save will throw.
			if(!Tools_FileSystem.exists_path(path))
				return;
			
			binLookup = new HashMap_Integers<Integer>();
			ready = true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/*******************************************************************
	 * This function adds the traces in the given ensemble to the model
	 * updating bins as necessary.
	 *******************************************************************/
	public void indexEnsemble(Ensemble ensemble) throws Exception
	{
		// Requires configure to have succeeded. Ensembles lacking any of the three required header
		// entries are skipped without error.
		String tag = SeismicLine.getSessionTag();
		
		try
		{
			try
			{
				if(!ready)
					throw new Exception(strings[5]);
			}
			catch(Exception ex) { throw ex; }
			
			// Check the ensemble header.
			boolean hit = false;
			try
			{
				hit = ensemble.dictionary().containsEntry(strings[6], strings[11]);
				if(hit)
				{
					hit = ensemble.dictionary().containsEntry(strings[22], strings[1]);
					if(hit)
						hit = ensemble.dictionary().containsEntry(strings[22], strings[15]);
				}
			}
			catch(Exception ex) { throw ex; }
			if(!hit)
				return;

			int xType = ensemble.dictionary().getEntryIndex(strings[22], strings[8]);
			int key0 = ensemble.dictionary().getEntryIndex(strings[22], strings[7]);
			int key1 = ensemble.dictionary().getEntryIndex(strings[22], strings[23]);

			// Index each trace.
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				int region = trace.header().getInt(key1);
				int section = trace.header().getInt(key0);
				
				try
				{
					if(tag != null)
						return;
					
					// Only the first trace with a given section/region pair is indexed, even
					// across calls, until configure runs again.
					if(binLookup.containsKey(section, region))
						continue;
				}
				catch(Exception ex) { throw ex; }
				
				binLookup.put(0, section, region);
								
				double xLoc = trace.header().getDouble(xType);
				// The cast truncates toward zero: an x of 1234.5 with a bin size of 100 gives bin
				// 12, and -50 also gives 0. Below -binSize the index is negative, and bins.get
				// throws.
				int index = (int)(xLoc/binSize);
				
				Bin bin;
				while(true)
				{
					// Add bins until the index is covered.
					if(index >= bins.size())
					{
						try
						{
							bin = new Bin();
							bin.startTime = binSize*bins.size();
							bin.endTime = bin.startTime+binSize;
							bin.index = bins.size();
							bin.path = path+strings[20]+Integer.toString(bin.index);
							bins.add(bin);
							if(tag != null)
								break;
							continue;
						}
						catch(Exception ex) { throw ex; }
					}
					
					bin = bins.get(index);
					break;
				}
				
				// Appends the trace's raw record bytes to the chosen bin.
				bin.append(trace.z);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	/*******************************************************************
	 * This function flushes the bins and saves their metadata.
	 *******************************************************************/
	public void save() throws Exception
	{
		// Flushes every bin, then rewrites the index in the layout the constructor reads. A table
		// refresh follows.
		String tag = SeismicLine.getSessionTag();
		
		try
		{
			try
			{	
				if(!ready)
					throw new Exception(strings[14]);
			}
			catch(Exception ex) { throw ex; }
			
			// Flush all of the buffers.
			for(Bin b : bins)
			{
				b.flush();
				if(tag != null)
					break;
			}
			
			RandomAccessFile file = new RandomAccessFile(indexPath, strings[24]);
			
			// Version 1001 is always written, so the branch below always runs.
			version = 1001;
			try
			{
				file.writeInt(5645645);
				file.writeInt(version);
				if(version == 1000 || version == 1001)
				{
					file.writeFloat(sampleInterval);
					file.writeInt(headerSize);
					file.writeInt(sampleCount);
					file.writeInt(bins.size());
					file.writeDouble(binSize);
					
					for(Bin b : bins)
					{
						try
						{
							file.writeInt(b.index);
							file.writeInt(b.traceCount);
							file.writeDouble(b.startTime);
							file.writeDouble(b.endTime);
							
							if(tag != null)
								return;	
						}
						catch(Exception ex) { throw ex; }
					}
				}
			}
			catch(Exception ex) { throw ex; }
			file.close();
			
			// Marking the model loaded and firing the change makes the table show one row per bin.
			loaded = true;
			fireTableDataChanged();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
	}
	
	public boolean canSave() { return true; }
	
	public boolean isCellEditable(int row, int col) { return false; }
	/**
	 * Columns 0 to 2 have their own titles; any other index gets a shared fallback.
	 */
	public String getColumnName(int index)
	{
		try
		{
			if(index == 0) return strings[10];
			if(index == 1) return strings[21];
			if(index == 2) return strings[17];
			
			return strings[18];
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return strings[3];
	}
	/**
	 * No rows are shown until an index has been read or saved.
	 */
	public int getRowCount() { return !loaded? 0 : bins.size(); }
	public int getColumnCount() { return 3; }
	public Object getValueAt(int row, int col)
	{
		try
		{
			if(!loaded)
				return "";
			
			// Start and end are shown truncated, so 1250.7 displays as 1250. A bad row or column
			// falls through to the fallback text.
			if(col == 0) return Integer.toString((int)bins.get(row).startTime);
			if(col == 1) return Integer.toString((int)bins.get(row).endTime);
			if(col == 2) return Integer.toString(bins.get(row).traceCount);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return strings[19];
	}
}
