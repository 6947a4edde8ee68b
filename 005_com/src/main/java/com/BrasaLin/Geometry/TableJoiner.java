package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

public class TableJoiner {
	protected boolean ready;
	protected String errorMessage;

	protected Table_Abstract primaryTable;
	protected Table_Abstract secondaryTable;
	protected Table_Abstract resultTable;

	protected int primaryGroupColumn;
	protected int primaryIdColumn;
	protected int primaryRegionColumn;

	protected int secondaryGroupColumn;
	protected int secondaryIdColumn;
	protected int secondaryRegionColumn;

	protected HashMap_Integers<Integer> rowIndexByKey;
	protected HashMap_Integers<RowGroup> groupsById;
	protected HashMap_Integers<String> names;

	private static final String[] STRINGS;

	// Decodes the packed string table: each chunk is prefixed by its length
	// and XOR-ed with a per-part key and a rotating mask.
	static {
		final int[] mask = {32, 59, 31, 74, 107, 93, 86};
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\n';
		int position = -1;
		int key = 109;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u000e';
			position = -1;
			key = 27;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public boolean getReady() {return this.ready;};
	public String getErrorMessage() {return this.errorMessage;};
	public Table_Abstract getResultTable() {return this.resultTable;};
	public HashMap_Integers<RowGroup> getGroups() {return this.groupsById;};

	public TableJoiner(Table_Abstract tablePrimary, Table_Abstract tableSecondary, HashMap_Integers<String> namesTable) {
		RefractionContext[] refs = LibraryAtHome.getMainRefs();

		this.ready = false;
		this.errorMessage = ""; 

		this.primaryGroupColumn     = -9999;
		this.primaryIdColumn        = -9999;
		this.primaryRegionColumn    = -9999;
		this.secondaryGroupColumn   = -9999;
		this.secondaryIdColumn      = -9999;
		this.secondaryRegionColumn  = -9999;
		this.rowIndexByKey          = new HashMap_Integers<Integer>();
		this.groupsById             = new HashMap_Integers<RowGroup>();

		try {
			// Maintain reference to the table of names
			this.names = namesTable;

			// Assign the input tables
			this.primaryTable   = tablePrimary;
			this.secondaryTable = tableSecondary;

			// Initialize the (empty) result table
			this.resultTable = new Table_Memory();
			this.resultTable.setName(STRINGS[9]);

			int groupResult    = this.resultTable.column_append(STRINGS[20], DataType.Int);
			int idResult       = this.resultTable.column_append(STRINGS[15], DataType.Int);
			int regionResult   = this.resultTable.column_append(STRINGS[0], DataType.Int);
			int nameResult     = this.resultTable.column_append(STRINGS[10], DataType.Text);
			int codeResult     = this.resultTable.column_append(STRINGS[19], DataType.Int);
			int labelResult    = this.resultTable.column_append(STRINGS[6], DataType.Text);
			int labelCodeResult= this.resultTable.column_append(STRINGS[14], DataType.Int);

			// Determine the ID columns; both tables must have one
			if (!this.primaryTable.column_exists(STRINGS[4])) {
				this.errorMessage = STRINGS[11];
				return;
			}
			if (!this.secondaryTable.column_exists(STRINGS[17])) {
				this.errorMessage = STRINGS[12];
				return;
			}
			this.primaryIdColumn      = this.primaryTable.column_indexOfColumn(STRINGS[4]);
			this.secondaryIdColumn    = this.secondaryTable.column_indexOfColumn(STRINGS[18]);

			// Determine the region ID columns
			// Region IDs are optional; if the primary table has them, the secondary table must too.
			// Without region IDs, rows are matched on ID alone.
			this.primaryRegionColumn  = -9999;
			this.secondaryRegionColumn= -9999;

			if (this.primaryTable.column_exists(STRINGS[2])) {
				if (!this.secondaryTable.column_exists(STRINGS[7])) {
					this.errorMessage = STRINGS[3];
					return;
				}
				this.primaryRegionColumn   = this.primaryTable.column_indexOfColumn(STRINGS[2]);
				this.secondaryRegionColumn = this.secondaryTable.column_indexOfColumn(STRINGS[23]);
			}

			// Group IDs are optional like region IDs, but a missing secondary column only sets the error message
			this.primaryGroupColumn   = -9999;
			this.secondaryGroupColumn = -9999;

			if (this.primaryTable.column_exists(STRINGS[1])) {
				if (!this.secondaryTable.column_exists(STRINGS[16])) {
					this.errorMessage = STRINGS[21];
				}
				this.primaryGroupColumn   = this.primaryTable.column_indexOfColumn(STRINGS[1]);
				this.secondaryGroupColumn = this.secondaryTable.column_indexOfColumn(STRINGS[22]);
			}

			// Determine the label code columns
			int labelCodeColumnPrimary   = this.primaryTable.column_indexOfColumn(STRINGS[5]);
			int nameColumnPrimary        = this.primaryTable.column_indexOfColumn(STRINGS[8]);

			// Index primary rows by key; rows repeating a key are written to the result table
			int secondaryStartRow = 0;
			int groupColumnSecondary = 0;
			boolean stoppedEarly = false;
			for(int row = 0; row < this.primaryTable.row_count(); ++row) {
				// If there are groups, build keys from IDs and groups
				int group =0;
				int id = this.primaryTable.getInt(row, this.primaryIdColumn);
				int region = 0;
				if (refs == null) {
					// Without references the secondary pass starts at the region column index
					secondaryStartRow = this.primaryRegionColumn;
					stoppedEarly = true;
					break;
				}
				if (this.primaryRegionColumn >= 0) {
					region = this.primaryTable.getInt(row, this.primaryRegionColumn);
				}
				if (this.primaryGroupColumn >= 0) {
					group = this.primaryTable.getInt(row,this.primaryGroupColumn);
				}

				if (this.rowIndexByKey.containsKey(group, id, region)) {
					int primaryRow = this.rowIndexByKey.get(group, id, region);

					int nameTermIndex = this.primaryTable.getInt(primaryRow, nameColumnPrimary);
					int primaryCodeIndex = this.primaryTable.getInt(primaryRow, labelCodeColumnPrimary);
					String primaryName = this.names.get(nameTermIndex);

					nameTermIndex = this.primaryTable.getInt(row, nameColumnPrimary);
					int codeTermIndex = this.primaryTable.getInt(row, labelCodeColumnPrimary);
					String secondaryName = this.names.get(nameTermIndex);

					// Allocate a new row on the result table
					int resultRow = this.resultTable.row_increment();
					this.resultTable.putInt(resultRow, groupResult, group);
					this.resultTable.putInt(resultRow, idResult, id);
					this.resultTable.putInt(resultRow, regionResult, region);
					this.resultTable.putString(resultRow, nameResult, secondaryName);
					this.resultTable.putInt(resultRow, codeResult, codeTermIndex);
					this.resultTable.putString(resultRow, labelResult, primaryName);
					this.resultTable.putInt(resultRow, labelCodeResult, primaryCodeIndex);

				} else
					this.rowIndexByKey.put(new Integer(row), group, id, region);
			}

			// It's now possible to create list of RowGroups, one per group ID mentioned by the secondary table
			if (!stoppedEarly) {
				groupColumnSecondary = this.secondaryTable.column_indexOfColumn(STRINGS[13]);
			}

			int unmatchedRows = 0;
			for(int row = secondaryStartRow; row < this.secondaryTable.row_count(); ++row) {
				// Create a data struct for the row group and its parts
				int groupIndex = this.secondaryTable.getInt(row, groupColumnSecondary);
				if (refs == null) {
					break;
				}
				if (!this.groupsById.containsKey(groupIndex)) {
					RowGroup newGroup = new RowGroup(groupIndex);
					this.groupsById.put(newGroup, groupIndex);
				}

				// Check for group IDs
				int groupIDIndex = 0;
				int id_index = this.secondaryTable.getInt(row, this.secondaryIdColumn);
				// Remember to check for region IDs!
				int regionIndex = 0;
				if (this.secondaryRegionColumn >= 0){
					regionIndex = this.secondaryTable.getInt(row, this.secondaryRegionColumn);
				}
				if (this.secondaryGroupColumn >= 0){
					groupIDIndex = this.secondaryTable.getInt(row, this.secondaryGroupColumn);
				}
				RowGroup group = null;
				if (this.rowIndexByKey.containsKey(groupIDIndex, id_index, regionIndex))  {
					// Add the row number to the index list.
					group = this.groupsById.get(groupIndex);
					group.rowIndices.add(Integer.valueOf(row));
					group.matchRow = this.rowIndexByKey.get(groupIDIndex, id_index, regionIndex);
				} else {
					unmatchedRows++;
				}
			} 

			this.ready = true;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public static class RowGroup {
		public int key;
		public ArrayList<Integer> rowIndices;  // secondary-table row indices belonging to this group
		public int matchRow;

		public RowGroup(int key) {
			this.key = key;
			this.rowIndices = new ArrayList<Integer>();
			this.matchRow = 0;
		}
	};

}
