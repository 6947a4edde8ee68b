/*
 * Opens a sort directory holding sort.sgy, sort.map and sort.rowindex, loads the key-pair
 * dictionary into a list and a hash, and then fills ensembles with the traces for one key pair.
 * populateEnsemble reads those traces through the Segy reader, then tags each one with its table
 * row from the row index file. A missing file, an unreadable SEG-Y file, a wrong version or a read
 * error leaves valid() false and the hash empty, so populateEnsemble then adds nothing.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SegySortManager {
		
	protected String m_sortPath = "";
	protected String m_fileName_Data = "";
	protected String m_fileName_Dictionary = "";
	protected String m_fileName_RowIndex = "";
	
	protected boolean m_valid = false; 
	public boolean valid() { return m_valid; }
	
	protected Segy m_segy = new Segy();
	/**
	 * Scratch list of trace indices, reused across calls and grown only when an entry needs more
	 * room.
	 */
	protected long[] m_indexArray = new long[200];
	
	protected HashMap_Integers<SegySortEntry> m_hash = new HashMap_Integers<SegySortEntry>(); 
	protected ArrayList<SegySortEntry> m_list = new ArrayList<SegySortEntry>();
	
	public SegySortManager(String path) { 
		try {

			m_sortPath = path; 
			m_fileName_Data = m_sortPath + "/sort.sgy";
			m_fileName_Dictionary = m_sortPath + "/sort.map";
			m_fileName_RowIndex = m_sortPath + "/sort.rowindex";
			
			if (!Tools_FileSystem.exists_file(m_fileName_Data)) return;
			if (!Tools_FileSystem.exists_file(m_fileName_Dictionary)) return;
			if (!Tools_FileSystem.exists_file(m_fileName_RowIndex)) return;
			
			m_segy.setFileName(m_fileName_Data);
			if (!m_segy.isFileOK()) return;
			
			RandomAccessFile dictFile = new RandomAccessFile(m_fileName_Dictionary, "rw");
			// The dictionary starts with version 1000 and an entry count, followed by that many
			// 32-byte entries.
			int version = dictFile.readInt();
			if (version != 1000) { 
				dictFile.close();
				return; 
			} 
							
			int count = dictFile.readInt();
			
			for (int n = 0; n < count; n++) {
				m_list.add(new SegySortEntry(dictFile));
			} 
			dictFile.close();
			
			// The hash is filled only after every entry has been read, so a failed read leaves it
			// empty.
			for (SegySortEntry entry : m_list) m_hash.put(entry, entry.Key1, entry.Key2); 
			
			m_valid = true; 
		
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void populateEnsemble(Ensemble ensemble, int key1, int key2) {
		try {
			if (!hasEntry(key1, key2)) return;
			
			SegySortEntry entry = m_hash.get(key1, key2);
			if (m_indexArray.length < entry.Count) m_indexArray = new long[entry.Count + 100];
			
			// Traces of one entry are contiguous: with FileIndex 500 and Count 3, the indices are
			// 500, 501 and 502.
			for (int n = 0; n < entry.Count; n++) m_indexArray[n] = n + entry.FileIndex;	 
			m_segy.populateEnsemble(ensemble, m_indexArray, entry.Count, false, true);
			
			// The row index file holds one 4-byte table row per sorted trace.
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 1000 + 4 * entry.Count);
			RandomAccessFile rowFile = new RandomAccessFile(m_fileName_RowIndex, "rw");
			// A trace's row is stored at byte 4 times its trace index, so FileIndex 500 and Count
			// 3 read 12 bytes starting at byte 2000.
			rowFile.seek(entry.FileIndex * 4);
			rowFile.read(buffer.array(), 0, 4 * entry.Count); 
			rowFile.close();
			
			int indexRow = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
			// Pairs ensemble trace n with the nth row read above.
			for (int n = 0; n < ensemble.traceCount(); n++) {
				int row = buffer.getInt(4 * n);
				ensemble.trace(n).header().putLong(indexRow, row);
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
