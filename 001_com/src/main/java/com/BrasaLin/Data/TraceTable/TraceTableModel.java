/*
 * Adapts an ITraceTable to a Swing table model, adding a leading column that shows the row index.
 * Model column n maps to trace table column n-1. Header texts come from a three-entry table built
 * in the static initializer and also serve as fallbacks when a lookup throws.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {	
	protected ITraceTable traceTable;
	private static final int[] MASKS = { 100, 123, 52, 117, 80, 12, 5 };
	private static final String[] headers;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int length = 5;
		int pos = 0;
		// Every segment after the first is preceded by a char holding its length
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (108 ^ MASKS[i % 7]));
			}
			decoded[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				break;
			}
			length = packed.charAt(pos);
			pos++;
		}
		headers = decoded;
	}

	public  TraceTableModel(ITraceTable table) {
		traceTable = table;
	}

	@Override
	public String getColumnName(int column) {
		try {
			if (column >= 1) {
				return traceTable.column_name(column - 1);
			}
			else return headers[1];
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return headers[0];
		}
	}
	
	@Override
	public int getRowCount() {
		try {
			if (traceTable == null) return 0;

			// Caps the rows so that rows times columns stays near 2e9; for example, 19 table
			// columns give 2e9/20 = 100000000 rows. The 126000000 limit below is an absolute cap.
			double minV = 2.0e9 / (1 + traceTable.column_count());
			int rows = (int) traceTable.rowCount();
			rows = Math.min(rows, (int) minV);
			rows = Math.min(rows, 126000000);
			return rows;
		} catch (Exception e) {
			// Any failure reports an empty table.
			return 0;
		}
	}
	
	@Override
	public int getColumnCount() {
		// A null table shows no columns, not even the row index column.
		if (traceTable == null) return 0;
	
		return 1 + traceTable.column_count();
	}
	

	@Override
	public Object getValueAt(int row, int homeColumn) {
		try {
			if (homeColumn >= 1) {
				return traceTable.getString(row, homeColumn - 1);
			} else {
				// Column 0 shows the row number as text.
				return Integer.toString(row);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return headers[2];
		}
	}
}
