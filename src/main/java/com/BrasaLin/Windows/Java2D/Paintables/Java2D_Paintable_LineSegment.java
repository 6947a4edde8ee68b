package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_LineSegment implements Java2D_PaintableInterface {
	
	//-- SEGMENT END POINTS
	public double X1 = -9999999.0;
	public double Y1 = 0.0;
	public double X2 = 0.0;
	public double Y2 = 0.0;
	/**
	 * Until Valid is true, the segment does not paint, does not request recalculation and adds
	 * nothing to the world range.
	 */
	public boolean Valid = false;
	public boolean Dirty = true;
	
	public Java2D_PointSymbol Symbol1 = Java2D_PointSymbol.X;
	public Color Color1 = Color.BLUE;
	public int Size1 = 11;
	public Java2D_PointSymbol Symbol2 = Java2D_PointSymbol.HollowOval;
	public Color Color2 = Color.GREEN;
	public int Size2 = 11;
	public boolean DrawSymbols = true;
	
	public int PaintLevel = 0;
	public Color LineColor = Color.YELLOW;
	
	//****************************************************************************
	//** METHODS ** METHODS ** METHODS ** METHODS ** METHODS ** METHODS **
	//****************************************************************************

	/**
	* Java2D method constructor.
	*/
	public Java2D_Paintable_LineSegment() {
	}
	/**
	* Method required by Java2D to determine whether the contents of the 
	* calling compoent must be entirely recalculated.
	*/
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		// An invalid segment never requests recalculation, whatever Dirty holds.
		if (!Valid) {
			return false;
		}
		return Dirty;
	}
	/**
	* Method required by Java2D to determine how many levels of overlay is supported by
	* the calling component.
	*/
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		// The segment paints only when the caller's level equals this value.
		return PaintLevel;
	}	
	/**
	* Normal paint method.  Method is called first from a thread that calculates
	* this component.  Once the overall image is calculated, the image will be
	* transferred from that buffer to the screen, and then this paint method will be
	* called
	* to paint transient purely-graphical objects, like the line being dragged 
	* while picking in time-series window.
	*/
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
		try {
			if (!Valid) {
				return;
			}
			
			//-- WORK ON OWN PAINT LEVEL ONLY
			if (paintParameter.PaintLevel != PaintLevel) {
				return;
			}
System.out.println("Java2D_Paintable_LineSegment Java2D_Paint");
			
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			g2d.setStroke(com.BrasaLin.Tools.Tools_GraphicalObjectLibrary.Stroke_2);

			int x, y;
			
			// World to pixel, truncated. With X1 10, scaleX 2 and shiftX 5, the pixel X is 25.
			x = (int) (X1*scaleX + shiftX);
			y = (int) (Y1*scaleY + shiftY);
			g2d.setColor(Color1);
			if (DrawSymbols) {
				drawSymbol(g2d, Symbol1, x, y, Size1);
			}
			
			x = (int) (X2*scaleX + shiftX);
			y = (int) (Y2*scaleY + shiftY);
			g2d.setColor(Color2);
			if (DrawSymbols) {
				drawSymbol(g2d, Symbol2, x, y, Size2);
			}
			
			// The line is drawn after both symbols, so it lies on top of them.
			g2d.setColor(LineColor);
			g2d.drawLine((int) (X1*scaleX + shiftX), (int) (Y1*scaleY + shiftY), (int) (X2*scaleX + shiftX), (int) (Y2*scaleY + shiftY));				
			
			// Cleared only when drawing finishes. An exception leaves Dirty true.
			Dirty = false;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * X draws two diagonals, HollowOval an outline in a size-by-size box, anything else a filled
	 * square. An odd size centres the symbol on x, y.
	 */
	protected void drawSymbol(Graphics2D g2d, Java2D_PointSymbol sym, int x, int y, int size) {
		try {
			int w = size/2;
			if (sym == Java2D_PointSymbol.X) {
				g2d.drawLine(x-w, y-w, x+w, y+w);
				g2d.drawLine(x-w, y+w, x+w, y-w);
			}
			else if (sym == Java2D_PointSymbol.HollowOval) {
				g2d.drawOval(x-w, y-w, size, size);
			}
			else {
				g2d.fillRect(x-w, y-w, size, size);
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/**
	* Method required by Java2D to get range on actual XY plot on screen.
	*/
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
		try {
			if (!Valid) {
				return;
			}
			// Both endpoints are added, so the range covers the whole segment in either direction.
			rangeX.expandRange(X1);	
			rangeY.expandRange(Y1);	
			rangeX.expandRange(X2);	
			rangeY.expandRange(Y2);	
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/**
	* Method required by Java2D to get range on actual colors.
	*/
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
	}
	/**
	* Method required by Java2D to paint transient data items.
	*/
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	}

}
