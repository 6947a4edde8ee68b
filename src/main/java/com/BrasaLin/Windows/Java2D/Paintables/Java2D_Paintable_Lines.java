/*
 * Keeps a list of line segments in world coordinates and draws them in one color and stroke on
 * paint level 0. Callers fill the list with addLine or empty it with clearLines. At paint time
 * each endpoint is mapped to pixels using the transform's scale and shift for each axis. The same
 * list feeds Java2D_RangeWorld, so the world ranges grow to take in every stored endpoint.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class Java2D_Paintable_Lines implements Java2D_PaintableInterface
{
	protected class Line
	{
		public double X1, Y1, X2, Y2;
		public Line(double x1, double y1, double x2, double y2)
		{
			X1 = x1; Y1 = y1; X2 = x2; Y2 = y2;
		}
	}
	protected ArrayList<Line> m_list = new ArrayList<Line>();
	/**
	 * Any exception from adding to the list is passed to ExceptionMonitor rather than thrown to
	 * the caller.
	 */
	public void addLine(double x1, double y1, double x2, double y2)
	{
		try
		{
			m_list.add(new Line(x1, y1, x2, y2));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void clearLines()
	{
		m_list.clear();
	}
	/**
	 * Red with alpha 128 of 255, so content under the lines still shows through.
	 */
	public Color LineColor = new Color(255, 0, 0, 128);
	public BasicStroke LineStroke = new BasicStroke(6f);

	@Override
	public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
	{
	}
	@Override
	public boolean Java2D_ImageContentsDirty(int supplementalData)
	{
		return false;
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
			if (paintParameter.PaintLevel != 0) return;
			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;

			g2d.setStroke(LineStroke);
			g2d.setColor(LineColor);

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			for (Line line : m_list)
			{
				// The pixel position is the scale times the world value plus the shift, truncated
				// toward zero by the int cast. For example, scale 0.5, shift 10 and X1 = 101 give
				// 60.5, which becomes 60.
				int ix1 = (int) (scaleX * line.X1 + shiftX);
				int iy1 = (int) (scaleY * line.Y1 + shiftY);
				int ix2 = (int) (scaleX * line.X2 + shiftX);
				int iy2 = (int) (scaleY * line.Y2 + shiftY);
				g2d.drawLine(ix1, iy1, ix2, iy2);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
	{
		try
		{
			// Both endpoints of each segment are passed in, so every stored line counts toward the
			// ranges. An empty list makes no calls and leaves the ranges as they were.
			for (Line line : m_list)
			{
				rangeX.expandRange(line.X1);
				rangeX.expandRange(line.X2);
				rangeY.expandRange(line.Y1);
				rangeY.expandRange(line.Y2);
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
