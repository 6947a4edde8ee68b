/*
 * Builds a table of unique entries keyed by line, point and index from the trace headers of
 * ensembles, and links each trace back to its entry by an integer ID. The constructor appends the
 * ID, line, point, index, fold and coordinate columns to the given table. It also caches the
 * existing rows into hash maps, so later ensembles extend those rows rather than duplicate them.
 * handleEnsemble, or handleMarineEnsemble when IsMarine is set, then walks the traces: a known
 * line/point/index raises that row's fold count, and an unknown one appends a row with the next
 * free ID. Either way the ID is written into two new header entries. Easting and Northing
 * disagreements between repeated entries are gathered as conflicts that can be saved as XML or
 * flattened into a table, and most methods hand their errors to ExceptionMonitor instead of
 * throwing.
 */
package com.SoldeBex.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_XML;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TableParser
{
	/**
	 * When true, every trace is filed under DefaultLineNumber even if its header carries a
	 * LineNumber entry.
	 */
	public boolean ForceLineToBeDefault = false;
	/**
	 * Used when the header has no LineNumber entry or ForceLineToBeDefault is set;
	 * DefaultPointIndex below is used when the header has neither a PointIndex entry nor both
	 * coordinates.
	 */
	public int DefaultLineNumber = 1000;
	public int DefaultPointIndex = 1;

	// external link sources
	public Table_Abstract Table;
	/**
	 * Raised by prepTable above the highest existing ID; each new row takes the current value and
	 * then increments it, so IDs given out here do not repeat existing ones.
	 */
	public int NextID = 1000; // the next ID to use if a new entry/order/point index is found

	// column indices for LineNumber, PointIndex, etc
	public String ColumnNameID;
	public String TableName;
	public int ColumnIndex_ID;
	public int ColumnIndex_Line;
	public int ColumnIndex_Point;
	public int ColumnIndex_Index;
	public int ColumnIndex_X;
	public int ColumnIndex_Y;
	public int ColumnIndex_Z;
	public int ColumnIndex_Fold;

	// dictionaries to link node entries
	protected HashMap_Integers<Integer> m_mapLPI = new HashMap_Integers<Integer>();
	/**
	 * Holds the latest fold count for each line/point/index, while m_mapLPI above holds the table
	 * row for each line/point/index and decides whether a trace starts a new row.
	 */
	public HashMap_Integers<Integer> MapFoldLPI = new HashMap_Integers<Integer>();
	/**
	 * A coordinate pair already seen at one line and point, used to give out point indices by
	 * location when the header has no PointIndex.
	 */
	protected class NewIndexEntry
	{
		public int Line;
		public int Point;
		public int Index;
		public double X;
		public double Y;
		public NewIndexEntry(int line, int point, int index, double x, double y)
		{
			Line = line;
			Point = point;
			Index = index;
			X = x;
			Y = y;
		}
	}
	/**
	 * Keyed by line and point only; the list grows whenever a trace at that line/point lies 2 or
	 * more units (summed absolute difference) from every listed entry.
	 */
	protected HashMap_Integers<ArrayList<NewIndexEntry>> m_mapLP = new HashMap_Integers<ArrayList<NewIndexEntry>>();
	
	/**
	 * Diagnostic output only: sums the sizes of all coordinate lists to report the total
	 * NewIndexEntry count next to the map sizes.
	 */
	public void print_hashmap_counts()
	{
		try
		{
			ArrayList<ArrayList<NewIndexEntry>> entryLists = m_mapLP.getValues();
			int num = 0;
			for (ArrayList<NewIndexEntry> a : entryLists) num += a.size();
			
			System.out.println("TableParser hashmap fold for table" + TableName);
			System.out.println("       m_mapLP " + m_mapLP.size());
			System.out.println("       NewIndexEntry count " + num);
			System.out.println("       MapFoldLPI " + MapFoldLPI.size());
			System.out.println("       m_mapLPI " + m_mapLPI.size());
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}

	// dictionaries for processing
	protected HashKey_Integer m_keyID = new HashKey_Integer(1);
	/**
	 * Filled by prepTable with each existing ID and the row it sits in.
	 */
	protected HashMap_Integer m_mapID = new HashMap_Integer();

	/**
	 * Parallel arrays indexed by link number k: header entry index, table column, data type and
	 * whether conflicts are checked. They start at 60 slots and handleEnsemble enlarges them when
	 * the dictionary is larger.
	 */
	protected int[] m_columnIndex = new int[60];
	protected int[] m_headerIndex = new int[60];
	protected DataType[] m_dataType = new DataType[60];
	protected boolean[] m_checkForConflict = new boolean[60];
	/**
	 * Counts only conflicts that addConflict accepts; once it reaches m_maxConflicts no more are
	 * recorded, but fold counting goes on.
	 */
	protected int m_totalConflicts = 0;
	protected int m_maxConflicts = 100000;
	public int totalConflicts() { return m_totalConflicts; }
	
	// conflicts
	protected HashMap_Integers<TableParserConflict> m_conflictLPI = new HashMap_Integers<TableParserConflict>();

	// constructor
	public TableParser(Table_Abstract table, boolean setFoldToZero) 
	{
		// Passing false keeps the Fold values already in the table, so counts continue from them;
		// the one-argument constructor resets them to zero.
		try
		{
			// prep the table
			prepTable(table, setFoldToZero);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	// constructor
	public TableParser(Table_Abstract table) 
	{
		try
		{
			// prep the table
			prepTable(table, true);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}

	// setup
	protected void prepTable(Table_Abstract table, boolean setFoldToZero)
	{
		try
		{
			// These must be set first because the ID column name is the table name plus "ID", for
			// example a table named Source gets the column SourceID.
			Table = table;
			TableName = table.name();
			ColumnNameID = TableName + "ID";

			// Table: ID fields
			ColumnIndex_ID = Table.column_append(ColumnNameID, DataType.Int);
			// The rows below are read back through these returned indices, so all columns are
			// appended before the row loop.
			ColumnIndex_Line = Table.column_append("LineNumber", DataType.Int);
			ColumnIndex_Point = Table.column_append("PointNumber", DataType.Int);
			ColumnIndex_Index = Table.column_append("PointIndex", DataType.Int);
			ColumnIndex_Fold = Table.column_append("Fold", DataType.Int); // fold means number of times an entry occurred

			// Table: coordinates
			ColumnIndex_X = Table.column_append("Easting", DataType.Double);
			ColumnIndex_Y = Table.column_append("Northing", DataType.Double);
			ColumnIndex_Z = Table.column_append("Elevation", DataType.Double);

			// cache the entries to the hash maps
			for (int n = 0; n < Table.row_count(); n++)
			{
				// formatting
				if (setFoldToZero) Table.putInt(n, ColumnIndex_Fold, 0);

				// cache the IDs
				int id = Table.getInt(n, ColumnIndex_ID);
				m_mapID.put(id, n);
				// Example: rows with IDs 5, 1200 and 1100 leave NextID at 1201; if every ID is
				// below 1000, it stays at 1000.
				NextID = Math.max(NextID, id + 1); // make sure this table ID does not exist later

				// cache the lines and points
				int line = Table.getInt(n, ColumnIndex_Line);
				int point = Table.getInt(n, ColumnIndex_Point);
				int index = Table.getInt(n, ColumnIndex_Index);
				// handleEnsemble looks up this row number to tell whether a trace belongs to an
				// existing entry.
				m_mapLPI.put(new Integer(n), line, point, index);

				// cache the folds
				int fold = Table.getInt(n, ColumnIndex_Fold);
				// When setFoldToZero is set, this records 0 for every existing entry, because the
				// reset above runs before the read.
				MapFoldLPI.put(new Integer(fold), line, point, index);
			}
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	// simple table
	public Table_Abstract createSimpleTable()
	{
		// Flattens the conflicts into one row each, showing only the first conflicting column, its
		// first stored value and its first conflicting value.
		try
		{
			Table_Abstract table = new Table_Memory();
			int indexLine = table.column_append("LineNumber", DataType.Int);
			int indexPoint = table.column_append("PointNumber", DataType.Int);
			int indexIndex = table.column_append("PointIndex", DataType.Int);
			int indexColumn = table.column_append("Column", DataType.Text);
			int indexFirst = table.column_append("Value", DataType.Double);
			int indexLast = table.column_append("Conflict", DataType.Double);
			
			int maxRows = 10000;
			for (TableParserConflict tpc: m_conflictLPI.getValues())
			{
				int row = table.row_increment();
				table.putInt(row, indexLine, tpc.Line);
				table.putInt(row, indexPoint, tpc.Point);
				table.putInt(row, indexIndex, tpc.Index);
				table.putString(row, indexColumn, tpc.Columns.get(0).Name);
				table.putDouble(row, indexFirst, tpc.Columns.get(0).InitialValue);
				table.putDouble(row, indexLast, tpc.Columns.get(0).Entries.get(0).Value);
				
				// The test comes after the row is filled, so the row that reaches maxRows is kept
				// before the loop stops.
				if (row >= maxRows) break;
			}
			
			return table;
		}
		catch (Exception error) { ExceptionMonitor.add(error); return null; }
	}

	// conflict file
	public void writeToNode(Element node) throws Exception
	{
		// Writes one Entry element for each conflict, carrying ID, Row, Line, Point and Index.
		// Each Entry gets a Column child for every conflicting column, and each Column gets a
		// Conflict child for each differing value with its FileID and IndexInFile. Elements come
		// from the node's owner document so they can be appended under it.
		try
		{
			for (TableParserConflict con : m_conflictLPI.getValues()) // loop through each conflict
			{
				Element entryNode = node.getOwnerDocument().createElement("Entry"); // entry node L.P.I node
				node.appendChild(entryNode);
				entryNode.setAttribute("ID", Integer.toString(con.ID));
				entryNode.setAttribute("Row", Integer.toString(con.Row));
				entryNode.setAttribute("Line", Integer.toString(con.Line));
				entryNode.setAttribute("Point", Integer.toString(con.Point));
				entryNode.setAttribute("Index", Integer.toString(con.Index));
				for (TableParserConflict.ConflictColumn column : con.Columns) // loop through each column in the node
				{
					Element colNode = node.getOwnerDocument().createElement("Column");
					entryNode.appendChild(colNode);
					colNode.setAttribute("ColumnName", column.Name); // write column name
					colNode.setAttribute("FirstValue", Double.toString(column.InitialValue)); // write first value
					for (TableParserConflict.ConflictEntry conEntry : column.Entries) // loop through each conflict in the column
					{
						Element conEntryNode = node.getOwnerDocument().createElement("Conflict"); // add node
						colNode.appendChild(conEntryNode);
						conEntryNode.setAttribute("ConflictingValue", Double.toString(conEntry.Value));
						conEntryNode.setAttribute("FileID", Integer.toString(conEntry.FileID));
						conEntryNode.setAttribute("IndexInFile", Long.toString(conEntry.IndexInFile));
					}
				}
			}
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	public static HashMap_Integers<TableParserConflict> readConflicts(String fileName)
	{
		try
		{
			HashMap_Integers<TableParserConflict> hash = new HashMap_Integers<TableParserConflict>();

			return hash;
		}
		catch (Exception error) { ExceptionMonitor.add(error); return new HashMap_Integers<TableParserConflict>(); }
	}
	public void saveConflicts(String fileName)
	{
		try
		{
			// Builds a fresh document with an ImportConflicts root, fills it through writeToNode
			// and writes it to fileName; failures go to ExceptionMonitor, so the caller gets no
			// error back.
			Document doc = Tools_XML.createDocument();
			Element node = doc.createElement("ImportConflicts");
			doc.appendChild(node);

			writeToNode(node);

			Tools_XML.writeDocumentToFile(doc, fileName);
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	/**
	 * Returns the one conflict record for a line/point/index and creates it on first use; ID and
	 * Row come from that first call and are not changed by later calls.
	 */
	protected TableParserConflict getConflictEntry(int id, int row, int line, int point, int index)
	{
		try
		{
			if (!m_conflictLPI.containsKey(line, point, index))
			{
				TableParserConflict tpc = new TableParserConflict();
				tpc.ID = id;
				tpc.Row = row;
				tpc.Line = line;
				tpc.Point = point;
				tpc.Index = index;
				m_conflictLPI.put(tpc, line, point, index);
			}
			return m_conflictLPI.get(line, point, index);
		}
		catch (Exception error) { ExceptionMonitor.add(error); return null; }
	}

	// ensemble handling
	public boolean IgnoreTraceCode = false;
	/**
	 * IsMarine sends every ensemble to handleMarineEnsemble, which uses RecBinSize as its grid
	 * spacing. CreateLPIMapper makes handleEnsemble record each new entry in Mapper.
	 * IgnoreTraceCode above lets traces whose trace code is not 1 be linked too.
	 */
	public boolean IsMarine = false;
	public double RecBinSize = 25;
	public boolean CreateLPIMapper = false; 
	public LPIMapper Mapper;

	public void handleEnsemble(Ensemble ensemble)
	{
		// Needs a PointNumber entry for this table in the dictionary; without one the method
		// returns and writes nothing.
		try
		{
			// marine data, use the canned bin
			if (IsMarine)
			{
				handleMarineEnsemble(ensemble);
				return;
			}

			// import dictionary
			EnsembleHeaderDictionary dict = ensemble.dictionary();
			if (!dict.containsEntry(TableName, "PointNumber")) return;

			// file origin of each trace
			int headerIndexFileID = -9999;
			// FileID and IndexInFile are optional, but a conflict is recorded only when both are
			// present.
			if (dict.containsEntry("Trace", "FileID"))
				headerIndexFileID = dict.getEntryIndex("Trace", "FileID");
			int headerIndexIndex = -9999;
			if (dict.containsEntry("Trace", "IndexInFile"))
				headerIndexIndex = dict.getEntryIndex("Trace", "IndexInFile");

			// trace code
			int indexTraceCode = -9999;
			if (ensemble.dictionary().containsEntry("Trace", "TraceCode"))
			{
				indexTraceCode = ensemble.dictionary().getEntryIndex("Trace", "TraceCode");
			}

			// format and reading info
			int headerIndex_Point = dict.getEntryIndex(TableName, "PointNumber");
			// -9999 marks an entry missing from the dictionary; later code tests for >= 0.
			int headerIndex_Line = -9999;
			int headerIndex_Index = -9999;
			if (dict.containsEntry(TableName, "LineNumber"))
				headerIndex_Line = dict.getEntryIndex(TableName, "LineNumber");
			if (dict.containsEntry(TableName, "PointIndex"))
				headerIndex_Index = dict.getEntryIndex(TableName, "PointIndex");

			// coordinate info
			int headerIndex_Easting = -9999;
			int headerIndex_Northing = -9999;
			if (dict.containsEntry(TableName, "Easting"))
				headerIndex_Easting = dict.getEntryIndex(TableName, "Easting");
			if (dict.containsEntry(TableName, "Northing"))
				headerIndex_Northing = dict.getEntryIndex(TableName, "Northing");
			// Coordinates are only usable when both Easting and Northing are present.
			boolean coordOkay = headerIndex_Easting >= 0 && headerIndex_Northing >= 0;

			// create a reverse link and cache the ID to the ensemble
			int headerIndex_ID = dict.addEntry(TableName, ColumnNameID, DataType.Int);
			// Both ID entries are added before the link loop below, so the table's own ID entry is
			// among the entries that loop walks.
			int headerIndex_TraceID = dict.addEntry("Trace", ColumnNameID, DataType.Int); // link the trace to the entry

			// links
			if (m_columnIndex.length < dict.size())
			{
				m_columnIndex = new int[dict.size() + 10];
				m_headerIndex = new int[dict.size() + 10];
				m_dataType = new DataType[dict.size() + 10];
				m_checkForConflict = new boolean[dict.size() + 10];
			}
			int numConnections = 0;
			// Each dictionary entry for this table becomes a link: on a new row its header value
			// is copied into the matching table column, which column_append supplies.
			for (int n = 0; n < dict.size(); n++)
			{
				EnsembleHeaderDictionary.Entry entry = dict.getEntry(n);
				boolean ignoreConflicts = entry.Column.equalsIgnoreCase(ColumnNameID) 
									   || entry.Column.equalsIgnoreCase("LineNumber")
									   || entry.Column.equalsIgnoreCase("PointNumber") 
									   || entry.Column.equalsIgnoreCase("PointIndex");
				if (entry.Table.equalsIgnoreCase(TableName))
				{
					m_headerIndex[numConnections] = entry.Index;
					m_dataType[numConnections] = entry.PreferredType;
					m_columnIndex[numConnections] = Table.column_append(entry.Column, entry.PreferredType);
					
					// Only Easting and Northing are compared between repeated traces; every other
					// column keeps the value from the trace that created the row.
					boolean check = entry.Column.equalsIgnoreCase("Easting") || entry.Column.equalsIgnoreCase("Northing");
					m_checkForConflict[numConnections] = check && !ignoreConflicts;
					
					numConnections++;
				}
			}

			// loop through each trace and determine which points it should attach to
			int line = DefaultLineNumber;
			int index = DefaultPointIndex;
			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				// obtain the point number and line
				Column_Abstract header = ensemble.trace(n).header();
				int point = header.getInt(headerIndex_Point);
				if (headerIndex_Line >= 0)
					line = header.getInt(headerIndex_Line);
				if (ForceLineToBeDefault) line = DefaultLineNumber;
								
				// no index, check for coordinate
				if (coordOkay && headerIndex_Index < 0)
				{
					double x = header.getDouble(headerIndex_Easting);
					double y = header.getDouble(headerIndex_Northing);
					
					if (m_mapLP.containsKey(line, point))
					{
						ArrayList<NewIndexEntry> list = m_mapLP.get(line, point);
						
						// look for matches
						boolean sameCoordsFound = false;
						int maxIndex = 1;
						for (NewIndexEntry e: list)
						{
							// Example: a listed entry at (100, 200) with index 1; a trace at
							// (100.5, 201) has distance 1.5 and takes index 1, while one at (105,
							// 200) has distance 5 and does not match it.
							double dist = Math.abs(x-e.X) + Math.abs(y-e.Y);
							if (dist < 2)
							{
								sameCoordsFound = true;
								index = e.Index;
							}
							else maxIndex = Math.max(maxIndex, e.Index);
							
						}
						
						// new entry
						if (!sameCoordsFound)
						{	
							// maxIndex starts at 1 and only counts entries that did not match, so
							// in the example above the trace at (105, 200) gets index 2.
							index = maxIndex + 1;
							list.add(new NewIndexEntry(line, point, index, x, y));
						}
					}
					else // new entry
					{
						// The first trace seen at a line and point always gets index 1.
						index = 1;
						ArrayList<NewIndexEntry> list = new ArrayList<NewIndexEntry>();
						list.add(new NewIndexEntry(line, point, index, x, y));
						m_mapLP.put(list, line, point);
					}
				}
				else if (headerIndex_Index >= 0)
				{
					index = header.getInt(headerIndex_Index);
				}

				// trace code
				int traceCode = 1;
				// A missing TraceCode entry counts as 1, so the trace is linked.
				if (indexTraceCode >= 0) traceCode = header.getInt(indexTraceCode);

				// check if this entry has already been entered
				int id = -9999;
				// Traces that fail this test keep id -9999, which is written into their headers
				// below, so they link to no entry.
				if (IgnoreTraceCode || traceCode == 1)
				{
					if (m_mapLPI.containsKey(line, point, index))
					{
						// already exists, add to the fold value
						int row = m_mapLPI.get(line, point, index).intValue();
						// The fold is raised in the table and mirrored in MapFoldLPI so both
						// agree.
						int fold = Table.getInt(row, ColumnIndex_Fold);
						Table.putInt(row, ColumnIndex_Fold, fold + 1);
						MapFoldLPI.put(new Integer(fold + 1), line, point, index);
														
						// look for conflicts in the entry
						id = Table.getInt(row, ColumnIndex_ID);
						// Compares the new trace against the values stored when the row was
						// created; the stored values are never replaced here.
						for (int k = 0; k < numConnections; k++)
						{
							if (!m_checkForConflict[k]) continue;

							if (m_dataType[k] == DataType.Int || m_dataType[k] == DataType.Short)
							{
								int newHeaderValue = header.getInt(m_headerIndex[k]);
								int oldHeaderValue = Table.getInt(row, m_columnIndex[k]);
								if (newHeaderValue != oldHeaderValue)
								{
									// Conflicts past the cap are detected but dropped.
									if (m_totalConflicts < m_maxConflicts)
									{
										if (headerIndexFileID >= 0 && headerIndexIndex >= 0)
										{
											int fileID = header.getInt(headerIndexFileID);
											long indexInFile = header.getLong(headerIndexIndex);
											TableParserConflict tpc = getConflictEntry(id, row, line, point, index);
											String colName = Table.column_name(m_columnIndex[k]);
											if (tpc.addConflict(colName, oldHeaderValue, newHeaderValue, fileID, indexInFile))
												m_totalConflicts++;
										}
									}
								}
							}
							else // double & float
							{
								double newHeaderValue = header.getDouble(m_headerIndex[k]);
								double oldHeaderValue = Table.getDouble(row, m_columnIndex[k]);
								// Example: a stored 1000.2 and a new 1000.6 differ by 0.4 and
								// pass; a new 1001.0 differs by 0.8 and is a conflict. Integer
								// columns take any difference.
								if (Math.abs(oldHeaderValue - newHeaderValue) > 0.5)
								{
									if (m_totalConflicts < m_maxConflicts)
									{
										if (headerIndexFileID >= 0 && headerIndexIndex >= 0)
										{
											int fileID = header.getInt(headerIndexFileID);
											long indexInFile = header.getLong(headerIndexIndex);
											TableParserConflict tpc = getConflictEntry(id, row, line, point, index);
											String colName = Table.column_name(m_columnIndex[k]);
											if (tpc.addConflict(colName, oldHeaderValue, newHeaderValue, fileID, indexInFile))
												m_totalConflicts++;
										}
									}
								}
							}
						}
					}
					else // does not exist, add to the table
					{
						// The new entry takes the current NextID, which is incremented once the
						// row is filled.
						id = NextID;

						// if a special mapper is required for this ensemble
						if (CreateLPIMapper)
						{
							// Mapper is created once, so its UseLineNumber and UsePointIndex flags
							// come from the ensemble in which the first new entry appears.
							if (Mapper == null)
							{
								Mapper = new LPIMapper();
								Mapper.UseLineNumber = headerIndex_Line >= 0;
								Mapper.UsePointIndex = headerIndex_Index >= 0;
							}
							Mapper.add(id, line, point, index);
						}

						// update the table
						int row = Table.row_increment(); // pointer to the current row
						// A new row starts with a fold of 1, counting this trace.
						Table.putInt(row, ColumnIndex_Fold, 1);
						MapFoldLPI.put(new Integer(1), line, point, index);
						// Copies every linked header value of this table into the new row,
						// including the columns that are not checked for conflicts.
						for (int k = 0; k < numConnections; k++)
						{
							if (m_dataType[k] == DataType.Int || m_dataType[k] == DataType.Short)
							{
								int v = header.getInt(m_headerIndex[k]);
								Table.putInt(row, m_columnIndex[k], v);
							}
							else
							{
								double v = header.getDouble(m_headerIndex[k]);
								Table.putDouble(row, m_columnIndex[k], v);
							}
						}
						// Written after the copy loop, so these values are the ones that stay even
						// if the loop wrote into the same columns.
						Table.putInt(row, ColumnIndex_ID, id); // doubling on keeping the ID here
						Table.putInt(row, ColumnIndex_Line, line);
						Table.putInt(row, ColumnIndex_Point, point);
						Table.putInt(row, ColumnIndex_Index, index);
						m_mapLPI.put(new Integer(row), line, point, index);

						// update next ID
						NextID++;
					}
				}

				// update the header to know the link
				header.putInt(headerIndex_TraceID, id);
				// Both header entries get the same value, -9999 when the trace was skipped.
				header.putInt(headerIndex_ID, id);
			}
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}

	// special handling marine data
	public void handleMarineEnsemble(Ensemble ensemble)
	{
		// Ignores any line or point in the header and derives them by rounding the coordinates
		// onto a square grid of RecBinSize spacing; the index is always 1. It returns without
		// changes if Easting or Northing is missing.
		try
		{
			// import dictionary
			EnsembleHeaderDictionary dict = ensemble.dictionary();

			// trace code
			int indexTraceCode = -9999;
			if (ensemble.dictionary().containsEntry("Trace", "TraceCode"))
			{
				indexTraceCode = ensemble.dictionary().getEntryIndex("Trace", "TraceCode");
			}

			// coordinate info
			int headerIndex_Easting = -9999;
			int headerIndex_Northing = -9999;
			if (dict.containsEntry(TableName, "Easting"))
				headerIndex_Easting = dict.getEntryIndex(TableName, "Easting");
			if (dict.containsEntry(TableName, "Northing"))
				headerIndex_Northing = dict.getEntryIndex(TableName, "Northing");
			boolean coordOkay = headerIndex_Easting >= 0 && headerIndex_Northing >= 0;
			if (!coordOkay) return;

			// special marine data indices
			int headerIndex_WaterDepth = -9999;
			int headerIndex_PointDepth = -9999;
			if (dict.containsEntry(TableName, "WaterDepth"))
				headerIndex_WaterDepth = dict.getEntryIndex(TableName, "WaterDepth");
			if (dict.containsEntry(TableName, "PointDepth"))
				headerIndex_PointDepth = dict.getEntryIndex(TableName, "PointDepth");

			// water depth and point depth
			boolean importWaterDepth = headerIndex_WaterDepth >= 0;
			boolean importPointDepth = headerIndex_PointDepth >= 0;
			int columnIndex_WaterDepth = -9999;
			int columnIndex_PointDepth = -9999;
			// The depth columns are appended only when the header carries them, and their -9999
			// indices are never used otherwise.
			if (importWaterDepth) columnIndex_WaterDepth = Table.column_append("WaterDepth", DataType.Double);
			if (importPointDepth) columnIndex_PointDepth = Table.column_append("PointDepth", DataType.Double);

			// create a reverse link and cache the ID to the ensemble
			int headerIndex_ID = dict.addEntry(TableName, ColumnNameID, DataType.Int);
			int headerIndex_TraceID = dict.addEntry("Trace", ColumnNameID, DataType.Int); // link the trace to the entry

			// loop through each trace and determine which points it should attach to
			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				// header access
				Column_Abstract header = ensemble.trace(n).header();

				// get the coordinates
				double x = header.getDouble(headerIndex_Easting);
				double y = header.getDouble(headerIndex_Northing);

				// compute the LP coordinates
				int line = (int)(0.5 + y / RecBinSize);
				int point = (int)(0.5 + x / RecBinSize);
				int index = 1;

				// snap the coordinates to the canned bin
				x = point * RecBinSize;
				// The header coordinates are overwritten with the grid node, so in the example the
				// trace now carries (1025, 1000).
				y = line * RecBinSize;
				header.putDouble(headerIndex_Easting, x);
				header.putDouble(headerIndex_Northing, y);

				// trace code
				int traceCode = 1;
				if (indexTraceCode >= 0) traceCode = header.getInt(indexTraceCode);

				// check if this entry has already been entered
				int id = -9999;
				if (IgnoreTraceCode || traceCode == 1)
				{
					if (m_mapLPI.containsKey(line, point, index))
					{
						// already exists, add to the fold value
						int row = m_mapLPI.get(line, point, index).intValue();
						// Depths are kept as running averages over the fold, so the old average is
						// weighted by the fold before the new value is added.
						int fold = Table.getInt(row, ColumnIndex_Fold);

						// update water depth
						if (importWaterDepth)
						{
							// Example: fold 2 with an average of 10 and a new depth of 16 gives
							// (20 + 16) / 3 = 12.
							double watersum = Table.getDouble(row, columnIndex_WaterDepth) * fold;
							watersum += header.getDouble(headerIndex_WaterDepth);
							watersum /= fold + 1;
							Table.putDouble(row, columnIndex_WaterDepth, watersum);
						}

						// update point depth
						if (importPointDepth)
						{
							double depthsum = Table.getDouble(row, columnIndex_PointDepth) * fold;
							depthsum += header.getDouble(headerIndex_PointDepth);
							depthsum /= fold + 1;
							Table.putDouble(row, columnIndex_PointDepth, depthsum);
						}

						Table.putInt(row, ColumnIndex_Fold, fold + 1);
						id = Table.getInt(row, ColumnIndex_ID);
					}
					else // does not exist, add to the table
					{
						id = NextID;

						// update the table
						int row = Table.row_increment(); // pointer to the current row
						Table.putInt(row, ColumnIndex_Fold, 1);
						Table.putInt(row, ColumnIndex_ID, id); // doubling on keeping the ID here
						Table.putInt(row, ColumnIndex_Line, line);
						Table.putInt(row, ColumnIndex_Point, point);
						Table.putInt(row, ColumnIndex_Index, index);
						// The snapped grid coordinates are stored, not the trace's original ones.
						Table.putDouble(row, ColumnIndex_X, x);
						Table.putDouble(row, ColumnIndex_Y, y);
						if (importWaterDepth) Table.putDouble(row, columnIndex_WaterDepth, header.getDouble(headerIndex_WaterDepth));
						if (importPointDepth) Table.putDouble(row, columnIndex_PointDepth, header.getDouble(headerIndex_PointDepth));
						m_mapLPI.put(new Integer(row), line, point, index);

						// update next ID
						NextID++;
					}
				}

				// update the header to know the link
				header.putInt(headerIndex_TraceID, id);
				// Each trace gets its entry ID, or -9999, in both the table's and the trace's ID
				// header entries.
				header.putInt(headerIndex_ID, id);
			}
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
}
