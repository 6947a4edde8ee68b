/*
 * Draws a line through each row's Easting/Northing position of a table, turned by an azimuth
 * column and scaled by a magnitude column. setTable chooses the table and the two value columns,
 * checkStatus resolves all four column indices, and painting and range reporting do nothing unless
 * all four exist. The contents flag is raised by setTable and cleared by the next paint.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_DelayTimeAnisotropy implements Java2D_PaintableInterface
{
  protected Table_Abstract m_table = null;
  protected String m_columnX = "Easting";
  protected String m_columnY = "Northing";
  protected String m_columnAz = "";
  protected String m_columnMag = "";
  
  /**
   * -999999 marks a column that is missing or not yet resolved.
   */
  protected int m_indexX = -999999;
  protected int m_indexY = -999999;
  protected int m_indexAz = -999999;
  protected int m_indexMag = -999999;
  
  protected boolean m_valid = false;

  protected boolean m_bContentsChangedSinceLastPaint = true;

  public double StickScalar = 1;
  public double MaxMagnitude = 0;
  
  public Color FixedColor = Color.black;

  /**
   * Returns the column's index, or -999999 when there is no table, no name or no such column.
   */
  protected int getColumnIndex(String s)
  {
    try
    {
      if(m_table == null) return -999999;
      if(s == null) return -999999;
      if(!m_table.column_exists(s)) return -999999;
      
      int index = m_table.column_indexOfColumn(s);
      return index;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    
    return -999999;
  }

  public boolean valid()
  { 
    return m_valid;
  }

  protected void checkStatus()
  {
    try
    {
      m_valid = false;
      
      m_indexX = getColumnIndex(m_columnX);
      m_indexY = getColumnIndex(m_columnY);
      m_indexAz = getColumnIndex(m_columnAz);
      m_indexMag = getColumnIndex(m_columnMag);
      
      // Valid only when all four columns were found; Easting and Northing are fixed names, so a
      // table without them never paints.
      m_valid = (m_indexX >= 0) && (m_indexY >= 0) && (m_indexAz >= 0) && (m_indexMag >= 0);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void setTable(Table_Abstract table, String colNameAz, String colNameMag)
  {
    try
    {
      m_columnAz = colNameAz;
      m_columnMag = colNameMag;
      m_table = table;
      
      checkStatus();
      
      // Starting at 0.01 makes MaxMagnitude the largest magnitude in the table but never below
      // 0.01, even for an empty table or negative magnitudes.
      MaxMagnitude = 0.01;
      m_bContentsChangedSinceLastPaint = true;
      if(!m_valid) return;

      for(int r=0; r<m_table.row_count(); r++)
      {
        double mag = m_table.getDouble(r, m_indexMag);
        MaxMagnitude = Math.max(MaxMagnitude, mag);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  public Table_Abstract getTable() { return m_table; }
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
  return m_bContentsChangedSinceLastPaint;
  }
  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
  return 0;
  }
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      // Cleared before any early return, so an invalid table also stops reporting dirty.
      m_bContentsChangedSinceLastPaint = false;
 
      if(!m_valid) return;

      if(paintParameter.PaintLevel != 0) return;

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;

      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();

      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      
      double x, y, az, mag, dx, dy;
      
      g2d.setColor(FixedColor);
      g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_0);
      
      for(int n=0; n<m_table.row_count(); n++)
      {
        x = m_table.getDouble(n, m_indexX);
        y = m_table.getDouble(n, m_indexY);
        
        mag = m_table.getDouble(n, m_indexMag);
        az = m_table.getDouble(n, m_indexAz);
        
        // The azimuth is used as radians and the offset is added in pixels, not world units: with
        // StickScalar 3, magnitude 2 and azimuth 0 the line runs 6 pixels either side of the point
        // horizontally.
        dx = StickScalar * Math.cos(az) * mag;
        dy = StickScalar * Math.sin(az) * mag;
        
        int ix1 = (int)(scaleX * x + shiftX + dx);
        // dy enters the two y ends with opposite signs to dx, so a positive sine puts the first
        // end above the point on screen.
        int iy1 = (int)(scaleY * y + shiftY - dy);
        
        int ix2 = (int)(scaleX * x + shiftX - dx);
        int iy2 = (int)(scaleY * y + shiftY + dy);

        g2d.drawLine(ix1, iy1, ix2, iy2);
      }
    
      m_bContentsChangedSinceLastPaint = false;
     }
     catch (Exception ex)
     {
     ExceptionMonitor.add(ex);
     }
  }
  @Override
  public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
  {
  }
  @Override
  public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
  {
    try
    {
      if(!m_valid) return;

      for(int n=0; n<m_table.row_count(); n++)
      {
        rangeX.expandRange(m_table.getDouble(n, m_indexX));
        rangeY.expandRange(m_table.getDouble(n, m_indexY));
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
  }
}
