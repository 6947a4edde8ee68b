/*
 * Writes into FBP_User the direct-arrival time for a velocity rising linearly as V0 + K z, whose
 * rays are circles centred at zc = -V0/K, the level where velocity would reach zero.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceTable_Scanner_V0PlusKZ extends TraceTable_ScannerBase
{
	public double V0 = 3000;
	public double K = 2.0;
	protected int m_indexToCol = -9999;

	@Override
	public void finishScan() throws Exception
	{
	}
	public boolean WorkCalled = false;

	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_indexToCol < 0)
			{
				m_indexToCol = m_traceTable.column_indexOfColumn("FBP_User");
			}

			float time = 0;
			double zi = 0;
			double zf = 0;
			double xf = m_offset;
			double xi = 0;
			double xc = (xf + xi) / 2;
			double zc = -V0 / K;

			double r = Math.sqrt(0.25 * m_offset * m_offset + zc * zc);

			double top = r + xc - xi;
			double bottom = r + xc - xf;
			// This equals (2/K) asinh(K x / 2 V0), in milliseconds; an offset of 0 gives 0.
			time = 1000 * (float) (Math.log(top / bottom) / K);

			m_traceTable.putFloat(m_traceRow, m_indexToCol, time);
			return;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
