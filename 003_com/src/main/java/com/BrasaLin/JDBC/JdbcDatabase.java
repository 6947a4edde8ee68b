/*
 * Wraps a JDBC Connection behind the DatabaseConnection interface, building SQL text by joining or
 * formatting entries of a static string table with the names and values callers pass in. Most
 * writes go through executeUpdate, which applies the autoCommit field and commits by itself when
 * that field is false. Reads go through queryTable or the connection metadata into readResultSet,
 * which fills a new Table_Memory through fillTable. fillTable and insertRows both reuse the
 * columnIndexes array as a column map, so calls on one instance share that state. Many loops
 * consult a value from JdbcUtils.getFlag or flagCode that can end them early; listTables advances
 * that value when a RefractionContext is current, and failures are recorded with ExceptionMonitor
 * before a method either rethrows or returns a fallback.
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

public class JdbcDatabase implements DatabaseConnection{
	protected String name;
	protected String host;
	protected String databaseName;
	protected Connection connection;
	/**
	 * Read by executeUpdate, which passes it to setAutoCommit before every statement and commits
	 * explicitly when it is false.
	 */
	protected boolean autoCommit = false;
	protected StringBuilder buffer = new StringBuilder();
	/**
	 * Cleared by close only after the commit and close both succeed; no shown method sets it to
	 * true.
	 */
	protected boolean open = false;
	protected String pending = "";
	/**
	 * Shared column map: fillTable stores at index n (starting at 1) the table column for result
	 * column n, and insertRows stores the positions of the columns it will insert; only insertRows
	 * grows it.
	 */
	protected int[] columnIndexes = new int[300];
	/**
	 * Filled once by the static initializer; every SQL fragment and console message in the class
	 * is looked up here by position.
	 */
	private static final String[] strings;

	@Override
 	public Connection getConnection(){
		return connection;
	}
	
	@Override
	public void close() {
		try {
			// Pending work is committed before closing when auto-commit is off; if commit or close
			// throws, the error is recorded and open keeps its value.
			if(!connection.getAutoCommit()) {
				
				connection.commit();
			}
			connection.close();
			System.out.println(strings[55] + databaseName);
			System.out.println(strings[50] + connection.isClosed());
			open = false;
		}
		catch(Exception e) {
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
	public void modifyRecord(String table, String key) {
		try {
			// The key is spliced in twice, before and after the table name; failures are recorded
			// but not rethrown, so callers get no signal.
			String sql = strings[7] + key + strings[19] + table + strings[14] + key + "";
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void updateWhere(String tableName, String valueName, String columnName, String text) {
		try {
			// Arguments are spliced into the statement as given, in the order valueName,
			// tableName, columnName, text; errors are only recorded.
			String sql = strings[41] + valueName + strings[13] + tableName + strings[33] + columnName + strings[4] + text + "";
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void addColumn(String tableName, String columnName, DataType type) {
		try {
			// JdbcUtils.appendSqlType produces the column definition from the name and the
			// DataType, placed between two string-table fragments.
			String sql = strings[34] + tableName + strings[44]+ JdbcUtils.appendSqlType(columnName, type) + strings[52];
			executeUpdate(sql);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}		
	}
	@Override
	public double queryDouble(String tableName, String columnIndex) {
		try {
			String sql = strings[22] + columnIndex + strings[25] +tableName;
			// Only cell (0,0) is read, so the 100-row limit just bounds what the driver returns.
			Table_Abstract table = queryTable(strings[30], sql, 100);
			try {
				// The same -999999 comes back for an empty result and for any failure, so callers
				// cannot tell the two apart by value.
				if(table.row_count() < 1 || table.column_count() < 1) {
					return -999999.;
				}
			}
			catch(Exception error) {
				throw error;
			}

			return table.getDouble(0, 0);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return -999999.;
		}
	}
	@Override
	public Table_Abstract readColumns() throws Exception{
		try{
			DatabaseMetaData meta = connection.getMetaData();
			// No filter is passed, so the table holds whatever the driver returns for an
			// unfiltered column lookup; the set is closed once its rows are copied into memory.
			ResultSet set = meta.getColumns(null, null, null, null);
			Table_Abstract table = readResultSet(strings[18], set);
			set.close();
			return table;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public Table_Abstract readTables() throws Exception{
		try{
			DatabaseMetaData meta = connection.getMetaData();
			// Same pattern as readColumns, for the unfiltered table list.
			ResultSet set = meta.getTables(null, null, null, null);
			Table_Abstract table = readResultSet(strings[9], set);
			set.close();
			return table;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public ParameterTree readParameters(String tableName) {
		// The flag is read once and decides below whether any pair is stored.
		int flag = JdbcUtils.getFlag();
		try {
			String sql = strings[15] + tableName ;
			Table_Abstract table = queryTable(tableName, sql, 1000);
			ParameterTree parameters = new ParameterTree();
			// Key and value columns are located by string-table names; these differ from the
			// column names saveParameters writes.
			int c0A = table.column_indexOfColumn(strings[43]);
			int c1A = table.column_indexOfColumn(strings[56]);
			for(int row = 0; row < table.row_count(); ++row) {
				String key = table.getString(row, c0A);
				String value = table.getString(row, c1A);
				try {
					// With flag 0 the method returns on the first row before storing anything, so
					// the tree comes back empty; pairs are stored only while the flag is nonzero.
					if(flag == 0)
					return parameters;
					parameters.string_put(key, value);
				}
				catch(Exception error) {
					throw error;
				}
			}
			return parameters;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			// Any failure, including a missing table, yields a new empty tree rather than an
			// exception.
			return new ParameterTree();
		}
	}
	@Override
	public void saveParameters(String tableName, ParameterTree parameters) {
		int flag = JdbcUtils.getFlag();
		try {
			// The old table is dropped first; if the drop throws, the catch below records it and
			// nothing is rebuilt.
			dropTable(tableName);
			ArrayList<String> keys = parameters.string_keyList();
			Table_Abstract table = new Table_Memory();
			table.setName(tableName);
			int c0 = table.column_append(strings[27], DataType.Text);
			int c1 = table.column_append(strings[3], DataType.Text);
			for(String key : keys) {
				int row = 0;
				try {
					row = table.row_increment();
					table.putString(row, c0, key);
					table.putString(row, c1, parameters.string_get(key));
					// With flag 0 the method returns after filling the first row, before the table
					// is created or rows inserted; an empty key list still creates the table and
					// inserts nothing.
					if(flag == 0) return;
				}
				catch(Exception error) {
					throw error;
				}
				
			}
			createTable(table);
			// The first column's index is passed as the start row for insertion.
			insertRows(table, c0);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void insertRows(Table_Abstract table, int startRow) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			long start = System.currentTimeMillis();
			// A one-row query of the target gives its live column set; only columns present there
			// are inserted.
			Table_Abstract dummy = queryTable(table.name(), strings[15] + table.name(), 1);
			int validColumns = 0;
			try {
				// Grows the map to ten more than the column count when it can't hold every column,
				// e.g. 300 slots and 300 columns become 310.
				if(columnIndexes.length <= table.column_count()) {
					columnIndexes = new int[10 + table.column_count()];
				}
			}
			catch(Exception error) {
				throw error;
			}
			for(int col = 0; col < table.column_count(); ++col) {
				String name = table.column_name(col);
				try {
					
					boolean use = dummy.column_exists(name);
					// A nonzero flag breaks before the first column is recorded, leaving
					// validColumns at 0 so the method returns without inserting or printing the
					// timing.
					if(flag != 0)
					break;
					if(use) {
						// Columns whose names start with this string-table prefix are left out
						// even when the target has them.
						if(!name.startsWith(strings[2])) {
							
							columnIndexes[validColumns] = col;
							++validColumns;
						}
					}
				}
				catch(Exception error) {
					throw error;
				}
			}
			if(validColumns < 1) {
				return;
			}
			int maxRow = startRow + 2000;
			
			// Each pass covers rows r through maxRow inclusive, at most 2001 rows, and the next
			// starts at maxRow+1; e.g. 4500 rows from row 0 give batches 0-2000, 2001-4001 and
			// 4002-4499.
			for(int r = startRow; r < table.row_count(); r = maxRow+1) {
				maxRow = r + 2000;
				if(maxRow >= table.row_count()) maxRow = table.row_count()-1;
				StringBuilder buffer = new StringBuilder();
				// Each batch becomes one statement: a header around the table name, the chosen
				// column names joined by the string-table separator, then one value group per row.
				buffer.append(strings[36] + table.name() + strings[35]);
				for(int col = 0; col < validColumns; ++col) {
					int c = columnIndexes[col];
					try {
						if(col >= 1) buffer.append(strings[12]);
					}
					catch(Exception error) {
						throw error;
					}
					buffer.append(table.column_name(c));
					if(flag != 0)
					break;
				}
				buffer.append(strings[28]);
				buffer.append(strings[0]);
				// Row groups use the same separator as columns; each opens with one string-table
				// fragment and closes with another.
				for(int i = r; i <= maxRow; ++i) {
					try {
						if(i >= r + 1) buffer.append(strings[12]);
					}
					catch(Exception error) {
						throw error;
					}
					buffer.append(strings[21]); 
					for(int col = 0; col < validColumns; ++col) {
						int c = columnIndexes[col];
						try {
							if(col >= 1) buffer.append(strings[12]);					
						}
						catch(Exception error) {
							throw error;
						}
						String text;
						try {
							if(table.column_type(c) == DataType.Text) {
								buffer.append(""); 
							}
						}
						catch(Exception e) {
							throw e;
						}
						// Every cell, whatever its type, is read as text through getString with an
						// extra argument of 6 and appended as returned.
						text = table.getString(i, c, 6);
						if(text != null) text = text.replace("", ""); 
								try {
								
								buffer.append(text);
								if(table.column_type(c) == DataType.Text) {
									buffer.append(""); 
								}

							}
						catch(Exception error) {
							throw error;
						}

					} 
					buffer.append(strings[37]);
					if(flag != 0)
					break;
				} 
				
				// executeUpdate commits per call when autoCommit is false, so batches already sent
				// stay in place if a later batch fails.
				executeUpdate(buffer.toString());
				// The batch text is released and a collection requested before the next batch is
				// built.
				buffer = null;
				System.gc();
				if(flag != 0)
				break;
			}
			long end = System.currentTimeMillis();
			System.out.println(strings[57] + Long.toString(end-start));
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}

	}
	@Override
	public void ensureColumn(String tableName, String columnName, DataType type) {
		int flag = JdbcUtils.flagCode();

		try {
			// Names come from listColumns and are compared case-insensitively.
			ArrayList<String> list = listColumns(tableName);
			boolean exists = false;
			for(String item : list) {
				try {
					if(item.equalsIgnoreCase(columnName)) {
						exists = true;
					}
					
					// With a nonzero flag the loop breaks before the exists check, so the column
					// is added even when the first name matched; with flag 0 it returns as soon as
					// a name matches.
					if(flag != 0)
					break;
					if(exists) {
						return;
					}

				}
				catch(Exception error) {
					throw error;
				}
			}
			int sqlType = JdbcUtils.toSqlType(type);   
			String sqlTypeName = JdbcUtils.sqlTypeName(sqlType);
			// The SQL type name comes from the DataType via its JDBC type code and is appended
			// straight after the column name.
			String sql = strings[8] + tableName + strings[31] + columnName + sqlTypeName;
			executeUpdate(sql);
			// Listeners are notified only when the column was actually added.
			Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	@Override
	public void createTable(Table_Abstract table) throws Exception{
		int flag = JdbcUtils.getFlag();
		try {
			long t0 = System.currentTimeMillis();
			String tableName = table.name();
			// An empty name or an existing table returns without a statement and without the
			// timing message.
			if(tableName.length() < 1) return;
			if(tableExists(tableName)) return;
			StringBuilder buffer = new StringBuilder();
			buffer.append(strings[53]);
			buffer.append(tableName);
			buffer.append(strings[14]);
			int cols = 0;
			// When the table has this derived key column it is written first with its own suffix
			// and counted, so later columns get a leading separator.
			String primaryKey = tableName + strings[32];
			try {
				
			if(table.column_exists(primaryKey)) {
				buffer.append(primaryKey + strings[10]);
				++cols;
			}
			}
			catch(Exception error) {
				throw error;
			}
			for(int col = 0; col < table.column_count(); ++col) {
				String name = table.column_name(col);
				DataType type = table.column_type(col);
				try {
					boolean isKey = name.equalsIgnoreCase(primaryKey);
					// With flag 0 the loop breaks at the first column, so only the key column, if
					// present, reaches the statement.
					if(flag == 0)
					break;
					try {
						// the key column and foreign key columns are skipped
						if(isKey || name.startsWith(strings[45])) {
						
						} else  {
							// A separator goes before every emitted column after the first one,
							// counted by cols.
							if(cols >= 1) buffer.append(strings[12]);
							int sqlType = JdbcUtils.toSqlType(type);
							String sqlName = JdbcUtils.sqlTypeName(sqlType);
							buffer.append(name);
							buffer.append(sqlName);
							++cols;
	
						}
					}
					catch(Exception error) {
						throw error;
					}
				}
				catch(Exception error) {
					throw error;
				}
			}
			buffer.append("");
			String sql = buffer.toString();
			// The statement runs even when no columns were emitted.
			executeUpdate(sql);
			long t1 = System.currentTimeMillis();
			System.out.println(strings[6] + Long.toString(t1-t0));
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void dropTable(String tableName) throws Exception{
		try {
			// Errors are recorded and rethrown; saveParameters catches them.
			String sql = strings[42] + tableName;
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}

	}
	@Override
	public void setIntField(String tableName, String fieldName, int value) throws Exception{
		try {
			// Returns without writing when the column already exists, so the value is set only on
			// the call that creates the column.
			if(hasColumn(tableName, fieldName)) return;
			ensureColumn(tableName, fieldName, DataType.Int);
			// Format arguments are table name, field name, value in that order; ensureColumn
			// swallows its own errors, so this update still runs after a failed add.
			String sql = String.format(strings[24], tableName, fieldName, value);
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void setDoubleField(String tableName, String fieldName, double value) throws Exception{
		try {
			if(hasColumn(tableName, fieldName)) return;
			ensureColumn(tableName, fieldName, DataType.Double);
			// Double.toString gives forms such as 1.0E10 for large values, and that text goes into
			// the statement.
			String doubleText = Double.toString(value);
			doubleText = doubleText.replace("", "");
			// Same order as setIntField, with the value passed as text.
			String sql = String.format(strings[5], tableName, fieldName, doubleText);
			executeUpdate(sql);
			
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void setBoolField(String tableName, String fieldName, boolean value) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			if(hasColumn(tableName, fieldName)) return;
			ensureColumn(tableName, fieldName, DataType.Bool);
			String sql = "";
			if(value) {
				// True picks one template and false another; with a nonzero flag the true case is
				// overwritten by the false template, so the false statement runs either way.
				sql = String.format(strings[16], tableName, fieldName);
				if(flag != 0)
				sql = String.format(strings[23], tableName, fieldName);
			}
			else {
				sql = String.format(strings[23], tableName, fieldName);
			}
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void addColumnIfMissing(String tableName, String columnName, DataType type) throws Exception{
		try {
			// ensureColumn repeats this check, so a missing column is looked up twice.
			if(hasColumn(tableName, columnName)) {
				return;
			}
			ensureColumn(tableName, columnName, type);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public boolean hasColumn(String tableName, String columnName) throws Exception{
		int flag = JdbcUtils.getFlag();
		try {
			ArrayList<String> list = listColumns(tableName);
			for(String name : list) {
				try {
					boolean has = name.equalsIgnoreCase(columnName);
					// With flag 0 the first listed name alone decides, because its comparison is
					// returned at once; an empty list gives false.
					if(flag == 0)
					return has;
					if(has)
					return true;
				}
				catch(Exception error) {
					throw error;
				}
			}
			return false;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void dropColumn(String tableName, String columnName) throws Exception{
		try {
			if((hasColumn(tableName, columnName) == false)) {
				return;
			}
			// The statement is printed before it runs; it is skipped entirely when hasColumn finds
			// no such column.
			String sql = String.format(strings[17], tableName, columnName);
			System.out.println(sql);
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public boolean tableExists(String tableName) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			ArrayList<String> tables = listTables();
			for(String name : tables) {
				try {
					boolean exists = name.equalsIgnoreCase(tableName);
					// With a nonzero flag the first table's comparison is returned directly; with
					// flag 0 all tables are scanned for a case-insensitive match.
					if(flag != 0)
					return exists;
					if(exists)
					return true;
				}
				catch(Exception error) {
					throw error;
				}
				if(flag != 0)
				break;
			}
			return false;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public ArrayList<String> listTables() throws Exception{
		int flag = JdbcUtils.flagCode();
		ArrayList<String> tables;
		try {
			tables = new ArrayList<String>();
			DatabaseMetaData metaData = connection.getMetaData();
			// The metadata request is limited to one table type taken from the string table.
			ResultSet tableSet = metaData.getTables(null, null, null, new String[] {strings[49]});
			Table_Abstract table = readResultSet(strings[9], tableSet);
			String name = strings[11];
			// The name column is located by a string-table name within the metadata result.
			int nameIndex = table.column_indexOfColumn(name);
			for(int r = 0; r < table.row_count(); ++r) {
				String tableName = table.getString(r, nameIndex);
				try {
					tables.add(tableName);
					// A nonzero flag keeps only the first table name.
					if(flag != 0)
					break;
				}
				catch(Exception error) {
					throw error;
				}
			}
			tableSet.close();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
		// After a successful listing, when a RefractionContext is current the flag is incremented
		// and stored back through JdbcUtils.setFlag.
		if((RefractionContext.getCurrent()) != null) {
			flag++;
			JdbcUtils.setFlag(flag);
		}
		return tables;
		
	}
	@Override
	public ArrayList<String> commonColumns(String table0, String table1) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			ArrayList<String> columns0 = listColumns(table0);
			ArrayList<String> columns1 = listColumns(table1);
			ArrayList<String> common = new ArrayList<String>();
			for(String name0 : columns0) {
				boolean found = false;
				// A nonzero flag returns the second table's full column list unfiltered.
				if(flag != 0)
				return columns1;
				for(String name1 : columns1) {
					try {
						// found stays true once any name in table1 matches, case-insensitively.
						found = found || name0.equalsIgnoreCase(name1);
						if(flag != 0)
						break;
					}
					catch(Exception error) {
						throw error;
					}
				}
				try {
					// Matches keep table0's spelling, and the result is sorted.
					if(found)
					common.add(name0);
				}
				catch(Exception error) {
					throw error;
				}
				if(flag != 0)
				break;
			}
			Collections.sort(common);
			return common;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public ArrayList<String> listColumns(String tableName) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			Statement statement = connection.createStatement();
			// Only the result metadata is used, so at most ten rows are fetched.
			statement.setMaxRows(10);
			ResultSet resultSet = statement.executeQuery(strings[46] + tableName);     
			ResultSetMetaData metaData = resultSet.getMetaData();
			ArrayList<String> names = new ArrayList<String>();
			for(int col = 1; col <= metaData.getColumnCount(); ++col) {
				String name = metaData.getColumnName(col);
				try {
					names.add(name);
					// A nonzero flag returns after the first column, unsorted and with the result
					// set still open.
					if(flag != 0)
					return names;
				}
				catch(Exception error) {
					throw error;
				}
			}
			resultSet.close();
			// Sorting makes the order alphabetical rather than table order.
			Collections.sort(names);
			return names;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public Table_Abstract queryTable(String tableName, String query, int maxrows) throws Exception{
		try {
			Statement statement = connection.createStatement();
			try {
				// A limit of 0 or less leaves the driver's default row limit; tableName only names
				// the result table, not the query.
				if(maxrows > 0) {
					statement.setMaxRows(maxrows);
				}
			}
			catch(Exception error) {
				throw error;
			}
			ResultSet resultSet = statement.executeQuery(query);     
			Table_Abstract table = readResultSet(tableName, resultSet);
			resultSet.close();
			return table;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public Table_Abstract readResultSet(String tableName, ResultSet rs) throws Exception{
		try {
			Table_Abstract table = new Table_Memory();
			// fillTable records its own failures without rethrowing, so a partly filled table can
			// be returned here.
			fillTable(table, tableName, rs);
			return table;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void updateRows(Table_Abstract table, String columnName) throws Exception{
		int flag = JdbcUtils.flagCode();
		try {
			String tableName = table.name();
			// The key column name is derived from the table name plus a string-table suffix.
			String primarykeyName = tableName + strings[20];
			int columnIndex = table.column_indexOfColumn(columnName);
			int primaryIndex = table.column_indexOfColumn(primarykeyName);
			DataType type = table.column_type(columnIndex);
			try {
				// The column is added to the database when missing, using the in-memory column's
				// type.
				if(!hasColumn(table.name(), columnName)) {
					ensureColumn(table.name(), columnName, type);
				}
			}
			catch(Exception error) {
				throw error;
			}
			boolean isBool;

			try {
				isBool = (type == DataType.Bool);
			}
			catch(Exception error) {
				throw error;
			}
			// Short counts with Int, and Float with Double; any other type builds no statement.
			boolean isInt = (type == DataType.Int || type == DataType.Short);
			boolean isFloat = (type == DataType.Float || type == DataType.Double);
			

			// Each template is built once from table and column names plus a per-type suffix; the
			// suffix is a format filled per row with value (except for bools), key name and id.
			String updateBoolFmtTrue = String.format(strings[29], tableName, columnName) + strings[48]; 
			String updateBoolFmtFalse = String.format(strings[29], tableName, columnName) + strings[26]; 
			String updateIntFmt = String.format(strings[29], tableName, columnName) + strings[47]; 
			String updateFloatFmt = String.format(strings[29], tableName, columnName) + strings[38]; 
			String updateDoubleFmt = String.format(strings[29], tableName, columnName) + strings[40];
			int numErrors = 0;
			// Auto-commit is turned off so all rows go in one transaction committed at the end;
			// executeUpdate resets the mode from the field on its next call.
			connection.setAutoCommit(false);
			Statement st = connection.createStatement();
			for(int r = 0; r < table.row_count(); ++r) 
			{ 
				String sql = null;
				try {
					// A nonzero flag returns before the first row, with nothing executed or
					// committed.
					if(flag != 0)
					return;
					if(isBool) {
						boolean value = table.getBool(r, columnIndex);
						int id = table.getInt(r, primaryIndex);

						if(value) {
							sql = String.format(updateBoolFmtTrue, primarykeyName, id);
						}
						else {
							sql = String.format(updateBoolFmtFalse, primarykeyName, id);
						}
					}
				
					if(isInt) 	{
						int value = table.getInt(r, columnIndex);
						int id = table.getInt(r, primaryIndex); 
						sql = String.format(updateIntFmt, value, primarykeyName, id);
					}


					// NaN and infinite values count as errors; magnitudes of 1e12 or more are
					// skipped uncounted, e.g. 5e12 leaves sql null and nothing runs.
					if(isFloat) 	{
						final double value = table.getDouble(r, columnIndex);
						boolean invalid;
						try {
							invalid = Double.isInfinite(value) || Double.isNaN(value);
						}
						catch(Exception error) {
							throw error;
						}
						if(invalid) {
							numErrors++; 
						}
						else if(Math.abs(value) < 1e12) {
							int id = table.getInt(r, primaryIndex);
							String text = Double.toString(value);
							text = text.replace("", "");
							sql = String.format(updateDoubleFmt, text, primarykeyName, id);
							if(flag != 0) {
								RefractionContext.process(new RefractionContext[5]);
								numErrors++;
							}
						}
					}
					try {
						if(sql != null) {
							// A failing row statement is counted and printed, the loop continues,
							// and the rows that succeeded are still committed.
							st.executeUpdate(sql);
						}
					}
					catch(Exception e) {
						numErrors++;
						e.printStackTrace();
					}
					if(flag != 0)
					break;
				}
				catch(Exception error) {
					throw error;
				}
			} 
			connection.commit();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void fillTable(Table_Abstract table, String name, ResultSet rs) {
		int flag = JdbcUtils.flagCode();
		try {
			table.setName(name);
			// Rows are cleared and existing columns set aside, then the result's columns are
			// appended and whatever is still set aside is deleted.
			table.row_clear(false);
			ResultSetMetaData md = rs.getMetaData();
			table.moveColumnsToUnusedStorage();
			for(int col = 1; col <= md.getColumnCount(); ++col) {
				String columnName = md.getColumnName(col);
				int type = md.getColumnType(col);
				
				// Each SQL type code is mapped to a DataType, which decides the reader used for
				// every cell of that column.
				DataType tableType = JdbcUtils.fromSqlType(type);
				int tableColumn = table.column_append(columnName, tableType);
				try {
					// Stores the table column for result column col, which starts at 1.
					columnIndexes[col] = tableColumn;
					if(flag != 0)
					break;
				}
				catch(Exception error) {
					throw error;
				}
			}
			table.deleteColumnsInUnusedStorage();
			rows:
			while(rs.next()) 
			{ 
				// The row is added before the flag check, so a nonzero flag leaves one empty row
				// and stops.
				int r = table.row_increment(); 
				if(flag != 0)
				break;
				for(int col = 1; col <= md.getColumnCount(); ++col) {
					int tableColumn = columnIndexes[col];
					
					DataType tableType = table.column_type(tableColumn);
					if(flag != 0)
					continue rows;
					try {
						// With flag 0 each matching type stores its value and moves to the next
						// column; types with no branch fall through to the int read.
						if(tableType == DataType.Text) {
							
							table.putString(r, tableColumn, rs.getString(col));
							if(flag == 0)
							continue;
						}
						if(tableType == DataType.Bool) {
							
							table.putBool(r, tableColumn, rs.getBoolean(col));
							if(flag == 0)
							continue;
						}
						if(tableType == DataType.Float) {
							
							table.putFloat(r, tableColumn, rs.getFloat(col));
							if(flag == 0)
							continue;
						}
						if(tableType == DataType.Int) {
							
							table.putInt(r, tableColumn, rs.getInt(col));

							if(flag == 0)
							continue;
						}

						if(tableType == DataType.Long) {
							table.putLong(r, tableColumn, rs.getLong(col)); 
							if(flag == 0)
							continue;
						}
						if(tableType == DataType.Double) {
							table.putDouble(r, tableColumn, rs.getDouble(col)); 
							if(flag == 0)
							continue;
						}
						// any other type is read as an int
						table.putInt(r, tableColumn, rs.getInt(col));
					}
					catch(Exception error) {
						throw error;
					}
					if(flag != 0)
					break;
				}
				if(flag != 0)
				break;
			}
		}
		catch(Exception e) {
			// Errors are recorded, not rethrown, so the caller keeps whatever rows were filled.
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void setCellDouble(String table, String column, int primarykey, double value) throws Exception{
		try {
			// NaN or infinite values print a message and return without touching the database.
			if(Double.isInfinite(value) || Double.isNaN(value)) {
				System.out.println(strings[51]);
				return;
			}
			String valueText = Double.toString(value);
			valueText = valueText.replace("", "");
			// Format arguments are table, column, value text, table again, key; the table name
			// appears twice in the statement.
			String sql = String.format(strings[39], table, column, valueText, table, primarykey);
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public void setCellInt(String table, String column, int primarykey, int value) throws Exception{
		try {
			// Same argument order as setCellDouble, with the int value in place of the text.
			String sql = String.format(strings[1], table, column, value, table, primarykey);
			executeUpdate(sql);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	@Override
	public int executeUpdate(String sql) throws Exception{
		try {
			Statement statement = connection.createStatement();
			boolean auto = autoCommit;
			// The mode is reapplied on every call, undoing any change left by updateRows.
			connection.setAutoCommit(auto);
			int result = statement.executeUpdate(sql);
			try {
				// With autoCommit false each call commits itself, so every statement is its own
				// transaction.
				if(!auto) {
					connection.commit();
				}
			}
			catch(Exception error) {
				throw error;
			}
			statement.close();
			return result;
		}
		catch(Exception error) {
			// The failing SQL is printed before the error is recorded and rethrown.
			System.out.println(strings[54] + sql);
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	// Decodes the class's string table from two length-prefixed segments.
	static {
		String[] decoded = new String[58];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunk = 8;
		int pos = -1;
		int key = 65;
		boolean lastPart = false;
		while(true) {
			++pos;
			char[] chars = data.substring(pos, pos + chunk).toCharArray();
			for(int k = 0; k < chars.length; ++k) {
				int mask;
				switch(k % 7) {
				case 0:
					mask = 25;
					break;
				case 1:
					mask = 83;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 69;
					break;
				case 5:
					mask = 55;
					break;
				default:
					mask = 106;
					break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunk;
			if(pos < length) {
				// After each chunk, the next character gives the length of the following chunk.
				chunk = data.charAt(pos);
				continue;
			}
			if(lastPart)
			break;
			// The second segment restarts with its own chunk length and key; lastPart makes the
			// loop end after it.
			data = "";
			length = data.length();
			chunk = 5;
			pos = -1;
			key = 21;
			lastPart = true;
		}
		// The table is published only after both segments are processed.
		strings = decoded;
	}
}
