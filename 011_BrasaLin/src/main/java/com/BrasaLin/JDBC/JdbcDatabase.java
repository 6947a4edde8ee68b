/*
 * Runs schema changes, bulk inserts, single-value updates and queries against a JDBC connection,
 * building each SQL statement from indexed fragments of the static string table placed around the
 * caller's table names, column names and values. Reads go through queryTable, then readResultSet,
 * then loadResultSet, which copy a result set into an in-memory table. Writes go through
 * executeUpdate, which commits each statement on its own unless autoCommit is set. The
 * columnIndexes buffer is shared state: loadResultSet and insertRows both write it, and insertRows
 * fills it only after its own probe query has returned. Methods that declare throws Exception
 * record the failure in ExceptionMonitor and rethrow it, while the rest record it and return
 * quietly.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcDatabase implements DatabaseConnection {

  protected String url;
  protected String user;
  protected String catalog;

  protected Connection connection;

  /**
   * Read by executeUpdate before every statement: false makes each statement its own committed
   * transaction, and true hands commits to the connection's auto-commit.
   */
  protected boolean autoCommit = false;

  protected StringBuilder sqlBuffer = new StringBuilder();
  /**
   * Cleared by disconnect only after commit and close succeed; isOpen reports it.
   */
  protected boolean open = false;
  protected String pendingText = "";
  /**
   * Scratch map shared by two methods. loadResultSet uses it to map result-set column numbers to
   * table columns, and insertRows uses it as the list of columns to write. insertRows grows it to
   * column_count plus 10 when it is too short, while loadResultSet uses it at its current size.
   */
  protected int[] columnIndexes = new int[300];

  /**
   * Holds every SQL fragment, format template and log prefix the methods use, each looked up by a
   * fixed index; there are 58 slots and the highest index used is 57.
   */
  private static final String[] stringTable;

  // Decodes the encoded string table: two parts, each a sequence of
  // length-prefixed chunks XOR-ed with a per-part key and a rotating mask.
  static {
    String[] decoded = new String[58];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    int chunkLength = 8;
    int position = -1;
    int key = 61;
    boolean lastPart = false;
    int[] mask = { 79, 68, 87, 19, 46, 89, 20 };
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength)
          .toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));
      }
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      encoded = "";
      encodedLength = "".length();
      chunkLength = 9;
      position = -1;
      key = 51;
      lastPart = true;
    }
    stringTable = decoded;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  @Override
  public void disconnect() {
    try {
      // Pending work is committed before closing when auto-commit is off.
      if (connection.getAutoCommit() == false) {
        connection.commit();
      }
      connection.close();
      System.out.println(stringTable[7] + catalog);
      System.out.println(stringTable[38] + connection.isClosed());
      // Reached only if commit and close both succeed; otherwise the exception is recorded and
      // open keeps its old value.
      open = false;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public void updateValue(String table, String key) {
    try {
      // The statement is the fragments at 12, 3 and 21 joined around the key, the table and the
      // key again; failures are recorded, not thrown.
      String sql = stringTable[12] + key + stringTable[3]
          + table + stringTable[21] + key + "";
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void updateWhere(String table, String column, String keyColumn,
      String keyValue) {
    try {
      // Column, table, key column and key value are placed between the fragments at 54, 44, 42 and
      // 11 in that order.
      String sql = stringTable[54] + column + stringTable[44]
          + table + stringTable[42] + keyColumn + stringTable[11]
          + keyValue + "";
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void addColumn(String table, String columnName, DataType dataType) {
    try {
      // The definition text for the new column comes from the factory, given the name and type,
      // and is placed between the table fragments.
      String type = DriverAdapterFactory.columnDefinition(columnName, dataType);
      String sql = stringTable[45] + table + stringTable[19]
          + type + stringTable[56];
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public double queryDouble(String table, String columnName) {
    // Sentinel returned when the query yields no row or no column, or when it fails.
    double value = -999999;
    try {
      String sql = stringTable[57] + columnName + stringTable[28]
          + table;
      // Only cell (0,0) is read, so the 100-row cap just keeps the fetch small.
      Table_Abstract table2 = queryTable(stringTable[27], sql, 100);
      if (table2.row_count() < 1) {
        return value;
      }
      if (table2.column_count() < 1) {
        return value;
      }
      value = table2.getDouble(0, 0);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return value;
  }

  @Override
  public Table_Abstract getColumnsTable() throws Exception {
    try {
      DatabaseMetaData m = connection.getMetaData();
      // Null filters ask the metadata for columns of every catalog, schema and table; the rows are
      // copied into a memory table before the result set is closed.
      ResultSet rset = m.getColumns(null, null, null, null);
      Table_Abstract table = readResultSet(stringTable[9], rset);
      rset.close();
      return table;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public Table_Abstract getTablesTable() throws Exception {
    try {
      DatabaseMetaData m = connection.getMetaData();
      // Null filters ask for every table of every type; the result is copied the same way as in
      // getColumnsTable.
      ResultSet rset = m.getTables(null, null, null, null);
      Table_Abstract table = readResultSet(stringTable[9], rset);
      rset.close();
      return table;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ParameterTree readParameters(String tableName) {
    ParameterTree parameters = new ParameterTree();
    try {
      // Reads at most 1000 rows and finds the key and value columns by name before copying each
      // pair into the tree.
      String sql = stringTable[25] + tableName;
      Table_Abstract table = queryTable(tableName, sql, 1000);
      int keyColumn = table.column_indexOfColumn(stringTable[40]);
      int valueColumn = table.column_indexOfColumn(stringTable[35]);
      for (int i = 0; i < table.row_count(); i++) {
        String key = table.getString(i, keyColumn);
        String value = table.getString(i, valueColumn);
        parameters.string_put(key, value);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      // A failure returns a fresh empty tree, not the partly filled one.
      return new ParameterTree();
    }
    return parameters;
  }

  @Override
  public void writeParameters(String tableName,
      ParameterTree parameters) {
    try {
      // The table is replaced outright. dropTable rethrows its errors, so a failed drop skips
      // everything below and the failure is only recorded.
      dropTable(tableName);
      ArrayList<String> keys = parameters.string_keyList();
      Table_Abstract table = new Table_Memory();
      table.setName(tableName);
      // Both columns are Text; the rows are the tree's string keys with their values.
      int keyColumn = table.column_append(stringTable[37],
          DataType.Text);
      int valueColumn = table.column_append(stringTable[31],
          DataType.Text);
      for (String key : keys) {
        int row = table.row_increment();
        table.putString(row, keyColumn, key);
        String value = parameters.string_get(key);
        table.putString(row, valueColumn, value);
      }
      createTable(table);
      insertRows(table, keyColumn);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Returns its argument unchanged, so the rethrows that use it propagate the original exception.
   */
  private static Exception wrapException(Exception e) {
    return e;
  }

  @Override
  public void insertRows(Table_Abstract table, int start) throws Exception {
    try {
      long t1 = System.currentTimeMillis();
      String tableName = table.name();
      String sql = stringTable[49] + table.name();
      // A one-row probe of the target table, used only to learn which of its columns exist.
      Table_Abstract table2 = queryTable(tableName, sql, 1);
      int c = 0;
      try {
        // Grown before filling because up to column_count indices may be stored here; the extra 10
        // leaves slack.
        if (this.columnIndexes.length <= table.column_count()) {
          this.columnIndexes = new int[10 + table.column_count()];
        }
      } catch (Exception e1) {
        throw wrapException(e1);
      }

      // A column is written only if the target table has it and its name lacks the prefix at index
      // 47; if none qualify, nothing is sent.
      for (int i = 0; i < table.column_count(); i++) {
        String columnName = table.column_name(i);
        boolean exists = table2.column_exists(columnName);
        if (exists) {
          if (!columnName.startsWith(stringTable[47])) {
            columnIndexes[c] = i;
            c++;
          }
        }
      }
      if (c < 1) {
        return;
      }

      // Each batch covers rows i0 through i1 inclusive, which is block plus one rows. For example,
      // 4500 rows from start 0 go out as 0–2000, 2001–4001 and 4002–4499, with the last batch
      // clipped to the final row.
      int block = 2000;
      for (int i0 = start; i0 < table.row_count(); i0 = i0 + block + 1) {
        int i1 = i0 + block;
        if (i1 >= table.row_count()) {
          i1 = table.row_count() - 1;
        }

        StringBuilder buffer = new StringBuilder();
        // The header is the table name followed by the chosen column names, separated by the
        // fragment at 29.
        buffer.append(stringTable[34] + table.name()
            + stringTable[13]);

        for (int j = 0; j < c; j++) {
          int k = columnIndexes[j];
          try {
            if (j >= 1) {
              buffer.append(stringTable[29]);
            }
            buffer.append(table.column_name(k));
          } catch (Exception e1) {
            throw wrapException(e1);
          }
        }

        buffer.append(stringTable[4]
            + stringTable[0]);
        // Each row is wrapped in the fragments at 8 and 24, and rows after the first, like values
        // after the first, are preceded by the separator at 11.
        for (int i = i0; i <= i1; i++) {
          if (i >= i0 + 1) {
            buffer.append(stringTable[11]);
          }
          buffer.append(stringTable[8]);
          for (int j = 0; j < c; j++) {
            if (j >= 1) {
              buffer.append(stringTable[11]);
            }
            int k = columnIndexes[j];
            DataType type = table.column_type(k);
            if (type == DataType.Text) {
              buffer.append("");
            }
            String value = table.getString(i, k, 6);
            if (value != null) {
              value = value.replace("", "");
            }
            // A null value is appended as the text null by StringBuilder.
            buffer.append(value);
            if (type == DataType.Text) {
              buffer.append("");
            }
          }
          buffer.append(stringTable[24]);
        }
        sql = buffer.toString();
        // Each batch is a separate executeUpdate call, so with autoCommit false it commits on its
        // own, and a failure in a later batch leaves the earlier batches in place.
        executeUpdate(sql);
        buffer = null;
        System.gc();
      }
      long t2 = System.currentTimeMillis();
      // Prints the elapsed milliseconds for all batches.
      System.out.println(stringTable[48]
          + Long.toString(t2 - t1));
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void ensureColumn(String tableName, String columnName,
      DataType type0) {
    try {
      // The name is matched ignoring case against the table's current column names.
      boolean exists = false;
      ArrayList<String> columnList = getColumnNames(tableName);
      for (String columnName2 : columnList) {
        if (columnName2.equalsIgnoreCase(columnName)) {
          exists = true;
          break;
        }
      }
      if (exists) {
        return;
      }
      // The SQL type name is found in two steps: the DataType maps to a JDBC type code, and that
      // code maps to a name.
      int jdbcType = DriverAdapterFactory.jdbcTypeCode(type0);
      String sqlType = DriverAdapterFactory.sqlTypeName(jdbcType);
      String sql = stringTable[32] + tableName + stringTable[18]
          + columnName + sqlType;
      executeUpdate(sql);
      // Listeners are told only after the statement succeeds. Errors are recorded and swallowed,
      // so callers such as updateInt carry on regardless.
      Messenger.broadcast(Messenger.Message.ColumnsModified, null,
          null);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void createTable(Table_Abstract table) throws Exception {
    try {
      long t1 = System.currentTimeMillis();
      String tableName = table.name();
      // Does nothing for an empty name or for a table hasTable already finds, ignoring case.
      if (tableName.length() < 1) {
        return;
      }
      boolean exists = hasTable(tableName);
      if (exists) {
        return;
      }
      StringBuilder buffer = new StringBuilder();
      buffer.append(stringTable[1] + tableName
          + stringTable[21]);
      int columnCount = 0;
      // The key column is named after the table plus the suffix at 26. When present, it is emitted
      // first with its own definition fragment, and the loop below skips it.
      String pk = tableName + stringTable[26];
      boolean existsA = table.column_exists(pk);
      if (existsA) {
        buffer.append(pk + stringTable[36]);
        columnCount++;
      }

      for (int i = 0; i < table.column_count(); i++) {
        try {
          String columnName = table.column_name(i);
          boolean exists2 = columnName.equalsIgnoreCase(pk);
          if (exists2) {
            continue;
          }
          // Columns whose names start with the prefix at 23 are left out of the definition.
          if (columnName.startsWith(stringTable[23])) {
            continue;
          }
          // The separator goes before every column after the first, with the key column counted as
          // the first.
          if (columnCount >= 1) {
            buffer.append(stringTable[11]);
          }
          DataType type = table.column_type(i);
          int jt = DriverAdapterFactory.jdbcTypeCode(type);
          String sqlType = DriverAdapterFactory.sqlTypeName(jt);
          buffer.append(columnName);
          buffer.append(sqlType);
          columnCount++;
        } catch (Exception e1) {
          throw wrapException(e1);
        }
      }
      buffer.append("");
      String sql = buffer.toString();
      executeUpdate(sql);
      long t2 = System.currentTimeMillis();
      System.out.println(stringTable[53]
          + Long.toString(t2 - t1));
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void dropTable(String tableName) throws Exception {
    try {
      // The fragment at 55 is prefixed to the name; errors are recorded and rethrown.
      String sql = stringTable[55] + tableName;
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void updateInt(String tableName, String columnName,
      int value) throws Exception {
    try {
      // Proceeds only when hasColumn finds no such column. It then creates the column as Int and
      // runs the template at 41 with table, column and value. Because ensureColumn swallows its
      // errors, the update still runs if adding the column failed.
      boolean exists = hasColumn(tableName, columnName);
      if (exists) {
        return;
      }
      ensureColumn(tableName, columnName, DataType.Int);
      String sql = String.format(stringTable[41], tableName,
          columnName, value);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void updateDouble(String tableName, String columnName,
      double value) throws Exception {
    try {
      boolean exists = hasColumn(tableName, columnName);
      if (exists) {
        return;
      }
      ensureColumn(tableName, columnName, DataType.Double);
      // Double.toString gives, for example, 2.5 for 2.5 and 1.0E12 for 1e12; that text fills the
      // template at 33.
      String s1 = Double.toString(value);
      s1 = s1.replace("", "");
      String sql = String.format(stringTable[33], tableName,
          columnName, s1);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void updateBool(String tableName, String columnName,
      boolean value) throws Exception {
    try {
      boolean exists = hasColumn(tableName, columnName);
      if (exists) {
        return;
      }
      ensureColumn(tableName, columnName, DataType.Bool);
      String sql = "";
      // Same flow as updateInt, with template 52 for true and template 10 for false, neither
      // taking a value argument.
      if (value) {
        sql = String.format(stringTable[52], tableName, columnName);
      } else {
        sql = String.format(stringTable[10], tableName, columnName);
      }
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void addColumnIfAbsent(String p1, String p2, DataType p3)
      throws Exception {
    try {
      // hasColumn is checked here, and ensureColumn repeats the check before adding.
      boolean exists = hasColumn(p1, p2);
      if (exists) {
        return;
      }
      ensureColumn(p1, p2, p3);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public boolean hasColumn(String p1, String p2) throws Exception {
    try {
      // Compares names ignoring case against getColumnNames, so a table that cannot be queried
      // makes this throw instead of returning false.
      ArrayList<String> list = getColumnNames(p1);
      for (String item : list) {
        boolean matches = item.equalsIgnoreCase(p2);
        if (matches) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }

  }

  @Override
  public void dropColumn(String p1, String p2) throws Exception {
    try {
      boolean exists = hasColumn(p1, p2);
      if (!exists) {
        return;
      }
      // Runs only when the column exists; the template at 2 takes table and column, and the SQL is
      // printed before it runs.
      String sql = String.format(stringTable[2], p1, p2);
      System.out.println(sql);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public boolean hasTable(String p1) throws Exception {
    try {
      // Compares names ignoring case against getTableNames.
      ArrayList<String> list = getTableNames();
      for (String item : list) {
        boolean matches = item.equalsIgnoreCase(p1);
        if (matches) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ArrayList<String> getTableNames() throws Exception {
    ArrayList<String> list;
    try {
      list = new ArrayList<String>();
      DatabaseMetaData m = connection.getMetaData();
      // Asks the metadata for tables of the single type named at index 51 across all catalogs and
      // schemas, then reads the name column at index 5 from the copied result.
      String[] params = { stringTable[51] };
      ResultSet rset = m.getTables(null, null, null, params);
      Table_Abstract table = readResultSet(stringTable[17], rset);
      int nameColumn = table.column_indexOfColumn(stringTable[5]);
      for (int i = 0; i < table.row_count(); i++) {
        String tableName = table.getString(i, nameColumn);
        list.add(tableName);
      }
      rset.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
    if (RefractionContext.getActiveContext() != null) {
      DriverAdapterFactory.setStringTable(new String[4]);
    }

    return list;
  }

  @Override
  public ArrayList<String> commonColumns(String p1, String p2)
      throws Exception {
    try {
      ArrayList<String> list1 = getColumnNames(p1);
      ArrayList<String> list2 = getColumnNames(p2);
      ArrayList<String> listZ = new ArrayList<String>();
      // Keeps each name from the first table that equals some name in the second, ignoring case,
      // in the first table's spelling, and sorts the result. For example, [ID, Name] and [id, Age]
      // give [ID]. Duplicates in the first list are kept.
      for (String item1 : list1) {
        boolean good = false;
        for (String item2 : list2) {
          good = good || item1.equalsIgnoreCase(item2);
        }
        if (good) {
          listZ.add(item1);
        }
      }
      Collections.sort(listZ);
      return listZ;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ArrayList<String> getColumnNames(String p1) throws Exception {
    try {
      Statement statement = connection.createStatement();
      // Only the result-set metadata is read, so a 10-row cap is enough.
      statement.setMaxRows(10);
      String sql = stringTable[25] + p1;
      ResultSet rs = statement.executeQuery(sql);
      ResultSetMetaData md = rs.getMetaData();
      ArrayList<String> list = new ArrayList<String>();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        String name = md.getColumnName(i);
        list.add(name);
      }
      rs.close();
      // Names are returned sorted, so callers never see the table's column order.
      Collections.sort(list);
      return list;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public Table_Abstract queryTable(String tableName, String sql,
      int maxRows) throws Exception {
    Table_Abstract result;
    try {
      Statement statement = connection.createStatement();
      // A maxRows of zero or less leaves the row count uncapped.
      if (maxRows > 0) {
        statement.setMaxRows(maxRows);
      }
      ResultSet rs = statement.executeQuery(sql);
      result = readResultSet(tableName, rs);
      rs.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
    return result;
  }

  @Override
  public Table_Abstract readResultSet(String tableName, ResultSet rs)
      throws Exception {
    Table_Abstract table = null;
    try {
      // Always loads into a new Table_Memory. loadResultSet swallows its own errors, so this can
      // return a partly filled table without throwing.
      table = new Table_Memory();
      loadResultSet(table, tableName, rs);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
    return table;
  }

  @Override
  public void fillColumn(Table_Abstract centralTable, String columnName)
      throws Exception {
    try {
      // Rows are matched through the key column, named after the table plus the suffix at 43.
      String primaryKeyColumn = centralTable.name()
          + stringTable[43];
      int columnIndex = centralTable.column_indexOfColumn(columnName);
      int primaryKeyIndex = centralTable
          .column_indexOfColumn(primaryKeyColumn);
      DataType columnType = centralTable.column_type(columnIndex);
      // The column is added, with the in-memory column's type, when the database table lacks it.
      if (!hasColumn(centralTable.name(), columnName)) {
        ensureColumn(centralTable.name(), columnName, columnType);
      }
      boolean isBool = (columnType == DataType.Bool);
      boolean isInt = (columnType == DataType.Int || columnType == DataType.Short);
      boolean isDouble = (columnType == DataType.Float || columnType == DataType.Double);
      // String.format fills in table and column here. The result plus a per-type suffix then
      // serves as a second format string, filled per row with value, key column and key.
      String baseSql = String.format(stringTable[14],
          centralTable.name(), columnName);
      String trueSql = baseSql + stringTable[20];
      String falseSql = baseSql + stringTable[15];
      String intSql = baseSql + stringTable[16];
      String blankBoolSql = baseSql + stringTable[39];
      String doubleSql = baseSql + stringTable[46];
      int errorCount = 0;
      // All row updates share one statement under a manual transaction that is committed once at
      // the end. The next executeUpdate resets auto-commit from the field.
      connection.setAutoCommit(false);
      Statement stmt = connection.createStatement();
      for (int row = 0; row < centralTable.row_count(); row++) {
        String sql = null;
        // Bool, Int/Short and Float/Double rows get a statement; any other type leaves sql null,
        // so the row is skipped.
        if (isBool) {
          boolean value = centralTable.getBool(row, columnIndex);
          int primaryKey = centralTable.getInt(row, primaryKeyIndex);
          if (value) {
            sql = String.format(trueSql, primaryKeyColumn,
                primaryKey);
          } else {
            sql = String.format(falseSql, primaryKeyColumn,
                primaryKey);
          }
        }
        if (isInt) {
          int value = centralTable.getInt(row, columnIndex);
          int primaryKey = centralTable.getInt(row, primaryKeyIndex);
          sql = String.format(intSql, value, primaryKeyColumn,
              primaryKey);
        }
        if (isDouble) {
          double value = centralTable.getDouble(row, columnIndex);
          // Infinite and NaN values are counted as errors. Finite values of magnitude 1E12 or
          // more, such as 5e12, are skipped without being counted because sql stays null.
          if (Double.isInfinite(value) || Double.isNaN(value)) {
            errorCount++;
          } else if (Math.abs(value) < 1E12) {
            int primaryKey = centralTable.getInt(row,
                primaryKeyIndex);
            String value2 = Double.toString(value);
            value2 = value2.replace("", "");
            sql = String.format(doubleSql, value2,
                primaryKeyColumn, primaryKey);
          }
        }
        try {
          if (sql != null) {
            stmt.executeUpdate(sql);
          }
        } catch (Exception innerException) {
          // A failing row is counted and its trace printed, and the remaining rows still run.
          errorCount++;
          innerException.printStackTrace();
        }
      }
      connection.commit();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void loadResultSet(Table_Abstract table, String name,
      ResultSet rs) {
    try {
      // Renames and clears the target, rebuilds its columns from the result-set metadata and then
      // copies every row.
      table.setName(name);
      table.row_clear(false);
      ResultSetMetaData m = rs.getMetaData();
      table.moveColumnsToUnusedStorage();
      for (int i = 1; i <= m.getColumnCount(); i++) {
        String columnName = m.getColumnName(i);
        int jt = m.getColumnType(i);
        DataType type = DriverAdapterFactory.dataTypeFromJdbcCode(jt);
        int j = table.column_append(columnName, type);
        try {
          // JDBC column numbers start at 1, so slots 1 through the column count map each
          // result-set column to the table column just appended.
          columnIndexes[i] = j;
        } catch (Exception e1) {
          throw wrapException(e1);
        }
      }
      table.deleteColumnsInUnusedStorage();

      while (rs.next()) {
        int i = table.row_increment();
        for (int k = 1; k <= m.getColumnCount(); k++) {
          int j = columnIndexes[k];
          DataType type = table.column_type(j);
          // Each cell is read with the getter that matches the mapped type; types not listed here,
          // such as Short, fall back to getInt.
          if (type == DataType.Double) {
            double value = rs.getDouble(k);
            table.putDouble(i, j, value);
          } else if (type == DataType.Int) {
            int value = rs.getInt(k);
            table.putInt(i, j, value);
          } else if (type == DataType.Float) {
            float value = rs.getFloat(k);
            table.putFloat(i, j, value);
          } else if (type == DataType.Bool) {
            boolean value = rs.getBoolean(k);
            table.putBool(i, j, value);
          } else if (type == DataType.Text) {
            String value = rs.getString(k);
            table.putString(i, j, value);
          } else if (type == DataType.Long) {
            long value = rs.getLong(k);
            table.putLong(i, j, value);
          } else {
            int value = rs.getInt(k);
            table.putInt(i, j, value);
          }
        }
      }
    } catch (Exception e) {
      // Errors are recorded and not rethrown, leaving whatever rows were copied so far.
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void updateDoubleAt(String table, String column, int id,
      double value) throws Exception {
    try {
      // Infinite or NaN values print the message at 22 and return with no update.
      if (Double.isInfinite(value) || Double.isNaN(value)) {
        System.out.println(stringTable[22]);
        return;
      }
      String s1 = Double.toString(value);
      s1 = s1.replace("", "");
      // Template 30 takes the table, column, value text, the table again and the id.
      String sql = String.format(stringTable[30], table, column,
          s1, table, id);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void updateIntAt(String tableName, String columnName, int id,
      int value) throws Exception {
    try {
      // Same arguments as updateDoubleAt, without a value check, since an int is always finite.
      String sql = String.format(stringTable[6], tableName,
          columnName, value, tableName, id);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql) throws Exception {
    int n = 0;
    try {
      Statement statement = connection.createStatement();
      // Every write in this class that isn't part of fillColumn passes through here. The
      // connection's auto-commit is reset from the field on every call, and when it is false each
      // statement is committed at once.
      boolean commit = autoCommit;
      connection.setAutoCommit(commit);
      n = statement.executeUpdate(sql);
      if (!commit) {
        connection.commit();
      }
      statement.close();
    } catch (Exception e) {
      // On failure the SQL is printed after the prefix at 50, and the exception is recorded and
      // rethrown.
      System.out.println(stringTable[50] + sql);
      ExceptionMonitor.add(e);
      throw e;
    }
    return n;
  }

}
