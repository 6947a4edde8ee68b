/*
 * Holds a list of fixed-width field definitions and exposes them as the rows of an editable Swing
 * table model. Each definition names a 1-based, inclusive character range of a text line and a
 * data type. Preset methods rebuild the list for fixed layouts, and defShotMap/defRecMap then
 * adjust export settings on matching definitions. To import, prepTable must run first so each
 * definition gets its ColumnIndex in the target table; addRow then slices each line and stores the
 * fields in a new row. Definitions are saved to and read from XML, and grid edits are broadcast
 * through the listener.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AsciiImportData extends AbstractTableModel
{
	////////////////////
	//// inner class column
	public static class Column
	{
		/**
		 * One field definition. Name is matched case-insensitively by hasColumn, setDef and
		 * prepColumnIndices; the default "ERROR" is only replaced by add, readFromNode or a grid
		 * edit.
		 */
		public String Name = "ERROR";
		public DataType Type = DataType.Int;
		/**
		 * FirstColumn and LastColumn are 1-based inclusive character positions; addRow subtracts
		 * one from each. The default -1 makes prepTable reject a blank definition until both are
		 * set above zero.
		 */
		public int FirstColumn = -1;
		public int LastColumn = -1;
		public boolean WriteToHeader = true;
		public DataType ExportType = DataType.Int;
		/**
		 * Offset, ExportType and the two scalar flags are only stored, serialized and set by the
		 * presets here; WriteToHeader also decides whether prepColumnIndices looks the column up.
		 */
		public int Offset = 100;
		public boolean ApplyCoordScalar = false;
		public boolean ApplyElevScalar = false;

		/**
		 * Target column in the Table_Abstract that addRow writes through, so prepTable or
		 * prepColumnIndices must set it before any rows are added.
		 */
		public int ColumnIndex = -9999;
	}

	////////////////////
	//// members
	protected ArrayList<Column> m_columns = new ArrayList<Column>();
	/**
	 * Returns the live list, so callers that change it bypass emitChange and the selection
	 * clamping done by add and remove.
	 */
	public ArrayList<Column> columns()
	{
		return m_columns;
	}

	public boolean hasColumn(String col)
	{
		try
		{
			// Case-insensitive comparison against each name; a null argument throws inside the
			// try, is logged, and yields false.
			for (Column c : m_columns)
			{
				if (col.equalsIgnoreCase(c.Name))
				{
					return true;
				}
			}

			return false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	/**
	 * Row selected in the grid, -1 when the list is empty; add selects the new last row and remove
	 * clamps it into range.
	 */
	public int SelectedColumnIndex = -1;

	/**
	 * Switches the grid between four columns (Column, Type, From, To) and three (Column, From,
	 * To); getValueAt, setValueAt and getColumnName must keep the same mapping.
	 */
	public boolean UseDataType = true;

	/**
	 * Notified by setValueAt after each accepted cell edit.
	 */
	protected GenericObjectListener m_listener = new GenericObjectListener();

	public GenericObjectListener listener()
	{
		return m_listener;
	}

	////////////////////
	//// column indices prep
	public void prepColumnIndices(Table_Abstract table)
	{
		try
		{
			for (Column col : m_columns)
			{
				// Reset first so columns that are skipped or missing from the table keep the -999
				// marker instead of a stale index from an earlier table.
				col.ColumnIndex = -999;

				// Only definitions flagged WriteToHeader whose name already exists in the table
				// get a real index; this maps onto an existing table rather than creating columns
				// as prepTable does.
				if (col.WriteToHeader && table.column_exists(col.Name))
				{
					col.ColumnIndex = table.column_indexOfColumn(col.Name);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// add
	public void add(DataType type, String col, int firstCol, int lastCol, boolean writeToHeader, boolean applyElevScalar, boolean applyCoordScalar, int offset, DataType exportType)
	{
		try
		{
			// Appends without checking for a duplicate name, and without emitChange or a change of
			// selection.
			Column c = new Column();

			c.Name = col;
			c.Type = type;
			c.FirstColumn = firstCol;
			c.LastColumn = lastCol;

			c.WriteToHeader = writeToHeader;
			c.ApplyCoordScalar = applyCoordScalar;
			c.ApplyElevScalar = applyElevScalar;
			c.Offset = offset;
			c.ExportType = exportType;

			m_columns.add(c);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// set def
	protected void setDef(String name, boolean writeToHeader, boolean applyElevScalar, boolean applyCoordScalar, int offset, DataType exportType)
	{
		try
		{
			// Updates only export settings on an existing definition; position and import type are
			// left alone.
			for (Column col : m_columns)
			{
				if (col.Name.equalsIgnoreCase(name))
				{
					col.WriteToHeader = writeToHeader;
					col.ApplyCoordScalar = applyCoordScalar;
					col.ApplyElevScalar = applyElevScalar;
					col.Offset = offset;
					col.ExportType = exportType;

					// Stops at the first case-insensitive match, so with duplicate names only the
					// earlier one is changed; an unknown name is ignored.
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// def shot map export
	public void defShotMap()
	{
		try
		{
			// Each row gives name, WriteToHeader, ApplyElevScalar, ApplyCoordScalar, Offset and
			// ExportType, in setDef's order. Names absent from the current list, such as Uphole
			// after a receiver pattern, are skipped silently.
			setDef("Easting"    ,  true ,  false  ,  true   ,   73  ,   DataType.Int    );
			setDef("Northing"   ,  true ,  false  ,  true   ,   77  ,   DataType.Int    );
			setDef("Uphole"     ,  true ,  false  ,  false  ,   95  ,   DataType.Short  );
			setDef("Static"     ,  true ,  false  ,  false  ,   99  ,   DataType.Short  );
			setDef("Elevation"  ,  true ,  true   ,  false  ,   45  ,   DataType.Int    );
			setDef("Depth"      ,  true ,  true   ,  false  ,   49  ,   DataType.Int    );
			setDef("WaterDepth" ,  true ,  true   ,  false  ,   61  ,   DataType.Int    );

			setDef("LineNumber"  ,  true ,  false  ,  false  ,   181  ,   DataType.Int );
			setDef("PointNumber" ,  true ,  false  ,  false  ,   185  ,   DataType.Int );
			setDef("PointIndex"  ,  true ,  false  ,  false  ,   189  ,   DataType.Int );
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// def rec map export
	public void defRecMap()
	{
		try
		{
			// Same column order as defShotMap; Depth and Uphole are not listed, so any such
			// definitions keep their earlier settings.
			setDef("Easting"    ,  true ,  false  ,  true   ,   81  ,   DataType.Int    );
			setDef("Northing"   ,  true ,  false  ,  true   ,   85  ,   DataType.Int    );
			setDef("Static"     ,  true ,  false  ,  false  ,   101  ,   DataType.Short  );
			setDef("Elevation"  ,  true ,  true   ,  false  ,   41  ,   DataType.Int    );
			setDef("WaterDepth" ,  true ,  true   ,  false  ,   65  ,   DataType.Int    );

			setDef("LineNumber"  ,  true ,  false  ,  false  ,   193  ,   DataType.Int );
			setDef("PointNumber" ,  true ,  false  ,  false  ,   197  ,   DataType.Int );
			setDef("PointIndex"  ,  true ,  false  ,  false  ,   201  ,   DataType.Int );
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// add
	public void add(DataType type, String col, int firstCol, int lastCol)
	{
		// Short form used by the presets: the export fields keep the Column defaults
		// (WriteToHeader true, Offset 100, ExportType Int, no scalars).
		try
		{
			Column c = new Column();

			c.Name = col;
			c.Type = type;
			c.FirstColumn = firstCol;
			c.LastColumn = lastCol;

			m_columns.add(c);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create pattern_shot
	public void createPattern_Shot()
	{
		try
		{
			// clear resets the selection to -1, and the adds below do not select anything.
			clear();

			// Ranges are 1-based inclusive, so FFID at 2..7 reads six characters, string indexes 1
			// to 6.
			add(DataType.Int, "FFID", 2, 7);
			add(DataType.Int, "ShotPeg", 9, 13);
			add(DataType.Double, "SkidI", 15, 23);
			add(DataType.Double, "SkidC", 25, 32);
			add(DataType.Double, "Depth", 34, 38);
			add(DataType.Double, "RLSW", 40, 45);
			add(DataType.Int, "Ch1", 47, 50);
			add(DataType.Int, "Ch2", 52, 55);
			add(DataType.Int, "Ch3", 57, 60);
			add(DataType.Int, "Ch4", 62, 65);
			add(DataType.Int, "Peg1", 67, 71);
			add(DataType.Int, "Peg2", 73, 77);
			add(DataType.Int, "Peg3", 79, 83);
			add(DataType.Int, "Peg4", 85, 92);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create pattern_rec
	public void createPattern_Rec()
	{
		try
		{
			clear();

			add(DataType.Int, "Peg", 2, 7);
			add(DataType.Double, "Distance", 9, 14);
			add(DataType.Double, "Elevation", 16, 21);
			add(DataType.Double, "Easting", 23, 31);
			add(DataType.Double, "Northing", 33, 41);
			add(DataType.Double, "Increment", 43, 48);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create def sps ver21
	public void createDefSPS_Ver21()
	{
		try
		{
			clear();

			// Each preset covers character positions 1 to 80 in order; the SPS and XPS variants
			// differ only in the widths of the line, point, FFID and channel fields.
			add(DataType.Double, "RecordID", 1, 1);
			add(DataType.Int, "LineNumber", 2, 11);
			add(DataType.Int, "PointNumber", 12, 21);
			add(DataType.Int, "PointIndex", 24, 24);
			add(DataType.Int, "PointCode", 25, 26);
			add(DataType.Double, "Static", 27, 30);
			add(DataType.Double, "Depth", 31, 34);
			add(DataType.Double, "Datum", 35, 38);
			add(DataType.Double, "Uphole", 39, 40);
			add(DataType.Double, "WaterDepth", 41, 46);
			add(DataType.Double, "Easting", 47, 55);
			add(DataType.Double, "Northing", 56, 65);
			add(DataType.Double, "Elevation", 66, 71);
			add(DataType.Double, "DayOfYear", 72, 74);
			add(DataType.Double, "Time", 75, 80);

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create def sps ver0
	public void createDefSPS_Ver0()
	{
		try
		{
			clear();

			add(DataType.Double, "RecordID", 1, 1);
			add(DataType.Int, "LineNumber", 2, 17);
			add(DataType.Int, "PointNumber", 18, 25);
			add(DataType.Int, "PointIndex", 26, 26);
			add(DataType.Int, "PointCode", 27, 28);
			add(DataType.Double, "Static", 29, 32);
			add(DataType.Double, "Depth", 33, 36);
			add(DataType.Double, "SeismicDatum", 37, 40);
			add(DataType.Double, "Uphole", 41, 42);
			add(DataType.Double, "WaterDepth", 43, 46);
			add(DataType.Double, "Easting", 47, 55);
			add(DataType.Double, "Northing", 56, 65);
			add(DataType.Double, "Elevation", 66, 71);
			add(DataType.Double, "DayOfYear", 72, 74);
			add(DataType.Double, "Time", 75, 80);

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create def xps ver0
	public void createDefXPS_Ver0()
	{
		try
		{
			clear();

			// Field order follows the RecordID in position 1; gaps such as the unnamed characters
			// in other presets are simply not read.
			add(DataType.Double, "RecordID", 1, 1);
			add(DataType.Double, "FieldTapeNumber", 2, 7);
			add(DataType.Int, "FFID", 8, 11);
			add(DataType.Int, "FFIDIncrement", 12, 12);
			add(DataType.Double, "InstrumentCode", 13, 13);
			add(DataType.Int, "ShotLineNumber", 14, 29);
			add(DataType.Int, "ShotPointNumber", 30, 37);
			add(DataType.Int, "ShotPointIndex", 38, 38);
			add(DataType.Int, "FromChannel", 39, 42);
			add(DataType.Int, "ToChannel", 43, 46);
			add(DataType.Int, "ChannelIncrement", 47, 47);
			add(DataType.Int, "ReceiverLineNumber", 48, 63);
			add(DataType.Int, "FromReceiverPointNumber", 64, 71);
			add(DataType.Int, "ToReceiverPointNumber", 72, 79);
			add(DataType.Int, "ReceiverPointIndex", 80, 80);

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// create def xps ver21
	public void createDefXPS_Ver21()
	{
		try
		{
			clear();

			add(DataType.Double, "RecordID", 1, 1);
			add(DataType.Double, "FieldTapeNumber", 2, 7);
			add(DataType.Int, "FFID", 8, 15);
			add(DataType.Int, "FFIDIncrement", 16, 16);
			add(DataType.Double, "InstrumentCode", 17, 17);
			add(DataType.Int, "ShotLineNumber", 18, 27);
			add(DataType.Int, "ShotPointNumber", 28, 37);
			add(DataType.Int, "ShotPointIndex", 38, 38);
			add(DataType.Int, "FromChannel", 39, 43);
			add(DataType.Int, "ToChannel", 44, 48);
			add(DataType.Int, "ChannelIncrement", 49, 49);
			add(DataType.Int, "ReceiverLineNumber", 50, 59);
			add(DataType.Int, "FromReceiverPointNumber", 60, 69);
			add(DataType.Int, "ToReceiverPointNumber", 70, 79);
			add(DataType.Int, "ReceiverPointIndex", 80, 80);

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// emit change
	public void emitChange()
	{
	}

	////////////////////
	//// remove
	public void remove(int row)
	{
		try
		{
			// An out-of-range row is ignored, leaving the list and selection unchanged.
			if (row < 0 || row >= m_columns.size())
			{
				return;
			}

			m_columns.remove(row);

			// Clamps the selection into the shrunk list: with three rows and row 2 selected,
			// removing row 2 leaves two rows and min(2, 1) selects row 1; a selection of -1
			// becomes 0.
			if (m_columns.size() >= 1)
			{
				SelectedColumnIndex = Math.max(SelectedColumnIndex, 0);
				SelectedColumnIndex = Math.min(SelectedColumnIndex, m_columns.size() - 1);
			}
			else
			{
				SelectedColumnIndex = -1;
			}

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// set columns
	public void setColumns(int row, int firstColumn, int lastColumn)
	{
		try
		{
			// Out-of-range rows are ignored; the positions are stored as given, without the
			// at-least-1 clamp setValueAt applies.
			if (row < 0 || row >= m_columns.size())
			{
				return;
			}

			m_columns.get(row).FirstColumn = firstColumn;
			m_columns.get(row).LastColumn = lastColumn;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// add
	public void add()
	{
		try
		{
			// The new definition keeps the Column defaults, so prepTable fails until its name and
			// positions are edited.
			m_columns.add(new Column());
			SelectedColumnIndex = m_columns.size() - 1;

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// clear
	protected void clear()
	{
		try
		{
			// Selection goes back to -1 because no rows remain.
			m_columns.clear();

			SelectedColumnIndex = -1;

			emitChange();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// prep table
	public boolean prepTable(Table_Abstract table)
	{
		try
		{
			// The table's columns are dropped before validation, so a false return leaves only the
			// columns appended for definitions before the failing one.
			table.column_removeAll();

			for (Column col : m_columns)
			{
				// Any definition with an empty name or a position of zero or below aborts the
				// whole preparation.
				if (col.Name.isEmpty())
				{
					return false;
				}
				if (col.LastColumn <= 0)
				{
					return false;
				}
				if (col.FirstColumn <= 0)
				{
					return false;
				}

				// column_append's result becomes the index addRow writes through, so table columns
				// follow the list order.
				col.ColumnIndex = table.column_append(col.Name, col.Type);
			}

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return false;
	}

	////////////////////
	//// add row
	public void addRow(Table_Abstract table, String line)
	{
		try
		{
			// -999999 is the value stored for blank, missing or truncated fields.
			addRow(table, line, -999999);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// add row
	public void addRow(Table_Abstract table, String line, int defVal)
	{
		try
		{
			// sanity checks
			if (line.isEmpty())
			{
				return;
			}

			int len = line.length();
			// An empty line returns above before this call, so it adds no row; a null line throws
			// and is logged. Every non-empty line gets a new row, even if no field can be read.
			int row = table.row_increment();

			for (Column col : m_columns)
			{
				// Converts the 1-based inclusive range to string indexes and clips it to the line.
				// Example: a 30-character line with Easting at 47..55 gives c1 = 46 and c2 = 29,
				// so c2 < c1 and defVal is stored.
				int c1 = Math.max(0, col.FirstColumn - 1);
				int c2 = Math.min(len - 1, col.LastColumn - 1);

				// For Peg at 2..7 on a longer line, c1 = 1 and c2 = 6, and substring(1, 7) takes
				// those six characters.
				if (c2 >= c1)
				{
					String sub = line.substring(c1, c2 + 1);

					// A field the helper reports as all spaces stores defVal as an int whatever
					// the column type.
					if (Tools_Strings.isAllSpace(sub))
					{
						table.putInt(row, col.ColumnIndex, defVal);
						continue;
					}
					// The type checks are independent; a type other than Int, Double, Long or Text
					// writes nothing for that field. Each conversion is also passed defVal.
					if (col.Type == DataType.Int)
					{
						table.putInt(row, col.ColumnIndex, Tools_Strings.toInt(sub, defVal));
					}
					if (col.Type == DataType.Double)
					{
						table.putDouble(row, col.ColumnIndex, Tools_Strings.toDouble(sub, defVal));
					}
					if (col.Type == DataType.Long)
					{
						table.putLong(row, col.ColumnIndex, Tools_Strings.toLong(sub, defVal));
					}
					if (col.Type == DataType.Text)
					{
						table.putString(row, col.ColumnIndex, sub);
					}
				}
				else
				{
					// Lines too short to reach the field also store defVal as an int.
					table.putInt(row, col.ColumnIndex, defVal);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// write to node
	public void writeToNode(Element node)
	{
		try
		{
			for (Column col : m_columns)
			{
				// One "Column" child per definition, in list order; types are written by their
				// Description and read back through typeFromDescription.
				Element subNode = node.getOwnerDocument().createElement("Column");
				node.appendChild(subNode);

				subNode.setAttribute("Column", col.Name);
				subNode.setAttribute("Type", col.Type.Description);
				subNode.setAttribute("First", Integer.toString(col.FirstColumn));
				subNode.setAttribute("Last", Integer.toString(col.LastColumn));
				subNode.setAttribute("Offset", Integer.toString(col.Offset));
				subNode.setAttribute("WriteToHeader", Boolean.toString(col.WriteToHeader));
				subNode.setAttribute("ApplyCoordScalar", Boolean.toString(col.ApplyCoordScalar));
				subNode.setAttribute("ApplyElevScalar", Boolean.toString(col.ApplyElevScalar));
				subNode.setAttribute("ExportType", col.ExportType.Description);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// read from node
	public void readFromNode(Element node)
	{
		try
		{
			// Only direct children tagged "Column" are read, and they are appended to the current
			// list, which is not cleared here; read clears it first.
			ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(node, "Column");

			for (Element element : nodes)
			{
				// Elements lacking either the Column or the Type attribute are skipped.
				if (element.hasAttribute("Column") && element.hasAttribute("Type"))
				{
					Column col = new Column();

					col.Name = element.getAttribute("Column");
					// A missing First or Last gives -9999, which prepTable later rejects; a
					// missing Offset gives 0 and missing flags give false.
					col.FirstColumn = Tools_XML.getInt(element, "First", -9999);
					col.LastColumn = Tools_XML.getInt(element, "Last", -9999);
					col.Type = DataType.typeFromDescription(element.getAttribute("Type"));

					col.Offset = Tools_XML.getInt(element, "Offset", 0);
					col.WriteToHeader = Tools_XML.getBoolean(element, "WriteToHeader", false);
					col.ApplyCoordScalar = Tools_XML.getBoolean(element, "ApplyCoordScalar", false);
					col.ApplyElevScalar = Tools_XML.getBoolean(element, "ApplyElevScalar", false);
					col.ExportType = DataType.typeFromDescription(element.getAttribute("ExportType"));

					// Each accepted element adds a definition without emitChange or a change of
					// selection.
					m_columns.add(col);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// save
	public void save(String fileName)
	{
		try
		{
			// The document root is "Columns", which read expects to be the document's first child.
			Document document = Tools_XML.createDocument();
			Element root = document.createElement("Columns");
			document.appendChild(root);

			writeToNode(root);

			Tools_XML.writeDocumentToFile(document, fileName);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// read
	public void read(String fileName)
	{
		try
		{
			// The list is emptied before the existence check, so a missing file leaves no
			// definitions; SelectedColumnIndex is not reset.
			m_columns.clear();

			if (!Tools_FileSystem.exists_file(fileName))
			{
				return;
			}

			Document doc = Tools_XML.readDocument(fileName);

			// If the first child is not an element, the cast throws and is logged with the list
			// still empty.
			Element root = (Element)doc.getFirstChild();
			readFromNode(root);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	////////////////////
	//// table model interface
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Every cell is editable; setValueAt filters the input.
		return true;
	}

	@Override
	public int getRowCount()
	{
		return m_columns.size();
	}

	@Override
	public int getColumnCount()
	{
		// Four grid columns with the type column, three without; getRowCount gives one grid row
		// per definition.
		if (UseDataType)
		{
			return 4;
		}

		return 3;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		try
		{
			if (row < 0 || row >= m_columns.size())
			{
				return "";
			}
			// This bound is 4 in both modes; in three-column mode column 3 falls through to the
			// empty string below.
			if (column < 0 || column >= 4)
			{
				return "";
			}

			Column col = m_columns.get(row);

			// Four-column layout: 0 name, 1 type description, 2 first position, 3 last position.
			if (UseDataType)
			{
				if (column == 0)
				{
					return col.Name;
				}
				if (column == 1)
				{
					return col.Type.Description;
				}
				if (column == 2)
				{
					return Integer.toString(col.FirstColumn);
				}
				if (column == 3)
				{
					return Integer.toString(col.LastColumn);
				}

				return "";
			}

			// Three-column layout: 0 name, 1 first position, 2 last position.
			if (column == 0)
			{
				return col.Name;
			}
			if (column == 1)
			{
				return Integer.toString(col.FirstColumn);
			}
			if (column == 2)
			{
				return Integer.toString(col.LastColumn);
			}

			return "";
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}

		return "";
	}

	////////////////////
	//// setValueAt
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		try
		{
			// Only String values are applied; other values are dropped without notifying the
			// listener.
			if (value == null)
			{
				return;
			}
			if (!(value instanceof String))
			{
				return;
			}

			// An out-of-range row throws here and is caught below, so nothing changes and no
			// broadcast happens.
			Column aColumn = m_columns.get(row);
			String aStr = (String)value;

			if (UseDataType)
			{
				if (col == 0)
				{
					// Names are stripped by the three string helpers and rejected if fewer than
					// two characters remain, leaving the old name.
					aStr = Tools_Strings.removeSpace(aStr);
					aStr = Tools_Strings.removeMostSpecialChars(aStr);
					aStr = Tools_Strings.removeCrap(aStr);

					if (aStr.length() < 2)
					{
						return;
					}

					aColumn.Name = aStr;
				}
				if (col == 1)
				{
					aColumn.Type = DataType.typeFromDescription(aStr);
				}
				if (col == 2)
				{
					// A non-numeric entry throws from parseInt, skipping the broadcast; numbers
					// below 1 are raised to 1, so "0" or "-5" store 1.
					aColumn.FirstColumn = Integer.parseInt(aStr);
					aColumn.FirstColumn = Math.max(aColumn.FirstColumn, 1);
				}
				if (col == 3)
				{
					aColumn.LastColumn = Integer.parseInt(aStr);
					aColumn.LastColumn = Math.max(aColumn.LastColumn, 1);
				}
			}
			else
			{
				if (col == 0)
				{
					aStr = Tools_Strings.removeSpace(aStr);
					aStr = Tools_Strings.removeMostSpecialChars(aStr);
					aStr = Tools_Strings.removeCrap(aStr);

					if (aStr.length() < 2)
					{
						return;
					}

					aColumn.Name = aStr;
				}
				if (col == 1)
				{
					aColumn.FirstColumn = Integer.parseInt(aStr);
					aColumn.FirstColumn = Math.max(aColumn.FirstColumn, 1);
				}
				if (col == 2)
				{
					aColumn.LastColumn = Integer.parseInt(aStr);
					aColumn.LastColumn = Math.max(aColumn.LastColumn, 1);
				}
			}

			// Reached only when the cell value was accepted.
			m_listener.broadcast(this, null);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	////////////////////
	//// get column name
	@Override
	public String getColumnName(int col)
	{
		try
		{
			// Header text must match the layouts in getValueAt and setValueAt; any other index
			// returns "bad column".
			if (UseDataType)
			{
				if (col == 0)
				{
					return "Column";
				}
				if (col == 1)
				{
					return "Type";
				}
				if (col == 2)
				{
					return "From";
				}
				if (col == 3)
				{
					return "To";
				}

				return "bad column";
			}

			if (col == 0)
			{
				return "Column";
			}
			if (col == 1)
			{
				return "From";
			}
			if (col == 2)
			{
				return "To";
			}

			return "bad column";
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}

		return "getColumnName exception";
	}
}
