package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Scans traces and blanks picks by writing -9999, according to the trace's branch location and
 * whichever kill flags are set.
 */
public class TraceTable_BranchPickKiller extends TraceTable_ScannerBase
{
	// user settings
	public boolean KillOutsideAcceptanceZone = false;
	public boolean KillAllPicksOutsideBranch = false;
	public boolean KillPicksLessThanMinimimOffset = false;
	public boolean KillPicksGreaterThanMaximumOffset = false;

	// members
	protected int m_indexPick;

	// constructor
	public TraceTable_BranchPickKiller(ITraceTable traceTable, String pickCol) throws Exception
	{
		try
		{
			// A missing pick column leaves the index negative, and work then does nothing.
			if (traceTable.column_exists(pickCol))
				m_indexPick = traceTable.column_indexOfColumn(pickCol);
			else
				m_indexPick = -999;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// following overridden, but we don't need to do anything
	@Override
	public void finishScan() throws Exception
	{
	}

	// number of picks killed so far
	public int NumKilled = 0;

	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_indexPick < 0)
				return;

			float pick = m_traceTable.getFloat(m_traceRow, m_indexPick);
			// Picks below -200, including the -9999 this class writes, count as absent, so a
			// killed pick is never counted twice.
			if (pick < -200)
				return;

			// Must run first, because the Location_ fields read below describe this trace's
			// midpoint and offset.
			m_branchAssignment.interpolateAtLocation(m_midX, m_midY, m_offset);

			// branch division

			// are we inside a shot-rec branch
			if (m_branchAssignment.Location_ExactBranch >= 1)
			{
				// if we don't care about this kind of error, then we're done
				if (!KillOutsideAcceptanceZone)
					return;

				// we care about this kind
				// within the big radius?
				double diff = Math.abs(m_branchAssignment.Location_PickTime - pick);
				double killRadius = m_branchAssignment.getKillRadius();
				if (diff > killRadius)
				{
					m_traceTable.putFloat(m_traceRow, m_indexPick, -9999f);
					NumKilled++;
				}
			}
			else // we are in a grid cell somewhere - no branch defined here
			{
				// Each rule kills and returns on its first match, so NumKilled rises at most once
				// per trace.
				if (KillAllPicksOutsideBranch)
				{
					m_traceTable.putFloat(m_traceRow, m_indexPick, -9999f);
					NumKilled++;
					return;
				}

				if (KillPicksLessThanMinimimOffset)
				{
					// if offset is less than minimum
					if (m_branchAssignment.Location_OffsetLessThanFirst)
					{
						m_traceTable.putFloat(m_traceRow, m_indexPick, -9999f);
						NumKilled++;
						return;
					}

				}

				if (KillPicksGreaterThanMaximumOffset)
				{
					if (m_branchAssignment.Location_OffsetMoreThanLast)
					{
						m_traceTable.putFloat(m_traceRow, m_indexPick, -9999f);
						NumKilled++;
						return;
					}
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}

	}

}
