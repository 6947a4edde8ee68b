/*
 * Exposes a Table_Abstract as a Swing table model and sends each edit through the
 * RefractionStaticsProject singleton before changing the local table. Rows are identified by the
 * column named after the table plus "ID". Without that column, or in a ShotID or ReceiverID
 * column, no cell is editable.
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import javax.swing.table.AbstractTableModel;

public class Table_SimpleModel extends AbstractTableModel {

	protected Table_Abstract m_table;
	protected String m_colNameID;
	protected int m_colIndexID = -9999;
	
	public Table_SimpleModel(Table_Abstract table) {
		try {
			m_table = table;
			// For a table named Shot this is ShotID; when the column is absent, the index stays
			// -9999.
			m_colNameID = table.name() + "ID";
			m_colIndexID = -9999;
			if (table.column_exists(m_colNameID)) m_colIndexID = table.column_indexOfColumn(m_colNameID);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean columnLocked(String colName) {
		try {
			boolean locked = ((colName.equalsIgnoreCase("ShotID")) || (colName.equalsIgnoreCase("ReceiverID")));
			return locked;
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		// A null name throws and is reported, so it counts as locked.
		return true;
	}
	
	@Override
	public void setValueAt(Object obj, int row, int col) {
		try {
			if (obj == null) return;
			if (!(obj instanceof String)) return;
			String s = (String)obj;
			if (m_colIndexID < 0) return;
			// The project update is keyed by the row's ID value, not by its row number.
			int id = m_table.getInt(row, m_colIndexID);
			String colName = m_table.column_name(col);
			boolean locked = columnLocked(colName);
			if (locked) return;
			
			// These names take an integer parsed with Integer.parseInt; any other column takes a
			// double.
			boolean isInt = colName.equalsIgnoreCase("LineNumber")
					|| colName.equalsIgnoreCase("PointNumber")
					|| colName.equalsIgnoreCase("PointIndex")
					|| colName.equalsIgnoreCase("FFID")
					|| colName.equalsIgnoreCase("LineNumber");
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			if (isInt) {
				int val = Integer.parseInt(s);
				// The local cell changes only if the project accepts the value; a parse failure
				// throws before either one is touched.
				if (project.setTableValue_Int(m_table.name(), id, colName, val)) m_table.putInt(row, col, val);
			} else {
				double val = Double.parseDouble(s);
				if (project.setTableValue(m_table.name(), id, colName, val)) m_table.putDouble(row, col, val);
			}
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}	
	
	@Override
	public boolean isCellEditable(int row, int col) {
		try {
			String colName = m_table.column_name(col);			
			boolean locked = columnLocked(colName);
			// Editing needs both an unlocked column and an ID column.
			return !locked && (m_colIndexID >= 0);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return false;
	}
	
	@Override
	public String getColumnName(int column) {
		try {			
			return m_table.column_name(column);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return "Error";
	}	

	@Override
	public int getRowCount() {
		if (m_table == null) return 0;
		return m_table.row_count();
	}	

	@Override   
	public int getColumnCount() { 
		if (m_table == null) return 0; 
		return m_table.column_count(); 
	} 	 
		
	@Override
	public Object getValueAt(int row, int column) {
		try {
			return m_table.getString(row, column, 5);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return "Error";
	}
}
