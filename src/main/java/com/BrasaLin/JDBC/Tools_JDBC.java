/*
 * Static helpers that pick a database connection class from a driver name, export selected tables
 * to CSV through that connection, and translate between the project's DataType values, JDBC type
 * codes and SQL column definitions. Connection creation reports failures by returning null after
 * recording them in ExceptionMonitor. The two type mappings are not exact inverses: the reverse
 * map also accepts REAL and falls back to Text.
 */
package com.BrasaLin.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.sql.Types;
import java.util.ArrayList;

public class Tools_JDBC {

	
	public static IDatabaseConnection getConnection(
			String databaseDriver,
			boolean inMemory,
			String connectionURL){ 
		
		try { 

			// Driver names match ignoring case; a name matching no branch reaches the final return
			// null. The H2 and HSQLDB constructors end the process on connection failure instead
			// of throwing, so only other failures reach the catch below.
			if ( databaseDriver.equalsIgnoreCase("SQLITE"))
				return new SqliteDatabaseConnection(inMemory, connectionURL); 
			else if ( databaseDriver.equalsIgnoreCase("HSQLDB"))
				return new HyperDatabaseConnection(inMemory, connectionURL); 
			else if ( databaseDriver.equalsIgnoreCase("HSQLDB"))
				return new HyperDatabaseConnection(inMemory, connectionURL); 
			else if ( databaseDriver.equalsIgnoreCase("H2"))
				return new H2DatabaseConnection(inMemory, connectionURL); 
			else if ( databaseDriver.equalsIgnoreCase("Derby"))
			{
				// Derby picks between two separate classes by mode and passes them only the URL.
				if ( inMemory )
					return new DerbyMemoryConnection(connectionURL); 
				else
					return new DerbyDatabaseConnection(connectionURL); 
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
		return null;
	}

	public static IDatabaseConnection getConnection(boolean inMemory, String connectionURL){
		try { 
			// The driver comes from the shared application settings, so callers only give the mode
			// and URL.
			String databaseDriver = SharedApplicationData.singleton().databaseDriver();
			return getConnection(databaseDriver, inMemory, connectionURL);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
					
	/**
	 * 
	 * @param hsqldb_path
	 * 			Path to the database file to convert to .csv files, opened with the project's driver.
	 * 			The SHOT and RECEIVER tables are written as .csv files
	 * 			into the folder given by path_csv.
	 */
	public static void convert_hsqldb_to_csv(String hsqldb_path, String path_csv, boolean overwrite) { 
		
		try { 
			
			IDatabaseConnection conn1 = getConnection(
				false,
				hsqldb_path);
																	
			// Every exported table must have these six columns; otherwise the query fails and the
			// inner catch skips that table.
			String prefix = "SELECT LINENUMBER,POINTNUMBER,POINTINDEX,EASTING,NORTHING,ELEVATION";
					
			ArrayList<String> tables = conn1.getTableNames();
			for ( String s : tables ) { 
				if ( ! ( s.equalsIgnoreCase("SHOT") || s.equalsIgnoreCase("RECEIVER")))
					continue;
				// For example path_csv /out and table shot write /out/SHOT.csv.
				String file = path_csv + "/" + s.toUpperCase() + ".csv";
		
				if ( overwrite == false && Tools_FileSystem.exists_file(file))
					continue;
				
				String sql = prefix; 
				
				// Optional columns are appended only when present, always in this fixed order, so
				// the column sets of the two CSV files can differ.
				if ( conn1.columnExists(s, "SHOTID"))
					sql += ",SHOTID";
		
				if ( conn1.columnExists(s, "RECEIVERID"))
					sql += ",RECEIVERID";
				
				if ( conn1.columnExists(s, "POLARITY"))
					sql += ",POLARITY";
				
				if ( conn1.columnExists(s, "UPHOLETIME"))
					sql += ",UPHOLETIME";

				if ( conn1.columnExists(s, "POINTDEPTH"))
					sql += ",POINTDEPTH";
				
				if ( conn1.columnExists(s, "WATERDEPTH"))
					sql += ",WATERDEPTH";
				
				sql += " FROM " + s;
	
				try { 
					// A failure here is printed and the loop moves on to the next table.
					Table_Abstract tbl = conn1.extractTableDataUsingQuery(s, sql, 1000000000);
					System.out.println("convert_hsqldb_to_csv " + s + "  " + tbl.row_count());
					tbl.exportCSV(file);
				}
				catch(Exception serr) { 
					serr.printStackTrace();
				}
			}
			conn1.closeConnection();
		}
		catch(Exception error){
			ExceptionMonitor.add(error);
		}
	}

	public static String getColumnDefinitionString(
			String colName,
			DataType dataType
			) { 
		
		try { 
		
			// An unrecognized DataType makes this throw; the catch then records it and the method
			// returns the bare INTEGER with no column name. Example: (DEPTH, Short) maps to
			// SMALLINT and gives DEPTH SMALLINT DEFAULT -9999.
			int dbType  = getJdbcTypeFromDataType(dataType);
				
			if ( dbType == Types.BIGINT )
				return colName + " BIGINT DEFAULT -999999 ";
			else if ( dbType == Types.BOOLEAN ) 
				return colName + " BOOLEAN DEFAULT FALSE ";
			else if ( dbType == Types.SMALLINT ) 
				return colName + " SMALLINT DEFAULT -9999 ";
			else if ( dbType == Types.INTEGER ) 
				return colName + " INTEGER DEFAULT -999999 ";				
			else if ( dbType == Types.VARCHAR ) 
				return colName + " VARCHAR(255) DEFAULT '' ";				
			else if ( dbType == Types.DOUBLE ) 
				return colName + " DOUBLE DEFAULT -999999 ";	
			else if ( dbType == Types.FLOAT ) 
				return colName + " FLOAT DEFAULT -999999 ";	
			else // INT
				return colName + " INT DEFAULT -999999";				
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
		return "INTEGER";
	}

	
	/**
	 * Same fragments keyed directly by JDBC type code, without a column name; any code not listed,
	 * such as Types.REAL, gets the INT fragment.
	 */
	public static String getColumnDefinitionString(int dbType) { 
		
		try { 
						
			if ( dbType == Types.BIGINT )
				return " BIGINT DEFAULT -999999 ";
			else if ( dbType == Types.BOOLEAN ) 
				return " BOOLEAN DEFAULT FALSE ";
			else if ( dbType == Types.SMALLINT ) 
				return " SMALLINT DEFAULT -9999 ";
			else if ( dbType == Types.INTEGER ) 
				return " INTEGER DEFAULT -999999 ";				
			else if ( dbType == Types.VARCHAR ) 
				return " VARCHAR(255) DEFAULT '' ";				
			else if ( dbType == Types.DOUBLE ) 
				return " DOUBLE DEFAULT -999999 ";	
			else if ( dbType == Types.FLOAT ) 
				return " FLOAT DEFAULT -999999 ";	
			else // INT
				return " INT DEFAULT -999999";				
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
		return "INTEGER";
	}

	
	/**
	 * Only these seven DataType values map to a code; any other throws.
	 */
	public static int getJdbcTypeFromDataType(DataType dataType)
		throws Exception {

		if (dataType == DataType.Bool ) 
			return Types.BOOLEAN; 
		else if (dataType == DataType.Short) 
			return Types.SMALLINT ; 
		else if (dataType == DataType.Int ) 
			return Types.INTEGER ; 
		else if (dataType == DataType.Long ) 
			return Types.BIGINT ; 
		else if (dataType == DataType.Float ) 
			return Types.FLOAT ; 
		else if (dataType == DataType.Double ) 
			return Types.DOUBLE ; 
		else if (dataType == DataType.Text ) 
			return Types.VARCHAR ; 
		else
			throw new Exception("Unrecognized DataType Type");
	}

	
	/**
	 * Never throws despite the declaration: REAL folds into Float and every unlisted code becomes
	 * Text. The seven codes from getJdbcTypeFromDataType map back to their original DataType.
	 */
	public static DataType getDataTypeFromJdbcType(int jdbcType)
		throws Exception {
	
		if (jdbcType == Types.BIGINT)
			return DataType.Long; 
		else if (jdbcType == Types.BOOLEAN)
			return DataType.Bool;
		else if (jdbcType == Types.DOUBLE )
			return DataType.Double; 
		else if (jdbcType == Types.FLOAT )
			return DataType.Float; 
		else if ( jdbcType == Types.REAL) 
			return DataType.Float; 
		else if (jdbcType == Types.INTEGER )
			return DataType.Int; 
		else if (jdbcType == Types.SMALLINT )
			return DataType.Short; 
		else if (jdbcType == Types.VARCHAR )
			return DataType.Text; 
		else 
			return DataType.Text; 
	}

	
}
