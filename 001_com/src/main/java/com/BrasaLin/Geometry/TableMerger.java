/*
 * Finds source rows that share a key made of group, row and subrow values, and links rows of a
 * secondary table to the source row with the same key. The constructor does all the work in one
 * pass; afterwards the getters expose the outcome. Source rows are indexed by key in
 * rowIndexByKey, and each repeated key adds a row to resultTable pairing the first row seen with
 * the repeat. Secondary rows are then bucketed into RowGroup objects in groupsById and matched
 * against that index. Callers should check isLoaded and getErrorMessage before using the result
 * table or the groups.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TableMerger {

	/**
	 * Collects the secondary-table rows that share one value in the secondary grouping column.
	 */
	public static class RowGroup {

		// ***********************************************************************************************************************
		// Class variables
		// ***********************************************************************************************************************

		public int							groupKey;
		/**
		 * Indexes of secondary-table rows in this group whose key matched a source row, in
		 * ascending row order.
		 */
		public ArrayList<Integer>			memberRows	= new ArrayList<Integer>();
		/**
		 * Source row index matched by the most recently added member; each match overwrites it, so
		 * with several members it reflects only the last one.
		 */
		public int							primaryRow	= 0;

		// ***********************************************************************************************************************
		// Class methods
		// ***********************************************************************************************************************

		public RowGroup(int groupKey) {
			try {
				this.groupKey = groupKey;
			}
			catch (Exception ex) {
				throw ex;
			}
		}
	}

	// ***********************************************************************************************************************
	// Class variables
	// ***********************************************************************************************************************

	protected boolean								loaded				= false;
	/**
	 * Stays empty unless a required column is missing, in which case it holds the message chosen
	 * for that check.
	 */
	protected String								errorMessage		= "";

	protected Table_Abstract						sourceTable;
	protected Table_Abstract						secondaryTable;
	protected Table_Abstract						resultTable;
	/**
	 * -9999 marks an optional column as absent; every read of these columns is guarded by a check
	 * for a value of at least 0.
	 */
	protected int									sourceGroupColumn	= -9999;
	protected int									sourceIdColumn		= -9999;
	protected int									sourceSubColumn		= -9999;
	protected int									secondaryGroupColumn= -9999;
	protected int									secondaryIdColumn	= -9999;
	protected int									secondarySubColumn	= -9999;
	/**
	 * Maps a (group, row, subrow) key to the first source row index carrying that key; later rows
	 * with the same key are not stored here.
	 */
	protected HashMap_Integers<Integer>				rowIndexByKey		= new HashMap_Integers<Integer>();
	/**
	 * Keyed by the secondary grouping value; entries are created on first sight even when no row
	 * of that group matches.
	 */
	protected HashMap_Integers<RowGroup>			groupsById			= new HashMap_Integers<RowGroup>();

	protected HashMap_Integers<String>				nameLookup;

	/**
	 * Holds 24 strings built once in the static initializer, used as the result table name, column
	 * names and error messages.
	 */
	private static final String[]					lookupStrings		= new String[24];

	static {
		int count = 0;
		String data = "";
		int dataLength = data.length(), chunkLength = 14, position = -1;
		int key = 26;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
					case 0 :
						mask = 117;
						break;
					case 1 :
						mask = 61;
						break;
					case 2 :
						mask = 123;
						break;
					case 3 :
						mask = 77;
						break;
					case 4 :
						mask = 50;
						break;
					case 5 :
						mask = 67;
						break;
					default :
						mask = 120;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			lookupStrings[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			/* Continue with the second encoded block */
			data = "";
			dataLength = data.length();
			chunkLength = 6;
			position = -1;
			key = 103;
			lastBlock = true;
		}
	}

	// ***********************************************************************************************************************
	// Class methods
	// ***********************************************************************************************************************

	public boolean isLoaded() {
		try {
			return loaded;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public String getErrorMessage() {
		try {
			return errorMessage;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public Table_Abstract getResultTable() {
		try {
			return resultTable;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns the map itself, so changes made by the caller affect this merger's state.
	 */
	public HashMap_Integers<RowGroup> getGroups() {
		try {
			return groupsById;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public TableMerger(Table_Abstract sourceTable, Table_Abstract secondaryTable, HashMap_Integers<String> nameLookup) {
		/*
		 * Indexes the source rows by their group, row and subrow values, writes rows with a repeated key
		 * to the result table and links the secondary rows to the matching source rows.
		 */
		try {

			int sourceIndex;
			int targetSubValue;
			int sourceGroupValue;
			int groupIndex;
			RowGroup group;

			int groupValue;
			int targetSub;
			int targetGroup;
			int targetRow;
			int resultRow;
			int nameKey;
			int col_group;
			int col_row;
			int col_sub;
			int col_sourceName;
			int col_sourceID;
			int col_targetName;
			int col_targetID;
			int targetValue;
			int sourceValue;
			int unmatchedCount;

			String targetName;
			String sourceName;

			this.nameLookup = nameLookup;
			this.sourceTable = sourceTable;
			this.secondaryTable = secondaryTable;

			/* Create result table */
			resultTable = new Table_Memory();
			// The result table and its columns exist even if a column check below fails, so a
			// failed merger still returns an empty, fully shaped table.
			resultTable.setName(lookupStrings[21]);
			col_group = resultTable.column_append(lookupStrings[2], DataType.Int);
			col_row = resultTable.column_append(lookupStrings[16], DataType.Int);
			col_sub = resultTable.column_append(lookupStrings[20], DataType.Int);
			col_sourceName = resultTable.column_append(lookupStrings[22], DataType.Text);
			col_sourceID = resultTable.column_append(lookupStrings[7], DataType.Int);
			col_targetName = resultTable.column_append(lookupStrings[15], DataType.Text);
			col_targetID = resultTable.column_append(lookupStrings[4], DataType.Int);

			/* Challenge source table for columns */
			if (!sourceTable.column_exists(lookupStrings[23])) {
				// Returning here leaves loaded false and the result table empty, so the caller
				// must read errorMessage.
				errorMessage = lookupStrings[13];
				return;
			}

			if (!secondaryTable.column_exists(lookupStrings[10])) {
				errorMessage = lookupStrings[14];
				return;
			}

			sourceIdColumn = this.sourceTable.column_indexOfColumn(lookupStrings[23]);
			secondaryIdColumn = this.secondaryTable.column_indexOfColumn(lookupStrings[6]);

			/* Challenge subrow columns */
			sourceSubColumn = -9999;
			secondarySubColumn = -9999;
			// The subrow column is optional, but if the source has it the secondary table must
			// have the matching one, otherwise both keys would not be comparable.
			if (sourceTable.column_exists(lookupStrings[9])) {
				if (!secondaryTable.column_exists(lookupStrings[1])) {
					errorMessage = lookupStrings[18];
					return;
				}

				sourceSubColumn = sourceTable.column_indexOfColumn(lookupStrings[9]);
				secondarySubColumn = secondaryTable.column_indexOfColumn(lookupStrings[17]);
			}

			/* Challenge group columns */
			sourceGroupColumn = -9999;
			secondaryGroupColumn = -9999;
			if (sourceTable.column_exists(lookupStrings[12])) {
				if (!secondaryTable.column_exists(lookupStrings[0])) {
					errorMessage = lookupStrings[3];
					return;
				}

				sourceGroupColumn = sourceTable.column_indexOfColumn(lookupStrings[12]);
				secondaryGroupColumn = secondaryTable.column_indexOfColumn(lookupStrings[19]);
			}

			/* Index source rows by key; rows whose key is already known go to the result table */
			int targetIDColumn = sourceTable.column_indexOfColumn(lookupStrings[8]);
			int targetNameColumn = sourceTable.column_indexOfColumn(lookupStrings[11]);
			// Rows without subrow or group columns use 0 for those key parts, so the key falls
			// back to (0, row, 0).
			for (sourceIndex = 0; sourceIndex < sourceTable.row_count(); sourceIndex++) {
				groupValue = 0;

				targetRow = sourceTable.getInt(sourceIndex, sourceIdColumn);

				targetSub = 0;
				if (sourceSubColumn >= 0) {
					targetSub = sourceTable.getInt(sourceIndex, sourceSubColumn);
				}

				if (sourceGroupColumn >= 0) {
					groupValue = sourceTable.getInt(sourceIndex, sourceGroupColumn);
				}

				// Example: if source rows 0 and 3 both carry group 5, row 10, subrow 0, row 0 is
				// indexed and row 3 lands here, producing one result row.
				if (rowIndexByKey.containsKey(groupValue, targetRow, targetSub)) {
					targetGroup = rowIndexByKey.get(groupValue, targetRow, targetSub);
					// targetGroup here holds a source row index (the first row with this key), not
					// a group value; its name key and ID fill the target columns.
					nameKey = sourceTable.getInt(targetGroup, targetNameColumn);
					targetValue = sourceTable.getInt(targetGroup, targetIDColumn);
					targetName = nameLookup.get(nameKey);

					nameKey = sourceTable.getInt(sourceIndex, targetNameColumn);
					sourceValue = sourceTable.getInt(sourceIndex, targetIDColumn);
					sourceName = nameLookup.get(nameKey);

					// The current row fills the source columns and the first row with the key
					// fills the target columns, so a key seen three times gives two result rows,
					// each paired with that first row.
					resultRow = resultTable.row_increment();
					resultTable.putInt(resultRow, col_group, groupValue);
					resultTable.putInt(resultRow, col_row, targetRow);
					resultTable.putInt(resultRow, col_sub, targetSub);
					resultTable.putString(resultRow, col_sourceName, sourceName);
					resultTable.putInt(resultRow, col_sourceID, sourceValue);
					resultTable.putString(resultRow, col_targetName, targetName);
					resultTable.putInt(resultRow, col_targetID, targetValue);
				}
				else {
					// Only the first row per key is stored, which keeps later duplicates pointing
					// back to it.
					rowIndexByKey.put(new Integer(sourceIndex), groupValue, targetRow, targetSub);
				}
			}

			/* Link secondary rows to the source row with the same key, grouped by the secondary group value */
			unmatchedCount = 0;
			// Each secondary row's group value decides which RowGroup it may join.
			groupIndex = secondaryTable.column_indexOfColumn(lookupStrings[5]);
			for (sourceIndex = 0; sourceIndex < secondaryTable.row_count(); sourceIndex++) {
				targetGroup = secondaryTable.getInt(sourceIndex, groupIndex);
				// The group is created before the match test, so groups whose rows all fail to
				// match remain in the map with no members.
				if (!groupsById.containsKey(targetGroup)) {
					group = new RowGroup(targetGroup);
					groupsById.put(group, targetGroup);
				}

				// Variable names are reused: groupValue now holds the secondary row value and
				// sourceGroupValue the secondary group part of the key, both defaulting to 0 when
				// the column is absent.
				sourceGroupValue = 0;
				groupValue = secondaryTable.getInt(sourceIndex, secondaryIdColumn);
				targetSubValue = 0;
				if (secondarySubColumn >= 0) {
					targetSubValue = secondaryTable.getInt(sourceIndex, secondarySubColumn);
				}
				if (secondaryGroupColumn >= 0) {
					sourceGroupValue = secondaryTable.getInt(sourceIndex, secondaryGroupColumn);
				}
				if (rowIndexByKey.containsKey(sourceGroupValue, groupValue, targetSubValue)) {
					group = groupsById.get(targetGroup);
					group.memberRows.add(Integer.valueOf(sourceIndex));
					// Example: a secondary row with key (5, 10, 0) in group 7 joins group 7 and
					// sets its primaryRow to 0, the first source row with that key.
					group.primaryRow = rowIndexByKey.get(sourceGroupValue, groupValue, targetSubValue);
				}
				else {
					unmatchedCount++;
				}
			}
			// Reached only when every check passed and both loops completed without an exception.
			loaded = true;
		}
		catch (Exception ex) {
			// Exceptions are passed to ExceptionMonitor and not rethrown, so loaded stays false
			// and the tables may be partly filled.
			ExceptionMonitor.add(ex);
		}
	}
}
