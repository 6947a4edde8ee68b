package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class GeometryTables {
	// Inputs
	protected Ensemble ensemble;
	protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
	protected int groupIndex;
	protected boolean hasGroups = false;

	public GeometryTables(Ensemble ensemble) {
		try {
			this.ensemble = ensemble;

			traceTable = new Table_Memory();
			traceTable.setName(strings[15]);
			primaryColumn = traceTable.column_append(strings[2], DataType.Int);
			secondaryColumn = traceTable.column_append(strings[24], DataType.Int);
			thirdColumn = traceTable.column_append(strings[6], DataType.Int);
			fourthColumn = traceTable.column_append(strings[21], DataType.Int);
			fifthColumn = traceTable.column_append(strings[12], DataType.Int);
			sixthColumn = traceTable.column_append(strings[23], DataType.Long);
			seventhColumn = traceTable.column_append(strings[14], DataType.Int);

			rangeTable = new Table_Memory();
			rangeTable.setName(strings[17]);
			groupColumn = rangeTable.column_append(strings[15], DataType.Int);
			minColumn = rangeTable.column_append(strings[13], DataType.Int);
			maxColumn = rangeTable.column_append(strings[3], DataType.Int);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // Constructor
	  // =========================

	protected Table_Abstract rangeTable;
	protected int groupColumn, minColumn, maxColumn;

	protected Table_Abstract traceTable;
	protected int primaryColumn, secondaryColumn, thirdColumn, fourthColumn;
	protected int fifthColumn, sixthColumn, seventhColumn;

	protected int traceCount = 0;
	protected int[] primaryKeys = new int[1000];
	protected int[] secondaryKeys = new int[1000];

	public Table_Abstract getTraceTable() {
		return traceTable;
	} // getTraceTable
	  // =========================

	public Table_Abstract getRangeTable() {
		return rangeTable;
	} // getRangeTable
	  // =========================

	public int getGroupIndex() {
		return groupIndex;
	} // getGroupIndex
	  // =========================

	public void setGroupIndex(int value) {
		groupIndex = value;
		fillTraceTable();
	} // setGroupIndex
	  // =========================

	public boolean isReady() {
		return hasGroups;
	} // isReady
	  // =========================

	public void updateLabel(JLabel label) {
		try {
			if (!hasGroups) {
				label.setText(strings[22]);
				label.setForeground(Color.red);
				return;
			}

			clampGroupIndex();
			EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupManager.c.get(groupIndex);

			label.setForeground(Color.blue);
			String header = strings[1];
			String text = String.format(header, group.c);
			label.setText(text);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // updateLabel
	  // =========================

	protected void clampGroupIndex() {
		try {
			if (!hasGroups)
				return;

			groupIndex = Math.max(groupIndex, 0);
			groupIndex = Math.min(groupIndex, groupManager.c.size() - 1);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // clampGroupIndex
	  // =========================

	public void prepareGroups() {
		try {
			// Do we have groups?
			try {
				groupIndex = 0;
				groupManager.setParentEnsemble(ensemble);
				groupManager.prepareGroupsBasedOnInteger(strings[0], strings[4]);
				hasGroups = groupManager.c.size() > 0;
			} catch (Exception e) {
				throw asException(e);
			}

			if (!hasGroups)
				return;

			fillRangeTable();
			fillTraceTable();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // prepareGroups
	  // =========================

	public void fillRangeTable() {
		try {
			rangeTable.row_clear(false);
			if (!hasGroups)
				return;

			for (int groupIndex = 0; groupIndex < groupManager.c.size(); groupIndex++) {
				EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupManager.c.get(groupIndex);
				int groupValue = group.c;
				Ensemble ensemble = group.a;

				EnsembleHeaderDictionary edd = ensemble.dictionary();
				int headerIndex = edd.getEntryIndex(strings[18], strings[11]);
				int minValue = Integer.MAX_VALUE;
				int maxValue = Integer.MIN_VALUE;
				for (int t = 0; t < ensemble.traceCount(); t++) {
					EnsembleTrace trace = ensemble.trace(t);
					int traceValue = trace.header().getInt(headerIndex);
					minValue = Math.min(minValue, traceValue);
					maxValue = Math.max(maxValue, traceValue);
				}

				// Append information to range table
				try {
					int rowIndex = rangeTable.row_increment();
					rangeTable.putInt(rowIndex, groupColumn, groupValue);
					rangeTable.putInt(rowIndex, minColumn, minValue);
					rangeTable.putInt(rowIndex, maxColumn, maxValue);
				} catch (Exception e) {
					throw asException(e);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // fillRangeTable
	  // =========================

	public void fillTraceTable() {
		try {
			traceTable.row_clear(false);
			if (!hasGroups)
				return;

			clampGroupIndex();
			EnsembleGroupManager.GroupInfo groupInfo = (EnsembleGroupManager.GroupInfo) groupManager.c.get(groupIndex);
			Ensemble ensemble = groupInfo.a;

			// Sort traces
			try {
				ensemble.sortInt(0, strings[18], strings[2], strings[18], strings[8]);
				traceCount = ensemble.traceCount();
				if (traceCount > primaryKeys.length) {
					int newLength = traceCount + 200;
					primaryKeys = new int[newLength];
					secondaryKeys = new int[newLength];
				}
			} catch (Exception e) {
				throw asException(e);
			}

			int primaryHeaderIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[2]);
			int secondaryHeaderIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[24]);
			int thirdHeaderIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[5]);
			int fourthHeaderIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[20]);
			int fifthHeaderIndex = ensemble.dictionary().getEntryIndex(strings[19], strings[9]);
			int sixthHeaderIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[10]);
			int seventhHeaderIndex = ensemble.dictionary().getEntryIndex(strings[7], strings[16]);

			for (int t = 0; t < traceCount; t++) {
				int tableRow = traceTable.row_increment();
				EnsembleTrace trace = ensemble.trace(t);
				Column_Abstract columns = trace.header();
				int primaryValue = columns.getInt(primaryHeaderIndex);
				int secondaryValue = columns.getInt(secondaryHeaderIndex);
				try {
					primaryKeys[t] = primaryValue;
					secondaryKeys[t] = secondaryValue;

					traceTable.putInt(tableRow, primaryColumn, columns.getInt(primaryHeaderIndex));
					traceTable.putInt(tableRow, secondaryColumn, columns.getInt(secondaryHeaderIndex));
					traceTable.putInt(tableRow, thirdColumn, columns.getInt(thirdHeaderIndex));
					traceTable.putInt(tableRow, fourthColumn, columns.getInt(fourthHeaderIndex));
					traceTable.putInt(tableRow, fifthColumn, columns.getInt(fifthHeaderIndex));
					traceTable.putLong(tableRow, sixthColumn, columns.getLong(sixthHeaderIndex));
					traceTable.putLong(tableRow, seventhColumn, columns.getLong(seventhHeaderIndex));
				} catch (Exception e) {
					throw asException(e);
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	} // fillTraceTable
	  // =========================

	private static final String[] strings;
	static {
		String[] decoded = new String[25];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int key = 39;
		int chunkLength = '\b';
		int position = -1;
		boolean lastBlob = false;
		while (true) {
			// Each chunk is preceded by its length.
			position++;
			char[] chars = blob.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0: {
					mask = 7;
					break;
				}

				case 1: {
					mask = 120;
					break;
				}

				case 2: {
					mask = 73;
					break;
				}

				case 3: {
					mask = 47;
					break;
				}

				case 4: {
					mask = 116;
					break;
				}

				case 5: {
					mask = 80;
					break;
				}

				default: {
					mask = 30;
					break;
				}
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < blobLength) {
				chunkLength = blob.charAt(position);
				continue;
			}
			if (lastBlob)
				break;

			// Continue with the second encoded block.
			lastBlob = true;
			blob = "";
			blobLength = blob.length();
			key = 88;
			chunkLength = '\u000b';
			position = -1;
		}
		strings = decoded;
	} // static initializer
	  // =========================

	private static Exception asException(Exception e) {
		return e;
	} // asException
	  // =========================

} // GeometryTables
