/*
 * Opens a SQLite connection with auto-commit off from the jdbc:sqlite: prefix plus the given name;
 * errors are only printed, so the constructor returns without setting the valid flag.
 */
package com.BrasaLin.JDBC;

import java.sql.DriverManager;

public class SqliteDatabaseConnection extends DatabaseConnection_Base
{
	public SqliteDatabaseConnection(boolean memory, String databaseName) throws Exception
	{
		try
		{
			m_urlPrefix = "jdbc:sqlite:";
				
			m_databaseName = databaseName;

			m_connectionURL = m_urlPrefix + databaseName;
			System.out.println("SqliteDatabaseConnection m_connectionURL = " + m_connectionURL);
			m_conn = DriverManager.getConnection(m_connectionURL);
			m_conn.setAutoCommit(false);
		
			m_bConnectionValid = true;
		}
		catch ( Exception error )
		{	error.printStackTrace();		
		}
	}
}
