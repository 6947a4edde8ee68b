package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/**
 * Joins the rows of a source table with each other and with the rows of another table
 * when their (group, key, second) values match.
 * Each repeated (group, key, second) in the source table adds a result row:
 *     [group, key, second, label, value, firstLabel, firstValue]
 * Rows of the other table are collected into groups together with the matching source row.
 */
public class TableJoiner{

	public boolean isReady() {
		return ready;
	}
	protected boolean ready;

	public String getErrorMessage() {
		return errorMessage;
	}
	protected String errorMessage;

	public Table_Abstract getResultTable() {
		return resultTable;
	}

	public HashMap_Integers<TableJoiner.RowGroup> getGroups() {
		return groups;
	}
	protected Table_Abstract resultTable;
	protected Table_Abstract sourceTable;
	protected Table_Abstract otherTable;
	protected int leftGroupColumn;
	protected int leftKeyColumn;
	protected int leftSecondColumn;
	protected int rightGroupColumn;
	protected int rightKeyColumn;
	protected int rightSecondColumn;
	protected HashMap_Integers<Integer> leftRowIndex;
	protected HashMap_Integers<TableJoiner.RowGroup> groups;
	protected HashMap_Integers<String> labels;

	/**
	 * Builds the result table and the row groups.
	 * On a missing column, errorMessage is set and the joiner stays not ready.
	 * @param sourceArg  The table whose rows are matched with each other
	 * @param otherArg   The table whose rows are grouped and matched with the source rows
	 * @param labelsArg  The labels looked up by the source table's label keys
	 */
	public TableJoiner(Table_Abstract sourceArg, Table_Abstract otherArg, HashMap_Integers<String> labelsArg){
		try {
			ready = false;
			errorMessage = "";
			leftGroupColumn = -9999;
			leftKeyColumn = -9999;
			leftSecondColumn = -9999;
			rightGroupColumn = -9999;
			rightKeyColumn = -9999;
			rightSecondColumn = -9999;
			leftRowIndex = new HashMap_Integers<Integer>();
			groups = new HashMap_Integers<TableJoiner.RowGroup>();
			labels = labelsArg;
			sourceTable = sourceArg;
			otherTable = otherArg;
			resultTable = new Table_Memory();
			resultTable.setName(lookupStrings[19]);
			int groupColumn = resultTable.column_append(lookupStrings[21], DataType.Int);
			int keyColumn = resultTable.column_append(lookupStrings[12], DataType.Int);
			int secondColumn = resultTable.column_append(lookupStrings[15], DataType.Int);
			int textColumn1 = resultTable.column_append(lookupStrings[18], DataType.Text);
			int rowColumn = resultTable.column_append(lookupStrings[20], DataType.Int);
			int textColumn2 = resultTable.column_append(lookupStrings[9], DataType.Text);
			int valueColumn = resultTable.column_append(lookupStrings[0], DataType.Int);
			if (!sourceTable.column_exists(lookupStrings[22])){
				errorMessage = lookupStrings[8];
				return;
			}
			if (!otherTable.column_exists(lookupStrings[16])){
				errorMessage = lookupStrings[17];
				return;
			}
			try{
				leftGroupColumn = sourceTable.column_indexOfColumn(lookupStrings[22]);
				leftKeyColumn = otherTable.column_indexOfColumn(lookupStrings[6]);
				leftSecondColumn = -9999;
				rightKeyColumn = -9999;
				if (sourceTable.column_exists(lookupStrings[3])){
					if (otherTable.column_exists(lookupStrings[5])){
						leftSecondColumn = sourceTable.column_indexOfColumn(lookupStrings[3]);
						rightKeyColumn = otherTable.column_indexOfColumn(lookupStrings[10]);
					}
					else{
						errorMessage = lookupStrings[13];
						return;
					}
				}
				rightGroupColumn = -9999;
				rightSecondColumn = -9999;
				if (sourceTable.column_exists(lookupStrings[23])){
					if (!otherTable.column_exists(lookupStrings[7])){
						errorMessage = lookupStrings[2];
					}
					rightGroupColumn = sourceTable.column_indexOfColumn(lookupStrings[23]);
					rightSecondColumn = otherTable.column_indexOfColumn(lookupStrings[14]);
				}
				int nameColumn  = sourceTable.column_indexOfColumn(lookupStrings[1]);
				int labelColumn = sourceTable.column_indexOfColumn(lookupStrings[11]);

				for(int s=0; s<sourceTable.row_count(); s++){
					int key=0, second=0, group=0;
					key = sourceTable.getInt(s, leftGroupColumn);
					if(leftSecondColumn>=0){
						second = sourceTable.getInt(s, leftSecondColumn);
					}
					if(rightGroupColumn>=0){
						group = sourceTable.getInt(s, rightGroupColumn);
					}
					if(leftRowIndex.containsKey(group, key, second)){
						//A later row repeats an earlier (group, key, second); pair it with the first one.
						int sourceRow          = leftRowIndex.get(group, key, second);
						int sourceLabelKey     = sourceTable.getInt(sourceRow, labelColumn);
						int sourceMeasurement  = sourceTable.getInt(sourceRow, nameColumn);
						String sourceLabel     = labels.get(sourceLabelKey);
						int otherLabelKey      = sourceTable.getInt(s, labelColumn);
						int otherMeasurement   = sourceTable.getInt(s, nameColumn);
						String otherLabel      = labels.get(otherLabelKey);
						//Create and populate a new row.
						int row = resultTable.row_increment();
						resultTable.putInt(row, groupColumn, group);
						resultTable.putInt(row, keyColumn, key);
						resultTable.putInt(row, secondColumn, second);
						resultTable.putString(row, textColumn1, otherLabel);
						resultTable.putInt(row, rowColumn, otherMeasurement);
						resultTable.putString(row, textColumn2, sourceLabel);
						resultTable.putInt(row, valueColumn, sourceMeasurement);
					}
					else{
						leftRowIndex.put(new Integer(s), group, key, second);  //Remember the first row seen for this (group, key, second).
					}
				}

				int unmatchedCount = 0;
				int otherGroupColumn = otherTable.column_indexOfColumn(lookupStrings[4]);
				for(int o=0; o<otherTable.row_count(); o++){
					int group = otherTable.getInt(o, otherGroupColumn);
					if(!groups.containsKey(group)){
						RowGroup g = new RowGroup(group);
						groups.put(g, group);
					}
					int otherKey        = otherTable.getInt(o, leftKeyColumn);
					int otherSecond     = 0;
					if(rightKeyColumn>=0){
						otherSecond     = otherTable.getInt(o, rightKeyColumn);
					}
					int otherGroup      = 0;
					if(rightSecondColumn>=0){
						otherGroup      = otherTable.getInt(o, rightSecondColumn);
					}
					if(leftRowIndex.containsKey(otherGroup, otherKey, otherSecond)){
						RowGroup g = groups.get(group);
						g.rows.add(Integer.valueOf(o));
						g.matchRow = leftRowIndex.get(otherGroup, otherKey, otherSecond);
					}
					else{
						unmatchedCount++;
					}
				}
				ready = true;
			}catch(Exception ex){
				throw ex;
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public static class RowGroup{
		public int key;
		public ArrayList<Integer> rows = new ArrayList<Integer>();
		public int matchRow = 0;  //Source table row matched by the rows of this group.

		public RowGroup(int keyArg){
			key=keyArg;
		}
	}
	private final static String[] lookupStrings;

	static {
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0006';
		int position = -1;
		int xorKey = 80;
		boolean secondPart = false;
		//Each chunk is prefixed by its length; chars are xor-ed with the key and a 7-step mask.
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 27;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 102;
						break;
					case 3:
						mask = 64;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 15;
						break;
				}
				chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u000b';
			position = -1;
			xorKey = 35;
		}
		lookupStrings = decoded;
	}
}
