package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class GeometryTableJoin {

    protected boolean ready;

    public boolean isReady() {
        return ready;
    }

    protected String error;

    public String getError() {
        return this.error;
    }

    protected Table_Abstract leftTable;
    protected Table_Abstract rightTable;
    protected Table_Abstract resultTable;

    public Table_Abstract getResultTable() {
        return this.resultTable;
    }

    protected int thirdLeftKeyIndex;
    protected int leftKeyIndex;
    protected int secondLeftKeyIndex;
    protected int thirdRightKeyIndex;
    protected int rightKeyIndex;
    protected int secondRightKeyIndex;

    protected HashMap_Integers<Integer> rowIndex;
    public static class RowGroup {
        public int key;
        public ArrayList<Integer> rowIndices;
        public int mappedRow;

        public RowGroup(int key) {
            this.rowIndices = new ArrayList<>();
            this.mappedRow = 0;
            this.key = key;
        }
    }
    protected HashMap_Integers<RowGroup> groups;

    public HashMap_Integers<RowGroup> getGroups() {
        return this.groups;
    }

    protected HashMap_Integers<String> names;

    public GeometryTableJoin(Table_Abstract leftTable, Table_Abstract rightTable, HashMap_Integers<String> names) {
        this.ready = false;
        this.error = "";

        this.thirdLeftKeyIndex = -9999;
        this.leftKeyIndex = -9999;
        this.secondLeftKeyIndex = -9999;
        this.thirdRightKeyIndex = -9999;
        this.rightKeyIndex = -9999;
        this.secondRightKeyIndex = -9999;

        this.rowIndex = new HashMap_Integers<Integer>();
        this.groups = new HashMap_Integers<RowGroup>();

        try {
            this.names = names;

            this.leftTable = leftTable;
            this.rightTable = rightTable;

            // create a table to hold results
            this.resultTable = new Table_Memory();
            this.resultTable.setName(lookupStrings[14]);
            int thirdLeftKeyColId = resultTable.column_append(lookupStrings[13], DataType.Int);
            int leftKeyColId = resultTable.column_append(lookupStrings[5], DataType.Int);
            int secondLeftKeyColId = resultTable.column_append(lookupStrings[20], DataType.Int);
            int leftNameColId = resultTable.column_append(lookupStrings[9], DataType.Text);
            int leftGroupColId = resultTable.column_append(lookupStrings[12], DataType.Int);
            int rightNameColId = resultTable.column_append(lookupStrings[22], DataType.Text);
            int rightGroupColId = resultTable.column_append(lookupStrings[23], DataType.Int);

            if (!this.leftTable.column_exists(lookupStrings[3])) {
                this.error = lookupStrings[10];
                return;
            }
            if (!this.rightTable.column_exists(lookupStrings[19])) {
                this.error = lookupStrings[6];
                return;
            }

            this.leftKeyIndex = leftTable.column_indexOfColumn(lookupStrings[3]);
            this.rightKeyIndex = rightTable.column_indexOfColumn(lookupStrings[8]);

            this.secondLeftKeyIndex = -9999;
            this.secondRightKeyIndex = -9999;
            if (this.leftTable.column_exists(lookupStrings[17])) {
                if (!this.rightTable.column_exists(lookupStrings[0])) {
                    this.error = lookupStrings[4];
                    return;
                }
                this.secondLeftKeyIndex = leftTable.column_indexOfColumn(lookupStrings[17]);
                this.secondRightKeyIndex = rightTable.column_indexOfColumn(lookupStrings[1]);
            }

            this.thirdLeftKeyIndex = -9999;
            this.thirdRightKeyIndex = -9999;
            if (this.leftTable.column_exists(lookupStrings[18])) {
                if (!this.rightTable.column_exists(lookupStrings[7])) {
                    this.error = lookupStrings[21];
                }
                this.thirdLeftKeyIndex = leftTable.column_indexOfColumn(lookupStrings[18]);
                this.thirdRightKeyIndex = rightTable.column_indexOfColumn(lookupStrings[16]);
            }

            int leftGroupIndex = leftTable.column_indexOfColumn(lookupStrings[11]);
            int leftNameIndex = leftTable.column_indexOfColumn(lookupStrings[2]);

            // index the left table by key; rows with a key seen before go to the result table
            for (int row = 0; row < this.leftTable.row_count(); row++) {
                int leftKey = this.leftTable.getInt(row, this.leftKeyIndex);
                int secondLeftKey = 0;
                 if (this.secondLeftKeyIndex >= 0) {
                    secondLeftKey = this.leftTable.getInt(row, this.secondLeftKeyIndex);
                }
                int thirdLeftKey = 0;
                if (this.thirdLeftKeyIndex >= 0) {
                    thirdLeftKey = this.leftTable.getInt(row, this.thirdLeftKeyIndex);
                }

                if (this.rowIndex.containsKey(thirdLeftKey, leftKey, secondLeftKey)) {

                    int mappedRow = this.rowIndex.get(thirdLeftKey, leftKey, secondLeftKey);

                    int leftNameKey = this.leftTable.getInt(mappedRow, leftNameIndex);
                    int leftGroup = this.leftTable.getInt(mappedRow, leftGroupIndex);
                    String leftName = this.names.get(leftNameKey);

                    int rightNameKey = this.leftTable.getInt(row, leftNameIndex);
                    int rightGroup = this.leftTable.getInt(row, leftGroupIndex);
                    String rightName = this.names.get(rightNameKey);

                    int resultRow = this.resultTable.row_increment();

                    this.resultTable.putInt(resultRow, thirdLeftKeyColId, thirdLeftKey);
                    this.resultTable.putInt(resultRow, leftKeyColId, leftKey);
                    this.resultTable.putInt(resultRow, secondLeftKeyColId, secondLeftKey);
                    this.resultTable.putString(resultRow, leftNameColId, rightName);
                    this.resultTable.putInt(resultRow, leftGroupColId, rightGroup);
                    this.resultTable.putString(resultRow, rightNameColId, leftName);
                    this.resultTable.putInt(resultRow, rightGroupColId, leftGroup);
                }
                else {
                    this.rowIndex.put(Integer.valueOf(row), thirdLeftKey, leftKey, secondLeftKey);
                }

            }

            int unmatchedRows = 0;
            int rightGroupIndex = this.rightTable.column_indexOfColumn(lookupStrings[15]);

            // group the rows of the right table that match a row of the left table
            for (int row = 0; row < this.rightTable.row_count(); row++) {
                int rightGroupKey = this.rightTable.getInt(row, rightGroupIndex);

                if(!this.groups.containsKey(rightGroupKey)) {
                    RowGroup rowGroup = new RowGroup(rightGroupKey);
                    this.groups.put(rowGroup, rightGroupKey);
                }

                int rightKey = this.rightTable.getInt(row, this.rightKeyIndex);
                int secondRightKey = 0;
                if (this.secondRightKeyIndex >= 0) {
                    secondRightKey = this.rightTable.getInt(row, this.secondRightKeyIndex);
                }
                int thirdRightKey = 0;
                if (this.thirdRightKeyIndex >= 0) {
                    thirdRightKey = this.rightTable.getInt(row, this.thirdRightKeyIndex);
                }

                if (this.rowIndex.containsKey(thirdRightKey, rightKey, secondRightKey)) {
                    RowGroup rowGroup = groups.get(rightGroupKey);

                    rowGroup.rowIndices.add(Integer.valueOf(row));
                    rowGroup.mappedRow = this.rowIndex.get(thirdRightKey, rightKey, secondRightKey);

                }
                else {
                    unmatchedRows++;
                }
            }

            this.ready = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    private static final String[] lookupStrings;

    static {
        String[] decoded = new String[24];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true) {
            int key = 103;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charIndex = 0;
                while (true) {
                    if (chars.length <= charIndex) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                lookupStrings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 92;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 9;
                            break;
                        case 2:
                            mask = 90;
                            break;
                        case 3:
                            mask = 82;
                            break;
                        case 4:
                            mask = 103;
                            break;
                        case 5:
                            mask = 59;
                            break;
                        default:
                            mask = 86;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
