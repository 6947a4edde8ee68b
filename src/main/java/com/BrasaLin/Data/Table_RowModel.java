/*
 * Shows one row of a Table_Abstract transposed: each model row is a table column, with the
 * column's name in the first column and the selected row's value in the second. The view is
 * read-only, and changing the selected row fires a structure change so that the JTable rebuilds.
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class Table_RowModel extends AbstractTableModel {
	
	 protected Table_Abstract m_table;
	 protected int m_selectedRow = 0;
	 
	 public Table_RowModel(Table_Abstract table) {
		 try {
			 m_table = table;
		 } catch (Exception error) { 
			 ExceptionMonitor.add(error);
		 }
	 }
	 
	 public int selectedRow() {
		 return m_selectedRow;
	 }
	 
	 public void setSelectedRow(int selectedRow) {
		 try {
			 m_selectedRow = selectedRow;
			 this.fireTableStructureChanged();
		 } catch (Exception error) { 
			 ExceptionMonitor.add(error);
		 }
	 }
	 		
	@Override
	public void setValueAt(Object obj, int row, int col) {
		
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	@Override
	public String getColumnName(int column) {
		try {
			if (column == 0) return "Column";
			else if (column == 1) return "Value";
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		// Any column other than 0 or 1 falls through to this.
		return "Error";
	}

	@Override
	public int getRowCount() {
		if (m_table == null) return 0;
		return m_table.column_count();
	}	
	
	@Override
	public int getColumnCount() {
		if (m_table == null) return 0;
		return 2;
	}
		
	@Override
	public Object getValueAt(int row, int column) {
		try {
			if (m_table == null) return "Error";
			// Out-of-range indices return a message shown in the cell instead of throwing.
			if ((m_selectedRow < 0) || (m_selectedRow >= m_table.row_count())) return "Bad selected row number";
			if ((row < 0) || (row >= m_table.column_count())) return "Bad row number";
			
			if (column == 0) {
				return m_table.column_name(row);
				
			} else {
				// The model row picks the table column, while the table row is always the selected
				// one.
				return m_table.getString(m_selectedRow, row, 5);
			}
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return "Error";
	}
}
