/*
 * Shows a modal dialog that overwrites one value column of an imported table with values from the
 * nearest shot or receiver. The user chooses the table's easting, northing and value columns, plus
 * a source column from the shot and receiver tables. Column lists are filled at construction and
 * again by each showDialog. "Import" runs doStuff and closes the dialog only if it succeeds;
 * "Close" simply disposes it.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class SpatialModImportedDataDialog
extends JDialog
implements GenericObjectListener.Listener, ActionListener
{
	protected String m_tableName;
	protected RefractionStaticsProject m_project;
	
	protected JButton m_btnCancel    = new JButton("Close");
	protected JButton m_btnInterpolate   = new JButton("Import");
	
	protected ComboStringListWrapper    m_geomColumnValCombo       = new ComboStringListWrapper();
	protected ComboStringListWrapper    m_importColumnCombo        = new ComboStringListWrapper();
	protected ComboStringListWrapper    m_importColumnXCombo       = new ComboStringListWrapper();
	protected ComboStringListWrapper    m_importColumnYCombo       = new ComboStringListWrapper();

	public SpatialModImportedDataDialog(String tableName)
	{
		try
		{
			m_tableName = tableName;
			// The project singleton provides the version name, the import database, and the shot
			// and receiver tables.
			m_project = RefractionStaticsProject.singleton();
			getContentPane().setLayout (new BorderLayout());
			
			LinearLayoutWidget main = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget grid = main.createGridLayoutWidget (3, "Select the columns", 0);
			int row = 0;
			grid.addSimple(row++, new JLabel("Easting column"),    m_importColumnXCombo);
			grid.addSimple(row++, new JLabel("Northing column"),    m_importColumnYCombo);
			grid.addSimple(row++, new JLabel("Value column"),    m_importColumnCombo);
			
			LinearLayoutWidget sub = main.createLinearLayoutWidget
					(LinearLayoutWidget.Direction.Vertical, 3, "Select column from shot/receiver tables", 0);
			sub.addComponent(m_geomColumnValCombo, 0);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget (LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addStretch(10);
			bottom.addComponent(m_btnInterpolate, 0);
			bottom.addComponent(m_btnCancel, 0);
			bottom.addStretch(10);
			
			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);
			
			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
			
			  setModalityType (Dialog.ModalityType.APPLICATION_MODAL);
			  setDefaultCloseOperation (WindowConstants.HIDE_ON_CLOSE);
			  // pack() sizes the dialog to its contents before the width is widened by 200 pixels
			  // below.
			  pack();
			  
			  reloadColumns();
			  
			  setSize (getSize().width + 200, getSize().height);
			  
			  setTitle ("Overwrite using imported data");
			  setLocationRelativeTo(null);
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}


	
	public void showDialog()
	{
		try
		{
			// Refreshing here picks up columns added to the tables since the dialog was built.
			try {reloadColumns();} catch (Exception e) {}
			setVisible(true);
			requestFocus();
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}	
	


	protected void reloadColumns()
	{
		try 
		{
			String versionName = m_project.versionName();
			
			// These names fill the source-column combo that doStuff looks up in both the shot and
			// receiver tables.
			ArrayList<String> shtrec = m_project.getVersionColumnNames (versionName, true);
			m_geomColumnValCombo.setStringArray(shtrec);
			
			ArrayList<String> list = m_project.importDatabase().listOfColumnNames(m_tableName);
			m_importColumnCombo.setStringArray(list);
			m_importColumnXCombo.setStringArray(list);
			m_importColumnYCombo.setStringArray(list);
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	
	protected IDatabaseConnection database()
	{
		// Any failure is reported to ExceptionMonitor and null is returned.
		try {return RefractionStaticsProject.singleton().geometryDatabase();}
		catch (Exception ex) {ExceptionMonitor.add(ex); return null;} 
	}
	
	
	/**
	 * No generic object events are handled.
	 */
	@Override public void handleGenericObjectListener(Object sender, Object data) {}
	
	
	protected boolean doStuff()
	{
		try
		{
			String fromCol = m_geomColumnValCombo.getSelectedString();
			String toCol   = m_importColumnCombo .getSelectedString();
			String xCol    = m_importColumnXCombo.getSelectedString();
			String yCol    = m_importColumnYCombo.getSelectedString();
			
			// Example: table Wells with columns E, N and Depth gives "SELECT E, N, Depth, WellsID
			// FROM Wells".
			String sql = String.format ("SELECT %s, %s, %s, %s FROM %s", 
					xCol, yCol, toCol, m_tableName + "ID", m_tableName);

			Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(m_tableName, sql, Pecos.MaxQueryRowCount);
			// Column indexes are looked up by name in the extracted table, not taken from the
			// query order.
			int indexImportX = importTable.column_indexOfColumn(xCol);
			int indexImportY = importTable.column_indexOfColumn(yCol);
			int indexImportV = importTable.column_indexOfColumn(toCol);
			
			Table_Abstract shotTable  = m_project.shotTable();
			int indexShotX = shotTable.column_indexOfColumn("Easting");
			int indexShotY = shotTable.column_indexOfColumn("Northing");
			int indexShotV = shotTable.column_indexOfColumn(fromCol);
			int indexShotK = shotTable.column_indexOfColumn("Killed");
			
			Table_Abstract recTable  = m_project.receiverTable();
			int indexRecX = recTable.column_indexOfColumn("Easting");
			int indexRecY = recTable.column_indexOfColumn("Northing");
			int indexRecV = recTable.column_indexOfColumn(fromCol);
			int indexRecK = recTable.column_indexOfColumn("Killed");
			
			
			// each imported row takes the value of the nearest shot or receiver
			for (int n=0; n<importTable.row_count(); ++n)
			{
				// minDist holds a squared distance, so no square root is needed to compare. If
				// both the shot and receiver tables are empty, the row is written as 0.
				double nearest = 0;
				double minDist = 1e+50;
				
				double x = importTable.getDouble(n, indexImportX);
				double y = importTable.getDouble(n, indexImportY);
				
				// Shots are searched before receivers, and only a strictly smaller distance
				// replaces the current best, so a tie keeps the shot or the earlier row. For
				// example, an imported point at (0,0) with a shot at (3,4) (squared distance 25)
				// and a receiver at (1,1) (squared distance 2) takes the receiver's value.
				for (int m=0; m<shotTable.row_count(); ++m)
				{
					double dx = x - shotTable.getDouble(m, indexShotX);
					double dy = y - shotTable.getDouble(m, indexShotY);
					double dsq = dx*dx + dy*dy;
					if (dsq < minDist)
					{
						minDist = dsq;
						nearest = shotTable.getDouble(m, indexShotV);
					}
				}
				for (int m=0; m<recTable.row_count(); ++m)
				{
					double dx = x - recTable.getDouble(m, indexRecX);
					double dy = y - recTable.getDouble(m, indexRecY);
					double dsq = dx*dx + dy*dy;
					if (dsq < minDist)
					{
						minDist = dsq;
						nearest = recTable.getDouble(m, indexRecV);
					}
				}
				// This changes only the in-memory table; the next step writes it back.
				importTable.putDouble(n, indexImportV, nearest);				
			}
			
			// Only the chosen value column is written back to the import database.
			m_project.importDatabase().writeColumnContentsToDatabase(importTable, toCol);
			
			return true;
		}
		catch (Exception error) {ExceptionMonitor.add(error); return false;}
	}
	
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnInterpolate)
			{
				// On failure the dialog stays open so the user can change the selection and try
				// again.
				if (doStuff() == false) return;
				dispose();
				return;
			}
			if (e.getSource() != m_btnCancel) return;
			dispose();
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
}
