/*
 * Writes and reads a directory of offset-binned trace files plus a header that describes them.
 * Writing runs in a set order. prepareToAppend sets the record layout and bin size. Each append
 * call bins new shot/receiver pairs by offset and stages their raw records in per-bin buffers,
 * which are appended to Gather<index> files in batches. finishedAppending flushes the rest and
 * writes the header. Reading starts in the constructor, which loads the bin table from an existing
 * header; populateEnsemble then decodes one bin file back into ensemble traces. The same bin list
 * backs a read-only three-column table of offset ranges and counts.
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

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Groups unique shot / receiver traces into offset-binned gathers, one file per bin,
 * with a header file describing the bins.
 */
public class OffsetGathers extends AbstractTableModel {

    /**
     * Directory that holds the header file and the Gather<index> bin files.
     */
    protected String m_path;
    protected String m_headerFileName;
    /**
     * True only after a header with the known magic number and version has been read, or after
     * finishedAppending writes one. getRowCount and getValueAt show nothing while it is false.
     */
    protected boolean m_valid = false;

    /**
     * Each trace record takes m_traceBytes: a header of m_traceHeaderBytes followed by
     * m_samplesPerTrace 16-bit samples.
     */
    protected int m_samplesPerTrace;
    protected int m_traceHeaderBytes;
    protected int m_traceBytes;
    protected float m_sampleInterval;

    protected double m_offsetBinSize;

    public boolean valid() {
        return m_valid;
    }
    
    public double offsetBinSize() {
        return m_offsetBinSize;
    }

    // one offset bin and the file holding its traces
    public class OffsetGather {

        /**
         * The bin covers MinimumOffset up to MaximumOffset, one m_offsetBinSize wide. Index names
         * its file Gather<Index>. Count is the number of traces in the bin, both those on disk and
         * those still buffered.
         */
        public double MinimumOffset;
        public double MaximumOffset;
        
        public int Index = 0;
        public int Count = 0;
        public String FileName;
        public ArrayList<LightweightDiskTrace> TraceList = new ArrayList<>();

        // append the given buffer to the next cached elements
        public int NumberInBuffer = 0;
        /**
         * Traces are staged in TempBuffer, up to MaxInBuffer at a time, and written to the file in
         * one call. NumberInBuffer counts the staged traces not yet written.
         */
        public int MaxInBuffer = 100;
        public ByteBuffer TempBuffer = null;

        //-------------------------------------------------------------------
        public void appendTraceBuffer(ByteBuffer buff) {
            // Copies the first m_traceBytes of buff's backing array, from index 0 regardless of
            // its position, into the next slot. A full buffer is flushed first, so with 100 slots
            // the 101st trace triggers a write of 100 and lands in slot 0.
            try {

                if (TempBuffer == null) {
                    // Allocated once, on the first trace, at MaxInBuffer * m_traceBytes; for
                    // example, 100 * 2240 = 224000 bytes.
                    TempBuffer = ByteBuffer.allocate(MaxInBuffer * m_traceBytes);
                }

                if (NumberInBuffer >= MaxInBuffer) {
                    flushTempBuffer();
                }

                int offset = NumberInBuffer * m_traceBytes;

                byte[] from = buff.array();
                byte[] to = TempBuffer.array();

                for (int n = 0; n < m_traceBytes; ++n) {
                    to[n + offset] = from[n];
                }

                NumberInBuffer++;
                Count++;

            } catch (Exception error) {
                // A failed flush is caught here, so the trace is neither copied nor counted.
                ExceptionMonitor.add(error);
            }
        }

        //-------------------------------------------------------------------
        public void flushTempBuffer() {
            try {

                if (NumberInBuffer < 1) {
                    return;
                }

                // Mode rw creates the file if it does not exist. The file is opened per flush, so
                // no handle stays open between batches.
                RandomAccessFile file = new RandomAccessFile(FileName, "rw");

                // append to end of file
                file.seek(file.length());
                file.write(TempBuffer.array(), 0, NumberInBuffer * m_traceBytes);
                file.close();

                // now we reset
                NumberInBuffer = 0;

            } catch (Exception error) {
                ExceptionMonitor.add(error);
                // Rethrown so that finishedAppending, which flushes directly, sees the failure.
                // NumberInBuffer is left unchanged.
                throw new RuntimeException(error);
            }
        }
    }
    /**
     * Bins in index order. When the list is built by append, a bin's position equals its Index and
     * (int)(offset / m_offsetBinSize).
     */
    protected ArrayList<OffsetGather> m_list = new ArrayList<>();

    //=====================================================================================
    public int size() {
        return m_list.size();
    }
    
    public OffsetGather offsetGather(int index) {
        return m_list.get(index);
    }

    //=====================================================================================
    public OffsetGathers(String path) {
        // Loads the bin table from the header. A missing path or header file, a wrong magic
        // number, an unknown version or an exception all leave m_valid false; only the last two
        // can leave the list empty after reading starts.
        try {

            m_valid = false;

            m_path = path;
            m_headerFileName = m_path + "/header";

            if (!Tools_FileSystem.exists_path(m_path)) {
                return;
            }

            if (!Tools_FileSystem.exists_file(m_headerFileName)) {
                return;
            }

            // Header layout, big-endian as RandomAccessFile writes it: magic, version, sample
            // interval, header bytes, samples per trace, bin count and bin size. Then, for each
            // bin, its index, count, and minimum and maximum offset.
            RandomAccessFile header = new RandomAccessFile(m_headerFileName, "rw");

            m_version = 1001;
            int magic = header.readInt();

            if (magic != 5645645) {
                header.close();
                return;
            }

            m_version = header.readInt();

            if ((m_version == 1000) || (m_version == 1001)) {

                m_sampleInterval = header.readFloat();
                m_traceHeaderBytes = header.readInt();
                m_samplesPerTrace = header.readInt();
                int num = header.readInt();

                m_offsetBinSize = header.readDouble();

                // Trace size is derived at two bytes per sample, so a 240-byte header and 1000
                // samples give 2240 bytes.
                m_traceBytes = m_traceHeaderBytes + 2 * m_samplesPerTrace;

                for (int n = 0; n < num; ++n) {

                    OffsetGather og = new OffsetGather();

                    og.Index = header.readInt();
                    og.Count = header.readInt();

                    og.MinimumOffset = header.readDouble();
                    og.MaximumOffset = header.readDouble();
                    
                    // Bin files are found by index alone, so the directory must hold the Gather
                    // files written together with this header.
                    og.FileName = m_path + "/Gather" + Integer.toString(og.Index);

                    m_list.add(og);
                }

                m_valid = true;
            }

            header.close();


        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //-------------------------------------------------------------------------------
    public void populateEnsemble(int index, Ensemble ensemble, boolean keepRawBytes) throws Exception {
        // Delegates with clearTraces true, so the ensemble ends up holding only this bin's traces.
        populateEnsemble(index, ensemble, keepRawBytes, true);
    }

    //-------------------------------------------------------------------------------
    public void populateEnsemble(int index, Ensemble ensemble, boolean keepRawBytes, boolean clearTraces) throws Exception {
        // Reads the whole bin file in one pass and rebuilds each trace. The receiver ID is at byte
        // 4, the shot ID at 8, a float scalar at 12 and the trace index at 16. Samples are read as
        // shorts from m_traceHeaderBytes on, and each is divided by the scalar, so 500 with scalar
        // 100 becomes 5.0.
        try {

            // Clearing happens before the index check, so an out-of-range index or an empty bin
            // still leaves the ensemble cleared when clearTraces is true.
            if (clearTraces) { ensemble.clearTraces(false); }

            if ((index < 0) || (index >= m_list.size())) {
                return;
            }

            OffsetGather og = m_list.get(index);
            if (og.Count < 1) {
                return;
            }

            int numBytes = og.Count * m_traceBytes;
            RandomAccessFile file = new RandomAccessFile(og.FileName, "rw");

            long len = file.length();

            // The file must hold exactly Count records; otherwise an exception is thrown and no
            // trace is added.
            if (len != (long) numBytes) {
                file.close();
                throw new Exception("file.length() != (long)numBytes");
            }

            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
            buffer.order(ByteOrder.BIG_ENDIAN);
            
            int numRead = file.read(buffer.array(), 0, numBytes);
            file.close();

            if (numRead != numBytes) {
                throw new Exception("numRead != numBytes");
            }

            // Header fields for the decoded IDs. The trace index is stored as a long although it
            // is read as a 4-byte int.
            int indexShotID = ensemble.dictionary().addEntry("Trace", "ShotID", DataType.Int);
            int indexRecID = ensemble.dictionary().addEntry("Trace", "ReceiverID", DataType.Int);
            int indexTraceIndex = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);

            // The float scratch array is reused across calls and replaced only when the sample
            // count changes.
            if (m_tempArray == null) {
                m_tempArray = new float[m_samplesPerTrace];
            }

            if (m_tempArray.length != m_samplesPerTrace) {
                m_tempArray = new float[m_samplesPerTrace];
            }

            for (int n = 0; n < og.Count; ++n) {

                int offset = n * m_traceBytes;

                // Each record starts with a marker int, and the buffer starts out big-endian.
                int magic = buffer.getInt(offset + 0);

                // fall back to little endian if the magic number does not match
                if (magic != 8254829) {

                    // On the first mismatch the buffer switches to little-endian and stays that
                    // way for the rest of this bin. A record that matches in neither order aborts
                    // the read.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    magic = buffer.getInt(offset + 0);

                    if(magic != 8254829) {
                        throw new Exception("magic != 8254829");
                    }
                }

                int shotID = buffer.getInt(offset + 8);
                int recID = buffer.getInt(offset + 4);
                float scalar = buffer.getFloat(offset + 12);

                int traceIndex = buffer.getInt(offset + 16);

                EnsembleTrace trace = ensemble.addTrace();

                trace.header().putInt(indexShotID, shotID);
                trace.header().putInt(indexRecID, recID);
                trace.header().putLong(indexTraceIndex, traceIndex);

                int dataOff = offset + m_traceHeaderBytes;

                for (int s = 0; s < m_samplesPerTrace; ++s) {

                    // handle it as a short
                    short v = buffer.getShort(dataOff + 2 * s);
                    m_tempArray[s] = v / scalar;

                }

                trace.data().insertArray(m_tempArray, m_tempArray.length);
                trace.data().setSampleInterval(m_sampleInterval);

            }

            Tools_Ensemble.killTraces(ensemble);
            

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // Errors are logged and then rethrown to the caller.
            throw error;
        }
    }
    /**
     * Scratch samples for one trace, shared by all populateEnsemble calls on this object.
     */
    protected float[] m_tempArray;
    /**
     * Set only by a prepareToAppend call that found the directory; append and finishedAppending
     * throw otherwise.
     */
    protected boolean m_okayToAppend = false;
    /**
     * Shot/receiver pairs already binned since the last prepareToAppend; only the first trace of
     * each pair is kept.
     */
    protected HashMap_Integers<Integer> m_unique;

    /**
     * Drops the bins in memory and leaves valid() false until finishedAppending. Bin size is at
     * least 10. Existing Gather files are removed when append first creates their bin, so
     * flushes start from empty files. Appending is refused later if the path is missing.
     */
    public void prepareToAppend(double offsetBinSize, int traceHeaderBytes, int traceBytes, float sampleInterval, int samplesPerTrace) {
        try {

            m_okayToAppend = false;

            m_list.clear();
            m_valid = false;

            // use some minimum value for the offset bin size
            m_offsetBinSize = Math.max(offsetBinSize, 10);

            m_traceHeaderBytes = traceHeaderBytes;
            m_traceBytes = traceBytes;
            m_sampleInterval = sampleInterval;
            m_samplesPerTrace = samplesPerTrace;

            if (!Tools_FileSystem.exists_path(m_path)) {
                return;
            }

            // A fresh set, so duplicate checks span only this append session.
            m_unique = new HashMap_Integers<>();

            m_okayToAppend = true;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    //-------------------------------------------------------------------------------
    public void append(Ensemble ensemble) throws Exception {
        try {

            if (!m_okayToAppend) {
                throw new Exception("!m_okayToAppend");
            }

            // An ensemble that lacks any of the Offset, ShotID or ReceiverID header entries is
            // skipped without error.
            boolean ok = ensemble.dictionary().containsEntry("Trace", "Offset");
            ok = ok && ensemble.dictionary().containsEntry("Trace", "ShotID");
            ok = ok && ensemble.dictionary().containsEntry("Trace", "ReceiverID");

            if (!ok) {
                return;
            }

            int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            int indexShotID = ensemble.dictionary().getEntryIndex("Trace", "ShotID");
            int indexRecID = ensemble.dictionary().getEntryIndex("Trace", "ReceiverID");

            for (int t = 0; t < ensemble.traceCount(); ++t) {
                
                EnsembleTrace trace = ensemble.trace(t);
                int recID = trace.header().getInt(indexRecID);
                int shotID = trace.header().getInt(indexShotID);

                // Duplicates are judged across every ensemble appended since prepareToAppend, not
                // just the current one.
                if (m_unique.containsKey(shotID, recID)) {
                    continue;
                }

                m_unique.put(0, shotID, recID);

                double offset = trace.header().getDouble(indexOffset);

                // add empty bins until the trace's offset bin exists
                int offsetBin = (int)(offset / m_offsetBinSize);
                // Bins are created contiguously from 0, so any gap becomes an empty bin with Count
                // 0. With bin size 50, an offset of 120 gives bin 2, covering 100 to 150, and
                // creates bins 0 to 2 if none exist yet. Truncation puts offsets from 0 up to 50
                // in bin 0.
                while(offsetBin >= m_list.size()) {
                    
                    OffsetGather og = new OffsetGather();
                    og.MinimumOffset = m_offsetBinSize * m_list.size();
                    og.MaximumOffset = og.MinimumOffset + m_offsetBinSize;
                    og.Index = m_list.size();
                    og.FileName = m_path + "/Gather" + Integer.toString(og.Index);
                    new File(og.FileName).delete();

                    m_list.add(og);
                }
                
                OffsetGather og = m_list.get(offsetBin);
                // The trace's raw bytes are stored as given, so each must already be an
                // m_traceBytes record in the layout that populateEnsemble decodes.
                og.appendTraceBuffer(trace.RawByteBuffer);

            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * -9999 until a header is read or written; 1001 is the version this class writes.
     */
    protected int m_version = -9999;

    //-------------------------------------------------------------------------------
    public void finishedAppending() throws Exception {
        // Flushes every bin's staged traces before writing the header. This makes each Count match
        // its file length, which populateEnsemble checks.
        try {

            if (!m_okayToAppend) {
                throw new Exception("!m_okayToAppend");
            }
            
            for (OffsetGather og : m_list) {
                og.flushTempBuffer();
            }

            RandomAccessFile header = new RandomAccessFile(m_headerFileName, "rw");

            m_version = 1001;

            int magic = 5645645;
            header.writeInt(magic);
            header.writeInt(m_version);

            // Writes the same layout that the constructor reads.
            if ((m_version == 1000) || (m_version == 1001)) {

                header.writeFloat(m_sampleInterval);
                header.writeInt(m_traceHeaderBytes);
                header.writeInt(m_samplesPerTrace);
                header.writeInt(m_list.size());

                header.writeDouble(m_offsetBinSize);

                for (OffsetGather og : m_list) {
                    header.writeInt(og.Index);
                    header.writeInt(og.Count);
                    header.writeDouble(og.MinimumOffset);
                    header.writeDouble(og.MaximumOffset);
                }
            }

            header.close();

            // Marks the bins as readable and tells table listeners that the rows changed.
            m_valid = true;
            fireTableDataChanged();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    //=========================================================================================
    //=========================================================================================
    public boolean columnLocked() {
        return true;
    }

    @Override
    public boolean isCellEditable(int row, int col) {

        return false;

    }

    @Override
    public String getColumnName(int column) {
        try {

            if (column == 0) {
                return "Min offset";
            } else if (column == 1) {
                return "Max offset";
            } else if (column == 2) {
                return "Count";
            } else {
                return "ERROR";
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

        return "Error";
    }

    @Override
    public int getRowCount() {

        // There are no rows until a header has been loaded or written.
        if (!m_valid) {
            return 0;

        }

        return m_list.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        try {

            if (!m_valid) {
                return "";
            }

            if (column == 0) {
                // Offsets are shown truncated to whole numbers, so 149.9 appears as 149.
                return Integer.toString((int) m_list.get(row).MinimumOffset);
            } else if (column == 1) {
                return Integer.toString((int) m_list.get(row).MaximumOffset);
            } else if (column == 2) {
                return Integer.toString(m_list.get(row).Count);
            } else {
                return "Error";
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

        return "Error";
    }
}
