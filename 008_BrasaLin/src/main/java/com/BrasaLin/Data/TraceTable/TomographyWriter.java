/*
 * Fills a travel-time column for each trace from the active refraction project's tomography model.
 * Short offsets use a direct computation; longer ones trace a ray in plan view and then apply the
 * shot and receiver depths to it. The constructor fetches the model and one result object that
 * every later trace reuses. The column index is looked up by name on the first trace.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.RayResult;
import com.BrasaLin.Refraction.Tomography.TomographyData;

public class TomographyWriter extends AbstractTraceScanner
{   
  
  protected int columnIndex = -999;
  
  
  protected TomographyData model;
  
  
  RayResult result;
  
  
  // per-position masks of the packed column name
  private static final int[] MASK = { 15, 118, 113, 110, 63, 83, 91 };
  
  private static final String columnName;
  
  /**
   * Builds the column name by masking each character with the key and a repeating seven-entry
   * mask.
   */
  static
  {
    char[] chars = "".toCharArray();
    for (int k = 0; k < chars.length; k++)
      chars[k] = (char) (chars[k] ^ (119 ^ MASK[k % 7]));
    columnName = new String( chars ).intern();
  }
  
  
  public TomographyWriter()
  {
    
    try
    {      
      // A failure here is recorded but not rethrown, so model and result can be left null.
      this.model   =   RefractionProject.activeProject().tomographyData();
      
      this.result = this.model.createResult();
    }
    catch (Exception e) { ExceptionMonitor.add(e); }     
    
    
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

       
      double travelTime = 0;
      
      
      // near offsets are computed directly, the others by ray tracing
      if ( this.offset < 3.0 * this.model.cellSize() )
      {
        // With a cellSize of 10, an offset of 29 is computed here and an offset of 30 goes to ray
        // tracing.
        this.model.computeDirect( this.shotX, this.shotY, this.shotZ,
                    this.receiverX, this.receiverY, this.receiverZ );
        
        travelTime = this.model.directTime;
          
      }
      else
      {
        this.model.computeRay(this.result, this.shotX, this.shotY, this.receiverX, this.receiverY);
        
        this.result.applyShotZ((float) this.shotZ);
        this.result.applyReceiverZ((float) this.receiverZ, 0.0f);
        
        
        travelTime = this.result.travelTime;
      }
      
       
      this.traceTable.putFloat( this.rowIndex, this.columnIndex, (float) travelTime );
      
    }
    catch (Exception e) 
    { 
      ExceptionMonitor.add(e);throw(e);
    }     
    
  }
  

}
