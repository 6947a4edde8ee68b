package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/*
 * IDatabaseConnection is an interface that provides methods for common database operations.
 * This interface is implemented by DatabaseConnection_Base and 
 * the classes inherited from DatabaseConnection_Base
 */
public interface IDatabaseConnection
{

	///////////////////////////////////////////////////////////////////
	// Accessor Methods
	///////////////////////////////////////////////////////////////////

	/*
	 * connectionOK
	 * returns true if connection is not null and was successfully established.
	 */
	public boolean connectionOK();

	/*
	 * Get the name of the database used to create this connection.
	 */
	public String databaseName();

	/*
	 * Get this Database Connection
	 */
	public Connection connection();

	///////////////////////////////////////////////////////////////////
	// Utilities
	///////////////////////////////////////////////////////////////////

	/*
	 * closeConnection - Closes and releases this Database connection resources.
	 */
	public void closeConnection();

	///////////////////////////////////////////////////////////////////
	// CRUD
	///////////////////////////////////////////////////////////////////

	public int executeUpdateStatement(String sql) throws Exception;

	///////////////////////////////////////////////////////////////////
	// Metadata
	///////////////////////////////////////////////////////////////////
	
	/**
	 * tableExists - Checks whether the given table exists in this database.
	 * 
	 * @param tableName
	 * 		Name of table to check
	 * @return
	 * 		true if the table exists.
	 * @throws Exception
	 */
	public boolean tableExists(String tableName) throws Exception;
	
	/**
	 * getTableNames - Gets the names of tables from this database as string list.
	 * 
	 * @return
	 * 		Table names as string list.
	 * @throws Exception
	 */
	public ArrayList<String> getTableNames() throws Exception;

	/**
	 * listOfColumnNames - Gets names of columns in given table as String list. 
	 * 
	 * @param tableName
	 * 		Name of table to get columns from.
	 * @return
	 * 		String list of column names.
	 * @throws Exception
	 */
	public ArrayList<String> listOfColumnNames(String tableName) throws Exception;

	/**
	 * Overload of listOfColumnNames that also takes a columnName.
	 */
	public ArrayList<String> listOfColumnNames(String tableName, String columnName) throws Exception;
	
	/**
	 * columnExists - Tests whether columnName exists in tableName.
	 * 		Returns true if the column exists
	 * 
	 * 
	 * @param tableName
	 * 		Name of table to check.
	 * @param columnName
	 * 		Name of column to check.
	 * @return
	 * 		true if columnName exists in tableName.
	 * @throws Exception
	 */
	public boolean columnExists(String tableName, String columnName) throws Exception;

	
	/**
	 * getTableMetaData - Gets metadata for all tables in this database
	 * 		as a Table.
	 * 
	 * @return
	 * 		Table containing metadata for all tables in this database.
	 * @throws Exception
	 */
	public Table_Abstract getTableMetaData() throws Exception;

	/**
	 * getColumnMetaData - Gets metadata for all columns in this database
	 * 		as a Table.
	 * 
	 * @return
	 * 		Table containing metadata for all columns in this database.
	 * @throws Exception
	 */
	public Table_Abstract getColumnMetaData() throws Exception;
	
	/*
	 * selectColumnMax - Gets the maximum value of the given column in the given table.
	 */
	public double selectColumnMax(String tableName, String columnName);

	
	///////////////////////////////////////////////////////////////////
	// Create/Manipulate/Drop Tables
	///////////////////////////////////////////////////////////////////

	/**
	 * createDatabaseTable
	 * 
	 * Create a database table that matches the column names and data types of the given table.
	 * 
	 * For this database connection the following is done:
	 * 		
	 * 		TEXT	    => VARCHAR(4096)
	 * 		INT		    => INT DEFAULT -999999
	 * 		FLOAT	    => FLOAT DEFAULT -999999
	 *		BOOLEAN	    => BOOLEAN DEFAULT FALSE
	 *		LONG	    => LONG DEFAULT -999999
	 *		isKey	    => PRIMARY KEY
	 * 
	 * This this table_name must not already exist as a table in this database.
	 * 
	 * @param table_definition
	 * 		A table whose columns define the columns for the database table being created.
	 * @throws Exception
	 */
	public void createDatabaseTable( Table_Abstract table_definition) throws Exception;
	
	/*
	 * dropTable - drops the table given by tableName. If the table does not exist
	 * nothing happens.
	 */
	public void dropTable(String tableName) throws Exception;
	

	// Indexes
	
	/*
	 * createIndex_OneColumn - adds an ascending
	 * index to the given table for the given column.
	 * 
	 * The index is named the same as the given column.
	 * 
	 * If an index already exists with the given name it gets dropped and this index
	 * is then created.
	 */
	public void createIndex_OneColumn(String tableName, String columnName);	

	/*
	 * createIndex_TwoColumn - adds an ascending
	 * two-column index to the given table for the given columns given by pCol1
	 * and pCol2
	 * 
	 * If an index already exists with the given name it is just assumed it
	 * satisfies this request.
	 */
	public void createIndex_TwoColumn(
		String tableName, 
		String indexName,
		String columnName1, 
		String columnName2);	


	// Columns
	
	/*
	 * dropColumn
	 * If the given column is in the given tableName it is dropped
	 * otherwise nothing happens.
	 */
	public void dropColumn(String tableName, String columnName) throws Exception;
		
	/*
	 * addColumn - add the given column to the given table.
	 * tableName - name of existing table to have column added.
	 * columnName  - name of column to add.
	 * dataType - used to determine SQL data type of column to add.
	 * 
	 * The column is not "NOT NULL".
	 * If the column already exists then nothing is done.
	 */
	public void addColumn(String tableName, String columnName, DataType dataType);

	/**
	 * confirmColumn - Confirms that the given columnName exists in tableName.
	 * 		If the column already exists nothing happens. If the column doesn't already
	 * 		exist then it is added to the given table with a zero (0) default value and
	 * 		non-null value.
	 * 
	 * @param tablName
	 * 		Name of table to have column confirmed.
	 * 
	 * @param columnName
	 * 		Name of column to confirm.
	 * 
	 * @param dataType
	 * 		Used to determine whether new column is either Float or Int
	 * 
	 * @throws Exception
	 */
	public void confirmColumn(String tableName, String columnName, DataType dataType) throws Exception;
	
	/**
	 * confirmColumn_Bool - Confirms that the given columnName exists in tableName, and
	 * 		if it doesn't exist it is created with the given defaultValue and is not-NULL.
	 * 
	 * 		If the column already exists nothing is done.
	 * 
	 * @param tablName
	 * 		Name of table to have column confirmed.
	 * 
	 * @param columnName
	 * 		Name of column to confirm.
	 * 
	 * @param defaultValue
	 * 		Used as the default value for the column if it is created.
	 * 
	 * @throws Exception
	 */
	public void confirmColumn_Bool(String tableName, String columnName, boolean defaultValue) throws Exception;
	
	/**
	 * confirmColumn_Double - Confirms that the given columnName exists in tableName, and
	 * 		if it doesn't exist it is created with the given defaultValue and is not-NULL.
	 * 
	 * 		If the column already exists nothing is done.
	 * 
	 * @param tablName
	 * 		Name of table to have column confirmed.
	 * 
	 * @param columnName
	 * 		Name of column to confirm.
	 * 
	 * @param defaultValue
	 * 		Used as the default value for the column if it is created.
	 * 
	 * @throws Exception
	 */ 
	public void confirmColumn_Double(String tableName, String columnName, double defaultValue) throws Exception;

	/**
	 * confirmColumn_Int - Confirms that the given columnName exists in tableName, and
	 * 		if it doesn't exist it is created with the given defaultValue and is not-NULL.
	 * 
	 * 		If the column already exists nothing is done.
	 * 
	 * @param tablName
	 * 		Name of table to have column confirmed.
	 * 
	 * @param columnName
	 * 		Name of column to confirm.
	 * 
	 * @param defaultValue
	 * 		Used as the default value for the column if it is created.
	 * 
	 * @throws Exception
	 */
	public void confirmColumn_Int(String tableName, String columnName, int defaultValue) throws Exception;

	/*
	 * addColumnNotNull - add the given column to the given table and declare it to be "NOT NULL".
	 * tableName - name of existing table to have column added.
	 * columnName  - name of column to add.
	 * dataType - used to determine SQL data type of column to add.
	 * 
	 * If the column already exists then nothing is done.
	 */
	public void addColumnNotNull(String tableName, String columnName, DataType dataType);


	
	
	
	/*
	 * appendTable
	 * Table1 and table2 must have the same table name and column definitions.
	 * 
	 * The rows of this table are copied into the given table.
	 * If the given table is not empty the row or rows of this table are appended to the given table.
	 */	
	public void appendTable(Table_Abstract table, int INSERT_BATCH_SIZE) throws Exception;
	
	/*
	 * extractParameterTree - The given table contains a "PARAMETERS" string column, extract
	 * the string contents into XML and parse into a ParameterTree and returns this ParameterTree.
	 */
	public ParameterTree extractParameterTree(String tableName);
	

	/*
	 * addParameterTree
	 * The given table, contains a column called "PARAMETERS" of type "TEXT".
	 * Converts this ParameterTree into XML, and saves this XML
	 * into the "PARAMETERS" column of the given table. 
	 */
	public void addParameterTree(String tableName, ParameterTree pt);


	
	
	
	
	
	/*
	 * Given a table that already exists in the database, get the contents
	 * of this table in the database into the given Table.
	 * The given Table is first cleared.
	 */
	public void populateTableUsingResultSet(
			Table_Abstract			pTable,
		String			sTableName,
		ResultSet		resultSet);


	
	/*
	 * extractTableDataUsingQuery
	 */
	public Table_Abstract extractTableDataUsingQuery(String tableName, String sql, int maxRows) throws Exception;
	

	
	/**
	 * Builds a table named tableName from an already-open ResultSet.
	 */
	public Table_Abstract extractTableDataUsingResultSet(String tableName, ResultSet resultSet) throws Exception;
	
	
	/**
	 * writeColumnContentsToDatabase - updates the values for one column in an existing table.
	 * @param column
	 * 		Values to save.
	 * @param tableName
	 * 		Name of table to save column to.
	 * @throws Exception
	 */
	public void writeColumnContentsToDatabase(
		Table_Abstract column,
		String tableName) throws Exception;


	
	
	
	
	/**
	 * The shown implementations open connections with auto-commit off, so this update lasts only
	 * if a commit follows.
	 */
	public void updateSingleRow_Double(
			String tableName, 
			String columnName,
			int rowID, 
			double value) throws Exception;
		
	
	/**
	 * Integer counterpart of updateSingleRow_Double, with the same commit requirement.
	 */
	public void updateSingleRow_Int(
			String tableName, 
			String columnName,
			int rowID, 
			int value) throws Exception;

}
