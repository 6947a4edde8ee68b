/*
 * Kills picks that stray from a moveout trend: each trace's trend time, taken at its midpoint and
 * offset, gives a window of plus or minus the radius, and a pick in the named column outside it
 * becomes -9999.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.MoveoutTrendData;

public class TraceTable_Scanner_KillPicksUsingTrends extends TraceTable_ScannerBase
{
	protected MoveoutTrendData m_moveoutTrendData;

	protected float m_radius;
	protected String m_colName;
	/**
	 * -9999 means not yet resolved; any value above 1000 means the column is missing, so storing
	 * 100000 makes every later call return at once.
	 */
	protected int m_colIndex = -9999;

	public TraceTable_Scanner_KillPicksUsingTrends(String colName, float radius, MoveoutTrendData mtd)
	{

		try
		{
			m_moveoutTrendData = mtd;
			// The radius is at least 5.
			m_radius = Math.max(radius, 5);
			m_colName = colName;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	// TraceTable_ScannerBase overrides.
	//----------------------------------
	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_colIndex > 1000) return;
			if (m_colIndex < 0)
			{
				if (m_traceTable.column_exists(m_colName))
				{
					m_colIndex = m_traceTable.column_indexOfColumn(m_colName);
				}
				else
				{
					m_colIndex = 100000;
				}
			}
			if (m_colIndex > 1000) return;

			// Kill this pick if outside valid range.
			//---------------------------------------
			float time = m_moveoutTrendData.getTime(m_midX, m_midY, (float) m_offset, true);
			float min = time - m_radius;
			float max = time + m_radius;
			float pick = m_traceTable.getFloat(m_traceRow,m_colIndex);
			// With a trend time of 120 and radius 10, picks from 110 to 130 survive and 109.9 is
			// killed.
			if (pick < min || pick > max)
			{
				m_traceTable.putFloat(m_traceRow, m_colIndex, -9999);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void finishScan() throws Exception
	{
	}


}
