/*
 * Exposes a Table_Abstract as a Swing table model whose cells are read-only until marked editable,
 * and supplies bold, combo-box renderers and a combo-box editor for columns a caller picks. Edits
 * from JTable arrive in setValueAt and are written into the table as strings. Reads go through
 * getString with a fixed argument of 5, and any failure shows as "Error".
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class Table_CustomModel extends AbstractTableModel {
	
	protected Table_Abstract m_table;
	protected boolean[][] m_editable;
	
	public Table_CustomModel(Table_Abstract table) {
		try {
			m_table = table;
			// The editable grid is sized once here from the table's row and column counts, so
			// every setter and isCellEditable index must stay within those sizes even if the table
			// later grows.
			m_editable = new boolean[m_table.row_count()][m_table.column_count()];
			for (int r = 0; r < m_table.row_count(); r++) {
				Arrays.fill(m_editable[r], false);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
		
	public void setRowEditable(int row, boolean editable) {
		for (int c = 0; c < m_table.column_count(); c++) m_editable[row][c] = editable;
	}
	
	public void setColumnEditable(int column, boolean editable) {
		for (int r = 0; r < m_table.row_count(); r++) m_editable[r][column] = editable;
	}
	
	public void setCellEditable(int row, int column, boolean editable) {
		m_editable[row][column] = editable;
	}
	
	public ComboCellEditor getComboCellEditor(List list) {
		return new ComboCellEditor(list);
	} 
	
	public ComboCellRenderer getComboCellRenderer() {
		return new ComboCellRenderer();
	}
	
	public BoldCellRenderer getBoldCellRenderer() {
		return new BoldCellRenderer();
	}
	
	public class BoldCellRenderer extends DefaultTableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass sets the value and colours and returns this renderer, so making its
			// font bold and returning this yields the same component.
			Component cellComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			cellComponent.setFont(cellComponent.getFont().deriveFont(Font.BOLD));
			return this;
		} 
	} 
	
	public class ComboCellRenderer extends DefaultTableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			// Only String values set the label text; the superclass's value and colour handling is
			// not called here.
			if (value instanceof String selectedTable) {
				setText(selectedTable);
			}
			return this;
		} 
	} 

	public class ComboCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener { 
		
		protected String m_selectedTable;
		protected List<String> m_tableList;
		
		/**
		 * Items are taken from this list each time an editor component is built.
		 */
		public ComboCellEditor(List<String> tableList) {
			m_tableList = tableList;
		}
		
		@Override
		public Object getCellEditorValue() {
			return m_selectedTable;
		} 
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// A fresh combo box is built for each edit and seeded with the current value; the
			// listener is added after setSelectedItem so the initial selection does not fire
			// actionPerformed.
			if (value instanceof String) m_selectedTable = (String)value;
			JComboBox<String> box = new javax.swing.JComboBox<String>();
			for (String item : m_tableList) box.addItem(item);
			box.setSelectedItem(value);
			box.addActionListener(this);
			return box;
		} 
		
		@Override
		public void actionPerformed(ActionEvent event) {
			JComboBox<String> box = (JComboBox<String>) event.getSource();
			// Keeps the chosen item so that getCellEditorValue hands it back to JTable, which
			// passes it on to setValueAt.
			m_selectedTable = (String)box.getSelectedItem();
		}	
	} 
	
	@Override
	public void setValueAt(Object obj, int row, int col) {
		try {
			if (obj == null) return;
			if (!(obj instanceof String)) return;
			String str = (String)obj;
			// Null values, non-String values and strings shorter than three characters are
			// ignored: "ab" is dropped, while "abc" is stored.
			if (str.length() < 3) return;
	
			m_table.putString(row, col, str);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	
	
	public Table_Abstract getTable() { 
		return m_table; 
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return m_editable[row][column];
	}

	@Override
	public String getColumnName(int column) {
		try {			
			return m_table.column_name(column);
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		// Returned when the table throws for this column.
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
