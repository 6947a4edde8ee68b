/*
 * Paints nothing; it only widens a view's world and color ranges by fixed bounds. The X axis, the
 * Y axis and the color range are each touched only when their Apply flag is true. When a flag is
 * true, both its minimum and its maximum are passed to expandRange on the range that was given,
 * alongside whatever other paintables add.
 */
package com.BrasaLin.Windows.Java2D.Paintables;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;

public class Java2D_Paintable_RangeExpander implements Java2D_PaintableInterface
{
	/**
	 * While a flag is false, its Min and Max are ignored, so the 0.0 defaults do not pull that
	 * range toward zero.
	 */
	public boolean ApplyX = false;
	public double MinX = 0.0;
	public double MaxX = 0.0;
	public boolean ApplyY = false;
	public double MinY = 0.0;
	public double MaxY = 0.0;
	public boolean ApplyC = false;
	public double MinC = 0.0;
	public double MaxC = 0.0;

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
	}
	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
	{
		try
		{
			if(ApplyY)
			{
				rangeY.expandRange(MinY);
				rangeY.expandRange(MaxY);
			}
			if(ApplyX)
			{
				rangeX.expandRange(MinX);
				rangeX.expandRange(MaxX);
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
		try
		{
			if(ApplyC)
			{
				rangeC.expandRange(MinC);
				rangeC.expandRange(MaxC);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
