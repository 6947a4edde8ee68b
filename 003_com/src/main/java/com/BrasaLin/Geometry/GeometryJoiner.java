package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class GeometryJoiner {
    protected boolean loaded;
    protected String errorMessage;

    protected Table_Abstract sourceTable;
    protected Table_Abstract lookupTable;

    protected Table_Abstract resultTable;

    protected int sourceCategoryIndex;
    protected int sourceKeyIndex;
    protected int sourceParentIndex;
    protected int lookupCategoryIndex;
    protected int lookupKeyIndex;
    protected int lookupParentIndex;

    protected HashMap_Integers<Integer> rowKeyIndex;
    protected HashMap_Integers<KeyGroup> groups;
    protected HashMap_Integers<String> names;

    private static final String[] stringTable;

    public boolean isLoaded() {
        return loaded;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Table_Abstract getResultTable() {
        return resultTable;
    }

    public HashMap_Integers<KeyGroup> getGroups() {
        return groups;
    }

    public GeometryJoiner(Table_Abstract sourceTable, Table_Abstract lookupTable, HashMap_Integers<String> names) {
        this.loaded = false;
        this.errorMessage = "";
        this.sourceCategoryIndex = -9999;
        this.sourceKeyIndex = -9999;
        this.sourceParentIndex = -9999;
        this.lookupCategoryIndex = -9999;
        this.lookupKeyIndex = -9999;
        this.lookupParentIndex = -9999;
        this.rowKeyIndex = new HashMap_Integers<>();
        this.groups = new HashMap_Integers<>();

        try {
            this.names = names;
            this.sourceTable = sourceTable;
            this.lookupTable = lookupTable;

            // create result table
            this.resultTable = new Table_Memory();

            // build columns

            this.resultTable.setName(stringTable[8]);

            int resultCategoryColumn = this.resultTable.column_append(stringTable[9], DataType.Int);
            int resultKeyColumn = this.resultTable.column_append(stringTable[10], DataType.Int);
            int resultParentColumn = this.resultTable.column_append(stringTable[14], DataType.Int);
            int resultNameColumn = this.resultTable.column_append(stringTable[22], DataType.Text);
            int resultValueColumn = this.resultTable.column_append(stringTable[1], DataType.Int);
            int resultFirstNameColumn = this.resultTable.column_append(stringTable[2], DataType.Text);
            int resultFirstValueColumn = this.resultTable.column_append(stringTable[16], DataType.Int);

            // check for source table existence of identifier column, return error if
            // not present
            if (!this.sourceTable.column_exists(stringTable[4])) {
                this.errorMessage = stringTable[23];
                return;
            }
            // check for lookup table existence of identifier column, return error if not
            // present
            if (!this.lookupTable.column_exists(stringTable[18])) {
                this.errorMessage = stringTable[11];
                return;
            }
            // set key column index for source and lookup tables
            this.sourceKeyIndex = this.sourceTable.column_indexOfColumn(stringTable[4]);
            this.lookupKeyIndex = this.lookupTable.column_indexOfColumn(stringTable[21]);

            // parent indexes stay at -9999 unless the source table has a parent column
            this.sourceParentIndex = -9999;
            this.lookupParentIndex = -9999;
            // if the source table has a parent column, the lookup table needs one too,
            // return error if not present
            if (this.sourceTable.column_exists(stringTable[12])) {
                if (!this.lookupTable.column_exists(stringTable[15])) {
                    this.errorMessage = stringTable[6];
                    return;
                }
                // set index of parent columns for source and lookup tables
                this.sourceParentIndex = this.sourceTable.column_indexOfColumn(stringTable[12]);
                this.lookupParentIndex = this.lookupTable.column_indexOfColumn(stringTable[5]);
            }
            // category indexes stay at -9999 unless the source table has a category column
            this.sourceCategoryIndex = -9999;
            this.lookupCategoryIndex = -9999;
            if (this.sourceTable.column_exists(stringTable[7])) {
                // record an error if the lookup table lacks the category column, but
                // continue
                if (!this.lookupTable.column_exists(stringTable[17])) {
                    this.errorMessage = stringTable[19];
                }
                this.sourceCategoryIndex = this.sourceTable.column_indexOfColumn(stringTable[7]);
                this.lookupCategoryIndex = this.lookupTable.column_indexOfColumn(stringTable[3]);
            }

            // add source table rows to the hash map index
            int sourceValueColumn = this.sourceTable.column_indexOfColumn(stringTable[20]);
            final int sourceNameIdColumn = this.sourceTable.column_indexOfColumn(stringTable[13]);
            for (int row = 0; row < this.sourceTable.row_count(); ++row) {
                int key = this.sourceTable.getInt(row, this.sourceKeyIndex);
                int parent = 0;
                if (this.sourceParentIndex >= 0) {
                    parent = this.sourceTable.getInt(row, this.sourceParentIndex);
                }
                int category = 0;
                if (this.sourceCategoryIndex >= 0) {
                    category = this.sourceTable.getInt(row, this.sourceCategoryIndex);
                }
                // a repeated key builds a result row paired with its first occurrence,
                // else the row is added to the hash map
                if (this.rowKeyIndex.containsKey(category, key, parent)) {
                    int firstRow = this.rowKeyIndex.get(category, key, parent);
                    int firstNameId = this.sourceTable.getInt(firstRow, sourceNameIdColumn);
                    int firstValue = this.sourceTable.getInt(firstRow, sourceValueColumn);
                    String firstName = this.names.get(firstNameId);
                    int nameId = this.sourceTable.getInt(row, sourceNameIdColumn);
                    int value = this.sourceTable.getInt(row, sourceValueColumn);
                    String name = this.names.get(nameId);

                    int resultRow = this.resultTable.row_increment();
                    this.resultTable.putInt(resultRow, resultCategoryColumn, category);
                    this.resultTable.putInt(resultRow, resultKeyColumn, key);
                    this.resultTable.putInt(resultRow, resultParentColumn, parent);
                    this.resultTable.putString(resultRow, resultNameColumn, name);
                    this.resultTable.putInt(resultRow, resultValueColumn, value);
                    this.resultTable.putString(resultRow, resultFirstNameColumn, firstName);
                    this.resultTable.putInt(resultRow, resultFirstValueColumn, firstValue);

                } else {
                    this.rowKeyIndex.put(new Integer(row), category, key, parent);
                }
            }

            // go through each row of lookup table and get list of all rows that reference
            // the same object key
            int unmatchedCount = 0;
            int groupColumn = this.lookupTable.column_indexOfColumn(stringTable[0]);
            for (int row = 0; row < this.lookupTable.row_count(); ++row) {
                int groupKey = this.lookupTable.getInt(row, groupColumn);

                // insert reference keys into an array list then add the array list to a hash
                // map indexed by the object key
                if (!this.groups.containsKey(groupKey)) {
                    KeyGroup value = new KeyGroup(groupKey);
                    this.groups.put(value, groupKey);
                }
                int key = this.lookupTable.getInt(row, this.lookupKeyIndex);
                int parent = 0;
                if (this.lookupParentIndex >= 0) {
                    parent = this.lookupTable.getInt(row, this.lookupParentIndex);
                }
                int category = 0;
                if (this.lookupCategoryIndex >= 0) {
                    category = this.lookupTable.getInt(row, this.lookupCategoryIndex);
                }

                // check for key exists
                if (this.rowKeyIndex.containsKey(category, key, parent)) {
                    KeyGroup keyGroup = this.groups.get(groupKey);
                    keyGroup.members.add(row);
                    keyGroup.matchRow = this.rowKeyIndex.get(category, key, parent);
                } else {
                    ++unmatchedCount;
                }
            }
            this.loaded = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // decodes the table and column names used above
    static {
        String[] strings = new String[24];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer:
        while (true) {
            int seed = 112;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 54;
                            break;
                        case 1:
                            mask = 63;
                            break;
                        case 2:
                            mask = 54;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 99;
                            break;
                        case 5:
                            mask = 5;
                            break;
                        default:
                            mask = 111;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        stringTable = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u0006';
                        pos = -1;
                        break;
                }
                seed = 3;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    // an object key with the lookup rows that reference it and the matched source row
    public static class KeyGroup {
        public int key;
        public ArrayList<Integer> members;
        public int matchRow;

        public KeyGroup(final int key) {
            this.members = new ArrayList<>();
            this.matchRow = 0;
            this.key = key;
        }
    }
}
