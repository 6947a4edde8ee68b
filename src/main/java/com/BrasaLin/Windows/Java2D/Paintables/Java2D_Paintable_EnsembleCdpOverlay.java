/*
 * Marks each trace of an ensemble with a filled dot at the position read from two header columns,
 * CdpX and CdpY by default. Painting happens only at level 1, needs an ensemble and both header
 * entries, and draws a trace only when it is visible or AlwaysDrawDot is set. It adds nothing to
 * the world or color range.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_EnsembleCdpOverlay implements Java2D_PaintableInterface
{
  public Ensemble m_ensemble = null;

  public String TableX = "Trace";
  public String TableY = "Trace";
  public String ColumnX = "CdpX";
  public String ColumnY = "CdpY";
  public int Size = 7;
  
  public boolean UseColorScale = false;
  public Color DotColor = new Color(0, 0, 0, 128);
  
  public Color LineColor = Color.MAGENTA;
  public boolean DrawLine = false;
  
  public boolean DumpMessages = false;
  
  @Override
  public boolean Java2D_ImageContentsDirty(int supplementalData)
  {
  return false;
  }
  @Override
  public int Java2D_MaximumPaintLevel(int supplementalData)
  {
  // Level 1 is the only level this overlay draws at.
  return 1;
  }
  
  public boolean AlwaysDrawDot = false;
  
  @Override
  public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
  {
    try
    {
      if(m_ensemble == null)
      {
        if(DumpMessages) System.out.println("Java2D_Paintable_EnsembleCdpOverlay Java2D_Paint   m_ensemble == null");
        
        return;
      }

      if(paintParameter.PaintLevel != 1) return;
      
      if(DumpMessages) System.out.println("Java2D_Paintable_EnsembleCdpOverlay Java2D_Paint");

      Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;

      Java2D_Transform transform = paintParameter.Transform;
      Graphics2D g2d = paintParameter.G2D;

      double scaleX = transform.scaleX();
      double shiftX = transform.shiftX();

      double scaleY = transform.scaleY();
      double shiftY = transform.shiftY();

      // Size is clamped to 3..21 and written back, so an out-of-range setting stays corrected.
      Size = Math.max(Size, 3);
      Size = Math.min(Size, 21);

      // Half the size centers the dot: Size 7 gives h 3, so the oval's box spans ix-3 to ix+4.
      int h = Size/2;
      
      // If either header entry is missing, nothing is drawn and no error is logged.
      if(m_ensemble.dictionary().containsEntry(TableX, ColumnX) && m_ensemble.dictionary().containsEntry(TableY, ColumnY))
      {
        g2d.setColor(DotColor);
        
        int indexX = m_ensemble.dictionary().getEntryIndex(TableX, ColumnX);
        int indexY = m_ensemble.dictionary().getEntryIndex(TableY, ColumnY);
        
        for(int n=0; n<m_ensemble.traceCount(); n++)
        {
          EnsembleTrace trace = m_ensemble.trace(n);
          // Hidden traces are skipped unless AlwaysDrawDot forces every trace to be marked.
          if(trace.PlotData.Visible || AlwaysDrawDot)
          {
            double x = trace.header().getDouble(indexX);
            double y = trace.header().getDouble(indexY);

            int ix = (int)(scaleX * x + shiftX);
            int iy = (int)(scaleY * y + shiftY);
            
            g2d.fillOval(ix-h, iy-h, Size, Size);
          }
        }
      }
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
  }
  @Override
  public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
  {
  }
}
