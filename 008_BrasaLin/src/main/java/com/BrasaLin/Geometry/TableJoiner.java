/*
 * Joins two tables on a key column plus optional group and sort columns, all read as ints. The
 * constructor does all the work in two passes. The first pass indexes left rows by their (order,
 * key, group) triple and writes a row to an in-memory result table for each left row that repeats
 * an earlier triple. The second pass buckets right rows by an id column into RowGroup objects and
 * records which left row each matched. Column names and messages come from lookupStrings, which is
 * filled once when the class loads; callers check isBuilt and getError before using the result or
 * groups.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TableJoiner {
    protected Table_Abstract left;
    protected Table_Abstract right;

    public boolean isBuilt() {
        return built;
    }

    /**
     * Set to true only after both passes finish; an early return on a missing column or a caught
     * exception leaves it false.
     */
    protected boolean built;

    public String getError() {
        return error;
    }

    /**
     * Empty unless a required column check failed, in which case it holds one of the lookup
     * messages.
     */
    protected String error;

    public Table_Abstract getResult() {
        return result;
    }

    /**
     * Holds only the duplicate-triple pairs found among left rows, not the right-side matches.
     */
    protected Table_Abstract result;

    public HashMap_Integers<RowGroup> getGroups() {
        return groups;
    }

    protected HashMap_Integers<RowGroup> groups;

    /**
     * Collects right rows that share one id value; rows holds right-table row indices and index
     * the left row index of the latest match.
     */
    public static class RowGroup {
        public RowGroup(int key) {
            this.key = key;
        }

        public int key;
        public ArrayList<Integer> rows = new ArrayList<>();
        public int index = 0;
    }

    protected HashMap_Integers<String> names;

    /**
     * Maps each (order, key, group) triple to the first left row index that carried it.
     */
    protected HashMap_Integers<Integer> rowIndex;

    /**
     * -9999 marks an absent column; the loops test for index >= 0 and use 0 as the group or order
     * in that case.
     */
    protected int leftSortIndex = -9999;
    protected int leftKeyIndex = -9999;
    protected int leftGroupIndex = -9999;
    protected int rightSortIndex = -9999;
    protected int rightKeyIndex = -9999;
    protected int rightGroupIndex = -9999;


    /**
     * The result columns are appended before any column checks, so even a failed join yields a
     * table with the full schema and no rows.
     */
    public TableJoiner(Table_Abstract left, Table_Abstract right, HashMap_Integers<String> names) {
        built = false;
        error = "";

        rowIndex = new HashMap_Integers<Integer>();
        groups = new HashMap_Integers<RowGroup>();

        try {
            this.names = names;
            this.left = left;
            this.right = right;
            this.result = new Table_Memory();
            this.result.setName(lookupStrings[6]);

            // add columns
            int leftOrderIndex = this.result.column_append(lookupStrings[20], DataType.Int);
            int leftIndex = this.result.column_append(lookupStrings[19], DataType.Int);
            int leftGroupIndexTable = this.result.column_append(lookupStrings[13], DataType.Int);
            int leftNameIndex = this.result.column_append(lookupStrings[15], DataType.Text);

            int leftIdIndex = this.result.column_append(lookupStrings[23], DataType.Int);

            int rightNameIndex = this.result.column_append(lookupStrings[17], DataType.Text);
            int rightIdIndex = this.result.column_append(lookupStrings[22], DataType.Int);

            // identify key/group fields
            if (!left.column_exists(lookupStrings[0])) {
                error = lookupStrings[21];
                return;
            }
            if (!right.column_exists(lookupStrings[18])) {
                error = lookupStrings[12];
                return;
            }

            leftKeyIndex = this.left.column_indexOfColumn(lookupStrings[0]);
            rightKeyIndex = this.right.column_indexOfColumn(lookupStrings[3]);

            leftGroupIndex = -9999;
            rightGroupIndex = -9999;

            // Group columns are optional, but if the left table has one, the right table must too,
            // or construction stops here.
            if (this.left.column_exists(lookupStrings[11])) {
                if (!this.right.column_exists(lookupStrings[8])) {
                    error = lookupStrings[14];
                    return;
                }
                leftGroupIndex = this.left.column_indexOfColumn(lookupStrings[11]);
                rightGroupIndex = this.right.column_indexOfColumn(lookupStrings[10]);
            }

            leftSortIndex = -9999;
            rightSortIndex = -9999;

            if (this.left.column_exists(lookupStrings[7])) {
                if (!this.right.column_exists(lookupStrings[1])) {
                    error = lookupStrings[5];
                }
                leftSortIndex = this.left.column_indexOfColumn(lookupStrings[7]);
                rightSortIndex = this.right.column_indexOfColumn(lookupStrings[16]);
            }

            int leftFidFieldIndex = this.left.column_indexOfColumn(lookupStrings[9]);
            int leftNameFieldIndex = this.left.column_indexOfColumn(lookupStrings[4]);

            // Each left row is keyed by its triple. Example: left rows 0 and 3 both with order 0,
            // key 5, group 0 produce one result row with key 5, row 3's name and id in the left
            // columns, and row 0's in the right columns.
            for (int i = 0; i < this.left.row_count(); i++) {
                int key = this.left.getInt(i, leftKeyIndex);
                int group = 0;
                if (leftGroupIndex >= 0) group = this.left.getInt(i, leftGroupIndex);
                int order = 0;
                if (leftSortIndex >= 0) order = this.left.getInt(i, leftSortIndex);
                // A third row with the same triple is again paired with the first row, because
                // rowIndex keeps only the first index.
                if (rowIndex.containsKey(order, key, group)) {
                    // duplicate entry - record both rows in the result table
                    int rrIndex = rowIndex.get(order, key, group);
                    String lnam = names.get(this.left.getInt(rrIndex, leftNameFieldIndex));
                    int lFid = this.left.getInt(rrIndex, leftFidFieldIndex);

                    String rnam = names.get(this.left.getInt(i, leftNameFieldIndex));
                    int rFid = this.left.getInt(i, leftFidFieldIndex);

                    int newRow = this.result.row_increment();
                    this.result.putInt(newRow, leftOrderIndex, order);
                    this.result.putInt(newRow, leftIndex, key);
                    this.result.putInt(newRow, leftGroupIndexTable, group);
                    this.result.putString(newRow, leftNameIndex, rnam);
                    this.result.putInt(newRow, leftIdIndex, rFid);
                    this.result.putString(newRow, rightNameIndex, lnam);
                    this.result.putInt(newRow, rightIdIndex, lFid);
                } else {
                    rowIndex.put(new Integer(i), order, key, group);
                }
            }

            // group right rows by their id column
            int unmatched = 0;
            int rightCompIndex = this.right.column_indexOfColumn(lookupStrings[2]);

            // A right row matches when its own triple exists in rowIndex; unmatched right rows
            // only bump the counter.
            for (int i = 0; i < this.right.row_count(); i++) {
                int fid = this.right.getInt(i, rightCompIndex);
                // The group is created before the match test, so an id whose rows never match
                // still gets a RowGroup with no rows and index 0.
                if (!groups.containsKey(fid)) {
                    RowGroup rg = new RowGroup(fid);
                    groups.put(rg, fid);
                }
                int key = this.right.getInt(i, rightKeyIndex);
                int group = 0;
                if (rightGroupIndex >= 0) group = this.right.getInt(i, rightGroupIndex);
                int order = 0;
                if (rightSortIndex >= 0) order = this.right.getInt(i, rightSortIndex);
                if (rowIndex.containsKey(order, key, group)) {
                    RowGroup rg = groups.get(fid);
                    rg.rows.add(i);
                    // Overwritten by each later matching row in the same group, so it ends as the
                    // left index of the last match.
                    rg.index = rowIndex.get(order, key, group);
                } else {
                    // no match
                    unmatched++;
                }
            }


            built = true;
        } catch (final Exception ex) {
            // The exception is passed to ExceptionMonitor rather than rethrown, so the caller sees
            // only built == false.
            ExceptionMonitor.add(ex);
        }
    }

    //region Strings
    private static final String[] lookupStrings = __initStrings();

    /**
     * Reads the input as a chain of segments. Each segment's length is given by the char that
     * follows the previous segment, and each char is XORed with the stage hash and a repeating
     * 7-char key. Decoded segments fill the 24 slots in order.
     */
    private static String[] __initStrings() {
        String[] retval = new String[24];
        int retvalIndex = 0;
        String input = "";
        int length = input.length();
        int index = 0;
        char hash = 15;
        char segmentLength = 11;
        // -1 while reading the first input, 0 while reading the second
        int stage = -1;
        while (true) {
            String segment = input.substring(index, index + segmentLength);

            // Decrypt
            char[] chars = segment.toCharArray();
            for (int i = 0, end = chars.length; i < end; i++)
                chars[i] = (char)(chars[i] ^ (hash ^ "b*msou|".charAt(i % 7)));

            String decoded = new String(chars).intern();
            switch (stage) {
                default:
                    retval[retvalIndex++] = decoded;
                    index += segmentLength;
                    // When more input remains, the next char is consumed as the next segment
                    // length rather than as data.
                    if (index < length) {
                        segmentLength = input.charAt(index);
                        index++;
                    }
                    else {
                        // The first input is used up, so the loop switches to the second input
                        // with its own hash and first segment length.
                        input = "";
                        length = input.length();
                        index = 0;
                        hash = 63;
                        segmentLength = 6;
                        stage = 0;
                    }
                    break;
                case 0:
                    retval[retvalIndex++] = decoded;
                    index += segmentLength;
                    if (index < length) {
                        segmentLength = input.charAt(index);
                        index++;
                    }
                    else
                        return retval;
                    break;
            }
        }
    }
    //endregion
}
