package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {

	public TraceTableModel(ITraceTable table) {
		this.table = table;
	}
	
	protected ITraceTable table;
	
    public String getColumnName(int arg0) {
        try {
        	if(arg0>=1)
        		return table.column_name(arg0-1);
        	else
        		return labels[1];
        } catch (Exception ex) {
        	ExceptionMonitor.add(ex);
		    return labels[2];
        }
	}
    
    public int getRowCount() {
        try {
            if (table == null)
                return 0;
            double i = 2E09/(1 + table.column_count());
            return Math.min(Math.min((int)table.rowCount(),(int)i),126000000);
        } catch(Exception ex) {
        	return 0;
        }
	}
    public int getColumnCount() {
        if (table == null)
            return 0;
        return 1 + table.column_count();
	}

    public Object getValueAt(int arg0, int arg1) {
        try {
        	if(arg1>=1)
        		return table.getString(arg0, arg1-1);
        	else
        		return Integer.toString(arg0);
        } catch (Exception ex) {
		    ExceptionMonitor.add(ex);
		    return labels[0];            	
        }
	}

    private final static String[] labels;

    // Decodes the packed label strings.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 51;
                    break;
                case 4:
                    mask = 110;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 6;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (18 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            labels = decoded;
            break;
        }
    }
}
