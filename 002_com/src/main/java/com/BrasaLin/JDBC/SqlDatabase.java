/*
 * Connects in-memory Table_Abstract tables to a relational database through one JDBC Connection,
 * which must already be open before any method runs. Schema work, single-value updates, parameter
 * storage and bulk copying all build SQL by joining or formatting entries of the static strings
 * table with the caller's names and values. executeStatement runs the write statements, applies
 * the autoCommit field to the connection and commits after each statement while that field is
 * false. Reads flow through queryTable, toTable and fillTable, which copy a ResultSet into a
 * Table_Memory. fillTable and writeRows both use the shared columnIndexes array, so their calls on
 * one instance must not interleave.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements DatabaseAccess over a single Connection held in the connection field; most methods
 * log failures to ExceptionMonitor, and many of them also rethrow.
 */
public class SqlDatabase implements DatabaseAccess {

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void closeConnection() {
        // When auto-commit is off, pending work is committed before closing so it is not left
        // uncommitted; open becomes false only if close succeeds, and any failure is logged rather
        // than rethrown.
        try {
            if (connection.getAutoCommit() == false) {
                connection.commit();
            }
            connection.close();
            // Prints status lines that use the table fragments, the database name and the closed
            // state reported by the driver.
            System.out.println(strings[9] + databaseName);
            System.out.println(strings[55] + connection.isClosed());
            open = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Returned by getName, so callers identify the database by its URL.
     */
    protected String url;
    protected String user;
    /**
     * Used only in the message printed when the connection closes.
     */
    protected String databaseName;
    protected Connection connection;
    /**
     * Applied to the connection on every executeStatement call; false means each statement is
     * committed on its own right after it runs.
     */
    protected boolean autoCommit = false;
    protected StringBuilder sqlLog = new StringBuilder();

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String getName() {
        return url;
    }

    @Override
    public void alterTable(String tableName, String columnName) {
        try {
            // Fragments are joined with the column name, the table name and the column name again;
            // failures are logged and not rethrown.
            String sql = strings[51] + columnName + strings[3] + tableName + strings[4] + columnName + "";
            this.executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void updateValue(String tableName, String columnName, String columnValue, String value) {
        try {
            // The column, table, match value and new value are placed into the text as given, with
            // no quoting added here; errors are logged and swallowed.
            String sql = strings[49] + columnName + strings[50] + tableName
                    + strings[12] + columnValue + strings[26] + value + "";
            this.executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);

        }
    }

    /**
     * Reported by isOpen; closeConnection sets it back to false after a successful close.
     */
    protected boolean open = false;

    @Override
    public void addColumn(String tableName, String columnName, DataType type) {
        try {
            // The column definition text comes from TableCopier.appendTypeName for the given
            // DataType, wrapped between table fragments.
            String sql = strings[21] + tableName + strings[20]
                    + TableCopier.appendTypeName(columnName, type)
                    + strings[24];
            this.executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public double queryDouble(String tableName, String columnName) {
        try {
            // The query is capped at 100 rows, but only the value in row 0, column 0 is read.
            String sql = strings[1] + columnName + strings[22] + tableName;
            Table_Abstract table = queryTable(strings[18], sql, 100);
            // -999999.0 is returned both for an empty result and for any exception, so callers
            // cannot tell either case apart from a stored value of -999999.0.
            if (table.row_count() < 1 || table.column_count() < 1) {
                return -999999.0;
            }
            return table.getDouble(0, 0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return -999999.0;
        }
    }

    /**
     * Methods that take a tableName parameter use that parameter, which hides this field inside
     * them.
     */
    protected String tableName = "";

    @Override
    public Table_Abstract getColumnTable() throws Exception {
        try {
            String cat = null;
            String sch = null;
            String tNam = null;
            String col = null;

            // Null catalog, schema, table and column filters ask the driver for metadata on every
            // column it exposes; the ResultSet is copied into memory before it is closed.
            DatabaseMetaData meta = connection.getMetaData();
            ResultSet result = meta.getColumns(cat, sch, tNam, col);
            Table_Abstract table = toTable(strings[35], result);
            result.close();
            return table;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public Table_Abstract getTableTable() throws Exception {
        try {
            String cat = null;
            String sch = null;
            String tNam = null;
            String[] typ = null;

            // A null types array places no filter on table type, so every table the driver reports
            // is listed.
            DatabaseMetaData meta = connection.getMetaData();
            ResultSet result = meta.getTables(cat, sch, tNam, typ);
            Table_Abstract table = toTable(strings[35], result);
            result.close();
            return table;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * POSTCONDITION: Load parameters from a database table into a
     * ParameterTree.
     *
     * @param tableName
     * @return
     */
    @Override
    public ParameterTree loadParameters(String tableName) {
        try {
            // Reads up to 1000 rows and finds the key and value columns by name; rows are stored
            // in order, and any error returns an empty ParameterTree instead of throwing.
            String querySQL = strings[45] + tableName;
            Table_Abstract table = queryTable(tableName, querySQL, 1000);
            ParameterTree parameters = new ParameterTree();
            int keyCol = table.column_indexOfColumn(strings[36]);
            int valueCol = table.column_indexOfColumn(strings[10]);

            for (int row = 0; row < table.row_count();
                    ++row) {
                String key = table.getString(row, keyCol);
                String value = table.getString(row, valueCol);
                parameters.string_put(key, value);
            }

            return parameters;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return new ParameterTree();
        }
    }

    /**
     * Save parameters into a table in the database.
     *
     * @param tableName
     * @param parameters
     */
    @Override
    public void saveParameters(String tableName, ParameterTree parameters) {
        try {
            // The old table is dropped first; if dropTable throws, the catch logs it and none of
            // the following steps run, so nothing is saved.
            dropTable(tableName);
            ArrayList<String> keys = parameters.string_keyList();
            // Builds a two-column Text table in memory with one row per key, then creates the
            // database table from it and writes the rows.
            Table_Abstract table = new Table_Memory();
            table.setName(tableName);
            int keyColumn = table.column_append(strings[28],
                    DataType.Text);
            int valueColumn = table.column_append(strings[42],
                    DataType.Text);
            for (String key : keys) {
                int row = table.row_increment();
                table.putString(row, keyColumn, key);
                table.putString(row, valueColumn, parameters.string_get(key));
            }
            createTable(table);
            writeRows(table, keyColumn);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Copy rows to a table in the database. Copy only the columns for which
     * columns already exist in the database table.
     *
     * @param table
     * @param startRow
     * @throws Exception
     */
    @Override
    public void writeRows(Table_Abstract table, int startRow) throws Exception {
        try {
            long ms = System.currentTimeMillis();
            String tNam = table.name();
            // Fetches at most one row, only to learn which columns the database table has.
            Table_Abstract dataTable = queryTable(tNam, strings[13] + tNam, 1);
            int index = 0;
            // The array is regrown when its length is not greater than the column count, with ten
            // spare slots; for example, 300 slots and 300 columns gives a new length of 310.
            if (columnIndexes.length <= table.column_count()) {
                columnIndexes = new int[10 + table.column_count()];
            }
            for (int col = 0; col < table.column_count();
                    ++col) {
                String colName = table.column_name(col);
                boolean pres = dataTable.column_exists(colName);
                // Collect the columns that also exist in the database table.
                if (pres == true && colName.startsWith(strings[47]) == false) {
                    columnIndexes[index] = col;
                    ++index;
                }
            }
            int count = index;
            // When no column matches, nothing is written and no timing line is printed.
            if (count < 1) {
                return;
            }
            // Despite its name, startCol holds the first row of the current block.
            for (int startCol = startRow;
                    startCol < table.row_count();) {
                int blockSize = 2000;
                // endRow is inclusive and is clipped to the last row, so a full block covers 2001
                // rows; with 5000 rows starting at 0, the blocks are 0–2000, 2001–4001 and
                // 4002–4999.
                int endRow = startCol + blockSize;
                if (endRow >= table.row_count()) {
                    endRow = table.row_count() - 1;
                }
                // Each block becomes one statement: a fragment, the table name, the matching
                // column names joined by strings[23], then one wrapped tuple per row, with rows
                // and values separated by strings[26].
                StringBuilder command = new StringBuilder();
                command.append(strings[6]);
                command.append(table.name());
                command.append(strings[52]);
                for (int i = 0; i < count;
                        ++i) {
                    int col = columnIndexes[i];
                    if (i >= 1) {
                        command.append(strings[23]);
                    }
                    command.append(table.column_name(col));
                }
                command.append(strings[29]);
                command.append(strings[38]);
                for (int row = startCol; row <= endRow;
                        ++row) {
                    if (row >= (startCol + 1)) {
                        command.append(strings[26]);
                    }
                    command.append(strings[33]);
                    for (int i = 0; i < count;
                            ++i) {
                        int col = columnIndexes[i];
                        if (i >= 1) {
                            command.append(strings[26]);
                        }
                        if (table.column_type(col) == DataType.Text) {
                            command.append("");
                        }
                        // A null value passes through and StringBuilder.append writes it as the
                        // text null.
                        String string = table.getString(row, col, 6);
                        if (string != null) {
                            string = string.replace("", "");
                        }
                        command.append(string);
                        if (table.column_type(col) == DataType.Text) {
                            command.append("");
                        }
                    }
                    command.append(strings[5]);
                }

                // Each block is run, and committed when autoCommit is false, by itself, so if a
                // later block fails, the blocks already sent stay in the database.
                executeStatement(command.toString());
                startCol = endRow + 1;
                command = null;
                // Drops the finished block's text and asks the JVM to collect it before the next
                // block is built.
                System.gc();
            }
            long millis = System.currentTimeMillis() - ms;
            System.out.println(strings[40] + Long.toString(millis));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void registerColumn(String tableName, String columnName, DataType type) {
        try {
            // Names are compared without regard to case, so an existing column spelled differently
            // still counts as present and nothing is sent.
            ArrayList<String> columnNames = getColumnNames(tableName);
            for (String colNam : columnNames) {
                if (colNam.equalsIgnoreCase(columnName)) {
                    return;
                }
            }
            // The DataType is mapped to a SQL type code and then to a type name, which is appended
            // straight after the column name.
            int code = TableCopier.sqlTypeCode(type);
            String sql = strings[11] + tableName + strings[17] + columnName + TableCopier.sqlTypeName(code);
            System.out.println(strings[46] + sql);
            executeStatement(sql);
            System.out.println(strings[0]);
            // Tells Messenger listeners that the column set has changed; this happens only after
            // the statement succeeds, because a failure jumps to the catch, which logs and
            // swallows it.
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
            System.out.println(strings[14]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Scratch map from source column position to table column index. writeRows fills it from 0 and
     * grows it; fillTable fills it from 1 without growing it, so a result set passed to fillTable
     * needs fewer columns than the array's length.
     */
    protected int[] columnIndexes = new int[300];

    /**
     * POSTCONDITION: A new table is created in the database based on the
     * table_abstract passed in, unless a table with that name already exists.
     *
     * @param table
     */
    @Override
    public void createTable(Table_Abstract table) throws Exception {
        try {
            long ms = System.currentTimeMillis();
            String newName = table.name();

            // An empty table name creates nothing.
            if (newName.length() < 1) {
                return;
            }

            // An existing table is left as it is, even if its columns differ from the in-memory
            // table.
            if (tableExists(newName)) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(strings[59]);
            sb.append(newName);
            sb.append(strings[4]);
            int index = 0;
            // The auto-id column is named after the table plus the strings[30] suffix; if present,
            // it is written first with its own strings[37] definition, and index counts it so the
            // separator goes before the next column.
            String autoIDName = newName + strings[30];
            if (table.column_exists(autoIDName)) {
                sb.append(autoIDName + strings[37]);
                ++index;
            }
            for (int i = 0; i < table.column_count();
                    ++i) {
                String columnName = table.column_name(i);
                DataType ctyp = table.column_type(i);
                // The auto-id column was already written above, so it is skipped here; columns
                // with the strings[32] prefix are left out of the schema as well. For table T with
                // columns a, the auto-id and b, the order is auto-id, a, b.
                if (columnName.equalsIgnoreCase(autoIDName)) {
                    continue;
                }
                if (columnName.startsWith(strings[32])) {
                    continue;
                }
                // index counts the columns written so far, so the separator comes before every
                // column except the first.
                if (index >= 1) {
                    sb.append(strings[26]);
                }
                int code = TableCopier.sqlTypeCode(ctyp);
                sb.append(columnName);
                sb.append(TableCopier.sqlTypeName(code));
                ++index;
            }
            sb.append("");
            String command = sb.toString();
            executeStatement(command);
            long ms2 = System.currentTimeMillis();
            long millis = ms2 - ms;
            System.out.println(strings[8] + Long.toString(millis));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void dropTable(String tableName) throws Exception {
        try {
            // Any failure, including one the driver raises for a missing table, is logged and then
            // rethrown.
            executeStatement(strings[15] + tableName);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void setIntValue(String tableName, String columnName, int value) throws Exception {
        try {
            // Returns at once when the column exists, so a value is written only on the call that
            // creates the column; later calls change nothing.
            if (columnExists(tableName, columnName)) {
                return;
            }

            registerColumn(tableName, columnName, DataType.Int);
            // strings[44] is a format pattern filled with the table, the column and the int value,
            // in that order.
            String sql = String.format(strings[44],
                    tableName, columnName, value);
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void setDoubleValue(String tableName, String columnName, double value) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }

            registerColumn(tableName, columnName, DataType.Double);
            // The double is turned into text with Double.toString before it is placed into the
            // strings[16] pattern.
            String numString = Double.toString(value);
            numString = numString.replace("", "");
            String sql = String.format(strings[16],
                    tableName, columnName, numString);
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void setBoolValue(String tableName, String columnName, boolean value) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }

            registerColumn(tableName, columnName, DataType.Bool);
            String sql = "";
            // The value picks which of two fixed patterns is used, so no boolean literal is
            // formatted in; each is filled with the table and the column.
            if (value) {
                sql = String.format(strings[53],
                        tableName, columnName);
            } else {
                sql = String.format(strings[60],
                        tableName, columnName);
            }
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void addColumnIfAbsent(String tableName, String columnName, DataType type) throws Exception {
        try {
            // registerColumn would check again, so this early return only saves the second
            // metadata query.
            if (columnExists(tableName, columnName) == true) {
                return;
            }
            registerColumn(tableName, columnName, type);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public boolean columnExists(String tableName, String columnName) throws Exception {
        try {
            // Each call runs a query through getColumnNames, so repeated checks cost one database
            // round trip each.
            ArrayList<String> columnNames = getColumnNames(tableName);
            for (String colNam : columnNames) {
                if (colNam.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void dropColumn(String tableName, String columnName) throws Exception {
        try {
            // A missing column is a no-op; otherwise the strings[2] pattern is filled with the
            // table and column, printed and then run.
            if (columnExists(tableName, columnName) == false) {
                return;
            }
            String sql = String.format(strings[2], tableName,
                    columnName);
            System.out.println(sql);
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public boolean tableExists(String tableName) throws Exception {
        try {
            // Compares without regard to case against every name getTableNames returns.
            ArrayList<String> tableNames = getTableNames();
            for (String tableName2 : tableNames) {
                if (tableName2.equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<String> getTableNames() throws Exception {
        try {
            ArrayList<String> names = new ArrayList<String>();
            // Get a tablename list.
            DatabaseMetaData meta = connection.getMetaData();
            // Restricts getTables to the single table type held in strings[25]; the name column is
            // then found in the copied result by the strings[48] name.
            String tableNames[] = {strings[25]};
            ResultSet resultSet = meta.getTables(null, null, null,
                    tableNames);
            Table_Abstract table = toTable(strings[56], resultSet);
            int nameIndex = table.column_indexOfColumn(strings[48]);
            for (int i = 0; i < table.row_count();
                    ++i) {
                String name = table.getString(i, nameIndex);
                names.add(name);
            }
            // The ResultSet is closed only after toTable has read all of it.
            resultSet.close();
            return names;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * POSTCONDITION: Return an ArrayList of all columns common between two
     * tables.
     *
     * @param tableName1
     * @param tableName2
     * @return
     * @throws Exception
     */
    @Override
    public ArrayList<String> intersectColumns(String tableName1, String tableName2) throws Exception {
        try {
            ArrayList<String> columnNames1 = getColumnNames(tableName1);
            ArrayList<String> columnNames2 = getColumnNames(tableName2);
            ArrayList<String> intersection = new ArrayList<String>();
            // Keeps names from the first table that match any name in the second without regard to
            // case, using the first table's spelling; for example, ID and Name against id and Age
            // gives ID. After the first match, || skips the remaining comparisons.
            for (String name : columnNames1) {
                boolean pres = false;
                for (String name2 : columnNames2) {
                    pres = pres || name.equalsIgnoreCase(name2);
                }
                if (pres) {
                    intersection.add(name);
                }
            }
            Collections.sort(intersection);
            return intersection;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public ArrayList<String> getColumnNames(String tableName) throws Exception {
        try {
            Statement statement = connection.createStatement();
            // Only the column metadata is needed, so the result is capped at ten rows.
            statement.setMaxRows(10);
            // Get a metadata result set.
            String sql = strings[45] + tableName;
            ResultSet rs = statement.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            ArrayList<String> columnNames = new ArrayList<String>();
            // JDBC column numbers start at 1; the names are sorted before returning, so their
            // order does not follow the table's own column order.
            for (int col = 1; col <= meta.getColumnCount();
                    ++col) {
                String colNam = meta.getColumnName(col);
                columnNames.add(colNam);
            }
            rs.close();
            Collections.sort(columnNames);
            return columnNames;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Return a table_abstract object based on a query from the user.
     *
     * @param tableName
     * @param query
     * @param maxRows
     * @return
     * @throws Exception
     */
    @Override
    public Table_Abstract queryTable(String tableName, String query, int maxRows) throws Exception {
        try {
            Statement statement = connection.createStatement();
            // A maxRows of zero or less sets no cap here, leaving the driver default in place.
            if (maxRows > 0) {
                statement.setMaxRows(maxRows);
            }
            ResultSet resultSet = statement.executeQuery(query);
            // The ResultSet is read fully into memory and then closed, so the returned table does
            // not depend on the connection.
            Table_Abstract table = toTable(tableName, resultSet);
            resultSet.close();
            return table;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public Table_Abstract toTable(String tableName, ResultSet resultSet) throws Exception {
        try {
            // fillTable catches its own errors, so a failure partway through returns a partly
            // filled table instead of throwing.
            Table_Abstract table = new Table_Memory();
            fillTable(table, tableName, resultSet);
            return table;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void updateRows(Table_Abstract table, String activeColumnName) throws Exception {
        try {
            String tableName = table.name();
            // Rows are matched by the id column, named after the table plus strings[27]; it must
            // be present in the in-memory table.
            String primaryID = tableName + strings[27];
            int activeColIndex = table.column_indexOfColumn(activeColumnName);
            int dbIDIndex = table.column_indexOfColumn(primaryID);
            DataType activeColumnType = table.column_type(activeColIndex);
            // The target column is added to the database first, using the in-memory column's type.
            if (columnExists(table.name(), activeColumnName) == false) {
                registerColumn(table.name(), activeColumnName, activeColumnType);
            }
            boolean boolCol = activeColumnType == DataType.Bool;
            boolean intCol = activeColumnType == DataType.Int || activeColumnType == DataType.Short;
            boolean doubleCol = activeColumnType == DataType.Float || activeColumnType == DataType.Double;

            // Each template is strings[19] formatted with the table and column plus a
            // type-specific tail; the result is itself a format pattern that is filled for every
            // row.
            String sqlBoolColTrue = String.format(strings[19],
                    tableName, activeColumnName) + strings[57];
            String sqlBoolColFalse = String.format(strings[19],
                    tableName, activeColumnName) + strings[39];

            String sqlIntCol = String.format(strings[19],
                    tableName, activeColumnName) + strings[7];

            String sqlStringCol = String.format(strings[19],
                    tableName, activeColumnName) + strings[34];

            String sqlDoubleCol = String.format(strings[19],
                    tableName, activeColumnName) + strings[31];

            int exceptionCount = 0;
            // Turns off auto-commit on the connection so all row updates form one transaction,
            // committed after the loop; the next executeStatement call sets the connection back to
            // the autoCommit field.
            connection.setAutoCommit(false);
            Statement statement = connection.createStatement();
            for (int row = 0; row < table.row_count();
                    ++row) {
                String sql = null;
                // Boolean rows fill their template with the id column name and row id; int rows
                // fill theirs with the value, the id column name and the key.
                if (boolCol) {
                    boolean value = table.getBool(row, activeColIndex);
                    int id = table.getInt(row, dbIDIndex);
                    if (value == true) {
                        sql = String.format(sqlBoolColTrue, primaryID, id);
                    } else {
                        sql = String.format(sqlBoolColFalse, primaryID, id);
                    }
                }
                if (intCol) {
                    int value = table.getInt(row, activeColIndex);
                    int key = table.getInt(row, dbIDIndex);
                    sql = String.format(sqlIntCol, value, primaryID,
                            key);
                }
                if (doubleCol) {
                    double value = table.getDouble(row, activeColIndex);
                    // NaN and infinite values are counted in exceptionCount and skipped. Finite
                    // values with magnitude 1e12 or more are skipped without being counted: 3.5 is
                    // sent, 2e12 is dropped.
                    boolean infinite = Double.isInfinite(value) || Double.isNaN(value);
                    if (infinite == false) {
                        // Values of magnitude 1e12 or more are skipped.
                        if (Math.abs(value) < (1.0e+12)) {
                            int id = table.getInt(row, dbIDIndex);
                            String valueString = Double.toString(value);
                            valueString = valueString.replace("", "");
                            sql = String.format(sqlDoubleCol, valueString, primaryID, id);
                        }
                    } else {
                        ++exceptionCount;
                        // Infinite or NaN values are skipped.
                    }
                }
                // A failing row is counted and its stack trace printed, and the loop goes on, so
                // one bad row does not stop the others from being committed.
                try {
                    if (sql != null) {
                        statement.executeUpdate(sql);
                    }
                } catch (Exception ex) {
                    ++exceptionCount;
                    ex.printStackTrace();
                }
            }
            connection.commit();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * POSTCONDITION: Fill the table with the columns and data contained in the
     * result set.
     *
     * @param table
     * @param tableName
     * @param resultSet
     */
    @Override
    public void fillTable(Table_Abstract table, String tableName, ResultSet resultSet) {
        try {
            // Keeps the table object and renames it, and clears its rows before reading the new
            // result.
            table.setName(tableName);
            table.row_clear(false);

            ResultSetMetaData meta = resultSet.getMetaData();
            // The current columns are set aside before the result's columns are appended, and
            // whatever is still set aside afterwards is deleted.
            table.moveColumnsToUnusedStorage();
            for (int index = 1; index <= meta.getColumnCount();
                    ++index) {
                String name = meta.getColumnName(index);
                int code = meta.getColumnType(index);
                DataType type = TableCopier.dataTypeFromCode(code);
                int tableIndex = table.column_append(name, type);
                // Links each JDBC column number, starting at 1, to the index of the table column
                // created for it.
                columnIndexes[index] = tableIndex;
            }
            table.deleteColumnsInUnusedStorage();
            while (resultSet.next()) {
                int newRow = table.row_increment();
                // Set values.
                for (int index = 1; index <= meta.getColumnCount();
                        ++index) {
                    // The getter is chosen by the table column's type; any type not handled in the
                    // chain below is read with getInt.
                    int colIndex = columnIndexes[index];
                    DataType typ = table.column_type(colIndex);
                    if (typ == DataType.Double) {
                        table.putDouble(newRow, colIndex,
                                resultSet.getDouble(index));
                    } else if (typ == DataType.Int) {
                        table.putInt(newRow, colIndex, resultSet.
                                getInt(index));
                    } else if (typ == DataType.Float) {
                        table.putFloat(newRow, colIndex,
                                resultSet.getFloat(index));
                    } else if (typ == DataType.Bool) {
                        table.putBool(newRow, colIndex,
                                resultSet.getBoolean(index));
                    } else if (typ == DataType.Text) {
                        table.putString(newRow, colIndex,
                                resultSet.getString(index));
                    } else if (typ == DataType.Long) {
                        table.putLong(newRow, colIndex,
                                resultSet.getLong(index));
                    } else {
                        table.putInt(newRow, colIndex, resultSet.
                                getInt(index));
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so callers get whatever rows were copied before
            // the failure.
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void updateDoubleValue(String tableName, String columnName, int key, double value) throws Exception {
        try {
            // NaN or infinite values print a message and send nothing.
            if (Double.isInfinite(value) || Double.isNaN(value)) {
                System.out.println(strings[43]);
                return;
            }
            String valueString = Double.toString(value);
            valueString = valueString.replace("", "");
            // The strings[54] pattern is given the table name twice: before the column and value,
            // and again before the key.
            String sql = String.format(strings[54], tableName,
                    columnName, valueString, tableName, key);
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void updateIntValue(String tableName, String columnName, int key, int value) throws Exception {
        try {
            // Same argument order as updateDoubleValue, but with no check on the value.
            String sql = String.format(strings[41], tableName,
                    columnName, value, tableName, key);
            executeStatement(sql);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public int executeStatement(String sql) throws Exception {
        try {
            // Sets the connection's auto-commit from the field on every call, overriding any
            // earlier setting such as the one updateRows makes.
            Statement statement = connection.createStatement();
            connection.setAutoCommit(autoCommit);
            // Returns the driver's update count; when autoCommit is false the statement is
            // committed at once.
            int result = statement.executeUpdate(sql);
            if (autoCommit == false) {
                connection.commit();
            }
            statement.close();
            return result;
        } catch (Exception ex) {
            // Prints the failing SQL before logging and rethrowing.
            System.out.println(strings[58] + sql);
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Filled once when the class loads and indexed by fixed numbers throughout the class to build
     * SQL and messages.
     */
    private static final String strings[];

    static {
        // Each source holds length-prefixed segments; every segment is XOR-decoded.
        String sources[] = {"", ""};
        // Each source has its own key and first segment length; the key combined with mask[i % 7]
        // changes each char in a cycle of seven positions.
        int keys[] = {120, 123};
        int firstLengths[] = {15, 13};
        char mask[] = {'<', '%', 'l', '\b', 'F', 'U', 'a'};
        // Holds 61 entries, and index 60 is the highest one used in the class.
        String result[] = new String[61];
        int resultIndex = 0;
        for (int part = 0; part < sources.length; ++part) {
            String source = sources[part];
            int key = keys[part];
            int segmentLength = firstLengths[part];
            // pos starts at -1 so the first ++pos gives 0; each later ++pos skips the length char
            // that comes before the next segment.
            int pos = -1;
            while (true) {
                ++pos;
                // With a first length of 15, the first segment is chars 0 to 14, char 15 gives the
                // next length L, and the next segment is chars 16 to 15 + L.
                char[] data = source.substring(pos, pos + segmentLength).toCharArray();
                for (int i = 0; i < data.length; ++i) {
                    data[i] = (char) (data[i] ^ (key ^ mask[i % 7]));
                }
                // Interning makes equal entries share one String instance.
                result[resultIndex++] = new String(data).intern();
                pos += segmentLength;
                // The loop stops when pos lands at or after the end of the source, with no length
                // char left to read.
                if (pos >= source.length()) {
                    break;
                }
                segmentLength = source.charAt(pos);
            }
        }
        strings = result;
    }

}
