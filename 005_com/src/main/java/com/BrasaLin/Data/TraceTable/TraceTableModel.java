package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {

  public TraceTableModel(ITraceTable table) {
    this.table = table;
  }

  @Override
  public String getColumnName(int column)
  {
  	try {
  		return (column >= 1)
    	? this.table.column_name(column-1)
    	: labels[0];
  	} catch (Exception e) {
  		ExceptionMonitor.add(e);
  		return labels[1];
  	}
  }

@Override
  public int getRowCount() {
	  int result;
	  try {
		  if (this.table == null) {
			  result = 0;
		  } else {
			  final double nMaximumCells = 2e9;
			  final int nColumnCount = 1 + this.table.column_count();
			  result = Math.min((int)this.table.rowCount(), (int)(nMaximumCells/nColumnCount)); //Limit: 2 billion
			  result = Math.min(result, 126000000); //Limit: 126 million
		  }
	  } catch (Exception nEXC) {
		  result = 0;
	  }
	  return result;
  }

  @Override
  public int getColumnCount()
  {
    if (table == null)
      return 0;
    else
    	return 1+table.column_count();
  }
  
  @Override
  public Object getValueAt(int row, int column)
  {
	  try {
		  return (column >= 1)
		  ? this.table.getString(row, column-1)
		  : Integer.toString(row);
	  } catch (Exception error) {
		  ExceptionMonitor.add(error);
		  return labels[2];
	  }
  }

	//FIELDS:
  protected ITraceTable table;
	private static final String[] labels;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		char segmentLength = '\u0003';
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 72;
					break;
				case 4:
					mask = 61;
					break;
				case 5:
					mask = 35;
					break;
				default:
					mask = 108;
					break;
				}
				chars[index] = (char) (chars[index] ^ (61 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < encoded.length()) {
				segmentLength = encoded.charAt(position);
			} else {
				break;
			}
		}
		labels = decoded;
	}
}
