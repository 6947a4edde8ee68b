package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel {
  
  protected ITraceTable traceTable;
  
  public TraceTableModel(ITraceTable table) {
    traceTable = table;
  }

  @Override
  public String getColumnName(int columnIndex) {
    try {
      if (columnIndex >= 1) {
        return traceTable.column_name(columnIndex - 1);
      } else {
        return strings[1];
      }
    } catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return strings[0];
    }
  }

  @Override
  public int getRowCount() {
    try {
      if (traceTable == null) return 0;
      final double maxValues = 2000000000.0;
      final double maxRowsFromColumnsRet = maxValues / (1 + traceTable.column_count());
      final int maxRowsFromColumns = Math.min((int) traceTable.rowCount(), (int) maxRowsFromColumnsRet);
      final int maxRowsFromMemory = 126000000;
      return Math.min(maxRowsFromColumns, maxRowsFromMemory);
    } catch (Exception ex) {
      return 0;
    }
  }

  @Override
  public int getColumnCount() {
    if (traceTable == null) return 0;
    return 1 + traceTable.column_count();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    try {
      if (columnIndex >= 1) {
        return traceTable.getString(rowIndex, columnIndex - 1);
      } else {
        return Integer.toString(rowIndex);
      }
    } catch(Exception ex) {
      ExceptionMonitor.add(ex);
      return strings[2];
    }
  }

  private static final String[] strings;

  static {
    final String[] decoded = new String[3];
    decodeAll("", '\u0005', 72, decoded, 0);
    strings = decoded;
  }

  // Splits a blob of length-prefixed parts and decodes each part into target.
  private static int decodeAll(String blob, int firstLength, int key, String[] target, int count) {
    int partLength = firstLength;
    int position = 0;
    while (true) {
      target[count++] = decode(blob.substring(position, position + partLength), key);
      position += partLength;
      if (position >= blob.length()) {
        return count;
      }
      partLength = blob.charAt(position);
      position++;
    }
  }

  private static String decode(String part, int key) {
    final char[] chars = part.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 123;
          break;
        case 2:
          mask = 56;
          break;
        case 3:
          mask = 100;
          break;
        case 4:
          mask = 38;
          break;
        case 5:
          mask = 123;
          break;
        default:
          mask = 110;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
