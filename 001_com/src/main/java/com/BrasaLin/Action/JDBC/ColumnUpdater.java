/*
 * Takes a setting whose text is split on '=' and whose left side names a trace-table column, then
 * recomputes that column in batches of 5000 rows through a JDBC source. Each batch is copied into
 * an in-memory table, created and inserted in the source, the prefixed statement is run, and the
 * column is selected back and written into the trace table at the batch offset. Label text comes
 * from decodeBlock at class load, and the static strings array changes how execute and the
 * constructor behave.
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
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.RefractionModel2;

import java.util.ArrayList;

public class ColumnUpdater extends ActionBase {
	/**
	 * Static and shared by every instance; TraceTableExporter's constructor can set it through
	 * setStrings, and each check below branches on whether it is non-null.
	 */
	private static String[] strings = null;
	private static final String[] labels;

	static {
		String[] decoded = new String[12];
		// The first call returns the next free slot, so the second block's chunks are appended
		// after the first block's in the same twelve-slot array.
		int count = decodeBlock("", 16, 78, decoded, 0);
		decodeBlock("", 28, 90, decoded, count);
		labels = decoded;
	}

	// Each block is a run of XOR-masked chunks; every chunk after the first is preceded by its length.
	private static int decodeBlock(String block, int firstLength, int seed, String[] target, int index) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// The mask is seed XOR keyAt(n % 7), so it repeats every seven characters; with
				// seed 78 at n = 2 the mask is 78 ^ 111 = 33.
				chars[n] = (char) (chars[n] ^ (seed ^ keyAt(n % 7)));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= block.length()) {
				return index;
			}
			// Every chunk after the first is preceded by one character that holds that chunk's
			// length.
			length = block.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		// Positions 0 to 5 have their own key, and position 6 falls to the default.
		switch (position) {
			case 0:
				return 40;
			case 1:
				return 52;
			case 2:
				return 111;
			case 3:
				return 125;
			case 4:
				return 6;
			case 5:
				return 101;
			default:
				return 25;
		}
	}

	public ColumnUpdater() {
		super();
		String[] strings = ColumnUpdater.getStrings();
		runnable  = true;
		title  = labels[10];
		options  = 512;
		interactive  = false;
		if (strings != null) {
			RefractionModel2.setFlags(new int[2]);
		}
		
	}

	@Override
	protected void prepare() {
		// DO NOTHING
	}
	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		String[] strings = ColumnUpdater.getStrings();
		try {
			String jdbcSql = SettingStore.string_get(labels[8], "");
			ArrayList<String> stringList = Tools_Strings.tokenizer_improved(jdbcSql, '=');
			// With fewer than two '=' tokens no target column can be named, so the action stops
			// without changing anything.
			if (stringList.size() < 2) {
				return false;
			}
			String traceTableColumn = Tools_Strings.removeSpace(stringList.get(0));
			System.out.println(labels[2] + traceTableColumn);
			RefractionModel2 model = RefractionModel2.getInstance();
			ITraceTable traceTable = model.getTraceData().traceTable();
			if (!traceTable.column_exists(traceTableColumn)) {
				System.out.println(labels[1] + traceTableColumn);
				return false;
			}

			progressMonitor.setMessage_Level1(labels[0]);
			Table_Abstract subTable = new Table_Memory();
			subTable.setName(labels[11]);
			long fileRow = 0;
			// This is also the row step, so each pass handles rows fileRow to fileRow + 4999, and
			// the last pass may be shorter.
			int bathcSize = 5000;
			jdbcSql = labels[6] + jdbcSql;
			String fileWhere = labels[9] + traceTableColumn + labels[4]; 
			while (fileRow < traceTable.rowCount()) {
				if (strings != null) {
					return cancelled;
				}
				if (cancelled) {
					return true;
				}
				// For example, fileRow 10000 of 25000 rows gives 40.0 percent.
				progressMonitor.setPercentDone((double)fileRow * 100 / traceTable.rowCount());
				subTable.row_clear(false);
				traceTable.populateTable(subTable, fileRow, bathcSize);
				// A new connection is opened for each batch and closed at the end of it, so no
				// source state carries over between batches.
				DatabaseConnection jc = JdbcExportHelper.createSource(labels[7], true, labels[3]);
				jc.createTable(subTable);
				jc.insertRows(subTable, 0);
				jc.execute(jdbcSql);
				// The read limit is 1000 above the batch size; each returned row is written to row
				// + fileRow, so rows must come back in batch order.
				Table_Abstract loaded = jc.select(labels[5], fileWhere, bathcSize + 1000);
				int col = traceTable.column_indexOfColumn(traceTableColumn);
				DataType loadedType = traceTable.column_type(col);
				int loadedCol = loaded.column_indexOfColumn(traceTableColumn); 
				int rowCount = loaded.row_count();
				for (int row = 0; row < rowCount; row++) {
					if (strings == null) {
						// Float columns are read and written as float; every other column type
						// goes through int.
						if (loadedType == DataType.Float || loadedType == DataType.Float) {
							float v = loaded.getFloat(row, loadedCol);
							traceTable.putFloat(row + fileRow, col, v);
						} else {
							int v = loaded.getInt(row, loadedCol);
							traceTable.putInt(row + fileRow, col, v);
						}
						continue;
					}
					break;
				} //- for
				// The batch table is dropped before the connection closes, so the next batch can
				// create it again.
				jc.dropTable(labels[5]);
				jc.close();
				jc = null;
				System.gc();
				System.gc();
				System.gc();
				fileRow += bathcSize;
				if (strings != null) {
					break;
				}
			} //- while
			return true;
		} catch(Exception exception) {
			// A failure in any batch is recorded and ends the run with false; rows written by
			// earlier batches stay changed.
			ExceptionMonitor.add(exception);
			errorMessage  = exception.getMessage();
			hasError  = true;
			return false;
		}
	}

	/**
	 * Sets the shared array that the checks in both classes read.
	 */
	public static void setStrings(String[] strings) {
		ColumnUpdater.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}

}
