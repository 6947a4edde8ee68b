/*
 * Opens a sort directory holding sort.data and sort.map, loads the key-pair dictionary, and
 * rebuilds the ensemble traces for one key pair directly from fixed-size binary records. The
 * dictionary header also sets the record size, which is used both to locate an entry's block and
 * to step through it. valid() becomes true only after every dictionary entry has been read;
 * otherwise the hash stays empty and populateEnsemble adds nothing.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SortManager {
	
	protected HashMap_Integers<SortEntry> m_hash = new HashMap_Integers<SortEntry>(); 
	protected ArrayList<SortEntry> m_list = new ArrayList<SortEntry>(); 
	
	protected String m_sortPath = "";
	protected String m_fileName_Data = "";
	protected String m_fileName_Dictionary = "";
	
	protected boolean m_valid = false; 
	public boolean valid() { return m_valid; }
	
	protected int m_bytesPerTrace;
	protected int m_maxSamplesPerTrace;
	
	public SortManager(String path) { 
		try {

			m_sortPath = path; 
			m_fileName_Data = m_sortPath + "/sort.data";
			m_fileName_Dictionary = m_sortPath + "/sort.map";
	
			if (!Tools_FileSystem.exists_file(m_fileName_Data)) return;
			if (!Tools_FileSystem.exists_file(m_fileName_Dictionary)) return;
			
			RandomAccessFile dictFile = new RandomAccessFile(m_fileName_Dictionary, "rw");
			// Header layout: version 1000, max samples per trace, bytes per trace and the entry
			// count, followed by the 28-byte entries.
			int version = dictFile.readInt();
			if (version != 1000) { 
				dictFile.close();
				return; 
			} 
			
			m_maxSamplesPerTrace = dictFile.readInt();
			m_bytesPerTrace = dictFile.readInt();	
			int count = dictFile.readInt();
			
			for (int n = 0; n < count; n++) {
				m_list.add(new SortEntry(dictFile));
			} 
			dictFile.close();
			
			for (SortEntry entry : m_list) m_hash.put(entry, entry.Key1, entry.Key2); 
			
			m_valid = true; 
		
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Scratch sample array, reused across calls and grown to sampleCount + 100 when it is too
	 * short.
	 */
	protected float[] m_tempArray = new float[1000];
	
	public void populateEnsemble(Ensemble ensemble, int key1, int key2) {
		try {
			if (!hasEntry(key1, key2)) return;
			
			SortEntry entry = m_hash.get(key1, key2);
			
			int totalBytes = entry.Count * m_bytesPerTrace;
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, totalBytes + 10000);
			RandomAccessFile file = new RandomAccessFile(m_fileName_Data, "rw");
			// FilePosition counts records, not bytes: FilePosition 10 with 1040 bytes per trace
			// seeks to byte 10400, and a Count of 3 reads 3120 bytes.
			long position = (entry.FilePosition * m_bytesPerTrace);
			file.seek(position);
			file.read(buffer.array(), 0, totalBytes);
			file.close();
			
			int indexTraceRow = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);
 
			// Each trace record is a 40-byte header followed by 16-bit scaled samples.
			for (int n = 0; n < entry.Count; n++) {
				
				int bufferOffset = n * m_bytesPerTrace; 
				long traceRow = buffer.getLong(bufferOffset + SortTrace.Offset_TraceTableRow); 

				int k1 = buffer.getInt(bufferOffset + SortTrace.Offset_Key1); 
				int k2 = buffer.getInt(bufferOffset + SortTrace.Offset_Key2);
				// Every record in the block must carry the requested keys; a mismatch throws and
				// is reported, and any traces already added stay in the ensemble.
				if ((k1 != key1) || (k2 != key2)) throw new Exception("((k1 != key1) || (k2 != key2))");
				
				int sampleCount = buffer.getInt(bufferOffset + SortTrace.Offset_SampleCount);
				float scalar = buffer.getFloat(bufferOffset + SortTrace.Offset_Scalar);
				float invScalar = 1 / scalar;
				float digi = buffer.getFloat(bufferOffset + SortTrace.Offset_SampleInterval);
				float time0 = buffer.getFloat(bufferOffset + SortTrace.Offset_Time0);
				
				// Samples start right after the header at two bytes each, so sample s sits at 2 *
				// s past this point.
				bufferOffset += SortTrace.HeaderByteCount;
				
				if (m_tempArray.length < sampleCount) m_tempArray = new float[sampleCount + 100];
				// Stored shorts are divided by the scalar: with a scalar of 100, a stored 2500
				// becomes 25.0.
				for (int s = 0; s < sampleCount; s++) m_tempArray[s] = invScalar * buffer.getShort(bufferOffset + 2 * s); 
				EnsembleTrace trace = ensemble.addTrace();
				trace.data().insertArray(m_tempArray, sampleCount);
				trace.data().setSampleInterval(digi);
				trace.data().setFirstSampleCoord(time0);
				// The record's trace-table row is kept on the trace header under TraceIndex.
				trace.header().putLong(indexTraceRow, traceRow);
			}
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEntry(int key1, int key2) {
		try {
			return m_hash.containsKey(key1, key2);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return false;
	}
}
