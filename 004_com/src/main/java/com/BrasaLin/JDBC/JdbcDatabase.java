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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

/**
 * JDBC implementation of DatabaseConnection.
 */
public class JdbcDatabase implements DatabaseConnection {
	/** JDBC URL. */
	protected String url;
	
	/** Database user name. */
	protected String user;
	
	/** Password. */
	protected String password;
	
	/** Active JDBC connection. */
	protected Connection connection;
	
	/** Auto-commit setting applied before each update. */
	protected boolean autoCommit = false;
	
	/** Scratch text buffer. */
	protected StringBuilder sqlBuffer = new StringBuilder();
	
	/** True = the connection is currently open. */
	protected boolean open = false;
	
	/** Message text. */
	protected String lastMessage = "";
	
	/** Column index cache. */
	protected int[] columnIndexes = new int[300];
	
	/** Decoded string table. */
	private static final String[] stringTable;
	
	static {
		String[] strings = new String[61];
		int count = JdbcDatabase.decodeStrings("", '\u0006', 85, strings, 0);
		JdbcDatabase.decodeStrings("", '\f', 3, strings, count);
		stringTable = strings;
		}
	
/**
 * Decodes a block of masked strings into the target array.
 * Each entry is stored as its masked characters, followed by the length of the next entry.
 *
 * @param data Masked string data.
 * @param firstLength Length of the first entry.
 * @param key Mask key of this block.
 * @param target Array receiving the decoded strings.
 * @param count Number of entries already in the target.
 * @return New number of entries in the target.
 */
private static int decodeStrings(String data, int firstLength, int key, String[] target, int count) {
	int length = firstLength;
	int position = 0;
	
	while (true) {
		char[] chars = data.substring(position, position + length).toCharArray();
		
		for (int ci = 0; ci < chars.length; ci++)
			chars[ci] = (char) (chars[ci] ^ (key ^ JdbcDatabase.maskFor(ci % 7)));
			
		target[count++] = new String(chars).intern();
		position += length;
		
		if (position >= data.length())
			return count;
			
		length = data.charAt(position);
		position++;
		}
	}

/**
 * Returns the mask value for a position within an entry.
 *
 * @param index Position modulo 7.
 * @return Mask value.
 */
private static int maskFor(int index) {
	switch (index) {
		case 0:
			return 98;
		case 1:
			return 48;
		case 2:
			return 34;
		case 3:
			return 58;
		case 4:
			return 125;
		case 5:
			return 117;
		default:
			return 111;
		}
	}
	
/**
 * Returns the underlying JDBC connection.
 *
 * @return JDBC connection.
 */
@Override
public Connection getConnection() {
	return this.connection;
	}

/**
 * Closes the JDBC connection.
 *
 */
@Override
public void close() {
	try {
		// Commit pending changes if auto-commit disabled
		try {
			if (this.connection.getAutoCommit() == false)
				this.connection.commit();
			}
		catch (Exception ee) {
			throw ee;
			}
		
		this.connection.close();
		
		System.out.println(JdbcDatabase.stringTable[47]);
		
		System.out.println(JdbcDatabase.stringTable[1] + this.connection.isClosed());
		
		this.open = false;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Returns whether the connection is currently open.
 *
 * @return True if open.
 * @see com.BrasaLin.JDBC.JdbcDatabase#close
 */
@Override
public boolean isOpen() {
	return this.open;
	}

/**
 * Returns the database name.
 *
 * @return Database URL.
 */
@Override
public String getName() {
	return this.url;
	}

/**
 * Executes a statement built from a table name and a clause.
 *
 * @param tableName Name of the table.
 * @param clause Clause inserted into the statement.
 */
@Override
public void executeTableCommand(String tableName, String clause) {
	try {
		// Build SQL and execute
		String sql = JdbcDatabase.stringTable[31] + clause + JdbcDatabase.stringTable[18] + tableName + JdbcDatabase.stringTable[55] + clause + "";
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Executes a statement built from two table names and two column names.
 *
 * @param tableName Table whose column is targeted.
 * @param columnName Target column name.
 * @param sourceName Source table name.
 * @param sourceColumn Source column name.
 */
@Override
public void executeFormatted(String tableName, String columnName, String sourceName, String sourceColumn) {
	try {
		// Execute the prebuilt statement
		String sql = JdbcDatabase.stringTable[8] + columnName + JdbcDatabase.stringTable[29] + tableName + JdbcDatabase.stringTable[58] + sourceName + JdbcDatabase.stringTable[34] + sourceColumn + "";
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Executes a statement built from a column definition.
 *
 * @param tableName Table to modify.
 * @param columnName Column name.
 * @param columnType Column type.
 */
@Override
public void applyColumnDefinition(String tableName, String columnName, DataType columnType) {
	try {
		String sql = JdbcDatabase.stringTable[45] + tableName + JdbcDatabase.stringTable[19] + JdbcDataBridge.columnDefinition(columnName, columnType) + JdbcDatabase.stringTable[16];
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Returns the single numeric result of a query.
 *
 * @param tableName Table being queried.
 * @param queryColumnName Source column or alias name.
 * @return The value, or -999999.0 if there is none.
 */
@Override
public double queryNumber(String tableName, String queryColumnName) {
	try {
		// Build single-value query
		String query = JdbcDatabase.stringTable[52] +queryColumnName+ JdbcDatabase.stringTable[51] +tableName;
		Table_Abstract table = this.queryTable(JdbcDatabase.stringTable[44], query, 100);
		
		if (table.row_count() < 1 || table.column_count() < 1)
			return -999999.0;
		else
			return table.getDouble(0, 0);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		return -999999.0;
		}
	}

/**
 * Returns a table describing all columns.
 *
 * @return Column metadata table.
 * @throws Exception If the database access fails.
 */
@Override
public Table_Abstract getColumns() throws java.lang.Exception {
	try {
		DatabaseMetaData meta = this.connection.getMetaData();
		ResultSet set = meta.getColumns(null, null, null, null);
		
		Table_Abstract table = this.readResultSet(JdbcDatabase.stringTable[25], set);
		set.close();
		
		return table;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns a table describing all tables.
 *
 * @return Table metadata table.
 * @throws Exception If the database access fails.
 */
@Override
public Table_Abstract getTables() throws java.lang.Exception {
	try {
		DatabaseMetaData meta = this.connection.getMetaData();
		ResultSet set = meta.getTables(null, null, null, null);
		
		Table_Abstract table = this.readResultSet(JdbcDatabase.stringTable[25], set);
		set.close();
		
		return table;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Reads a table into a parameter tree with string values.
 *
 * @param tableName Table to retrieve.
 * @return New parameter tree containing the table's key/value pairs.
 * @see com.BrasaLin.JDBC.JdbcDatabase#writeParameterTable
 */
@Override
public ParameterTree readParameterTable(String tableName) {
	try {
		// Read parameter table
		Table_Abstract table = this.queryTable(tableName, JdbcDatabase.stringTable[6] + tableName, 1000);
		
		// Create parameter tree
		ParameterTree parameters = new ParameterTree();
		int nameIndex = table.column_indexOfColumn(JdbcDatabase.stringTable[20]);
		int valueIndex = table.column_indexOfColumn(JdbcDatabase.stringTable[13]);
		
		// Each row becomes a key-value pair
		for (int ri = 0; ri < table.row_count(); ri++) {
			String name = table.getString(ri, nameIndex);
			String value = table.getString(ri, valueIndex);
			
			parameters.string_put(name, value);
			}
		
		return parameters;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		return new ParameterTree();
		}
	}

/**
 * Writes a set of parameters to a table, replacing the existing table.
 * The table contains a key-value string pair for each string parameter in the tree.
 *
 * @param tableName Table to write.
 * @param parameters Parameter tree providing key/value pairs.
 */
@Override
public void writeParameterTable(String tableName, ParameterTree parameters) {
	try {
		// Drop any existing table
		this.dropTable(tableName);
		
		// Get parameter keys to write
		ArrayList<String> keyList = parameters.string_keyList();
		
		// Create table
		Table_Abstract table = new Table_Memory();
		table.setName(tableName);
		
		int nameIndex = table.column_append(JdbcDatabase.stringTable[35], DataType.Text);
		int valueIndex = table.column_append(JdbcDatabase.stringTable[60], DataType.Text);
		
		// Fill table
		for (String key : keyList) {
			int row = table.row_increment();
			
			table.putString(row, nameIndex, key);
			table.putString(row, valueIndex, parameters.string_get(key));
			}
		
		// Create table
		this.createTable(table);
		
		// Write the rows, starting at the row given by the name column index
		this.writeRows(table, nameIndex);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Writes rows from a PECOS table into an existing SQL table.
 *
 * @param sourceTable PECOS table supplying the rows.
 * @param firstRow First row to write.
 * @throws Exception If the database access fails.
 */
@Override
public void writeRows(Table_Abstract sourceTable, int firstRow) throws java.lang.Exception {
	try {
		// Time process
		long startTime = System.currentTimeMillis();
		
		// Fetch the destination table's columns
		Table_Abstract dataTable = this.queryTable(sourceTable.name(), JdbcDatabase.stringTable[23] + sourceTable.name(), 1);
		
		//-------- Determine columns that exist in destination
		int validColumnCount = 0;
		
		if (this.columnIndexes.length <= sourceTable.column_count())
			this.columnIndexes = new int[10 + sourceTable.column_count()];
		
		for (int column1 = 0; column1 < sourceTable.column_count(); column1++) {
			String fieldName = sourceTable.column_name(column1);
			boolean columnExists = dataTable.column_exists(fieldName);
			
			if (columnExists && !fieldName.startsWith(JdbcDatabase.stringTable[57])) {
				this.columnIndexes[validColumnCount] = column1;
				validColumnCount++;
				}
			}
			
		if (validColumnCount < 1)
			return;
			
		//-------- Create and execute query
		for (int row = firstRow; row < sourceTable.row_count(); ) {
			// Start statement for up to 2000 further rows
			int endRow = row + 2000;
			
			if (endRow >= sourceTable.row_count())
				endRow = sourceTable.row_count() - 1;
			
			StringBuilder sql = new StringBuilder(JdbcDatabase.stringTable[59]);
			ArrayList<String> textValues = new ArrayList<String>();
			sql.append(sourceTable.name()).append(JdbcDatabase.stringTable[10]);
			
			// Write all valid column names
			for (int column = 0; column < validColumnCount; column++) {
				int sourceColumn = this.columnIndexes[column];
				
				if (column >= 1)
					sql.append(JdbcDatabase.stringTable[4]);
					
				sql.append(sourceTable.column_name(sourceColumn));
				}
				
			// Create values part of the query
			sql.append(JdbcDatabase.stringTable[37]).append(JdbcDatabase.stringTable[54]);
			
			// Write values of all columns for each row in the range
			for (int valueRow = row; valueRow <= endRow; valueRow++) {
				if (valueRow >= row + 1)
					sql.append(JdbcDatabase.stringTable[4]);
					
				// Write out this row
				sql.append(JdbcDatabase.stringTable[50]);
				
				for (int column = 0; column < validColumnCount; column++) {
					int sourceColumn = this.columnIndexes[column];
					
					if (column >= 1)
						sql.append(JdbcDatabase.stringTable[4]);
						
					// Format value
					String value = sourceTable.getString(valueRow, sourceColumn, 6);
					
					if (sourceTable.column_type(sourceColumn) == DataType.Text) {
						sql.append("?");
						textValues.add(String.valueOf(value));
						}
					else {
						if (value != null)
							value = value.replace("", "");
							
						sql.append(value);
						}
					}
					
				// End this value
				sql.append(JdbcDatabase.stringTable[56]);
				}
			// Send query
			this.executePrepared(sql.toString(), textValues);
			sql = null;
			System.gc();
			
			// Increment row number
			row = endRow + 1;
			}
			
		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		
		System.out.println(JdbcDatabase.stringTable[39] + Long.toString(totalTime));
		return;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Adds a database column unless it already exists.
 *
 * @param tableName Table to modify.
 * @param columnName Column to add.
 * @param columnType Type of the new column.
 */
@Override
public void addColumn(String tableName, String columnName, DataType columnType) {
	try {
		// Determine if the column already exists
		ArrayList<String> listColumn = this.getColumnNames(tableName);
		boolean columnExists = false;
		
		for (String column : listColumn)
			if (column.equalsIgnoreCase(columnName))
				columnExists = true;
				
		// Stop if we were asked to add a column that already exists
		if (columnExists)
			return;
			
		// Translate PECOS data type to sql type
		int dataType = JdbcDataBridge.toJdbcType(columnType);
		
		StringBuilder sql = new StringBuilder(JdbcDatabase.stringTable[48]);
		sql.append(tableName).append(JdbcDatabase.stringTable[21]).append(columnName);
		sql.append(JdbcDataBridge.sqlTypeName(dataType));
		
		System.out.println(JdbcDatabase.stringTable[43] + sql);
		this.executeUpdate(sql.toString());
		System.out.println(JdbcDatabase.stringTable[5]);
		
		// Our column set has changed, force cache update
		Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
		System.out.println(JdbcDatabase.stringTable[28]);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}


/**
 * Creates a database table for the source table's columns, unless the table already exists.
 * The ID column (table name + suffix) is written first; other columns are written after it.
 *
 * @param sourceTable Source table whose layout is used.
 * @throws Exception If the database access fails.
 */
@Override
public void createTable(Table_Abstract sourceTable) throws java.lang.Exception {
	try {
		// Start timer
		long startTime = System.currentTimeMillis();
		
		// Stop if the table has no name
		String tableName = sourceTable.name();
		
		if (tableName.length() < 1)
			return;
			
		// Stop if the table already exists
		if (this.hasTable(tableName))
			return;
			
		// Build statement
		StringBuilder sql = new StringBuilder(JdbcDatabase.stringTable[49]);
		sql.append(tableName).append(JdbcDatabase.stringTable[55]);
		
		//-------- Write ID / key column name
		int columnCount = 0;
		String idColumnName = tableName + JdbcDatabase.stringTable[26];
		
		if (sourceTable.column_exists(idColumnName)) {
			sql.append(idColumnName + JdbcDatabase.stringTable[46]);
			columnCount++;
			}
			
		//-------- Determine what columns to write, and write them
		for (int column = 0; column < sourceTable.column_count(); column++) {
			String columnName = sourceTable.column_name(column);
			DataType dataType = sourceTable.column_type(column);
			
			// Skip the ID column and columns with the reserved prefix
			if (columnName.equalsIgnoreCase(idColumnName))
				continue;
		
			if (columnName.startsWith(JdbcDatabase.stringTable[33]))
				continue;
				
			// Put separator between column definitions
			if (columnCount >= 1)
				sql.append(JdbcDatabase.stringTable[4]);
				
			// Write column name and its sql type
			int sqlColumnType = JdbcDataBridge.toJdbcType(dataType);
			sql.append(columnName).append(JdbcDataBridge.sqlTypeName(sqlColumnType));
				
			// Increase column count
			columnCount++;
			}
			
		// Execute
		sql.append("");
		this.executeUpdate(sql.toString());
		
		// Stop timer
		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		
		System.out.println(JdbcDatabase.stringTable[32] + Long.toString(totalTime));
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Removes a table from the database.
 *
 * @param tableName Table to delete.
 * @throws Exception If the database access fails.
 */
@Override
public void dropTable(String tableName) throws java.lang.Exception {
	try {
		this.executeUpdate(JdbcDatabase.stringTable[14] + tableName);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Adds an integer column with an initial value, unless it already exists.
 *
 * @param tableName Table to modify.
 * @param columnName Column to add.
 * @param defaultValue Initial value of the column.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#addColumn
 */
@Override
public void setIntColumn(String tableName, String columnName, int defaultValue) throws java.lang.Exception {
	try {
		// Create the columnName if it does not exist
		if (this.hasColumn(tableName, columnName))
			return;
			
		this.addColumn(tableName, columnName, DataType.Int);
		
		String sql = String.format(JdbcDatabase.stringTable[36], tableName, columnName, defaultValue);
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Adds a numeric column with an initial value, unless it already exists.
 *
 * @param tableName Table to modify.
 * @param columnName Column to add.
 * @param defaultValue Initial value of the column.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#addColumn
 */
@Override
public void setDoubleColumn(String tableName, String columnName, double defaultValue) throws java.lang.Exception {
	try {
		// Create the columnName if it does not exist
		if (this.hasColumn(tableName, columnName))
			return;
			
		this.addColumn(tableName, columnName, DataType.Double);
		
		// Format the value
		String value = Double.toString(defaultValue);
		value = value.replace("", "");
		
		String sql = String.format(JdbcDatabase.stringTable[27], tableName, columnName, value);
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Adds a boolean column with an initial value, unless it already exists.
 *
 * @param tableName Table to modify.
 * @param columnName Column to add.
 * @param defaultValue Initial value of the column.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#addColumn
 */
@Override
public void setBoolColumn(String tableName, String columnName, boolean defaultValue) throws java.lang.Exception {
	try {
		// Create the columnName if it does not exist
		if (this.hasColumn(tableName, columnName))
			return;
			
		this.addColumn(tableName, columnName, DataType.Bool);
		
		// Check value to write (true or false) and send query
		String sql = "";
		
		if (defaultValue)
			sql = String.format(JdbcDatabase.stringTable[12], tableName, columnName);
		else
			sql = String.format(JdbcDatabase.stringTable[3], tableName, columnName);
			
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Adds a column of the specified type if missing.
 *
 * @param tableName Table to modify.
 * @param columnName Column to add.
 * @param columnType Type of the new column.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#addColumn
 */
@Override
public void ensureColumn(String tableName, String columnName, DataType columnType) throws java.lang.Exception {
	try {
		// Skip if the column already exists
		if (this.hasColumn(tableName, columnName))
			return;
			
		// Create the column
		this.addColumn(tableName, columnName, columnType);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns whether a column exists (case-insensitive).
 *
 * @param tableName Name of the table to examine.
 * @param columnName Case-insensitive name of column to search for.
 * @return True if the column exists, False if not.
 * @throws Exception If the database access fails.
 */
@Override
public boolean hasColumn(String tableName, String columnName) throws java.lang.Exception {
	try {
		// Search column list for specified name
		ArrayList<String> columnList = this.getColumnNames(tableName);
		
		for (String column : columnList)
			if (column.equalsIgnoreCase(columnName))
				return true;
				
		return false;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Removes a column from a database table.
 *
 * @param tableName Table to modify.
 * @param columnName Column to remove.
 * @throws Exception If the database access fails.
 */
@Override
public void dropColumn(String tableName, String columnName) throws java.lang.Exception {
	try {
		// Skip if the column does not exist
		if (!this.hasColumn(tableName, columnName))
			return;
			
		// Build and execute the statement
		String sql = String.format(JdbcDatabase.stringTable[15], tableName, columnName);
		System.out.println(sql);
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns whether a table exists (case-insensitive).
 *
 * @param tableName  String. Name of the table to search for.
 * @return True if the table exists, False if not.
 * @throws Exception If the database access fails.
 */
@Override
public boolean hasTable(String tableName) throws java.lang.Exception {
	try {
		ArrayList<String> tableList = this.getTableNames();
		
		for (String table : tableList)
			if (table.equalsIgnoreCase(tableName))
				return true;
				
		return false;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns a list of names of the tables in the database.
 *
 * @return Table names.
 * @throws Exception If the database access fails.
 */
@Override
public ArrayList<String> getTableNames() throws java.lang.Exception {
	try {
		ArrayList<String> tableNames = new ArrayList<String>();
		
		// Create meta-data, which describes the database
		DatabaseMetaData metaData = this.connection.getMetaData();
		
		// Extract table names of the selected table type
		String[] types = {JdbcDatabase.stringTable[40]};
		ResultSet set = metaData.getTables(null, null, null, types);
		Table_Abstract table = this.readResultSet(JdbcDatabase.stringTable[0], set);
		
		int nameIndex = table.column_indexOfColumn(JdbcDatabase.stringTable[41]);
		
		// Create list of table names
		for (int ri = 0; ri < table.row_count(); ri++) {
			String name = table.getString(ri, nameIndex);
			
			tableNames.add(name);
			}
			
		set.close();
		
		return tableNames;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns an array list containing the names of columns that exist in both tables (case-insensitive).
 *
 * @param tableOne Name of first table.
 * @param tableTwo Name of second table.
 * @return Sorted list of the shared column names.
 * @throws Exception If the database access fails.
 */
@Override
public ArrayList<String> intersectColumns(String tableOne, String tableTwo) throws java.lang.Exception {
	try {
		// Get the columns names of each table
		ArrayList<String> columns1 = this.getColumnNames(tableOne);
		ArrayList<String> columns2 = this.getColumnNames(tableTwo);
		
		// Compare columns
		ArrayList<String> intersection = new ArrayList<String>();
		for (String column1 : columns1) {
			// Search for the first column in the second table
			boolean isMatch = false;
			
			for (String column2 : columns2)
				isMatch = isMatch || column1.equalsIgnoreCase(column2);
				
			if (isMatch)
				intersection.add(column1);
			}
			
		// Sort the columns in alphabetical order
		Collections.sort(intersection);
		
		return intersection;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Returns an array list containing the names of all of the columns in the table.
 *
 * @param tableName  String. Name of table to examine.
 * @return Sorted column names.
 * @throws Exception If the database access fails.
 */
@Override
public ArrayList<String> getColumnNames(String tableName) throws java.lang.Exception {
	ArrayList<String> columns;
	
	try {
		// Query database to get a sample record
		Statement statement = this.connection.createStatement();
		statement.setMaxRows(10);
		
		String sql = JdbcDatabase.stringTable[23] + tableName;
		ResultSet set = statement.executeQuery(sql);
		
		// Get information about the record
		ResultSetMetaData metaData = set.getMetaData();
		columns = new ArrayList<String>();
		
		// Create a list containing the name of each column
		for (int index = 1; index <= metaData.getColumnCount(); index++) {
			String colName = metaData.getColumnName(index);
			
			columns.add(colName);
			}
			
		set.close();

		Collections.sort(columns);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
		
	if (RefractionContext.isEnabled())
		JdbcDataBridge.setTypeCodes(new int[5]);
		
	return columns;
	}

/**
 * Runs a query and reads its result into a new table.
 *
 * @param table Name of the new table.
 * @param sql SQL query.
 * @param maxRows Maximum number of rows to read, or 0 for no limit.
 * @return Retrieved table contents.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#readResultSet
 */
@Override
public Table_Abstract queryTable(String table, String sql, int maxRows) throws java.lang.Exception {
	try {
		Statement statement = this.connection.createStatement();
		try {
			if (maxRows > 0)
				statement.setMaxRows(maxRows);
			}
		catch (Exception ee) {
			throw ee;
			}
			
		ResultSet set = statement.executeQuery(sql);
		Table_Abstract result = this.readResultSet(table, set);
		set.close();
		
		return result;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Creates a table from a JDBC result set.
 *
 * @param tableName Name of the new table.
 * @param resultSet Streaming SQL query result.
 * @return Table containing the contents of the result set.
 * @throws Exception If the table cannot be created.
 * @see com.BrasaLin.JDBC.JdbcDatabase#queryTable
 * @see com.BrasaLin.JDBC.JdbcDatabase#fillTable
 */
@Override
public Table_Abstract readResultSet(String tableName, ResultSet resultSet) throws java.lang.Exception {
	try {
		// Create the intermediate table
		Table_Abstract table = new Table_Memory();
		
		// Read records from the result set
		this.fillTable(table, tableName, resultSet);
		return table;
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Updates one database column, row by row, from a PECOS table.
 *
 * @param table Table supplying the values.
 * @param updateColumn Column to update.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#addColumn
 * @see com.BrasaLin.JDBC.JdbcDatabase#updateDoubleById
 * @see com.BrasaLin.JDBC.JdbcDatabase#updateIntById
 */
@Override
public void persistRowsByColumn(Table_Abstract table, String updateColumn) throws java.lang.Exception {
	try {
		// Get column information
		String idColumn = table.name() + JdbcDatabase.stringTable[53];
		int colIndex = table.column_indexOfColumn(updateColumn);
		int idColIndex = table.column_indexOfColumn(idColumn);
		DataType colType = table.column_type(colIndex);
		
		//-------- Create column if missing
		if (!this.hasColumn(table.name(), updateColumn))
			this.addColumn(table.name(), updateColumn, colType);
			
		//------- Classify the column's data type
		boolean isBool = (colType == DataType.Bool);
		boolean isInt = (colType == DataType.Int || colType == DataType.Short);
		boolean isDouble = (colType == DataType.Float || colType == DataType.Double);
		
		// Create sql row update query template
		String query = String.format(JdbcDatabase.stringTable[17], table.name(), updateColumn);
		String queryTrue = query + JdbcDatabase.stringTable[38];
		String queryFalse = query + JdbcDatabase.stringTable[7];
		String queryInt = query + JdbcDatabase.stringTable[9];
		String queryNull = query + JdbcDatabase.stringTable[42];
		String queryFloat = query + JdbcDatabase.stringTable[24];
		
		// Loop over rows in the table
		int errors = 0;
		this.connection.setAutoCommit(false);
		
		Statement statement = this.connection.createStatement();
		for (int ri = 0; ri < table.row_count(); ri++) {
			// Create query
			String sql = null;
			
			//------- Create query as appropriate for column type
			// Deal with booleans
			if (isBool) {
				boolean value = table.getBool(ri, colIndex);
				int idValue = table.getInt(ri, idColIndex);
				
				if (value)
					sql = String.format(queryTrue, idColumn, idValue);
				else
					sql = String.format(queryFalse, idColumn, idValue);
				}
				
			// Deal with integers
			if (isInt) {
				int value = table.getInt(ri, colIndex);
				int idValue = table.getInt(ri, idColIndex);
				
				sql = String.format(queryInt, value, idColumn, idValue);
				}
				
			// Deal with doubles
			if (isDouble) {
				double value = table.getDouble(ri, colIndex);
				
				// Infinite and NaN values are counted as errors and not written
				if (Double.isInfinite(value) || Double.isNaN(value)) {
					errors = errors + 1;
					}
				else {
					// Values of 1e12 and above are skipped
					if (Math.abs(value) < 1e12) {
						// What index
						int idValue = table.getInt(ri, idColIndex);
						
						// What value
						String valueStr = Double.toString(value);
						valueStr = valueStr.replace("", "");
						
						sql = String.format(queryFloat, valueStr, idColumn, idValue);
						}
					}
				}
				
			// Execute query
			try {
				if (sql != null)
					statement.executeUpdate(sql);
				}
			catch (Exception ee) {
				errors = errors + 1;
				ee.printStackTrace();
				}
			}
		this.connection.commit();
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Fills a PECOS table using rows from the ResultSet.
 *
 * @param table Table to modify.
 * @param tableName Name of the target table.
 * @param resultSet Streaming SQL query result.
 * @see com.BrasaLin.JDBC.JdbcDatabase#readResultSet
 */
@Override
public void fillTable(Table_Abstract table, String tableName, ResultSet resultSet) {
	try {
		// Assign name
		table.setName(tableName);
		table.row_clear(false);
		
		// Determine the columns contained in the result set
		ResultSetMetaData metaData = resultSet.getMetaData();
		
		// Put columns in the appropriate place for efficient building
		table.moveColumnsToUnusedStorage();
		
		// Retrieve column names used in the result set
		for (int ci = 1; ci <= metaData.getColumnCount(); ci++) {
			String colName = metaData.getColumnName(ci);
			int dataType = metaData.getColumnType(ci);
			
			// Create the column
			DataType pecosType = JdbcDataBridge.toDataType(dataType);
			int colIndex = table.column_append(colName, pecosType);
			
			// Save the column index in our cache
			this.columnIndexes[ci] = colIndex;
			}
			
		// Delete the columns from where they were
		table.deleteColumnsInUnusedStorage();
		
		// Fill values
		while (resultSet.next()) {
			// Allocate space for this row
			int row = table.row_increment();
			
			// Fill each column element (1-based)
			for (int ci = 1; ci <= metaData.getColumnCount(); ci++) {
				// Get the column and column type from the table
				int table_ci = this.columnIndexes[ci];
				
				DataType tableType = table.column_type(table_ci);
				
				if (tableType == DataType.Double)
					table.putDouble(row, table_ci, resultSet.getDouble(ci));
				else if (tableType == DataType.Int)
					table.putInt(row, table_ci, resultSet.getInt(ci));
				else if (tableType == DataType.Float)
					table.putFloat(row, table_ci, resultSet.getFloat(ci));
				else if (tableType == DataType.Bool)
					table.putBool(row, table_ci, resultSet.getBoolean(ci));
				else if (tableType == DataType.Text)
					table.putString(row, table_ci, resultSet.getString(ci));
				else if (tableType == DataType.Long)
					table.putLong(row, table_ci, resultSet.getLong(ci));
				else
					table.putInt(row, table_ci, resultSet.getInt(ci));
				}
			}
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		}
	}

/**
 * Updates a DOUBLE column in a row using row id comparison.
 * Infinite and NaN values are not written.
 *
 * @param tableName Table to modify.
 * @param columnName Column to update.
 * @param id Row id of the row to update.
 * @param value Number to store in the table.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#persistRowsByColumn
 */
@Override
public void updateDoubleById(String tableName, String columnName, int id, double value) throws java.lang.Exception {
	try {
		// Format value
		if (Double.isInfinite(value) || Double.isNaN(value)) {
			System.out.println(JdbcDatabase.stringTable[22]);
			return;
			}

		String valueStr = Double.toString(value);
		valueStr = valueStr.replace("", "");
		
		// Create query
		String sql = String.format(JdbcDatabase.stringTable[2], tableName, columnName, valueStr, tableName, id);
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Updates a INT column in a row using row id comparison.
 *
 * @param tableName Table to modify.
 * @param columnName Column to update.
 * @param id Row id of the row to update.
 * @param value Number to store in the table.
 * @throws Exception If the database access fails.
 * @see com.BrasaLin.JDBC.JdbcDatabase#persistRowsByColumn
 */
@Override
public void updateIntById(String tableName, String columnName, int id, int value) throws java.lang.Exception {
	try {
		// Create query
		String sql = String.format(JdbcDatabase.stringTable[11], tableName, columnName, value, tableName, id);
		this.executeUpdate(sql);
		}
	catch (Exception ee) {
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Executes a SQL statement.
 * Commits afterwards when auto-commit is off.
 *
 * @param sql SQL statement.
 * @return Update count of the statement.
 * @throws Exception If the statement fails.
 */
@Override
public int executeUpdate(String sql) throws java.lang.Exception {
	try {
		// Create statement
		Statement statement = this.connection.createStatement();
		boolean oldSetting = this.autoCommit;
		
		this.connection.setAutoCommit(oldSetting);
		
		// Execute statement, and return the statement's result
		int result = statement.executeUpdate(sql);
		if (!oldSetting)
			this.connection.commit();
		statement.close();
		
		return result;
		}
	catch (Exception ee) {
		System.out.println(JdbcDatabase.stringTable[30] + sql);
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

/**
 * Executes a SQL statement with text parameters.
 * Commits afterwards when auto-commit is off.
 *
 * @param sql SQL statement with placeholders.
 * @param values Text values bound to the placeholders in order.
 * @return Update count of the statement.
 * @throws Exception If the statement fails.
 */
private int executePrepared(String sql, ArrayList<String> values) throws java.lang.Exception {
	try {
		PreparedStatement statement = this.connection.prepareStatement(sql);
		boolean oldSetting = this.autoCommit;
		
		this.connection.setAutoCommit(oldSetting);
		
		for (int vi = 0; vi < values.size(); vi++)
			statement.setString(vi + 1, values.get(vi));
			
		int result = statement.executeUpdate();
		if (!oldSetting)
			this.connection.commit();
		statement.close();
		
		return result;
		}
	catch (Exception ee) {
		System.out.println(JdbcDatabase.stringTable[30] + sql);
		ExceptionMonitor.add(ee);
		throw ee;
		}
	}

}
