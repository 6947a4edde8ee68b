package com.BrasaLin.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.sql.DriverManager;

/**
 * A connection to an Apache Derby database held entirely in memory
 * (jdbc:derby:memory:dbName).
 */
public class DerbyMemoryConnection extends DatabaseConnection_Base {

    /**
     * Connect to the in-memory Apache Derby Database, creating it if needed
     * 
     * @param databaseName name of the in-memory database
     * @throws java.lang.Exception generic SQL exception
     */
    public DerbyMemoryConnection(String databaseName) throws Exception {
        try {
            m_urlPrefix = "jdbc:derby:memory:";
            m_databaseName = databaseName;
            m_connectionURL = m_urlPrefix + databaseName + ";create=true";
            m_conn = DriverManager.getConnection(m_connectionURL);
            // Auto-commit starts off here too. Unlike the file-based class, a failure is rethrown
            // to the caller instead of exiting.
            m_conn.setAutoCommit(false);
            m_bConnectionValid = true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
}
