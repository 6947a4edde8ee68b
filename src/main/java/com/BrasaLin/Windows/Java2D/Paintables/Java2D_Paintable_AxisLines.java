/*
 * Draws background grid lines on a plot: horizontal lines across the visible y range with optional
 * value labels at the left or right edge, and optionally vertical lines across the visible x
 * range. The spacing comes from Tools_Plot.tickMarkInterval applied to the range the transform
 * currently shows, and the first line is placed one tick below the visible minimum so the grid
 * covers the whole view. It reports no world or colour range and is never dirty, so it only
 * follows the transform the other paintables establish.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Tools.Tools_Plot;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_AxisLines implements Java2D_PaintableInterface {
	
  // ============================================================

  public boolean DrawHorizontalLines = true;
  public boolean DrawVerticalLines   = false;

  public double HorizontalLineSpacing = 50.0;
  public double VerticalLineSpacing   = 100.0;

  public Color HorizontalLineColor = Color.LIGHT_GRAY;
  public Color VerticalLineColor   = Color.LIGHT_GRAY;

  public boolean DrawLeftText  = false;
  public boolean DrawRightText = false;

  // ============================================================

  @Override
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		// Always false: the grid depends only on the transform.
		return false;
	}

	//==================================================================

  @Override
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		return 0;
	}

	//======================================================================

  @Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}

	//==================================================================

  @Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {

		try {
			// only paint on level 0
			if (paintParameter.PaintLevel != 0) return;

			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform         transform    = paintParameter.Transform;
			Graphics2D               g2d          = paintParameter.G2D;

      // Stroke_0 is applied before both line sets, so every grid line uses it.
      g2d.setStroke( Tools_GraphicalObjectLibrary.Stroke_0 );

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

      g2d.setFont( Tools_FontLibrary.AxisFont );
      g2d.getFontMetrics().getHeight();
      
      if (DrawHorizontalLines == true) {
        
        g2d.setColor(HorizontalLineColor);

        double range = transform.actualRangeY();
        // The interval is derived from the visible y range, so the grid rescales with zoom.
        double tick  = Tools_Plot.tickMarkInterval(range, 10);
        // The long cast truncates toward zero, so the extra -1 keeps the first line at or below the
        // visible minimum. Minimum -37 with tick 10 gives -3-1 = -4, first line at -40; minimum 37
        // gives 2, first line at 20.
        long   ic    = (long)(transform.actualMinY() / tick) - 1; 

        // Lines start below the visible area and stop before actualMaxY; parts drawn off the panel
        // are clipped by Graphics2D.
        for (double y = ic*tick; y < transform.actualMaxY(); y += tick) {
          int    iy  = (int)(scaleY * y + shiftY);
          // The visible range is passed along when the label is formatted.
          String s   = Tools_Strings.doubleToString( y, range, true );          
   
          g2d.setColor(HorizontalLineColor);
          g2d.drawLine( 0,iy, transform.sizeX(),iy );
 
          if (DrawLeftText == true)  {
            g2d.setColor(Color.BLACK );
            // Labels sit 3 pixels in from the edge, with the baseline 4 pixels below the line.
            g2d.drawString( s, 3, iy+4 );
          }
          
          if (DrawRightText == true)  {
            g2d.setColor(Color.BLACK );
            // Right labels are right-aligned by measuring the string in the current axis font.
            g2d.drawString( s, transform.sizeX()-g2d.getFontMetrics().stringWidth(s)-3, iy+4 );
          }
        }
      }      
    
      if (DrawVerticalLines == true) {
     
        g2d.setColor(VerticalLineColor);

        double range = transform.actualRangeX();
        double tick  = Tools_Plot.tickMarkInterval(range, 10);
        // Uses the same truncation rule as the horizontal lines, applied to the left edge.
        long   ic    = (long)(transform.actualLeft() / tick) - 1; 

        for (double x = ic*tick; x < transform.actualRight(); x += tick) {
          int ix = (int)(scaleX * x + shiftX);
   
          g2d.setColor(VerticalLineColor);
          // Vertical lines span the full panel height from 0 to sizeY.
          g2d.drawLine( ix,0, ix,transform.sizeY() );
        }
      }         
		}
		catch (Exception ex) {
			// Errors go to ExceptionMonitor, so a failed grid does not stop painting of other
			// layers.
			ExceptionMonitor.add(ex);
		}
	}

	//==================================================================

  @Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
	}

	//==================================================================

  @Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
	}
}
