package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Shared JDBC implementation of IDatabaseConnection. Every operation reports failures to
 * ExceptionMonitor; most methods then rethrow, while the void helpers without a throws clause
 * swallow the error.
 */
public class DatabaseConnection_Base implements IDatabaseConnection {

    protected String m_databaseName;
    protected String m_urlPrefix;
    protected String m_connectionURL;

    protected Connection m_conn;
    @Override
    public Connection connection() { return m_conn; }

    /**
     * Decides the commit mode in executeUpdateStatement: true keeps auto-commit on, false commits
     * after every statement.
     */
    protected boolean m_bIsMySQL = false;

    protected StringBuilder m_builder = new StringBuilder();

    protected boolean m_bConnectionValid = false;
    protected String m_connFailureReason = "";

    public DatabaseConnection_Base() {
        // This array maps column indexes. populateTableUsingResultSet writes it at JDBC positions
        // 1..columnCount without growing it, so a result set needs fewer than 300 columns. Only
        // appendTable enlarges it.
        m_colIndexConnections = new int[300];
    }

    /**
     * Scratch map shared by appendTable and populateTableUsingResultSet. Each call overwrites it,
     * so its contents are valid only until the next extraction.
     */
    protected int m_colIndexConnections[];

    /**
     * Close the connection; any associated statements are automatically closed.
     * A transaction may be pending and requires a commit
     */
    @Override
    public void closeConnection() {
        try {
            // With auto-commit off, uncommitted work would otherwise be pending when the
            // connection closes, so it is committed first.
            if (!m_conn.getAutoCommit()) {
                m_conn.commit();
            }
            m_conn.close();
            System.out.println("closeConnection m_connectionURL = " + m_connectionURL);
            System.out.println("closeConnection m_conn.isClosed() = " + m_conn.isClosed());
            // Cleared only after a successful close; if close throws, connectionOK() still reports
            // true.
            m_bConnectionValid = false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * True if we can actually talk to the database
     * @return connection is valid
     */
    @Override
    public boolean connectionOK() { return m_bConnectionValid; }

    @Override
    public String databaseName() { return m_databaseName; }

    /**
     * Create an index on a single column
     * @param table Table to create index upon
     * @param column Column to create index over
     */
    @Override
    public void createIndex_OneColumn(String table, String column) {
        try {
            // The index name comes from the column alone, so indexing the same column name in two
            // tables produces the same index name.
            String sql = "CREATE INDEX INDEX_" + column + " ON " + table + " (" + column + ")";
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Create an index over two columns
     * 
     * @param table         Table to index
     * @param indexName     Name of index
     * @param column1       First column
     * @param column2       Second column
     */
    @Override
    public void createIndex_TwoColumn(String table, String indexName, String column1, String column2) {
        try {
            String sql = "CREATE INDEX " + indexName + " ON " + table + " (" + column1 + ", " + column2 + ")";
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void addColumnNotNull(String tableName, String colName, DataType type) {
        try {
            String sql = "ALTER TABLE " + tableName + " ADD " + Tools_JDBC.getColumnDefinitionString(colName, type) + " NOT NULL";
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Return the maximum value in a column
     * @param tableName table name
     * @param colName column name
     * @return maximum value
     */
    @Override
    public double selectColumnMax(String tableName, String colName) {
        try {
            // An empty table still yields one row whose value is SQL NULL, so the -999999 sentinel
            // below covers only a missing result or a failure.
            String sql = "SELECT MAX(" + colName + ") FROM " + tableName;
            // Callers cannot tell -999999 from a real maximum of that value.
            Table_Abstract table = extractTableDataUsingQuery("Junk", sql, 100);
            if (table.row_count() < 1 || table.column_count() < 1) {
                return -999999;
            }
            return table.getDouble(0, 0);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return -999999;
        }
    }

    @Override
    public Table_Abstract getColumnMetaData() throws Exception {
        try {
            DatabaseMetaData meta = m_conn.getMetaData();
            // All-null arguments apply no catalog, schema, table or column filter, so this
            // describes every column in the database.
            ResultSet rs = meta.getColumns(null, null, null, null);
            Table_Abstract matrix = extractTableDataUsingResultSet("Tables", rs);
            rs.close();
            return matrix;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        } finally {

        }
    }
    
    /**
     * Return information on the current tables
     * 
     * @return The table which describes all the current tables
     * @throws Exception 
     */
    @Override
    public Table_Abstract getTableMetaData() throws Exception {
        try {
            DatabaseMetaData meta = m_conn.getMetaData();
            // Unlike getTableNames, no type filter is given, so views and system tables are listed
            // too.
            ResultSet rs = meta.getTables(null, null, null, null);
            Table_Abstract matrix = extractTableDataUsingResultSet("Tables", rs);
            rs.close();
            return matrix;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        } finally {

        }
    }

    /**
     * Extract a ParameterTree contained in a simple table with named fields
     * Name and Value.
     *
     * @param tableName name of table to read
     * @return ParameterTree object
     */
    @Override
    public ParameterTree extractParameterTree(String tableName) {
        try {
            // At most 1000 Name/Value rows are read; any beyond that are ignored.
            Table_Abstract table = extractTableDataUsingQuery(tableName, "SELECT * FROM " + tableName, 1000);
            ParameterTree pt = new ParameterTree();
            int indexName = table.column_indexOfColumn("Name");
            int indexValue = table.column_indexOfColumn("Value");
            for (int n = 0; n < table.row_count(); n ++) {
                String name = table.getString(n, indexName);
                String val = table.getString(n, indexValue);
                pt.string_put(name, val);
            }
            return pt;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // On any failure an empty tree is returned rather than an exception.
            return new ParameterTree();
        }
    }

    /**
     * Add a parameter tree to the database in a simple table with named fields
     * Name and Value. Any existing table with this name is dropped first.
     *
     * @param tableName name of table to create
     * @param pt parameter tree to save
     */
    @Override
    public void addParameterTree(String tableName, ParameterTree pt) {
        try {
            // Must come first: createDatabaseTable does nothing when the table already exists, so
            // without the drop the old layout and rows would remain.
            dropTable(tableName);
            ArrayList<String> keys = pt.string_keyList();
            Table_Abstract table = new Table_Memory();
            table.setName(tableName);
            int indexName = table.column_append("Name", DataType.Text);
            int indexvalue = table.column_append("Value", DataType.Text);
            for (String key : keys) {
                int row = table.row_increment();
                table.putString(row, indexName, key);
                table.putString(row, indexvalue, pt.string_get(key));
            }
            createDatabaseTable(table);
            // The second argument is the first row to write. Here it is the Name column index,
            // which column_append returned for the first column added.
            appendTable(table, indexName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Add a table to an existing database table. Only columns present in the
     * database table and not starting with "Temp" are written.
     *
     * @param table the table to append to existing table in database
     * @param firstRow first row of input table to append
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public void appendTable(Table_Abstract table, int firstRow) throws Exception {
        try {
            long start = System.currentTimeMillis();

            // Only the column layout is needed, so one row is fetched. This call rewrites
            // m_colIndexConnections, so the valid-column list must be built after it, never
            // before.
            Table_Abstract currentTable = extractTableDataUsingQuery(table.name(), "SELECT * FROM " + table.name(), 1);
            int numValidColumns = 0;
            // Assemble indices of column that are valid;
            // column must be in original table
            // column must NOT start with the word "Temp"
            if (m_colIndexConnections.length <= table.column_count()) {
                // Example: a 300-column input needs indexes 0..299, and the array grows to 310.
                m_colIndexConnections = new int[10 + table.column_count()];
            }
            for (int col = 0; col < table.column_count(); col++) {
                String colName = table.column_name(col);
                // Columns missing from the database table are silently dropped, not added.
                if (currentTable.column_exists(colName) && !colName.startsWith("Temp")) {
                    m_colIndexConnections[numValidColumns] = col;
                    numValidColumns++;
                }
            }
            if (numValidColumns < 1) {
                // With no matching columns nothing is inserted and no error is raised.
                return;
            }

            // Insert the rows in batches
            for (int startRow = firstRow; startRow < table.row_count(); startRow = 1 + (startRow + 2000)) {
                int endRow = startRow + 2000;
                if (endRow >= table.row_count()) {
                    // The last batch is clipped to the final row. If firstRow is at or past
                    // row_count, the loop never runs.
                    endRow = table.row_count() - 1;
                }
                StringBuilder builder = new StringBuilder();
                builder.append("INSERT INTO ");
                builder.append(table.name());
                builder.append(" ( ");
                int colCount = 0;

                // Table name  ( Col1, Col2,
                for (int c = 0; c < numValidColumns; c++) {
                    int col = m_colIndexConnections[c];
                    if (c >= 1) {
                        builder.append(", ");
                    }
                    builder.append(table.column_name(col));
                }
                // VALUES
                builder.append(" ) ");
                builder.append(" VALUES ");
                for (int row = startRow; row <= endRow; row++) {
                    if (row >= startRow + 1) {
                        builder.append(", ");
                    }

                    // ( Val1, Val2, Val3 ), (Val1B, Val2B, Val3B) ....
                    builder.append(" ( ");
                    for (int c = 0; c < numValidColumns; c++) {
                        int col = m_colIndexConnections[c];
                        if (c >= 1) {
                            builder.append(", ");
                        }
                        // A null value is appended as the four letters null, without quotes, which
                        // is SQL NULL.
                        String valueString = table.getString(row, col, 6);
                        boolean quoted = table.column_type(col) == DataType.Text && valueString != null;
                        if (quoted) {
                            builder.append("'");
                        }
                        if (valueString != null) {
                            // Commas in non-text values become periods so a decimal comma cannot
                            // split the VALUES list.
                            if (table.column_type(col) != DataType.Text) {
                                valueString = valueString.replace(",", ".");
                            }
                            if (table.column_type(col) == DataType.Text) {
                                // Escape quotes inside text literals
                                valueString = valueString.replace("'", "''");
                            }
                        }
                        builder.append(valueString);
                        if (quoted) {
                            builder.append("'");
                        }
                    }
                    builder.append(" ) ");
                }
                // Each batch is one multi-row INSERT and is committed by executeUpdateStatement. A
                // failure leaves earlier batches stored.
                executeUpdateStatement(builder.toString());
                builder = null;
                System.gc();
            }
            long end = System.currentTimeMillis();
            System.out.println("appendTable = " + Long.toString(end - start));
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Add a single column to a table. If the column currently exists, we will
     * not add it.
     *
     * @param tableName table name
     * @param columnName column name
     * @param dt Pecos DataType
     */
    @Override
    public void addColumn(String tableName, String columnName, DataType dt) {
        try {
            ArrayList<String> cols = listOfColumnNames(tableName);
            for (String s : cols) {
                // The existence check ignores case, matching databases that store unquoted names
                // in upper case.
                if (s.equalsIgnoreCase(columnName)) {
                    return;
                }
            }

            // Convert my DataType to the standard JDBC type codes
            int sqlType = Tools_JDBC.getJdbcTypeFromDataType(dt);
            String sql = "ALTER TABLE "
                    + tableName + " ADD COLUMN "
                    + columnName
                    + Tools_JDBC.getColumnDefinitionString(sqlType);
            executeUpdateStatement(sql);
            // Listeners are notified only when a column was actually added.
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Create a database table from scratch; columns only present in the input
     * table will be added
     *
     * @param table the table to create
     * @throws java.lang.Exception forwarded SQL exceptions
     */
    @Override
    public void createDatabaseTable(Table_Abstract table) throws Exception {
        try {
            long start = System.currentTimeMillis();
            String name = table.name();
            // An unnamed table and an already existing table are both skipped silently; neither is
            // an error.
            if (name.length() < 1) {
                return;
            }
            if (tableExists(name)) {
                return;
            }

            //Table name  ( Col1, Col2,
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE ");
            builder.append(name);
            builder.append(" (");

            int colCount = 0;

            // if the name of table is "Observation", then the ID column should
            // be named "ObservationID"; it becomes the primary key.
            String colNameID = name + "ID";
            if (table.column_exists(colNameID)) {
                // The ID column is always written first, so the primary key leads the column list
                // whatever its position in the input.
                builder.append(colNameID + " INT PRIMARY KEY");
                colCount++;
            }

            for (int n = 0; n < table.column_count(); n++) {
                String colName = table.column_name(n);
                DataType type = table.column_type(n);
                // The ID column was already emitted above, so it is skipped here to avoid a
                // duplicate definition.
                if (colName.equalsIgnoreCase(colNameID)) {
                    continue;
                }

                // Temporary columns are never put in the database
                if (colName.startsWith("Temp")) {
                    continue;
                }

                // colCount, not n, decides the separator, because skipped columns must not leave a
                // stray comma.
                if (colCount >= 1) {
                    builder.append(", ");
                }
                int sqlType = Tools_JDBC.getJdbcTypeFromDataType(type);
                builder.append(colName);
                builder.append(Tools_JDBC.getColumnDefinitionString(sqlType));
                colCount++;
            }
            builder.append(")");
            executeUpdateStatement(builder.toString());
            long end = System.currentTimeMillis();
            System.out.println("createDatabaseTable = " + Long.toString(end - start));
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Drop a database table
     *
     * @param tableName the table name
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public void dropTable(String tableName) throws Exception {
        try {
            // IF EXISTS makes dropping a missing table a no-op rather than an error.
            executeUpdateStatement("DROP TABLE IF EXISTS " + tableName);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check that a column exists; if it doesn't exist then an integer column is
     * added and we populate the column with the default value; if the column is
     * already present in the table we do nothing.
     *
     * @param tableName table name
     * @param columnName column name
     * @param value default value for this column
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public void confirmColumn_Int(String tableName, String columnName, int value) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }
            addColumn(tableName, columnName, DataType.Int);

            // Every existing row gets the default value, since the new column starts empty.
            String sql = String.format("UPDATE %s Set %s = %d", tableName, columnName, value);
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check that a column exists; if it doesn't exist then an double column is
     * added and we populate the column with the default value; if the column is
     * already present in the table we do nothing.
     *
     * @param tableName table name
     * @param columnName column name
     * @param value default value for this column
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public void confirmColumn_Double(String tableName, String columnName, double value) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }
            addColumn(tableName, columnName, DataType.Double);
            // Double.toString always uses a period for the decimal point, so the value is valid in
            // SQL whatever the locale.
            String valueString = Double.toString(value);
            valueString = valueString.replace(",", ".");
            String sql = String.format("UPDATE %s Set %s = %s", tableName, columnName, valueString);
            executeUpdateStatement(sql);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check that a column exists; if it doesn't exist then a boolean column is
     * added and we populate the column with the default value; if the column is
     * already present in the table we do nothing.
     *
     * @param tableName table name
     * @param columnName column name
     * @param value default value for this column
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public void confirmColumn_Bool(String tableName, String columnName, boolean value) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }

            addColumn(tableName, columnName, DataType.Bool);
            String sql = "";
            // TRUE and FALSE are written as SQL boolean literals, not as 1 and 0.
            if (value) {
                sql = String.format("UPDATE %s Set %s = TRUE", tableName, columnName);
            } else {
                sql = String.format("UPDATE %s Set %s = FALSE", tableName, columnName);
            }
            executeUpdateStatement(sql);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check that a column exists; if it doesn't exist then a column of the
     * given type is added; if the column is already present in the table we
     * do nothing.
     *
     * @param tableName table name
     * @param columnName column name
     * @param dt DataType for this column
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public void confirmColumn(String tableName, String columnName, DataType dt) throws Exception {
        try {
            if (columnExists(tableName, columnName)) {
                return;
            }
            addColumn(tableName, columnName, dt);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check if the column name (case insensitive) exists in the table
     *
     * @param tableName the table name
     * @param columnName the column name
     * @return true if exists, false otherwise
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public boolean columnExists(String tableName, String columnName) throws Exception {
        try {
            ArrayList<String> cols = listOfColumnNames(tableName);
            for (String s : cols) {
                if (s.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Drop a column in a table
     *
     * @param tableName table name
     * @param columnName column name
     *
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public void dropColumn(String tableName, String columnName) throws Exception {
        try {
            if (!columnExists(tableName, columnName)) {
                return;
            }
            // The column is dropped only after the existence check, so dropping a missing column
            // does nothing.
            String s = String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName);
            System.out.println(s);
            executeUpdateStatement(s);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Check if the table name (case insensitive) exists in the database
     *
     * @param tableName the table name
     * @return true if table exists
     * @throws java.lang.Exception SQL exceptions
     */
    @Override
    public boolean tableExists(String tableName) throws Exception {
        try {
            ArrayList<String> names = getTableNames();
            for (String name : names) {
                if (name.equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Return a list of table names
     *
     * @return list of table names
     * @throws java.lang.Exception database exception
     */
    @Override
    public ArrayList<String> getTableNames() throws Exception {
        try {
            ArrayList<String> list = new ArrayList<>();
            DatabaseMetaData meta = m_conn.getMetaData();
            // The "TABLE" filter leaves out views and system tables.
            ResultSet rs = meta.getTables(null, null, null, new String[]{"TABLE"});
            Table_Abstract matrix = extractTableDataUsingResultSet("Tables", rs);

            int index = matrix.column_indexOfColumn("TABLE_NAME");
            for (int row = 0; row < matrix.row_count(); row++) {
                String tbl = matrix.getString(row, index);
                list.add(tbl);
            }
            rs.close();
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Search two tables; return the names of columns which are common to both
     * tables
     *
     * @param tableName1 first table
     * @param tableName2 second table
     * @return ArrayList with common column names
     *
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public ArrayList<String> listOfColumnNames(String tableName1, String tableName2)
            throws Exception {

        try {
            ArrayList<String> list1 = listOfColumnNames(tableName1);
            ArrayList<String> list2 = listOfColumnNames(tableName2);
            ArrayList<String> list = new ArrayList<>();

            for (String s1 : list1) {
                boolean found = false;
                for (String s2 : list2) {
                    // Matching ignores case, but the spelling kept is the one from the first
                    // table. The result is sorted.
                    found = found || s1.equalsIgnoreCase(s2);
                }
                if (found) {
                    list.add(s1);
                }
            }
            Collections.sort(list);

            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Return a list of column names in the table
     *
     * @param tableName name of the table
     * @return array of column names
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public ArrayList<String> listOfColumnNames(String tableName) throws Exception {
        try {
            Statement st = m_conn.createStatement();
            // Only the metadata is read. The row limit keeps the query cheap and does not reduce
            // the number of columns reported.
            st.setMaxRows(10);
            String sql = "SELECT * FROM " + tableName;

            ResultSet rs = st.executeQuery(sql);

            // Get meta data one time
            ResultSetMetaData metaData = rs.getMetaData();
            ArrayList<String> list = new ArrayList<>();

            for (int n = 1; n <= metaData.getColumnCount(); n++) {
                // jdbc column numbers start at 1
                String colName = metaData.getColumnName(n);
                list.add(colName);
            }

            rs.close();
            st.close();
            // Sorted alphabetically, so positions in the list do not match column order in the
            // table.
            Collections.sort(list);
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        } finally {

        }
    }

    /**
     * Using the query, load the results from the database into a table table
     *
     * @param tableName name to be given to the table
     * @param sql query SQL
     * @param maxRows maximum number of rows to return
     * @return extracted data
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public Table_Abstract extractTableDataUsingQuery(String tableName, String sql, int maxRows)
            throws Exception {
        try {
            Statement st = m_conn.createStatement();
            // A maxRows of zero or less leaves the driver's default, which is no limit.
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }

            ResultSet rs = st.executeQuery(sql);
            Table_Abstract matrix = extractTableDataUsingResultSet(tableName, rs);
            rs.close();
            st.close();
            return matrix;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        } finally {
        }
    }

    /**
     * Using the existing ResultSet, load the results from the database into a
     * new in-memory table
     *
     * @param tableName - My table to create
     * @param rs - The resultSet to use
     * @return extracted data
     * @throws java.lang.Exception forwarded exceptions
     */
    @Override
    public Table_Abstract extractTableDataUsingResultSet(String tableName, ResultSet rs) throws Exception {
        try {
            Table_Abstract table = new Table_Memory();
            populateTableUsingResultSet(table, tableName, rs);
            return table;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Write the contents of a table into a column in an existing database table
     *
     * @param table the table containing the column to write
     * @param columnName the column to write
     *
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public void writeColumnContentsToDatabase(Table_Abstract table, String columnName) throws Exception {
        try {
            String tableName = table.name();
            // Rows are matched on the column named after the table plus "ID". Example: table
            // "Observation" uses ObservationID.
            String colNameID = tableName + "ID";

            int indexCol = table.column_indexOfColumn(columnName);
            int indexID = table.column_indexOfColumn(colNameID);
            DataType type = table.column_type(indexCol);

            if (!columnExists(table.name(), columnName)) {
                // A missing column is created with the in-memory column's type before any updates.
                addColumn(table.name(), columnName, type);
            }
            boolean isBool = (type == DataType.Bool);
            boolean isInt = (type == DataType.Int || type == DataType.Short);
            boolean isFloat = (type == DataType.Float || type == DataType.Double);
            String firstChunk = String.format("UPDATE %s SET %s = ", tableName, columnName);

            String sqlTrue = firstChunk + "TRUE WHERE %s = %d;";
            String sqlFalse = firstChunk + "FALSE WHERE %s = %d;";
            String sqlInt = firstChunk + "%d WHERE %s = %d;";
            String sqlFloat = firstChunk + "%f WHERE %s = %d;";
            String sqlString = firstChunk + "%s WHERE %s = %d;";
            int numBad = 0;

            // Turn off auto commit mode
            m_conn.setAutoCommit(false);
            Statement st = m_conn.createStatement();
            PreparedStatement textUpdate = (type == DataType.Text) ? m_conn.prepareStatement(firstChunk + "? WHERE " + colNameID + " = ?") : null;

            // For each row in the table, try to save the result to the database.
            for (int row = 0; row < table.row_count(); row++) {

                // Text is written by textUpdate. For other types a null sql means nothing is
                // written for this row; types that fall through every branch are never written.
                String sql = null;
                if (isBool) {
                    boolean v = table.getBool(row, indexCol);
                    int id = table.getInt(row, indexID);
                    if (v) {
                        sql = String.format(sqlTrue, colNameID, id);
                    } else {
                        sql = String.format(sqlFalse, colNameID, id);
                    }
                }

                if (isInt) {
                    int v = table.getInt(row, indexCol);
                    int id = table.getInt(row, indexID);
                    sql = String.format(sqlInt, v, colNameID, id);
                }

                if (isFloat) {
                    double v = table.getDouble(row, indexCol);
                    boolean bad = Double.isInfinite(v) || Double.isNaN(v);
                    if (bad) {
                        numBad++;
                    } else {
                        // Values of magnitude 1.0e12 or more are skipped and are not counted in
                        // numBad.
                        if (Math.abs(v) < 1.0e12) {
                            int id = table.getInt(row, indexID);
                            String valueString = Double.toString(v);
                            valueString = valueString.replace(",", ".");
                            sql = String.format(sqlString, valueString, colNameID, id);
                        }
                    }
                }
                try {
                    if (sql != null) {
                        st.executeUpdate(sql);
                    }
                    if (textUpdate != null) {
                        textUpdate.setString(1, table.getString(row, indexCol));
                        textUpdate.setInt(2, table.getInt(row, indexID));
                        textUpdate.executeUpdate();
                    }
                } catch (Exception sqlex) {
                    // One failing row does not stop the others; every successful update is kept by
                    // the single commit below.
                    numBad++;
                    sqlex.printStackTrace();
                }
            }
            // All row updates are committed together here, not one by one.
            m_conn.commit();
            if (textUpdate != null) {
                textUpdate.close();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Update a single row in the database table. The table does not need to be
     * in memory.
     *
     * @param table the Table name
     * @param col Column Name
     * @param id row to be updated; the ID column for this row must have this
     * value
     * @param v new value for this element; update the column named
     * col where ID matches id
     *
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public void updateSingleRow_Double(String table, String col, int id, double v) throws Exception {
        try {
            // NaN and infinite values are reported on the console and ignored; the caller gets no
            // exception.
            if (Double.isInfinite(v) || Double.isNaN(v)) {
                System.out.println("ERROR updateSingleRow_Double isNAN or isInfinite");
                return;
            }

            String valueString = Double.toString(v);
            valueString = valueString.replace(",", ".");
            // The ID column is named after the table plus "ID". Example: table "Observation" with
            // id 5 gives WHERE ObservationID = 5.
            String sql = String.format("UPDATE %s SET %s = %s WHERE %sID = %d", table, col, valueString, table, id);
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Update a single row in the database table. The table does not need to be
     * in memory.
     *
     * @param table the Table name
     * @param col Column Name
     * @param id row to be updated; the ID column for this row must have this
     * value
     * @param v new value for this element; update the column named
     * col where ID matches id
     *
     * @throws java.lang.Exception SQL exception
     */
    @Override
    public void updateSingleRow_Int(String table, String col, int id, int v) throws Exception {
        try {
            String sql = String.format("UPDATE %s SET %s = %d WHERE %sID = %d", table,
                    col, v, table, id);
            executeUpdateStatement(sql);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Execute an update statement which modifies contents of database
     * 
     * @param sql the SQL statement to execute
     * 
     * @return The return value 
     */
    @Override
    public int executeUpdateStatement(String sql) throws Exception {
        try {
            Statement st = m_conn.createStatement();

            // Auto commit is only used for MySQL; other databases commit explicitly
            boolean autoCommit = m_bIsMySQL;

            // The commit mode is set on every call, so a mode left by another method never carries
            // over.
            m_conn.setAutoCommit(autoCommit);
            int result = st.executeUpdate(sql);
            if (!autoCommit) {
                // The commit follows each statement immediately, so without auto-commit every call
                // is still its own transaction.
                m_conn.commit();
            }
            st.close();
            return result;
        } catch (Exception error) {
            System.out.println("SQL = " + sql);
            ExceptionMonitor.add(error);
            throw error;
        }
    }

    /**
     * Replace the columns and rows of a table with the contents of a
     * ResultSet.
     *
     * @param table the table to fill
     * @param tableName the name of the Table
     * @param rs ResultSet with some data in it
     */
    @Override
    public void populateTableUsingResultSet(Table_Abstract table, String tableName, ResultSet rs) {
        try {
            table.setName(tableName);
            table.row_clear(false);
            ResultSetMetaData metaData = rs.getMetaData();
            // The table's previous columns are moved aside and deleted after the new ones are
            // appended, so the result set's columns replace them.
            table.moveColumnsToUnusedStorage();
            for (int n = 1; n <= metaData.getColumnCount(); n++) {// jdbc column numbers start at 1
                String colName = metaData.getColumnName(n);
                int sqlType = metaData.getColumnType(n);
                DataType type = Tools_JDBC.getDataTypeFromJdbcType(sqlType);
                int col = table.column_append(colName, type);

                // Record the column index for all the columns
                m_colIndexConnections[n] = col;
            }
            table.deleteColumnsInUnusedStorage();

            // Fill every table row
            while (rs.next()) {
                int row = table.row_increment();

                // jdbc column numbers start at 1
                for (int n = 1; n <= metaData.getColumnCount(); n++) {
                    int col = m_colIndexConnections[n];
                    DataType type = table.column_type(col);
                    if (type == DataType.Double) {
                        // For SQL NULL the numeric and boolean JDBC getters return 0 or false, so
                        // NULL cannot be told apart from zero.
                        table.putDouble(row, col, rs.getDouble(n));
                    } else if (type == DataType.Int) {
                        table.putInt(row, col, rs.getInt(n));
                    } else if (type == DataType.Float) {
                        table.putFloat(row, col, rs.getFloat(n));
                    } else if (type == DataType.Bool) {
                        table.putBool(row, col, rs.getBoolean(n));
                    } else if (type == DataType.Text) {
                        table.putString(row, col, rs.getString(n));
                    } else if (type == DataType.Long) {
                        table.putLong(row, col, rs.getLong(n));
                    } else {
                        // Types with no branch above are stored as integers.
                        table.putInt(row, col, rs.getInt(n)); // Not implemented; just put integer
                    }
                }
            }
        } catch (Exception error) {
            // The error is not rethrown, so a failure part way through leaves the table partly
            // filled.
            ExceptionMonitor.add(error);
        }
    }
}
