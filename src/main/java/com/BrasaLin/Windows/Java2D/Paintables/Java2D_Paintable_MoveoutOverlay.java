/*
 * Draws a green hyperbola t = sqrt(Time0² + (1000·x/Velocity)²) for offsets x from 0 up to the
 * offset where t reaches Time0 times (1 + StretchMutePercent/100). It paints only on level 1, the
 * highest level it reports. It adds nothing to the world or color ranges. The curve is built from
 * 100 evenly spaced offsets joined by 99 straight segments.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2D_Paintable_MoveoutOverlay implements Java2D_PaintableInterface
{
	public double Time0 = 0.0;
	public double Velocity = 0;
	public double StretchMutePercent = 25.0;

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
		return 1;
	}
	@Override
	public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
	{
		try
		{
			if (paintParameter.PaintLevel != 1) return;

			// Values below these floors draw nothing. The velocity floor also keeps the later
			// division by Velocity away from zero. Together with the percent floor, the time floor
			// keeps maxOff above zero.
			if (Velocity < 10.0) return;
			if (Time0 < 10.0) return;
			if (StretchMutePercent < 1.0) return;

			// offset at which the moveout stretch reaches the mute percentage
			double s = (1.0 + 0.01 * StretchMutePercent);
			// Example: Time0 1000, Velocity 2000 and StretchMutePercent 25 give s = 1.25, sqrt(s²
			// − 1) = 0.75 and maxOff = 1500. At that offset temp2 = 750 and t = sqrt(1000² + 750²)
			// = 1250, which is Time0 times s.
			double maxOff = 0.001 * Time0 * Velocity * Math.sqrt(s * s - 1.0);
			int numOff = 100;
			double deltaOff = maxOff / (numOff - 1);

			Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
			Java2D_Transform transform = paintParameter.Transform;
			Graphics2D g2d = paintParameter.G2D;

			double scaleX = transform.scaleX();
			double shiftX = transform.shiftX();
			double scaleY = transform.scaleY();
			double shiftY = transform.shiftY();

			g2d.setColor(Color.green);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
			// Each pass joins offset n−1 to offset n, which is why n starts at 1.
			for (int n = 1; n < numOff; n++)
			{
				double x1 = (n-1) * deltaOff;
				double x2 = n * deltaOff;
				double temp1 = 1000.0 * x1 / Velocity;
				double temp2 = 1000.0 * x2 / Velocity;
				double t1 = Math.sqrt(Time0 * Time0 + temp1 * temp1);
				double t2 = Math.sqrt(Time0 * Time0 + temp2 * temp2);
				int ix1 = (int) (scaleX * x1 + shiftX);
				int iy1 = (int) (scaleY * t1 + shiftY);
				int ix2 = (int) (scaleX * x2 + shiftX);
				int iy2 = (int) (scaleY * t2 + shiftY);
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
	}
	@Override
	public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
	{
	}
}
