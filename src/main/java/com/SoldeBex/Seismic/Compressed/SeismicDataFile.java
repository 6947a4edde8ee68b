/*
 * Stores seismic traces in one file and reads ranges of them back into an Ensemble. The file
 * starts with a fixed 15000-byte header region, followed by fixed-size trace records. The header
 * region holds a magic number, a version and six layout integers at its start. At byte 1000 it
 * holds a list of named header entries, each mapping a table and column to a typed slot at a byte
 * offset inside every record's header area. One constructor creates a new file and the other opens
 * an existing one, validates its layout and derives the trace count from the file length;
 * appendEnsemble encodes traces into records at the end of the file, and readEnsemble decodes them
 * through temporary fields that its two helpers read.
 */
package com.SoldeBex.Seismic.Compressed;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each record is m_traceHeaderBytes of typed header slots, then m_traceDataHeaderBytes of
 * per-trace floats, then m_samplesPerTrace samples of m_bytesPerSample bytes each; record n starts
 * at m_fileHeaderByteCount + n*m_bytesPerTrace.
 */
public class SeismicDataFile
{
    // Constructor

    public long traceCount() { return m_traceCount; }

    /**
     * Creates a new file and refuses an existing path. The sample count is clamped to at least 0
     * and the trace header area to at least 100 bytes; with 100 header bytes, 20 data header bytes
     * and 500 short samples, a record is 100+20+2*500 = 1120 bytes. The header region is written
     * before returning, with an empty entry list.
     */
    public SeismicDataFile(String fileName,int compressionType,int samplesPerTrace,int traceHeaderBytes) throws Exception
    {
        super();

        try {
            // save variables

            m_fileName = fileName;

            // test if the file already exists

            if (Tools_FileSystem.exists_file(m_fileName)==true) {
                throw new Exception("File already exists");
            }

            m_compressionType = compressionType;

            // The -9999 sentinel stays below 1 for any compression code other than the two known
            // ones, so the check after the assignments rejects it.
            m_bytesPerSample = -9999;
            if (m_compressionType==CompressionType_None) { m_bytesPerSample = 4; }
            if (m_compressionType==CompressionType_Short) { m_bytesPerSample = 2; }
            if (m_bytesPerSample<1) { throw new Exception("Unrecognized compression type"); }

            m_samplesPerTrace = Math.max(samplesPerTrace,0);
            m_traceHeaderBytes = Math.max(traceHeaderBytes,100);
            m_bytesPerTrace = m_traceHeaderBytes + m_traceDataHeaderBytes + m_bytesPerSample*m_samplesPerTrace;
            m_traceBuffer = ByteBuffer.allocate(m_bytesPerTrace);

            // Opening in rw mode creates the file on disk, and the header and empty entry list are
            // written into it.
            saveFileHeader();
        }

        catch(Exception error) {
            // Records the failure and rethrows it unchanged, as every other try block in the class
            // does.
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Opens an existing file. Reads the first m_fileHeaderByteCount bytes, checks the magic number
     * and version, validates the six layout integers, reloads the header entry list and counts the
     * complete records after the header region.
     */
    public SeismicDataFile(String fileName) throws Exception
    {
        super();

        try {
            // save variables

            m_fileName = fileName;

            // test if the file exists

            if (Tools_FileSystem.exists_file(m_fileName)==false) {
                throw new Exception("File does not exist");
            }

            // read in the header info

            ByteBuffer buffer;
            buffer = ByteBuffer.allocate(m_fileHeaderByteCount);

            RandomAccessFile raFile;
            raFile = new RandomAccessFile(m_fileName, "rw");

            // ByteBuffer defaults to big-endian, which matches the way saveFileHeader filled the
            // same buffer layout.
            raFile.read(buffer.array(),0,m_fileHeaderByteCount);

            int magic;
            magic = buffer.getInt(0);
            if (magic!=234234) { throw new Exception("magic != 234234"); }

            int version;
            version = buffer.getInt(4);

            // Only version 1000 is understood. For any other version the layout fields keep their
            // defaults, and checkFileHeader then rejects the file because m_bytesPerSample is
            // still 0 and matches no compression type.
            if (version==1000) {
                int offset = 8;
                m_compressionType = buffer.getInt(offset); offset += 4;
                m_bytesPerSample = buffer.getInt(offset); offset += 4;
                m_samplesPerTrace = buffer.getInt(offset); offset += 4;
                m_traceHeaderBytes = buffer.getInt(offset); offset += 4;
                m_traceDataHeaderBytes = buffer.getInt(offset); offset += 4;
                m_bytesPerTrace = buffer.getInt(offset); offset += 4;
            }

            // Runs before the trace buffer is allocated and the entry list is read, because both
            // use the layout values just loaded from the file.
            checkFileHeader();

            m_traceBuffer = ByteBuffer.allocate(m_bytesPerTrace);

            // read in the trace header entry list

            readTraceHeaderEntryList(raFile);

            // get the number of traces

            long totalBytesForTraces = (raFile.length() - m_fileHeaderByteCount);
            // Integer division drops any trailing partial record; for example, 15000 + 3*1120 +
            // 500 bytes with 1120-byte records gives 3 traces.
            m_traceCount = ( totalBytesForTraces / m_bytesPerTrace );

            System.out.println("SeismicDataFile m_traceCount = " + Long.toString(m_traceCount));

            raFile.close();
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Rejects header values that cannot describe a consistent record. The bytes per sample must
     * match the compression type, and the sizes must be non-negative. The data header needs at
     * least 16 bytes for the four floats at offsets 0 to 12. The stored record size must equal the
     * sum of its parts, which is computed in long so that large sample counts cannot overflow the
     * comparison.
     */
    private void checkFileHeader() throws Exception
    {
        int expectedBytesPerSample = -9999;
        if (m_compressionType==CompressionType_None) { expectedBytesPerSample = 4; }
        if (m_compressionType==CompressionType_Short) { expectedBytesPerSample = 2; }
        if (expectedBytesPerSample<1) { throw new Exception("Unrecognized compression type"); }
        if (m_bytesPerSample!=expectedBytesPerSample) { throw new Exception("Inconsistent bytes per sample"); }

        if ((m_samplesPerTrace<0)||(m_traceHeaderBytes<0)||(m_traceDataHeaderBytes<16)) {
            throw new Exception("Invalid trace layout");
        }

        long expectedBytesPerTrace = (long)m_traceHeaderBytes + (long)m_traceDataHeaderBytes + (long)m_bytesPerSample*(long)m_samplesPerTrace;
        if ((expectedBytesPerTrace!=(long)m_bytesPerTrace)||(m_bytesPerTrace<1)) {
            throw new Exception("Inconsistent bytes per trace");
        }
    }

    /**
     * Returns the byte width of a header slot type, or -1 for an unknown code, so callers can
     * reject both cases with a single size<1 test.
     */
    private static int headerTypeBytes(int type)
    {
        if (type==HeaderType_Short) { return 2; }
        if ((type==HeaderType_Int)||(type==HeaderType_Float)) { return 4; }
        if ((type==HeaderType_Double)||(type==HeaderType_Long)) { return 8; }
        return -1;
    }

    // save file header

    public void saveFileHeader() throws Exception
    {
        // Writes the whole header region from position 0, so every byte after the 32 used ones is
        // zero until the entry list is written over part of it at byte 1000. Opening in rw mode
        // does not truncate, so any records already stored after the region are kept.
        try {

            ByteBuffer buffer;
            buffer = ByteBuffer.allocate(m_fileHeaderByteCount);

            RandomAccessFile raFile;
            raFile = new RandomAccessFile(m_fileName, "rw");

            int magic = 234234;
            int version = 1000;

            buffer.putInt(0,magic);
            buffer.putInt(4,version);

            if (version==1000) {
                int offset = 8;
                buffer.putInt(offset,m_compressionType); offset += 4;
                buffer.putInt(offset,m_bytesPerSample); offset += 4;
                buffer.putInt(offset,m_samplesPerTrace); offset += 4;
                buffer.putInt(offset,m_traceHeaderBytes); offset += 4;
                buffer.putInt(offset,m_traceDataHeaderBytes); offset += 4;
                buffer.putInt(offset,m_bytesPerTrace); offset += 4;
            }

            raFile.write(buffer.array(),0,m_fileHeaderByteCount);

            // Called after the fixed part has been written, so that the entry list overwrites the
            // zeros at byte 1000.
            saveTraceHeaderEntryList(raFile);

            raFile.close();
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    // trace header entry list stuff

    public static final int CompressionType_None = 1000;
    /**
     * Stored as the compression code in the file header. Short stores each sample as a 16-bit
     * integer scaled by a per-trace factor; None stores raw 4-byte floats.
     */
    public static final int CompressionType_Short = 2000;
    protected int m_compressionType = CompressionType_Short;

    /**
     * Value-type codes for header slots, saved with every entry; headerTypeBytes gives their
     * widths as 4, 2, 4, 8 and 8 bytes.
     */
    public static final int HeaderType_Int = 1000;
    public static final int HeaderType_Short = 1001;
    public static final int HeaderType_Float = 1002;
    public static final int HeaderType_Double = 1003;
    public static final int HeaderType_Long = 1004;

    /**
     * One named header slot: Table and Column identify it, and Type and Offset place it within
     * each record's header area. EnsembleHeaderIndex is not saved; it is set in memory to the
     * matching column index of the Ensemble dictionary being read or written.
     */
    protected class TraceHeader
    {
        // Members

        public String Table = "";
        public String Column = "";
        public int Offset = 0;
        public int Type = HeaderType_Int;
        public int EnsembleHeaderIndex = -9999;

        // Constructor

        public TraceHeader(String table,String col,int t,int off)
        {
            Table = table;
            Column = col;
            Type = t;
            Offset = off;
        }

        /**
         * Reads an entry in the order save writes it: two modified-UTF-8 strings, each with a
         * 2-byte length prefix, then the type and the offset as ints.
         */
        public TraceHeader(RandomAccessFile raFile,int version) throws Exception
        {
            super();

            try {
                if (version!=1000) { throw new Exception("Unrecognized version"); }

                Table = raFile.readUTF();
                Column = raFile.readUTF();
                Type = raFile.readInt();
                Offset = raFile.readInt();
            }

            catch(Exception error) {
                ExceptionMonitor.add(error);
                throw error;
            }
        }

        // Methods

        public void save(RandomAccessFile raFile,int version) throws Exception
        {
            // Only format version 1000 is written, and the reading constructor expects exactly
            // this field order.
            try {
                if (version!=1000) { throw new Exception("Unrecognized version"); }

                raFile.writeUTF(Table);
                raFile.writeUTF(Column);
                raFile.writeInt(Type);
                raFile.writeInt(Offset);
            }

            catch(Exception error) {
                ExceptionMonitor.add(error);
                throw error;
            }
        }
    }

    /**
     * Order matters: addTraceHeaderEntry places each new slot right after the last entry in this
     * list, and the list is saved and reloaded in the same order.
     */
    protected ArrayList<TraceHeader> m_headerList = new ArrayList<TraceHeader>();

    /**
     * Writes the count, the version and then each entry, starting at byte 1000. The file pointer
     * is checked after each entry against a limit 100 bytes short of the region's end, so a list
     * that runs too close to the first record raises an exception.
     */
    protected void saveTraceHeaderEntryList(RandomAccessFile raFile) throws Exception
    {
        try {
            long offset = 1000;
            raFile.seek(offset);

            int num = m_headerList.size();
            raFile.writeInt(num);

            int version = 1000;
            raFile.writeInt(version);

            long maxOffset = m_fileHeaderByteCount - 100;

             for (int n=0; n<num; n++) {
                TraceHeader h = m_headerList.get(n);
                h.save(raFile,version);

                long pos = raFile.getFilePointer();
                if (pos>maxOffset) {
                    throw new Exception("Too many header descriptions");
                }
            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Replaces m_headerList with the entries stored at byte 1000. Each entry must end inside the
     * header region, have a known type and fit in the trace header area; for example, with 100
     * header bytes a Double at offset 92 fails, since 92+8 exceeds 100. An exception leaves the
     * list partly filled.
     */
    protected void readTraceHeaderEntryList(RandomAccessFile raFile) throws Exception
    {
        try {
            m_headerList.clear();

            long offset = 1000;
            raFile.seek(offset);

            int num = raFile.readInt();
            int version = raFile.readInt();

            for (int n=0; n<num; n++) {
                TraceHeader h = new TraceHeader(raFile,version);

                if (raFile.getFilePointer()>m_fileHeaderByteCount) {
                    throw new Exception("Too many header descriptions");
                }

                int size = headerTypeBytes(h.Type);
                if ((size<1)||(h.Offset<0)||(((long)h.Offset + size)>m_traceHeaderBytes)) {
                    throw new Exception("Invalid trace header description");
                }

                m_headerList.add(h);
            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    // variables

    protected String m_fileName = "";
    /**
     * Fixed size of the region before the first record; the entry list starts at byte 1000 inside
     * it.
     */
    protected int m_fileHeaderByteCount = 15000;
    /**
     * Size of one whole record: the header area, plus the data header, plus the samples. Every
     * record offset is a multiple of this value.
     */
    protected int m_bytesPerTrace;
    protected int m_traceHeaderBytes;
    /**
     * appendEnsemble writes only the first four of the floats listed below and leaves the spare
     * one unwritten.
     */
    protected int m_traceDataHeaderBytes = 20;
        // first_sample_coord (float) = 4
        // sample_interval    (float) = 4
        // scalar             (float) = 4
        // max_value          (float) = 4
        // spare              (float) = 4
        // total               = 20
    protected int m_bytesPerSample;
    protected int m_samplesPerTrace;
    protected ByteBuffer m_traceBuffer;
    /**
     * Number of complete records. It is set from the file length on open, raised by each append,
     * and used by readEnsemble to bound its indices.
     */
    protected long m_traceCount = 0;

    // addTraceHeaderEntry

    public boolean hasTraceHeaderEntry(String table,String column) throws Exception
    {
        try {
            Iterator itr;
            itr = m_headerList.iterator();

            while (itr.hasNext()) {
                TraceHeader th;
                th = (TraceHeader) itr.next();

                if (table.equalsIgnoreCase(th.Table)==true) {
                    if (column.equalsIgnoreCase(th.Column)==true) {
                        return true;
                    }
                }
            }

            return false;
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Adds a slot for each column of the given table in the ensemble's dictionary that is not yet
     * listed, choosing the slot type from the column's preferred DataType. Bool gets a Short slot;
     * any other unmapped DataType gets no slot and is skipped without error. Each added slot
     * rewrites the header region.
     */
    public void addTraceHeaderEntries(String table,Ensemble ensemble) throws Exception
    {
        try {
            ArrayList<String> list;
            list = ensemble.dictionary().getListOfColumnNames(table);

            Iterator itr;
            itr = list.iterator();

            while(itr.hasNext()) {
                String col;
                col = (String) itr.next();

                if (hasTraceHeaderEntry(table,col)==false) {
                    DataType dt;
                    dt = ensemble.dictionary().getPreferredType(table,col);

                    if (dt==DataType.Int) { addTraceHeaderEntry(table,col,HeaderType_Int); }
                    if ((dt==DataType.Short)||(dt==DataType.Bool)) { addTraceHeaderEntry(table,col,HeaderType_Short); }
                    if (dt==DataType.Float) { addTraceHeaderEntry(table,col,HeaderType_Float); }
                    if (dt==DataType.Double) { addTraceHeaderEntry(table,col,HeaderType_Double); }
                    if (dt==DataType.Long) { addTraceHeaderEntry(table,col,HeaderType_Long); }
                }
            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Appends one slot directly after the last listed one, so slots are packed with no gaps; for
     * example, after an Int at offset 0 and a Double at offset 4, the next slot goes at offset 12.
     */
    public void addTraceHeaderEntry(String table,String column,int type) throws Exception
    {
        try {
            if (hasTraceHeaderEntry(table,column)==true) {
                throw new Exception("Header already exists");
            }

            int offset = 0;
            int num = m_headerList.size();
            if (num>0) {
                TraceHeader h = m_headerList.get(num-1);
                if (h.Type==HeaderType_Short) { offset = h.Offset + 2; }
                if (h.Type==HeaderType_Int) { offset = h.Offset + 4; }
                if (h.Type==HeaderType_Float) { offset = h.Offset + 4; }
                if (h.Type==HeaderType_Double) { offset = h.Offset + 8; }
                if (h.Type==HeaderType_Long) { offset = h.Offset + 8; }
            }

            // The room check reserves 8 bytes whatever the type. With 100 header bytes, a slot at
            // offset 92 is accepted, but one at 96 is refused even for a 2-byte Short.
            if ((offset+8)>m_traceHeaderBytes) {
                throw new Exception("Trace headers full....");
            }

            boolean typeOkay = (type==HeaderType_Short)||(type==HeaderType_Int)||(type==HeaderType_Float)||(type==HeaderType_Double)||(type==HeaderType_Long);
            if (typeOkay==false) { throw new Exception("bad type"); }

            m_headerList.add(new TraceHeader(table,column,type,offset));

            // Saves the new list at once, because the saved copy is what a later open reloads.
            saveFileHeader();
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    // readEnsemble

    protected int m_offsetHeaderIndex = -999;

    /**
     * Registers every slot as a column in the target dictionary, using the DataType that matches
     * its slot type. Keeps the returned index in EnsembleHeaderIndex for populateTempTraceHeader
     * to use. Also records the index of a Trace/Offset slot, matched case-insensitively.
     */
    protected void prepareEnsembleHeaderDictionary(EnsembleHeaderDictionary dict) throws Exception
    {
        try {
            m_offsetHeaderIndex = -999;
            Iterator itr;
            itr = m_headerList.iterator();

            while (itr.hasNext()) {
                TraceHeader th;
                th = (TraceHeader) itr.next();

                if (th.Type==HeaderType_Short) { th.EnsembleHeaderIndex = dict.addEntry(th.Table,th.Column,DataType.Short); }
                if (th.Type==HeaderType_Int) { th.EnsembleHeaderIndex = dict.addEntry(th.Table,th.Column,DataType.Int); }
                if (th.Type==HeaderType_Float) { th.EnsembleHeaderIndex = dict.addEntry(th.Table,th.Column,DataType.Float); }
                if (th.Type==HeaderType_Double) { th.EnsembleHeaderIndex = dict.addEntry(th.Table,th.Column,DataType.Double); }
                if (th.Type==HeaderType_Long) { th.EnsembleHeaderIndex = dict.addEntry(th.Table,th.Column,DataType.Long); }

                if (th.Table.equalsIgnoreCase("Trace")) {
                    if (th.Column.equalsIgnoreCase("Offset")) {
                        m_offsetHeaderIndex = th.EnsembleHeaderIndex;
                    }
                }
            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Copies each slot of the record at m_tempOffset in m_tempBuffer into m_tempTraceHeader.
     * prepareEnsembleHeaderDictionary must already have set the indexes, and readEnsemble must
     * have set the temporary fields. Short slots are sign-extended and stored through putInt.
     */
    protected void populateTempTraceHeader() throws Exception
    {
        try {
            Iterator itr;
            itr = m_headerList.iterator();

            while (itr.hasNext()) {
                TraceHeader th;
                th = (TraceHeader) itr.next();

                int headerIndex = th.EnsembleHeaderIndex;
                int offset = m_tempOffset + th.Offset;

                if (th.Type==HeaderType_Short) { m_tempTraceHeader.putInt(headerIndex,m_tempBuffer.getShort(offset)); }
                if (th.Type==HeaderType_Int) { m_tempTraceHeader.putInt(headerIndex,m_tempBuffer.getInt(offset)); }
                if (th.Type==HeaderType_Float) { m_tempTraceHeader.putFloat(headerIndex,m_tempBuffer.getFloat(offset)); }
                if (th.Type==HeaderType_Double) { m_tempTraceHeader.putDouble(headerIndex,m_tempBuffer.getDouble(offset)); }
                if (th.Type==HeaderType_Long) { m_tempTraceHeader.putLong(headerIndex,m_tempBuffer.getLong(offset)); }

                if (m_offsetHeaderIndex==headerIndex) { offset = -999; }

            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Decodes the data header and samples of the record at m_tempOffset into
     * m_tempFloatArrayWrapper. When the layout has no samples, the wrapper is cleared and the data
     * header is not read.
     */
    protected void populateFloatArrayWrapper() throws Exception
    {
        try {
            int tdoff = m_tempOffset + m_traceHeaderBytes;
            int doff = tdoff + m_traceDataHeaderBytes;

            if (m_samplesPerTrace<1) {
                m_tempFloatArrayWrapper.clear();
                return;
            }

            // m_dataArray is reused between traces and reallocated only when the sample count
            // differs; appendEnsemble resizes the same array.
            if (m_samplesPerTrace!=m_dataArray.length) {
                m_dataArray = new float[m_samplesPerTrace];
            }

            float           t0 = m_tempBuffer.getFloat(tdoff + 0);
            float        digi  = m_tempBuffer.getFloat(tdoff + 4);
            float      scalar  = m_tempBuffer.getFloat(tdoff + 8);

            // The stored scalar is the encoding factor, so decoding multiplies by its inverse:
            // with a scalar of 2.0, a stored short of 16000 reads back as 8000.0. A scalar of zero
            // or below is applied as stored.
            if (scalar>0) { scalar = 1/scalar; }

            if (m_compressionType==CompressionType_Short) {
                for (int s=0; s<m_samplesPerTrace; s++) {
                    float v = scalar * m_tempBuffer.getShort(doff);
                    m_dataArray[s] = v;
                    doff += 2;
                }
            }

            // Raw float samples are copied as they are and ignore the scalar.
            if (m_compressionType==CompressionType_None) {
                for (int s=0; s<m_samplesPerTrace; s++) {
                    float v = m_tempBuffer.getFloat(doff);
                    m_dataArray[s] = v;
                    doff += 4;
                }
            }

            m_tempFloatArrayWrapper.insertArray(m_dataArray,m_samplesPerTrace);
            m_tempFloatArrayWrapper.setFirstSampleCoord(t0);
            m_tempFloatArrayWrapper.setSampleInterval(digi);
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Temporary state shared by readEnsemble and its two populate helpers: the raw bytes read, the
     * current trace's header column, the byte offset of its record in the buffer, and its data
     * wrapper.
     */
    protected ByteBuffer m_tempBuffer = null;
    protected Column_Abstract m_tempTraceHeader = null;
    protected int m_tempOffset = 0;
    protected FloatArrayWrapper m_tempFloatArrayWrapper;

    /**
     * Reads count consecutive records, starting at startIndex, with one file read, and appends
     * them to the ensemble as new traces after registering the slot columns in its dictionary.
     */
    public void readEnsemble(Ensemble ensemble,int startIndex,int count) throws Exception
    {
        try {
            if (startIndex<0) { throw new Exception("((startIndex < 0) || (startIndex >= (int)m_traceCount))"); }
            if (startIndex>=(int)m_traceCount) { throw new Exception("((startIndex < 0) || (startIndex >= (int)m_traceCount))"); }

            int lastIndex;
            lastIndex = startIndex + count - 1;
            // count must be at least 1. A count of 0 gives lastIndex = startIndex-1, which is
            // refused, and a count large enough to overflow int also lands below startIndex.
            if (lastIndex<startIndex) { throw new Exception("((lastIndex < startIndex) || (lastIndex >= (int)m_traceCount))"); }
            if (lastIndex>=(int)m_traceCount) { throw new Exception("((lastIndex < startIndex) || (lastIndex >= (int)m_traceCount))"); }

            prepareEnsembleHeaderDictionary(ensemble.dictionary());

            int totalBytes = m_bytesPerTrace * count;
            m_tempBuffer = ByteBuffer_Shared.buffer(0,totalBytes);

            // The start is computed in long so that records far into the file do not overflow:
            // index 2,000,000 with 1120-byte records starts at 15000 + 2,240,000,000, which is
            // past the int range.
            long startOffset = m_fileHeaderByteCount + ((long)m_bytesPerTrace * startIndex);

            RandomAccessFile raFile;
            raFile = new RandomAccessFile(m_fileName, "rw");
            raFile.seek(startOffset);

            raFile.read(m_tempBuffer.array(),0,totalBytes);
            raFile.close();

            // Each iteration points the shared temporary fields at the new trace and its record
            // before calling the helpers, which take all their input from those fields.
            for (int n=0; n<count; n++) {
                EnsembleTrace trace = ensemble.addTrace();

                m_tempFloatArrayWrapper = trace.data();
                m_tempTraceHeader = trace.header();
                m_tempOffset = n*m_bytesPerTrace;
                populateTempTraceHeader();
                populateFloatArrayWrapper();
            }
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    // appendEnsemble

    protected float[] m_dataArray = new float[100];

    /**
     * Encodes every trace of the ensemble as a record in one buffer, writes the buffer at the end
     * of the file, then adds the traces to m_traceCount. An ensemble with no traces writes
     * nothing.
     */
    public void appendEnsemble(Ensemble ensemble) throws Exception
    {
        try {
            if (ensemble.traceCount()<1) { return; }

            Iterator itr;
            EnsembleHeaderDictionary dict = ensemble.dictionary();

            itr = m_headerList.iterator();

            // Links each slot to the ensemble's column with the same table and column name. When
            // the ensemble lacks that column, the slot is marked -9999, and the slot is then
            // filled with -9999 in every record.
            while (itr.hasNext()) {
                TraceHeader th;
                th = (TraceHeader) itr.next();

                if (dict.containsEntry(th.Table,th.Column)) {
                    th.EnsembleHeaderIndex = dict.getEntryIndex(th.Table,th.Column);
                }
                else {
                    th.EnsembleHeaderIndex = -9999;
                }
            }

            int totalBytes = m_bytesPerTrace * ensemble.traceCount();
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0,totalBytes);

            for (int n=0; n<ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);

                int bufferOffset = n*m_bytesPerTrace;

                // add the trace header info

                Column_Abstract traceHeader = trace.header();

                itr = m_headerList.iterator();

                while (itr.hasNext()) {
                    TraceHeader th = (TraceHeader) itr.next();
                    int headerIndex = th.EnsembleHeaderIndex;
                    int offset = bufferOffset + th.Offset;

                    if (headerIndex<0) {
                        if (th.Type==HeaderType_Short) { buffer.putShort(offset,(short)-9999); }
                        if (th.Type==HeaderType_Int) { buffer.putInt(offset,-9999); }
                        if (th.Type==HeaderType_Float) { buffer.putFloat(offset,-9999); }
                        if (th.Type==HeaderType_Double) { buffer.putDouble(offset,-9999); }
                        if (th.Type==HeaderType_Long) { buffer.putLong(offset,-9999); }
                    }
                    else {
                        // Short slots take the column's int value cast to short, which keeps only
                        // the low 16 bits.
                        if (th.Type==HeaderType_Short) { buffer.putShort(offset,(short)traceHeader.getInt(headerIndex)); }
                        if (th.Type==HeaderType_Int) { buffer.putInt(offset,traceHeader.getInt(headerIndex)); }
                        if (th.Type==HeaderType_Float) { buffer.putFloat(offset,traceHeader.getFloat(headerIndex)); }
                        if (th.Type==HeaderType_Double) { buffer.putDouble(offset,traceHeader.getDouble(headerIndex)); }
                        if (th.Type==HeaderType_Long) { buffer.putLong(offset,traceHeader.getLong(headerIndex)); }
                    }
                }

                // add the trace data info

                FloatArrayWrapper data = trace.data();

                int tdoff = bufferOffset + m_traceHeaderBytes;
                int doff = tdoff + m_traceDataHeaderBytes;

                // A trace with no samples, or a layout with none, gets t0 0, interval 4, scalar 1,
                // max 0 and zeroed samples.
                if ((data.length()<1)||(m_samplesPerTrace<1)) {
                    buffer.putFloat(tdoff + 0,0);
                    buffer.putFloat(tdoff + 4,4);
                    buffer.putFloat(tdoff + 8,1);
                    buffer.putFloat(tdoff + 12,0);

                    for (int s=0; s<m_samplesPerTrace; s++) {
                        buffer.putFloat(doff,0);
                        doff += m_bytesPerSample;
                    }

                }
                else {
                    if (m_dataArray.length!=data.length()) {
                        m_dataArray = new float[data.length()];
                    }

                    data.copyToArray(m_dataArray);

                    // Starting max at a tiny positive value keeps the scalar division below finite
                    // when every sample is zero.
                    float max = 0.000000001f;
                    float t0 = data.getFirstSampleCoord_WithShifts();
                    float digi = data.getSampleInterval();

                    for (int s=0; s<data.length(); s++) {
                        max = Math.max(max,Math.abs(m_dataArray[s]));
                    }

                    // Scales the largest magnitude to 32000, inside the short range. With a max of
                    // 4.0 the scalar is 8000, so a sample of -2.5 is stored as -20000; the cast
                    // truncates toward zero.
                    float scalar = 32000.0f/max;

                    // The scalar and max are stored for both compression types, though reading
                    // uses the scalar only for Short.
                    buffer.putFloat(tdoff + 0,t0);
                    buffer.putFloat(tdoff + 4,digi);
                    buffer.putFloat(tdoff + 8,scalar);
                    buffer.putFloat(tdoff + 12,max);

                    if (m_compressionType==CompressionType_Short) {
                        // Samples past m_samplesPerTrace are dropped, and the loop after this one
                        // pads a shorter trace with zeros up to m_samplesPerTrace.
                        for (int s=0; s<Math.min(data.length(),m_samplesPerTrace); s++) {
                            short v = (short)(scalar*m_dataArray[s]);
                            buffer.putShort(doff,v);
                            doff += m_bytesPerSample;
                        }

                        for (int s=data.length(); s<m_samplesPerTrace; s++) {
                            buffer.putShort(doff,(short)0);
                            doff += m_bytesPerSample;
                        }
                    }

                    if (m_compressionType==CompressionType_None) {
                        for (int s=0; s<Math.min(data.length(),m_samplesPerTrace); s++) {
                            buffer.putFloat(doff,m_dataArray[s]);
                            doff += m_bytesPerSample;
                        }

                        for (int s=data.length(); s<m_samplesPerTrace; s++) {
                            buffer.putFloat(doff,0);
                            doff += m_bytesPerSample;
                        }
                    }
                }
            }

            RandomAccessFile raFile;
            raFile = new RandomAccessFile(m_fileName, "rw");

            long len = raFile.length();
            // Written at the file's current length, after the header region and all existing
            // records.
            raFile.seek(len);

            raFile.write(buffer.array(),0,totalBytes);
            raFile.close();

            m_traceCount += ensemble.traceCount();
        }

        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
}
