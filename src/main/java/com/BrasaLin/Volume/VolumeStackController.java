/*
 * Loads one stack from the project's Stacks folder and serves ensembles of its traces. The
 * constructor reads ProjectDescription.xml, which supplies the trace count, dimension and SEG-Y
 * file name, then PromaxGrid.xml. It also makes sure an Attributes folder exists, opens
 * StackTraceTable/TraceTable.db and caches every TRACE row. Each ensemble method builds a SQL
 * clause, queries TRACE, fills ensemble headers from the result and can then read samples from the
 * SEG-Y file. Inline and crossline methods require a 3D stack, while CDP, whole-line and
 * nearest-CDP methods require a stack that is not 3D.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.PromaxGrid;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

public class VolumeStackController
{
  
  
  protected String m_stackName;
  protected String m_stackPath;
  protected String m_attributePath;
  
  
  public String stackName()
  {
    return m_stackName;
  }
  
  
  public String stackPath()
  {
    return m_stackPath;
  }  
  
  
  public String attributePath()
  {
    return m_attributePath;
  }  
  
  
  
  
  protected ParameterTree m_params = new ParameterTree();
  
  public ParameterTree parameters()
  {
    return m_params;
  }
  

  
  
  
  
  protected PromaxGrid m_grid = new PromaxGrid();
  protected String m_gridFileName;
  
  protected String m_dimension;
  /**
   * Read from the TraceCount parameter, defaulting to 0.
   */
  public int m_traceCount;

  
  /**
   * Every TRACE row, up to the row cap, cached by reloadTraceTable and scanned for
   * nearest-location lookups.
   */
  protected Table_Abstract m_traceTable;
  
  
  public PromaxGrid grid()
  {
    return m_grid;
  }
  
  
  public boolean is3D()
  {
    // Case-insensitive match. A missing Dimension parameter defaults to "3D".
    return ( m_dimension.equalsIgnoreCase( "3D" ) );
  }
  
  
  public int traceCount()
  {
    return m_traceCount;
  }
  
  
  
  public Table_Abstract traceTable()
  {
    return m_traceTable;
  }
  
  
  
  protected Segy m_segy = new Segy( );
  
  protected IDatabaseConnection m_traceTableConnection;
  protected String m_sqlTablePath;
  protected String m_sqlTableFileName;
  
  
  
  /**
   * Taken from the SEG-Y file named by the SEGY parameter.
   */
  public int sampleCount()
  {
    return m_segy.samplesPerTrace();
  }
  
  
  
  public float sampleInterval()
  {
    return m_segy.sampleInterval();
  }
  
  
  
  
  public IDatabaseConnection traceTableConnection()
  {
    return m_traceTableConnection;
  }

  
  
  
  
  /**
   * The order matters: parameters are read before the grid and SEG-Y setup, and the connection
   * opens before the table load. The project must already have its path, since the stack folder is
   * built from it. Errors are recorded but not rethrown, which can leave later fields unset.
   */
  public VolumeStackController( String name )
  {
    try
    {
      m_stackName = name;
      m_stackPath = VolumeProject.singleton().stackContainerPath()
         + "/" + m_stackName;
         
      String paramFileName = m_stackPath + "/ProjectDescription.xml";
      
      m_params.read( paramFileName );
      
      m_traceCount = m_params.int_get("TraceCount",0);
      
      m_dimension = m_params.string_get("Dimension", "3D" );
      
      m_gridFileName = m_stackPath + "/PromaxGrid.xml";
      
      m_grid.read( m_gridFileName );
      
      reloadFileInfo( true );
      
      m_attributePath = Tools_FileSystem.confirmSubDirectoryExists( m_stackPath, "Attributes" );

      m_sqlTablePath = m_stackPath + "/StackTraceTable";
      
      m_sqlTableFileName = m_sqlTablePath + "/TraceTable.db";
      
      m_traceTableConnection = Tools_JDBC.getConnection( false, m_sqlTableFileName );
      
      reloadTraceTable();
    }      
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }      
  }
  
  
  
  
  public void reloadTraceTable()
  {
    try
    {
      // Loads the whole TRACE table, capped at Pecos.MaxQueryRowCount rows.
      String sql = "SELECT * FROM TRACE";

      
      m_traceTable = m_traceTableConnection.extractTableDataUsingQuery(
        "Trace", sql, Pecos.MaxQueryRowCount );
        
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }     
  }
  
  
  
  
  
  
  /**
   * Only for stacks that are not 3D. Finds the nearest cached row and returns its CDP value.
   */
  public int getNearestCDP( double x, double y ) throws Exception
  {
    try
    {
      if( is3D() )
      {
        throw new Exception( "is3D()" );
      }
      int row = getNearestTableRow( x, y );     
      int indexCDP = m_traceTable.column_indexOfColumn("CDP");      
      return m_traceTable.getInt(row, indexCDP);
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }  
  
  
  
  
  
  
  /**
   * Does a linear scan comparing squared distances, so no square root is needed. On a tie the
   * earlier row is kept, and an empty table returns row 0. Example: for the point (10, 0), rows at
   * (0, 0) and (12, 0) give 100 and 4, so row 1 wins.
   */
  public int getNearestTableRow( double x, double y ) throws Exception
  {
    try
    {
      int nearest = 0;
      // The starting value is large enough that the first row always becomes the first candidate.
      double minDist = 1e60;      
      
      int indexX = m_traceTable.column_indexOfColumn("CdpX");
      int indexY = m_traceTable.column_indexOfColumn("CdpY");
      
      for(int row = 0; row < m_traceTable.row_count(); ++row )
      {
        double dx = x - m_traceTable.getDouble(row,indexX);
        double dy = y - m_traceTable.getDouble(row,indexY);
        
        double dsq = dx*dx + dy*dy;
        
        if( dsq < minDist )
        {
          minDist = dsq;
          nearest = row;
        }
      }
      
      return nearest;
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }
  
  
  
  
  
  
  public void reloadFileInfo(boolean openDialog) throws Exception
  {
    try
    {
      // If SEGY is missing, the literal "Error" is used as the file name.
      String fileName = m_params.string_get("SEGY","Error");
      
      m_segy.setFileName(fileName);
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }       
  }
  
  
  
  
  
  
  /**
   * Replaces the ensemble's traces with the table rows and optionally reads samples. A null table
   * from a failed query ends up recorded and swallowed here.
   */
  protected void getEnsemble( Ensemble ensemble, Table_Abstract table, boolean getData )
  {
    try
    {
      ensemble.clearTraces( false );
      
      table.fillEnsemble( ensemble );
      
      if( getData )
      {
        populateData( ensemble );
      }
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }            
  }
  
  
  
  
  
  
  public Table_Abstract getTraceTableSelection( String where )
  {
    try
    {
      // The clause is appended as-is, so it must begin with a space and form a complete SQL tail.
      String sql = "SELECT * FROM TRACE " + where;

      return m_traceTableConnection.extractTableDataUsingQuery(
        "Trace", sql, Pecos.MaxQueryRowCount );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }  
    
    return null;
  }
  
  
  
  
  /**
   * The argument is a clause such as " WHERE ...", not a full query. Samples are always loaded,
   * and the dimension is not checked.
   */
  public void ensemble_Sql( Ensemble ensemble, String sql )
  { 
    try
    {
      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, true );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }     
  }
  
  
  
  
  public void ensemble_InlineCrossline( Ensemble ensemble, int inline, int crossline, boolean getData ) throws Exception
  { 
    try
    {
      if( ! is3D() )
      {
        throw new Exception( "is3D() == false" );
      }
      // Example: inline 10 and crossline 20 give " WHERE INLINE = 10 AND CROSSLINE = 20".
      String sql = String.format(" WHERE INLINE = %d AND CROSSLINE = %d",inline,crossline);

      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, getData );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }
  
  
  
  
  public void ensemble_Inline( Ensemble ensemble, int inline, boolean getData ) throws Exception
  { 
    try
    {
      if( ! is3D() )
      {
        throw new Exception( "is3D() == false" );
      }
      String sql = " WHERE INLINE = " + Integer.toString(inline);

      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, getData );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }  
  
  
  
  
  public void ensemble_Crossline( Ensemble ensemble, int crossline, boolean getData ) throws Exception
  { 
    try
    {
      if( ! is3D() )
      {
        throw new Exception( "is3D() == false" );
      }
      String sql = " WHERE CROSSLINE = " + Integer.toString(crossline);

      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, getData );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }  
  
  
  
  
  public void ensemble_CDP( Ensemble ensemble, int cdp, boolean getData ) throws Exception
  { 
    try
    {
      if( is3D() )
      {
        throw new Exception( "is3D()" );
      }
      String sql = " WHERE CDP = " + Integer.toString( cdp );
      
      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, getData );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }  
  
  
  
  
  public void ensemble_Complete2D( Ensemble ensemble, boolean getData ) throws Exception
  { 
    try
    {
      if( is3D() )
      {
        throw new Exception( "is3D()" );
      }
      // No filter is applied, so every trace in the table comes back ordered by CDP.
      String sql = " ORDER BY CDP"; 
      
      Table_Abstract table = getTraceTableSelection(sql);
      
      getEnsemble( ensemble, table, getData );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }     
  }   
  
  
  
  
  public void populateData(Ensemble ensemble)
  {
    try
    {
      // Traces are put in IndexInFile order before their samples are read.
      ensemble.sortLong( 0, 
                         "Trace", "IndexInFile", 
                         "Trace", "IndexInFile" );
                         
      // Adds an integer FileID trace header and fills it before the SEG-Y read.
      ensemble.dictionary().addEntry( "Trace", "FileID", DataType.Int );
      
      Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FileID", 0, 1000, 0 );
      
      m_segy.populateEnsembleWithData( ensemble, 1000 );
    }
    catch ( Exception ex )
    {
      // Errors are swallowed, so the ensemble may keep its headers without samples.
      ExceptionMonitor.add( ex );
    }   
  }
}
