/*
 * Stores per-trace header values in a binary data file, with an XML header beside it, and moves
 * those values between the file, Ensemble trace headers and Table_Abstract tables. A new table is
 * built in three steps: a creation constructor lays out the columns, appendTable or appendEnsemble
 * calls stream rows through m_creatorWriter, and finishedAppending writes the header and sizes the
 * cache. The path-and-name constructor instead opens an existing table by reading its header.
 * After that, the typed get and put methods go through prepareSectionAndColumn and prepareSection,
 * which load the window of rows holding the requested row and write a modified window back before
 * replacing it. Writes stay in memory until saveCurrentSection runs or the window moves. The
 * Connector field of each column is scratch state that the populate, fill and append methods
 * overwrite with their own column mapping.
 */
package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A table of fixed-size binary rows in one data file, described by an XML header (or, for reading
 * only, an older binary header). Each row is m_bytesAllocatedPerRow bytes. Columns are packed from
 * offset 0 up to m_bytesUsedPerRow, and the remaining bytes are spare room for columns added later
 * with column_append. Reads and writes go through a cached window of consecutive rows in
 * m_sectionBuffer, which is written to disk only when the window moves or saveCurrentSection is
 * called.
 */
public class TraceTable implements ITraceTable {

    protected long m_fileLength = 0;
    protected String m_path = "";
    protected String m_name = "";
    /**
     * Two header paths are kept. The .header name is only ever read, as the older binary format,
     * while saveHeaderFile always writes the .xml name, so after any save the XML file takes
     * precedence the next time the table is opened.
     */
    protected String m_headerFileName_Old;
    protected String m_headerFileName_New;
    protected String m_dataFileName;
    /**
     * Non-null only between a creation constructor (or createAppender) and finishedAppending.
     * appendTable and appendEnsemble throw while it is null. It writes sequentially, so each
     * append lands right after the previous one.
     */
    protected RandomAccessFile m_creatorWriter = null;
    /**
     * Scratch list of row numbers shared by the populateEnsemble overloads. Each overload fills
     * entries 0..count-1 and passes count along, so stale entries left beyond count by an earlier,
     * longer call are never read.
     */
    protected Column_Long m_indexColumn = new Column_Long();

    /**
     * The invariant m_bytesUsedPerRow <= m_bytesAllocatedPerRow holds. Every row in the data file
     * occupies exactly m_bytesAllocatedPerRow bytes, so row r starts at byte r *
     * m_bytesAllocatedPerRow.
     */
    protected int m_bytesAllocatedPerRow = 0; //with allocated space for growth
    /**
     * Also the byte offset that column_append gives the next new column.
     */
    protected int m_bytesUsedPerRow = 0; //packed
    /**
     * Held as an int even though the interface passes longs; every long row argument is cast to
     * int before use.
     */
    protected int m_rowCount = 0;

    @Override
    public long rowCount() {
        return m_rowCount;
    }

    /**
     * Appends rowCount rows to the end of the data file and sets every column of each new row to
     * -9999. The file is first grown with zero bytes, then the cache is rebuilt for the new row
     * count and each new cell is written through the section window. Failures are only recorded in
     * ExceptionMonitor; the caller gets no exception. The last window of -9999 values is left
     * modified in memory and reaches disk on a later saveCurrentSection or window move.
     */
    @Override
    public void addRows(long rowCount) {
        try {
            // Zero or negative counts leave the file, cache and header untouched.
            if (rowCount < 1) {
                return;
            }
            long startRowCount = m_rowCount;
            // The rows are written in zero-filled chunks of up to 5000 rows. For example, 12000
            // rows are written as 5000, 5000 and 2000.
            int rowsPerChunk = 5000;
            // The buffer is never written into, so every chunk is all zero bytes.
            int bytesPerChunk = rowsPerChunk * m_bytesAllocatedPerRow;
            ByteBuffer buff = ByteBuffer.allocate(bytesPerChunk);
            RandomAccessFile raf = new RandomAccessFile(m_dataFileName, "rw");
            // New rows go at the physical end of the file, which is row m_rowCount only while the
            // file length is exactly m_rowCount * m_bytesAllocatedPerRow.
            raf.seek(raf.length());
            for (long row = 0; row < rowCount; row += rowsPerChunk) {
                long numRows = rowsPerChunk;
                // lastRow is clamped to the final requested row so the last chunk is short.
                long lastRow = row + rowsPerChunk - 1;
                if (lastRow >= rowCount) {
                    lastRow = rowCount - 1;
                    numRows = lastRow - row + 1;
                }
                if (numRows >= 1) {
                    raf.write(buff.array(), 0, (int) (numRows * m_bytesAllocatedPerRow));
                }
            }
            raf.close();
            // The count grows before the cache is rebuilt, so prepareSectionBuffer sizes the
            // window from the new total and prepareSection accepts the new rows.
            m_rowCount += (int) rowCount;
            // Pending edits in the old window are written out first. prepareSectionBuffer
            // allocates a fresh buffer and would otherwise drop them.
            saveCurrentSection();
            prepareSectionBuffer(null);
            for (long r = startRowCount; r < m_rowCount; r++) {
                for (int c = 0; c < column_count(); c++) {
                    // Double cells are written straight into the buffer because putInt throws for
                    // any column that is neither Int nor Float.
                    if (column_type(c) == DataType.Double) {
                        prepareSectionAndColumn((int) r, c);
                        m_sectionBuffer.putDouble(m_sectionEntryOffset, -9999);
                        m_sectionContentsModified = true;
                    } else {
                        // For a Float column putInt forwards to putFloat, so the cell holds
                        // -9999.0.
                        putInt(r, c, -9999);
                    }
                }
            }
            // Persists the new RowCount; without this a reopened table would not see the added
            // rows.
            saveHeaderFile(null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // Column
    public static class Column {

        public String Name;
        public DataType Type;
        public int Offset; //in buffer, calculated
        public int Connector = -9999;
    }
    /**
     * List order defines the column indices used by every get and put. The list only grows:
     * readHeaderFile and column_append add at the end.
     */
    protected ArrayList<Column> m_columns = new ArrayList<>();
    /**
     * Set by every put and cleared after a load or a write-back. saveCurrentSection writes nothing
     * while it is false.
     */
    protected boolean m_sectionContentsModified = false;
    /**
     * False until prepareSection has read a window from disk; prepareSectionBuffer resets it.
     */
    protected boolean m_sectionValid = false;
    /**
     * Replaced by prepareSectionBuffer with min(10000, m_rowCount) before any row is accessed.
     */
    protected int m_sectionRowCount = 20000;
    protected ByteBuffer m_sectionBuffer = null;
    /**
     * Starts equal to a row count rather than a byte count. prepareSectionBuffer sets the real
     * size, m_sectionRowCount * m_bytesAllocatedPerRow.
     */
    protected int m_sectionBufferByteCount = m_sectionRowCount;
    /**
     * Both bounds are -9999 while no window is loaded.
     */
    protected int m_sectionMinimumRowIndex; //included
    protected int m_sectionMaximumRowIndex; //included
    /**
     * Set by prepareSection: the byte position of the requested row inside m_sectionBuffer.
     */
    protected int m_sectionCurrentRowOffset; //index into buffer for current row
    /**
     * Set by prepareSectionAndColumn: m_sectionCurrentRowOffset plus the column's Offset, the
     * position the typed get and put methods read or write.
     */
    protected int m_sectionEntryOffset; //index into buffer for current entry

    @Override
    public String path() {
        return m_path;
    }

    /**
     * Opens an existing table. Either header format is enough to proceed. The data file is not
     * checked here; it is first opened when a window is loaded. All failures are recorded and
     * rethrown.
     */
    public TraceTable(String path, String name) throws Exception {
        try {
            prepFileNames(path, name);
            boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
            if (!headerExists) {
                throw new Exception("header file does not exist");
            }
            readHeaderFile();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Starts a new table from the Trace entries of the ensemble's dictionary, in dictionary order.
     * Apart from creating the data file, nothing is written yet. An existing header or data file
     * makes it throw before any file is opened.
     */
    public TraceTable(String path, String name, Ensemble ensemble, int extraColumns) throws Exception {
        try {
            prepFileNames(path, name);
            boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
            if (headerExists || Tools_FileSystem.exists_file(m_dataFileName)) {
                throw new Exception("Files must not exist");
            }
            //the header file will be written once the appending is finished
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            int currentOffset = 0;
            for (int n = 0; n < dict.size(); n++) {
                EnsembleHeaderDictionary.Entry entry = dict.getEntry(n);
                // The table name is matched ignoring case, so "trace" entries count too.
                if (entry.Table.equalsIgnoreCase("Trace")) {
                    // Trace entries are narrowed to the two stored widths: Short and Long become
                    // Int, and Double becomes Float. Entries of any other type get no column.
                    DataType t = entry.PreferredType;
                    if (t == DataType.Short) {
                        t = DataType.Int;
                    }
                    if (t == DataType.Long) {
                        t = DataType.Int;
                    }
                    if (t == DataType.Double) {
                        t = DataType.Float;
                    }
                    if ((t == DataType.Int) || (t == DataType.Float)) {
                        Column column = new Column();
                        column.Offset = currentOffset;
                        column.Type = t;
                        column.Name = entry.Column;
                        // Columns are packed back to back, each offset being the sum of the
                        // lengths before it; three Float entries get offsets 0, 4 and 8.
                        currentOffset += t.Length;
                        m_columns.add(column);
                    }
                }
            }
            m_bytesUsedPerRow = currentOffset;
            // Spare room per row is clamped to 4..12 Float-sized slots. For example, 10 four-byte
            // columns with extraColumns = 2 give 40 used bytes + 4 * 4 spare = 56 bytes allocated.
            extraColumns = Math.max(extraColumns, 4);
            extraColumns = Math.min(extraColumns, 12);
            m_bytesAllocatedPerRow = m_bytesUsedPerRow + extraColumns * DataType.Float.Length;
            // The data file is opened for appending. The header is written and the section buffer
            // sized only by finishedAppending.
            m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Starts a new table whose columns copy the names and types of the source table's Int, Float
     * and Double columns, in the source's column order. As with the Ensemble constructor, existing
     * files make it throw, and the header is written later by finishedAppending.
     */
    public TraceTable(String path, String name, Table_Abstract table, int extraColumns) throws Exception {
        try {
            prepFileNames(path, name);
            boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
            if (headerExists || Tools_FileSystem.exists_file(m_dataFileName)) {
                throw new Exception("Files must not exist");
            }
            //the header file will be written once the appending is finished
            int currentOffset = 0;
            for (int c = 0; c < table.column_count(); c++) {
                DataType t = table.column_type(c);
                // Unlike the Ensemble constructor, Double columns keep their Double type here.
                // Columns of any other type are skipped.
                if ((t == DataType.Int) || (t == DataType.Float) || (t == DataType.Double)) {
                    Column column = new Column();
                    column.Offset = currentOffset;
                    column.Type = t;
                    column.Name = table.column_name(c);
                    currentOffset += t.Length;
                    m_columns.add(column);
                }
            }
            m_bytesUsedPerRow = currentOffset;
            // Same clamp as the Ensemble constructor: requests below 4 become 4 and requests above
            // 12 become 12 spare Float-sized slots.
            extraColumns = Math.max(extraColumns, 4);
            extraColumns = Math.min(extraColumns, 12);
            m_bytesAllocatedPerRow = m_bytesUsedPerRow + extraColumns * DataType.Float.Length;
            // The data file is new and empty, so the writer starts at position 0, which is also
            // the end.
            m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Before finishedAppending or readHeaderFile this is still the field's initial value, not a
     * size derived from the table.
     */
    @Override
    public synchronized int sectionRowCount() {
        return m_sectionRowCount;
    }

    /**
     * Only computes file names and creates nothing. The directory must already exist.
     */
    protected synchronized void prepFileNames(String path, String name) throws Exception {
        try {
            if (!Tools_FileSystem.exists_path(path)) {
                throw new Exception("Path must exist");
            }
            m_path = path;
            m_name = name;
            m_headerFileName_Old = headerFileName_Old(path, name);
            m_headerFileName_New = headerFileName_New(path, name);
            m_dataFileName = dataFileName(path, name);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // End of prepFileNames

    /**
     * For path "out" and name "lines" the three names are out/lines.data, out/lines.header and
     * out/lines.xml.
     */
    public static String dataFileName(String path, String name) throws Exception {
        try {
            return path + "/" + name + ".data";
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public static String headerFileName_Old(String path, String name) throws Exception {
        try {
            return path + "/" + name + ".header";
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    public static String headerFileName_New(String path, String name) throws Exception {
        try {
            return path + "/" + name + ".xml";
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Expected values of the first two ints of an old binary header; readHeaderFile rejects any
     * other values.
     */
    protected int m_headerMagic = 9384765;
    protected int m_headerVersion = 1000;

    @Override
    public synchronized void saveHeaderFile(Logger logger) throws Exception {
        try {
            if (logger != null) {
                logger.log(Level.INFO, "saveHeaderFile, call createDocument");
            }
            Document document = Tools_XML.createDocument();
            if (logger != null) {
                logger.log(Level.INFO, "saveHeaderFile, call createElement");
            }
            Element root = document.createElement("Header");
            document.appendChild(root);
            root.setAttribute("BytesUsedPerRow", Integer.toString(m_bytesUsedPerRow));
            root.setAttribute("BytesAllocatedPerRow", Integer.toString(m_bytesAllocatedPerRow));
            root.setAttribute("RowCount", Integer.toString(m_rowCount));
            root.setAttribute("ColumnCount", Integer.toString(m_columns.size()));
            for (Column column : m_columns) {
                Element colNode = root.getOwnerDocument().createElement("Column");
                root.appendChild(colNode);
                colNode.setAttribute("Name", column.Name);
                // The type is stored by its description and restored with
                // DataType.typeFromDescription, so the two must match.
                colNode.setAttribute("Type", column.Type.Description);
                colNode.setAttribute("Offset", Integer.toString(column.Offset));
            }
            if (logger != null) {
                logger.log(Level.INFO, "saveHeaderFile, call writeDocumentToFile");
            }
            Tools_XML.writeDocumentToFile(logger, document, m_headerFileName_New);
        } catch (Exception error) {
            if (logger != null) {
                logger.log(Level.INFO, error.getMessage());
            } else {
                ExceptionMonitor.add(error);
            }
            throw error;
        }
    } //End of saveHeaderFile

    @Override
    public synchronized void readHeaderFile() throws Exception {
        try {
            RandomAccessFile reader;
            if (Tools_FileSystem.exists_file(m_headerFileName_New)) {
                Document doc = Tools_XML.readDocument(m_headerFileName_New);
                // The first child of the document is taken to be the Header element.
                Element root = (Element) doc.getFirstChild();
                m_bytesUsedPerRow = Integer.parseInt(root.getAttribute("BytesUsedPerRow"));
                m_bytesAllocatedPerRow = Integer.parseInt(root.getAttribute("BytesAllocatedPerRow"));
                m_rowCount = Integer.parseInt(root.getAttribute("RowCount"));
                int numCols = Integer.parseInt(root.getAttribute("ColumnCount"));
                // Columns are built from the Column elements in document order, which becomes the
                // column index order.
                ArrayList<Element> columnNodeList = Tools_XML.getChildListWithTagName(root, "Column");
                for (Element columnNode : columnNodeList) {
                    Column column = new Column();
                    column.Name = columnNode.getAttribute("Name");
                    String colTypeDesc = columnNode.getAttribute("Type");
                    column.Type = DataType.typeFromDescription(colTypeDesc);
                    column.Offset = Integer.parseInt(columnNode.getAttribute("Offset"));
                    m_columns.add(column);
                }
                // The window is sized from the row count just read; no rows are loaded until the
                // first access.
                prepareSectionBuffer(null);
            } else {
                // The binary layout is read with RandomAccessFile's big-endian readInt and
                // modified-UTF-8 readUTF. It holds the magic value, the version, bytes used, bytes
                // allocated, the row count and the column count, then for each column its name,
                // type description and offset.
                reader = new RandomAccessFile(m_headerFileName_Old, "rw");
                int magic = reader.readInt();
                if (magic != m_headerMagic) {
                    throw new Exception("magic != m_headerMagic");
                }
                int version = reader.readInt();
                if (version != m_headerVersion) {
                    reader.close();
                    throw new Exception("bad version");
                }
                m_bytesUsedPerRow = reader.readInt();
                m_bytesAllocatedPerRow = reader.readInt();
                m_rowCount = reader.readInt();
                int numCols = reader.readInt();
                for (int col = 0; col < numCols; col++) {
                    Column column = new Column();
                    column.Name = reader.readUTF();
                    String typeDesc = reader.readUTF();
                    column.Type = DataType.typeFromDescription(typeDesc);
                    column.Offset = reader.readInt();
                    m_columns.add(column);
                }
                reader.close();
                prepareSectionBuffer(null);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of readHeaderFile

    /**
     * Grows every row to newAllocatedByteCount bytes by rewriting the whole data file, keeping
     * each row's old bytes at the start of its new, longer slot. The pending section is written to
     * disk and the section buffer dropped before the size check, so this happens even when no
     * growth is needed.
     */
    public synchronized void expandFile(int newAllocatedByteCount) throws Exception {
        try {
            saveCurrentSection();
            m_sectionBuffer = null;
            // A request that does not grow the row only rebuilds the cache.
            if (newAllocatedByteCount <= m_bytesAllocatedPerRow) {
                prepareSectionBuffer(null);
                return;
            }
            // Growth is at least 20 bytes per row. For example, a request for 60 bytes on a
            // 56-byte row becomes 76.
            newAllocatedByteCount = Math.max(newAllocatedByteCount, m_bytesAllocatedPerRow + 20);
            // Rows are copied in blobs of 10000. For example, going from 56 to 76 bytes per row
            // gives a 560000-byte read and a 760000-byte write per blob.
            int numRowsPerBlob = 10000;
            int bytesPerBlob_Old = numRowsPerBlob * m_bytesAllocatedPerRow;
            int bytesPerBlob_New = numRowsPerBlob * newAllocatedByteCount;
            ByteBuffer oldBuff = ByteBuffer_Shared.buffer(0, bytesPerBlob_Old);
            ByteBuffer newBuff = ByteBuffer_Shared.buffer(1, bytesPerBlob_New);
            // The rewritten rows go to a temporary file in the table's directory and are then
            // copied over the data file. The header is saved only after m_bytesAllocatedPerRow has
            // been updated.
            String tempFileName = m_path + "/crap.bin";
            RandomAccessFile reader = new RandomAccessFile(m_dataFileName, "rw");
            RandomAccessFile writer = new RandomAccessFile(tempFileName, "rw");
            int currentRow = 0;
            byte[] oldArray = oldBuff.array();
            byte[] newArray = newBuff.array();
            //set the new array to zero so that all new/appended byte positions are zero
            for (int n = 0; n < newArray.length; n++) {
                newArray[n] = 0;
            }
            // Zeroing once before the loop is enough. Each blob overwrites only the first
            // m_bytesAllocatedPerRow bytes of every new row slot, so the added tail of each slot
            // stays zero through all blobs.
            while (currentRow < m_rowCount) {
                System.out.println(String.format("row = %d", currentRow));
                int lastRowIndex = currentRow + numRowsPerBlob - 1;
                lastRowIndex = Math.min(lastRowIndex, m_rowCount - 1);
                int numRows = lastRowIndex - currentRow + 1;
                // The reader is never seeked; each read continues where the previous blob ended.
                reader.read(oldArray, 0, numRows * m_bytesAllocatedPerRow);
                //redo each row
                for (int row = 0; row < numRows; row++) {
                    // For 56 to 76 bytes per row, row 2 of a blob moves from byte 112 to byte 152.
                    int oldOff = row * m_bytesAllocatedPerRow;
                    int newOff = row * newAllocatedByteCount;
                    for (int b = 0; b < m_bytesAllocatedPerRow; b++) {
                        newArray[newOff + b] = oldArray[oldOff + b];
                    }
                }
                writer.write(newArray, 0, numRows * newAllocatedByteCount);
                // The step is a whole blob even for the short last one, which is what ends the
                // loop.
                currentRow += numRowsPerBlob;
            }
            reader.close();
            writer.close();
            Tools_FileSystem.copyFile(tempFileName, m_dataFileName);
            // The width is updated only after the copy, so the rebuilt cache and the saved header
            // both describe the new file.
            m_bytesAllocatedPerRow = newAllocatedByteCount;
            prepareSectionBuffer(null);
            saveHeaderFile(null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of expandFile

    /**
     * Tells a caller whether column_append would fail for lack of spare room, so expandFile can be
     * run first. For example, 52 bytes used of 56 allocated fits one more Float, since 56 is not
     * greater than 56, but a second Float would need 60. Only Int, Float and Double are accepted.
     */
    @Override
    public synchronized boolean needToExpandTableMemory(DataType type) throws Exception {
        try {
            boolean ok = (type == DataType.Double) || (type == DataType.Int) || (type == DataType.Float);
            if (!ok) {
                throw new Exception("bad type");
            }
            int numBytesNeeded = m_bytesUsedPerRow + type.Length;
            return numBytesNeeded > m_bytesAllocatedPerRow;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of needToExpandTableMemory

    /**
     * Adds a column after the used bytes of every row without moving any data. A name already
     * present, compared ignoring case, returns that column's index even when its type differs.
     * Rows written by this class carry zero bytes in the spare area, so existing rows read the new
     * column as 0. The header is saved so the new layout survives a reopen. The cached window
     * stays valid because the row width does not change.
     */
    @Override
    public synchronized int column_append(String colName, DataType type) throws Exception {
        try {
            // Pending edits are written first, before the layout and header change.
            saveCurrentSection();
            for (Column column : m_columns) {
                if (colName.equalsIgnoreCase(column.Name)) {
                    return column_indexOfColumn(colName);
                }
            }
            boolean ok = (type == DataType.Double) || (type == DataType.Int) || (type == DataType.Float);
            if (!ok) {
                throw new Exception("bad type");
            }
            int numBytesNeeded = m_bytesUsedPerRow + type.Length;
            if (numBytesNeeded > m_bytesAllocatedPerRow) {
                throw new Exception("numBytesNeeded > m_bytesAllocatedPerRow");
            }
            Column newCol = new Column();
            newCol.Name = colName;
            newCol.Type = type;
            newCol.Offset = m_bytesUsedPerRow;
            m_columns.add(newCol);
            m_bytesUsedPerRow += type.Length;
            saveHeaderFile(null);
            return column_indexOfColumn(colName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of column_append

    /**
     * Names are returned sorted alphabetically, so list positions do not match column indices; use
     * column_indexOfColumn to map a name back.
     */
    @Override
    public synchronized ArrayList<String> columns() {
        try {
            ArrayList<String> list = new ArrayList<>();
            for (int n = 0; n < m_columns.size(); n++) {
                Column column = m_columns.get(n);
                list.add(column.Name);
            }
            Collections.sort(list);
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    } //End of columns

    @Override
    public synchronized ArrayList<String> columns(String prefix) {
        try {
            ArrayList<String> list = new ArrayList<>();
            for (int n = 0; n < m_columns.size(); n++) {
                Column column = m_columns.get(n);
                String colName = column.Name;
                if (colName.startsWith(prefix)) {
                    list.add(colName);
                }
            }
            Collections.sort(list);
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    } //End of columns

    /**
     * An index outside 0..column_count()-1 throws IndexOutOfBoundsException.
     */
    @Override
    public synchronized DataType column_type(int index) {
        return m_columns.get(index).Type;
    }

    @Override
    public synchronized String column_name(int index) {
        return m_columns.get(index).Name;
    }

    @Override
    public synchronized int column_count() {
        return m_columns.size();
    }

    /**
     * Returns the first case-insensitive match, or -9999 when there is none. Callers that use the
     * result as an index must check that it is not negative.
     */
    @Override
    public synchronized int column_indexOfColumn(String colName) {
        try {
            for (int n = 0; n < m_columns.size(); n++) {
                Column column = m_columns.get(n);
                if (colName.equalsIgnoreCase(column.Name)) {
                    return n;
                }
            }
            return -9999;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return -9999;
    }

    @Override
    public synchronized boolean column_exists(String colName) {
        try {
            for (Column column : m_columns) {
                if (colName.equalsIgnoreCase(column.Name)) {
                    return true;
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }

    /**
     * Sizes the cache window to min(10000, m_rowCount) rows and marks it empty. It must run after
     * the row count is final. For example, 3000 rows at 56 bytes give a 168000-byte buffer.
     */
    protected synchronized void prepareSectionBuffer(Logger logger) {
        try {
            m_sectionValid = false;
            m_sectionContentsModified = false;
            // A table with no rows gets a zero-length buffer. prepareSection then rejects every
            // row, so nothing ever reads it.
            m_sectionRowCount = Math.min(10000, m_rowCount);
            m_sectionBufferByteCount = m_sectionRowCount * m_bytesAllocatedPerRow;
            // The previous buffer is dropped along with any unsaved edits, which is why callers
            // run saveCurrentSection first.
            m_sectionBuffer = ByteBuffer.allocate(m_sectionBufferByteCount);
            m_sectionMinimumRowIndex = -9999;
            m_sectionMaximumRowIndex = -9999;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } //End of prepareSectionBuffer

    protected synchronized void prepareSectionAndColumn(int row, int columnIndex) throws Exception {
        try {
            prepareSection(row);
            // For example, row 12 in a window starting at row 10, with 56-byte rows and a column
            // at offset 8, gives 2 * 56 + 8 = 120.
            m_sectionEntryOffset = m_sectionCurrentRowOffset + m_columns.get(columnIndex).Offset;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of prepareSectionAndColumn

    @Override
    public synchronized void saveCurrentSection() throws Exception {
        try {
            if (!m_sectionValid) {
                return;
            }
            if (!m_sectionContentsModified) {
                return;
            }
            // Writes back the whole window, not just the rows that changed. The window always
            // holds m_sectionRowCount consecutive rows starting at m_sectionMinimumRowIndex.
            long offset = (long) m_sectionMinimumRowIndex * m_bytesAllocatedPerRow;
            RandomAccessFile reader = null;
            reader = new RandomAccessFile(m_dataFileName, "rw");
            reader.seek(offset);
            reader.write(m_sectionBuffer.array(), 0, m_sectionBufferByteCount);
            reader.close();
            m_sectionContentsModified = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of saveCurrentSection

    /**
     * Moves the in-memory window so that it contains row, and sets m_sectionCurrentRowOffset to
     * that row's byte position in the buffer. A row outside 0..m_rowCount-1 throws. A modified
     * window is written back before it is replaced.
     */
    protected synchronized void prepareSection(int row) throws Exception {
        try {
            if ((row < 0) || (row >= m_rowCount)) {
                throw new Exception("(row < 0) || (row >= m_rowCount)");
            }
            // The -9999 bounds set by prepareSectionBuffer make this test fail for every row >= 0,
            // so the first access always loads from disk.
            if ((row >= m_sectionMinimumRowIndex) && (row <= m_sectionMaximumRowIndex)) {
                m_sectionCurrentRowOffset = (row - m_sectionMinimumRowIndex) * m_bytesAllocatedPerRow;
                return;
            }
            // The old window must be written before the bounds change, because saveCurrentSection
            // uses m_sectionMinimumRowIndex to find where it belongs.
            saveCurrentSection();
            m_sectionMinimumRowIndex = row;
            m_sectionMaximumRowIndex = m_sectionMinimumRowIndex + m_sectionRowCount - 1;
            // A window that would run past the last row is shifted back so that it ends on the
            // last row and stays full. For example, with 25000 rows, a 10000-row section and row
            // 20000, the window becomes 15000..24999. Because the section row count is at most
            // m_rowCount, the minimum never goes negative.
            if (m_sectionMaximumRowIndex >= m_rowCount) {
                m_sectionMaximumRowIndex = m_rowCount - 1;
                m_sectionMinimumRowIndex = m_sectionMaximumRowIndex - m_sectionRowCount + 1;
            }
            // The product is computed in long. Row 1000000 at 3000 bytes per row is 3e9, which
            // does not fit in an int.
            long offset = (long) m_sectionMinimumRowIndex * (long) m_bytesAllocatedPerRow;
            RandomAccessFile reader = null;
            reader = new RandomAccessFile(m_dataFileName, "rw");
            reader.seek(offset);
            // The read fills the whole buffer, m_sectionRowCount rows.
            reader.read(m_sectionBuffer.array(), 0, m_sectionBufferByteCount);
            reader.close();
            m_sectionValid = true;
            m_sectionContentsModified = false;
            m_sectionCurrentRowOffset = (row - m_sectionMinimumRowIndex) * m_bytesAllocatedPerRow;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of prepareSection

    @Override
    public synchronized void mergeHeaderValue(Ensemble ensemble, String colName) {
        try {
            if (!column_exists(colName)) {
                return;
            }
            if (!ensemble.dictionary().containsEntry("Trace", colName)) {
                return;
            }
            if (!ensemble.dictionary().containsEntry("Trace", "TraceIndex")) {
                return;
            }
            // With traces in ascending TraceIndex order, consecutive writes mostly fall inside the
            // same cached window.
            ensemble.sortInt(0, "Trace", "TraceIndex", "Trace", "TraceIndex"); //TraceIndex not ShotID,ReceiverID
            int columnIndex = column_indexOfColumn(colName);
            int headerIndex_Col = ensemble.dictionary().getEntryIndex("Trace", colName);
            int headerIndex_Row = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
            // An Int column takes the header's int value. Any other type goes through putFloat,
            // which stores Float columns and throws for Double ones, ending the merge.
            if (column_type(columnIndex) == DataType.Int) {
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int row = trace.header().getInt(headerIndex_Row);
                    int v = trace.header().getInt(headerIndex_Col);
                    putInt(row, columnIndex, v);
                } //End of for n
            } else {
                for (int n = 0; n < ensemble.traceCount(); n++) {
                    EnsembleTrace trace = ensemble.trace(n);
                    int row = trace.header().getInt(headerIndex_Row);
                    float v = trace.header().getFloat(headerIndex_Col);
                    putFloat(row, columnIndex, v);
                } //End of for n
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } //End of mergeHeaderValue

    @Override
    public synchronized void copyColumnFloat_All(String c1, String c2) {
        try {
            if (!column_exists(c1)) {
                return;
            }
            if (!column_exists(c2)) {
                return;
            }
            int index1 = column_indexOfColumn(c1);
            int index2 = column_indexOfColumn(c2);
            if (index1 == index2) {
                return;
            }
            for (int row = 0; row < m_rowCount; row++) {
                float v = getFloat(row, index1);
                putFloat(row, index2, v);
            } //End of row
            saveCurrentSection();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } //End of copyColumnFloat_All

    @Override
    public synchronized void copyColumnFloat_JustInvalid(String c1, String c2, float minValid) {
        try {
            if (!column_exists(c1)) {
                return;
            }
            if (!column_exists(c2)) {
                return;
            }
            int index1 = column_indexOfColumn(c1);
            int index2 = column_indexOfColumn(c2);
            if (index1 == index2) {
                return;
            }
            for (int row = 0; row < m_rowCount; row++) {
                float v1 = getFloat(row, index1);
                float v2 = getFloat(row, index2);
                if (v2 < minValid) {
                    putFloat(row, index2, v1);
                }
            } //End of row
            saveCurrentSection();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } //End of copyColumnFloat_JustInvalid

    /**
     * Sets every row of the column to v, rounded for an Int column, then saves. Errors are only
     * recorded.
     */
    @Override
    public synchronized void setColumnValue(int columnIndex, float v) {
        try {
            for (int row = 0; row < m_rowCount; row++) {
                putFloat(row, columnIndex, v);
            } //End of row
            saveCurrentSection();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } //End of setColumnValue

    @Override
    public synchronized String getString(long r, int columnIndex) {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type == DataType.Int) {
                return Integer.toString(getInt(row, columnIndex));
            }
            if (m_columns.get(columnIndex).Type == DataType.Float) {
                return Float.toString(getFloat(row, columnIndex));
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        // Returned for column types other than Int and Float, and after any failure.
        return "Error";
    } //End of getString

    @Override
    public synchronized void putInt(long r, int columnIndex, int value) throws Exception {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type == DataType.Float) {
                putFloat(row, columnIndex, value);
                return;
            }
            if (m_columns.get(columnIndex).Type != DataType.Int) {
                throw new Exception("Type != DataType.Int");
            }
            prepareSectionAndColumn(row, columnIndex);
            m_sectionBuffer.putInt(m_sectionEntryOffset, value);
            m_sectionContentsModified = true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of putInt

    @Override
    public synchronized int getInt(long r, int columnIndex) throws Exception {
        try {
            int row = (int) r;
            prepareSectionAndColumn(row, columnIndex);
            if (m_columns.get(columnIndex).Type == DataType.Int) {
                int v = m_sectionBuffer.getInt(m_sectionEntryOffset);
                return v;
            } else if (m_columns.get(columnIndex).Type == DataType.Float) {
                int v = Math.round(m_sectionBuffer.getFloat(m_sectionEntryOffset));
                return v;
            } else {
                throw new Exception("Unrecognized type");
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of getInt

    @Override
    public void putLong(long r, int columnIndex, long value) throws Exception {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type != DataType.Long) {
                throw new Exception("Type != DataType.Long");
            }
            prepareSectionAndColumn(row, columnIndex);
            m_sectionBuffer.putLong(m_sectionEntryOffset, value);
            m_sectionContentsModified = true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of putLong

    @Override
    public long getLong(long r, int columnIndex) throws Exception {
        try {
            int row = (int) r;
            prepareSectionAndColumn(row, columnIndex);
            if (m_columns.get(columnIndex).Type == DataType.Int) {
                return m_sectionBuffer.getInt(m_sectionEntryOffset);
            } else if (m_columns.get(columnIndex).Type == DataType.Float) {
                return Math.round(m_sectionBuffer.getFloat(m_sectionEntryOffset));
            } else if (m_columns.get(columnIndex).Type == DataType.Long) {
                return m_sectionBuffer.getLong(m_sectionEntryOffset);
            } else {
                throw new Exception("Unrecognized type");
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of getLong

    @Override
    public synchronized void putFloat(long r, int columnIndex, float value) throws Exception {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type == DataType.Int) {
                putInt(row, columnIndex, Math.round(value));
                return;
            }
            if (m_columns.get(columnIndex).Type != DataType.Float) {
                throw new Exception("Type != DataType.Float");
            }
            prepareSectionAndColumn(row, columnIndex);
            m_sectionBuffer.putFloat(m_sectionEntryOffset, value);
            m_sectionContentsModified = true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of putFloat

    @Override
    public synchronized float getFloat(long r, int columnIndex) throws Exception {
        try {
            int row = (int) r;
            prepareSectionAndColumn(row, columnIndex);
            if (m_columns.get(columnIndex).Type == DataType.Float) {
                return m_sectionBuffer.getFloat(m_sectionEntryOffset);
            } else if (m_columns.get(columnIndex).Type == DataType.Int) {
                return m_sectionBuffer.getInt(m_sectionEntryOffset);
            } else {
                throw new Exception("Unrecognized type");
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of getFloat

    @Override
    public double getDouble(long r, int columnIndex) throws Exception {
        if (m_columns.get(columnIndex).Type == DataType.Double) {
            prepareSectionAndColumn((int) r, columnIndex);
            return m_sectionBuffer.getDouble(m_sectionEntryOffset);
        }
        return getFloat(r, columnIndex);
    } //End of getDouble

    @Override
    public synchronized void setFlag(long r, int columnIndex, int flagBit, boolean setFlagOn) throws Exception {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type != DataType.Int) {
                throw new Exception("Type != DataType.Int");
            }
            int current = getInt(row, columnIndex);
            if (setFlagOn) {
                current |= flagBit;
            } else {
                current &= (~flagBit);
            }
            putInt(row, columnIndex, current);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of setFlag

    @Override
    public synchronized boolean getFlag(long r, int columnIndex, int flagBit) throws Exception {
        try {
            int row = (int) r;
            if (m_columns.get(columnIndex).Type != DataType.Int) {
                throw new Exception("Type != DataType.Int");
            }
            int current = getInt(row, columnIndex);
            current &= flagBit;
            return current != 0;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of getFlag

    @Override
    public synchronized boolean toggleFlag(long r, int columnIndex, int flagBit) throws Exception {
        try {
            int row = (int) r;
            if (getFlag(row, columnIndex, flagBit)) {
                setFlag(row, columnIndex, flagBit, false);
            } else {
                setFlag(row, columnIndex, flagBit, true);
            }
            saveCurrentSection();
            return getFlag(row, columnIndex, flagBit);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of toggleFlag

    @Override
    public synchronized void populateTable(Table_Abstract table, long s, int count) throws Exception {
        try {
            int start = (int) s;
            for (Column column : m_columns) {
                column.Connector = table.column_append(column.Name, column.Type);
            }
            for (int n = 0; n < count; n++) {
                int traceRow = start + n;
                if ((traceRow >= 0) && (traceRow < m_rowCount)) {
                    prepareSection(traceRow);
                    // The value returned by row_increment is used as the destination row.
                    int tableRow = table.row_increment();
                    for (Column column : m_columns) {
                        int offset = m_sectionCurrentRowOffset + column.Offset;
                        if (column.Type == DataType.Float) {
                            float val = m_sectionBuffer.getFloat(offset);
                            table.putFloat(tableRow, column.Connector, val);
                        }
                        if (column.Type == DataType.Double) {
                            double val = m_sectionBuffer.getDouble(offset);
                            table.putDouble(tableRow, column.Connector, val);
                        }
                        if (column.Type == DataType.Int) {
                            int val = m_sectionBuffer.getInt(offset);
                            table.putInt(tableRow, column.Connector, val);
                        }
                    } //End of col
                }
            } //End of n
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateTable

    @Override
    public synchronized void populateEnsemble(Ensemble ensemble, long s, int count) throws Exception {
        try {
            int start = (int) s;
            int numOkay = 0;
            for (int n = 0; n < count; n++) {
                int row = start + n;
                if ((row >= 0) && (row < m_rowCount)) {
                    m_indexColumn.putInt(numOkay, row);
                    numOkay++;
                }
            }
            // An empty selection still calls the loading overload, which then adds no traces.
            if (numOkay < 1) {
                System.out.println("numOkay = 0");
            }
            populateEnsemble(ensemble, m_indexColumn, numOkay);
            if (ensemble.traceCount() < 1) {
                System.out.println("ensemble.traceCount() < 1");
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    @Override
    public synchronized void fillEnsembleHeaders(Ensemble ensemble) throws Exception {
        try {
            // Sorting by TraceIndex makes consecutive traces hit nearby rows, so each window tends
            // to be loaded once.
            ensemble.sortInt(0, "Trace", "TraceIndex", "Trace", "TraceIndex");
            for (Column column : m_columns) {
                column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
            }
            int indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                int row = trace.header().getInt(indexTrace);
                prepareSection(row);
                for (Column column : m_columns) {
                    int offset = m_sectionCurrentRowOffset + column.Offset;
                    if (column.Type == DataType.Float) {
                        float val = m_sectionBuffer.getFloat(offset);
                        trace.header().putFloat(column.Connector, val);
                    }
                    if (column.Type == DataType.Double) {
                        double val = m_sectionBuffer.getDouble(offset);
                        trace.header().putDouble(column.Connector, val);
                    }
                    if (column.Type == DataType.Int) {
                        int val = m_sectionBuffer.getInt(offset);
                        trace.header().putInt(column.Connector, val);
                    }
                } //End of col
            } //End of n
            ensemble.removeKilledTraces();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of fillEnsembleHeaders

    @Override
    public synchronized void populateEnsembleUsingTraceIndex(Ensemble ensemble) throws Exception {
        try {
            if (ensemble.traceCount() < 1) {
                return;
            }
            ensemble.sortInt(0, "Trace", "TraceIndex", "Trace", "TraceIndex");
            int indexTrace = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
            for (Column column : m_columns) {
                column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
            }
            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                int row = trace.header().getInt(indexTrace);
                for (int col = 0; col < m_columns.size(); col++) {
                    Column column = m_columns.get(col);
                    if (column.Type == DataType.Float) {
                        float val = getFloat(row, col);
                        trace.header().putFloat(column.Connector, val);
                    }
                    if (column.Type == DataType.Double) {
                        double val = getDouble(row, col);
                        trace.header().putDouble(column.Connector, val);
                    }
                    if (column.Type == DataType.Int) {
                        int val = getInt(row, col);
                        trace.header().putInt(column.Connector, val);
                    }
                } //End of col
            } //End of n
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsembleUsingTraceIndex

    protected boolean m_loadKilledTraces = false;

    @Override
    public synchronized void setLoadKilledTraces(boolean loadKilledTraces) {
        try {
            m_loadKilledTraces = loadKilledTraces;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public synchronized void populateEnsemble(Ensemble ensemble, Column_Long indices, int count) throws Exception {
        try {
            indices.sort(count);
            for (Column column : m_columns) {
                column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
            }
            int indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
            int colKilled = -9999;
            // Rows whose Killed value is nonzero are skipped unless setLoadKilledTraces(true) was
            // called. Rows whose TraceCode is not 1 are skipped in either case.
            if (!m_loadKilledTraces) {
                // When the Killed column is absent, or killed traces are wanted, colKilled stays
                // -9999 and that test is skipped.
                if (column_exists("Killed")) {
                    colKilled = column_indexOfColumn("Killed");
                }
            }
            int colTraceCode = -9999;
            if (column_exists("TraceCode")) {
                colTraceCode = column_indexOfColumn("TraceCode");
            }
            for (int n = 0; n < count; n++) {
                int row = indices.getInt(n);
                if ((row >= 0) && (row < m_rowCount)) {
                    // For example, a Killed value of 2 rejects the row, and so does a TraceCode of
                    // 0 even when Killed is 0.
                    int killed = 0;
                    if (colKilled >= 0) {
                        killed = getInt(row, colKilled);
                    }
                    if (colTraceCode >= 0) {
                        int code = getInt(row, colTraceCode);
                        if (code != 1) {
                            killed = 1;
                        }
                    }
                    if (killed == 0) {
                        EnsembleTrace trace = ensemble.addTrace();
                        // TraceIndex records the source row so fillEnsembleHeaders and
                        // mergeHeaderValue can find it again.
                        trace.header().putInt(indexTrace, row);
                        for (int col = 0; col < m_columns.size(); col++) {
                            Column column = m_columns.get(col);
                            if (column.Type == DataType.Float) {
                                float val = getFloat(row, col);
                                trace.header().putFloat(column.Connector, val);
                            }
                            if (column.Type == DataType.Double) {
                                double val = getDouble(row, col);
                                trace.header().putDouble(column.Connector, val);
                            }
                            if (column.Type == DataType.Int) {
                                int val = getInt(row, col);
                                trace.header().putInt(column.Connector, val);
                            }
                        } //End of col
                    } //End of if (killed == 0)
                } //End of if row is inbounds
                else {
                    System.out.println("Bad index");
                }
            } //End of n
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    @Override
    public synchronized void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1, String columnName2, int min2, int max2) throws Exception {
        try {
            int selectorOffset1 = -9999;
            int selectorOffset2 = -9999;
            // When several Int columns share a name, ignoring case, the last one wins.
            for (Column column : m_columns) {
                if (columnName1.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int)) {
                    selectorOffset1 = column.Offset;
                }
                if (columnName2.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int)) {
                    selectorOffset2 = column.Offset;
                }
            }
            if (selectorOffset1 < 0) {
                return;
            }
            if (selectorOffset2 < 0) {
                return;
            }
            int count = 0;
            ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
            // Rows are scanned in order, so each window load serves up to m_sectionRowCount
            // consecutive rows.
            for (int row = 0; row < m_rowCount; row++) {
                prepareSection(row);
                int v1 = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset1);
                int v2 = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset2);
                if ((v1 >= min1) && (v1 <= max1) && (v2 >= min2) && (v2 <= max2)) {
                    m_indexColumn.putInt(count, row);
                    count++;
                }
            } //End of row
            populateEnsemble(ensemble, m_indexColumn, count);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    @Override
    public synchronized void populateEnsemble(Ensemble ensemble, long[] indices, int num) throws Exception {
        try {
            int count = 0;
            if (indices == null) {
                return;
            }
            // At most indices.length entries are read. A null array adds nothing.
            num = Math.min(num, indices.length);
            for (int n = 0; n < num; n++) {
                // The cast keeps only the low 32 bits, so 4294967297 becomes row 1 and is
                // accepted.
                int row = (int) indices[n];
                if ((row >= 0) && (row < m_rowCount)) {
                    m_indexColumn.putInt(count, row);
                    count++;
                }
            }
            populateEnsemble(ensemble, m_indexColumn, count);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    @Override
    public synchronized void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception {
        try {
            int selectorOffset = -9999;
            for (Column column : m_columns) {
                if (columnName.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int)) {
                    selectorOffset = column.Offset;
                }
            }
            if (selectorOffset < 0) {
                return;
            }
            ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
            int count = 0;
            for (int row = 0; row < m_rowCount; row++) {
                prepareSection(row);
                int v = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset);
                if ((v >= min) && (v <= max)) {
                    m_indexColumn.putInt(count, row);
                    count++;
                }
            } //End of row
            populateEnsemble(ensemble, m_indexColumn, count);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    /**
     * Selects rows whose value in the named Int column equals any element of values; an empty list
     * selects nothing. Each row is compared with every element, so the cost grows with the row
     * count times the list length.
     */
    public synchronized void populateEnsemble(Ensemble ensemble, String columnName, List<Integer> values) throws Exception {
        try {
            int selectorOffset = -9999;
            for (Column column : m_columns) {
                if (columnName.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int)) {
                    selectorOffset = column.Offset;
                }
            }
            if (selectorOffset < 0) {
                return;
            }
            ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Int);
            int count = 0;
            for (int row = 0; row < m_rowCount; row++) {
                prepareSection(row);
                int v = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset);
                boolean bContainsValue = false;
                // A null element in values throws when it is unboxed for the comparison.
                for (Integer val : values) {
                    if (val == v) {
                        bContainsValue = true;
                    }
                }
                if (bContainsValue) {
                    m_indexColumn.putInt(count, row);
                    count++;
                }
            } //End of row
            populateEnsemble(ensemble, m_indexColumn, count);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of populateEnsemble

    /**
     * Ends the creation phase. The writer is closed, the header is written with the final row
     * count, and only then is the section buffer sized from that count. Rows cannot be read or
     * written through the section cache before this. A second call throws because the writer is
     * already null.
     */
    @Override
    public synchronized void finishedAppending(Logger logger) throws Exception {
        try {
            if (m_creatorWriter == null) {
                if (logger != null) {
                    logger.log(Level.INFO, "(m_creatorWriter == null)");
                }
                throw new Exception("m_creatorWriter == null");
            }
            m_creatorWriter.close();
            // From here on appendTable and appendEnsemble throw until createAppender opens a
            // writer again.
            m_creatorWriter = null;
            saveHeaderFile(logger);
            prepareSectionBuffer(logger);
        } catch (Exception error) {
            if (logger == null) {
                ExceptionMonitor.add(error);
            } else {
                logger.log(Level.INFO, "finishedAppending exception, " + error.getMessage());
            }
            throw error;
        }
    } //End of finishedAppending

    @Override
    public synchronized void appendTable(Table_Abstract table) throws Exception {
        try {
            if (m_creatorWriter == null) {
                throw new Exception("m_creatorWriter == null");
            }
            if (table.row_count() < 1) {
                return; //nothing to do
            }
            // Connector is reset for every column first, so a mapping left by an earlier call
            // cannot carry into this one.
            for (Column column : m_columns) {
                column.Connector = -9999;
                if (table.column_exists(column.Name)) {
                    column.Connector = table.column_indexOfColumn(column.Name);
                }
            }
            // Rows are built in memory and written at the writer's current position. m_rowCount
            // grows here, but the header on disk is updated only by finishedAppending.
            int numBytes = table.row_count() * m_bytesAllocatedPerRow;
            // All rows are built at once: 1000 source rows of 56 bytes take 56000 bytes. The fill
            // zeroes them so unmatched columns and spare bytes are written as 0.
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
            Arrays.fill(buffer.array(), 0, numBytes, (byte) 0);
            for (int row = 0; row < table.row_count(); row++) {
                int rowOffset = row * m_bytesAllocatedPerRow;
                // Only columns whose names exist in the source table are written. Short is stored
                // as a 4-byte int, like Int.
                for (Column column : m_columns) {
                    if (column.Connector >= 0) {
                        int offset = rowOffset + column.Offset;
                        if (column.Type == DataType.Float) {
                            buffer.putFloat(offset, table.getFloat(row, column.Connector));
                        }
                        if (column.Type == DataType.Double) {
                            buffer.putDouble(offset, table.getDouble(row, column.Connector));
                        }
                        if (column.Type == DataType.Short) {
                            buffer.putInt(offset, table.getInt(row, column.Connector));
                        }
                        if (column.Type == DataType.Int) {
                            buffer.putInt(offset, table.getInt(row, column.Connector));
                        }
                    }
                } //End of columns
            } //end of row
            m_creatorWriter.write(buffer.array(), 0, numBytes);
            m_rowCount += table.row_count();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of appendTable

    @Override
    public synchronized int appendEnsemble(Ensemble ensemble) throws Exception {
        try {
            if (m_creatorWriter == null) {
                throw new Exception("m_creatorWriter == null");
            }
            //Determine which traces are okay. By default all are okay.
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            // A temporary per-trace flag marks which traces get appended. A trace is dropped when
            // its ShotID or ReceiverID entry exists and is below 1. With neither entry present,
            // every trace is kept.
            int indexTraceOkay = dict.addEntry("Temp", "Okay", DataType.Int);
            for (int row = 0; row < ensemble.traceCount(); row++) {
                Column_Abstract header = ensemble.trace(row).header();
                header.putInt(indexTraceOkay, 1);
            }
            int numValidTraces = ensemble.traceCount();
            int indexShotID = -9999;
            int indexRecID = -9999;
            if (dict.containsEntry("Trace", "ShotID")) {
                indexShotID = dict.getEntryIndex("Trace", "ShotID");
            }
            if (dict.containsEntry("Trace", "ReceiverID")) {
                indexRecID = dict.getEntryIndex("Trace", "ReceiverID");
            }
            // For example, a trace with ShotID 5 and ReceiverID 0 is dropped, and so is one whose
            // ShotID is -9999.
            if ((indexRecID >= 0) || (indexShotID >= 0)) {
                numValidTraces = 0;
                for (int row = 0; row < ensemble.traceCount(); row++) {
                    Column_Abstract header = ensemble.trace(row).header();
                    int shotID = -9999;
                    int recID = -9999;
                    boolean shotOkay = true;
                    if (indexShotID >= 0) {
                        shotID = header.getInt(indexShotID);
                        shotOkay = shotID >= 1;
                    }
                    boolean recOkay = true;
                    if (indexRecID >= 0) {
                        recID = header.getInt(indexRecID);
                        recOkay = recID >= 1;
                    }
                    if (recOkay && shotOkay) {
                        numValidTraces++;
                    } else {
                        header.putInt(indexTraceOkay, 0);
                    }
                }
            }
            if (numValidTraces < 1) {
                return 0; //nothing to do
            }
            for (Column column : m_columns) {
                // Reset as in appendTable, then matched against Trace entries by name.
                column.Connector = -9999;
                if (dict.containsEntry("Trace", column.Name)) {
                    column.Connector = dict.getEntryIndex("Trace", column.Name);
                }
            }
            // Only kept traces take space: 3 kept traces of 56-byte rows give 168 bytes.
            int numBytes = numValidTraces * m_bytesAllocatedPerRow;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
            Arrays.fill(buffer.array(), 0, numBytes, (byte) 0);
            int validIndex = 0;
            for (int row = 0; row < ensemble.traceCount(); row++) {
                Column_Abstract header = ensemble.trace(row).header();
                if (header.getInt(indexTraceOkay) != 0) {
                    // Kept traces are packed consecutively, so buffer row validIndex is not
                    // necessarily ensemble trace row.
                    int rowOffset = validIndex * m_bytesAllocatedPerRow;
                    for (Column column : m_columns) {
                        if (column.Connector >= 0) {
                            int offset = rowOffset + column.Offset;
                            if (column.Type == DataType.Float) {
                                float v = header.getFloat(column.Connector);
                                buffer.putFloat(offset, v);
                            }
                            if (column.Type == DataType.Double) {
                                buffer.putDouble(offset, header.getDouble(column.Connector));
                            }
                            if (column.Type == DataType.Short) {
                                int v = header.getInt(column.Connector);
                                buffer.putInt(offset, v);
                            }
                            if (column.Type == DataType.Int) {
                                int v = header.getInt(column.Connector);
                                buffer.putInt(offset, v);
                            }
                        }
                    } //End of columns
                    validIndex++;
                }
            } //end of row
            // The write starts at the writer's current position, right after the previously
            // appended rows.
            m_creatorWriter.write(buffer.array(), 0, numBytes);
            m_rowCount += numValidTraces;
            // Returns the number of rows actually appended, which is 0 when every trace was
            // rejected.
            return numValidTraces;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } //End of appendEnsemble

    /**
     * Reopens the data file for appending to an existing table. A new RandomAccessFile starts at
     * position 0, so seekToEnd must be called before appending or rows are written over the start
     * of the file.
     */
    public void createAppender() {
        try {
            // An open writer is kept as it is, with its position unchanged.
            if (m_creatorWriter != null) {
                return;
            }
            // m_rowCount is not recomputed, so appended rows add to the count loaded from the
            // header. finishedAppending must run afterwards to save that count and resize the
            // cache.
            m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Moves the writer to the current end of the data file. Without an open writer the resulting
     * exception is only recorded.
     */
    public void seekToEnd() {
        try {
            m_creatorWriter.seek(m_creatorWriter.length());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
