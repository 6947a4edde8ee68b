package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class GeometryGroupView {
	protected Ensemble ensemble;
	protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
	protected int groupIndex;
	protected boolean valid = false;
	protected Table_Abstract groupTable;
	protected int groupIdColumn;
	protected int minColumn; // int
	protected int maxColumn; // int
	protected Table_Abstract traceTable;
	protected int primaryKeyColumn; // int
	protected int secondaryKeyColumn; // int
	protected int thirdValueColumn; // int
	protected int fourthValueColumn; // int
	protected int fifthValueColumn; // int
	protected int longValueColumn; // long
	protected int lastValueColumn; // int
	protected int traceCount = 0;
	protected int[] primaryKeys = new int[1000];
	protected int[] secondaryKeys = new int[1000];
	private static final String[] strings;
	// decodes the obfuscated string table in two passes
	static {
		String[] decoded = new String[25];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u000f';
		int offset = -1;
		while (true) {
			offset++;
			decoded[count++] = decode(data.substring(offset, offset + chunkLength), 15);
			if ((offset += chunkLength) >= dataLength) break;
			chunkLength = data.charAt(offset);
		}
		data = "";
		dataLength = data.length();
		chunkLength = '\u000f';
		offset = -1;
		while (true) {
			offset++;
			decoded[count++] = decode(data.substring(offset, offset + chunkLength), 60);
			if ((offset += chunkLength) >= dataLength) break;
			chunkLength = data.charAt(offset);
		}
		strings = decoded;
	}
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0: mask = 100; break;
				case 1: mask = 112; break;
				case 2: mask = 41; break;
				case 3: mask = 48; break;
				case 4: mask = 53; break;
				case 5: mask = 93; break;
				default: mask = 40; break;
			}
			chars[k] = (char) (chars[k] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	public GeometryGroupView(Ensemble e) {
		try {
			ensemble = e;
			traceTable = new Table_Memory();
			traceTable.setName(strings[11]);
			primaryKeyColumn = traceTable.column_append(strings[18], DataType.Int);
			secondaryKeyColumn = traceTable.column_append(strings[22], DataType.Int);
			thirdValueColumn = traceTable.column_append(strings[12], DataType.Int);
			fourthValueColumn = traceTable.column_append(strings[10], DataType.Int);
			fifthValueColumn = traceTable.column_append(strings[4], DataType.Int);
			longValueColumn = traceTable.column_append(strings[19], DataType.Long);
			lastValueColumn = traceTable.column_append(strings[23], DataType.Int);
			groupTable = new Table_Memory();
			groupTable.setName(strings[7]);
			groupIdColumn = groupTable.column_append(strings[11], DataType.Int);
			minColumn = groupTable.column_append(strings[0], DataType.Int);
			maxColumn = groupTable.column_append(strings[24], DataType.Int);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public Table_Abstract getTraceTable() { return traceTable; }
	public Table_Abstract getGroupTable() { return groupTable; }
	public int getGroupIndex() { return groupIndex; }
	public void setGroupIndex(int v) { groupIndex = v; fillTraceTable(); }
	public boolean isValid() { return valid; }
	public void updateLabel(JLabel label) { try {
		if (valid == false) { label.setText(strings[9]); label.setForeground(Color.red); return; }
		clampGroupIndex();
		EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIndex);
		label.setForeground(Color.blue);
		label.setText(String.format(strings[13], group.id));
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	protected void clampGroupIndex() { try {
		if (valid == false) return;
		groupIndex = Math.max(groupIndex, 0);
		groupIndex = Math.min(groupIndex, groupManager.groups.size() - 1);
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	public void loadGroups() { try {
		groupIndex = 0;
		groupManager.setParentEnsemble(ensemble);
		groupManager.prepareGroupsBasedOnInteger(strings[6], strings[5]);
		valid = groupManager.groups.size() > 0;
		if (valid == false) return;
		fillGroupTable();
		fillTraceTable();
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	public void fillGroupTable() { try {
		groupTable.row_clear(false);
		if (valid == false) return;
		for(int i=0;i<groupManager.groups.size();i++) {
			EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(i);
			int groupID = group.id;
			Ensemble e = group.ensemble;
			int column = e.dictionary().getEntryIndex(strings[17], strings[16]);
			int minValue = Integer.MAX_VALUE;
			int maxValue = Integer.MIN_VALUE;
			for(int trace=0;trace<e.traceCount();trace++) {
				EnsembleTrace t = e.trace(trace);
				Column_Abstract header = t.header();
				int v = header.getInt(column);
				minValue = Math.min(minValue, v);
				maxValue = Math.max(maxValue, v);
			}
			int row = groupTable.row_increment();
			groupTable.putInt(row, groupIdColumn, groupID);
			groupTable.putInt(row, minColumn, minValue);
			groupTable.putInt(row, maxColumn, maxValue);
		}
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
	public void fillTraceTable() { try {
		traceTable.row_clear(false);
		if (valid == false) return;
		clampGroupIndex();
		EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) groupManager.groups.get(groupIndex);
		Ensemble e = group.ensemble;
		e.sortInt(0, strings[6], strings[18], strings[6], strings[14]);
		traceCount = e.traceCount();
		if (traceCount > primaryKeys.length) {
			primaryKeys = new int[traceCount + 200];
			secondaryKeys = new int[traceCount + 200];
		}
		int primaryKeyEntry = e.dictionary().getEntryIndex(strings[6], strings[18]);
		int secondaryKeyEntry = e.dictionary().getEntryIndex(strings[6], strings[14]);
		int thirdEntry = e.dictionary().getEntryIndex(strings[6], strings[20]);
		int fourthEntry = e.dictionary().getEntryIndex(strings[6], strings[8]);
		int fifthEntry = e.dictionary().getEntryIndex(strings[2], strings[21]);
		int longEntry = e.dictionary().getEntryIndex(strings[3], strings[1]);
		int lastEntry = e.dictionary().getEntryIndex(strings[3], strings[15]);
		for(int i=0;i<traceCount;i++) {
			int row = traceTable.row_increment();
			Column_Abstract header = e.trace(i).header();
			int primaryKey = header.getInt(primaryKeyEntry);
			int secondaryKey = header.getInt(secondaryKeyEntry);
			primaryKeys[i] = primaryKey; secondaryKeys[i] = secondaryKey;
			traceTable.putInt(row, primaryKeyColumn, header.getInt(primaryKeyEntry));
			traceTable.putInt(row, secondaryKeyColumn, header.getInt(secondaryKeyEntry));
			traceTable.putInt(row, thirdValueColumn, header.getInt(thirdEntry));
			traceTable.putInt(row, fourthValueColumn, header.getInt(fourthEntry));
			traceTable.putInt(row, fifthValueColumn, header.getInt(fifthEntry));
			traceTable.putLong(row, longValueColumn, header.getLong(longEntry));
			traceTable.putLong(row, lastValueColumn, header.getLong(lastEntry));
		}
	} catch (Exception ex) { ExceptionMonitor.add(ex); }}
}
