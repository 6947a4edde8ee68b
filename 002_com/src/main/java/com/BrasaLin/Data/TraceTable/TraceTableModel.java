package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel
{
    protected ITraceTable traceTable;
    
    public TraceTableModel(final ITraceTable traceTable) {
        this.traceTable = traceTable;
    }
    
    @Override
    public String getColumnName(final int column) {
        try {
            if (column >= 1) {
                return this.traceTable.column_name(column - 1);
            }
            return TraceTableModel.columnLabels[2];
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return TraceTableModel.columnLabels[0];
        }
    }
    
    @Override
    public int getRowCount() {
        try {
            if (this.traceTable == null) {
                return 0;
            }
            int maxRows = (int)(2.00000000E9 / (1 + this.traceTable.column_count()));
            maxRows = Math.min((int)this.traceTable.rowCount(), maxRows);
            maxRows = Math.min(maxRows, 126000000);
            return maxRows;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    @Override
    public int getColumnCount() {
        if (this.traceTable == null) {
            return 0;
        }
        return 1 + this.traceTable.column_count();
    }
    
    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        try {
            if (columnIndex >= 1) {
                return this.traceTable.getString(rowIndex, columnIndex - 1);
            }
            return Integer.toString(rowIndex);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return TraceTableModel.columnLabels[1];
        }
    }
    
    private static final String[] columnLabels;
    
    // Decodes the packed label table
    static {
        final String[] labels = new String[3];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        while (true) {
            ++pos;
            final char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            final int key = 45;
            for (int i = 0; i < chars.length; ++i) {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 124;
                        break;
                    }
                    case 1: {
                        mask = 31;
                        break;
                    }
                    case 2: {
                        mask = 35;
                        break;
                    }
                    case 3: {
                        mask = 97;
                        break;
                    }
                    case 4: {
                        mask = 11;
                        break;
                    }
                    case 5: {
                        mask = 4;
                        break;
                    }
                    default: {
                        mask = 25;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ (key ^ mask));
            }
            labels[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            columnLabels = labels;
            break;
        }
    }
}
