/*
 * Holds per-point survey geometry as parallel arrays indexed by row: coordinates, elevation,
 * depth, kill flag, ID, uphole time and water depth. Per-row, per-branch arrays add velocities,
 * delay times, anisotropy terms and corrections. Rows are loaded from a table or allocated empty,
 * and external data keyed by point ID is mapped to rows through a lazily built ID lookup. The copy
 * methods move branch data in and out in the caller's order and check that the IDs, and for
 * outgoing data the coordinates, match.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class GeometryData
{
	int _nRows = 0;
	double[] _easting = null;
	double[] _northing = null;
	double[] _elevation = null;
	float[] _depth = null;
	boolean[] _killed = null;
	int[] _id = null;

	/**
	 * Indexed [row][branch] with nMaxBranch + 1 columns; these stay null until copyDelayTimeData
	 * allocates them.
	 */
	float[][] m_velocity = null;
	float[][] m_delayTime = null;
	float[][] m_delayTimeAnisAz = null;
	float[][] m_delayTimeAnisMag = null;

	public float[][] UpholeCorrectionTime = null;
	public float[][] WaterBottomCorrectionTime = null;
	float[] _upholeTime = null;
	float[] _waterDepth = null;

	int _nMaxBranch = 0;

	/**
	 * Dense ID-to-row cache built by getRowFromID. Only allocate clears it, so setId changes are
	 * not reflected once it is built.
	 */
	transient int[] _idRowLookup = null;

	public GeometryData()
	{

	}

	public GeometryData(int nRows)
	{
		allocate(nRows);
	}

	public int getMaxBranch()
	{
		return _nMaxBranch;
	}

	public float[][] getVelocities()
	{
		return m_velocity;
	}

	public float[][] getDelayTimes()
	{
		return m_delayTime;
	}

	public float[] getPointDepths()
	{
		return _depth;
	}

	public float[] getUpholeTimes()
	{
		return _upholeTime;
	}

	public float[] getWaterDepths()
	{
		return _waterDepth;
	}

	public double[] getX()
	{
		return _easting;
	}

	public double[] getY()
	{
		return _northing;
	}

	public boolean[] getKilled()
	{
		return _killed;
	}

	public int[] getID()
	{
		return _id;
	}

	/**
	 * Replaces all per-row arrays with zeroed ones of nRows length and drops the ID cache; the
	 * per-branch arrays are left untouched.
	 */
	final void allocate(int nRows)
	{
		_nRows = nRows;
		_easting = new double[nRows];
		_northing = new double[nRows];
		_elevation = new double[nRows];
		_depth = new float[nRows];
		_id = new int[nRows];
		_killed = new boolean[nRows];

		_idRowLookup = null;

		_upholeTime = new float[nRows];
		_waterDepth = new float[nRows];
	}

	/**
	 * Reads the ID column named after the table (table "Shot" uses "ShotID") along with Easting,
	 * Northing and Elevation. Optional columns that are absent leave 0 or false, and any error is
	 * recorded and rethrown.
	 */
	public GeometryData(Table_Abstract table) throws Exception
	{
		try
		{
			String sTableName = table.name();

			String sIdColumn = sTableName + "ID";
			int idColumn = table.column_indexOfColumn(sIdColumn);

			int iNorthingColumn = table.column_indexOfColumn("Northing");
			int iEastingColumn = table.column_indexOfColumn("Easting");
			int iElevationColumn = table.column_indexOfColumn("Elevation");

			int iKilledColumn = -1;

			if (table.column_exists("Killed"))
			{
				iKilledColumn = table.column_indexOfColumn("Killed");
			}

			int iPointDepthColumn = -1;
			if (table.column_exists("PointDepth"))
			{
				iPointDepthColumn = table.column_indexOfColumn("PointDepth");
			}

			int iUpholeTimeColumn = -1;
			if (table.column_exists("UpholeTime"))
			{
				iUpholeTimeColumn = table.column_indexOfColumn("UpholeTime");
			}

			int iWaterDepthColumn = -1;
			if (table.column_exists("WaterDepth"))
			{
				iWaterDepthColumn = table.column_indexOfColumn("WaterDepth");
			}

			int nRows = table.row_count();
			allocate(nRows);

			for (int i = 0; i < nRows; i++)
			{

				int id = table.getInt(i, idColumn);
				double dEasting = table.getDouble(i, iEastingColumn);
				double dNorthing = table.getDouble(i, iNorthingColumn);
				double dElevation = table.getDouble(i, iElevationColumn);
				float fPointDepth = 0f;
				float fUpholeTime = 0f;
				float fWaterDepth = 0f;
				boolean bKilled = false;

				if (iPointDepthColumn >= 0)
				{
					fPointDepth = table.getFloat(i, iPointDepthColumn);
				}

				if (iKilledColumn >= 0)
				{
					bKilled = table.getBool(i, iKilledColumn);
				}

				if (iUpholeTimeColumn >= 0)
				{
					fUpholeTime = table.getFloat(i, iUpholeTimeColumn);
				}

				if (iWaterDepthColumn >= 0)
				{
					fWaterDepth = table.getFloat(i, iWaterDepthColumn);
				}

				_easting[i] = dEasting;
				_northing[i] = dNorthing;
				_elevation[i] = dElevation;
				_depth[i] = fPointDepth;

				_upholeTime[i] = fUpholeTime;
				_waterDepth[i] = fWaterDepth;

				_killed[i] = bKilled;
				_id[i] = id;
			}
		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Builds the lookup on first use, sized to the largest ID plus one, with -1 for IDs that have
	 * no row. With IDs {3, 7}, the array has length 8, [3]=0, [7]=1, and every other slot is -1.
	 */
	public int getRowFromID(int id)
	{
		if (_idRowLookup == null)
		{
			int iMaxID = 0;
			for (int i = 0; i < _nRows; i++)
			{
				int tmpID = _id[i];
				if (tmpID >= iMaxID)
				{
					iMaxID = tmpID;
				}
			}

			iMaxID++;

			_idRowLookup = new int[iMaxID];
			for (int i = 0; i < iMaxID; i++)
			{
				_idRowLookup[i] = -1;
			}

			for (int i = 0; i < _nRows; i++)
			{
				int tmpID = _id[i];
				// If two rows share an ID, the later row wins.
				_idRowLookup[tmpID] = i;
			}
		}

		// IDs that are negative or above the largest stored ID return -1 rather than failing.
		if (id >= 0 && id < _idRowLookup.length)
		{
			return _idRowLookup[id];
		}

		return -1;
	}

	public double getEasting(int i)
	{
		return _easting[i];
	}

	public void setEasting(int i, double dVal)
	{
		_easting[i] = dVal;
	}

	public double getNorthing(int i)
	{
		return _northing[i];
	}

	public void setNorthing(int i, double dVal)
	{
		_northing[i] = dVal;
	}

	public double getElevation(int i)
	{
		return _elevation[i];
	}

	public void setElevation(int i, double dVal)
	{
		_elevation[i] = dVal;
	}

	public float getDepth(int i)
	{
		return _depth[i];
	}

	public void setDepth(int i, float fVal)
	{
		_depth[i] = fVal;
	}

	public float getWaterDepth(int i)
	{
		return _waterDepth[i];
	}

	public void setWaterDepth(int i, float fVal)
	{
		_waterDepth[i] = fVal;
	}

	public float getUpholeTime(int i)
	{
		return _upholeTime[i];
	}

	public void setUpholeTime(int i, float fVal)
	{
		_upholeTime[i] = fVal;
	}

	public int getId(int i)
	{
		return _id[i];
	}

	public void setId(int i, int id)
	{
		_id[i] = id;
	}

	public boolean getKilled(int i)
	{
		return _killed[i];
	}

	public void setKilled(int i, boolean bKilled)
	{
		_killed[i] = bKilled;
	}

	public int getRowCount()
	{
		return _nRows;
	}

	/**
	 * The branch comes first in the arguments but indexes the inner dimension of the storage.
	 */
	public float getVelocity(int branch, int iIndex)
	{
		return m_velocity[iIndex][branch];
	}

	public void setVelocity(int branch, int iIndex, float fVal)
	{
		m_velocity[iIndex][branch] = fVal;
	}

	public float getDelayTime(int branch, int iIndex)
	{
		return m_delayTime[iIndex][branch];
	}

	public void setDelayTime(int branch, int iIndex, float fVal)
	{
		m_delayTime[iIndex][branch] = fVal;
	}

	/**
	 * With anisotropy, the result is dt + mag·cos(2(azimuth − anisAz)), with angles in radians as
	 * Math.cos expects. For example, mag 4 gives dt+4 when the angles match and dt−4 when they
	 * differ by π/2.
	 */
	public float getDelayTime(int branch, int iIndex, double azimuth, boolean useAnisTerm, boolean useDipTerm)
	{
		if (!useAnisTerm)
		{
			return m_delayTime[iIndex][branch];
		}

		float dt = m_delayTime[iIndex][branch];
		float dtAnisAz = m_delayTimeAnisAz[iIndex][branch];
		float dtAnisMag = m_delayTimeAnisMag[iIndex][branch];

		double anis = dtAnisMag * Math.cos(2.0 * (azimuth - dtAnisAz));

		return dt + (float) anis;
	}

	/**
	 * Source arrays are indexed by the caller's position i and copied into the row whose ID is
	 * ids[i]. All arrays must be non-null, and ids must cover exactly as many entries as there are
	 * rows.
	 */
	public void copyDelayTimeData(int nMaxBranch, int[] ids, float[][] vel, float[][] dt, float[][] dtAnisAz, float[][] dtAnisMag, float[][] upholeCorrection, float[][] waterBottomCorrection) throws Exception
	{
		try
		{
			if (ids == null)
			{
				throw new Exception("null ids");
			}

			if (vel == null)
			{
				throw new Exception("null vel");
			}

			if (dt == null)
			{
				throw new Exception("null dt");
			}

			if (dtAnisAz == null)
			{
				throw new Exception("null dtAnisAz");
			}

			if (dtAnisMag == null)
			{
				throw new Exception("null dtAnisMag");
			}

			if (upholeCorrection == null)
			{
				throw new Exception("null upholeCorrection");
			}

			if (waterBottomCorrection == null)
			{
				throw new Exception("null waterBottomCorrection");
			}

			int nRows = ids.length;

			if (nRows != _nRows)
			{
				throw new Exception("row count mismatch : source row count = " + Integer.toString(_nRows) + " arg row count = " + Integer.toString(nRows));
			}

			// Reallocates on the first call or when the branch count changes, which discards any
			// earlier branch data.
			if (_nMaxBranch != nMaxBranch || m_velocity == null)
			{
				_nMaxBranch = nMaxBranch;
				m_velocity = new float[_nRows][_nMaxBranch + 1];
				m_delayTime = new float[_nRows][_nMaxBranch + 1];
				m_delayTimeAnisAz = new float[_nRows][_nMaxBranch + 1];
				m_delayTimeAnisMag = new float[_nRows][_nMaxBranch + 1];
				UpholeCorrectionTime = new float[_nRows][_nMaxBranch + 1];
				WaterBottomCorrectionTime = new float[_nRows][_nMaxBranch + 1];
			}

			for (int i = 0; i < nRows; i++)
			{
				int id = ids[i];
				// An ID with no matching row aborts the copy, leaving any rows already copied in
				// place.
				int iRowIndex = getRowFromID(id);
				if (iRowIndex < 0)
				{
					throw new Exception("could not find row index for id " + Integer.toString(id));
				}

				for (int iBranch = 0; iBranch <= nMaxBranch; iBranch++)
				{
					float fVel = vel[i][iBranch];
					float delayTime = dt[i][iBranch];
					float dtAnisAzVal = dtAnisAz[i][iBranch];
					float dtAnisMagVal = dtAnisMag[i][iBranch];

					float upholeCorrectionVal = upholeCorrection[i][iBranch];
					float waterBottomCorrectionVal = waterBottomCorrection[i][iBranch];

					m_velocity[iRowIndex][iBranch] = fVel;
					m_delayTime[iRowIndex][iBranch] = delayTime;
					m_delayTimeAnisAz[iRowIndex][iBranch] = dtAnisAzVal;
					m_delayTimeAnisMag[iRowIndex][iBranch] = dtAnisMagVal;

					UpholeCorrectionTime[iRowIndex][iBranch] = upholeCorrectionVal;
					WaterBottomCorrectionTime[iRowIndex][iBranch] = waterBottomCorrectionVal;
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Copies stored delay times into the caller's dt in the caller's order. It requires the branch
	 * count to match the allocated one and dt rows to hold at least nMaxBranch + 1 entries.
	 */
	public void copyDelayTimesToDelayTimeData(int nMaxBranch, int[] ids, float[][] dt, double[] x, double[] y) throws Exception
	{
		int nRows = ids.length;
		if (nRows != _nRows)
		{
			throw new Exception("row count mismatch : id rows : " + Integer.toString(nRows) + " table rows " + Integer.toString(_nRows));
		}

		if (_nMaxBranch != nMaxBranch)
		{
			throw new Exception("Max branch error");
		}

		for (int i = 0; i < nRows; i++)
		{
			int id = ids[i];
			int iRowIndex = getRowFromID(id);
			if (iRowIndex < 0)
			{
				throw new Exception("could not find row index for id " + Integer.toString(id));
			}

			double xTest = x[i];
			double yTest = y[i];
			double dataX = _easting[iRowIndex];
			double dataY = _northing[iRowIndex];

			// Coordinates must match exactly with double equality, so any rounding difference
			// throws.
			if ((xTest != dataX) || (yTest != dataY))
			{
				throw new Exception("coordinate error dt");
			}

			for (int iBranch = 0; iBranch <= nMaxBranch; iBranch++)
			{
				float delayTime = m_delayTime[iRowIndex][iBranch];
				dt[i][iBranch] = delayTime;
			}
		}
	}

	/**
	 * Mirrors the delay-time copy above but copies velocities, with the same ID and coordinate
	 * checks.
	 */
	public void copyVelocitiesToDelayTimeData(int nMaxBranch, int[] ids, float[][] vels, double[] x, double[] y) throws Exception
	{
		int nRows = ids.length;
		if (nRows != _nRows)
		{
			throw new Exception("row count mismatch : id rows : " + Integer.toString(nRows) + " table rows " + Integer.toString(_nRows));
		}

		if (_nMaxBranch != nMaxBranch)
		{
			throw new Exception("Max branch error");
		}

		for (int i = 0; i < nRows; i++)
		{
			int id = ids[i];
			int iRowIndex = getRowFromID(id);
			if (iRowIndex < 0)
			{
				throw new Exception("could not find row index for id " + Integer.toString(id));
			}

			double xTest = x[i];
			double yTest = y[i];
			double dataX = _easting[iRowIndex];
			double dataY = _northing[iRowIndex];

			if ((xTest != dataX) || (yTest != dataY))
			{
				throw new Exception("coordinate error vels");
			}

			for (int iBranch = 0; iBranch <= nMaxBranch; iBranch++)
			{
				float vel = m_velocity[iRowIndex][iBranch];
				vels[i][iBranch] = vel;
			}
		}
	}

	/**
	 * Adds the shift to one branch in every row; it fails if the branch arrays were never
	 * allocated.
	 */
	public void shiftDelayTimes(int branch, double shift) throws Exception
	{
		try
		{
			for (int row = 0; row < _nRows; row++)
			{
				m_delayTime[row][branch] += (float) shift;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	/**
	 * Raises each branch from 2 upward to at least one more than the previous branch, so branches
	 * 0 and 1 are never raised. Raised values cascade: 5, 5.5, 3 in branches 1 to 3 becomes 5, 6,
	 * 7. Returns whether any value changed.
	 */
	public boolean ensureDelayTimesIncrease() throws Exception
	{
		boolean bModifiedDelayTime = false;
		try
		{

			for (int row = 0; row < _nRows; row++)
			{
				for (int branch = 2; branch <= _nMaxBranch; branch++)
				{
					double delayTime1 = m_delayTime[row][branch - 1];
					double delayTime2 = m_delayTime[row][branch];

					if (delayTime2 < delayTime1 + 1)
					{
						m_delayTime[row][branch] = m_delayTime[row][branch - 1] + 1;
						bModifiedDelayTime = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}

		return bModifiedDelayTime;
	}

	/**
	 * Zeroes every branch of every row; like the uphole version below, it throws if
	 * copyDelayTimeData has not allocated the arrays.
	 */
	public void clearWaterBottomCorrections() throws Exception
	{
		try
		{
			for (int branch = 0; branch <= _nMaxBranch; branch++)
			{
				for (int row = 0; row < _nRows; row++)
				{
					WaterBottomCorrectionTime[row][branch] = 0f;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}

	}

	public void clearUpholeCorrections() throws Exception
	{
		try
		{
			for (int branch = 0; branch <= _nMaxBranch; branch++)
			{
				for (int row = 0; row < _nRows; row++)
				{
					UpholeCorrectionTime[row][branch] = 0f;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
}
