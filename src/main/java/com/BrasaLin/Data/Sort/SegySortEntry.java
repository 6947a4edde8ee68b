/*
 * Holds one dictionary record that maps a pair of integer keys to a run of Count traces starting
 * at FileIndex. It reads or writes the record as a 32-byte big-endian block: magic, version 1000,
 * Key1, Key2, Count and FileIndex as ints, then the long FilePosition.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

public class SegySortEntry {
	
	protected int m_magic = 54564565;
	
	public int Key1;
	public int Key2;
	public int Count = 0;
	public int FileIndex = -9999;
	public long FilePosition = -9999;
	
	public SegySortEntry(int key1, int key2) {
		Key1 = key1;
		Key2 = key2;
	}
	
	public SegySortEntry(RandomAccessFile file) throws Exception {
		try {
			int magic = file.readInt();
			// Field initializers run before this body, so m_magic is already set here; a failed
			// check is reported and rethrown to the caller.
			if (magic != m_magic) throw new Exception("magic != m_magic");
			
			int version = file.readInt();
			if (version != 1000) throw new Exception("bad version");
					
			Key1 = file.readInt();
			Key2 = file.readInt();
			Count = file.readInt();
			FileIndex = file.readInt();
			FilePosition = file.readLong();
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void save(RandomAccessFile file) throws Exception {
		try {
			int version = 1000;

			file.writeInt(m_magic);
			file.writeInt(version);

			if (version == 1000) {
				file.writeInt(Key1);
				file.writeInt(Key2);
				file.writeInt(Count);
				file.writeInt(FileIndex);
				file.writeLong(FilePosition);
			
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
