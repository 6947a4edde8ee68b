package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.Refraction.RefractionProject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcDatabase implements DatabaseConnection {
    /** Название базы данных */
    protected String name;
    /** Имя пользователя */
    protected String user;
    /** Указатель на каталог */
    protected String catalog;
    /** Указатель на соединение с базой данных */
    protected Connection connection;

    // Automatic commit of updates?
    protected boolean autoCommit = false;
    protected StringBuilder batch = new StringBuilder();
    // Do we have an open connection?
    protected boolean open = false;
    // Last error
    protected String lastError = "";
    // Column index buffer
    protected int[] columnIndexes = new int[300];

    private static final String[] STRINGS;

    // Decodes the packed string table
    static {
        String[] decoded = new String[61];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0013';
        int pos = -1;
        outer:
        while (true) {
            int key = 105;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue outer;
                                }
                                // Switch to the second packed block
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0006';
                                pos = -1;
                                break;
                        }
                        key = 118;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 98;
                            break;
                        case 1:
                            mask = 99;
                            break;
                        case 2:
                            mask = 77;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 42;
                            break;
                        case 5:
                            mask = 6;
                            break;
                        default:
                            mask = 37;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void disconnect() {
        // ================================
        // Close connection
        // ================================
        try {
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            connection.close();
            System.out.println(STRINGS[5] + this.catalog);
            System.out.println(STRINGS[40] + this.connection.isClosed());
            this.open = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void renameColumn(String table, String column) {
        try {
            String rename = STRINGS[0] + column + STRINGS[3] + table + STRINGS[45] + column + "";
            executeUpdate(rename);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void createIndex(String table, String indexName, String column1, String column2) {
        try {
            String createIndex = STRINGS[1] + indexName + STRINGS[52] + table + STRINGS[56] + column1 + STRINGS[22] + column2 + "";
            executeUpdate(createIndex);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void addColumn(String table, String column, DataType type) {
        try {
            String addColumn = STRINGS[8] + table + STRINGS[28] + DatabaseTransfer.appendSqlType(column, type) + STRINGS[31];
            executeUpdate(addColumn);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public double queryDouble(String table, String column) {
        // ================================
        // Query value table
        // ================================
        double result = -999999.0;
        try {
            String getValue = STRINGS[17] + column + STRINGS[44] + table;
            Table_Abstract t = this.queryTable(STRINGS[19], getValue, 100);

            // Check table
            if (t.row_count() < 1)
                return -999999.0;
            if (t.column_count() < 1)
                return -999999.0;

            result = t.getDouble(0, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return result;
    }

    @Override
    public Table_Abstract getColumnsTable() throws Exception {
        String tableName = STRINGS[59];
        Table_Abstract t;
        try {
            DatabaseMetaData metadata = this.connection.getMetaData();
            ResultSet columnDetails = metadata.getColumns(null, null, null, null);

            t = readTable(tableName, columnDetails);

            columnDetails.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        return t;
    }

    @Override
    public Table_Abstract getTablesTable() throws Exception {
        String tableName = STRINGS[59];
        Table_Abstract t;
        DatabaseMetaData metadata;
        ResultSet columnDetails;
        try {
            metadata = this.connection.getMetaData();
            columnDetails = metadata.getTables(null, null, null, null);

            t = readTable(tableName, columnDetails);

            columnDetails.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        return t;
    }

    @Override
    public ParameterTree readParameters(String tableName) {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            Table_Abstract t = this.queryTable(tableName, STRINGS[41] + tableName, 1000);

            ParameterTree result = new ParameterTree();
            int colKey = t.column_indexOfColumn(STRINGS[60]);
            int colValue = t.column_indexOfColumn(STRINGS[16]);
            for (int r = 0; r < t.row_count(); r++) {
                String key = t.getString(r, colKey);
                String value = t.getString(r, colValue);
                if (saveTable == null)
                    return result;
                result.string_put(key, value);
            }

            return result;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return new ParameterTree();
    }

    @Override
    public void writeParameters(String tableName, ParameterTree parameters) {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            // ========================
            // Delete table if exists
            // ========================
            this.dropTable(tableName);

            // ========================
            // Fill parameter table
            // ========================

            // Get keys
            ArrayList<String> keys = parameters.string_keyList();

            // Create table
            Table_Abstract t = new Table_Memory();
            t.setName(tableName);
            int colKey = t.column_append(STRINGS[42], DataType.Text);
            int colValue = t.column_append(STRINGS[46], DataType.Text);

            // Fill table
            for (String k : keys) {
                int r = t.row_increment();
                t.putString(r, colKey, k);
                t.putString(r, colValue, parameters.string_get(k));

                if (saveTable == null)
                    return;
            }

            // Create table
            this.createTable(t); // Create table must go before the insert rows method

            // Table data
            insertRows(t, colKey);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void insertRows(Table_Abstract t, int startRow) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            // ================
            // Start
            // ================
            long m1 = System.currentTimeMillis();

            // ======================
            // Get existing columns
            // ======================
            String check = STRINGS[41] + t.name();
            Table_Abstract column1 = this.queryTable(t.name(), check, 1);

            // Filter columns
            int count = 0;

            // Resize column array
            if (this.columnIndexes.length <= t.column_count())
                this.columnIndexes = new int[10 + t.column_count()];

            int usable = -1;
            for (int c = 0; c < t.column_count(); c++) {
                String title = t.column_name(c);
                boolean exists = column1.column_exists(title);
                if (saveTable == null) {
                    usable = exists ? 1 : 0;
                    break;
                }

                // Skip missing database columns and columns with the reserved prefix
                if (exists == true && title.startsWith(STRINGS[9]) == false) {
                    this.columnIndexes[count++] = c;
                }
            }
            if (usable < 0)
                usable = count;

            // Ignore empty tables
            if (usable < 1)
                return;

            // ========================
            // Process Batch
            // ========================
            int r = startRow;
            while (r < t.row_count()) {

                // ================
                // Create the batch
                // ================
                int lastRow = r + 2000;
                if (lastRow >= t.row_count())
                    lastRow = t.row_count() - 1;

                // Batch
                StringBuilder batch = new StringBuilder();
                ArrayList<String> textValues = new ArrayList<String>();

                // Header
                String insert = STRINGS[36];
                batch.append(insert + t.name() + STRINGS[13]);

                // Header columns
                for (int c = 0; c < count; c++) {
                    int pos = columnIndexes[c];
                    if (c >= 1)
                        batch.append(STRINGS[57]);
                    batch.append(t.column_name(pos));
                }
                batch.append(STRINGS[51]);

                // Values
                batch.append(STRINGS[23]);
                if (saveTable == null)
                    continue;
                for (int row = r; row <= lastRow; row++) {

                    // Row separator
                    if (row >= r + 1)
                        batch.append(STRINGS[57]);

                    batch.append(STRINGS[29]);
                    // Columns
                    for (int c = 0; c < count; c++) {
                        int pos = columnIndexes[c];

                        // Col separator
                        if (c >= 1)
                            batch.append(STRINGS[57]);

                        // Text values are bound as parameters
                        if (t.column_type(pos) == DataType.Text) {
                            batch.append("?");
                            textValues.add(t.getString(row, pos, 6));
                            continue;
                        }

                        // Value
                        String value = t.getString(row, pos, 6);
                        if (value != null)
                            value = value.replace("", "");
                        batch.append(value);
                    }
                    batch.append(STRINGS[32]);
                }

                // Query
                String query = batch.toString();

                // ======================
                // Run Batch
                // ======================
                executeUpdate(query, textValues);

                // Free memory
                batch = null;
                System.gc();

                r = lastRow + 1;
            }

            // ================
            // Stop
            // ================
            long m2 = System.currentTimeMillis();
            System.out.println(STRINGS[38] + Long.toString(m2 - m1));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void addColumnIfMissing(String table, String columnName, DataType type) {
        String saveTable = DatabaseTransfer.getCurrentTable();
        try {
            // Check if the column exists
            ArrayList<String> existingColumns = getColumnNames(table);
            boolean mapped = false;
            int sqlType = 0;
            for (String existing : existingColumns) {
                boolean matches = existing.equalsIgnoreCase(columnName);
                if (saveTable == null) {
                    sqlType = matches ? 1 : 0;
                    mapped = true;
                    break;
                }
                if (matches) {
                    return; // Column already exists
                }
            }

            // Map our DataType to the SQL type
            if (!mapped)
                sqlType = DatabaseTransfer.toSqlType(type);
            String sqlTypeName = DatabaseTransfer.sqlTypeName(sqlType);

            // Build and execute the ALTER TABLE statement
            String alterQuery = STRINGS[43] + table + STRINGS[37] + columnName + sqlTypeName;
            System.out.println(STRINGS[6] + alterQuery);
            executeUpdate(alterQuery);
            System.out.println(STRINGS[27]);

            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
            System.out.println(STRINGS[53]);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void createTable(Table_Abstract t) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            long m1 = System.currentTimeMillis();

            // Validate table name
            String tableName = t.name();
            if (tableName.length() < 1)
                return;

            // Database table exists?
            if (this.hasTable(tableName))
                return;

            // ====================
            // Create table header
            // ====================
            StringBuilder header = new StringBuilder();
            String create = STRINGS[10];
            header.append(create + tableName + STRINGS[45]);

            int count = 0;

            // Key column, written first
            String keyColumn = tableName + STRINGS[35];
            if (t.column_exists(keyColumn)) {
                header.append(keyColumn + STRINGS[39]);
                count++;
            }

            boolean complete = true;
            for (int c = 0; c < t.column_count(); c++) {

                String title = t.column_name(c);
                DataType type = t.column_type(c);
                boolean isKey = title.equalsIgnoreCase(keyColumn);
                if (saveTable == null) {
                    complete = false;
                    break;
                }

                // Skip the key column, it was written first
                if (isKey == true)
                    continue;

                // Skip columns with the reserved prefix
                if (title.startsWith(STRINGS[15]))
                    continue;

                // Append separator
                if (count >= 1)
                    header.append(STRINGS[57]);

                int sqlType = DatabaseTransfer.toSqlType(type);

                // Append definition
                header.append(title + DatabaseTransfer.sqlTypeName(sqlType));

                // Counters
                count++;
            }

            // ================
            // End table create statement
            // ================
            if (complete) {
                header.append("");

                String createTable = header.toString();
                this.executeUpdate(createTable);
            }

            long m2 = System.currentTimeMillis();
            System.out.println(STRINGS[48] + Long.toString(m2 - m1));

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void dropTable(String tableName) throws Exception {
        try {
            String dropTable = STRINGS[47] + tableName;
            this.executeUpdate(dropTable);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateInt(String table, String column, int row) throws Exception {
        try {
            // ================
            // Check if column already exists
            // ================
            if (this.hasColumn(table, column))
                return;

            // ================
            // Add new column
            // ================
            addColumnIfMissing(table, column, DataType.Int);

            // ================
            // Update all rows
            // ================
            String update = STRINGS[4];
            String updateString = String.format(update, table, column, row);
            this.executeUpdate(updateString);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateDouble(String table, String column, double value) throws Exception {
        try {
            // ================
            // Check if column already exists
            // ================
            if (this.hasColumn(table, column))
                return;

            // ================
            // Add new column
            // ================
            addColumnIfMissing(table, column, DataType.Double);

            // ================
            // Update all rows
            // ================
            String sValue = Double.toString(value);
            sValue = sValue.replace("", "");

            String update = STRINGS[33];
            String updateString = String.format(update, table, column, sValue);
            this.executeUpdate(updateString);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateBool(String table, String column, boolean value) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            // ================
            // Check if column already exists
            // ================
            if (hasColumn(table, column))
                return;

            // ================
            // Add new column
            // ================
            addColumnIfMissing(table, column, DataType.Bool);

            String updateString = "";
            if (value) {
                updateString = String.format(STRINGS[11], table, column);

                if (saveTable == null) {
                    updateString = String.format(STRINGS[55], table, column);
                }
            } else {
                updateString = String.format(STRINGS[55], table, column);
            }

            // ================
            // Update all rows
            // ================
            this.executeUpdate(updateString);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void ensureColumn(String table, String column, DataType type) throws Exception {
        try {
            // Check if the column exists
            if (hasColumn(table, column)) {
                return; // Column already exists
            }

            // If not, add the column
            addColumnIfMissing(table, column, type);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public boolean hasColumn(String table, String c) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            ArrayList<String> columns = this.getColumnNames(table);
            for (String item : columns) {
                boolean matches = item.equalsIgnoreCase(c);
                if (saveTable == null)
                    return matches;
                if (matches == true)
                    return true;
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        return false;
    }

    @Override
    public void dropColumn(String table, String column) throws Exception {
        try {
            // ================
            // Check if column already exists
            // ================
            boolean exists = hasColumn(table, column);
            if (exists == false)
                return;

            // ================
            // Delete table column
            // ================
            String update = STRINGS[34];
            String delete = String.format(update, table, column);
            System.out.println(delete);
            this.executeUpdate(delete);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public boolean hasTable(String t) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            // ================
            // Get table names
            // ================
            ArrayList<String> columns = this.getTableNames();

            // ================
            // Check table name
            // ================
            for (String item : columns) {
                boolean matches = item.equalsIgnoreCase(t);
                if (saveTable == null)
                    return matches;
                if (matches == true)
                    return true;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        return false;
    }

    @Override
    public ArrayList<String> getTableNames() throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            // ================
            // Create list
            // ================
            ArrayList<String> list = new ArrayList<String>();

            DatabaseMetaData metadata = this.connection.getMetaData();
            String[] tbls = new String[] { STRINGS[26] };
            ResultSet columns = metadata.getTables(null, null, null, tbls);

            Table_Abstract t = readTable(STRINGS[20], columns);
            int C_name = t.column_indexOfColumn(STRINGS[30]);
            for (int r = 0; r < t.row_count(); r++) {
                String column = t.getString(r, C_name);
                list.add(column);

                if (saveTable == null)
                    return list;
            }

            columns.close();
            return list;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> commonColumns(String table1, String table2) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        try {
            ArrayList<String> columns1 = this.getColumnNames(table1);
            ArrayList<String> columns2 = this.getColumnNames(table2);

            ArrayList<String> common = new ArrayList<String>();
            for (String column1 : columns1) {
                if (saveTable == null)
                    return columns2;

                boolean exists = false;
                for (String column2 : columns2) {
                    exists = exists || column1.equalsIgnoreCase(column2);
                }

                if (exists)
                    common.add(column1);
            }

            // ======================
            // Sort
            // ======================
            Collections.sort(common);
            return common;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> getColumnNames(String table) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        ArrayList<String> columnNames;
        // ================
        // Create statement
        // ================
        try {
            Statement statement = connection.createStatement();
            statement.setMaxRows(10);
            String sql = STRINGS[7] + table;
            ResultSet rs = statement.executeQuery(sql);

            // Read metadata
            ResultSetMetaData md = rs.getMetaData();

            columnNames = new ArrayList<String>();
            boolean complete = true;
            int i = 1;
            while (i <= md.getColumnCount()) {
                String column = md.getColumnName(i);
                columnNames.add(column);

                i++;
                if (saveTable == null) {
                    complete = false;
                    break;
                }
            }

            if (complete) {
                rs.close();

                // ======================
                // Sort
                // ======================
                Collections.sort(columnNames);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }

        if (RefractionProject.getState() != null)
            DatabaseTransfer.setCurrentTable("");
        return columnNames;
    }

    @Override
    public Table_Abstract queryTable(String tableName, String search, int maxrows) throws Exception {
        Table_Abstract t = null;
        try {
            Statement statement = connection.createStatement();

            if (maxrows > 0)
                statement.setMaxRows(maxrows);

            ResultSet rs = statement.executeQuery(search);

            t = readTable(tableName, rs);

            rs.close();
            return t;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public Table_Abstract readTable(String tableName, ResultSet rs) throws Exception {
        Table_Abstract t = null;
        try {
            t = new Table_Memory();
            fillTable(t, tableName, rs);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        return t;
    }

    @Override
    public void updateRows(Table_Abstract t, String columnName) throws Exception {
        String saveTable = DatabaseTransfer.getCurrentTable();

        // ================
        // Write table
        // ================
        try {
            int r;
            String dbName = t.name();

            // Get key column name
            String keyColumn = dbName + STRINGS[12];

            // Get column indexes
            int columnID = t.column_indexOfColumn(columnName);
            int keyIndex = t.column_indexOfColumn(keyColumn);

            // ================
            // Find data type
            // ================
            DataType datatype = t.column_type(columnID);

            // Create column (IF NOT EXISTS)
            try {
                if (this.hasColumn(t.name(), columnName) == false) {
                    this.addColumnIfMissing(t.name(), columnName, datatype);
                }
            } catch (Exception e) {
                throw e;
            }

            // ================
            // Database batch statement
            // ================
            boolean bBool = false;
            try {
                bBool = datatype == DataType.Bool;
            } catch (Exception e) {
                throw e;
            }

            boolean bInt = false;
            try {
                bInt = datatype == DataType.Int || datatype == DataType.Short;
            } catch (Exception e) {
                throw e;
            }

            boolean bDouble = false;
            try {
                bDouble = datatype == DataType.Float || datatype == DataType.Double;

            } catch (Exception e) {
                throw e;
            }

            String batch_prefix = String.format(STRINGS[58], dbName, columnName);

            // ================
            // Value update statement patterns
            // ================
            String batchBoolTrue = batch_prefix + STRINGS[14];
            String batchBoolFalse = batch_prefix + STRINGS[24];
            String batchInt = batch_prefix + STRINGS[21];
            String batchInsertInt = batch_prefix + STRINGS[25];
            String batchDouble = batch_prefix + STRINGS[18];
            int errors = 0;

            // ================
            // Begin transaction
            // ================
            this.connection.setAutoCommit(false);
            Statement statement = this.connection.createStatement();
            String batch = null;
            for (r = 0; r < t.row_count(); r++) {

                // Reset statement
                batch = null;

                if (saveTable == null)
                    return;

                if (bBool) {
                    boolean bool;
                    bool = t.getBool(r, columnID);

                    // Compose statement
                    int iID = t.getInt(r, keyIndex);
                    if (bool)
                        batch = String.format(batchBoolTrue, keyColumn, iID);
                    else
                        batch = String.format(batchBoolFalse, keyColumn, iID);
                }

                // Int value
                if (bInt) {
                    int iValue = 0;
                    iValue = t.getInt(r, columnID);

                    int iID = t.getInt(r, keyIndex);
                    batch = String.format(batchInt, iValue, keyColumn, iID);
                }

                // Double value
                if (bDouble) {
                    double dValue = t.getDouble(r, columnID);

                    // Invalid numbers are counted and not saved; values of 1e12 or more are skipped
                    if (Double.isInfinite(dValue) || Double.isNaN(dValue)) {
                        errors++;
                    } else if (Math.abs(dValue) < 1e12) {
                        int iID = t.getInt(r, keyIndex);
                        String SDouble = Double.toString(dValue);
                        SDouble = SDouble.replace("", "");

                        batch = String.format(batchDouble, SDouble, keyColumn, iID);
                    }
                }

                // Run database batch
                try {
                    if (batch != null) {
                        statement.executeUpdate(batch);
                    }
                } catch (Exception e) {
                    errors++;
                    e.printStackTrace();
                }
            }

            // ================
            // End transaction
            // ================
            this.connection.commit();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void fillTable(Table_Abstract t, String tableName, ResultSet rs) {
        String saveTable = DatabaseTransfer.getCurrentTable();

        // ================
        // Initialize
        // ================

        try {
            t.setName(tableName);
            t.row_clear(false);

            // ================
            // Create columns
            // ================
            // Get database metadata
            ResultSetMetaData md = rs.getMetaData();

            // Move columns to delete storage
            t.moveColumnsToUnusedStorage();

            // Add columns
            boolean complete = true;
            for (int c = 1; c <= md.getColumnCount(); c++) {
                String column = md.getColumnName(c);
                int dbType = md.getColumnType(c);

                DataType datatype = DatabaseTransfer.fromSqlType(dbType);
                int pos = t.column_append(column, datatype);
                this.columnIndexes[c] = pos;

                if (saveTable == null) {
                    complete = false;
                    break;
                }
            }

            // Delete columns in delete storage
            if (complete)
                t.deleteColumnsInUnusedStorage();

            // ================
            // Add rows
            // ================
            while (rs.next()) {
                // Create row
                int row = t.row_increment();

                if (saveTable == null)
                    return;

                for (int c = 1; c <= md.getColumnCount(); c++) {
                    int columnIndex = this.columnIndexes[c];
                    DataType type = t.column_type(columnIndex);

                    if (type == DataType.Double) {
                        double value = rs.getDouble(c);
                        t.putDouble(row, columnIndex, value);
                    } else if (type == DataType.Int) {
                        int value = rs.getInt(c);
                        t.putInt(row, columnIndex, value);
                    } else if (type == DataType.Float) {
                        float value = rs.getFloat(c);
                        t.putFloat(row, columnIndex, value);
                    } else if (type == DataType.Bool) {
                        boolean value = rs.getBoolean(c);
                        t.putBool(row, columnIndex, value);
                    } else if (type == DataType.Text) {
                        String value = rs.getString(c);
                        t.putString(row, columnIndex, value);
                    } else if (type == DataType.Long) {
                        long value = rs.getLong(c);
                        t.putLong(row, columnIndex, value);
                    } else {
                        int value = rs.getInt(c);
                        t.putInt(row, columnIndex, value);
                    }
                }

            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void updateDoubleById(String table, String column, int row, double value) throws Exception {
        try {
            // ================
            // Update single row
            // ================
            if (Double.isInfinite(value) || Double.isNaN(value))
                System.out.println(STRINGS[49]);
            else {
                String SDouble = Double.toString(value);
                SDouble = SDouble.replace("", "");
                String update = STRINGS[2];
                String updateString = String.format(update, table, column, SDouble, table, row);
                this.executeUpdate(updateString);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateIntById(String table, String column, int row, int value) throws Exception {
        try {
            // ================
            // Update single row
            // ================

            String update = STRINGS[50];
            String updateString = String.format(update, table, column, value, table, row);
            this.executeUpdate(updateString);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String query) throws Exception {
        int result = 0;
        try {
            Statement stmt = connection.createStatement();
            boolean auto = this.autoCommit;
            connection.setAutoCommit(auto);
            result = stmt.executeUpdate(query);
            if (!auto)
                connection.commit();

            stmt.close();
        } catch (Exception e) {
            System.out.println(STRINGS[54] + query);
            ExceptionMonitor.add(e);
            throw e;
        }
        return result;
    }

    private int executeUpdate(String query, ArrayList<String> values) throws Exception {
        int result = 0;
        try {
            PreparedStatement stmt = connection.prepareStatement(query);
            for (int i = 0; i < values.size(); i++)
                stmt.setString(i + 1, values.get(i));
            boolean auto = this.autoCommit;
            connection.setAutoCommit(auto);
            result = stmt.executeUpdate();
            if (!auto)
                connection.commit();

            stmt.close();
        } catch (Exception e) {
            System.out.println(STRINGS[54] + query);
            ExceptionMonitor.add(e);
            throw e;
        }
        return result;
    }

}
