/*
 * Opens an HSQLDB connection, in memory or file-backed, with auto-commit off, then raises the file
 * cache settings through the inherited update method; a failed connection shows an error dialog
 * and ends the process.
 */
package com.BrasaLin.JDBC;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

public class HyperDatabaseConnection extends DatabaseConnection_Base 
{
	// in memory
	// prefix = jdbc:hsqldb:mem:
	// File
	// prefix = jdbc:hsqldb:file:
	
	public HyperDatabaseConnection(boolean memory, String databaseName) throws Exception
	{
		try
		{		
			if (memory)
				m_urlPrefix = "jdbc:hsqldb:mem:" ;
			else
				m_urlPrefix = "jdbc:hsqldb:file:" ;
				
			m_databaseName = databaseName;
			
			m_connectionURL = m_urlPrefix + databaseName;
			m_connectionURL += ";create=true";
			System.out.println("HyperDatabaseConnection m_connectionURL = " + m_connectionURL);

			m_conn = DriverManager.getConnection(m_connectionURL);
			m_conn.setAutoCommit(false);
						
			m_bConnectionValid = true;
			
			// Cache settings run only after the connection is marked valid; if they fail, the
			// error is only printed and the connection stays usable.
			try
			{
				executeUpdateStatement("SET FILES CACHE SIZE 500000;");
				executeUpdateStatement("SET FILES CACHE ROWS 500000;");
			}
			catch (Exception exc1) { exc1.printStackTrace(); }
		}
		catch ( Exception error )
		{		error.printStackTrace();
				JOptionPane.showMessageDialog(
					null,
					"Is the project already open?", 
					"Failed to connect to HyperSQL database: " + databaseName,
					JOptionPane.ERROR_MESSAGE);
			System.exit(1); // abort
		}				
	}


}
