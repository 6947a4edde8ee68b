package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryLoader extends ProjectGeometryStore {

    public class RowGroup {
        public int key;
        public ArrayList<Integer> rows = new ArrayList<Integer>();
        public int rowIndex = 0;

        public RowGroup(int key) {
            this.key = key;
        }
    }

    public static String labelFirst;
    public static String labelSecond;
    public static String labelThird;

    protected HashMap_Integers<RowGroup> groupsByKey = new HashMap_Integers<>();
    protected HashMap_Integers<Integer> rowIndexByKey = new HashMap_Integers<>();

    protected Table_Abstract sourceTable = null;
    protected Table_Abstract auxTable = null;
    protected Table_Abstract unitTable = null;

    public String errorMessage = "";

    protected boolean hasOptionalColumnB = false;
    protected boolean hasOptionalColumnA = false;
    protected boolean hasExtraFlagY = false;
    protected boolean hasExtraFlagZ = false;
    protected int keyColumnSource;
    protected int optionalKeyColumnSource;
    protected int optionalColumnA;
    protected int keyColumnUnit;
    protected int optionalKeyColumnUnit;
    protected int optionalColumnUnit;
    protected int unitStartColumn;
    protected int unitEndColumn;
    protected int unitExtraColumn;
    protected int unmatchedCount = 0;

    private static final String[] strings;

    static {
        String[] decoded = new String[31];
        int count = decodeBlock("", '\u000b', 31, decoded, 0);
        decodeBlock("", '\t', 123, decoded, count);
        strings = decoded;
        labelFirst = strings[15];
        labelSecond = strings[2];
        labelThird = strings[13];
    }

    public GeometryLoader(String projectName) throws Exception {
        super();
        try {
            this.projectName = projectName;

            String projectPath = SharedApplicationData.geometryProjectPath();
            projectDirectory = com.SoldeBex.Tools.Tools_FileSystem.confirmSubDirectoryExists(
                    projectPath, this.projectName);

            parameterFilePath = projectDirectory + "" + strings[6];
            parameters.read(parameterFilePath);

            loaded = true;

        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    protected boolean checkUnitColumns() {
        try {
            if (!unitTable.column_exists(strings[21])) {
                errorMessage = strings[30];
                return false;
            }

            if (!unitTable.column_exists(strings[16])) {
                errorMessage = strings[26];
                return false;
            }

            if (!unitTable.column_exists(strings[29])) {
                errorMessage = strings[24];
                return false;
            }

            unitStartColumn = unitTable.column_indexOfColumn(strings[14]);
            unitEndColumn = unitTable.column_indexOfColumn(strings[5]);
            unitExtraColumn = unitTable.column_indexOfColumn(strings[22]);
            return true;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
        return false;
    }

    protected boolean buildIndexes() {
        String currentProject = ProjectGeometryStore.getCurrentProject();
        try {
            groupsByKey.clear();
            rowIndexByKey.clear();

            // Optional columns count as absent unless found below
            optionalColumnA = -1;
            optionalColumnUnit = -1;
            optionalKeyColumnSource = -1;
            optionalKeyColumnUnit = -1;

            if (!sourceTable.column_exists(strings[0])) {
                errorMessage = strings[18];
                return false;
            }
            if (!unitTable.column_exists(strings[3])) {
                errorMessage = strings[4];
                return false;
            }

            keyColumnSource = sourceTable.column_indexOfColumn(strings[10]);
            keyColumnUnit = unitTable.column_indexOfColumn(strings[1]);

            hasOptionalColumnA = sourceTable.column_exists(strings[12]);
            if (hasOptionalColumnA) {
                if (!unitTable.column_exists(strings[20])) {
                    errorMessage = strings[28];
                    return false;
                }
                optionalColumnA = sourceTable.column_indexOfColumn(strings[23]);
                optionalColumnUnit = unitTable.column_indexOfColumn(strings[25]);
            }

            hasOptionalColumnB = sourceTable.column_exists(strings[27]);
            if (hasOptionalColumnB) {
                if (!unitTable.column_exists(strings[19])) {
                    errorMessage = strings[17];
                    return false;
                }
                optionalKeyColumnSource = sourceTable.column_indexOfColumn(strings[11]);
                optionalKeyColumnUnit = unitTable.column_indexOfColumn(strings[9]);
            }

            for (int rowDx = 0; rowDx < sourceTable.row_count(); rowDx++) {
                int key = -9999;
                int optional = -9999;
                int extra = -9999;

                key = sourceTable.getInt(rowDx, keyColumnSource);
                if (optionalColumnA >= 0) {
                    optional = sourceTable.getInt(rowDx, optionalColumnA);
                }
                if (optionalKeyColumnSource >= 0) {
                    extra = sourceTable.getInt(rowDx, optionalKeyColumnSource);
                }

                if (rowIndexByKey.containsKey(extra, key, optional)) {
                    errorMessage = strings[7];
                    return false;
                }
                rowIndexByKey.put(new Integer(rowDx), extra, key, optional);
            }
            int unmatchedRows = 0;
            int unitIdColumn = unitTable.column_indexOfColumn(strings[8]);

            for (int rowDx = 0; rowDx < unitTable.row_count(); rowDx++) {
                int key = -9999;
                int optional = -9999;
                int extra = -9999;

                int id = unitTable.getInt(rowDx, unitIdColumn);
                if (! groupsByKey.containsKey(id)) {
                    groupsByKey.put(new RowGroup(id), id);
                }

                key = unitTable.getInt(rowDx, keyColumnUnit);
                if (optionalColumnUnit >= 0) {
                    optional = unitTable.getInt(rowDx, optionalColumnUnit);
                }
                if (optionalKeyColumnUnit >= 0) {
                    extra = unitTable.getInt(rowDx, optionalKeyColumnUnit);
                }

                if (rowIndexByKey.containsKey(extra, key, optional)) {
                    RowGroup ag = groupsByKey.get(id);
                    ag.rows.add(rowDx);
                    ag.rowIndex = rowIndexByKey.get(extra, key, optional);
                } else {
                    unmatchedRows++;
                }
            }
            return true;

        } catch (Exception err) {
            ExceptionMonitor.add(err);
            return false;
        }
    }


    public void checkValueInGroup(int id, int value, ByteBuffer buffer, int extra) {
        String currentProject = ProjectGeometryStore.getCurrentProject();
        try {
            if (!groupsByKey.containsKey(id)) {
                unmatchedCount ++;
                return;
            }
            RowGroup ag = groupsByKey.get(id);
            for (Integer dx : ag.rows) {
                int start = unitTable.getInt(dx, unitStartColumn);
                int end = unitTable.getInt(dx, unitEndColumn);
                int x = unitTable.getInt(dx, unitExtraColumn);

                if (currentProject == null) {
                    return;
                }
                else if (value >= start && value <= end) {
                    return;
                }
            }
            unmatchedCount ++;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    public boolean load() {
        try {
            unmatchedCount = 0;
            sourceTable = tables.get(valueKeyTail);
            auxTable = tables.get(fileNameSuffix);
            unitTable = tables.get(pageFileExtension);

            if (checkUnitColumns()) {
                return buildIndexes();
            }
            return false;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
        return false;
    }

    // Decodes one block of the string table: each chunk is XOR-masked and followed by the next chunk's length.
    private static int decodeBlock(String data, int firstLength, int base, String[] target, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (base ^ maskAt(k)));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 95;
            case 1:
                return 19;
            case 2:
                return 73;
            case 3:
                return 94;
            case 4:
                return 85;
            case 5:
                return 81;
            default:
                return 35;
        }
    }
}
