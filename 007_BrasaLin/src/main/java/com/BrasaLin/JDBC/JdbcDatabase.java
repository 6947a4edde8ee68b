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

public class JdbcDatabase implements Database {

  protected String url, user, label;
  protected Connection connection;
  protected boolean autoCommit = false;
  protected StringBuilder sqlBuffer = new StringBuilder();
  protected boolean open = false;
  protected String prefix = "";
  protected int[] columnIndexes = new int[300];
  private static final String[] STRINGS;

  // Decodes the string table from two encoded blocks of length-prefixed chunks
  static {
    String[] decoded = new String[61];
    int count = 0;
    String encoded = "";
    int length = encoded.length();
    char chunkLength = '\u000e';
    int pos = -1;
    int key = 35;
    boolean lastBlock = false;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 7) {
          case 0:
            mask = 55;
            break;
          case 1:
            mask = 123;
            break;
          case 2:
            mask = 13;
            break;
          case 3:
            mask = 49;
            break;
          case 4:
            mask = 68;
            break;
          case 5:
            mask = 112;
            break;
          default:
            mask = 115;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < length) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (lastBlock) {
        break;
      }
      // Continue with the second block
      encoded = "";
      length = encoded.length();
      chunkLength = '\u0003';
      pos = -1;
      key = 88;
      lastBlock = true;
    }
    STRINGS = decoded;
  }

  public JdbcDatabase() {

  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  @Override
  public void close() {
    try {
      if (connection.getAutoCommit() == false) {
        connection.commit();
      }
      connection.close();
      System.out.println(STRINGS[41] + label);
      System.out.println(STRINGS[24] + connection.isClosed());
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
  public void createIndex(String tableName, String columnName) {
    try {
      String sql = STRINGS[60] + columnName + STRINGS[21] + tableName
          + STRINGS[37] + columnName + "";
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void addForeignKey(String targetTable, String columnName,
      String referencedTable, String referencedColumn) {
    try {
      String sql = STRINGS[40] + columnName + STRINGS[30] + targetTable
          + STRINGS[37] + referencedTable + STRINGS[33] + referencedColumn
          + "";
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void addColumnSql(String table, String column, DataType dataType) {
    try {
      String sql = STRINGS[4] + table + STRINGS[35]
          + JdbcTools.appendSqlType(column, dataType) + STRINGS[29];
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public double queryDouble(String table, String column) {
    try {
      String sql = STRINGS[27] + column + STRINGS[25] + table;
      Table_Abstract t = queryTable(STRINGS[54], sql, 100);
      if (t.row_count() < 1 || t.column_count() < 1) {
        return -999999.0;
      }
      return t.getDouble(0, 0);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return -999999.0;
    }
  }

  @Override
  public Table_Abstract getColumns() throws Exception {
    try {
      DatabaseMetaData dmd = connection.getMetaData();
      ResultSet rs = dmd.getColumns(null, null, null, null);
      Table_Abstract t = readTable(STRINGS[53], rs);
      rs.close();
      return t;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public Table_Abstract getTables() throws Exception {
    try {
      DatabaseMetaData dmd = connection.getMetaData();
      ResultSet rs = dmd.getTables(null, null, null, null);
      Table_Abstract t = readTable(STRINGS[44], rs);
      rs.close();

      return t;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ParameterTree loadParameterTree(String tableName) {
    try {

      String sql = STRINGS[0] + tableName;
      Table_Abstract t = queryTable(tableName, sql, 1000);
      ParameterTree tree = new ParameterTree();

      int colKey = t.column_indexOfColumn(STRINGS[34]);
      int colData = t.column_indexOfColumn(STRINGS[57]);
      for (int row = 0; row < t.row_count(); row++) {
        String key = t.getString(row, colKey);
        String data = t.getString(row, colData);
        tree.string_put(key, data);
      }
      return tree;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      return new ParameterTree();
    }
  }

  @Override
  public void saveParameterTree(String tableName, ParameterTree tree) {
    try {
      // Delete existing parameters
      dropTable(tableName);

      // Store parameters in table
      ArrayList<String> keys = tree.string_keyList();
      Table_Abstract t = new Table_Memory();
      t.setName(tableName);
      int colKey = t.column_append(STRINGS[12], DataType.Text);
      int colData = t.column_append(STRINGS[51], DataType.Text);
      for (String key : keys) {
        int row = t.row_increment();
        t.putString(row, colKey, key);
        t.putString(row, colData, tree.string_get(key));
      }
      // Save table to database
      createTable(t);
      insertRows(t, colKey);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void insertRows(Table_Abstract t, int idColumn) throws Exception {
    try {
      long tBeg = System.currentTimeMillis();

      String sql = STRINGS[2] + t.name();
      Table_Abstract tBlank = queryTable(t.name(), sql, 1);

      // Find which columns of table t have corresponding columns in the
      // database, excluding the columns with the skipped name prefix
      int numSyncedColumns = 0;
      if (columnIndexes.length <= t.column_count()) {
        columnIndexes = new int[10 + t.column_count()];
      }
      for (int col = 0; col < t.column_count(); col++) {
        String column = t.column_name(col);
        boolean doCopy = tBlank.column_exists(column);
        if (doCopy == true) {
          if (column.startsWith(STRINGS[11]) == false) {
            columnIndexes[numSyncedColumns] = col;
            numSyncedColumns++;
          }
        }
      }
      if (numSyncedColumns < 1) {
        return;
      }

      // Bundle inserts together
      int tRow = idColumn;
      while (tRow < t.row_count()) {
        int endRow = tRow + 2000;
        if (endRow >= t.row_count()) {
          endRow = t.row_count() - 1;
        }
        StringBuilder builder = new StringBuilder();
        ArrayList<String> textValues = new ArrayList<String>();
        builder.append(STRINGS[22] + t.name() + STRINGS[59]);
        for (int c = 0; c < numSyncedColumns; c++) {
          int col = columnIndexes[c];
          if (c >= 1) {
            builder.append(STRINGS[45]);
          }
          builder.append(t.column_name(col));
        }
        builder.append(STRINGS[58]);
        builder.append(STRINGS[49]);
        for (int rowReplicate = tRow; rowReplicate <= endRow; rowReplicate++) {
          if (rowReplicate >= tRow + 1) {
            builder.append(STRINGS[33]);
          }
          builder.append(STRINGS[1]);
          for (int c = 0; c < numSyncedColumns; c++) {
            int col = columnIndexes[c];
            if (c >= 1) {
              builder.append(STRINGS[33]);
            }
            String value = t.getString(rowReplicate, col, 6);
            if (t.column_type(col) == DataType.Text) {
              builder.append("?");
              textValues.add(value);
            } else {
              if (value != null) {
                value = value.replace("", "");
              }
              builder.append(value);
            }
          }
          builder.append(STRINGS[20]);
        }
        executeUpdate(builder.toString(), textValues);
        builder = null;
        System.gc();
        tRow = endRow + 1;
      }

      // Print performance evaluation
      long tEnd = System.currentTimeMillis();
      System.out.println(STRINGS[48] + Long.toString(tEnd - tBeg));
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void addColumnIfMissing(String tableName, String columnName,
      DataType dataType) {
    try {
      // Check if column already exists
      ArrayList<String> existingColumns = getColumnNames(tableName);
      for (String existingColumn : existingColumns) {
        if (existingColumn.equalsIgnoreCase(columnName)) {
          return;
        }
      }

      // Add column
      int sqlType = JdbcTools.sqlTypeOf(dataType);
      String sql = STRINGS[55] + tableName + STRINGS[38] + columnName
          + JdbcTools.sqlTypeName(sqlType);
      System.out.println(STRINGS[47] + sql);
      executeUpdate(sql);
      System.out.println(STRINGS[39]);
      Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
      System.out.println(STRINGS[13]);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void createTable(Table_Abstract t) throws Exception {
    try {
      long tBeg = System.currentTimeMillis();

      String name = t.name();
      if (name.length() < 1) {
        return;
      }
      if (tableExists(name) == true) {
        return;
      }

      // Build the statement from the table's columns
      StringBuilder cmd = new StringBuilder();
      cmd.append(STRINGS[16]);
      cmd.append(name);
      cmd.append(STRINGS[17]);
      int col_count = 0;
      // ID column
      String idName = name + STRINGS[50];
      if (t.column_exists(idName) == true) {
        cmd.append(idName + STRINGS[3]);
        col_count++;
      }
      for (int col = 0; col < t.column_count(); col++) {
        // Determine column name and type
        String columnName = t.column_name(col);
        DataType dataType = t.column_type(col);
        boolean isIdColumn = columnName.equalsIgnoreCase(idName);
        if (isIdColumn == false) {
          if (columnName.startsWith(STRINGS[18]) == false) {
            if (col_count >= 1) {
              cmd.append(STRINGS[33]);
            }
            // Append the column with its SQL type
            int sqlType = JdbcTools.sqlTypeOf(dataType);
            cmd.append(columnName);
            cmd.append(JdbcTools.sqlTypeName(sqlType));
            col_count++;
          }
        }
      }
      cmd.append("");
      executeUpdate(cmd.toString());

      // Print evaluation
      long tEnd = System.currentTimeMillis();
      System.out.println(STRINGS[56] + Long.toString(tEnd - tBeg));

    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void dropTable(String tableName) throws Exception {
    try {
      executeUpdate(STRINGS[19] + tableName);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void setIntValue(String table, String column, int value)
      throws Exception {
    try {
      // If column already exists, don't run the update command
      boolean alreadyExists = columnExists(table, column);
      if (alreadyExists == true) {
        return;
      }

      // Add the column
      addColumnIfMissing(table, column, DataType.Int);
      String sql = String.format(STRINGS[43], table, column, value);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void setDoubleValue(String table, String column, double value)
      throws Exception {
    try {
      // If column already exists, don't run the update command
      boolean alreadyExists = columnExists(table, column);
      if (alreadyExists == true) {
        return;
      }

      // Add the column
      addColumnIfMissing(table, column, DataType.Double);
      String sVal = Double.toString(value);
      sVal = sVal.replace("", "");
      String sql = String.format(STRINGS[52], table, column, sVal);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void setBoolValue(String table, String column, boolean value)
      throws Exception {
    try {
      // If column already exists, don't run the update command
      boolean alreadyExists = columnExists(table, column);
      if (alreadyExists == true) {
        return;
      }

      // Add the column
      addColumnIfMissing(table, column, DataType.Bool);
      String sql = "";
      if (value == true) {
        sql = String.format(STRINGS[46], table, column);
      } else {
        sql = String.format(STRINGS[42], table, column);
      }
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void ensureColumn(String table, String column, DataType dataType)
      throws Exception {
    try {
      // If column already exists, don't run the update command
      boolean alreadyExists = columnExists(table, column);
      if (alreadyExists == true) {
        return;
      }

      // Add the column
      addColumnIfMissing(table, column, dataType);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public boolean columnExists(String table, String column) throws Exception {
    try {
      ArrayList<String> columns = getColumnNames(table);
      for (String existingColumn : columns) {
        if (existingColumn.equalsIgnoreCase(column) == true) {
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
  public void dropColumn(String table, String column) throws Exception {
    try {
      // Check if column already exists
      boolean columnExists = columnExists(table, column);
      if (columnExists == false) {
        return;
      }

      // Drop the column
      String sql = String.format(STRINGS[26], table, column);
      System.out.println(sql);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public boolean tableExists(String tableName) throws Exception {
    try {
      ArrayList<String> tables = getTableNames();
      for (String existingTable : tables) {
        if (existingTable.equalsIgnoreCase(tableName) == true) {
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
    try {
      ArrayList<String> returnList = new ArrayList<String>();

      DatabaseMetaData dmd = connection.getMetaData();
      String types[] = new String[1];
      types[0] = STRINGS[15];
      ResultSet rs = dmd.getTables(null, null, null, types);
      Table_Abstract t = readTable(STRINGS[44], rs);

      // append names individually and store in returnList
      int index = t.column_indexOfColumn(STRINGS[10]);
      for (int row = 0; row < t.row_count(); row++) {
        String tableName = t.getString(row, index);
        returnList.add(tableName);
      }
      rs.close();
      return returnList;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ArrayList<String> commonColumns(String table1, String table2)
      throws Exception {
    try {
      ArrayList<String> list1 = getColumnNames(table1);
      ArrayList<String> list2 = getColumnNames(table2);
      ArrayList<String> returnList = new ArrayList<String>();
      for (String col1 : list1) {
        boolean matchingColumn = false;
        for (String col2 : list2) {
          matchingColumn = matchingColumn || col1.equalsIgnoreCase(col2);
        }
        if (matchingColumn == true) {
          returnList.add(col1);
        }
      }
      Collections.sort(returnList);
      return returnList;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public ArrayList<String> getColumnNames(String tableName) throws Exception {
    try {
      Statement s = connection.createStatement();
      s.setMaxRows(10);
      String sSql = STRINGS[0] + tableName;
      ResultSet rs = s.executeQuery(sSql);
      ResultSetMetaData md = rs.getMetaData();

      ArrayList<String> columnNameArrayList = new ArrayList<String>();

      for (int i = 1; i <= md.getColumnCount(); i++) {
        String columnName = md.getColumnName(i);
        columnNameArrayList.add(columnName);
      }

      rs.close();
      Collections.sort(columnNameArrayList);
      return columnNameArrayList;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

	@Override
	public Table_Abstract queryTable(String tableName, String select, int maxRows) throws Exception {
		try {
			Statement s = connection.createStatement();
			try {
				if (maxRows > 0) s.setMaxRows(maxRows);
			} catch (Exception e) {
				throw e;
			}
			ResultSet rs = s.executeQuery(select);
			Table_Abstract t = readTable(tableName, rs);
			rs.close();
			return t;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	@Override
	public Table_Abstract readTable(String name, ResultSet rs) throws Exception {
		try {
			Table_Abstract t = new com.SoldeBex.Data.Table_Memory();
			fillTable(t, name, rs);
			return t;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}



	@Override
	public void updateTable(Table_Abstract t, String updateColumnName) throws Exception {
		try {
			String tableName = t.name();
			String idColumnName = tableName + STRINGS[7];
			int column_update = t.column_indexOfColumn(updateColumnName);
			int column_id = t.column_indexOfColumn(idColumnName);
			DataType dataType = t.column_type(column_update);
			/* Ensure that the update column exists in the database table */
			try {
				if (columnExists(t.name(), updateColumnName) == false) {
					addColumnIfMissing(t.name(), updateColumnName, dataType);
				}
			} catch (Exception e) { throw e; }
			boolean isBoolean, isInteger, isFloatingPoint;
			try {
				isBoolean = (dataType == DataType.Bool);
			} catch (Exception e) { throw e; }
			try {
				isInteger = ((dataType == DataType.Int) || (dataType == DataType.Short));
			} catch (Exception e) { throw e; }
			try {
				isFloatingPoint = ((dataType == DataType.Float) || (dataType == DataType.Double));
			} catch (Exception e) { throw e; }
			String cmdFormat = String.format(STRINGS[14], tableName, updateColumnName);
			String cmdUpdateBoolTrue = cmdFormat + STRINGS[31];
			String cmdUpdateBoolFalse = cmdFormat + STRINGS[6];
			String cmdUpdateInt = cmdFormat + STRINGS[36];
			String cmdUpdateFloat = cmdFormat + STRINGS[28];
			String cmdUpdateDouble = cmdFormat + STRINGS[5];
			String cmd;
			int count_error = 0;
			connection.setAutoCommit(false);
			Statement s = connection.createStatement();
			for (int row_index = 0; row_index < t.row_count(); row_index++) {
				cmd = null;
				try {
					if (isBoolean == true) {
						boolean b = t.getBool(row_index, column_update);
						int ID = t.getInt(row_index, column_id);
						if (b == true) cmd = String.format(cmdUpdateBoolTrue, idColumnName, ID);
						else cmd = String.format(cmdUpdateBoolFalse, idColumnName, ID);
					}
				} catch (Exception e) { throw e; }
				try {
					if (isInteger == true) {
						int value = t.getInt(row_index, column_update);
						int ID = t.getInt(row_index, column_id);
						cmd = String.format(cmdUpdateInt, value, idColumnName, ID);
					}
				} catch (Exception e) { throw e; }
				try {
					if (isFloatingPoint == true) {
						double value = t.getDouble(row_index, column_update);
						/* Ignore infinite and NAN values */
						boolean infinite = Double.isInfinite(value);
						boolean NaN = Double.isNaN(value);
						boolean ignore = (infinite || NaN);
						if (ignore == false) {
							boolean notTooBig = (Math.abs(value) < 1E12);
							if (notTooBig == true) {
								int ID = t.getInt(row_index, column_id);
								String sValue = Double.toString(value);
								sValue = sValue.replace("", "");
								cmd = String.format(cmdUpdateDouble, sValue, idColumnName, ID);
							}
						} else {
							count_error++;
						}
					}
				} catch (Exception e) { throw e; }
				try {
					if (cmd != null) {
						s.executeUpdate(cmd);
					}
				} catch (Exception e) {
					count_error++;
					e.printStackTrace();
				}
			}
			connection.commit();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}

  @Override
  public void fillTable(Table_Abstract t, String name, ResultSet rs) {
    try {
      t.setName(name);
      t.row_clear(false);
      ResultSetMetaData md = rs.getMetaData();

      // Column Definitions
      int columnIndex;
      t.moveColumnsToUnusedStorage();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // Obtain Column Type
        String columnName = md.getColumnName(i);
        int sqlType = md.getColumnType(i);
        DataType dataType = JdbcTools.toDataType(sqlType);

        // Add Column
        columnIndex = t.column_append(columnName, dataType);
        columnIndexes[i] = columnIndex;
      }
      t.deleteColumnsInUnusedStorage();

      // Fill Data
      while (rs.next()) {
        // Create Row
        int row_index = t.row_increment();
        for (int col_in_db = 1; col_in_db <= md.getColumnCount(); col_in_db++) {
          // Mapping column_in_db and t's number
          int col_in_t = columnIndexes[col_in_db];
          DataType dataType = t.column_type(col_in_t);

          // Set Column Values
          if (dataType == DataType.Double) {
            t.putDouble(row_index, col_in_t, rs.getDouble(col_in_db));
          } else if ((dataType == DataType.Int)) {
            t.putInt(row_index, col_in_t, rs.getInt(col_in_db));
          } else if ((dataType == DataType.Float)) {
            t.putFloat(row_index, col_in_t, rs.getFloat(col_in_db));
          } else if ((dataType == DataType.Bool)) {
            t.putBool(row_index, col_in_t, rs.getBoolean(col_in_db));
          } else if (dataType == DataType.Text) {
            t.putString(row_index, col_in_t, rs.getString(col_in_db));
          } else if (dataType == DataType.Long) {
            t.putLong(row_index, col_in_t, rs.getLong(col_in_db));
          } else {
            t.putInt(row_index, col_in_t, rs.getInt(col_in_db));
          }
        }
      }

    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void updateDouble(String table, String column, int id, double value)
      throws Exception {
    try {
      if (Double.isInfinite(value) == true || Double.isNaN(value) == true) {
        System.out.println(STRINGS[23]);
        return;
      }
      String sValue = Double.toString(value);
      sValue = sValue.replace("", "");
      String sql = String.format(STRINGS[32], table, column, sValue,
          table, id);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public void updateInt(String table, String column, int id, int value)
      throws Exception {
    try {
      String sql = String.format(STRINGS[8], table, column, value, table,
          id);
      executeUpdate(sql);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  @Override
  public int executeUpdate(String sql) throws Exception {
    try {
      Statement s = connection.createStatement();
      boolean prevCommitSetting = autoCommit;
      connection.setAutoCommit(prevCommitSetting);
      int rowsEffected = s.executeUpdate(sql);
      if (prevCommitSetting == false) {
        connection.commit();
      }
      s.close();
      return rowsEffected;
    } catch (Exception e) {
      System.out.println(STRINGS[9] + sql);
      ExceptionMonitor.add(e);
      throw e;
    }
  }

  private int executeUpdate(String sql, ArrayList<String> values)
      throws Exception {
    try {
      PreparedStatement s = connection.prepareStatement(sql);
      for (int i = 0; i < values.size(); i++) {
        s.setString(i + 1, values.get(i));
      }
      boolean prevCommitSetting = autoCommit;
      connection.setAutoCommit(prevCommitSetting);
      int rowsEffected = s.executeUpdate();
      if (prevCommitSetting == false) {
        connection.commit();
      }
      s.close();
      return rowsEffected;
    } catch (Exception e) {
      System.out.println(STRINGS[9] + sql);
      ExceptionMonitor.add(e);
      throw e;
    }
  }

}
