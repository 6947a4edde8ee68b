/*
 * Writes a fixed Value into column ColumnIndex for each trace row that passes its filters: every
 * selector must report inside, each enabled polygon check for midpoint, receiver or shot must
 * pass, and RequireOutsideBranch rejects rows with a branch of 1 or more. An empty selector list
 * passes.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceTable_Scanner_SetValue extends TraceTable_ScannerBase
{
	public int ColumnIndex = -9999;
	public float Value = -9999;
	public boolean RequireOutsideBranch = false;
	public boolean SetIfInsideOffsetRange = false;
	public double MinimumOffset = 0;
	public double MaximumOffset = 0;


	public TraceTable_Scanner_SetValue() throws Exception
	{
	}


	// TraceTable_Scanner routines.
	//-----------------------------
	@Override
	public void finishScan() throws Exception
	{
	}

	// TraceTable_ScannerBase overrides.
	//----------------------------------
	@Override
	public void work() throws Exception
	{
		try
		{
			boolean ok = true;

			// Check against selectors.
			//-------------------------
			for (int n = 0; n < m_validSelectorList.size(); n++)
			{
				if (!m_validSelectorList.get(n).Inside) ok = false;
			}

			// Check user defined bounds.
			//---------------------------
			if (CheckIfMidInsidePolygon && !m_isMidInsidePolygon) ok = false;
			if (CheckIfRecInsidePolygon && !m_isRecInsidePolygon) ok = false;
			if (CheckIfShotInsidePolygon && !m_isShotInsidePolygon) ok = false;

			if (RequireOutsideBranch && m_branch >= 1) ok = false;

			// At this point ok will be true if we can set the value.
			//-------------------------------------------------------
			if (SetIfInsideOffsetRange)
			{
				// When SetIfInsideOffsetRange is on, this inclusive test alone decides, replacing
				// the earlier result; with a range of 100 to 500, offsets 100 and 500 are set even
				// if a selector failed.
				if (m_offset >= MinimumOffset && m_offset <= MaximumOffset)
				{
					ok = true;
				}
				else
				{
					ok = false;
				}
			}

			if (ok)
			{
				m_traceTable.putFloat(m_traceRow, this.ColumnIndex, Value);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
