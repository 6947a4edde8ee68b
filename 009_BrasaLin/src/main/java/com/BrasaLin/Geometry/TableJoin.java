/*
 * Pairs up rows of a left table that share a (sub, id, group) key, writing each pair as a row of a
 * new in-memory result table, then sorts rows of a right table into KeyGroup buckets and links
 * each bucket to the left row its key matches. The constructor does all of the work in two passes:
 * the left pass fills indexByKey, and the right pass reads that index. Column names and error
 * texts come from lookupStrings, which the static block builds once. Callers should check isReady
 * before they use getResultTable or getGroupsById.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TableJoin
{
	/**
	 * Set to true only after both passes finish; it stays false if a column check returns early or
	 * an exception is caught.
	 */
	protected boolean ready = false;
	public boolean isReady() { return ready; }

	protected String errorMessage = "";
	public String getErrorMessage() { return errorMessage; }

	protected Table_Abstract leftTable;
	protected Table_Abstract rightTable;
	protected Table_Abstract resultTable;
	public Table_Abstract getResultTable() { return resultTable; }
	
	/**
	 * -9999 marks an absent optional column; the passes test for >= 0, and an absent part of the
	 * key reads as 0.
	 */
	protected int leftSubColumn = -9999, leftIdColumn = -9999, leftGroupColumn = -9999;
	protected int rightSubColumn = -9999, rightIdColumn = -9999, rightGroupColumn = -9999;

	/**
	 * Maps a (sub, id, group) triple to the first left-row index seen with that key; later rows
	 * with the same key never replace it.
	 */
	protected HashMap_Integers<Integer> indexByKey = new HashMap_Integers<>(); 
	protected HashMap_Integers<KeyGroup> groupsById = new HashMap_Integers<>();
	public HashMap_Integers<KeyGroup> getGroupsById() { return groupsById; }

	protected HashMap_Integers<String> labelsById;

	public TableJoin(Table_Abstract leftTable, Table_Abstract rightTable, HashMap_Integers<String> labelsById)
	{
		try
		{
			this.labelsById = labelsById;
			this.leftTable = leftTable;
			this.rightTable = rightTable;

			// The result columns are appended before any column check, so an early return still
			// leaves a result table with its full schema and zero rows.
			resultTable = new Table_Memory();
			resultTable.setName(lookupStrings[19]);
			
			int subColumn = resultTable.column_append(lookupStrings[3], DataType.Int);
			int idColumn = resultTable.column_append(lookupStrings[13], DataType.Int);
			int groupColumn = resultTable.column_append(lookupStrings[18], DataType.Int);
			int leftLabelColumn = resultTable.column_append(lookupStrings[12], DataType.Text);
			int rightNumberColumn = resultTable.column_append(lookupStrings[22], DataType.Int);
			int rightLabelColumn = resultTable.column_append(lookupStrings[1], DataType.Text);
			int numberColumn = resultTable.column_append(lookupStrings[14], DataType.Int);

			// A failed check sets errorMessage and returns with ready still false.
			if( !leftTable.column_exists(lookupStrings[5])) { errorMessage = lookupStrings[15]; return; }
			if( !rightTable.column_exists(lookupStrings[0])) { errorMessage = lookupStrings[10]; return; }

			leftIdColumn = leftTable.column_indexOfColumn(lookupStrings[5]);
			rightIdColumn = rightTable.column_indexOfColumn(lookupStrings[11]);
			leftGroupColumn = -9999;
			rightGroupColumn = -9999;
			// The group column is optional, and the right table must have a matching column only
			// when the left table has one.
			if( leftTable.column_exists(lookupStrings[17]) )
			{
				if( !rightTable.column_exists(lookupStrings[2])) { errorMessage = lookupStrings[6]; return; }
				leftGroupColumn = leftTable.column_indexOfColumn(lookupStrings[17]);
				rightGroupColumn = rightTable.column_indexOfColumn(lookupStrings[16]);
			}
			leftSubColumn = -9999;
			rightSubColumn = -9999;
			if( leftTable.column_exists(lookupStrings[23]) )
			{
				if( !rightTable.column_exists(lookupStrings[4]) ) { errorMessage = lookupStrings[21]; }				
				leftSubColumn = leftTable.column_indexOfColumn(lookupStrings[23]);
				rightSubColumn = rightTable.column_indexOfColumn(lookupStrings[7]);
			}
			

			int leftNumberColumn = leftTable.column_indexOfColumn(lookupStrings[9]);
			int leftLeftLabelIdColumn = leftTable.column_indexOfColumn(lookupStrings[20]);

			// Rows of the left table whose (sub, id, group) key was already seen are written to the result table
			for(int r = 0; r < leftTable.row_count(); r++)
			{
				int sub = 0;
				int id = leftTable.getInt(r, leftIdColumn);
				int group = 0;
				if( leftGroupColumn >= 0 ) { group = leftTable.getInt(r, leftGroupColumn); }
				if( leftSubColumn >= 0 ) { sub = leftTable.getInt(r, leftSubColumn); }

				if( indexByKey.containsKey(sub, id, group) )
				{
					int r1 = (int) indexByKey.get(sub, id, group);

					int leftLabelId = leftTable.getInt(r1, leftLeftLabelIdColumn);
					int leftNumber = leftTable.getInt(r1, leftNumberColumn);
					String leftLabel = labelsById.get(leftLabelId);

					int rightLabelId = leftTable.getInt(r, leftLeftLabelIdColumn);
					int rightSub = leftTable.getInt(r, leftNumberColumn);
					String rightLabel = labelsById.get(rightLabelId);

					// r1 is reused here to hold the index of the new result row.
					r1 = resultTable.row_increment();

					resultTable.putInt(r1, subColumn, sub);
					resultTable.putInt(r1, idColumn, id);
					resultTable.putInt(r1, groupColumn, group);
					resultTable.putString(r1, leftLabelColumn, rightLabel);
					resultTable.putInt(r1, rightNumberColumn, rightSub);
					resultTable.putString(r1, rightLabelColumn, leftLabel);
					resultTable.putInt(r1, numberColumn, leftNumber);
				}
				else
				{
					indexByKey.put(new Integer(r), sub, id, group);
				}
			}

			int unmatchedCount = 0;
			int rightSubColumn1 = rightTable.column_indexOfColumn(lookupStrings[8]);
			// Rows of the right table are grouped and linked to the matching left row
			for(int r = 0; r < rightTable.row_count(); r++)
			{
				int sub1 = rightTable.getInt(r, rightSubColumn1);

				if( !groupsById.containsKey(sub1) )
				{
					KeyGroup group = new KeyGroup(sub1);
					groupsById.put(group, sub1);
				}

				int sub = 0;
				int id = rightTable.getInt(r, rightIdColumn);
				int group = 0;
				if( rightGroupColumn >= 0 ) { group = rightTable.getInt(r, rightGroupColumn); }
				if( rightSubColumn >= 0 ) { sub = rightTable.getInt(r, rightSubColumn); };

				if( indexByKey.containsKey(sub, id, group) )
				{
					KeyGroup group1 = (KeyGroup) groupsById.get(sub1);
					group1.rowIndices.add(r);
					// Each later matching row in the same group overwrites matchRow, so it ends up
					// holding the left row for the last match.
					group1.matchRow = indexByKey.get(sub, id, group);
				}
				else
				{
					unmatchedCount++;
				}
			}

			ready = true;

		}
		catch( java.lang.Exception ex ) { ExceptionMonitor.add(ex); }

	}
	
	/**
	 * Filled once by the static block with 24 entries that serve as column names and error
	 * messages.
	 */
	private static final String[] lookupStrings;
	static
		{
		String[] strings = new String[24];
		int i = 0;

		String inVanilla = "";
		int ici = inVanilla.length();
		int istep = 15;
		int c = -1;
		int mod = 55;
		int r = -1;
		// Each pass cuts a chunk from inVanilla, 15 chars first and then a length read from the
		// char after the previous chunk, and XORs every char with key ^ a seven-value table chosen
		// by t % 7. Once the first block is used up, the loop resets for a second block with step
		// 6 and mod 58. Setting r to 0 makes it stop after that block.
		b1: do
		{
			c++;
			String s = inVanilla.substring(c, c + istep);
			char[] ca = s.toCharArray();
			// The mask keeps the key inside the 16-bit range of a char.
			int key = 65535 & mod;
			int len = ca.length;
			for( int t = 0; t < len; t++ )
			{
				char b = (char) 0;
				switch( t % 7 ) {
				case 0: b = (char) 8; break;
				case 1: b = (char) 52; break;
				case 2: b = (char) 81; break;
				case 3: b = (char) 84; break;
				case 4: b = (char) 69; break;
				case 5: b = (char) 66; break;
				case 6: b = (char) 91; break;
				}

				ca[t] ^= (key ^ b);
			}

			final String unist = new String(ca).intern();
			strings[i++] = unist;
			c += istep;
			if( c < ici )
			{
				istep = (int) inVanilla.charAt(c);
				continue b1;
			}
			if( r == 0 ) { break b1; }

			// The second block of strings is decoded with another key
			inVanilla = "";
			ici = inVanilla.length();
			istep = 6;
			c = -1;
			mod = 58;
			r = 0;
		} while( true );
		lookupStrings = strings;
	}
	

	/**
	 * key is the right-table column value, rowIndices lists the right rows whose triple matched,
	 * and matchRow is the matched left row, which stays 0 if no row in the group matched.
	 */
	public static class KeyGroup
	{
		public int key;
		public ArrayList<Integer> rowIndices = new ArrayList<Integer>();
		public int matchRow = 0;
 
		public KeyGroup(int node)
		{
			this.key = node;
		}
	}

}
