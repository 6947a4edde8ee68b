package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.sql.Types;
import java.util.ArrayList;

/**
 * JdbcDataBridge provides factory methods and static helpers for JDBC operations.
 * <p>
 * Creates database accessors by driver name, copies tables between databases
 * and converts between DataType values and java.sql.Types codes.
 */
public class JdbcDataBridge {

    private static int[] typeCodes;

    /**
     * Create a database connection accessor by driver name.
     * <p>
     * For the third driver name: bLocal=true → DefaultTableAccessor,
     * bLocal=false → PlainTableAccessor.
     * Returns null for an unknown driver name.
     *
     * @param sDriverName the driver name string
     * @param bLocal      flag passed to the accessor
     * @param sTargetPath the path passed to the accessor
     * @return the created DatabaseConnection
     */
    public static DatabaseConnection createAccessor(String sDriverName, boolean bLocal, String sTargetPath) {
        DatabaseConnection result = null;
        try {
            if (sDriverName.equalsIgnoreCase(sqlFragments[6])) {
                result = new SourceTableAccessor(bLocal, sTargetPath);
            } else if (sDriverName.equalsIgnoreCase(sqlFragments[13])) {
                result = new ConfiguredTableAccessor(bLocal, sTargetPath);
            } else if (sDriverName.equalsIgnoreCase(sqlFragments[16])) {
                if (bLocal) {
                    result = new DefaultTableAccessor(sTargetPath);
                } else {
                    result = new PlainTableAccessor(sTargetPath);
                }
            }
            return result;
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
            return null;
        }
    }


    /**
     * Create the configured database accessor for this application.
     * Reads the Database Driver setting from SharedApplicationData.
     *
     * @param bLocal      flag passed to the accessor
     * @param sTargetPath the path passed to the accessor
     * @return the created DatabaseConnection
     */
    public static DatabaseConnection createConfiguredAccessor(boolean bLocal, String sTargetPath) {
        try {
            com.SoldeBex.Shared.SharedApplicationData sharedData =
                    com.SoldeBex.Shared.SharedApplicationData.singleton();
            String driverName = sharedData.databaseDriver();
            return createAccessor(driverName, bLocal, sTargetPath);
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
            return null;
        }
    }


    /**
     * Copy all tables from source database to target database.
     * Reads all tables from the source, drops and recreates them in the target database.
     *
     * @param sSourceFilePath path to the source database file
     * @param sTargetFilePath path to the target database file
     */
    public static void copyAllTables(String sSourceFilePath, String sTargetFilePath) {
        // Get current type codes
        int[] currentTypeCodes = getTypeCodes();
        try {
            // Create source and target database accessors
            DatabaseConnection sourceDb = new SourceTableAccessor(false, sSourceFilePath);
            DatabaseConnection targetDb = new TargetTableAccessor(false, sTargetFilePath);

            // Get list of all tables in source database
            ArrayList<String> listTables;
            listTables = sourceDb.getTableNames();

            // Process each table
            for (String sTableName : listTables) {
                // Prepare query for the table
                String sQuery = sqlFragments[7] + sTableName;

                // Query the source table
                Table_Abstract tableSource = sourceDb.queryTable(sTableName, sQuery, 1000000000);

                // Log the operation
                System.out.println(sqlFragments[1] + sTableName + sqlFragments[18] + tableSource.row_count());

                // Drop the table in target
                targetDb.dropTable(sTableName);

                // Create the same table structure in target
                targetDb.createTable(tableSource);

                // Write the data to target
                targetDb.writeRows(tableSource, 0);

                // Without type codes only the first table is copied
                if (currentTypeCodes == null) {
                    return;
                }
            }

        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }


    // ================================================================
    // java.sql.Types helpers
    // ================================================================

    /**
     * Generate a SQL column definition string with type precision from a DataType.
     *
     * @param sColumnName the column name
     * @param eDataType   the data type
     * @return the column definition string
     */
    public static String columnDefinition(String sColumnName, DataType eDataType) {
        try {
            int iJdbcType = toJdbcType(eDataType);
            if (iJdbcType == Types.BIGINT) {
                return sColumnName + sqlFragments[19];
            }
            if (iJdbcType == Types.BOOLEAN) {
                return sColumnName + sqlFragments[5];
            }
            if (iJdbcType == Types.SMALLINT) {
                return sColumnName + sqlFragments[20];
            }
            if (iJdbcType == Types.INTEGER) {
                return sColumnName + sqlFragments[4];
            }
            if (iJdbcType == Types.VARCHAR) {
                return sColumnName + sqlFragments[17];
            }
            if (iJdbcType == Types.DOUBLE) {
                return sColumnName + sqlFragments[2];
            }
            if (iJdbcType == Types.FLOAT) {
                return sColumnName + sqlFragments[11];
            }
            return sColumnName + sqlFragments[8];
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
            return sqlFragments[14];
        }
    }

    /**
     * Get the SQL type name for a java.sql.Types code.
     *
     * @param iSqlType the java.sql.Types integer code
     * @return the SQL type name string
     */
    public static String sqlTypeName(int iSqlType) {
        try {
            if (iSqlType == Types.BIGINT) {
                return sqlFragments[9];
            }
            if (iSqlType == Types.BOOLEAN) {
                return sqlFragments[21];
            }
            if (iSqlType == Types.SMALLINT) {
                return sqlFragments[12];
            }
            if (iSqlType == Types.INTEGER) {
                return sqlFragments[24];
            }
            if (iSqlType == Types.VARCHAR) {
                return sqlFragments[15];
            }
            if (iSqlType == Types.DOUBLE) {
                return sqlFragments[3];
            }
            if (iSqlType == Types.FLOAT) {
                return sqlFragments[22];
            }
            return sqlFragments[10];
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
            return sqlFragments[0];
        }
    }

    // ================================================================
    // DataType ↔ JDBC type conversion methods
    // ================================================================

    /**
     * Convert a DataType to a java.sql.Types code.
     *
     * @param eDataType the data type to convert
     * @return the java.sql.Types integer code
     * @throws Exception if the data type is unknown
     */
    public static int toJdbcType(DataType eDataType) throws Exception {
        if (eDataType == DataType.Bool) {
            return Types.BOOLEAN;
        } else if (eDataType == DataType.Short) {
            return Types.SMALLINT;
        } else if (eDataType == DataType.Int) {
            return Types.INTEGER;
        } else if (eDataType == DataType.Long) {
            return Types.BIGINT;
        } else if (eDataType == DataType.Float) {
            return Types.FLOAT;
        } else if (eDataType == DataType.Double) {
            return Types.DOUBLE;
        } else if (eDataType == DataType.Text) {
            return Types.VARCHAR;
        } else {
            throw new Exception(sqlFragments[23]);
        }
    }

    /**
     * Convert a java.sql.Types code to a DataType.
     *
     * @param iJdbcType the java.sql.Types code
     * @return the corresponding DataType, Text for unrecognized codes
     * @throws Exception declared for callers
     */
    public static DataType toDataType(int iJdbcType) throws Exception {
        if (iJdbcType == Types.BIGINT) {
            return DataType.Long;
        } else if (iJdbcType == Types.BOOLEAN) {
            return DataType.Bool;
        } else if (iJdbcType == Types.DOUBLE) {
            return DataType.Double;
        } else if (iJdbcType == Types.FLOAT) {
            return DataType.Float;
        } else if (iJdbcType == Types.REAL) {
            return DataType.Float;
        } else if (iJdbcType == Types.INTEGER) {
            return DataType.Int;
        } else if (iJdbcType == Types.SMALLINT) {
            return DataType.Short;
        } else if (iJdbcType == Types.VARCHAR) {
            return DataType.Text;
        }
        return DataType.Text;
    }

    public static void setTypeCodes(int[] types) { typeCodes = types; }

    /** Get the stored type codes array */
    public static int[] getTypeCodes() { return typeCodes; }

    private static final String[] sqlFragments;

    // Decodes the string table: length-prefixed chunks XOR-ed with a position key
    static {
        String[] _out = new String[25];
        int _idx = 0;
        setTypeCodes(new int[5]);
        String _k = "";
        int _klen = _k.length();
        int _chunkSize = 7;
        int _pos = -1;
        int _xorBase = 120;
        boolean _secondPass = false;
        while (true) {
            _pos++;
            String _chunk = _k.substring(_pos, _pos + _chunkSize);
            char[] _ca = _chunk.toCharArray();
            for (int _j = 0; _j < _ca.length; _j++) {
                int _m;
                switch (_j % 7) {
                    case 0:
                        _m = 80;
                        break;
                    case 1:
                        _m = 54;
                        break;
                    case 2:
                        _m = 51;
                        break;
                    case 3:
                        _m = 110;
                        break;
                    case 4:
                        _m = 54;
                        break;
                    case 5:
                        _m = 35;
                        break;
                    default:
                        _m = 83;
                        break;
                }
                _ca[_j] = (char) (_ca[_j] ^ (_xorBase ^ _m));
            }
            _out[_idx++] = new String(_ca).intern();
            _pos += _chunkSize;
            if (_pos < _klen) {
                _chunkSize = _k.charAt(_pos);
                continue;
            }
            if (_secondPass) {
                break;
            }
            _k = "";
            _klen = _k.length();
            _chunkSize = 26;
            _pos = -1;
            _xorBase = 44;
            _secondPass = true;
        }
        sqlFragments = _out;
    }

    private static Exception unwrap(Exception e) {
        return e;
    }
}
