/*
 * Computes a logarithmic value from each trace's offset, velocity and alpha. It stores the value,
 * scaled by 1000, in a column that is found by name on the first trace.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class VelocityLogWriter extends AbstractTraceScanner
{
  
  public double velocity = 3000;
  
  public double alpha    = 2.0;
  
  protected int columnIndex   = -9999;
  
  public boolean enabled = false;
  
  // per-position masks of the packed column name
  private static final int[] MASK = { 77, 47, 2, 82, 65, 10, 70 };
  
  private static final java.lang.String columnName;
  
    static 
    {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++)
          chars[k] = (char) (chars[k] ^ (19 ^ MASK[k % 7]));
        columnName = new String( chars ).intern();
    }
  
  
  @Override
  public void finish() throws Exception
  {
    
  }

  
  @Override
  public void processTrace() throws Exception 
  {    
     
    
    try
    {
     
       
      if ( this.columnIndex < 0)
        this.columnIndex = this.traceTable.column_indexOfColumn( columnName );
      
      
      float value;
      
      value    = 0;
      
      double slant  = 0;
      double time   = 0;
      
      double distance1    = 0;
      double distance2    = this.offset;
       
      // Because distance1 is fixed at 0, time is half the offset.
      time     =  ( distance1 + distance2) / 2;
      slant    =  -this.velocity / this.alpha;
      double b1 = 0.25 * this.offset * this.offset;
      double b2 = slant * slant;          
      // For example, offset 100, velocity 3000 and alpha 2 give time 50, slant -1500, b12 about
      // 1550.83, x1 1550.83, x2 1450.83, ratio about 1.0689 and a stored value near 33.3.
      double b12 = time + Math.sqrt( b1 + b2  );
      double x1 = b12 - distance1;
      double x2 = b12 - distance2;
      // An offset of 0 makes x1 equal x2, so ratio is 1 and the stored value is 0.
      double ratio = x1 / x2;
      double velocityLog = Math.log( ratio ) / this.alpha;
      
      value = 1000.0f * (float) velocityLog;
       
      
        this.traceTable.putFloat( this.rowIndex, this.columnIndex, value);
      
    }
    catch (Exception e) { ExceptionMonitor.add(e);throw(e);}     
    
  }
  
      
  
}
