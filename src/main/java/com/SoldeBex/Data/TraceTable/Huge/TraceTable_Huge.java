/*
 * Stores a table of per-trace header values in a flat binary file of fixed-size rows. The column
 * layout (name, type, byte offset) and the row sizes are kept in an XML header with a CSV copy,
 * and an older binary header format is read but never written. Row r starts at byte r times the
 * allocated row size, which reserves spare bytes so columns can be appended later without
 * rewriting the file. A new table is built by a creating constructor; appendTable or
 * appendEnsemble then write rows through one open writer, and finishedAppending closes it, saves
 * the header and sizes the in-memory window. Typed get and put calls work on a window of at most
 * 10000 rows: each call loads the window holding its row, writing the old window back first if it
 * was modified, while the populate and fill methods copy chosen rows into ensemble trace headers
 * or another table.
 */
package com.SoldeBex.Data.TraceTable.Huge;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.io.BufferedWriter;
import java.io.FileWriter;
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
 * Every typed get and put shares the section fields below, so each call can move the in-memory
 * window and change m_sectionCurrentRowOffset and m_sectionEntryOffset for the call that follows.
 */
public class TraceTable_Huge implements ITraceTable
{
	@Override
	public long rowCount()
	{
		return m_rowCount;
	}

	@Override
	public void addRows(long rowCount)
	{
		try
		{
			if (rowCount < 1)
				return;
			long startRowCount = m_rowCount;

			// /////////////////////////////
			// Write some new rows, in chunks to minimize memory.
			// /////////////////////////////
			{
				// Writing in chunks of 5000 rows caps the scratch buffer at 5000 rows' bytes
				// whatever rowCount is. The buffer is never filled, so every byte written is zero,
				// because ByteBuffer.allocate zero-initialises.
				int rowsPerChunk = 5000;
				int bytesPerChunk = rowsPerChunk * m_bytesAllocatedPerRow;

				ByteBuffer buff = ByteBuffer.allocate(bytesPerChunk);

				RandomAccessFile raf = new RandomAccessFile(m_dataFileName, "rw");

				// Seek to end of file and then append new rows.
				raf.seek(raf.length());
				// Example: rowCount 12000 gives two chunks of 5000 rows starting at rows 0 and
				// 5000; at row 10000 lastRow is clamped from 14999 to 11999, so numRows becomes
				// 2000.
				for (long row = 0; row < rowCount; row += rowsPerChunk)
				{
					long numRows = rowsPerChunk;

					long lastRow = row + rowsPerChunk - 1;
					if (lastRow >= rowCount)
					{
						lastRow = rowCount - 1;
						numRows = lastRow - row + 1;
					}

					if (numRows < 1)
						continue;
					raf.write(buff.array(), 0, (int) (numRows * m_bytesAllocatedPerRow));
				}
				raf.close();
			}

			// m_rowCount must grow before the window is rebuilt, because prepareSectionBuffer
			// sizes the window from it and prepareSection rejects any row at or beyond it.
			m_rowCount += rowCount;
			// Writes edits pending in the current window to the file, since the rebuild below
			// discards the old buffer without saving it.
			saveCurrentSection();
			// Resizes the window to min(10000, new row count) rows; a 300-row table that gains 200
			// rows now gets a 500-row window.
			prepareSectionBuffer(null);

			// /////////////////////////////
			// Set all values of the new rows to invalid.
			// /////////////////////////////
			{
				for (long r = startRowCount; r < m_rowCount; ++r)
					for (int c = 0; c < this.column_count(); ++c)
					{
						if (this.column_type(c) == DataType.Long)
							this.putLong(r, c, -9999);
						else if (this.column_type(c) == DataType.Double)
						{
							// Double cells are located and written directly in the section buffer,
							// and the modified flag is set by hand so the value reaches the file
							// on a later save.
							prepareSectionAndColumn(r, c);
							m_sectionBuffer.putDouble(m_sectionEntryOffset, -9999);
							m_sectionContentsModified = true;
						}
						else
							this.putInt(r, c, -9999);
					}
			}

			// /////////////////////////////
			// We just added rows, need to save new row parameters to file
			// /////////////////////////////
			{
				// Stores the new RowCount in the XML and CSV headers. The last window of -9999
				// values is still only in memory at this point; it reaches the data file on the
				// next saveCurrentSection or window change.
				saveHeaderFile(null);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// /////////////////////////////////////////////////////////
	// Member types.
	// /////////////////////////////////////////////////////////
	public static class Column
	{
		/**
		 * Column names are compared case-insensitively by every lookup in this class except
		 * columns(prefix).
		 */
		public String Name;
		public DataType Type;
		/**
		 * Byte position of this column inside each row, counted from the row start.
		 */
		public int Offset;
		/**
		 * Index of the matching column or header entry in the target of the current copy. The
		 * populate, fill and append methods set it before use, and -9999 marks no match.
		 */
		public int Connector = -9999;
	}

	// /////////////////////////////////////////////////////////
	// Member variables.
	// /////////////////////////////////////////////////////////
	protected long m_fileLength = 0;
	protected String m_path = "";
	protected String m_name = "";
	/**
	 * Path of the older binary header (.header); it is read as a fallback and never written.
	 */
	protected String m_headerFileName_Old;
	/**
	 * Path of the XML header (.xml); readHeaderFile prefers it when both header files exist.
	 */
	protected String m_headerFileName_New;
	/**
	 * Path of the CSV copy of the header, rewritten on open and on every header save.
	 */
	protected String m_headerFileName_CSV;
	protected String m_dataFileName;
	/**
	 * Writer that stays open from a creating constructor or createAppender until
	 * finishedAppending; appendTable and appendEnsemble throw while it is null.
	 */
	protected RandomAccessFile m_creatorWriter = null;
	/**
	 * Scratch list of row indices. The selecting populateEnsemble overloads fill it and pass it to
	 * the Column_Long overload, and each call overwrites what the previous one left.
	 */
	protected Column_Long m_indexColumn = new Column_Long();
	/**
	 * Bytes reserved per row in the data file, and so the stride between rows.
	 */
	protected int m_bytesAllocatedPerRow = 0;
	/**
	 * Bytes taken by the current columns; the gap up to m_bytesAllocatedPerRow is the room
	 * column_append can use.
	 */
	protected int m_bytesUsedPerRow = 0;
	protected long m_rowCount = 0;
	protected ArrayList<Column> m_columns = new ArrayList<Column>();
	/**
	 * Set by every put and cleared when the window is saved or reloaded. saveCurrentSection writes
	 * only when this flag and m_sectionValid are both true.
	 */
	protected boolean m_sectionContentsModified = false;
	/**
	 * False until a window has been read from the file, so saveCurrentSection has nothing to write
	 * before the first load.
	 */
	protected boolean m_sectionValid = false;
	/**
	 * Rows per window; prepareSectionBuffer replaces the initial value with min(10000,
	 * m_rowCount).
	 */
	protected int m_sectionRowCount = 20000;
	/**
	 * Holds one window of rows byte for byte as laid out in the data file, in the big-endian order
	 * that ByteBuffer.allocate uses by default.
	 */
	protected ByteBuffer m_sectionBuffer = null;
	/**
	 * Bytes read and written per window: m_sectionRowCount times the allocated row size.
	 */
	protected int m_sectionBufferByteCount = m_sectionRowCount;
	/**
	 * First and last row held in the window, both inclusive; prepareSectionBuffer sets them to
	 * -9999 so that the first access forces a load.
	 */
	protected long m_sectionMinimumRowIndex;
	protected long m_sectionMaximumRowIndex;
	/**
	 * Byte offset inside the window of the row most recently prepared.
	 */
	protected int m_sectionCurrentRowOffset;
	/**
	 * Byte offset of the cell most recently located; prepareSectionAndColumn sets it and the typed
	 * get and put methods read it right after.
	 */
	protected int m_sectionEntryOffset;

	// /////////////////////////////////////////////////////////
	// Accessors.
	// /////////////////////////////////////////////////////////
	@Override
	public String path()
	{
		return m_path;
	}

	// /////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////
	/**
	 * Constructor, opens an existing table.
	 * 
	 * @throws Exception
	 */
	public TraceTable_Huge(String path, String name) throws Exception
	{
		try
		{
			// prep, file names
			prepFileNames(path, name);

			// the header file must exist
			boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
			// Either header form is enough here, because readHeaderFile picks the XML one when it
			// is present.
			if (!headerExists)
				throw new Exception("header file does not exist"); //$NON-NLS-1$

			// load header file
			readHeaderFile();

			// Regenerates the CSV copy from the header just loaded, so the copy matches whichever
			// header form was read.
			saveFileHeaderCSV();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Constructor, creates a new table with the trace columns of an ensemble.
	 */
	public TraceTable_Huge(String path, String name, Ensemble ensemble, int extraColumns) throws Exception
	{
		try
		{
			// prep, file names
			prepFileNames(path, name);

			// for a new table, neither the header nor the data file may exist
			boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
			boolean dataExists = Tools_FileSystem.exists_file(m_dataFileName);
			// Creation over an existing table is refused; the writer opened below in rw mode would
			// otherwise start writing at byte 0 of the old data.
			if (headerExists || dataExists)
				throw new Exception("Files must not exist"); //$NON-NLS-1$

			// create the columns of the table
			{
				int currentOffset = 0;
				EnsembleHeaderDictionary dict = ensemble.dictionary();
				// Only dictionary entries of the Trace table become columns, laid out back to back
				// in dictionary order.
				for (int n = 0; n < dict.size(); ++n)
				{
					EnsembleHeaderDictionary.Entry entry = dict.getEntry(n);
					if (!entry.Table.equalsIgnoreCase("Trace"))
						continue;

					// use smaller types
					DataType t = entry.PreferredType;
					// Short widens to Int and Double narrows to Float, so this constructor only
					// makes Int, Float or Long columns; an entry with any other preferred type is
					// skipped.
					if (t == DataType.Short)
						t = DataType.Int;
					if (t == DataType.Double)
						t = DataType.Float;

					boolean ok = (t == DataType.Int) || (t == DataType.Float) || (t == DataType.Long);
					if (!ok)
						continue;

					Column column = new Column();
					column.Offset = currentOffset;
					column.Type = t;
					column.Name = entry.Column;
					// Offsets accumulate each type's Length, so a column's Offset is the sum of
					// the lengths of all columns before it.
					currentOffset += t.Length;
					m_columns.add(column);
				}
				m_bytesUsedPerRow = currentOffset;

				// each row has space for N extra columns of floats
				{
					// Clamps the spare space to between 4 and 12 Float slots per row; a request of
					// 2 becomes 4 and a request of 20 becomes 12.
					extraColumns = Math.max(extraColumns, 4);
					extraColumns = Math.min(extraColumns, 12);
					m_bytesAllocatedPerRow = m_bytesUsedPerRow + extraColumns * DataType.Float.Length;
				}
			}

			// Opening in rw mode creates the file. Rows are then written by appendTable or
			// appendEnsemble until finishedAppending closes the writer.
			m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Constructor, creates a new table with the columns of an existing table.
	 */
	public TraceTable_Huge(String path, String name, Table_Abstract table, int extraColumns) throws Exception
	{
		try
		{
			// prep, file names
			prepFileNames(path, name);

			// for a new table, neither the header nor the data file may exist
			boolean headerExists = Tools_FileSystem.exists_file(m_headerFileName_Old) || Tools_FileSystem.exists_file(m_headerFileName_New);
			boolean dataExists = Tools_FileSystem.exists_file(m_dataFileName);
			if (headerExists || dataExists)
				throw new Exception("Files must not exist"); //$NON-NLS-1$

			// create the columns of the table
			{
				int currentOffset = 0;
				for (int c = 0; c < table.column_count(); ++c)
				{
					DataType t = table.column_type(c);
					// Unlike the ensemble constructor, Double stays Double here. Source columns of
					// other types are skipped, so a column's index here can differ from its index
					// in the source table.
					boolean ok = (t == DataType.Int) || (t == DataType.Float) || (t == DataType.Double) || (t == DataType.Long);
					if (!ok)
						continue;

					Column column = new Column();
					column.Offset = currentOffset;
					column.Type = t;
					column.Name = table.column_name(c);
					currentOffset += t.Length;
					m_columns.add(column);
				}
				m_bytesUsedPerRow = currentOffset;

				// each row has space for N extra columns of floats
				{
					// Same clamp as the ensemble constructor: between 4 and 12 spare Float slots
					// per row.
					extraColumns = Math.max(extraColumns, 4);
					extraColumns = Math.min(extraColumns, 12);
					m_bytesAllocatedPerRow = m_bytesUsedPerRow + extraColumns * DataType.Float.Length;
				}
			}

			m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public int sectionRowCount()
	{
		return m_sectionRowCount;
	}

	// /////////////////////////////////////////////////////////
	// file name functions
	// /////////////////////////////////////////////////////////
	protected void prepFileNames(String path, String name) throws Exception
	{
		try
		{
			// The directory must already exist, but none of the table's files need to. Every file
			// name is the path, a slash and the table name followed by an extension.
			if (!Tools_FileSystem.exists_path(path))
			{
				System.out.println("TraceTable_Huge.prepFileNames ERROR " + path);
				throw new Exception("Path must exist");
			}
			System.out.println("TraceTable_Huge.prepFileNames path OK: " + path);

			m_path = path;
			m_name = name;
			m_headerFileName_Old = headerFileName_Old(path, name);
			m_headerFileName_New = headerFileName_New(path, name);
			m_headerFileName_CSV = headerFileName_CSV(path, name);
			m_dataFileName = dataFileName(path, name);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	static public String dataFileName(String path, String name) throws Exception
	{
		try
		{
			// Example: path /a and name t give /a/t.data; the header file names differ only in
			// their extension.
			return path + "/" + name + ".data";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	static public String headerFileName_Old(String path, String name) throws Exception
	{
		try
		{
			return path + "/" + name + ".header";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	static public String headerFileName_New(String path, String name) throws Exception
	{
		try
		{
			return path + "/" + name + ".xml";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	static public String headerFileName_CSV(String path, String name) throws Exception
	{
		try
		{
			return path + "/" + name + ".csv";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Writes a CSV summary: one info line with the used bytes, allocated bytes and row count, such
	 * as info,40,56,1000, then one header line per column with its name, type description and
	 * offset. Failures go to ExceptionMonitor and are not thrown, so the opening constructor and
	 * saveHeaderFile still complete when this write fails.
	 */
	public void saveFileHeaderCSV()
	{
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(m_headerFileName_CSV));

			// info, bytes, bytes, rows
			{
				String s = "info"; //$NON-NLS-1$
				s = s + "," + Integer.toString(m_bytesUsedPerRow);
				s = s + "," + Integer.toString(m_bytesAllocatedPerRow);
				s = s + "," + Long.toString(m_rowCount);
				writer.write(s);
				writer.newLine();
			}

			// one line per column: name, type, offset
			for (Column column : m_columns)
			{
				String s = "header"; //$NON-NLS-1$
				s = s + "," + column.Name;
				s = s + "," + column.Type.Description;
				s = s + "," + Integer.toString(column.Offset);
				writer.write(s);
				writer.newLine();
			}
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	// /////////////////////////////////////////////////////////
	// header file methods
	// /////////////////////////////////////////////////////////
	protected int m_headerMagic = 9384765;
	/**
	 * Magic and version must match the first two ints of an older binary header, or readHeaderFile
	 * throws.
	 */
	protected int m_headerVersion = 1000;

	/**
	 * Saves the header as XML and also as CSV.
	 */
	@Override
	public void saveHeaderFile(Logger logger) throws Exception
	{
		// Builds a Header element with the row sizes, RowCount and ColumnCount as attributes, plus
		// one Column child per column in list order; Connector is not stored. List order matters,
		// because readHeaderFile rebuilds m_columns in document order and column indexes follow
		// it.
		try
		{
			if (logger != null)
				logger.log(Level.INFO, "saveHeaderFile, call createDocument");
			Document document = Tools_XML.createDocument();
			if (logger != null)
				logger.log(Level.INFO, "saveHeaderFile, call createElement");
			Element root = document.createElement("Header");
			document.appendChild(root);

			{
				root.setAttribute("BytesUsedPerRow", Integer.toString(m_bytesUsedPerRow));
				root.setAttribute("BytesAllocatedPerRow", Integer.toString(m_bytesAllocatedPerRow));
				root.setAttribute("RowCount", Long.toString(m_rowCount));
				root.setAttribute("ColumnCount", Integer.toString(m_columns.size()));
			}

			// one node per column
			for (Column column : m_columns)
			{
				Element colNode = root.getOwnerDocument().createElement("Column");
				root.appendChild(colNode);
				colNode.setAttribute("Name", column.Name);
				colNode.setAttribute("Type", column.Type.Description);
				colNode.setAttribute("Offset", Integer.toString(column.Offset));
			}

			if (logger != null)
				logger.log(Level.INFO, "saveHeaderFile, call writeDocumentToFile");
			// The XML is written before the CSV, so when the XML write throws the CSV keeps its
			// previous contents.
			Tools_XML.writeDocumentToFile(logger, document, m_headerFileName_New);

			saveFileHeaderCSV();
		}
		catch (Exception error)
		{
			// With a logger the error goes to the logger alone, without one to ExceptionMonitor;
			// it is rethrown in both cases.
			if (logger != null)
				logger.log(Level.INFO, error.getMessage());
			else
				ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void readHeaderFile() throws Exception
	{
		// Adds columns to m_columns without clearing it first, so it expects an empty list, as the
		// opening constructor provides.
		try
		{
			if (Tools_FileSystem.exists_file(m_headerFileName_New))
			{
				Document doc = Tools_XML.readDocument(m_headerFileName_New);
				// The document's first child is taken as the Header element.
				Element root = (Element) doc.getFirstChild();

				m_bytesUsedPerRow = Integer.parseInt(root.getAttribute("BytesUsedPerRow"));
				m_bytesAllocatedPerRow = Integer.parseInt(root.getAttribute("BytesAllocatedPerRow"));
				m_rowCount = Long.parseLong(root.getAttribute("RowCount"));
				int numCols = Integer.parseInt(root.getAttribute("ColumnCount"));

				// read header data
				ArrayList<Element> columnNodeList = Tools_XML.getChildListWithTagName(root, "Column");
				for (Element columnNode : columnNodeList)
				{
					Column column = new Column();
					column.Name = columnNode.getAttribute("Name");
					String colTypeDesc = columnNode.getAttribute("Type");
					column.Type = DataType.typeFromDescription(colTypeDesc);
					column.Offset = Integer.parseInt(columnNode.getAttribute("Offset"));
					m_columns.add(column);
				}

				// The row sizes and count are known at this point, so the window can be sized.
				prepareSectionBuffer(null);
				return;
			}

			// Falls back to the older binary header, read in this order: magic, version, used
			// bytes, allocated bytes, row count and column count, then name, type and offset for
			// each column. The row count is stored there as a 4-byte int.
			RandomAccessFile reader = new RandomAccessFile(m_headerFileName_Old, "rw");

			// magic and version
			{
				int magic = reader.readInt();
				if (magic != m_headerMagic)
					throw new Exception("magic != m_headerMagic"); //$NON-NLS-1$
				int version = reader.readInt();
				if (version != m_headerVersion)
				{
					reader.close();
					throw new Exception("bad version"); //$NON-NLS-1$
				}
			}

			m_bytesUsedPerRow = reader.readInt();
			m_bytesAllocatedPerRow = reader.readInt();
			m_rowCount = reader.readInt();
			int numCols = reader.readInt();

			// read header data
			for (int col = 0; col < numCols; ++col)
			{
				Column column = new Column();
				column.Name = reader.readUTF();
				String typeDesc = reader.readUTF();
				column.Type = DataType.typeFromDescription(typeDesc);
				column.Offset = reader.readInt();
				m_columns.add(column);
			}

			reader.close();

			prepareSectionBuffer(null); // based on the bytes per row, which are now known
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public boolean needToExpandTableMemory(DataType type) throws Exception
	{
		// Reports whether adding one column of this type would exceed the reserved row size, the
		// same test on which column_append throws. Example: with 48 bytes used and 56 allocated, a
		// type of Length 8 needs 56, which is not greater than 56, so the answer is false.
		try
		{
			boolean ok = (type == DataType.Double) || (type == DataType.Int) || (type == DataType.Float) || (type == DataType.Long);
			if (!ok)
				throw new Exception("bad type");

			int numBytesNeeded = m_bytesUsedPerRow + type.Length;
			return (numBytesNeeded > m_bytesAllocatedPerRow);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public int column_append(String colName, DataType type) throws Exception
	{
		try
		{
			// Writes pending edits to the file before the column layout changes.
			saveCurrentSection();

			// is this column already there?
			for (Column column : m_columns)
			{
				if (colName.equalsIgnoreCase(column.Name))
					return column_indexOfColumn(colName);
			}

			boolean ok = (type == DataType.Double) || (type == DataType.Int) || (type == DataType.Float) || (type == DataType.Long);
			if (!ok)
				throw new Exception("bad type");

			int numBytesNeeded = m_bytesUsedPerRow + type.Length;
			if (numBytesNeeded > m_bytesAllocatedPerRow)
				throw new Exception("numBytesNeeded > m_bytesAllocatedPerRow");

			Column newCol = new Column();
			newCol.Name = colName;
			newCol.Type = type;
			// The new column takes the first unused byte in each row. Existing rows already hold
			// whatever bytes sit there, which are zero for rows written by addRows, appendTable
			// and appendEnsemble.
			newCol.Offset = m_bytesUsedPerRow;
			m_columns.add(newCol);
			m_bytesUsedPerRow += type.Length;

			// The header is saved at once, so the file layout and the header agree.
			saveHeaderFile(null);
			return column_indexOfColumn(colName);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// ///////////////////////////////////////
	// column metadata
	// ///////////////////////////////////////
	@Override
	public ArrayList<String> columns()
	{
		try
		{
			// Names come back sorted by Collections.sort, so a name's position in this list is not
			// the column index that get and put use.
			ArrayList<String> list = new ArrayList<String>();
			for (int n = 0; n < m_columns.size(); ++n)
			{
				Column column = m_columns.get(n);
				list.add(column.Name);
			}
			Collections.sort(list);
			return list;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return new ArrayList<String>();
		}
	}

	@Override
	public ArrayList<String> columns(String prefix)
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
			for (int n = 0; n < m_columns.size(); ++n)
			{
				Column column = m_columns.get(n);
				String colName = column.Name;
				// Prefix matching is case-sensitive, unlike the name lookups elsewhere in this
				// class.
				if (colName.startsWith(prefix))
					list.add(colName);
			}
			Collections.sort(list);
			return list;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return new ArrayList<String>();
		}
	}

	@Override
	public DataType column_type(int index)
	{
		return m_columns.get(index).Type;
	}

	@Override
	public String column_name(int index)
	{
		return m_columns.get(index).Name;
	}

	@Override
	public int column_count()
	{
		return m_columns.size();
	}

	@Override
	public int column_indexOfColumn(String colName)
	{
		try
		{
			// Returns the first case-insensitive match, or -9999 when the name is absent;
			// mergeHeaderValue and the copy methods call column_exists first.
			for (int n = 0; n < m_columns.size(); ++n)
			{
				Column column = m_columns.get(n);
				if (colName.equalsIgnoreCase(column.Name))
					return n;
			}

			return -9999;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return -9999;
		}
	}

	@Override
	public boolean column_exists(String colName)
	{
		try
		{
			for (Column column : m_columns)
			{
				if (colName.equalsIgnoreCase(column.Name))
					return true;
			}
			return false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	// /////////////////////////////////////////////////
	// Internal
	// /////////////////////////////////////////////////
	protected void prepareSectionBuffer(Logger logger)
	{
		try
		{
			// Discards the old window without saving it, so a caller with edits possibly pending
			// must call saveCurrentSection first, as addRows does.
			m_sectionValid = false;
			m_sectionContentsModified = false;
			// The window holds at most 10000 rows: a 300-row table gets a 300-row window, and an
			// empty table gets a zero-byte buffer.
			long longSectionRowCount = Math.min(10000, m_rowCount);
			m_sectionRowCount = (int) longSectionRowCount;
			m_sectionBufferByteCount = m_sectionRowCount * m_bytesAllocatedPerRow;
			m_sectionBuffer = ByteBuffer.allocate(m_sectionBufferByteCount);
			// The -9999 bounds make the range test in prepareSection fail for every valid row,
			// which forces the first load.
			m_sectionMinimumRowIndex = -9999;
			m_sectionMaximumRowIndex = -9999;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void prepareSectionAndColumn(long row, int columnIndex) throws Exception
	{
		try
		{
			// The entry offset is the row's offset inside the window plus the column's offset
			// inside the row. Example: window starting at row 100, row 103, 56-byte rows and
			// column offset 8 give 3*56+8 = 176.
			prepareSection(row);
			m_sectionEntryOffset = m_sectionCurrentRowOffset + m_columns.get(columnIndex).Offset;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	protected RandomAccessFile m_scanRAF = null;

	/**
	 * Scan table with the following method: TraceTable.scan_prep TraceTable.getXXX or row-based 'get' method TraceTable.scan_finish
	 */
	public void scan_prep() throws Exception
	{
		try
		{
			// Closes any handle left by an earlier scan_prep before opening a new one on the data
			// file.
			if (m_scanRAF != null)
				m_scanRAF.close();
			m_scanRAF = new RandomAccessFile(m_dataFileName, "rw");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Scan table with the following method: TraceTable.scan_prep TraceTable.getXXX or row-based 'get' method TraceTable.scan_finish
	 */
	public void scan_finish() throws Exception
	{
		try
		{
			if (m_scanRAF != null)
				m_scanRAF.close();
			// The field is cleared in both the normal and the error path, so the next scan_prep
			// starts fresh.
			m_scanRAF = null;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			m_scanRAF = null;
			throw error;
		}
	}

	@Override
	public void saveCurrentSection() throws Exception
	{
		try
		{
			// if we are not loaded, then there is nothing to save
			if (m_sectionValid == false)
				return;

			// if we are not modified, then there is nothing to save
			if (m_sectionContentsModified == false)
				return;

			// The whole window is written back at its first row's file position, unchanged rows
			// included. Example: a window starting at row 15000 with 56-byte rows is written at
			// byte 840000.
			long offset = m_sectionMinimumRowIndex * m_bytesAllocatedPerRow;
			RandomAccessFile reader = new RandomAccessFile(m_dataFileName, "rw");
			reader.seek(offset);
			reader.write(m_sectionBuffer.array(), 0, m_sectionBufferByteCount);
			reader.close();
			m_sectionContentsModified = false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * This is where we load into memory/view only the part of the database (i.e. section) that we need.
	 */
	protected void prepareSection(long row) throws Exception
	{
		try
		{
			// Rows outside 0 to m_rowCount-1 throw here, so every typed get and put rejects them.
			if ((row < 0) || (row >= m_rowCount))
				throw new Exception("(row < 0) || (row >= m_rowCount)");

			// check if we need to load a new section
			if ((row >= m_sectionMinimumRowIndex) && (row <= m_sectionMaximumRowIndex))
			{
				// The row is already loaded, so only its offset changes. The cast applies to the
				// row difference before the multiply, so the product is computed in int.
				m_sectionCurrentRowOffset = (int) (row - m_sectionMinimumRowIndex) * m_bytesAllocatedPerRow;
				return;
			}

			// we need to load a new section. First save the existing (previous) section
			saveCurrentSection();

			// now load a new section
			m_sectionMinimumRowIndex = row;
			// The window starts at the requested row and is shifted back to end on the last row
			// when it would run past it. Example: 25000 rows, a 10000-row window and row 20000
			// give 20000 to 29999, clamped to 15000 to 24999, with the row 5000 rows in.
			m_sectionMaximumRowIndex = m_sectionMinimumRowIndex + m_sectionRowCount - 1;
			if (m_sectionMaximumRowIndex >= m_rowCount)
			{
				m_sectionMaximumRowIndex = m_rowCount - 1;
				m_sectionMinimumRowIndex = m_sectionMaximumRowIndex - m_sectionRowCount + 1;
			}

			long offset = m_sectionMinimumRowIndex * m_bytesAllocatedPerRow;
			RandomAccessFile reader = new RandomAccessFile(m_dataFileName, "rw");
			reader.seek(offset);
			reader.read(m_sectionBuffer.array(), 0, m_sectionBufferByteCount);
			reader.close();
			m_sectionValid = true;
			m_sectionContentsModified = false;
			m_sectionCurrentRowOffset = (int) (row - m_sectionMinimumRowIndex) * m_bytesAllocatedPerRow;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void mergeHeaderValue(Ensemble ensemble, String colName)
	{
		try
		{

			// Writes one header value from each trace of the ensemble back into this table, at the
			// row given by the trace's TraceIndex. Nothing happens unless the column exists here
			// and both headers exist in the ensemble.
			if (column_exists(colName) == false)
				return;
			if (ensemble.dictionary().containsEntry("Trace", colName) == false)
				return;
			if (ensemble.dictionary().containsEntry("Trace", "TraceIndex") == false)
				return;
			ensemble.sortLong(0, "Trace", "TraceIndex", "Trace", "TraceIndex");

			int columnIndex = column_indexOfColumn(colName);
			int headerIndex_Col = ensemble.dictionary().getEntryIndex("Trace", colName);
			int headerIndex_Row = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");

			// Int columns take the header read as an int. Every other column type goes through
			// putFloat, which accepts only Float columns once the Int case is handled. No save
			// follows the loops, so the last window of changes stays in memory until the next save
			// or window switch.
			if (column_type(columnIndex) == DataType.Int)
			{
				for (int n = 0; n < ensemble.traceCount(); ++n)
				{
					EnsembleTrace trace = ensemble.trace(n);
					long row = trace.header().getLong(headerIndex_Row);
					int v = trace.header().getInt(headerIndex_Col);
					putInt(row, columnIndex, v);
				}
			}
			else
			{
				for (int n = 0; n < ensemble.traceCount(); ++n)
				{
					EnsembleTrace trace = ensemble.trace(n);
					long row = trace.header().getLong(headerIndex_Row);
					float v = trace.header().getFloat(headerIndex_Col);
					putFloat(row, columnIndex, v);
				}
			}

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void copyColumnFloat_All(String c1, String c2)
	{
		try
		{
			// Copies every row's value from c1 to c2 as a float through getFloat and putFloat,
			// then writes the last window to the file. Two names that resolve to the same index
			// leave the table unchanged.
			if (column_exists(c1) == false)
				return;
			if (column_exists(c2) == false)
				return;
			int index1 = column_indexOfColumn(c1);
			int index2 = column_indexOfColumn(c2);
			if (index1 == index2)
				return;

			for (long row = 0; row < m_rowCount; ++row)
			{
				float v = getFloat(row, index1);
				putFloat(row, index2, v);
			}
			saveCurrentSection();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void copyColumnFloat_JustInvalid(String c1, String c2, float minValid)
	{
		try
		{
			if (column_exists(c1) == false)
				return;
			if (column_exists(c2) == false)
				return;
			int index1 = column_indexOfColumn(c1);
			int index2 = column_indexOfColumn(c2);
			if (index1 == index2)
				return;

			for (long row = 0; row < m_rowCount; ++row)
			{
				float v1 = getFloat(row, index1);
				float v2 = getFloat(row, index2);
				// Only target values below minValid are replaced. Example: with minValid 0, a
				// target of -9999 takes the source value and a target of 3.5 is kept.
				if (v2 < minValid)
					putFloat(row, index2, v1);
			}
			saveCurrentSection();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void setColumnValue(int columnIndex, float v)
	{
		try
		{
			// Writes v into every row through putFloat, so Int columns receive Math.round(v); the
			// final save writes the last window to the file.
			for (long row = 0; row < m_rowCount; ++row)
				putFloat(row, columnIndex, v);
			saveCurrentSection();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public String getString(long row, int columnIndex)
	{
		try
		{
			// Double columns, columns of other types and errors all give the text Error.
			if (m_columns.get(columnIndex).Type == DataType.Int)
				return Integer.toString(getInt(row, columnIndex));
			if (m_columns.get(columnIndex).Type == DataType.Float)
				return Float.toString(getFloat(row, columnIndex));
			if (m_columns.get(columnIndex).Type == DataType.Long)
				return Long.toString(getLong(row, columnIndex));
			return "Error";
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return "Error";
		}

	}

	// /////////////////////////////
	// put / get
	// /////////////////////////////
	@Override
	public void putInt(long row, int columnIndex, int value) throws Exception
	{
		try
		{
			// A Float column accepts the int converted to float, so putInt with 7 stores 7.0; any
			// type other than Int or Float throws.
			if (m_columns.get(columnIndex).Type == DataType.Float)
			{
				putFloat(row, columnIndex, value);
				return;
			}
			if (m_columns.get(columnIndex).Type != DataType.Int)
				throw new Exception("Type != DataType.Int"); //$NON-NLS-1$
			// The cell is located first and then written at m_sectionEntryOffset, and the window
			// is marked modified so it is saved before the next load.
			prepareSectionAndColumn(row, columnIndex);
			m_sectionBuffer.putInt(m_sectionEntryOffset, value);
			m_sectionContentsModified = true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public int getInt(long row, int columnIndex) throws Exception
	{
		try
		{
			// Converts from the stored type: Float and Double values are rounded with Math.round
			// (2.5 gives 3, -2.5 gives -2), and Long values are cast to int, keeping their low 32
			// bits.
			prepareSectionAndColumn(row, columnIndex);

			if (m_columns.get(columnIndex).Type == DataType.Int)
				return m_sectionBuffer.getInt(m_sectionEntryOffset);
			if (m_columns.get(columnIndex).Type == DataType.Float)
				return Math.round(m_sectionBuffer.getFloat(m_sectionEntryOffset));
			if (m_columns.get(columnIndex).Type == DataType.Double)
				return (int) Math.round(m_sectionBuffer.getDouble(m_sectionEntryOffset));
			if (m_columns.get(columnIndex).Type == DataType.Long)
				return (int) m_sectionBuffer.getLong(m_sectionEntryOffset);
			throw new Exception("Unrecognized type " + m_columns.get(columnIndex).Type + " Column: " + m_columns.get(columnIndex).Name);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void putLong(long row, int columnIndex, long value) throws Exception
	{
		try
		{
			// Only Long columns are accepted; putLong does not convert between types the way
			// putInt and putFloat do.
			if (m_columns.get(columnIndex).Type != DataType.Long)
				throw new Exception("Type != DataType.Long"); //$NON-NLS-1$
			prepareSectionAndColumn(row, columnIndex);
			m_sectionBuffer.putLong(m_sectionEntryOffset, value);
			m_sectionContentsModified = true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public long getLong(long row, int columnIndex) throws Exception
	{
		try
		{
			// Int values widen to long, while Float and Double values are rounded with Math.round.
			prepareSectionAndColumn(row, columnIndex);

			if (m_columns.get(columnIndex).Type == DataType.Int)
				return m_sectionBuffer.getInt(m_sectionEntryOffset);
			if (m_columns.get(columnIndex).Type == DataType.Float)
				return Math.round(m_sectionBuffer.getFloat(m_sectionEntryOffset));
			if (m_columns.get(columnIndex).Type == DataType.Double)
				return Math.round(m_sectionBuffer.getDouble(m_sectionEntryOffset));
			if (m_columns.get(columnIndex).Type == DataType.Long)
				return m_sectionBuffer.getLong(m_sectionEntryOffset);
			throw new Exception("Unrecognized type"); //$NON-NLS-1$
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void putFloat(long row, int columnIndex, float value) throws Exception
	{
		try
		{
			// Int columns take Math.round(value), so 2.5 stores 3. putInt and putFloat hand off to
			// each other only across the Int and Float pair, so the hand-off never loops.
			if (m_columns.get(columnIndex).Type == DataType.Int)
			{
				putInt(row, columnIndex, Math.round(value));
				return;
			}

			if (m_columns.get(columnIndex).Type != DataType.Float)
				throw new Exception("Type != DataType.Float"); //$NON-NLS-1$
			prepareSectionAndColumn(row, columnIndex);

			m_sectionBuffer.putFloat(m_sectionEntryOffset, value);
			m_sectionContentsModified = true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public float getFloat(long row, int columnIndex) throws Exception
	{
		try
		{
			// Long values widen to float and Double values narrow to float, so large or very
			// precise values can lose digits.
			prepareSectionAndColumn(row, columnIndex);

			if (m_columns.get(columnIndex).Type == DataType.Float)
				return m_sectionBuffer.getFloat(m_sectionEntryOffset);
			if (m_columns.get(columnIndex).Type == DataType.Int)
				return m_sectionBuffer.getInt(m_sectionEntryOffset);
			if (m_columns.get(columnIndex).Type == DataType.Long)
				return m_sectionBuffer.getLong(m_sectionEntryOffset);
			if (m_columns.get(columnIndex).Type == DataType.Double)
				return (float) m_sectionBuffer.getDouble(m_sectionEntryOffset);
			throw new Exception("Unrecognized type"); //$NON-NLS-1$
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public double getDouble(long row, int columnIndex) throws Exception
	{
		// Double columns are read directly; every other type goes through getFloat, so a Long
		// value comes back with float precision.
		prepareSectionAndColumn(row, columnIndex);
		if (m_columns.get(columnIndex).Type == DataType.Double)
			return m_sectionBuffer.getDouble(m_sectionEntryOffset);
		return getFloat(row, columnIndex);
	}

	/**
	 * Reads the int value once, changes the flag bit and writes it back once.
	 */
	@Override
	public void setFlag(long row, int columnIndex, int flagBit, boolean setFlagOn) throws Exception
	{
		try
		{
			// Flags are bits in an Int column. Example: current 1 with flagBit 4 turned on gives
			// 5, and turning it off again gives 1. The change stays in the window until a save.
			if (m_columns.get(columnIndex).Type != DataType.Int)
				throw new Exception("Type != DataType.Int"); //$NON-NLS-1$

			// get and set, set and put
			int current = getInt(row, columnIndex);
			if (setFlagOn)
				current = current | flagBit;
			else
				current = current & (~flagBit);
			putInt(row, columnIndex, current);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public boolean getFlag(long row, int columnIndex, int flagBit) throws Exception
	{
		try
		{
			if (m_columns.get(columnIndex).Type != DataType.Int)
				throw new Exception("Type != DataType.Int"); //$NON-NLS-1$

			// get and return
			int current = getInt(row, columnIndex);
			// Any set bit of flagBit counts, so a mask of several bits is true when at least one
			// of them is set.
			current = current & flagBit;
			return (current != 0);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public boolean toggleFlag(long row, int columnIndex, int flagBit) throws Exception
	{
		try
		{
			if (getFlag(row, columnIndex, flagBit))
				setFlag(row, columnIndex, flagBit, false);
			else
				setFlag(row, columnIndex, flagBit, true);

			// Unlike setFlag, the change is written to the file here before the flag is read again
			// and returned. Example: value 5 with bit 4 becomes 1, and false is returned.
			saveCurrentSection();

			return getFlag(row, columnIndex, flagBit);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateTable(Table_Abstract table, long start, int count) throws Exception
	{
		try
		{
			for (Column column : m_columns)
			{
				// Appends each column to the target table, or gets its existing index there, and
				// keeps that index as the Connector for the copy below.
				column.Connector = table.column_append(column.Name, column.Type);
			}

			for (int n = 0; n < count; ++n)
			{
				long traceRow = start + n;
				// Rows outside the table are skipped without adding a target row, so the target
				// can gain fewer than count rows.
				if ((traceRow < 0) || (traceRow >= m_rowCount))
					continue;
				prepareSection(traceRow);

				int tableRow = table.row_increment();
				for (Column column : m_columns)
				{
					// Values are read straight from the window at the column's offset, without the
					// conversions of the typed getters.
					int offset = m_sectionCurrentRowOffset + column.Offset;
					if (column.Type == DataType.Float)
					{
						float val = m_sectionBuffer.getFloat(offset);
						table.putFloat(tableRow, column.Connector, val);
					}
					if (column.Type == DataType.Double)
					{
						double val = m_sectionBuffer.getDouble(offset);
						table.putDouble(tableRow, column.Connector, val);
					}
					if (column.Type == DataType.Int)
					{
						int val = m_sectionBuffer.getInt(offset);
						table.putInt(tableRow, column.Connector, val);
					}
					if (column.Type == DataType.Long)
					{
						long val = m_sectionBuffer.getLong(offset);
						table.putLong(tableRow, column.Connector, val);
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateEnsemble(Ensemble ensemble, long start, int count) throws Exception
	{
		try
		{
			// create the index column
			int numOkay = 0;
			// Collects the in-range rows from start to start+count-1 into the shared index column
			// and hands them to the Column_Long overload, which also skips killed rows. Example:
			// start -2 and count 5 keep rows 0, 1 and 2.
			for (int n = 0; n < count; ++n)
			{
				long row = start + n;
				if ((row < 0) || (row >= m_rowCount))
					continue;
				m_indexColumn.putLong(numOkay, row);
				numOkay = numOkay + 1;
			}
			if (numOkay < 1)
				System.out.println("numOkay = 0");

			// now populate
			populateEnsemble(ensemble, m_indexColumn, numOkay);
			if (ensemble.traceCount() < 1)
				System.out.println("ensemble.traceCount() < 1");
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void fillEnsembleHeaders(Ensemble ensemble) throws Exception
	{
		try
		{
			// Setup sort keys
			{
				ensemble.sortLong(0, "Trace", "TraceIndex", "Trace", "TraceIndex");
			}

			// create headers we need/expect
			for (Column column : m_columns)
			{
				// Adds or finds one Trace dictionary entry per column and keeps its index as the
				// Connector.
				column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
			}
			int indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);

			// now populate, n is for ensemble trace
			for (int n = 0; n < ensemble.traceCount(); ++n)
			{
				EnsembleTrace trace = ensemble.trace(n);
				// Each trace must already hold a TraceIndex inside the table; prepareSection
				// throws on any other row, and that ends the whole fill.
				long row = trace.header().getLong(indexTrace);
				prepareSection(row);

				for (Column column : m_columns)
				{
					int offset = m_sectionCurrentRowOffset + column.Offset;
					if (column.Type == DataType.Float)
					{
						float val = m_sectionBuffer.getFloat(offset);
						trace.header().putFloat(column.Connector, val);
					}
					if (column.Type == DataType.Double)
					{
						double val = m_sectionBuffer.getDouble(offset);
						trace.header().putDouble(column.Connector, val);
					}
					if (column.Type == DataType.Int)
					{
						int val = m_sectionBuffer.getInt(offset);
						trace.header().putInt(column.Connector, val);
					}
					if (column.Type == DataType.Long)
					{
						long val = m_sectionBuffer.getLong(offset);
						trace.header().putLong(column.Connector, val);
					}
				}
			}
			// Removal runs only after every trace has been filled from the table.
			ensemble.removeKilledTraces();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateEnsembleUsingTraceIndex(Ensemble ensemble) throws Exception
	{
		try
		{
			// An empty ensemble returns before any dictionary entries are added.
			if (ensemble.traceCount() < 1)
				return;

			ensemble.sortLong(0, "Trace", "TraceIndex", "Trace", "TraceIndex");
			// The TraceIndex entry must already exist and be set in every trace, and each row read
			// from it must lie inside the table, or the typed getters throw.
			int indexTrace = ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");

			// create entries needed for this table
			for (Column column : m_columns)
			{
				column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
			}

			for (int n = 0; n < ensemble.traceCount(); ++n)
			{
				EnsembleTrace trace = ensemble.trace(n);
				long row = trace.header().getLong(indexTrace);

				// now add values from row
				for (int col = 0; col < m_columns.size(); ++col)
				{
					// Values go through the typed getters, which do one window lookup per cell.
					Column column = m_columns.get(col);
					if (column.Type == DataType.Float)
					{
						float val = this.getFloat(row, col);
						trace.header().putFloat(column.Connector, val);
					}
					if (column.Type == DataType.Double)
					{
						double val = this.getFloat(row, col);
						trace.header().putDouble(column.Connector, val);
					}
					if (column.Type == DataType.Int)
					{
						int val = this.getInt(row, col);
						trace.header().putInt(column.Connector, val);
					}
					if (column.Type == DataType.Long)
					{
						long val = this.getLong(row, col);
						trace.header().putLong(column.Connector, val);
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * This method populates an ensemble using an int list for selection.
	 */
	synchronized public void populateEnsemble(Ensemble ensemble, String columnName, List<Integer> values) throws Exception
	{
		try
		{
			// Selects rows whose Int column named columnName holds any of the given values; a
			// missing or non-Int column leaves the ensemble unchanged.
			int selectorOffset = -9999;
			for (Column column : m_columns)
				if (columnName.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int))
					selectorOffset = column.Offset;
			if (selectorOffset < 0)
				return;

			long indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);
			int count = 0;
			for (int row = 0; row < m_rowCount; ++row)
			{
				prepareSection(row);

				int v = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset);

				// The value list is searched linearly for every row. Comparing the Integer val
				// with the int v unboxes val, so the test compares values.
				boolean bContainsValue = false;

				// brute force search
				for (Integer val : values)
					if (val == v)
						bContainsValue = true;

				if (bContainsValue)
				{
					m_indexColumn.putInt(count, row);
					count = count + 1;
				}
			}
			populateEnsemble(ensemble, m_indexColumn, count);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * If true then the populate method will "get" the killed traces as well.
	 */
	protected boolean m_loadKilledTraces = false;

	@Override
	public void setLoadKilledTraces(boolean loadKilledTraces)
	{
		try
		{
			// Takes effect on the next populateEnsemble call; the TraceCode test there still
			// applies when this is true.
			m_loadKilledTraces = loadKilledTraces;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Minimal error checking is done in this method. Indices are a list of long values (not a table); out-of-range indices are skipped.
	 */
	@Override
	public void populateEnsemble(Ensemble ensemble, Column_Long indices, int count) throws Exception
	{
		try
		{
			// Setup sort keys and other columns
			{
				// The indices are sorted before any row is read, so the order of traces in the
				// ensemble follows that sort rather than the caller's order.
				indices.sort(count);

				// create headers we need/expect
				for (Column column : m_columns)
				{
					column.Connector = ensemble.dictionary().addEntry("Trace", column.Name, column.Type);
				}
			}

			// now populate, n is for ensemble trace
			int indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);
			int colKilled = -9999;
			// The Killed column is used only when killed traces are excluded; a row with a nonzero
			// Killed value is skipped.
			if ((m_loadKilledTraces == false) && (this.column_exists("Killed")))
				colKilled = this.column_indexOfColumn("Killed");
			int colTraceCode = -9999;
			if (this.column_exists("TraceCode"))
				colTraceCode = this.column_indexOfColumn("TraceCode");

			for (int n = 0; n < count; ++n)
			{
				long row = indices.getLong(n);
				// An out-of-range index prints a note and is skipped.
				if ((row < 0) || (row >= m_rowCount))
				{
					System.out.println("Bad index");
					continue;
				}

				int killed = 0;
				if (colKilled >= 0)
					killed = getInt(row, colKilled);

				// TraceCode applies even when killed traces are loaded: any code other than 1
				// skips the row. Example: code 0 or 2 skips the row, while code 1 keeps it unless
				// Killed is nonzero.
				if (colTraceCode >= 0)
				{
					int code = getInt(row, colTraceCode);
					if (code != 1)
						killed = 1;
				}

				// if excluding killed traces, then continue if killed
				if (killed != 0)
					continue;

				// Add trace to the ensemble
				EnsembleTrace trace = ensemble.addTrace();

				// trace set found, set the index column
				trace.header().putLong(indexTrace, row);

				// now add values from row
				for (int col = 0; col < m_columns.size(); ++col)
				{
					// Each value goes to the header entry recorded as Connector, next to the
					// TraceIndex set above; fillEnsembleHeaders, mergeHeaderValue and
					// populateEnsembleUsingTraceIndex use that TraceIndex to find the row again.
					Column column = m_columns.get(col);
					if (column.Type == DataType.Float)
					{
						float val = this.getFloat(row, col);
						trace.header().putFloat(column.Connector, val);
					}
					if (column.Type == DataType.Double)
					{
						double val = this.getFloat(row, col);
						trace.header().putDouble(column.Connector, val);
					}
					if (column.Type == DataType.Int)
					{
						int val = this.getInt(row, col);
						trace.header().putInt(column.Connector, val);
					}
					if (column.Type == DataType.Long)
					{
						long val = this.getLong(row, col);
						trace.header().putLong(column.Connector, val);
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateEnsemble(Ensemble ensemble, String columnName1, int min1, int max1, String columnName2, int min2, int max2) throws Exception
	{
		try
		{
			int selectorOffset1 = -9999;
			int selectorOffset2 = -9999;
			for (Column column : m_columns)
			{
				if (columnName1.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int))
					selectorOffset1 = column.Offset;

				if (columnName2.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int))
					selectorOffset2 = column.Offset;
			}
			// Both named columns must exist with type Int, otherwise nothing is added.
			if (selectorOffset1 < 0)
				return;
			if (selectorOffset2 < 0)
				return;

			int count = 0;
			long indexTrace = ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);
			for (long row = 0; row < m_rowCount; ++row)
			{
				prepareSection(row);

				int v1 = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset1);
				int v2 = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset2);
				// Bounds are inclusive for both columns; with min1 10 and max1 12, values 10, 11
				// and 12 all pass.
				if ((v1 >= min1) && (v1 <= max1) && (v2 >= min2) && (v2 <= max2))
				{
					m_indexColumn.putLong(count, row);
					count = count + 1;
				}
			}
			populateEnsemble(ensemble, m_indexColumn, count);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateEnsemble(Ensemble ensemble, long[] indices, int num) throws Exception
	{
		try
		{
			int count = 0;

			// A null array adds nothing. num is capped at the array length, and out-of-range
			// entries are dropped before the Column_Long overload runs.
			if (indices == null)
				return;

			num = Math.min(num, indices.length);
			for (int n = 0; n < num; ++n)
			{
				long row = indices[n];
				if ((row < 0) || (row >= m_rowCount))
					continue;
				m_indexColumn.putLong(count, row);
				count = count + 1;
			}
			populateEnsemble(ensemble, m_indexColumn, count);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void populateEnsemble(Ensemble ensemble, String columnName, int min, int max) throws Exception
	{
		try
		{
			int selectorOffset = -9999;
			for (Column column : m_columns)
				if (columnName.equalsIgnoreCase(column.Name) && (column.Type == DataType.Int))
					selectorOffset = column.Offset;
			if (selectorOffset < 0)
				return;

			ensemble.dictionary().addEntry("Trace", "TraceIndex", DataType.Long);
			int count = 0;
			for (long row = 0; row < m_rowCount; ++row)
			{
				prepareSection(row);

				int v = m_sectionBuffer.getInt(m_sectionCurrentRowOffset + selectorOffset);
				// The range is inclusive, and the whole table is scanned row by row through the
				// window.
				if ((v >= min) && (v <= max))
				{
					m_indexColumn.putLong(count, row);
					count = count + 1;
				}
			}
			populateEnsemble(ensemble, m_indexColumn, count);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// /////////////////////////////////////////////////
	// Table creation methods
	// /////////////////////////////////////////////////
	@Override
	public void finishedAppending(Logger logger) throws Exception
	{
		try
		{
			// Must follow a creating constructor or createAppender. A second call throws, because
			// the writer is cleared here.
			if (m_creatorWriter == null)
			{
				if (logger != null)
					logger.log(Level.INFO, "(m_creatorWriter == null)");
				throw new Exception("m_creatorWriter == null");
			}
			m_creatorWriter.close();
			m_creatorWriter = null;
			// The header is saved with the row count built up by the append calls, and the window
			// is then sized from it, after which get and put can be used.
			saveHeaderFile(logger);
			prepareSectionBuffer(logger);
		}
		catch (Exception error)
		{
			if (logger == null)
				ExceptionMonitor.add(error);
			else
				logger.log(Level.INFO, "finishedAppending exception, " + error.getMessage());
			throw error;
		}
	}

	@Override
	synchronized public void appendTable(Table_Abstract table) throws Exception
	{
		try
		{
			if (m_creatorWriter == null)
				throw new Exception("m_creatorWriter == null");

			// An empty source table writes nothing.
			if (table.row_count() < 1)
				return;

			// for each column, set the connector
			{
				// Columns are matched by name. A column the source lacks keeps Connector -9999,
				// and its bytes stay zero.
				for (Column column : m_columns)
				{
					column.Connector = -9999;
					if (table.column_exists(column.Name))
						column.Connector = table.column_indexOfColumn(column.Name);
				}
			}

			// prep buffer
			int numBytes = table.row_count() * m_bytesAllocatedPerRow;
			{
				// The append buffer is reused across calls and reallocated with 500000 bytes of
				// headroom when too small. Example: 100 rows of 56 bytes need 5600 bytes, so the
				// first call allocates 505600.
				if (m_appendBuffer == null)
					m_appendBuffer = ByteBuffer.allocate(500000 + numBytes);
				if (m_appendBuffer.capacity() < numBytes)
					m_appendBuffer = ByteBuffer.allocate(500000 + numBytes);
				// Zeroing the part in use clears values left by a previous call, including the
				// spare bytes past the used row size.
				Arrays.fill(m_appendBuffer.array(), 0, numBytes, (byte) 0);
			}

			// add rows
			for (int row = 0; row < table.row_count(); ++row)
			{
				int rowOffset = row * m_bytesAllocatedPerRow;
				for (Column column : m_columns)
				{
					if (column.Connector < 0)
						continue;

					int offset = rowOffset + column.Offset;
					if (column.Type == DataType.Float)
					{
						m_appendBuffer.putFloat(offset, table.getFloat(row, column.Connector));
					}
					if (column.Type == DataType.Double)
					{
						m_appendBuffer.putDouble(offset, table.getDouble(row, column.Connector));
					}
					if (column.Type == DataType.Short)
					{
						m_appendBuffer.putInt(offset, table.getInt(row, column.Connector));
					}
					if (column.Type == DataType.Int)
					{
						m_appendBuffer.putInt(offset, table.getInt(row, column.Connector));
					}
					if (column.Type == DataType.Long)
					{
						m_appendBuffer.putLong(offset, table.getLong(row, column.Connector));
					}
				}
			}

			// Rows are written wherever the writer's file pointer stands. After a creating
			// constructor that is just past the rows appended so far.
			m_creatorWriter.write(m_appendBuffer.array(), 0, numBytes);
			m_rowCount += table.row_count();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public int appendEnsemble(Ensemble ensemble) throws Exception
	{
		try
		{
			// Writes one row per valid trace and returns how many rows were written. As a side
			// effect it adds a Temp/Okay entry to the ensemble's dictionary and sets it on every
			// trace.
			if (m_creatorWriter == null)
				throw new Exception("m_creatorWriter == null");

			// mark every trace okay, then clear the mark of traces with invalid shot or receiver IDs
			{
				EnsembleHeaderDictionary dict = ensemble.dictionary();

				// now add
				int indexTraceOkay = dict.addEntry("Temp", "Okay", DataType.Int);

				for (int row = 0; row < ensemble.traceCount(); ++row)
				{
					Column_Abstract header = ensemble.trace(row).header();
					header.putInt(indexTraceOkay, 1);
				}

				// re-count valid traces
				int numValidTraces = ensemble.traceCount();
				{
					int indexShotID = -9999;
					int indexRecID = -9999;
					if (dict.containsEntry("Trace", "ShotID"))
						indexShotID = dict.getEntryIndex("Trace", "ShotID");
					if (dict.containsEntry("Trace", "ReceiverID"))
						indexRecID = dict.getEntryIndex("Trace", "ReceiverID");

					// When a ShotID or ReceiverID header exists, a trace whose value in either is
					// below 1 is excluded. Example: ShotID 0 marks the trace not okay, while
					// ShotID 5 with ReceiverID 3 keeps it. With neither header present every trace
					// counts.
					if ((indexRecID >= 0) || (indexShotID >= 0))
					{
						numValidTraces = 0;
						for (int row = 0; row < ensemble.traceCount(); ++row)
						{
							Column_Abstract header = ensemble.trace(row).header();
							int shotID = -9999;
							int recID = -9999;

							boolean shotOkay = true;
							if (indexShotID >= 0)
							{
								shotID = header.getInt(indexShotID);
								shotOkay = (shotID >= 1);
							}

							boolean recOkay = true;
							if (indexRecID >= 0)
							{
								recID = header.getInt(indexRecID);
								recOkay = (recID >= 1);
							}

							if (recOkay && shotOkay)
								++numValidTraces;
							else
								header.putInt(indexTraceOkay, 0);
						}
					}
				}
				// With no valid trace, nothing is written, 0 is returned and m_rowCount is
				// unchanged.
				if (numValidTraces < 1)
					return 0;

				// for each column, set the connector
				{
					for (Column column : m_columns)
					{
						column.Connector = -9999;
						if (dict.containsEntry("Trace", column.Name))
							column.Connector = dict.getEntryIndex("Trace", column.Name);
					}
				}

				// prep buffer
				int numBytes = numValidTraces * m_bytesAllocatedPerRow;
				// The shared buffer is zeroed over the bytes in use, so unmatched columns and
				// spare bytes are written as zero.
				ByteBuffer buffer = ByteBuffer_Shared.buffer(0, numBytes);
				Arrays.fill(buffer.array(), 0, numBytes, (byte) 0);

				// add rows
				int validIndex = 0;
				for (int row = 0; row < ensemble.traceCount(); ++row)
				{
					Column_Abstract header = ensemble.trace(row).header();

					if (header.getInt(indexTraceOkay) != 0)
					{
						// validIndex, not the trace number, picks the row slot, so excluded traces
						// leave no gaps in the file.
						int rowOffset = validIndex * m_bytesAllocatedPerRow;
						for (Column column : m_columns)
						{
							if (column.Connector < 0)
								continue;

							int offset = rowOffset + column.Offset;
							if (column.Type == DataType.Float)
							{
								float v = header.getFloat(column.Connector);
								buffer.putFloat(offset, v);
							}
							if (column.Type == DataType.Double)
							{
								buffer.putDouble(offset, header.getDouble(column.Connector));
							}
							if (column.Type == DataType.Short)
							{
								int v = header.getInt(column.Connector);
								buffer.putInt(offset, v);
							}
							if (column.Type == DataType.Int)
							{
								int v = header.getInt(column.Connector);
								buffer.putInt(offset, v);
							}
							if (column.Type == DataType.Long)
							{
								long v = header.getLong(column.Connector);
								buffer.putLong(offset, v);
							}
						}

						// move to next valid
						++validIndex;
					}
				}
				m_creatorWriter.write(buffer.array(), 0, numBytes);
				m_rowCount += numValidTraces;

				return numValidTraces;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void createAppender()
	{
		try
		{
			// Reopens the data file of an existing table for appending, and does nothing when a
			// writer is already open. RandomAccessFile starts at position 0, so seekToEnd must run
			// before any append, or new rows overwrite the first rows; finishedAppending then
			// saves the header.
			if (m_creatorWriter != null)
				return;
			m_creatorWriter = new RandomAccessFile(m_dataFileName, "rw");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void seekToEnd()
	{
		try
		{
			// Moves the writer to the current end of the data file. createAppender must run first,
			// because a null writer lands in the catch and is only reported.
			m_creatorWriter.seek(m_creatorWriter.length());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Scratch buffer for appendTable, kept between calls so repeated appends of similar size do
	 * not allocate again.
	 */
	protected ByteBuffer m_appendBuffer;

}
