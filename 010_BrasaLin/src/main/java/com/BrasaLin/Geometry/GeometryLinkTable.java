/*
 * Finds source rows that share the same group, key and sub-key triple, and builds an in-memory
 * result table that pairs each later duplicate with the first row seen for that triple. It then
 * scans the target table and gathers its rows into RowGroup buckets keyed by a target column; each
 * bucket records which target rows matched a source triple and the source row they matched.
 * Everything runs in the constructor. Callers should check isReady() before using getResultTable()
 * or getGroups(), and read getErrorMessage() when it is false.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class GeometryLinkTable {

    /**
     * Set to true only after both scans finish; an early return on a missing column, or any
     * exception, leaves it false.
     */
    protected boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    protected String errorMessage = "";

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The result table is created and its columns added before any validation, so it exists,
     * possibly empty, even when the constructor stops early.
     */
    protected Table_Abstract sourceTable;
    protected Table_Abstract targetTable;
    protected Table_Abstract resultTable;

    public Table_Abstract getResultTable() {
        return resultTable;
    }

    /**
     * -9999 means the column was not found; the scans test for >= 0 to decide whether to read a
     * column or use 0 instead.
     */
    protected int sourceGroupColumn = -9999;
    protected int sourceKeyColumn = -9999;
    protected int sourceSubColumn = -9999;
    protected int targetGroupColumn = -9999;
    protected int targetKeyColumn = -9999;
    protected int targetSubColumn = -9999;

    /**
     * Maps a (group, key, sub) triple to the index of the first source row that had it. Entries
     * are never overwritten, so every later duplicate links back to that first row.
     */
    protected HashMap_Integers<Integer> rowLookup = new HashMap_Integers<>();

    /**
     * Keyed by the value of a target-table column; one RowGroup is created per distinct value.
     */
    protected HashMap_Integers<RowGroup> groups = new HashMap_Integers<>();

    public HashMap_Integers<RowGroup> getGroups(){
        return groups;
    }

    /**
     * Resolves the integer name codes stored in the source name column to display text.
     */
    protected HashMap_Integers<String> names;

    /**
     * Column names, the table name and error messages, filled once by the static block below.
     */
    private static final String[] TEXT;

    static {
        String[] decoded = new String[24];
        int count = decodeBlob("", (char) 14, 47, decoded, 0);
        // The second call starts writing at the count returned by the first, so the two blobs fill
        // consecutive slots of the same array.
        decodeBlob("", (char) 14, 38, decoded, count);
        TEXT = decoded;
    }

    // Each blob holds length-prefixed chunks; the first chunk's length is given separately.
    private static int decodeBlob(String blob, int firstLength, int key, String[] out, int count) {
        // Each chunk after the first is preceded by one char holding its length. With firstLength
        // 14, the first chunk is chars 0..13, char 14 gives the next length, and that chunk starts
        // at 15. Starting position at -1 lets the same increment skip that length char on every
        // pass.
        int length = blob.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            out[count++] = decode(blob.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = blob.charAt(position);
        }
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 86;
                    break;
                case 5:
                    mask = 97;
                    break;
                default:
                    mask = 67;
                    break;
            }
            // Each char is XORed with the key combined with a mask that cycles through seven
            // values by position. XOR reverses itself, so applying the same key and masks twice
            // gives back the input.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public GeometryLinkTable(Table_Abstract sourceTable, Table_Abstract targetTable, HashMap_Integers<String> names) {

        try {

            this.names = names;

            this.sourceTable = sourceTable;
            this.targetTable = targetTable;

            this.resultTable = new Table_Memory();
            this.resultTable.setName(TEXT[11]);

            int group = resultTable.column_append(TEXT[3], DataType.Int);
            int id = resultTable.column_append(TEXT[16], DataType.Int);
            int subColumn = resultTable.column_append(TEXT[17], DataType.Int);
            int name = resultTable.column_append(TEXT[4], DataType.Text);
            int geoId = resultTable.column_append(TEXT[1], DataType.Int);
            int linkedName = resultTable.column_append(TEXT[12], DataType.Text);
            int linkedGeoId = resultTable.column_append(TEXT[5], DataType.Int);

            // the key columns are required in both tables
            if (!this.sourceTable.column_exists(TEXT[13])) {
                errorMessage = TEXT[19];
                return;
            }
            if (!this.targetTable.column_exists(TEXT[2])) {
                errorMessage = TEXT[8];
                return;
            }
            sourceKeyColumn = this.sourceTable.column_indexOfColumn(TEXT[13]);
            targetKeyColumn = this.targetTable.column_indexOfColumn(TEXT[14]);

            // optional sub key columns
            if(this.sourceTable.column_exists(TEXT[9])){

                if(!this.targetTable.column_exists(TEXT[23])) {
                    errorMessage = TEXT[7];
                    return;
                }

                sourceSubColumn = this.sourceTable.column_indexOfColumn(TEXT[9]);
                targetSubColumn = this.targetTable.column_indexOfColumn(TEXT[22]);
            }

            // optional group columns
            if(this.sourceTable.column_exists(TEXT[10])) {

                if (!this.targetTable.column_exists(TEXT[15])) {
                    errorMessage = TEXT[20];
                }
                sourceGroupColumn = this.sourceTable.column_indexOfColumn(TEXT[10]);
                targetGroupColumn = this.targetTable.column_indexOfColumn(TEXT[0]);
            }

            int idColumn = this.sourceTable.column_indexOfColumn(TEXT[18]);
            int nameColumn = this.sourceTable.column_indexOfColumn(TEXT[21]);

            for (int x = 0; x < this.sourceTable.row_count(); x++) {

                int t = this.sourceTable.getInt(x, sourceKeyColumn);

                // Absent optional columns read as 0, so without a sub column every source row has
                // the triple (group, key, 0).
                int sub = 0;
                if (sourceSubColumn >= 0){
                    sub = this.sourceTable.getInt(x, sourceSubColumn);
                }

                int geo = 0;
                if(sourceGroupColumn >= 0){
                    geo = this.sourceTable.getInt(x, sourceGroupColumn);
                }

                if (rowLookup.containsKey(geo, t, sub)) {

                    // a row with the same key was seen before: record the pair
                    int p = rowLookup.get(geo, t, sub);

                    int c = x;

                    // The parent is the first row recorded for the triple and the child is the
                    // current row x. Source rows 0, 3 and 7 with equal triples give two result
                    // rows, linking 3 to 0 and 7 to 0.
                    int pName = sourceTable.getInt(p, nameColumn);

                    int pid = sourceTable.getInt(p, idColumn);
                    String parentName = names.get(pName);

                    int cName = sourceTable.getInt(c, nameColumn);

                    int cid = sourceTable.getInt(c, idColumn);
                    String childName = names.get(cName);

                    int LrowId = resultTable.row_increment();

                    resultTable.putInt(LrowId, group, geo);
                    resultTable.putInt(LrowId, id, t);
                    resultTable.putInt(LrowId, subColumn, sub);
                    resultTable.putString(LrowId, name, childName);
                    resultTable.putInt(LrowId, geoId, cid);

                    resultTable.putString(LrowId, linkedName, parentName);
                    resultTable.putInt(LrowId, linkedGeoId, pid);

                } else {
                    rowLookup.put(new Integer(x), geo, t, sub);
                }
            }

            int groupColumn = this.targetTable.column_indexOfColumn(TEXT[6]);

            int unmatched = 0;

            for (int x = 0; x < this.targetTable.row_count(); x++) {

                // A bucket is created for every target row's value before matching is tested, so a
                // group may end up with an empty rows list.
                int geoTreeId = this.targetTable.getInt(x, groupColumn);

                if(!groups.containsKey(geoTreeId)) {
                    RowGroup newGroup = new RowGroup(geoTreeId);
                    this.groups.put(newGroup, geoTreeId);
                }

                int t = this.targetTable.getInt(x, this.targetKeyColumn);

                int subId = 0;
                if (targetSubColumn >= 0) {
                     subId = this.targetTable.getInt(x, targetSubColumn);
                }
                int cdId = 0;
                if(targetGroupColumn>=0){
                    cdId = this.targetTable.getInt(x, targetGroupColumn);
                }

                // Target rows are matched by the same triple the source scan recorded, with absent
                // columns read as 0 on both sides.
                if (rowLookup.containsKey(cdId,t,subId)) {

                    RowGroup g = this.groups.get(geoTreeId);

                    g.rows.add(x);

                    int parentRow = rowLookup.get(cdId,t,subId);

                    // Overwritten by each matching row, so it ends up as the source row matched by
                    // the last matching target row in the group.
                    g.linkedRow = parentRow;

                } else {
                    unmatched++;
                }
            }
            this.ready = true;

        }catch (Exception e){
            // Failures are logged rather than rethrown, so callers only see ready stay false.
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Collects the target rows of one group and the source row they matched. linkedRow stays 0
     * until a match happens, so an empty rows list is what tells that no row in the group matched.
     */
    public static class RowGroup {

        public int groupKey;

        public ArrayList<Integer> rows = new ArrayList<>();
        public int linkedRow = 0;

        public RowGroup(int groupKey) {
            this.groupKey = groupKey;
        }

    }
}
