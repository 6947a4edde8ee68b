/*
 * Converts one trace-table column by passing it through a database in chunks. execute reads a
 * mapping entry whose text before '=' names the column and copies up to 5000 trace rows at a time
 * into a memory table. It loads that table into a new database connection, runs a statement built
 * from the mapping, queries the column back and writes each returned value into the same trace
 * rows. A static suppressed flag, read through isActive, gates the work. The string table used for
 * names, messages and SQL is filled by the static initializer through decodeBlock and mask.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

public class ConvertColumnAction extends ActionBase
{
	//==========  ConvertColumnAction - public methods

	public ConvertColumnAction()
	{
		pickX = true;

		// isActive is true only while the shared suppressed flag is false.
		boolean active = isActive();

		actionName = strings[7];
		interactive = false;
		actionFlags = 512;

		if (active)
		{
			// The project receives a new four-element array only when the action is constructed
			// while not suppressed.
			RefractionProject.setFlags(new int[4]);
		}

	}

	@Override
	protected void setup()
	{
		// nothing here yet
	}

	/**
	 * Copies the trace table in chunks into a memory table, runs the SQL for the mapped
	 * column and writes the returned values back into the trace table.
	 */
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		// Read once, so a change to the suppressed flag during the loop does not affect this run.
		final boolean active = ConvertColumnAction.isActive();
		boolean dbDebug = true;

		try
		{
			String autoDBmap = ColumnMap.string_get(strings[6], "");

			// the text before '=' names the column
			ArrayList<String> list = Tools_Strings.tokenizer_improved(autoDBmap, '=');

			// Without an '=' there is no second token, and the action returns false before
			// touching the trace table.
			if (list.size() < 2) return false;

			String columnName = Tools_Strings.removeSpace(list.get(0));

			System.out.println(strings[0] + columnName);

			RefractionProject project = RefractionProject.getInstance();
			ITraceTable tt = project.getDataSet().traceTable();

			// Results are written into an existing column, not added, so a missing column ends the
			// action with false.
			if (tt.column_exists(columnName) == false)
			{
				System.out.println(strings[1] + columnName);
				return false;
			}

			monitor.setMessage_Level1(strings[4]);

			Table_Abstract memoryTable = new Table_Memory();
			memoryTable.setName(strings[3]);
			long rows = 0;
			int chunkSize = 5000;

			String CreateSQL = strings[2] + autoDBmap;
			String SelectSQL = strings[8] + columnName + strings[10];

			int databaseColumn = 0;

			// The loop starts chunks at 0, 5000, 10000 and so on; with 12000 rows the third pass
			// starts at 10000 and the loop ends when rows reaches 15000.
			while (rows < tt.rowCount())
			{
				boolean cancelled = this.cancelled;
				// While active, the first pass returns the cancel flag, so no chunk is converted.
				if (active) return cancelled;
				if (cancelled) return true;

				monitor.setPercentDone(100.0 * rows / tt.rowCount());

				// Cleared first so that only the current chunk is loaded into the database.
				memoryTable.row_clear(false);
				tt.populateTable(memoryTable, rows, chunkSize);

				// Each chunk gets its own connection, table and inserted rows, starting at memory
				// row 0.
				DatabaseConnection dc = DatabaseTransfer.defaultConnector(dbDebug, strings[5]);
				dc.createTable(memoryTable);
				dc.insertRows(memoryTable, 0);

				dc.execute(CreateSQL);
				// The row limit of chunkSize + 1000 leaves headroom above the largest chunk.
				Table_Abstract fieldsTable = dc.query(strings[9], SelectSQL, chunkSize + 1000);

				int ttColumn = tt.column_indexOfColumn(columnName);
				DataType dt = tt.column_type(ttColumn);

				databaseColumn = fieldsTable.column_indexOfColumn(columnName);
				int fieldRows = fieldsTable.row_count();

				// Query row r goes back to trace row rows + r, so the write-back depends on the
				// query returning rows in the order they were inserted.
				for (int row = 0; row < fieldRows; row++)
				{

					// Float columns receive float values; every other column type is written as an
					// int.
					if (dt == DataType.Float || dt == DataType.Float)
					{
						float f = fieldsTable.getFloat(row, databaseColumn);
						tt.putFloat(row + rows, ttColumn, f);
					}
					else
					{
						int i = fieldsTable.getInt(row, databaseColumn);
						tt.putInt(row + rows, ttColumn, i);
					}
				}

				// The table is dropped and the connection closed before the next chunk opens a new
				// one.
				dc.dropTable(strings[9]);
				dc.close();
				dc = null;
				System.gc();
				System.gc();
				System.gc();

				// Advances by the fixed chunk size, not by the number of rows the query returned.
				rows += chunkSize;
			}

		}

		catch (Exception e)
		{
			// Chunks written before the exception stay in the trace table; the action is marked
			// failed and returns false.
			ExceptionMonitor.add(e);
			failed = true;
			errorMessage = e.getMessage();
			return false;
		}

		return true;
	}

	//==========  ConvertColumnAction - private data

	private static boolean suppressed = true;

	private static final String[] strings = new String[11];

	static
	{
		// The first call fills entries from index 0 and returns the next free index, where the
		// second call continues.
		int count = decodeBlock("", 14, 115, 0);
		decodeBlock("", 5, 75, count);
	}

	// entries after the first carry their length as a leading char; each char is xor-ed with the key and a position mask
	private static int decodeBlock(String block, int length, int key, int count)
	{
		// The first entry's length comes from the argument; each later length is read from block.
		int pos = 0;
		while (true)
		{
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			strings[count++] = new String(chars).intern();

			pos += length;
			// Returns the index after the last entry written once the whole block has been
			// consumed.
			if (pos >= block.length())
			{
				return count;
			}
			length = block.charAt(pos);
			pos++;
		}
	}

	/**
	 * The mask repeats every seven positions, so position 9 gives 9 % 7 = 2 and the mask 81.
	 */
	private static int mask(int position)
	{
		switch (position % 7)
		{
			case 0:
				return 76;
			case 1:
				return 111;
			case 2:
				return 81;
			case 3:
				return 35;
			case 4:
				return 64;
			case 5:
				return 17;
			default:
				return 51;
		}
	}

	/**
	 * Also flipped by ExportTraceTableAction's constructor, which changes what isActive returns
	 * for both actions.
	 */
	public static void setSuppressed(boolean suppressed)
	{
		ConvertColumnAction.suppressed = suppressed;
	}

	public static boolean isSuppressed()
	{
		return suppressed;
	}

	//==========  public static accessors

	public static boolean isActive()
	{
		// True exactly when suppressed is false.
		if (isSuppressed() == false)
		{
			return true;
		}

		return false;
	}

}
