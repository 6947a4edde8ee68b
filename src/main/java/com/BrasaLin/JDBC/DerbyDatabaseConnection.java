package com.BrasaLin.JDBC;

import java.sql.DriverManager;

import javax.swing.JOptionPane;

/**
 * Connection to a file-based Apache Derby database.
 */
public class DerbyDatabaseConnection extends DatabaseConnection_Base {
    
    /**
     * Connect to the Apache Derby Database; error and exit if not successful
     * @param databaseName name or path of the database
     * @throws java.lang.Exception generic SQL exception
     */
    public DerbyDatabaseConnection(String databaseName) throws Exception {
        try {
            m_urlPrefix = "jdbc:derby:";
            m_databaseName = databaseName;
            m_connectionURL = m_urlPrefix + databaseName;
            // create=true makes Derby create the database when it does not exist yet.
            m_connectionURL += ";create=true";


            m_conn = DriverManager.getConnection(m_connectionURL);
            // Auto-commit starts off, so any work done before the first executeUpdateStatement
            // call is committed only by closeConnection.
            m_conn.setAutoCommit(false);
            m_bConnectionValid = true;
        } catch (Exception error) {
            error.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    "Is the project already open?",
                    "Failed to connect to HyperSQL database: " + databaseName,
                    JOptionPane.ERROR_MESSAGE);
            // A failed connection ends the whole process, so this constructor never returns an
            // unconnected object.
            System.exit(1);
        }
    }
}
