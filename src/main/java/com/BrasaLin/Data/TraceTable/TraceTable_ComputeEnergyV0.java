/*
 * Builds an energy map over trace midpoints and writes it back as a new column on the shot and
 * receiver tables. The constructor resolves the energy column and prepares the grid. work adds
 * each qualifying trace's energy at its midpoint with weight 1. finishScan completes the
 * interpolation, and copyToTables must run after it to sample the grid and save the result. The
 * grid is the caller's object and is exposed through grid().
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Grid3D;

public class TraceTable_ComputeEnergyV0 extends TraceTable_ScannerBase
{
	// members
	protected int m_indexEnergy;
	protected String m_colName;
	protected Grid3D m_grid;
	protected double m_maxOff;

	// constructor
	public TraceTable_ComputeEnergyV0(ITraceTable traceTable, String energyCol, String colNameV0, double maxOff,
			double gridSize, Grid3D grid) throws Exception
	{
		try
		{
			// A missing column stores -999, which makes work skip every trace.
			if (traceTable.column_exists(energyCol))
				m_indexEnergy = traceTable.column_indexOfColumn(energyCol);
			else
				m_indexEnergy = -999;

			m_colName = colNameV0;

			m_grid = grid;
			// Prepares the grid before any interp_Add call that work makes.
			m_grid.interp_Prep();

			m_maxOff = maxOff;

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public Grid3D grid()
	{
		return m_grid;
	}

	@Override
	public void finishScan() throws Exception
	{
		try
		{
			m_grid.interp_Finish(3);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Each shot and receiver gets the grid value nearest its own X and Y, stored as a double in a
	 * column appended under m_colName. Both tables are written to the geometry database before the
	 * whole project reloads.
	 */
	public void copyToTables() throws Exception
	{
		try
		{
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
			if (m_indexEnergy < 0)
				return;

			float energy = m_traceTable.getFloat(m_traceRow, m_indexEnergy);

			// Traces beyond the maximum offset add nothing to the grid, and neither do negative
			// energies.
			if (m_offset > m_maxOff)
				return;

			if (energy < 0)
				return;

			m_grid.interp_Add(m_midX, m_midY, energy, 1.0f);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}

	}
}
