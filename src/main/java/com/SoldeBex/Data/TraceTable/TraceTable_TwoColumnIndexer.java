/*
 * Builds and reads an on-disk index keyed by a pair of int values from two columns, listing the
 * table rows holding each pair. It follows the same two-pass call order as the single-column
 * indexer: prepare_FirstPass, add_FirstPass per row, prepare_SecondPass, add_SecondPass per row,
 * then finished_SecondPass. Unlike that class, prepare_SecondPass lays out the whole buffer file
 * in one in-memory ByteBuffer, add_SecondPass writes rows straight into their slots, and offsets
 * are stored as ints in a version 1000 entry file. The constructor reloads entries when both files
 * exist, and get copies one pair's rows into a column.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Map.HashKey_TwoInt;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TraceTable_TwoColumnIndexer {

    /**
     * State for one distinct key pair: Count from the first pass, NumAdded during the second, and
     * BufferOffset as the byte position of its record in the buffer.
     */
    protected class Entry
    {
        public int Key1;
        public int Key2;
        public int Count = 0;
        public int NumAdded = 0;
        public int BufferOffset = 0;

        public Entry(int key1, int key2) {
            this.Key1 = key1;
            this.Key2 = key2;
        }
    }
    protected String m_fileName_Buffer = "";
    protected String m_fileName_Entry = "";
    protected String m_path;
    protected String m_columnName1;
    protected String m_columnName2;
    protected HashKey_TwoInt m_tempKey = new HashKey_TwoInt(0, 0);
    protected HashMap<HashKey_TwoInt, Entry> m_map = new HashMap();
    /**
     * Image of the entire buffer file, built by prepare_SecondPass and released after
     * finished_SecondPass writes it.
     */
    protected ByteBuffer m_buffer;
    protected int m_rowCount = 0;
    protected int m_maxCount = 0;
    /**
     * Total buffer size: 8 header bytes per distinct pair plus 4 bytes per row.
     */
    protected int m_numBufferBytes = 0;
    protected boolean m_valid = false;

    public boolean valid()
    {
        return m_valid;
    }

    /**
     * The index is valid only when both files exist; otherwise clear deletes whichever one
     * remains.
     */
    public TraceTable_TwoColumnIndexer(String path, String colName1, String colName2) throws Exception {
        try {
            m_columnName1 = colName1;
            m_columnName2 = colName2;
            m_path = path;

            this.m_fileName_Buffer = fileNameBuffer(path, colName1, colName2);
            this.m_fileName_Entry = fileNameEntry(path, colName1, colName2);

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
     * Accepts only version 1000, where each entry is key1, key2, count and an int offset (16
     * bytes); any other version throws.
     */
    protected void readEntries() throws Exception {

        try {
            m_map.clear();
            RandomAccessFile file = new RandomAccessFile(m_fileName_Entry, "rw");

            int magic = 434324;
            int tempMagic = file.readInt();
            int version = file.readInt();

            if (tempMagic != magic) {
                file.close();
                throw new Exception("tempMagic != magic");
            }

            if (version != 1000) {
                file.close();
                throw new Exception("bad version");
            }

            int num = file.readInt();

            for (int n = 0; n < num; n++) {
                Entry e = new Entry(0, 0);
                e.Key1 = file.readInt();
                e.Key2 = file.readInt();
                e.Count = file.readInt();

                e.BufferOffset = file.readInt();

                m_map.put(new HashKey_TwoInt(e.Key1, e.Key2), e);
            }

            file.close();
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * For example, columns "A" and "B" under "/data" give "/data/Index_A_B.buffer".
     */
    public static String fileNameBuffer(String path, String column1, String column2) {
        return path + "/" + "Index_" + column1 + "_" + column2 + ".buffer";
    }

    public static String fileNameEntry(String path, String column1, String column2) {
        return path + "/" + "Index_" + column1 + "_" + column2 + ".entry";
    }

    /**
     * Appends the rows for the pair to column from startIndexInColumn on and returns the next free
     * index, or returns the start unchanged for an unknown pair.
     */
    public int get(int key1, int key2, int startIndexInColumn, Column_Abstract column) throws Exception {
        try {
            m_tempKey.setKey(key1, key2);
            if (m_map.containsKey(m_tempKey) == false) {
                return startIndexInColumn;
            }

            Entry entry = m_map.get(m_tempKey);

            // The record header holds both keys (8 bytes), followed by 4 bytes per row, so Count 2
            // reads 16 bytes.
            int numBytes = 8 + 4 * entry.Count;

            ByteBuffer buff = com.SoldeBex.Data.ByteBuffer_Shared.buffer(0, numBytes);

            RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");
            file.seek(entry.BufferOffset);
            file.read(buff.array(), 0, numBytes);
            file.close();


            // Both stored keys must match the requested pair, which confirms the offset points at
            // the right record.
            int qc1 = buff.getInt();
            int qc2 = buff.getInt();
            if (qc1 != key1) {
                throw new Exception("qc1 != key1");
            }
            if (qc2 != key2) {
                throw new Exception("qc2 != key2");
            }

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
     * Call once per table row; a pair seen for the first time gets a new entry, and every call
     * adds one to its Count.
     */
    public void add_FirstPass(int key1, int key2) throws Exception {
        //Must call prepare first

        try {
            m_tempKey.setKey(key1, key2);
            if (m_map.containsKey(m_tempKey) == false) {
                m_map.put(new HashKey_TwoInt(key1, key2), new Entry(key1, key2));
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
     * Assigns each pair a contiguous record and writes its keys now, leaving room for its rows.
     * For example, two pairs with Counts 3 and 1 (rowCount 4) need 8*2+4*4 = 32 bytes: the first
     * record spans 0 to 19 and the second starts at 20.
     */
    public void prepare_SecondPass() throws Exception {
        //Must call add_FirstPass for each row in table BEFORE calling this

        try {
            m_numBufferBytes = 8 * m_map.size() + 4 * m_rowCount;
            m_buffer = ByteBuffer.allocate(m_numBufferBytes);

            int bufferOffset = 0;

            for (Entry entry : m_map.values()) {
                entry.NumAdded = 0;
                entry.BufferOffset = bufferOffset;

                m_buffer.putInt(bufferOffset, entry.Key1);
                m_buffer.putInt(bufferOffset + 4, entry.Key2);

                bufferOffset = bufferOffset + 8  + 4 * entry.Count;
            }
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }

    public void add_SecondPass(int key1, int key2, int row) throws Exception {
        //Must call prepare first

        try {
            m_tempKey.setKey(key1, key2);
            Entry entry = m_map.get(m_tempKey);

            // The next row slot follows the 8-byte header, so a record at 0 with NumAdded 2 writes
            // at 16.
            int offset = entry.BufferOffset + 8 + 4 * entry.NumAdded;
            m_buffer.putInt(offset, row);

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
     * Every record must be completely filled and the Counts must sum to the row count before the
     * image is written.
     */
    public void finished_SecondPass() throws Exception {
        //Must call add_SecondPass for each row in table BEFORE calling this

        try {
            int totalCount = 0;
            for (Entry entry : m_map.values()) {
                if (entry.Count != entry.NumAdded) {
                    throw new Exception("entry.Count != entry.NumAdded");
                }
                totalCount += entry.Count;
            }

            if (totalCount != m_rowCount) {
                throw new Exception("totalCount != m_rowCount");
            }

            RandomAccessFile file = new RandomAccessFile(m_fileName_Buffer, "rw");
            // The full image is written in one call, since all offsets were fixed in
            // prepare_SecondPass.
            file.write(m_buffer.array(), 0, m_numBufferBytes);
            file.close();

            m_buffer = null;

            file = new RandomAccessFile(m_fileName_Entry, "rw");
            int magic = 434324;

            // Version 1000 stores each offset as an int, matching the int BufferOffset field.
            int version = 1000;

            file.writeInt(magic);
            file.writeInt(version);

            if (version == 1000) {
                file.writeInt(m_map.size());

                for (Entry entry : m_map.values()) {
                    file.writeInt(entry.Key1);
                    file.writeInt(entry.Key2);
                    file.writeInt(entry.Count);
                    file.writeInt(entry.BufferOffset);
                }
            }


            file.close();

            System.gc();

            // Valid is set only after both files are written.
            m_valid = true;
        }
        catch (Exception error) {
            com.SoldeBex.Shared.ExceptionMonitor.add(error);
            throw error;
        }
    }
}
