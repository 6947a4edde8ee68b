/*
 * Indexes a receiver table by line, point and index, so that a trace channel can be mapped through
 * relation rows to the receiver row that recorded it. The constructor checks the required receiver
 * and relation columns and builds the key-to-row hash. It also logs every key collision in an
 * in-memory Duplicates table, naming both source files through the supplied FileID-to-name map.
 * findReceiverRowFromChan then uses the stored relation column positions and that hash. valid() is
 * true only when the constructor gets through all checks and rows; otherwise failureReason() holds
 * a column message, or is empty when an exception was logged.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class GeometryReceiverTableWrapper
{
	protected boolean m_valid = false;
	public boolean valid() {return m_valid;}

	protected String m_failureReason = "";
	protected Table_Abstract m_table;
	protected Table_Abstract m_relationTable;
	protected Table_Abstract m_duplicateTable;

	public String failureReason() { return m_failureReason; }
	public Table_Abstract duplicateTable() { return m_duplicateTable; }

	/**
	 * -9999 marks a column the tables do not have, and findReceiverRowFromChan tests the relation
	 * positions with >= 0.
	 */
	protected int m_index_Line      = -9999;
	protected int m_index_Point     = -9999;
	protected int m_index_Index     = -9999;
	protected int m_index_Line_Rel  = -9999;
	protected int m_index_PointFrom_Rel = -9999;
	protected int m_index_PointTo_Rel   = -9999;
	protected int m_index_Index_Rel = -9999;
	protected int m_index_ChanFrom  = -9999;
	protected int m_index_ChanTo    = -9999;
	protected int m_index_ChanIn    = -9999;

	/**
	 * Maps (line, point, index) to the first receiver row with that key, and a missing part is
	 * stored as 0.
	 */
	protected HashMap_Integers<Integer> m_hashLPI     = new HashMap_Integers<Integer>();
	protected HashMap_Integers<String>  m_fileHash    = null;

	public int findReceiverRowFromChan(ArrayList<Integer> relationRows, int chan)
	{
		try
		{
			// Relation rows are tried in the given order; the first one whose range includes chan
			// and whose increment is at most 1 decides the answer.
			for (Integer row : relationRows)
			{
				int r = row.intValue();

				int fromChan = m_relationTable.getInt(r, m_index_ChanFrom);
				int toChan   = m_relationTable.getInt(r, m_index_ChanTo);
				int inc      = m_relationTable.getInt(r, m_index_ChanIn);
				// 0 matches the constructor's default for a missing line or index, so the keys
				// built here and in the constructor agree.
				int line     = 0;
				int index    = 0;

				if (m_index_Line_Rel >= 0)
				{
					line = m_relationTable.getInt(r, m_index_Line_Rel);
				}
				if (m_index_Index_Rel >= 0)
				{
					index = m_relationTable.getInt(r, m_index_Index_Rel);
				}

				if (chan < fromChan || chan > toChan) continue;

				// Only an increment of 1 or less is handled, with each channel stepping one point,
				// and a row with a larger increment is skipped.
				if (inc > 1) continue;

				int pointNumberFrom = m_relationTable.getInt(r, m_index_PointFrom_Rel);

				// FromChannel 1, FromReceiverPointNumber 1001 and chan 5 give point 1001 + 4 =
				// 1005.
				int point = pointNumberFrom + (chan - fromChan);

				if (m_hashLPI.containsKey(line, point, index))
				{
					return m_hashLPI.get(line, point, index).intValue();
				}
				else
				{
					// Returns -9999 at once without trying later relation rows.
					return -9999;
				}
			}

			return -9999;
		}

		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return -9999;
		}
	}

	public GeometryReceiverTableWrapper(Table_Abstract table, Table_Abstract relationTable, HashMap_Integers<String> fileHash)
	{
		try
		{
			// The caller's tables and file map are held by reference.
			m_fileHash      = fileHash;
			m_table         = table;
			m_relationTable = relationTable;

			m_index_ChanFrom = m_relationTable.column_indexOfColumn("FromChannel");
			m_index_ChanTo   = m_relationTable.column_indexOfColumn("ToChannel");
			m_index_ChanIn   = m_relationTable.column_indexOfColumn("ChannelIncrement");

			// This table is created before the column checks, so duplicateTable() returns a table,
			// possibly empty, even when construction stops at a missing column.
			m_duplicateTable = new Table_Memory();

			m_duplicateTable.setName("Duplicates");

			int indexLine = m_duplicateTable.column_append("LineNumber", DataType.Int);
			int indexPoint= m_duplicateTable.column_append("PointNumber", DataType.Int);
			int indexIndex= m_duplicateTable.column_append("PointIndex", DataType.Int);
			int indexFile1= m_duplicateTable.column_append("File 1", DataType.Text);
			int indexLine1= m_duplicateTable.column_append("Line 1", DataType.Int);
			int indexFile2= m_duplicateTable.column_append("File 2", DataType.Text);
			int indexLine2= m_duplicateTable.column_append("Line 2", DataType.Int);

			if (!m_table.column_exists("PointNumber"))
			{ m_failureReason = "Receiver must have PointNumber field"; return ; }

			if (!m_relationTable.column_exists("ToReceiverPointNumber"))
			{ m_failureReason = "Relation must have ToReceiverPointNumber"; return ; }

			if (!m_relationTable.column_exists("FromReceiverPointNumber"))
			{ m_failureReason = "Relation must have FromReceiverPointNumber"; return ; }

			m_index_Point       = m_table.column_indexOfColumn("PointNumber");
			m_index_PointTo_Rel = m_relationTable.column_indexOfColumn("ToReceiverPointNumber");
			m_index_PointFrom_Rel = m_relationTable.column_indexOfColumn("FromReceiverPointNumber");

			m_index_Index = -9999;
			m_index_Index_Rel = -9999;

			// PointIndex and LineNumber are optional, but a receiver table that has one needs the
			// matching relation column so both sides build the same key.
			if (m_table.column_exists("PointIndex"))
			{
				if (!m_relationTable.column_exists("ReceiverPointIndex"))
				{ m_failureReason = "Receiver has PointIndex, therefore Relation must have ReceiverPointIndex"; return ;}

				m_index_Index     = m_table.column_indexOfColumn("PointIndex");
				m_index_Index_Rel = m_relationTable.column_indexOfColumn("ReceiverPointIndex");
			}

			m_index_Line     = -9999;
			m_index_Line_Rel = -9999;

			if (m_table.column_exists("LineNumber"))
			{
				if (!m_relationTable.column_exists("ReceiverLineNumber"))
				{ m_failureReason = "Receiver has LineNumber, therefore Relation must have ReceiverLineNumber"; return ;}

				m_index_Line = m_table.column_indexOfColumn("LineNumber");
				m_index_Line_Rel = m_relationTable.column_indexOfColumn("ReceiverLineNumber");
			}

			// LineNumberInFile and FileID are read only to describe duplicates.
			int colLineNumber = m_table.column_indexOfColumn("LineNumberInFile");
			int colFileID     = m_table.column_indexOfColumn("FileID");

			for (int row=0; row<m_table.row_count(); row++)
			{
				int line  =0;
				int point = m_table.getInt(row, m_index_Point);
				int index = 0;

				if (m_index_Index >=0)  index = m_table.getInt(row, m_index_Index);
				if (m_index_Line >=0)   line  = m_table.getInt(row, m_index_Line);

				if (m_hashLPI.containsKey(line, point, index))
				{
					int otherRow = m_hashLPI.get(line, point, index).intValue();

					int otherFileID    = m_table.getInt(otherRow, colFileID);
					int otherLineNumber= m_table.getInt(otherRow, colLineNumber);

					String otherFile = m_fileHash.get(otherFileID);

					int fileID    =  m_table.getInt(row, colFileID);
					int LineNumber=  m_table.getInt(row, colLineNumber);

					String file = m_fileHash.get(fileID);

					int dr = m_duplicateTable.row_increment();

					m_duplicateTable.putInt(dr, indexLine, line);
					m_duplicateTable.putInt(dr, indexPoint, point);
					m_duplicateTable.putInt(dr, indexIndex, index);
					m_duplicateTable.putString(dr, indexFile1, file);
					m_duplicateTable.putInt(dr, indexLine1, LineNumber);
					m_duplicateTable.putString(dr, indexFile2, otherFile);
					m_duplicateTable.putInt(dr, indexLine2, otherLineNumber);

					// mark these as duplicates
				}
				else
				{
					// add unique index
					m_hashLPI.put(new Integer(row), line, point, index);
				}
			}

			// This is reached only after every row is indexed, and duplicates alone do not make
			// the wrapper invalid.
			m_valid = true;
		}

		catch (Exception ex) {ExceptionMonitor.add(ex); }
	}
}
