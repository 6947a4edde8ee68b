/*
 * Maps between the application's DataType values, java.sql.Types codes and SQL type names, builds
 * DatabaseSession objects chosen by driver name, and copies or exports tables between database
 * files. Every driver name, SQL fragment and message comes from STRINGS, which the static
 * initializer fills once before any method runs. copyTables and exportTables both read the static
 * flow flag once, at their start, to decide how far to go. Most methods report failures to
 * ExceptionMonitor and return null or a fallback instead of throwing; toJdbcType instead throws
 * for a DataType it does not handle.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.util.ArrayList;

public class SqlTypeMapper {

    // control flag; when non-zero, copyTables stops after the first table and exportTables exports nothing
    private static int flowFlag;
    /**
     * Filled by the static initializer and then read by fixed index.
     */
    private static final String[] STRINGS;

    // decodes the string table: two blobs of length-prefixed segments, each char xor-ed with a rolling mask
    static {
        String[] decoded = new String[44];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        setFlowFlag(0);
        // The first segment length is given inline as the char '\n', which is 10. Each later
        // length is read from the char that follows a segment.
        int segmentLength = '\n';
        // Starts at -1 because the loop increments first. With length 10, the first segment covers
        // indexes 0 to 9, the next length is read at index 10, and the next segment starts at 11.
        int position = -1;
        int key = 75;
        boolean secondBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles every seven chars, so chars 0, 7, 14 and so on share a mask.
                switch (j % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            // Interning makes equal decoded entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            // Keeps reading segments until the current blob is used up, then switches once to the
            // second blob with its own first length and key; after that blob the loop ends.
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            segmentLength = 'C';
            position = -1;
            key = 123;
            secondBlob = true;
        }
        STRINGS = decoded;
    }

    /**
     * Compares driverName to three names, ignoring case. The third name gives a PlainSession when
     * writable access is allowed and a SingleSession otherwise. An unknown name, a null name or a
     * constructor failure all return null, so callers must check for null.
     */
    public static DatabaseSession createSession(String driverName, boolean allowWritable, String filePath) {
        try {
            if (driverName.equalsIgnoreCase(STRINGS[29])) {
                return new SourceSession(allowWritable, filePath);
            }
            else if (driverName.equalsIgnoreCase(STRINGS[22])) {
                return new SecondarySession(allowWritable, filePath);
            }
            else if (driverName.equalsIgnoreCase(STRINGS[2])) {
                if (allowWritable) {
                    return new PlainSession(filePath);
                } else {
                    return new SingleSession(filePath);
                }
            }
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public static DatabaseSession createDefaultSession(boolean allowWritable, String filePath) {
        try {
            // The driver name comes from the shared application settings; any failure here returns
            // null as well.
            String driverName = SharedApplicationData.singleton().databaseDriver();
            return createSession(driverName, allowWritable, filePath);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public static void copyTables(String source, String target) {
        // Read once, so changing the flag during a copy has no effect until the next call.
        int flag = getFlowFlag();
        try {
            DatabaseSession sourceSession = new SourceSession(false, source);
            DatabaseSession targetSession = new TargetSession(false, target);
            ArrayList<String> tableNames = sourceSession.tableNames();
            for (String tableName : tableNames) {
                String sql = STRINGS[37];
                sql += tableName;
                // The limit of 1000000000 passed to query is meant to cover a whole table.
                Table_Abstract table = sourceSession.query(tableName, sql, 1000000000);
                System.out.println(STRINGS[38] + tableName + STRINGS[39] + table.row_count());
                // The drop happens before the create so an existing table in the target is
                // replaced rather than clashing. insertRows then writes the queried rows starting
                // at row 0.
                targetSession.dropTable(tableName);
                targetSession.createTable(table);
                targetSession.insertRows(table, 0);
                if (flag != 0) {
                    return;
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so tables copied before the failure stay in the target
            // and the remaining tables are skipped.
            ExceptionMonitor.add(e);
        }
    }
    	
	public static void exportTables(String source, String exportFolderPath, boolean overwriteFiles) {
        // Read once; when it is 0, the loop returns on the first table and no file is written.
        int guard = flowGuard();
        try {
    		DatabaseSession database = new SourceSession(false, source);
            String topPiece = STRINGS[42];
	        ArrayList<String> tableNames = database.tableNames();
            for (String tableName :  tableNames) {
                if (guard == 0) {
                    return;
                }
                if (!tableName.equalsIgnoreCase(STRINGS[33]) && !tableName.equalsIgnoreCase(STRINGS[14])) {
                    // only these two tables are exported
                	continue;
                }
	            // The folder path is joined directly to the table name, so it must already end
	            // with a separator.
	            String filePath = exportFolderPath + "" + tableName + STRINGS[15];
	            if (overwriteFiles == true || Tools_FileSystem.exists_file(filePath) == false) {
	                // overwriting, or there isn't already such a file
	                String sql = topPiece;
	                // Each column fragment is added only when the table actually has that column,
	                // so the SELECT list changes from table to table.
	                if (database.hasColumn(tableName, STRINGS[41])) {
	                	sql += STRINGS[26];
	                }
	                if (database.hasColumn(tableName, STRINGS[30])) {
	                	sql += STRINGS[3];
	                }
	                if (database.hasColumn(tableName, STRINGS[24])) {
	                	sql += STRINGS[36];
	                }
	                if (database.hasColumn(tableName, STRINGS[25])) {
	                	sql += STRINGS[28];
	                }
	                if (database.hasColumn(tableName, STRINGS[0])) {
	                	sql += STRINGS[31];
	                }
	                if (database.hasColumn(tableName, STRINGS[20])) {
	                	sql += STRINGS[12];
	                }
	                sql += STRINGS[27];
	                sql += tableName;
	                try {
	                    Table_Abstract table = database.query(tableName, sql, 1000000000);
                        System.out.println(STRINGS[21] + tableName + STRINGS[18] + table.row_count());
                        table.exportCSV(filePath);
	                } catch (Exception e) {
	                    // A failed query or export for one table is only printed, and the loop
	                    // goes on to the next table. Failures outside this inner try stop the
	                    // whole export.
	                    e.printStackTrace();
	                }
	            }
        	}
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
	}

    /**
     * Gets the JDBC code from toJdbcType and then appends the matching SQL type text. For a
     * DataType that toJdbcType rejects, the catch returns STRINGS[35] alone, and prevString is
     * dropped.
     */
    public static String appendSqlType(String prevString, DataType dataType) {
        try {
            int jdbcType = toJdbcType(dataType);
            if (jdbcType == java.sql.Types.BIGINT) {
                return prevString + STRINGS[43];
            } else if (jdbcType == java.sql.Types.BOOLEAN) {
                return prevString + STRINGS[17];
            } else if (jdbcType == java.sql.Types.SMALLINT) {
                return prevString + STRINGS[13];
            } else if (jdbcType == java.sql.Types.INTEGER) {
                return prevString + STRINGS[8];
            } else if (jdbcType == java.sql.Types.VARCHAR) {
                return prevString + STRINGS[10];
            } else if (jdbcType == java.sql.Types.DOUBLE) {
                return prevString + STRINGS[23];
            } else if (jdbcType == java.sql.Types.FLOAT) {
                return prevString + STRINGS[16];
            }
            return prevString + STRINGS[34];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return STRINGS[35];
        }
    }

    /**
     * Only the seven codes that toJdbcType can produce have their own name. Any other code, such
     * as Types.REAL, falls through to STRINGS[1].
     */
    public static String sqlTypeName(int jdbcType) {
        try {
            if (jdbcType == java.sql.Types.BIGINT) {
                return STRINGS[11];
            } else if (jdbcType == java.sql.Types.BOOLEAN) {
                return STRINGS[9];
            } else if (jdbcType == java.sql.Types.SMALLINT) {
                return STRINGS[5];
            } else if (jdbcType == java.sql.Types.INTEGER) {
                return STRINGS[7];
            } else if (jdbcType == java.sql.Types.VARCHAR) {
                return STRINGS[4];
            } else if (jdbcType == java.sql.Types.DOUBLE) {
                return STRINGS[19];
            } else if (jdbcType == java.sql.Types.FLOAT) {
                return STRINGS[32];
            }
            return STRINGS[1];
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return STRINGS[6];
        }
    }

    /**
     * Handles seven DataType values. Any other value, including null, throws with the message
     * STRINGS[40].
     */
    public static int toJdbcType(DataType dataType) throws Exception {
        if (dataType == DataType.Bool) {
            return java.sql.Types.BOOLEAN;
        }
        if (dataType == DataType.Short) {
            return java.sql.Types.SMALLINT;
        }
        if (dataType == DataType.Int) {
            return java.sql.Types.INTEGER;
        }
        if (dataType == DataType.Long) {
            return java.sql.Types.BIGINT;
        }
        if (dataType == DataType.Float) {
            return java.sql.Types.FLOAT;
        }
        if (dataType == DataType.Double) {
            return java.sql.Types.DOUBLE;
        }
        if (dataType == DataType.Text) {
            return java.sql.Types.VARCHAR;
        }
        throw new Exception(STRINGS[40]);
    }

    /**
     * Types.FLOAT and Types.REAL both map to Float, so a REAL column maps back to Types.FLOAT
     * through toJdbcType. Every unlisted code, for example Types.DATE, becomes Text.
     */
    public static DataType fromJdbcType(int jdbcType) throws Exception {
        if (jdbcType == java.sql.Types.BIGINT) {
            return DataType.Long;
        }
        if (jdbcType == java.sql.Types.BOOLEAN) {
            return DataType.Bool;
        }
        if (jdbcType == java.sql.Types.DOUBLE) {
            return DataType.Double;
        }
        if (jdbcType == java.sql.Types.FLOAT) {
            return DataType.Float;
        }
        if (jdbcType == java.sql.Types.REAL) {
            return DataType.Float;
        }
        if (jdbcType == java.sql.Types.INTEGER) {
            return DataType.Int;
        }
        if (jdbcType == java.sql.Types.SMALLINT) {
            return DataType.Short;
        }
        if (jdbcType == java.sql.Types.VARCHAR) {
            return DataType.Text;
        }
        return DataType.Text;
    }

    /**
     * The flag is static and shared by all callers; it affects copyTables and exportTables calls
     * that start afterward.
     */
    public static void setFlowFlag(int value) {
        flowFlag = value;
    }

    public static int getFlowFlag() {
        return flowFlag;
    }

    // non-zero while the flag is clear
    public static int flowGuard() {
        // The exact value 118 only matters in that it is non-zero, since exportTables compares the
        // result with 0.
        if (getFlowFlag() == 0) {
            return 118;
        }
        return 0;
    }
}
