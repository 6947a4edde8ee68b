/*
 * Estimates a value for each trace from its offset and pick time, grids these estimates over the
 * midpoints, and after the scan stores the grid value nearest each shot and receiver as a new
 * column in the geometry database. Unlike the energy variant, finishScan here finishes the
 * interpolation and also writes and reloads the tables, so no separate copy call is needed.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Grid3D;

public class TraceTable_ComputeV0 extends TraceTable_ScannerBase
{
	// members
	protected int m_indexPick;
	protected String m_colName;
	protected Grid3D m_grid;
	protected double m_maxOff;

	// constructor
	public TraceTable_ComputeV0(ITraceTable traceTable, String pickCol, String colNameV0, double maxOff, double gridSize,
			Grid3D grid) throws Exception
	{
		try
		{
			// If the pick column is missing, the index is -999 and work returns at once.
			if (traceTable.column_exists(pickCol))
				m_indexPick = traceTable.column_indexOfColumn(pickCol);
			else
				m_indexPick = -999;

			m_colName = colNameV0;

			m_grid = grid;
			m_grid.interp_Prep();

			m_maxOff = maxOff;

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void finishScan() throws Exception
	{
		try
		{
			// The interpolation must finish before getNearestValue reads the grid below.
			m_grid.interp_Finish(3);

			// now add a column to shot table, and reload geometry from database
			int indexV0 = m_shotTable.column_append(m_colName, DataType.Double);

			// update shot table
			for (int row = 0; row < m_shotTable.row_count(); row++)
			{
				double x = m_shotTable.getDouble(row, m_indexShotX);
				double y = m_shotTable.getDouble(row, m_indexShotY);
				float v = m_grid.getNearestValue(x, y);
				m_shotTable.putDouble(row, indexV0, (double) v);
			}

			// write to database
			m_project.geometryDatabase().writeColumnContentsToDatabase(m_shotTable, m_colName);

			// now add a column to rec table, and reload geometry from database
			indexV0 = m_recTable.column_append(m_colName, DataType.Double);

			// update rec table
			for (int row = 0; row < m_recTable.row_count(); row++)
			{
				double x = m_recTable.getDouble(row, m_indexRecX);
				double y = m_recTable.getDouble(row, m_indexRecY);
				float v = m_grid.getNearestValue(x, y);
				m_recTable.putDouble(row, indexV0, (double) v);
			}

			// write to database
			m_project.geometryDatabase().writeColumnContentsToDatabase(m_recTable, m_colName);

			// reload traces from database
			m_project.reloadAllData();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override
	public void work() throws Exception
	{
		try
		{
			if (m_indexPick < 0)
				return;

			float pick = m_traceTable.getFloat(m_traceRow, m_indexPick);

			// Picks under 7, including negative markers such as -9999, are skipped, so the
			// division below never meets a zero or near-zero pick.
			if (pick < 7)
				return;

			if (m_offset > m_maxOff)
				return;

			// The estimate is 1000 times offset divided by pick; for example, offset 1500 and pick
			// 500 give 3000.
			float v = 1000f * (float) (m_offset / pick);
			m_grid.interp_Add(m_midX, m_midY, v, 1.0f);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}

	}
}
