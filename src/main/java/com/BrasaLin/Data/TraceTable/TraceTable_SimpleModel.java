/*
 * Adapts an ITraceTable to a Swing table model by putting a row-number column at index 0 and
 * shifting each table column one place right, so view column c reads table column c - 1. Lookup
 * failures in names and cells go to ExceptionMonitor and show as "Error", and a null table gives
 * zero rows and columns.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTable_SimpleModel extends AbstractTableModel {
    protected ITraceTable m_table;
    
    public TraceTable_SimpleModel(final ITraceTable table) {
        super();
        
        m_table = table;
    }

    @Override
    public String getColumnName(final int column) {

        try {

            if (column < 1){
                return "Row";
            }

            return m_table.column_name(column - 1);

        } catch (final Exception error) {
            ExceptionMonitor.add(error);
            return "Error";
        }
    }

    @Override
    public int getRowCount() {

        try {

            if ( m_table == null ) {
                return 0;
            }

            // Limit rows so the total cell count stays below maxCells
            final double maxCells = 2E9;
            // With 9 table columns the view has 10, so maxRows = 2E9 / 10 = 2E8, and the 126000000
            // cap below then wins.
            final double maxRows  = maxCells / ( 1 + m_table.column_count() );
            final int numRows = Math.min( (int)m_table.rowCount(), (int)maxRows );

            return Math.min( numRows, 126000000 );

        } catch (final Exception error) {
            // Failures here are not reported to ExceptionMonitor; the view just shows no rows.
            return 0;
        }
    }

    @Override
    public int getColumnCount() {
    
        if ( m_table == null ) {
            return 0;
        }

        return 1 + m_table.column_count();
    }

    @Override
    public Object getValueAt(final int row, final int column) {

        try {

            if ( column >= 1 ) {
                return m_table.getString(row, column - 1);
            }

            return Integer.toString(row);

        } catch (final Exception error) {
            ExceptionMonitor.add(error);
            return "Error";
        }
    }
}
