/*
 * Builds and reads an on-disk index that maps each distinct int value of one column to the list of
 * table rows holding it. Building takes two passes: prepare_FirstPass deletes old files and
 * records the row count, add_FirstPass counts each value, prepare_SecondPass sizes a row array per
 * value, add_SecondPass fills those arrays, and finished_SecondPass checks the totals and writes
 * two files. The buffer file holds one record per value (the value, then its rows), and the entry
 * file maps each value to its row count and the record's byte offset. The constructor reloads the
 * entry file when both files exist, and get then seeks into the buffer file to copy one value's
 * rows into a column.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TraceTable_SingleColumnIndexer {

    /**
     * State for one distinct value: Count is rows seen in the first pass, NumAdded is rows stored
     * in the second, Row holds them until written, and BufferOffset is the record's byte position
     * in the buffer file.
     */
    protected class Entry
    {
        public int Value;
        public int Count = 0;
        public int NumAdded = 0;
        public long BufferOffset = 0;
        public int[] Row;

        public Entry(int value) {
            this.Value = value;
        }
    }
    protected String m_fileName_Buffer = "";
    protected String m_fileName_Entry = "";
    protected String m_path;
    protected String m_columnName;
    /**
     * Reused lookup key: its Key is overwritten before each map lookup, so only inserts allocate a
     * new key object, which then stays unchanged inside the map.
     */
    protected HashKey_Integer m_tempKey = new HashKey_Integer(0);
    protected HashMap<HashKey_Integer, Entry> m_map = new HashMap();
    protected int m_rowCount = 0;
    protected int m_maxCount = 0;
    protected boolean m_valid = false;
    /**
     * First int of the entry file; readEntries rejects a file whose first int differs.
     */
    protected static final int OldMagic = 434324;

    public boolean valid()
    {
        return m_valid;
    }

    /**
     * The index is valid only when both files exist; if either is missing, clear deletes the other
     * and leaves the index invalid until it is rebuilt.
     */
    public TraceTable_SingleColumnIndexer(String path, String colName) throws Exception {
        try {
            m_columnName = colName;
            m_path = path;

            this.m_fileName_Buffer = fileNameBuffer(path, colName);
            this.m_fileName_Entry = fileNameEntry(path, colName);

            if ((Tools_FileSystem.exists_file(m_fileName_Buffer) == true) && (Tools_FileSystem.exists_file(m_fileName_Entry) == true)) {
                readEntries();
                m_valid = true;
            } else {
                clear();
            }
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Empties the in-memory map and deletes both files, so valid stays false until
     * finished_SecondPass writes a new index.
     */
    public void clear() throws Exception
    {
        try {
            m_map.clear();

            Tools_FileSystem.deleteFile(m_fileName_Buffer);
            Tools_FileSystem.deleteFile(m_fileName_Entry);
            m_valid = false;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Entry file layout is magic, version, entry count, then per entry the value, its count and
     * its buffer offset (16 bytes per entry for 1001, 12 for 1000).
     */
    protected void readEntries() throws Exception {

        try {
            m_map.clear();
            RandomAccessFile file = new RandomAccessFile(m_fileName_Entry, "rw");

            int magic = OldMagic;
            int tempMagic = file.readInt();
            int version = file.readInt();

            if (tempMagic != magic) {
                file.close();
                throw new Exception("tempMagic != magic");
            }

            // Version 1001 stores the buffer offset as a long, version 1000 as an int
            if (version == 1001) {
                int num = file.readInt();

                for (int n = 0; n < num; n++) {
                    Entry e = new Entry(0);
                    e.Value = file.readInt();
                    e.Count = file.readInt();
                    e.BufferOffset = file.readLong();
                    m_map.put(new HashKey_Integer(e.Value), e);
                }

                file.close();
                return;
            }


            if (version == 1000) {
                int num = file.readInt();

                for (int n = 0; n < num; n++) {
                    Entry e = new Entry(0);
                    e.Value = file.readInt();
                    e.Count = file.readInt();
                    e.BufferOffset = file.readInt();
                    m_map.put(new HashKey_Integer(e.Value), e);
                }

                file.close();
                return;
            }


            // An unrecognised version leaves the map empty without an error, so every get then
            // returns its start index unchanged.
            file.close();
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * For example, path "/data" and column "Id" give "/data/Index_Id.buffer"; the entry file
     * differs only in its extension.
     */
    public static String fileNameBuffer(String path, String column) {
        return path + "/" + "Index_" + column + ".buffer";
    }

    public static String fileNameEntry(String path, String column) {
        return path + "/" + "Index_" + column + ".entry";
    }

    /**
     * Appends the rows holding value to column from startIndexInColumn on and returns the next
     * free index. For example, a value with Count 3 and start 10 fills indices 10, 11 and 12 and
     * returns 13; an unknown value returns 10 unchanged.
     */
    public int get(int value, int startIndexInColumn, Column_Abstract column) throws Exception {
        try {
            m_tempKey.Key = value;
            if (m_map.containsKey(m_tempKey) == false) {
                return startIndexInColumn;
            }

            Entry entry = m_map.get(m_tempKey);

            // A record is the 4-byte value followed by 4 bytes per row, so Count 3 reads 16 bytes.
            int numBytes = 4 + 4 * entry.Count;

            ByteBuffer buff = com.SoldeBex.Data.ByteBuffer_Shared.buffer(0, numBytes);

            RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");
            file.seek(entry.BufferOffset);
            file.read(buff.array(), 0, numBytes);
            file.close();


            // The record's leading value must equal the requested one; a mismatch means the entry
            // offsets and buffer file disagree.
            int qcValue = buff.getInt();
            if (qcValue != value) {
                throw new Exception("qcValue != value");
            }

            // Each getInt reads relatively, advancing 4 bytes, so rows come out in the order
            // add_SecondPass stored them.
            int row = startIndexInColumn;
            for (int n = 0; n < entry.Count; n++) {
                int traceTableRow = buff.getInt();
                column.putInt(row, traceTableRow);
                row++;
            }

            startIndexInColumn += entry.Count;

            return startIndexInColumn;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }

    }

    public void prepare_FirstPass(int rowCount) throws Exception {
        try {
            //This MUST be called first always

            clear();
            m_rowCount = rowCount;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Call once per table row. Values 5, 7, 5 give Count 2 for 5 and Count 1 for 7.
     */
    public void add_FirstPass(int value) throws Exception {
        //Must call prepare first

        try {
            m_tempKey.Key = value;
            if (m_map.containsKey(m_tempKey) == false) {
                m_map.put(new HashKey_Integer(value), new Entry(value));
            }
            Entry entry = m_map.get(m_tempKey);
            entry.Count++;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Sizes each Row array to exactly the value's first-pass Count and restarts its fill position.
     */
    public void prepare_SecondPass() throws Exception {
        //Must call add_FirstPass for each row in table BEFORE calling this

        try {
            for (Entry entry : m_map.values()) {
                entry.NumAdded = 0;
                entry.Row = new int[entry.Count];
            }
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Stores row in the value's next free slot, in call order. The value must have been passed to
     * add_FirstPass, or the map lookup returns null.
     */
    public void add_SecondPass(int value, int row) throws Exception {
        //Must call prepare first

        try {
            m_tempKey.Key = value;
            Entry entry = m_map.get(m_tempKey);

            entry.Row[entry.NumAdded] = row;
            entry.NumAdded++;

            if (entry.NumAdded > entry.Count) {
                throw new Exception("entry.NumAdded > entry.Count");
            }
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Every entry must be filled exactly to its Count and all Counts must sum to the row count
     * given to prepare_FirstPass before anything is written.
     */
    public void finished_SecondPass() throws Exception {
        //Must call add_SecondPass for each row in table BEFORE calling this

        try {
            int totalCount = 0;
            int maxCount = 0;
            for (Entry entry : m_map.values()) {
                if (entry.Count != entry.NumAdded) {
                    throw new Exception("entry.Count != entry.NumAdded");
                }

                totalCount += entry.Count;
                maxCount = Math.max(maxCount, entry.Count);
            }

            if (totalCount != m_rowCount) {
                throw new Exception("totalCount != m_rowCount");
            }

            RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");

            // Sized for the largest record, so this single buffer can be reused for every entry.
            ByteBuffer buff = com.SoldeBex.Data.ByteBuffer_Shared.buffer(0, 4 + 4 * maxCount);

            for (Entry entry : m_map.values()) {

                // Records are written back to back and each offset is taken from the file pointer.
                // For example, a first value with 2 rows sits at 0 and takes 12 bytes, so the next
                // record starts at 12; because each offset is stored, map iteration order doesn't
                // matter.
                entry.BufferOffset = file.getFilePointer();

                buff.putInt(0, entry.Value);

                for (int n = 0; n < entry.Count; n++) {
                    buff.putInt(4 + n * 4, entry.Row[n]);
                }

                int numBytes = 4 + 4 * entry.Count;

                file.write(buff.array(), 0, numBytes);

                // The row array is dropped once its record is written, since get reads rows back
                // from the file.
                entry.Row = null;
            }

            file.close();

            // The files are opened without truncation, relying on prepare_FirstPass's clear having
            // deleted them.
            file = new RandomAccessFile(m_fileName_Entry, "rw");
            int magic = OldMagic;

            // The version is fixed at 1001, so offsets are written as longs.
            int version = 1001;

            file.writeInt(magic);
            file.writeInt(version);

            if (version == 1000) {
                file.writeInt(m_map.size());

                for (Entry entry : m_map.values()) {
                    file.writeInt(entry.Value);
                    file.writeInt(entry.Count);
                    file.writeInt((int)entry.BufferOffset);
                }
            }


            if (version == 1001) {
                file.writeInt(m_map.size());

                for (Entry entry : m_map.values()) {
                    file.writeInt(entry.Value);
                    file.writeInt(entry.Count);
                    file.writeLong(entry.BufferOffset);
                }
            }


            file.close();

            System.gc();System.gc();System.gc();System.gc();

            // Valid is set only after both files are fully written and closed.
            m_valid = true;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }
}
