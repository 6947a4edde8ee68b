/*
 * Holds static helpers that move table data between database connections and CSV files and
 * translate between the application's DataType values and java.sql.Types codes. A static
 * initializer fills a string table once at class load, and every other method indexes into it for
 * driver names, SQL fragments, file suffixes and messages. connectorFor picks a DatabaseConnection
 * adapter from a driver name, and defaultConnector feeds it the configured driver. copyTables and
 * exportTables read table lists from a SourceAdapter and write each table to another connection or
 * to a CSV file. Errors are mostly recorded in ExceptionMonitor rather than thrown, so callers see
 * null or a fallback string instead.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Static methods used to transfer data between various servers and file types.
 */
public class DatabaseTransfer {
  public static String getCurrentTable() {
    return currentTable;
  }

  /**
   * Shared mutable state for the whole class; copyTables and exportTables take a snapshot of it
   * when they start.
   */
  private static String currentTable;

  /**
   * Filled only by the static initializer below, and read by index everywhere else.
   */
  private static final String[] strings;
  static {
    String[] decoded = new String[44];
    int index = 0;
    // Each encoded block is read as chunks, and every chunk after the first is preceded by one
    // char giving its length.
    String encoded = "";
    int len = encoded.length();
    int chunkSize = 4;
    int key = 52;
    boolean lastPart = false;
    int i = -1;
    // Runs at class load, so getCurrentTable returns a non-null value before any caller sets it.
    setCurrentTable("");
    while (true) {
      i++;
      char[] orgChars = encoded.substring(i, i + chunkSize).toCharArray();
      for (int h = 0; h < orgChars.length; h++) {
        int mask;
        // The mask repeats every 7 chars within a chunk, and each char is XORed with key ^ mask;
        // at h = 8, 8 % 7 = 1 gives mask 75, and with the first block's key 52 that makes 52 ^ 75
        // = 127.
        switch (h % 7) {
        case 0:
          mask = 83;
          break;
        case 1:
          mask = 75;
          break;
        case 2:
          mask = 53;
          break;
        case 3:
          mask = 115;
          break;
        case 4:
          mask = 36;
          break;
        case 5:
          mask = 86;
          break;
        default:
          mask = 8;
          break;
        }
        orgChars[h] ^= key ^ mask;
      }
      decoded[index++] = new String(orgChars).intern();
      // This leaves i on the length char, and the i++ at the top of the loop then steps past it to
      // the chunk's first char.
      i += chunkSize;
      if (i < len) {
        // the next chunk's length is stored in front of it
        chunkSize = encoded.charAt(i);
        continue;
      }
      // After the first block runs out, decoding restarts on a second block with chunk size 24 and
      // key 111; once that block runs out too, the loop ends.
      if (lastPart)
        break;
      // switch to the second encoded block
      encoded = "";
      len = encoded.length();
      chunkSize = 24;
      key = 111;
      i = -1;
      lastPart = true;
    }
    strings = decoded;
  }

  public static void setCurrentTable(String currentTable) {
    DatabaseTransfer.currentTable = currentTable;
  }

  /**
   * Matches the driver case-insensitively against three table entries; for the third, a target
   * gets a FileAdapter and a source gets a TextAdapter. It returns null when nothing matches or
   * when an adapter constructor throws, which is recorded.
   */
  public static DatabaseConnection connectorFor(String driver, boolean isTarget, String filename) {
    try {
      if (driver.equalsIgnoreCase(strings[25]))
        return new SourceAdapter(isTarget, filename);
      if (driver.equalsIgnoreCase(strings[35]))
        return new DriverAdapter(isTarget, filename);
      if (driver.equalsIgnoreCase(strings[30]))
        return isTarget ? new FileAdapter(filename) : new TextAdapter(filename);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  public static DatabaseConnection defaultConnector(boolean isTarget, String filename) {
    try {
      // The driver name comes from the application-wide settings singleton, so every caller shares
      // one configured driver.
      String driver = SharedApplicationData.singleton().databaseDriver();
      return connectorFor(driver, isTarget, filename);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }

  /**
   * Copies each table in turn: it reads up to 1,000,000,000 rows, prints the row count, then
   * drops, recreates and fills the target table starting at row 0. An exception on any table ends
   * the whole copy, leaving later tables untouched.
   */
  public static void copyTables(String source, String target) {
    ArrayList<String> tables;
    DatabaseConnection sourceData, targetData;
    String query, save_currentTable = getCurrentTable();
    try {
      sourceData = new SourceAdapter(false, source);
      targetData = new TargetAdapter(false, target);
      tables = sourceData.getTableNames();
      for (String tableName : tables) {
        query = strings[23] + tableName;
        Table_Abstract dataTable = sourceData.queryTable(tableName, query, 1000000000);
        System.out.println(strings[33] + tableName + strings[40] + dataTable.row_count());
        targetData.dropTable(tableName);
        targetData.createTable(dataTable);
        targetData.insertRows(dataTable, 0);
        if (save_currentTable == null)
          return;
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public static void exportTables(String sourceFile, String targetDirectory, boolean overWrite) {
    String filename;
    ArrayList<String> tables;
    DatabaseConnection sourceData;
    String baseQuery, query, save_currentTable = getCurrentTable();
    try {
      sourceData = new SourceAdapter(false, sourceFile);
      baseQuery = strings[28];
      tables = sourceData.getTableNames();
      for (String table : tables) {
        try {
          if (save_currentTable == null)
            return;
          try {
            // Only tables whose names match one of these two entries, ignoring case, are exported;
            // all others are skipped.
            if (!table.equalsIgnoreCase(strings[0]) && !table.equalsIgnoreCase(strings[11]))
              continue;
          } catch (Exception e) {
            throw checked(e);
          }
          // The directory is joined straight to the table name, so it must already end with its
          // own separator.
          filename = targetDirectory + "" + table + strings[1];
          try {
            // When overwriting is off, a table whose CSV file already exists is skipped.
            if (!overWrite) {
              if (Tools_FileSystem.exists_file(filename))
                continue;
            }
          } catch (Exception e1) {
            throw checked(e1);
          }
          // The base column list grows by a fragment for each optional column the table actually
          // has, then gets the table name appended.
          query = baseQuery;
          if (sourceData.hasColumn(table, strings[13]))
            query += strings[17];
          if (sourceData.hasColumn(table, strings[39]))
            query += strings[36];
          if (sourceData.hasColumn(table, strings[34]))
            query += strings[24];
          if (sourceData.hasColumn(table, strings[9]))
            query += strings[8];
          if (sourceData.hasColumn(table, strings[18]))
            query += strings[5];
          if (sourceData.hasColumn(table, strings[2]))
            query += strings[21];
          query += strings[4] + table;
          // A failure while querying or writing one table is printed, and the loop moves on to the
          // next table.
          try {
            Table_Abstract dataTable = sourceData.queryTable(table, query, 1000000000);
            System.out.println(strings[15] + table + strings[29] + dataTable.row_count());
            dataTable.exportCSV(filename);
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        } catch (Exception e) {
          throw checked(e);
        }

        if (!((save_currentTable == null) || (save_currentTable != null)))
          return;
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Builds a column definition by mapping the DataType through toSqlType and appending the
   * matching type fragment. If toSqlType throws, the exception is recorded and the fixed entry
   * strings[32] is returned with no column name.
   */
  public static String appendSqlType(String columnName, DataType dataType) {
    try {
      int sqlType = toSqlType(dataType);
      if (sqlType == Types.BIGINT)
        return columnName + strings[10];
      if (sqlType == Types.BOOLEAN)
        return columnName + strings[6];
      if (sqlType == Types.SMALLINT)
        return columnName + strings[20];
      if (sqlType == Types.INTEGER)
        return columnName + strings[43];
      if (sqlType == Types.VARCHAR)
        return columnName + strings[14];
      if (sqlType == Types.DOUBLE)
        return columnName + strings[3];
      if (sqlType == Types.FLOAT)
        return columnName + strings[31];
      return columnName + strings[7];
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return strings[32];
  }

  /**
   * Any type code other than the seven handled here gets the entry strings[37].
   */
  public static String sqlTypeName(int sqlType) {
    try {
      if (sqlType == Types.BIGINT)
        return strings[42];
      if (sqlType == Types.BOOLEAN)
        return strings[38];
      if (sqlType == Types.SMALLINT)
        return strings[19];
      if (sqlType == Types.INTEGER)
        return strings[27];
      if (sqlType == Types.VARCHAR)
        return strings[22];
      if (sqlType == Types.DOUBLE)
        return strings[26];
      if (sqlType == Types.FLOAT)
        return strings[16];
      return strings[37];
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return strings[41];
  }

  /**
   * The checks use reference equality, so a null DataType matches none of them and reaches the
   * exception at the end.
   */
  public static int toSqlType(DataType dataType) throws Exception {
    try {
      if (dataType == DataType.Bool)
        return Types.BOOLEAN;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Short)
        return Types.SMALLINT;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Int)
        return Types.INTEGER;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Long)
        return Types.BIGINT;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Float)
        return Types.FLOAT;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Double)
        return Types.DOUBLE;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (dataType == DataType.Text)
        return Types.VARCHAR;
    } catch (Exception e) {
      throw checked(e);
    }
    throw new Exception(strings[12]);
  }

  /**
   * Both FLOAT and REAL map to Float, and any unhandled type code falls back to Text instead of
   * throwing.
   */
  public static DataType fromSqlType(int sqlType) throws Exception {
    try {
      if (sqlType == Types.BIGINT)
        return DataType.Long;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.BOOLEAN)
        return DataType.Bool;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.DOUBLE)
        return DataType.Double;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.FLOAT)
        return DataType.Float;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.REAL)
        return DataType.Float;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.INTEGER)
        return DataType.Int;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.SMALLINT)
        return DataType.Short;
    } catch (Exception e) {
      throw checked(e);
    }
    try {
      if (sqlType == Types.VARCHAR)
        return DataType.Text;
    } catch (Exception e) {
      throw checked(e);
    }
    return DataType.Text;
  }

  /**
   * Returns its argument unchanged, so each throw checked(e) rethrows the original exception
   * object.
   */
  private static Exception checked(Exception e) {
    return e;
  }
}
