package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceTableModel extends AbstractTableModel
{
  protected ITraceTable traceTable; 
  
  // per-position masks of the packed string table
  private static final int[] MASK = { 113, 23, 110, 107, 12, 18, 21 };
  
  private static final String[] texts;
  
  static
  {
    String[] table = new String[3];
    unpack( "", '\u0003', 3, table, 0 );
    texts = table;
  }
  
  /** Unpacks length-prefixed, masked strings into the table from position count on and returns the new count. */
  private static int unpack( String packed, int length, int key, String[] table, int count )
  {
    int pos = 0;
    while (true)
    {
      char[] chars = packed.substring( pos, pos + length ).toCharArray();
      for (int k = 0; k < chars.length; k++)
        chars[k] = (char) (chars[k] ^ (key ^ MASK[k % 7]));
      table[count++] = new String( chars ).intern();
      pos += length;
      if (pos >= packed.length())
        return count;
      length = packed.charAt( pos );
      pos++;
    }
  }
   
   
  public TraceTableModel( ITraceTable traceTable)
  {
    this.traceTable = traceTable;    
  }
  
  
  @Override
  public String getColumnName(int columnIndex) 
  {
    try
    {
      
      String columnName = texts[0];
      
      if ( columnIndex >= 1 )
        columnName = this.traceTable.column_name( columnIndex - 1 );
        
      return columnName;
    }
    catch  (Exception e) { ExceptionMonitor.add(e); } 
        
    
    return texts[2];
  }
   
  @Override
  public int getRowCount() 
  {
      int rows = 0;
      
      
      try
      {         
        if (this.traceTable == null)
          rows = 0;
        else
        {
          double limit    = ( 2.0e9 ) / ( 1 + this.traceTable.column_count());
          rows            = (int) Math.min( (int) this.traceTable.rowCount(), (int)limit);
          rows = Math.min(rows, (1000 * 1000) * 126);
        }
      }
      catch (Exception e) { rows = 0; } 
      
      return rows;
  }
   
  @Override
  public int getColumnCount() 
  {
     
    return (this.traceTable == null) ? 0 : (this.traceTable.column_count() + 1 );
  }
   
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object object = texts[1];
    try
    {
      if ( columnIndex < 1 )
        object =     Integer.toString(rowIndex);
      else
        object = this.traceTable.getString( rowIndex, columnIndex - 1   )   ;
    }
    catch (Exception e) { ExceptionMonitor.add(e); return texts[1]; } 
    
    return object;
  }
  
}
