/*
 * Chooses tick spacing for plot axes.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

public class Tools_Plot
{
	// Picks a tick spacing of the form 10^k, 10^k/2 or 10^k/5 giving roughly the requested tick count
	public static double tickMarkInterval(double range,int approximateTickCount)
	{
		try
		{
			// The requested count is clamped to 5..100. A value below 5 therefore still aims for
			// at least 5 ticks.
			approximateTickCount = Math.min(approximateTickCount,100);
			approximateTickCount = Math.max(approximateTickCount,5);
			int maximumTickCount = 2 * approximateTickCount;
			int minimumTickCount = approximateTickCount / 2;
			// Spacing starts at 0.01 and grows by factors of 10 until at most twice the requested
			// count fits. It then tries halving, and finally divides by 2.5 to give one fifth of
			// the power of ten. For example, range 37 with 10 ticks reaches 10 (3 ticks, not above
			// 5), then halves to 5 (7 ticks) and returns 5.
			range = Math.max(0.01,range);
			double mark = 0.01;
			int actualTickCount = (int)(range/mark);
			while(actualTickCount > maximumTickCount)
			{
				mark *= 10.0;
				actualTickCount = (int)(range/mark);
			}
			if (actualTickCount > minimumTickCount) return mark;
			mark /= 2.0;
			actualTickCount = (int)(range/mark);
			if (actualTickCount > minimumTickCount) return mark;
			mark /= 2.5;
			return mark;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return range/5.0;}
	}
}
