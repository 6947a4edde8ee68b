/*
 * Keeps a table of 40 strings, built once when the class loads, and uses it to pick and construct
 * Database implementations, copy or export tables between databases, and map between the DataType
 * enum and java.sql.Types codes. Every SQL fragment, driver name, table name, type name and
 * message comes from that table by index, so the index each method uses must match the build
 * order. The static guard array, cleared during class loading, is read at the start of copyTables
 * and exportTablesToCsv and can end their table loops early.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

public class JdbcTools {
    /**
     * Null after class loading; when a caller sets it to any non-null array, copyTables stops
     * after its first table and exportTablesToCsv returns before exporting any table.
     */
    private static int[] guard;

    /**
     * Filled only by the static block; the methods below use indices 0 to 39.
     */
    private static final String[] strings;

    static {
        // Sized to hold the 40 entries the methods index into.
        String[] decoded = new String[40];
        int count = 0;
        setGuard(null);
        String encoded = "";
        int encodedLength = "".length();
        // The length of each chunk is carried by the char just before it; this literal gives the
        // first chunk's length.
        char chunkLength = '\u0019';
        int pos = -1;
        // The source is read in two passes that use different seeds. When the first source runs
        // out, the default branch switches to the second source, and when that one runs out, stage
        // 0 leaves the outer loop.
        outer:
        while (true) {
            int seed = 114;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int key;
                    // Each char is XORed with the seed combined with a key that repeats every
                    // seven positions, so the same char yields different results at different
                    // offsets.
                    switch (k % 7) {
                        case 0:
                            key = 32;
                            break;
                        case 1:
                            key = 67;
                            break;
                        case 2:
                            key = 44;
                            break;
                        case 3:
                            key = 88;
                            break;
                        case 4:
                            key = 17;
                            break;
                        case 5:
                            key = 90;
                            break;
                        default:
                            key = 40;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (seed ^ key));
                }
                // Interning lets equal entries share a single instance.
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\n';
                        pos = -1;
                        break;
                }
                // Settings for the second pass, whose chunks are then handled by the stage 0
                // branch.
                seed = 89;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
    }

    // create database according to driver
    public static Database createByDriver(String driverClassName, boolean bWritable, String sqliteFilePath){
        try{
            // Driver names are compared without regard to case. An unmatched name, or a
            // constructor that throws, gives null, so callers must check for it.
            if(driverClassName.equalsIgnoreCase(strings[16])) return new DriverDatabase(bWritable, sqliteFilePath);
            if(driverClassName.equalsIgnoreCase(strings[14])) return new SecondaryDatabase(bWritable, sqliteFilePath);
            // For this driver, the writable flag chooses between the two classes instead of being
            // passed to a constructor.
            if(driverClassName.equalsIgnoreCase(strings[36])) { if(!bWritable) return new ReadOnlyDatabase(sqliteFilePath); return new BasicDatabase(sqliteFilePath); }
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
        return null;
    }
    // create database using default configuration
    public static Database createDefault(boolean isWritable, String sqliteFilePath){
        try {
            // Takes the driver from the shared application settings, so the result is null under
            // the same conditions as in createByDriver.
            String driverClass = SharedApplicationData.singleton().databaseDriver();
            return createByDriver(driverClass, isWritable, sqliteFilePath);
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
        return null;
    }

    // copy tables between two databases
    public static void copyTables(String fromDBPath, String toDBPath){
        // Read once before the loop, so changing the guard during the copy has no effect on this
        // call.
        int[] guardSnapshot = getGuard();
        try{
            Database fromDB = new DriverDatabase(false, fromDBPath), toDB = new TargetDatabase(false, toDBPath);

            ArrayList<String> tablesNames = fromDB.getTableNames();
            for (String tableName : tablesNames) {
                String sql = strings[17] + tableName;
                // The fragment at index 17 is followed by the table name. The limit of
                // 1,000,000,000 rows lets every row of an ordinary table be loaded into memory at
                // once.
                Table_Abstract sqlTable = fromDB.queryTable(tableName, sql, 1000000000);
                System.out.println(strings[25] + tableName + strings[15] + sqlTable.row_count());

                // The target table is dropped first and then rebuilt from the queried table's
                // structure before rows are inserted from index 0.
                toDB.dropTable(tableName);
                toDB.createTable(sqlTable);
                // insert table rows into target database
                toDB.insertRows(sqlTable, 0);
                // Any exception stops the copy of all remaining tables and is passed to
                // ExceptionMonitor.
                if (guardSnapshot != null) return;
            }
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
    }

    // export tables from JDBC datbase into CSV
    public static void exportTablesToCsv(String dbPath, String outputDir, boolean bOverwrite){
        int[] guardSnapshot = getGuard();
        try {
            Database db = new DriverDatabase(false, dbPath);
            String sql_output = strings[32];
            ArrayList<String> tableNames = db.getTableNames();
            for (String tableName : tableNames) {
                if (guardSnapshot != null) return;
                // only the two selected tables are exported
                if(!(tableName.equalsIgnoreCase(strings[2]) || tableName.equalsIgnoreCase(strings[21]))) continue;

                // The output path is made by direct concatenation, so outputDir has to end with a
                // path separator.
                String outputFilePath = outputDir + tableName + strings[24];
                // Without overwrite, a file that already exists is kept and its table is skipped.
                if((!bOverwrite) && Tools_FileSystem.exists_file(outputFilePath)) continue;

                String sql = sql_output;
                // Each of up to four column fragments is added only when its column exists, so the
                // column list changes from table to table.
                if(db.columnExists(tableName, strings[26])) sql += strings[22];
                if(db.columnExists(tableName, strings[7])) sql += strings[19];
                if(db.columnExists(tableName, strings[10])) sql += strings[35];
                if(db.columnExists(tableName, strings[38])) sql += strings[29];
                sql += strings[33] + tableName;
                // This inner catch only prints the failure for the current table, and the loop
                // goes on to the next one.
                try {
                    Table_Abstract sqlTable = db.queryTable(tableName, sql, 1000000000);
                    System.out.println(strings[11] + tableName + strings[8] + sqlTable.row_count());

                    sqlTable.exportCSV(outputFilePath);
                }catch (Exception ex){ ex.printStackTrace(); }
            }
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
    }

    // append sql type corresponding the data type
    public static String appendSqlType(String sql, DataType dataType){
        try {
            // An unknown or null DataType makes sqlTypeOf throw, so the catch below returns entry
            // 4 and drops the incoming sql.
            int iSqlType = sqlTypeOf(dataType);
            if (iSqlType == Types.BIGINT) return sql + strings[9];
            else if (iSqlType == Types.BOOLEAN) return sql + strings[39];
            else if (iSqlType == Types.SMALLINT) return sql + strings[30];
            else if (iSqlType == Types.INTEGER) return sql + strings[0];
            else if (iSqlType == Types.VARCHAR) return sql + strings[1];
            else if (iSqlType == Types.DOUBLE) return sql + strings[18];
            else if (iSqlType == Types.FLOAT) return sql + strings[13];
            return sql + strings[12];
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
        return strings[4];
    }
    // convert sql type in integer into a string name
    public static String sqlTypeName(int iSqlType){
        try {
            // Any code not listed here, for example Types.DATE, falls through to entry 5.
            if (iSqlType == Types.BIGINT) return strings[37];
            if (iSqlType == Types.BOOLEAN) return strings[27];
            if (iSqlType == Types.SMALLINT) return strings[34];
            if (iSqlType == Types.INTEGER) return strings[3];
            if (iSqlType == Types.VARCHAR) return strings[31];
            if (iSqlType == Types.DOUBLE) return strings[6];
            if (iSqlType == Types.FLOAT) return strings[28];
            return strings[5];
        }catch (Exception ex){ ExceptionMonitor.add(ex); }
        return strings[20];
    }
    // search sqlType for given DataType
    public static int sqlTypeOf(DataType dataType) throws Exception {
        if(dataType == DataType.Bool) return Types.BOOLEAN;
        if (dataType == DataType.Short) return Types.SMALLINT;
        if (dataType == DataType.Int) return Types.INTEGER;
        if (dataType == DataType.Long) return Types.BIGINT;
        if (dataType == DataType.Float) return Types.FLOAT;
        if (dataType == DataType.Double) return Types.DOUBLE;
        if (dataType == DataType.Text) return Types.VARCHAR;
        throw new Exception(strings[23]);
    }
    // search DataType for given sqlType
    public static DataType toDataType(int sqlType) throws Exception {
        if (sqlType == Types.BIGINT) return DataType.Long;
        if(sqlType == Types.BOOLEAN) return DataType.Bool;
        if (sqlType == Types.DOUBLE) return DataType.Double;
        if (sqlType == Types.FLOAT) return DataType.Float;
        // REAL and FLOAT both give Float, but sqlTypeOf(Float) returns FLOAT, so a REAL column
        // comes back from the round trip as FLOAT.
        if (sqlType == Types.REAL) return DataType.Float;
        if (sqlType == Types.INTEGER) return DataType.Int;
        if (sqlType == Types.SMALLINT) return DataType.Short;
        if (sqlType == Types.VARCHAR) return DataType.Text;
        return DataType.Text;
    }

    /**
     * Replaces the shared array seen by every later call, with no synchronization.
     */
    public static void setGuard(int[] aGuard) {
        guard = aGuard;
    }

    public static int[] getGuard() {
        return guard;
    }
}
