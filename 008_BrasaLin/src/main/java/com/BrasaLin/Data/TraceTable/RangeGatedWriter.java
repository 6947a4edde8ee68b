/*
 * Marks the current trace row by writing unsetValue into column unsetIndex when the trace passes
 * every enabled test: the active ranges, the midpoint, receiver and shot region filters, and the
 * delay gate. When enabled, the offset range replaces all of these tests.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class RangeGatedWriter extends AbstractTraceScanner
{
  
  public int unsetIndex      = -9999;
  
  public float unsetValue     = -9999;
   
  public boolean gateEnabled = false;
  
  public boolean rangeEnabled = false;
  
  public double rangeMin = 0;
  
  public double rangeMax = 0;
  
  
  public RangeGatedWriter() throws Exception
  {
    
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
      // Starts true, and each test below can only clear it, so one failed test is enough to skip
      // the row.
      boolean flag = true;
      
       
      for ( int i=0;i<this.activeRanges.size();i++)
      {
        ActiveRange arg = this.activeRanges.get(i);
        if (!arg.active)
          flag = false;
      }
      
      if ( this.filterMidpointsByRegion)
        if (!this.midpointInRegion) 
          flag = false;
      
      if ( this.filterReceiversByRegion)
        if (!this.receiverInRegion) 
          flag = false;
      
      if ( this.filterShotsByRegion)
        if (!this.shotInRegion) 
          flag = false;
      
      if ( this.gateEnabled)
        if ( this.delayIndex >= 1 )
          flag = false;
        
      // when enabled, the offset range alone decides
      if (this.rangeEnabled)
      {
        // Both bounds are inclusive: with rangeMin 100 and rangeMax 200, offsets 100 and 200 are
        // written, but 200.5 is not.
        if ( (this.offset >= this.rangeMin) && (this.offset <= this.rangeMax) )
          flag = true;
        else
          flag = false;
      }
      
      if (flag)
      {
        this.traceTable.putFloat( this.rowIndex, this.unsetIndex, this.unsetValue);
      }
      
    }
    catch (Exception e) { ExceptionMonitor.add(e);throw(e);}     
    
  }
      
  
}
