/*
 * Implements a DatabaseConnection over one JDBC Connection by gluing fragments from the static
 * STRINGS table to caller-supplied table names, column names and values, and running the text
 * through execute, which commits after each statement unless autoCommit is on. Read paths run a
 * query or a DatabaseMetaData call and turn the ResultSet into a Table_Memory through toTable and
 * fillTable. The existence checks (hasTable, hasColumn) guard the schema writers, so createTable,
 * createColumn, the set methods and dropColumn only act when the target is missing or present as
 * needed. The columnIndexes array is shared scratch state: fillTable overwrites it on every query,
 * and insertRows rebuilds it after its own probe query. Failures are recorded in ExceptionMonitor
 * and then rethrown or swallowed, depending on the method.
 */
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class JdbcDatabase implements DatabaseConnection {
    protected String name;
    protected String url;
    protected String path;
    /**
     * Every statement and metadata call goes through this connection, so it must be set before any
     * method other than the plain getters is used.
     */
    protected Connection connection;
    /**
     * Applied to the connection at the start of every execute call, and it is false by default, so
     * execute commits each statement itself.
     */
    protected boolean autoCommit = false;

    protected StringBuilder sql = new StringBuilder();
    protected boolean open = false;

    protected String prefix = "";
    /**
     * Scratch column map. fillTable stores JDBC's 1-based column numbers here, and insertRows
     * stores the source columns it keeps, so each query made through fillTable replaces what was
     * there.
     */
    protected int[] columnIndexes = new int[300];

    /**
     * SQL and message fragments indexed by number; the methods below concatenate or String.format
     * them with names and values.
     */
    private static final String[] STRINGS;

    static {
        // There are 61 slots. The first decode call fills from index 0 and returns the next free
        // index, and the second call continues from that index with its own first length and key.
        String[] values = new String[61];
        int count = decode("", 14, 18, values, 0);
        decode("", 23, 49, values, count);
        STRINGS = values;
    }

    // Unmasks the chunks of data into values starting at count; every chunk after the first is preceded by its length
    private static int decode(String data, int firstLength, int key, String[] values, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int offset = 0;
        // Each pass takes one chunk, unmasks it into a value and then reads the next chunk's
        // length from the character that follows it.
        while (true) {
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles through seven constants by position in the chunk, so chars 0, 7,
                // 14 and so on all use 98.
                switch (k % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 113;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                // The key is combined with the positional mask before the XOR. With key 18 at
                // position 3 the character is XORed with 18 ^ 47 = 61.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            values[count++] = new String(chars).intern();
            offset += chunkLength;
            // The return value is the index after the last value written, so a following call can
            // keep appending to the same array.
            if (offset >= length) {
                return count;
            }
            chunkLength = data.charAt(offset);
            offset++;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
        	try {		
				// A pending transaction is committed before closing. If that commit throws, it is
				// rethrown to the outer catch, close is skipped and open stays true.
				if (!connection.getAutoCommit()) {connection.commit();}
			} catch (Exception e) { throw wrap(e); }
			
            connection.close();
            // The state messages go to standard output; the second line reports what the driver
            // says after the close.
            System.out.println(STRINGS[11] + path);
            System.out.println(STRINGS[15] + connection.isClosed());
            open = false;
        }
        catch (Exception e) {
            // Close failures are only logged, so callers can check isOpen to see whether the close
            // took effect.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void alterTable(String table, String column) {
        try {
            // The table and column text is inserted as given, with no quoting added here. Errors
            // are logged and not thrown, so the caller gets no signal.
            String sql = STRINGS[45] + column + STRINGS[24] + table + STRINGS[54] + column + "";
            execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void updateValue(String table, String column, String key, String value) {
        try {
            // The key and value are concatenated as given between fragments; a failure is only
            // logged.
            String sql = STRINGS[31] + column + STRINGS[2] + table + STRINGS[5] + key + STRINGS[9] + value + "";
            execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void addColumn(String table, String column, DataType dataType) {
        try {
            // The column definition text comes from JdbcAdapterFactory for the given DataType.
            String sql = STRINGS[19] + table + STRINGS[46] + JdbcAdapterFactory.columnTypeName(column, dataType) + STRINGS[1];
            execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public double queryDouble(String query, String type) {	
        try {
            // The type text and query text are wrapped into one statement, and the first cell of
            // the result is the answer.
            String sql = STRINGS[39] + type + STRINGS[13] + query;
            Table_Abstract table = queryTable(STRINGS[57], sql, 100);
            // -999999 is the sentinel for an empty result and also for any exception, so a real
            // value of -999999 cannot be told apart from a failure.
            if (table.row_count() < 1 || table.column_count() < 1) {return -999999;}
            return table.getDouble(0, 0);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return -999999;
        }
    }

    @Override
    public Table_Abstract getColumns() throws Exception {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // All four filters are null, so the result covers every catalog, schema, table and
            // column the driver reports.
            ResultSet rs = metaData.getColumns(null, null, null, null);
            Table_Abstract table = toTable(STRINGS[42], rs);
            rs.close();
            return table;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public Table_Abstract getTables() throws Exception {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // There is no type filter here, unlike getTableNames, so every kind of table object
            // the driver lists is included.
            ResultSet rs = metaData.getTables(null, null, null, null);
            Table_Abstract table = toTable(STRINGS[52], rs);
            rs.close();
            return table;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ParameterTree loadParameters(String table) {		
        try {
            // The whole table is read, capped at 1000 rows. The key and value columns are then
            // found by name and each row becomes one string entry in the tree.
            String sql = STRINGS[51] + table;
            Table_Abstract rs = queryTable(table, sql, 1000);
            ParameterTree treeFile = new ParameterTree();
                    
            int keyColumn = rs.column_indexOfColumn(STRINGS[28]);
            int valueColumn = rs.column_indexOfColumn(STRINGS[3]);
                    
            for(int i = 0; i < rs.row_count(); i++) {
                String keyString = rs.getString(i, keyColumn);                
                String valueString = rs.getString(i, valueColumn);
                try {treeFile.string_put(keyString, valueString);}
                catch (Exception e) {throw wrap(e);}
            }
            return treeFile;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        // Any failure returns an empty tree instead of throwing, so a missing table looks the same
        // as a table with no rows.
        return new ParameterTree();
    }

    @Override
    public void saveParameters(String table, ParameterTree parameters) {
        try {
            // The old table is dropped first. A failure in any later step is only logged, which
            // can leave the table missing.
            dropTable(table);
            ArrayList<String> keys = parameters.string_keyList();
                       
            // Staging happens in memory as two Text columns with one row per parameter key, and
            // the table is then created in the database and bulk-inserted.
            Table_Abstract rs = new Table_Memory();
                rs.setName(table);
                        
            int keyColumn = rs.column_append(STRINGS[40], DataType.Text);
            int valueColumn = rs.column_append(STRINGS[23], DataType.Text);
                       
            for(String keyword : keys) {
                int row = rs.row_increment();                
                try {
                    rs.putString(row, keyColumn, keyword);
                    rs.putString(row, valueColumn, parameters.string_get(keyword));
                }
                catch (Exception e) {throw wrap(e);}
            }
            // createTable returns at once if a table with this name still exists, and insertRows
            // then appends into it.
            createTable(rs);
            insertRows(rs, keyColumn);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void insertRows(Table_Abstract table, int minimumIndex) throws Exception {
        try {
            long time1 = System.currentTimeMillis();
                    
            String query = STRINGS[0] + table.name();   // just dummied query to get columns
            // The probe query asks for at most one row and is used only for its column list.
            // Because it goes through fillTable, it must run before columnIndexes is rebuilt
            // below.
            Table_Abstract table_Dummy = queryTable(table.name(), query, 1);
                    
            // Keep only columns present in the target table, count preserved columns
            int numberColumns = 0;
            // The array grows to column_count + 10 only when its length is not already larger than
            // the source column count.
            try {
                if (this.columnIndexes.length <= table.column_count()) {
                    this.columnIndexes = new int[10 + table.column_count()];}
            }
            catch (Exception e) {throw wrap(e);}
            
            for(int column = 0; column < table.column_count(); column++) {
                String columnName = table.column_name(column);
                try {
                    // A source column is kept only if the target table has a column with the same
                    // name and the name does not start with the fragment in STRINGS[17].
                    if (table_Dummy.column_exists(columnName) && !columnName.startsWith(STRINGS[17])) {
                        columnIndexes[numberColumns++] = column;
                    }
                }
                catch (Exception e) {
                    throw wrap(e);
                }
            }             
            // If no column matches, nothing is inserted and no timing is printed.
            if (numberColumns < 1) {return;}
            
            // Rows are sent as multi-row statements, and the end index is inclusive, so one batch
            // holds up to 2001 rows. With 4500 rows from index 0 the batches are 0 to 2000, 2001
            // to 4001 and 4002 to 4499.
            for(int row_source = minimumIndex ; row_source < table.row_count();) {
                int batchSize = 2000;
                int row_batchLast = row_source + batchSize;
                // The clamp stops the last batch at the final row, and row_source then moves past
                // it, which ends the loop.
                if (row_batchLast >= table.row_count()) {row_batchLast = table.row_count() - 1;}
                
                StringBuilder sql = new StringBuilder();
                sql.append(STRINGS[22]);
                sql.append(table.name());
                sql.append(STRINGS[4]);
                
                // The column list is written once per batch in the order of the kept source
                // columns, and the values below follow the same order.
                for(int column = 0; column < numberColumns; column++) {
                    int column_source = columnIndexes[column];
                    if (column >= 1) {sql.append(STRINGS[27]);}
                    sql.append(table.column_name(column_source));
                }
                sql.append(STRINGS[58]);
                sql.append(STRINGS[47]);

                for(int row = row_source; row <= row_batchLast; row++) {
                	// The separator goes before each row after the first, so the batch has no
                	// leading or trailing separator.
                	if (row >= row_source + 1) {sql.append(STRINGS[9]);}
                    sql.append(STRINGS[26]);

                    for(int column = 0; column < numberColumns; column++) {
                        int column_source = columnIndexes[column];
                        if (column >= 1) {sql.append(STRINGS[9]);}
                        if (table.column_type(column_source) == DataType.Text) {sql.append("");}

                        // Each value is read as text from the source column and appended into the
                        // statement.
                        String value = table.getString(row, column_source, 6);
                        if (value != null) {value = value.replace("", "");}
                        sql.append(value);
                        
                        if (table.column_type(column_source) == DataType.Text) {sql.append("");}
                    }
                    sql.append(STRINGS[25]);
                }
                this.execute(sql.toString());
                sql = null;
                System.gc();
                // The next batch starts right after the inclusive end of this one.
                row_source = row_batchLast + 1;
            }
                   
            long time2 = System.currentTimeMillis();
            System.out.println(STRINGS[18] + Long.toString(time2 - time1));
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void createColumn(String table, String column, DataType dataType) {		
        try {
            // The check is case-insensitive, so a column that differs only in letter case counts
            // as existing and nothing is added.
            ArrayList<String> columns = getColumnNames(table);
            boolean exists = false;
            for (String col : columns) {
                try {if (col.equalsIgnoreCase(column)) {exists = true; break;}}
                catch (Exception e) {throw wrap(e);}
            }
            if (exists) {return;}

            int SqlDataType = JdbcAdapterFactory.sqlTypeOf(dataType);
            StringBuilder sql = new StringBuilder();
            sql.append(STRINGS[30]);
            sql.append(table);
            sql.append(STRINGS[16]);
            sql.append(column);
            // The DataType is mapped to a JDBC SQL type and then to the type text appended after
            // the column name.
            sql.append(JdbcAdapterFactory.typeNameForSqlType(SqlDataType));

            System.out.println(STRINGS[37] + sql.toString());
            execute(sql.toString());
            
            System.out.println(STRINGS[12]);
            // Listeners are told after the statement has run. A failure is logged and swallowed,
            // so callers such as setInt carry on with their own statement.
            Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
            System.out.println(STRINGS[7]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void createTable(Table_Abstract table) throws Exception {		
        try {
            long time1 = System.currentTimeMillis();

            String tableName = table.name();
            // An empty name, or a table that already exists (compared case-insensitively), makes
            // this a no-op.
            if (tableName.length() < 1) {return;}

            if (hasTable(tableName)) {return;}

            StringBuilder sql = new StringBuilder();
            sql.append(STRINGS[53]);
            sql.append(tableName);
            sql.append(STRINGS[5]);

            int numberColumns = 0;
            // The primary column is named after the table. When the source has it, it is written
            // first with its own fragment and skipped in the loop below.
            String primaryColumnName = tableName + STRINGS[21];
            
            try {
                if (table.column_exists(primaryColumnName)) {
                    sql.append(primaryColumnName + STRINGS[48]);
                    numberColumns++;
                }
            }
            catch (Exception e) {throw wrap(e);}

            for(int column = 0; column < table.column_count(); column++) {
                String columnName = table.column_name(column);
                DataType dataType = table.column_type(column);

                try {
                    // Columns whose names start with the fragment in STRINGS[6] are also left out
                    // of the definition.
                    if (columnName.equalsIgnoreCase(primaryColumnName)) {continue;}
                    if (columnName.startsWith(STRINGS[6])){continue;}
                
                    // numberColumns counts columns already written, so it decides when a separator
                    // is needed, including after the primary column.
                    if (numberColumns >= 1) {sql.append(STRINGS[9]);}
                    int SqlDataType = JdbcAdapterFactory.sqlTypeOf(dataType);
                    sql.append(columnName);
                    sql.append(JdbcAdapterFactory.typeNameForSqlType(SqlDataType));
                    numberColumns++;
                }
                catch (Exception e) {
                    throw wrap(e);
                }
            }
            sql.append("");
            this.execute(sql.toString());
                    
            long time2 = System.currentTimeMillis();
            System.out.println(STRINGS[43] + Long.toString(time2 - time1));
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void dropTable(String name) throws Exception {		
        try {
            // The name is appended as given, and any driver error is logged and rethrown.
            String sql = STRINGS[34] + name;
            this.execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void setInt(String table, String column, int row) throws Exception {
        try {
            // If the column already exists, nothing is written. The value is only set when the
            // column is newly created.
            if(hasColumn(table, column)) {return;}
            DataType column_type = DataType.Int;
            createColumn(table, column, column_type);
            // STRINGS[10] is filled with the table, the column and the int third argument, in that
            // order.
            String sql = String.format(STRINGS[10], table, column, row);
            this.execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void setDouble(String table, String column, double row) throws Exception {
        try {
            if(hasColumn(table, column)) {return;}
            DataType column_type = DataType.Double;
            createColumn(table, column, column_type);
            // The double is turned into text with Double.toString before it is put into the
            // format.
            String query = Double.toString(row);
            query = query.replace("", "");            
            String sql = String.format(STRINGS[60], table, column, query);
            this.execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    
    @Override
    public void setBool(String table, String column, boolean row) throws Exception {		
        // The flag is read before hasColumn, because getColumnNames may change the factory's
        // initialized state.
        boolean uninitialized = JdbcAdapterFactory.isUninitialized();
        try {
            if(hasColumn(table, column)) {return;}        
                DataType column_type = DataType.Bool;
                    createColumn(table, column, column_type);
                
            String sql = "";
                // A true value uses STRINGS[59] unless the factory was uninitialized at entry, in
                // which case the false statement STRINGS[29] is used instead.
                if (row) {
                    sql = String.format(STRINGS[59], table, column);
                    if (uninitialized) {
                        sql = String.format(STRINGS[29], table, column);}}
                else {
                    sql = String.format(STRINGS[29], table, column);}

            this.execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void ensureColumn(String table, String column, DataType column_type) throws Exception {
        try {
            // The column is only created when it is missing; existing data is left untouched.
            if(hasColumn(table, column)) {return;}        
            createColumn(table, column, column_type);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public boolean hasColumn(String table, String column) throws Exception {
        try {
            // The names come from the live query in getColumnNames and are compared
            // case-insensitively.
            ArrayList<String> columns = getColumnNames(table);
            for (String col : columns) {
                try {if (col.equalsIgnoreCase(column)) {return true;}}
                catch (Exception e) {throw wrap(e);}
            }
            return false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void dropColumn(String table, String column) throws Exception {
        try {
            // Dropping a column that does not exist does nothing. Otherwise the statement is
            // printed before it runs.
            if(!hasColumn(table, column)) {return;}
            String sql = String.format(STRINGS[38], table, column);
            System.out.println(sql);
            execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public boolean hasTable(String table) throws Exception {
        try {
            // Matching is case-insensitive against the table names returned by the driver.
            ArrayList<String> tables = getTableNames();
            for (String tableName : tables) {
                try {if (tableName.equalsIgnoreCase(table)) {return true;}}
                catch (Exception e) {throw wrap(e);}
            }
            return false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> getTableNames() throws Exception {
        try {
            ArrayList<String> names = new ArrayList<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // The metadata call is limited to the single table type in STRINGS[35].
            String[] types = {STRINGS[35]};
            ResultSet rs = metaData.getTables(null, null, null, types);
            Table_Abstract table = toTable(STRINGS[42], rs);
            
            // The name column of the metadata result is located by name after conversion to a
            // memory table.
            int tableColumn = table.column_indexOfColumn(STRINGS[8]);
            for(int row = 0; row < table.row_count(); row++) {
                String tableName = table.getString(row, tableColumn);
                
                try {
                    names.add(tableName);
                }
                catch (Exception e) {throw wrap(e);}
            }
            rs.close();
            return names;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> intersectColumns(String table1, String table2) throws Exception {	
        try {
            ArrayList<String> columns1 = getColumnNames(table1);
            ArrayList<String> columns2 = getColumnNames(table2);
            ArrayList<String> intersection = new ArrayList<>();
            
            // Each column of table1 is checked against every column of table2 without regard to
            // case. The spelling from table1 is kept, and duplicates in table1 stay in the result.
            for(String col1 : columns1) {
                boolean found = false;
                for(String col2 : columns2) {
                    try {found = found || col1.equalsIgnoreCase(col2);}
                    catch (Exception e) {throw wrap(e);}
                }
                try {if (found) {intersection.add(col1);}}
                catch (Exception e) {throw wrap(e);}
            }
            // The sort uses String's natural order, so it is case-sensitive.
            Collections.sort(intersection);
            return intersection;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public ArrayList<String> getColumnNames(String table) throws Exception {
        // The factory flag is captured first; it is written back at the end only on success,
        // because any exception is rethrown before that point.
        boolean uninitialized = JdbcAdapterFactory.isUninitialized();
        ArrayList<String> names;
        try {
            Statement stmt = connection.createStatement();
            // At most 10 rows are requested, since only the result metadata is read and the rows
            // are never used.
            stmt.setMaxRows(10);
            String sql = STRINGS[51] + table;
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData metaData = rs.getMetaData();
            names = new ArrayList<>();
            for(int column = 1; column <= metaData.getColumnCount(); column++) {
                String columnName = metaData.getColumnName(column);
                try {names.add(columnName);}
                catch (Exception e) {throw wrap(e);}
            }
            rs.close();
            // The names are returned sorted, not in the table's column order.
            Collections.sort(names);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        // When there is no RefractionProject instance, the factory's initialized state is set to
        // the negation of the flag read on entry.
        if (RefractionProject.getInstance() == null) {JdbcAdapterFactory.setInitialized(!uninitialized);}
        return names;
    }

    @Override
    public Table_Abstract queryTable(String name, String query, int maxrows) throws Exception {
        try {
            Statement stmt = connection.createStatement();
                // A limit of 0 or less leaves the driver's default, so the whole result is read.
                if (maxrows > 0) {try {stmt.setMaxRows(maxrows);} catch (Exception e) {throw wrap(e);}}
            ResultSet rs = stmt.executeQuery(query);                   
            // The ResultSet is closed only after it has been fully copied into the table.
            Table_Abstract table = toTable(name, rs);
            rs.close();
            return table;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public Table_Abstract toTable(String name, ResultSet rs) throws Exception {		
        try {
            // A fresh Table_Memory is created on each call. fillTable catches its own errors, so a
            // failed fill returns a partly filled table instead of throwing.
            Table_Abstract table = new Table_Memory();
            fillTable(table, name, rs);
            return table;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateColumnValues(Table_Abstract table, String column) throws Exception {
        try {
            String tableName = table.name();
            // The primary key column is the table name plus the fragment in STRINGS[20]. Its value
            // in each row selects the database row to update.
            String primaryKeyName = tableName + STRINGS[20];
                    
            int keyColumnIndex = table.column_indexOfColumn(column);
            int primaryIndex = table.column_indexOfColumn(primaryKeyName);
            DataType data_type = table.column_type(keyColumnIndex);             // Get Type of Column
                    
            // The column is added to the database with the memory table's type if it is missing,
            // before any updates run.
            try {if (!hasColumn(table.name(), column)) {createColumn(table.name(), column, data_type);}}
            catch (Exception e) {throw wrap(e);}
                    
            boolean isBool = false, isInt = false, isFloat = false;
            try {isBool = (data_type == DataType.Bool);}
            catch (Exception e) {throw wrap(e);}
            try {isInt = ((data_type == DataType.Int) || (data_type == DataType.Short));}
            catch (Exception e) {throw wrap(e);}
            try {isFloat = ((data_type == DataType.Float) || (data_type == DataType.Double));}
            catch (Exception e) {throw wrap(e);}
                    
            // The format is filled in two stages: table and column first, then the type-specific
            // suffix adds placeholders for the value, the key column name and the key.
            String format_SQL = String.format(STRINGS[33], tableName, column);
            String format_isBool = format_SQL + STRINGS[36];
            String format_isNotBool = format_SQL + STRINGS[50];
            String format_isInt = format_SQL + STRINGS[41];
            String format_isDouble = format_SQL + STRINGS[55];
            String format_isString = format_SQL + STRINGS[44];
                    
            int totalFails = 0;
            // Auto-commit is turned off so that all row updates are committed together at the end.
            // The next execute call resets it from the autoCommit field.
            this.connection.setAutoCommit(false);
            Statement command = this.connection.createStatement();
                        
            // Only Bool, Int, Short, Float and Double columns produce a statement; for any other
            // type, item stays null and the row is skipped.
            for(int row = 0; row < table.row_count(); row++) {
                String item = null;
                        
                if (isBool) {
                    boolean value = table.getBool(row, keyColumnIndex);
                    int key = table.getInt(row, primaryIndex);          
                        if (value) {item = String.format(format_isBool, primaryKeyName, key);}
                        else {item = String.format(format_isNotBool, primaryKeyName, key);}
                }
                if (isInt) {
                    int value = table.getInt(row, keyColumnIndex);
                    int key = table.getInt(row, primaryIndex);
                    item = String.format(format_isInt, value, primaryKeyName, key);
                }
                if (isFloat) {
                    double value = table.getDouble(row, keyColumnIndex);
                    boolean isInvalid = (Double.isInfinite(value) || Double.isNaN(value));
                    
                    // NaN and infinite values count as failures and are not written. Finite values
                    // with a magnitude of 1.0E12 or more are skipped without being counted.
                    if (isInvalid) {totalFails++;}
                    else if (Math.abs(value) < 1.0E12) {				
                        int key = table.getInt(row, primaryIndex);
                        String query = Double.toString(value);
                            query = query.replace("", "");
                        item = String.format(format_isString, query, primaryKeyName, key);
                    }
                }
                // A failing row is counted and its stack trace printed, but the loop goes on, so
                // the other rows are still committed.
                try {if (item != null) {command.executeUpdate(item);}}
                catch (Exception e) {totalFails++; e.printStackTrace();}
            }
            // There is a single commit for all rows that succeeded. An exception thrown before
            // this point leaves the updates uncommitted.
            this.connection.commit();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void fillTable(Table_Abstract table, String name, ResultSet rs) {		
        try {
            // The rows are cleared and the old columns are set aside, then the columns are
            // appended from the result metadata, and any set-aside columns left over afterward are
            // deleted.
            table.setName(name);
            table.row_clear(false);
            ResultSetMetaData metaData = rs.getMetaData();
            
            table.moveColumnsToUnusedStorage();
            for(int column = 1; column <= metaData.getColumnCount(); column++) {
                String columnName = metaData.getColumnName(column);
                int columnType = metaData.getColumnType(column);                                           
                DataType dataType = JdbcAdapterFactory.dataTypeOf(columnType);                    
                int index = table.column_append(columnName, dataType);                                     
                // columnIndexes maps each JDBC column number, starting at 1, to the table's column
                // index, so the row loop below can read it by JDBC number.
                try {columnIndexes[column] = index;}
                catch (Exception e) {throw wrap(e);}
            }
            table.deleteColumnsInUnusedStorage();
                   	
            // Each result row adds one table row and copies every column with the getter that
            // matches its mapped DataType.
            while(rs.next()) {
                int row = table.row_increment();
                for(int column = 1; column <= metaData.getColumnCount(); column++) {
                    int column_index = columnIndexes[column];
                    DataType data_type = table.column_type(column_index);
                    
                    try {						
                    	// Each branch continues once it has written a value, so at most one put
                    	// runs per cell.
                    	if (data_type == DataType.Double) {table.putDouble(row, column_index, rs.getDouble(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    try {		
                    	if (data_type == DataType.Int) {table.putInt(row, column_index, rs.getInt(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    try {		
                    	if (data_type == DataType.Float) {table.putFloat(row, column_index, rs.getFloat(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    try {		
                    	if (data_type == DataType.Bool) {table.putBool(row, column_index, rs.getBoolean(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    try {		
                    	if (data_type == DataType.Text) {table.putString(row, column_index, rs.getString(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    try {		
                    	if (data_type == DataType.Long) {table.putLong(row, column_index, rs.getLong(column)); continue;}}
                        catch (Exception e) {throw wrap(e);}
                    // Any type not matched above, such as Short, is read and stored as an int.
                    table.putInt(row, column_index, rs.getInt(column)); 
                }
            }
        }
        catch (Exception e) {
            // Errors are logged and not thrown, which leaves the table holding whatever was read
            // so far.
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void putDoubleUpdate(String name, String column, int row, double input) throws Exception {
        try {
            boolean isValid = (!Double.isInfinite(input) && !Double.isNaN(input));
            // NaN and infinite values are never written; only a message is printed. STRINGS[14]
            // receives the table name twice, along with the column, the value text and the row.
            if (isValid) {
                String query = Double.toString(input);
                    query = query.replace("", "");
                String sql = String.format(STRINGS[14], name, column, query, name, row);
                execute(sql);
            }
            else {System.out.println(STRINGS[56]);}
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void updateInt(String name, String column, int row, int input) throws Exception {		
        try {
            // The table name appears twice in the format, once for the table being updated and
            // once in front of the row argument.
            String sql = String.format(STRINGS[32], name, column, input, name, row);
            execute(sql);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public int execute(String query) throws Exception {		
        try {
            Statement stmt = this.connection.createStatement();
            // Auto-commit is set from the field on every call, so this also undoes the false
            // setting left behind by updateColumnValues.
            boolean enableAutoCommit = this.autoCommit;
                    this.connection.setAutoCommit(enableAutoCommit);
                        int num = stmt.executeUpdate(query);
                        
            // When auto-commit is off, each statement is committed right away, so every successful
            // execute is committed by the time it returns.
            try {if (!enableAutoCommit) {this.connection.commit();}} 
                catch (Exception e) {throw wrap(e);}
                        stmt.close();
            return num;
        }
        catch (Exception e) {
            // The failing statement text is printed to help tracing, then the exception is logged
            // and rethrown.
            System.out.println(STRINGS[49] + query);
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    // Returns the exception unchanged so that it can be rethrown
    private static Exception wrap(Exception e) {
        return e;
    }
}
