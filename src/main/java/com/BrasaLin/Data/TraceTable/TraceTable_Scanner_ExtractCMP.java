/*
 * Collects each trace's "cmpstaticapp" value onto the project's smoother grid at the trace
 * midpoint. After the scan, finishScan looks up the grid at every receiver and shot
 * Easting/Northing position, stores the result in a new Double column "CMPVAL" in each table, and
 * writes that column to the geometry database. work gets and zeroes the grid on its first call, so
 * the accumulation starts empty and finishScan relies on work having run at least once.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Grid3D;

public class TraceTable_Scanner_ExtractCMP extends TraceTable_ScannerBase
{
    
    //===============================================================
    //===============================================================
    @Override
    public void finishScan() throws Exception
    {
        try
        {
            
            // The grid's accumulation is finished here, before any getNearestValue lookup.
            m_grid.interp_Finish(1);
            
            String columnName="CMPVAL";
            
            Table_Abstract table=m_project.receiverTable();
            int indexX=table.column_indexOfColumn("Easting");
            int indexY=table.column_indexOfColumn("Northing");

            // A new CMPVAL column is appended to the receiver table on each finishScan call.
            int indexV=table.column_append(columnName, DataType.Double);
            for (int n=0;n<table.row_count();n++) {
                double x=table.getDouble(n, indexX);
                double y=table.getDouble(n, indexY);
                // The float from the grid is widened to double for storage.
                float v=m_grid.getNearestValue(x, y);
                table.putDouble(n, indexV, v);
            }
            // The new column is saved to the geometry database for each table separately.
            m_project.geometryDatabase().writeColumnContentsToDatabase(table, columnName);
            
            // The same lookup is repeated for the shot table, reusing the index variables.
            table=m_project.shotTable();
            indexX=table.column_indexOfColumn("Easting");
            indexY=table.column_indexOfColumn("Northing");

            indexV=table.column_append(columnName, DataType.Double);
            for (int n=0;n<table.row_count();n++) {
                double x=table.getDouble(n, indexX);
                double y=table.getDouble(n, indexY);
                float v=m_grid.getNearestValue(x, y);
                table.putDouble(n, indexV, v);
            }
            m_project.geometryDatabase().writeColumnContentsToDatabase(table, columnName);
        
            
            
        }
        catch(Exception error) {ExceptionMonitor.add(error); throw error;}
    }
    
    //===============================================================
    //===============================================================
    protected Grid3D m_grid=null;
    /**
     * -9999 until the first work call resolves the source column.
     */
    protected int m_index=-9999;
    
    @Override
    public void work() throws Exception
    {
        try
        {
            
            // The grid and column are fetched on the first trace, because m_project and
            // m_traceTable are inherited scanner fields.
            if (m_grid==null) {
                
                m_grid=m_project.getSmootherGrid();
                // Zeroing clears any earlier accumulation before this scan adds values.
                m_grid.interp_ZeroArrays();
                m_index=m_traceTable.column_indexOfColumn("cmpstaticapp");
                
            }
            
            float v=m_traceTable.getFloat(m_traceRow, m_index);
            // Each trace adds its value at the midpoint, with the last argument always 1.
            m_grid.interp_Add(m_midX, m_midY, v, 1);
            
        }
        catch(Exception error) {ExceptionMonitor.add(error); throw error;}
    }
}
