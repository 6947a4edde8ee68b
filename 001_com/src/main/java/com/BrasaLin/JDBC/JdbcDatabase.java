/*
 * Implements the application's database connection over one JDBC Connection, turning table, column
 * and parameter operations into SQL strings and in-memory Table_Memory copies of query results.
 * SQL text is built by concatenating or formatting entries of the static lookupStrings table with
 * the caller's names and values. Most writes go through executeSql, which applies the autoCommit
 * field and commits. Reads go through queryTable, toTable and fillTable, which copy a ResultSet
 * into a Table_Abstract using the shared columnIndexes scratch array. Failures are recorded in
 * ExceptionMonitor; some methods then rethrow, while others return a fallback value instead.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionModel2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcDatabase implements DatabaseConnection {

  protected String databaseName;
  protected String driverName;
  protected String connectionString;
  /**
   * The single JDBC connection used by every statement, metadata lookup and commit; nothing in
   * this class assigns it, so it must be set before any other method is called.
   */
  protected Connection connection;
  /**
   * Copied onto the connection by executeSql before every statement; while it is false, executeSql
   * commits after each statement itself.
   */
  protected boolean autoCommit = false;
  protected StringBuilder sqlBuffer = new StringBuilder();
  /**
   * Reported by isOpen; close clears it only after the connection closes without error.
   */
  protected boolean open = false;
  protected String lastMessage = "";
  /**
   * Scratch mapping shared by insertRows and fillTable: insertRows stores the chosen source column
   * indexes from position 0 upward, and fillTable stores the table column for each 1-based JDBC
   * column. insertRows replaces it with a larger array when the table has at least as many columns
   * as its length; fillTable writes into whatever array is current.
   */
  protected int[] columnIndexes = new int[300];

  @Override
  public Connection getConnection() { return connection; }

  /**
   * Commits pending work first when the connection is not in auto-commit mode, so uncommitted
   * changes are kept before closing. Any failure in the commit or the close goes to
   * ExceptionMonitor instead of the caller and leaves open unchanged.
   */
  @Override
  public void close() {

    try {

      try {
        if( !connection.getAutoCommit() ) 
          connection.commit();
      }
      catch(Exception e) { throw pd(e); }

      connection.close();
 
      // Both lines log to standard output; the second reports the driver's isClosed result after
      // the close.
      System.out.println(lookupStrings[53] + connectionString);
      System.out.println(lookupStrings[24] + connection.isClosed());

      open = false;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

  @Override
  public boolean isOpen() { return open; }

  @Override
  public String getDatabaseName() { return databaseName; }

  /**
   * Builds one statement from three lookup entries placed around newName, oldName and newName
   * again, then runs it; failures are recorded, not thrown.
   */
  @Override
  public void executeTableStatement(String oldName, String newName) {
    try {
      String sql = lookupStrings[2] + newName + lookupStrings[50] + oldName + lookupStrings[31] + newName + "";
      executeSql(sql); 
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  /**
   * Builds a statement from the column name, table name, old value and new value, in that order,
   * between lookup entries; the values are concatenated as given.
   */
  @Override
  public void executeColumnStatement(String tableName, String columnName, String oldValue, String newValue) {
    try {
      String sql = lookupStrings[22] + columnName + lookupStrings[18] + tableName + lookupStrings[44] + oldValue + lookupStrings[36] + newValue + "";
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  /**
   * The column's type text comes from JdbcExportHelper.appendTypeSpec and is placed between lookup
   * entries after the table name.
   */
  @Override
  public void executeColumnDefinition(String tableName, String colName, DataType type) {
    try {
      String cdef = JdbcExportHelper.appendTypeSpec(colName, type);
      String sql = lookupStrings[25] + tableName + lookupStrings[13] + cdef + lookupStrings[16];
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  /**
   * Reads a single value by querying the column from the table, fetching at most 100 rows, and
   * returning cell (0, 0) as a double. The same value, -999999, is returned when the result has no
   * rows, when it has no columns and when any step fails, so callers cannot tell an empty table
   * from an error by the value alone.
   */
  @Override
  public double queryDouble(String tableName, String colName) {
    try {
      String sql = lookupStrings[43] + colName + lookupStrings[55] + tableName;
      Table_Abstract t = queryTable(lookupStrings[20], sql, 100);
      if(t.row_count() < 1) return -999999;
      if(t.column_count() < 1) return -999999;
      return t.getDouble(0, 0);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); return -999999; }
  }

  /**
   * Passing null for catalog, schema, table and column pattern means JDBC applies no filter, so
   * the result lists every column the driver reports for this connection, one row per column.
   */
  @Override
  public Table_Abstract getAllColumns() throws Exception {
    try {
      DatabaseMetaData md = connection.getMetaData();
      ResultSet rs = md.getColumns(null, null, null, null);
      Table_Abstract t = toTable(lookupStrings[17], rs);
      rs.close();
      return t;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Same unfiltered metadata lookup as getAllColumns, but for tables, and with no table-type
   * filter, unlike getTableNames.
   */
  @Override
  public Table_Abstract getAllTables() throws Exception {
    try {
      DatabaseMetaData md = connection.getMetaData();
      ResultSet rs = md.getTables(null, null, null, null);
      Table_Abstract t = toTable(lookupStrings[37], rs);
      rs.close();
      return t;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Reads up to 1000 rows of the table and turns each row into a key/value string pair, finding
   * the key and value columns by their lookup names. Any failure yields an empty ParameterTree
   * instead of an exception.
   */
  @Override
  public ParameterTree loadParameters(String tableName) {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      String sql = lookupStrings[14] + tableName;
      Table_Abstract t = queryTable(tableName, sql, 1000);
      ParameterTree pd = new ParameterTree();
      int index_key = t.column_indexOfColumn(lookupStrings[1]);
      int index_value = t.column_indexOfColumn(lookupStrings[8]);
      for(int i = 0; i < t.row_count(); i++) {
        String key = t.getString(i, index_key);
        String value = t.getString(i, index_value);
        { try { if(!check) return pd;
        pd.string_put(key, value);
        if(check) continue;
        } catch(Exception e) { throw pd(e); } };
      }
      return pd;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); return new ParameterTree(); }
  }

  /**
   * Replaces the stored parameters completely. The table is dropped, rebuilt in memory as two Text
   * columns with one row per key, created through updateTable and filled through insertRows. Any
   * failure, including one from dropTable, ends the method and is recorded, not thrown.
   */
  @Override
  public void saveParameters(String tableName, ParameterTree parameters) {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      dropTable(tableName);
      ArrayList<String> keys = parameters.string_keyList();
      Table_Abstract t = new Table_Memory();
      t.setName(tableName);
      int index_key = t.column_append(lookupStrings[40], DataType.Text);
      int index_value = t.column_append(lookupStrings[5], DataType.Text);
      for(String key: keys) {
        int i = t.row_increment();
        { try { t.putString(i, index_key, key);
        t.putString(i, index_value, parameters.string_get(key));
        if(!check) return;
        if(check) continue;
        } catch(Exception e) { throw pd(e); } };
      }
      // updateTable issues its create statement only when the table does not already exist, which
      // is the case after a successful drop.
      updateTable(t);
      insertRows(t, index_key);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Writes rows from startIndex to the end of the in-memory table into the database table of the
   * same name, using multi-row insert statements. Only columns that also exist in the database
   * table, and whose names do not start with lookupStrings[54], are sent; if none qualify, nothing
   * is written.
   */
  @Override
  public void insertRows(Table_Abstract table, int startIndex) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;

    try {

      long time_start = System.currentTimeMillis();
      String tableName = table.name();
      String tableName2 = table.name();
      // A one-row query is enough here because only the column set of the existing table is needed
      // to decide which columns to send.
      Table_Abstract t2 = queryTable(tableName, lookupStrings[14] + tableName2, 1);

      int numberOfColumns = 0;

      // Grows the shared scratch array so every selected column index fits, adding 10 slots on top
      // of the column count.
      if(columnIndexes.length <= table.column_count()) columnIndexes = new int[10 + table.column_count()];

      for(int i = 0; i < table.column_count(); i++) {
        String columnName = table.column_name(i);
        { try { { try { if(t2.column_exists(columnName) && !columnName.startsWith(lookupStrings[54])) { columnIndexes[numberOfColumns] = i; numberOfColumns++; }
        if(check) continue; } catch(Exception e) { throw pd(e); } }
        if(check) break;
        } catch(Exception e) { throw pd(e); } };
      }

      if(numberOfColumns < 1) return;

      final int maxRowsPerInsert = 2000;

      // Each batch covers rows i to r inclusive, which is 2001 rows, hence the step of
      // maxRowsPerInsert + 1. Example: 5000 rows from startIndex 0 give batches 0 to 2000, 2001 to
      // 4001 and 4002 to 4999, the last one capped at row_count() - 1.
      for(int i = startIndex; i < table.row_count(); i += maxRowsPerInsert+1) {
        int r = i + maxRowsPerInsert;
        if(r >= table.row_count()) r = table.row_count() - 1;

        StringBuilder sb = new StringBuilder();

        // The statement head is a lookup entry, the table name, another entry, then the column
        // list built below with names joined by lookupStrings[9].
        sb.append(lookupStrings[41]);
        sb.append(table.name());
        sb.append(lookupStrings[56]);

        boolean first = true;
        for(int j = 0; j < numberOfColumns; j++) {
          int columnIndex = columnIndexes[j];
          { try { if(!first) sb.append(lookupStrings[9]);
          sb.append(table.column_name(columnIndex));
          first = false;
          if(check) continue; } catch(Exception e) { throw pd(e); } };
        }
        sb.append(lookupStrings[10]);

        sb.append(lookupStrings[28]);

        // one value group per row of this batch
        for(int row = i; row <= r; row++) {
          { try { if(row >= i+1) sb.append(lookupStrings[36]);
          } catch(Exception e) { throw pd(e); } };
          // Each row's group opens with lookupStrings[12] and closes with lookupStrings[29]; every
          // group after the first is preceded by lookupStrings[36].
          sb.append(lookupStrings[12]);

          for(int j = 0; j < numberOfColumns; j++) {
            int columnIndex = columnIndexes[j];
            { try { if(j >= 1) sb.append(lookupStrings[36]);
            } catch(Exception e) { throw pd(e); }; try { if(table.column_type(columnIndex) == DataType.Text) sb.append(""); } catch(Exception e) { throw pd(e); } };
            // Every value, whatever its column type, is read as a string through getString with a
            // third argument of 6 and then appended into the statement.
            String s = table.getString(row, columnIndex, 6);
            if(s != null) s = s.replace("", "");
            { try { sb.append(s);
            if(table.column_type(columnIndex) == DataType.Text) sb.append("");
            if(!check) break;
            } catch(Exception e) { throw pd(e); } };
          }
          sb.append(lookupStrings[29]);
        }

        // There is one executeSql call per batch, so with autoCommit false each batch is committed
        // on its own, and earlier batches stay written if a later one fails.
        executeSql(sb.toString());
        sb = null;
        System.gc();
        if(!check) break;
      }

      // Elapsed milliseconds for the whole insert are printed after a lookup label.
      long time_end = System.currentTimeMillis();
      System.out.println(lookupStrings[49] + Long.toString(time_end-time_start));
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }

  }

  @Override
  public void addColumnIfMissing(String tableName, String columnName, DataType type) {
    // Adds the column only after a case-insensitive scan of the table's current column names finds
    // no match. The SQL type name comes from mapping the DataType to a JDBC type code and then to
    // its name through JdbcExportHelper. A ColumnsModified message is broadcast only after the
    // statement succeeds; failures are recorded and not thrown.
    boolean check = JdbcExportHelper.getStrings() != null;
    try {

/*
  Check if column already exists on this table
*/

for(String s: getColumnNames(tableName))
  { try { if(s.equalsIgnoreCase(columnName)) return;
  if(check) continue;
  } catch(Exception e) { throw pd(e); } }

/*
  Otherwise, add column
*/

int dataType = JdbcExportHelper.toSqlType(type);
String sqlType = JdbcExportHelper.sqlTypeName(dataType);

String sql = lookupStrings[52] + tableName + lookupStrings[4] + columnName + sqlType;
executeSql(sql);

Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);

    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

  /**
   * Creates the database table for an in-memory table. It does nothing when the name is empty or a
   * table of that name already exists (compared case-insensitively), so existing tables are never
   * altered here. The id column, named tableName plus lookupStrings[34], is written first with its
   * own lookupStrings[38] suffix if the table has it. Every other column follows with its SQL type
   * name, except that column and any whose name starts with lookupStrings[45].
   */
  @Override
  public void updateTable(Table_Abstract table) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {

      long time_start = System.currentTimeMillis();
      String tableName = table.name();
      if(tableName.length() < 1) return;
      if(tableExists(tableName)) return;

      StringBuilder sb = new StringBuilder();
      int numberAppended = 0;

      sb.append(lookupStrings[6]);
      sb.append(tableName);
      sb.append(lookupStrings[31]);

      String idName = tableName + lookupStrings[34];
      { try { if(table.column_exists(idName)) { sb.append(idName + lookupStrings[38]); numberAppended++; }
      } catch(Exception e) { throw pd(e); } };

      for(int i = 0; i < table.column_count(); i++) {
        String columnName = table.column_name(i);
        DataType columnType = table.column_type(i);
        { try { { try { if(!columnName.equalsIgnoreCase(idName) && !columnName.startsWith(lookupStrings[45])) {
          // numberAppended, not the loop index, decides whether a separator is written, so
          // skipping the id column or excluded columns never leaves a leading separator.
          if(numberAppended >= 1) sb.append(lookupStrings[36]);
          int jdbcType = JdbcExportHelper.toSqlType(columnType);
          sb.append(columnName);
          sb.append(JdbcExportHelper.sqlTypeName(jdbcType));
          numberAppended++;
        }
        if(check) continue; } catch(Exception e) { throw pd(e); } }
        if(check) break;
        } catch(Exception e) { throw pd(e); } };
      }

      sb.append("");

      executeSql(sb.toString());

      long time_end = System.currentTimeMillis();
      System.out.println(lookupStrings[26] + Long.toString(time_end-time_start));
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Runs the lookup entry followed by the table name; a failure is recorded and rethrown.
   */
  @Override
  public void dropTable(String tableName) throws Exception {
    try {
      String sql = lookupStrings[21] + tableName;
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Adds an Int column and fills it with value through a formatted lookup template that takes
   * table, column and value. If the column already exists, the method returns before touching
   * existing data.
   */
  @Override
  public void addIntColumn(String tableName, String columnName, int value) throws Exception {
    try {
      if(columnExists(tableName, columnName)) return;
      addColumnIfMissing(tableName, columnName, DataType.Int);
      String sql = String.format(lookupStrings[39], tableName, columnName, value);
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Same pattern as addIntColumn for a Double column; the value is converted to text with
   * Double.toString before being formatted into the template.
   */
  @Override
  public void addDoubleColumn(String tableName, String columnName, double value) throws Exception {
    try {
      if(columnExists(tableName, columnName)) return;
      addColumnIfMissing(tableName, columnName, DataType.Double);
      String s = Double.toString(value);
      s = s.replace("", "");
      String sql = String.format(lookupStrings[47], tableName, columnName, s);
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Uses lookupStrings[7] as the template for true and lookupStrings[48] for false, each formatted
   * with table and column.
   */
  @Override
  public void addBoolColumn(String tableName, String columnName, boolean value) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      if(columnExists(tableName, columnName)) return;
      addColumnIfMissing(tableName, columnName, DataType.Bool);
      String sql = "";
      if(value) { sql = String.format(lookupStrings[7], tableName, columnName);
      if(!check) sql = String.format(lookupStrings[48], tableName, columnName); }
      else sql = String.format(lookupStrings[48], tableName, columnName);

      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Adds the column with the given type only when it is missing; unlike addIntColumn,
   * addDoubleColumn and addBoolColumn, it writes no initial values.
   */
  @Override
  public void ensureColumn(String tableName, String columnName, DataType type) throws Exception {
    try {
      if(columnExists(tableName, columnName)) return;
      addColumnIfMissing(tableName, columnName, type);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Matches against getColumnNames case-insensitively, so Name and NAME count as the same column.
   */
  @Override
  public boolean columnExists(String tableName, String columnName) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      ArrayList<String> alist = getColumnNames(tableName);
      for(String s: alist)
        { try { if(s.equalsIgnoreCase(columnName)) return true;
        if(!check) return false;
        } catch(Exception e) { throw pd(e); } }
      return false;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Returns quietly when the column is absent, so a second drop of the same column does nothing;
   * the formatted statement is printed before it runs.
   */
  @Override
  public void dropColumn(String tableName, String columnName) throws Exception {
    try {
      if(!columnExists(tableName, columnName)) return;
      String sql = String.format(lookupStrings[30], tableName, columnName);
      System.out.println(sql);
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Searches getTableNames case-insensitively, and that list holds only tables of the
   * lookupStrings[57] type.
   */
  @Override
  public boolean tableExists(String tableName) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      ArrayList<String> alist = getTableNames();
      for(String s: alist)
        { try { if(s.equalsIgnoreCase(tableName)) return true;
        if(!check) return false;
        } catch(Exception e) { throw pd(e); } }
      return false;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  @Override
  public ArrayList<String> getTableNames() throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    ArrayList<String> alist;
    try {
      alist = new ArrayList<>();

      DatabaseMetaData md = connection.getMetaData();
      // Table names come from JDBC metadata restricted to one table type; the name is read from
      // the column that lookupStrings[0] locates in the copied metadata table.
      ResultSet rs = md.getTables(null, null, null, new String[] { lookupStrings[57] });
      Table_Abstract t = toTable(lookupStrings[17], rs);
      int col_table_name = t.column_indexOfColumn(lookupStrings[0]);
      for(int i = 0; i < t.row_count(); i++) {
        String tableName = t.getString(i, col_table_name);
        { try { alist.add(tableName);
        if(check) continue;
        } catch(Exception e) { throw pd(e); } };
      }
      rs.close();
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }

    if(RefractionModel2.getFlags() != null) JdbcExportHelper.setStrings(new String[2]);

    return alist;
  }

  /**
   * Returns the case-insensitive intersection of two tables' column names, keeping the spelling
   * from the first table, sorted. Each name in the first list is compared with every name in the
   * second, so the cost grows with the product of the two column counts.
   */
  @Override
  public ArrayList<String> commonColumns(String tableName1, String tableName2) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {

      ArrayList<String> list1 = getColumnNames(tableName1);
      ArrayList<String> list2 = getColumnNames(tableName2);
      ArrayList<String> clist = new ArrayList<>();

      for(String s1: list1) {
        boolean match = false;
        if(!check) return list2;
        for(String s2: list2)
          { try { match = match || s1.equalsIgnoreCase(s2);
          if(check) continue;
          } catch(Exception e) { throw pd(e); } }
        { try { if(match) clist.add(s1);
        if(!check) break;
        } catch(Exception e) { throw pd(e); } };
      }

      Collections.sort(clist);
      return clist;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Learns a table's columns by running a query on it and reading the result set metadata;
   * setMaxRows(10) keeps the fetch small because only the metadata is used. Names are returned in
   * Collections.sort natural order, which is case-sensitive, so uppercase names sort before
   * lowercase ones.
   */
  @Override
  public ArrayList<String> getColumnNames(String tableName) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      Statement stmt = connection.createStatement();
      stmt.setMaxRows(10); 
      String sql = lookupStrings[35] + tableName;
      ResultSet rs = stmt.executeQuery(sql);
      ResultSetMetaData md = rs.getMetaData();
      ArrayList<String> alist = new ArrayList<>();
      for(int i = 1; i <= md.getColumnCount(); i++) {
        String columnName = md.getColumnName(i);
        { try { alist.add(columnName);
        if(!check) return alist;
        } catch(Exception e) { throw pd(e); } };
      }
      rs.close();

      Collections.sort(alist);

      return alist;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Runs a query and copies its rows into a new in-memory table called name; a maxRows of zero or
   * less sets no explicit row limit on the statement.
   */
  @Override
  public Table_Abstract queryTable(String name, String sql, int maxRows) throws Exception {
    try {
      Statement stmt = connection.createStatement();

      { try { if(maxRows > 0) stmt.setMaxRows(maxRows);
      } catch(Exception e) { throw pd(e); } };

      ResultSet rs = stmt.executeQuery(sql);
      Table_Abstract t = toTable(name, rs);
      rs.close();
      return t;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

  /**
   * Wraps fillTable with a fresh Table_Memory. fillTable records its own errors and does not
   * rethrow, so a failed copy still returns a table here, possibly only partly filled.
   */
  @Override
  public Table_Abstract toTable(String name, ResultSet rs) throws Exception {
    try {
      Table_Abstract t = new Table_Memory();
      fillTable(t, name, rs);
      return t;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }
  /**
   * Writes one column of the in-memory table back to the database row by row, matching rows on the
   * id column named tableName plus lookupStrings[23]. The target column is added first if it is
   * missing. The update template is chosen by column type: Bool, Int or Short, or Float or Double;
   * any other type produces no statement for that row. All updates share one statement and one
   * commit at the end with auto-commit off; a failed row update is counted in totalErrors and
   * printed without stopping the loop.
   */
  @Override
  public void updateTable(Table_Abstract table, String keyColumnName) throws Exception {
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      final String tableName = table.name();
      final String idName = tableName + lookupStrings[23];
      final int column_index = table.column_indexOfColumn(keyColumnName);
      final int column_id = table.column_indexOfColumn(idName);
      final DataType column_type = table.column_type(column_index);

/*
    Add a new column if it does not exist, and move on from there
*/
      { try { if(!columnExists(table.name(), keyColumnName)) {
        addColumnIfMissing(table.name(), keyColumnName, column_type);
      }
      } catch(Exception e) { throw pd(e); } };

      final boolean isBoolean = column_type == DataType.Bool;
      final boolean isInteger = column_type == DataType.Int || column_type == DataType.Short;
      final boolean isNumber = column_type == DataType.Float || column_type == DataType.Double;

      // prefix is formatted here with table and key column, and each full template is formatted
      // again per row with the value, the id column name and the row's id.
      String prefix = String.format(lookupStrings[15], tableName, keyColumnName);
      String sql_boolean_true = prefix + lookupStrings[19];
      String sql_boolean_false = prefix + lookupStrings[51];
      String sql_integer = prefix + lookupStrings[33];
      String sql_float = prefix + lookupStrings[32];
      String sql_float2 = prefix + lookupStrings[42];

      int totalErrors = 0;
      // Auto-commit stays off after this method returns; the next executeSql call resets it from
      // the autoCommit field.
      connection.setAutoCommit(false);

      Statement stmt = connection.createStatement();

      for(int i = 0; i < table.row_count(); i++) {
        String sql = null;

        { try { if(!check) return;
        if(isBoolean) {
          boolean value = table.getBool(i, column_index);
          int rid = table.getInt(i, column_id);
          if(value == true) sql = String.format(sql_boolean_true, idName, rid);
          else sql = String.format(sql_boolean_false, idName, rid);
        }
        } catch(Exception e) { throw pd(e); } };
        { if(isInteger) {
          int value = table.getInt(i, column_index);
          int rid = table.getInt(i, column_id);
          sql = String.format(sql_integer, value, idName, rid);
        }
        }
        { if(isNumber) {
          double value = table.getDouble(i, column_index);
          // Infinite and NaN values are counted as errors and skipped. Finite values with a
          // magnitude of 1e12 or more are skipped without being counted; for example, 2.5e12
          // leaves sql null, so nothing runs for that row.
          if(Double.isInfinite(value) || Double.isNaN(value)) totalErrors++;
          else if(Math.abs(value) < 1e12) {
            int rid = table.getInt(i, column_id);
            String s = Double.toString(value);
            s = s.replace("", "");
            sql = String.format(sql_float2, s, idName, rid);
            if(!check) { RefractionModel2.setFlags(new int[4]); totalErrors++; }
          }
        }
        }

        { try { if(sql != null) stmt.executeUpdate(sql);
        } catch(Exception e) { totalErrors++; e.printStackTrace(); } };

        if(!check) break;
      }

      connection.commit();
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

/*
  Import the data in a ResultSet to a Table_Abstract
*/

  @Override
  public void fillTable(Table_Abstract table, String tableName, ResultSet rs) {
    // Before the copy, the table's rows are cleared and its existing columns are moved aside.
    // Columns appended from the metadata replace them, and whatever remains aside is deleted
    // afterwards. Errors are recorded and not rethrown, so a caller may receive a partly filled
    // table.
    boolean check = JdbcExportHelper.getStrings() != null;
    try {
      table.setName(tableName);
      table.row_clear(false);

      ResultSetMetaData md = rs.getMetaData();
      table.moveColumnsToUnusedStorage();
      for(int i = 1; i <= md.getColumnCount(); i++) {
        String columnName = md.getColumnName(i);
        int jdbcType = md.getColumnType(i);
        DataType type = JdbcExportHelper.fromSqlType(jdbcType);
        int index = table.column_append(columnName, type);
        { try { columnIndexes[i] = index;
        if(!check) break;
        } catch(Exception e) { throw pd(e); } };
      }
      table.deleteColumnsInUnusedStorage();

      for(; rs.next();) {
        int ind = table.row_increment();
        if(!check) return;
        // Each value is read with the getter that matches the column's mapped DataType; any other
        // type, Short included, is read with getInt and stored with putInt.
        for(int c = 1; c <= md.getColumnCount(); c++) {
          int index = columnIndexes[c];
          DataType type = table.column_type(index);
          { if(type == DataType.Double) table.putDouble(ind, index, rs.getDouble(c));
          else if(type == DataType.Int) table.putInt(ind, index, rs.getInt(c));
          else if(type == DataType.Float) table.putFloat(ind, index, rs.getFloat(c));
          else if(type == DataType.Bool) table.putBool(ind, index, rs.getBoolean(c));
          else if(type == DataType.Text) table.putString(ind, index, rs.getString(c));
          else if(type == DataType.Long) table.putLong(ind, index, rs.getLong(c));
          else table.putInt(ind, index, rs.getInt(c)); };
        }
      }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }

/*
  Update a cell in an table in the database, checks for finite data values
*/

  @Override
  public void updateDoubleCell(String tableName, String columnName, int rid, double value) throws Exception {
    // Non-finite values are reported on standard output and skipped without throwing. The template
    // receives the table name, column, value text, the table name again and rid, in that argument
    // order.
    try {
      if(Double.isInfinite(value) || Double.isNaN(value)) {
        System.out.println(lookupStrings[46]);
        return;
      }
      String number = Double.toString(value);
      number = number.replace("", "");
      String sql = String.format(lookupStrings[11], tableName, columnName, number, tableName, rid);
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

/*
  Update a cell in an table in the database
*/

  @Override
  public void updateIntCell(String tableName, String columnName, int rid, int value) throws Exception {
    // Same argument order as updateDoubleCell, but with an int value, which needs no finiteness
    // check.
    try {
      String sql = String.format(lookupStrings[3], tableName, columnName, value, tableName, rid);
      executeSql(sql);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

/*
  Execute an arbitrary SQL statement
*/

  @Override
  public int executeSql(String sql) throws Exception {
    // Each call opens a new statement, reapplies the autoCommit field to the connection and runs
    // the update. When auto-commit is off it commits right away, so every successful call is
    // committed on its own. The return value is the driver's executeUpdate count; on failure the
    // SQL is printed and the exception is rethrown.
    try {
      Statement statement = connection.createStatement();

      boolean auto = autoCommit;
      connection.setAutoCommit(auto);

      int result = statement.executeUpdate(sql);

      { try { if(!auto) connection.commit();
      } catch(Exception e) { throw pd(e); } };

      statement.close();

      return result;
    }
    catch(Exception ex) { System.out.println(lookupStrings[27] + sql); ExceptionMonitor.add(ex); throw ex; }
  }

/**
 * Returns its argument unchanged, so each throw pd(e) in this class rethrows the caught exception
 * as it is.
 */
private static Exception pd(Exception e) { return e; }

  /**
   * Holds the 58 entries from which all SQL text, log labels and metadata names in this class are
   * built; it is filled once when the class loads.
   */
  private static final String[] lookupStrings;

  // decodes the lookup strings from two encoded segments, each with its own key
  static {
    final int n = 58;
    final String[] s = new java.lang.String[n];
    int j = 0;
    String x = "";
    int t = x.length();
    int c = 10;
    int h = -1;
    int key = 61;
    boolean second = false;
    while(true) {
      // Each chunk starts one past h and spans c characters; the character right after a chunk
      // gives the next chunk's length, which lets one string hold entries of different lengths.
      final char[] a = x.substring(++h, h + c).toCharArray();

      for(int ii = 0; ii < a.length; ii++) {
        int no;
        // The seven-way switch gives a mask that repeats by position within the chunk; it is
        // combined with the segment key, and XOR applies the result to each character.
        switch(ii % 7) {
          case 0: no = 105; break;
          case 1: no = 92; break;
          case 2: no = 87; break;
          case 3: no = 46; break;
          case 4: no = 125; break;
          case 5: no = 14; break;
          default: no = 54; break;
        }
        a[ii] = (char)(a[ii] ^ (key ^ no));
      }

      s[j++] = new String(a).intern();
      if((h += c) < t) { c = x.charAt(h); continue; }
      if(second) break;
      // When the first segment ends, decoding restarts on the second segment with key 60 and an
      // initial chunk length of 3; the loop stops when that segment ends too.
      x = ""; t = x.length(); c = 3; h = -1; key = 60; second = true;
    }

    lookupStrings = s;
  }

}
