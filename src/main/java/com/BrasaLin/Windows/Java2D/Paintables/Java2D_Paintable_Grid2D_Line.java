package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.Grid2D_Conversion_Line;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

/**
* Paints a Grid2D using lines.<BR>
*/
public class Java2D_Paintable_Grid2D_Line implements Java2D_PaintableInterface {

	//OBJECTS
	public Grid2D_Conversion_Line Grid;
	
	//****************************************************************************
	//** METHODS ** METHODS ** METHODS ** METHODS ** METHODS ** METHODS **
	//****************************************************************************

	/**
	* Java2D method constructor.
	*/
	public Java2D_Paintable_Grid2D_Line() {
	}
	/**
	* Method required by Java2D to determine whether the contents of the 
	* calling compoent must be entirely recalculated.
	*/
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		// Never asks the caller to recalculate the buffered image.
		return false;
	}
	/**
	* Method required by Java2D to determine how many levels of overlay is supported by
	* the calling component.
	*/
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		// Only paint level 0 is used.
		return 0;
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
			if (Grid == null) {
				return;
			}
			
			//-- WORK LAYER 0 ONLY
			if (paintParameter.PaintLevel != 0) {
				return;
			}

			
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			
			// Stroke and color are set here and set again inside vertical() and horizontal().
			g2d.setStroke(com.BrasaLin.Tools.Tools_GraphicalObjectLibrary.Stroke_1);
			g2d.setColor(Color.BLACK);


			double left = transform.actualLeft();
			double right = transform.actualRight();
			
			// face is the smaller and back the larger of top and bottom, so the pair stays ordered
			// even when the Y axis is flipped.
			double face = Math.min(transform.actualTop(), transform.actualBottom());
			double back = Math.max(transform.actualTop(), transform.actualBottom());	

			double binSize = Grid.binSize();
			double x0 = Grid.originX();
			double y0 = Grid.originY();
			double angle = Grid.angle();
			// Math.cos and Math.sin take radians, so Grid.angle() is used as radians.
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);

			// special cases horizontal and vertical
			if (Math.abs(cos) < 0.00001) {
				vertical(paintParameter);
				
			}
			else if (Math.abs(sin) < 0.00001) {
				horizontal(paintParameter);
				
			}
			
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	protected void vertical(Java2D_PaintParameter paintParameter) {
		try {
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			
			g2d.setStroke(com.BrasaLin.Tools.Tools_GraphicalObjectLibrary.Stroke_1);
			g2d.setColor(Color.BLACK);


			double left = transform.actualLeft();
			double right = transform.actualRight();
			
			// Same ordering as in Java2D_Paint: face is the minimum of top and bottom, back the
			// maximum.
			double face = Math.min(transform.actualTop(), transform.actualBottom());
			double back = Math.max(transform.actualTop(), transform.actualBottom());	

			double binSize = Grid.binSize();
			double x0 = Grid.originX();
			double y0 = Grid.originY();
			double angle = Grid.angle();
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	protected void horizontal(Java2D_PaintParameter paintParameter) {
		try {
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;
			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			
			g2d.setStroke(com.BrasaLin.Tools.Tools_GraphicalObjectLibrary.Stroke_1);
			g2d.setColor(Color.BLACK);


			double left = transform.actualLeft();
			double right = transform.actualRight();
			
			double face = Math.min(transform.actualTop(), transform.actualBottom());
			double back = Math.max(transform.actualTop(), transform.actualBottom());	

			double binSize = Grid.binSize();
			double x0 = Grid.originX();
			double y0 = Grid.originY();
			double angle = Grid.angle();
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * X draws two diagonals. HollowOval draws an outline in a size-by-size box. Any other symbol,
	 * including null, gets a filled square. With an odd size such as 11, w is 5 and the square
	 * spans x-5 to x+5. With an even size, the box sits one pixel toward the upper left.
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
