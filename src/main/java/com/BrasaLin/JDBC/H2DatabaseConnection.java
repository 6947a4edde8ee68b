/*
 * Opens an H2 connection, in memory or file-backed, and stores its prefix, name, URL and
 * connection in inherited fields; any failure prints the stack trace, shows an error dialog and
 * ends the process.
 */
package com.BrasaLin.JDBC;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

public class H2DatabaseConnection extends DatabaseConnection_Base 
{
	// in memory
	// prefix = jdbc:h2:mem:
	// File
	// prefix = jdbc:h2:file:
	
	public H2DatabaseConnection(boolean memory, String databaseName) throws Exception
	{
		try
		{		
			if (memory)
				m_urlPrefix = "jdbc:h2:mem:" ;
			else
				m_urlPrefix = "jdbc:h2:file:" ;
				
			m_databaseName = databaseName;
			
			m_connectionURL = m_urlPrefix + databaseName;
			// For example memory=true and name proj give jdbc:h2:mem:proj;create=true.
			m_connectionURL += ";create=true";

			m_conn = DriverManager.getConnection(m_connectionURL);
			m_conn.setAutoCommit(false);
						
			m_bConnectionValid = true;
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
