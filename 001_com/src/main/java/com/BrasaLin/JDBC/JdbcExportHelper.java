/*
 * Converts between the program's DataType values and java.sql.Types codes, turns those codes into
 * type names and DDL type suffixes, picks a DatabaseConnection implementation for a source type,
 * and exports selected tables from a source to CSV files. Every literal the methods use comes from
 * the strings table that the static initializer fills, so names, suffixes and column names are
 * only known after class initialization. The static flags array acts as a run switch: exportTables
 * reads it once at entry and returns without exporting when it is null. Failures go to
 * ExceptionMonitor and become fallback return values, except in toSqlType, which throws for types
 * it does not map.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;

public class JdbcExportHelper {
    /**
     * Reads a ParameterTree from folder plus a fixed file name and returns one setting;
     * strings[36] serves both as the default for a missing key and as the result when reading
     * fails.
     */
    public static String getParGlobal(String folder) {
        try {
            var filePath = folder + strings[21];
            var settings = new ParameterTree();
            settings.read(filePath);
            return settings.string_get(strings[22], strings[36]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return strings[36];
        }
    }

    /**
     * The suffix is chosen from the code returned by toSqlType, so it follows the same seven-type
     * mapping.
     */
    public static String appendTypeSpec(String ddlPrefix, DataType columnType) {
        try {
            var sqlType = toSqlType(columnType);
            if (sqlType == java.sql.Types.BIGINT)
                return ddlPrefix + strings[15];
            if (sqlType == java.sql.Types.BOOLEAN)
                return ddlPrefix + strings[38];
            if (sqlType == java.sql.Types.SMALLINT)
                return ddlPrefix + strings[2];
            if (sqlType == java.sql.Types.INTEGER)
                return ddlPrefix + strings[43];
            if (sqlType == java.sql.Types.VARCHAR)
                return ddlPrefix + strings[3];
            if (sqlType == java.sql.Types.DOUBLE)
                return ddlPrefix + strings[23];
            if (sqlType == java.sql.Types.FLOAT)
                return ddlPrefix + strings[16];
            return ddlPrefix + strings[44];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // When toSqlType rejects the type, ddlPrefix is dropped and only strings[10] is
            // returned.
            return strings[10];
        }
    }

    /**
     * Names are matched case-insensitively; strings[42] and strings[36] both give a
     * FlatFileSource. Unmatched names give null, and a null sourceType fails inside the try and
     * also gives null.
     */
    public static DatabaseConnection createSource(String sourceType, boolean workspaceIsRead, String filePath) {
        try {
            if (sourceType.equalsIgnoreCase(strings[25]))
                return new PlainSource(workspaceIsRead, filePath);

            if (sourceType.equalsIgnoreCase(strings[42]))
                return new FlatFileSource(workspaceIsRead, filePath);

            if (sourceType.equalsIgnoreCase(strings[36]))
                return new FlatFileSource(workspaceIsRead, filePath);

            if (sourceType.equalsIgnoreCase(strings[39]))
                return new ExcelSource(workspaceIsRead, filePath);

            // For this source type, workspaceIsRead chooses between the DBF reader and the SQL
            // database source, instead of being passed through as in the other branches.
            if (sourceType.equalsIgnoreCase(strings[32]))
                return workspaceIsRead ? new DbfSource(filePath) : new SqlDatabaseSource(filePath);

            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public static void exportTables(DatabaseConnection source, String connectionString, String outputDir, boolean forceSync) {
        // Read once, so a setFlags call made while the loop runs does not change this check.
        var currentFlags = getFlags();
        try {
            var projection = strings[28];
            var tables = source.getTableNames();
            for (var table : tables) {
                if (currentFlags == null) return;
                // Only the two known tables are exported
                if (!table.equalsIgnoreCase(strings[18]) && !table.equalsIgnoreCase(strings[37]))
                    continue;

                // No separator is inserted, so outputDir must already end with one.
                var exportPath = outputDir + "" + table + strings[5];
                // An existing export is kept unless forceSync asks for it to be rewritten.
                if (!forceSync && Tools_FileSystem.exists_file(exportPath))
                    continue;

                // Build column projection
                var selectCols = projection;
                // Optional columns are added only when the table has them, always in this fixed
                // order after the base projection.
                if (source.columnExists(table, strings[8])) selectCols += strings[6];
                if (source.columnExists(table, strings[40])) selectCols += strings[9];
                if (source.columnExists(table, strings[29])) selectCols += strings[14];
                if (source.columnExists(table, strings[13])) selectCols += strings[27];
                if (source.columnExists(table, strings[7])) selectCols += strings[11];
                if (source.columnExists(table, strings[1])) selectCols += strings[31];
                // strings[34] and the table name close the projection text, which queryTable
                // receives together with the table name.
                selectCols += strings[34] + table;
                try {
                    // The limit of 1000000000 rows effectively reads the whole table.
                    var records = source.queryTable(table, selectCols, 1000000000);
                    System.out.println(strings[0] + table + strings[33] + records.row_count());
                    records.exportCSV(exportPath);
                } catch (Exception e) {
                    // A failing table is only printed; the loop goes on to the next table, while a
                    // failure outside this block ends the whole export.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Maps the same seven codes to names; any other code gives strings[24].
     */
    public static String sqlTypeName(int typeCode) {
        try {
            if (typeCode == java.sql.Types.BIGINT)
                return strings[35];
            if (typeCode == java.sql.Types.BOOLEAN)
                return strings[17];
            if (typeCode == java.sql.Types.SMALLINT)
                return strings[41];
            if (typeCode == java.sql.Types.INTEGER)
                return strings[19];
            if (typeCode == java.sql.Types.VARCHAR)
                return strings[20];
            if (typeCode == java.sql.Types.DOUBLE)
                return strings[4];
            if (typeCode == java.sql.Types.FLOAT)
                return strings[26];
            return strings[24];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return strings[30];
        }
    }

    /**
     * Only these seven DataType values are mapped; any other value, including null, throws with
     * strings[12].
     */
    public static int toSqlType(DataType type) throws Exception {
        if (type == DataType.Bool) return java.sql.Types.BOOLEAN;
        if (type == DataType.Short) return java.sql.Types.SMALLINT;
        if (type == DataType.Int) return java.sql.Types.INTEGER;
        if (type == DataType.Long) return java.sql.Types.BIGINT;
        if (type == DataType.Float) return java.sql.Types.FLOAT;
        if (type == DataType.Double) return java.sql.Types.DOUBLE;
        if (type == DataType.Text) return java.sql.Types.VARCHAR;
        throw new Exception(strings[12]);
    }

    /**
     * Both FLOAT and REAL become Float, and unknown codes fall back to Text, so REAL converted
     * back through toSqlType comes out as FLOAT.
     */
    public static DataType fromSqlType(int typeCode) throws Exception {
        if (typeCode == Types.BIGINT) return DataType.Long;
        if (typeCode == Types.BOOLEAN) return DataType.Bool;
        if (typeCode == Types.DOUBLE) return DataType.Double;
        if (typeCode == Types.FLOAT) return DataType.Float;
        if (typeCode == Types.REAL) return DataType.Float;
        if (typeCode == Types.INTEGER) return DataType.Int;
        if (typeCode == Types.SMALLINT) return DataType.Short;
        if (typeCode == Types.VARCHAR) return DataType.Text;
        return DataType.Text;
    }

    public static void setFlags(String[] newFlags) {
        // Stores the given array itself; passing null makes later exports stop before the first
        // table.
        flags = newFlags;
    }

    public static String[] getFlags() {
        return flags;
    }

    /**
     * Shared by all callers; the static initializer sets it to a one-element array so exports run
     * by default.
     */
    private static String[] flags;

    /**
     * String table, decoded once by the static initializer.
     */
    private static final String[] strings;

    static {
        // Fills 45 entries from two blocks of length-prefixed segments, XOR-ing each character
        // with a seed combined with a mask that repeats every seven positions.
        var decoded = new String[45];
        var index = 0;
        var rawData = "";
        var rawLength = rawData.length();
        // Set during initialization so that exportTables sees non-null flags unless a caller
        // clears them.
        setFlags(new String[1]);
        var segmentLength = (char) 22;
        var position = -1;

        outer:
        for (; ; ) {
            // The first block uses seed 117; the outer loop starts over for each of its segments.
            var seed = 117;
            position++;
            var segment = rawData.substring(position, position + segmentLength);
            var phase = -1;
            for (; ; ) {
                var buffer = segment.toCharArray();
                for (var k = 0; k < buffer.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 11;
                            break;
                        case 1:
                            mask = 82;
                            break;
                        case 2:
                            mask = 123;
                            break;
                        case 3:
                            mask = 19;
                            break;
                        case 4:
                            mask = 22;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    buffer[k] = (char) (buffer[k] ^ (seed ^ mask));
                }
                // Interned so that equal decoded values share one String instance.
                var value = new String(buffer).intern();
                decoded[index++] = value;
                position += segmentLength;
                if (position < rawLength) {
                    // Each following segment is prefixed by its length
                    segmentLength = rawData.charAt(position);
                    // Phase -1 means the first block, which goes back to the outer loop; phase 0
                    // stays in the inner loop with seed 80.
                    if (phase != 0)
                        continue outer;
                } else if (phase == 0) {
                    // The table is complete once the second block runs out.
                    break outer;
                } else {
                    // First block exhausted: continue with the second block
                    rawData = "";
                    rawLength = rawData.length();
                    // The second block starts with a segment of 25 characters and position -1, so
                    // that the increment below moves it to index 0.
                    segmentLength = (char) 25;
                    position = -1;
                }
                seed = 80;
                position++;
                segment = rawData.substring(position, position + segmentLength);
                phase = 0;
            }
        }
        // Assigned only after every segment has been decoded, so the final field holds the full
        // table.
        strings = decoded;
    }
}
