package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

// This class accumulates line-fitting statistics for each grid cell.
//
public class AxisGrid_LinearFit extends AxisGridBase
{
	/**
	 * Largest per-cell point count seen so far across all addPoint calls.
	 */
	protected int   m_maxCount  = 0;     // Maximum count for a cell.
	public    int [][] Count    = null; // Number of points accumulated in each cell.
	public  float [][] SumU     = null; // Sum of U values.
	public  float [][] SumUU    = null; // Sum of U*U values.
	public  float [][] SumUV    = null; // Sum of U*V values.
	public  float [][] SumV     = null; // Sum of V values.
	public  float [][] Weight   = null; // Weight of data points in this cell or surrounding cells.
	public boolean[][] Valid    = null; // True if the local fit is reliable.
	public   float[][] Alpha    = null; // Main 'alpha' fitting parameter.
	public   float[][] Beta     = null; // Main 'beta'  fitting parameter.
	protected int      m_smearRadius = 0; // Cells around the central one to affect.

	// This is the constructor.
	//
	public AxisGrid_LinearFit(double ox, double oy, double sx, double sy, int nx, int ny, int smearRadius) throws Exception
	{
		try {
			// Save parameters.
			//
			prep(ox, oy, sx, sy, nx, ny);
			m_smearRadius = smearRadius;
			// Smear radius is clamped to 0..10, so one point touches at most a 21 x 21 block of
			// cells.
			m_smearRadius = Math.max(m_smearRadius,  0);
			m_smearRadius = Math.min(m_smearRadius, 10);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// This computes the fitting parameters.
	//
	public void compute() throws Exception
	{
		try {
			int    numValid = 0; // Number of cells with good data.
			double sumU     = 0;
			double sumUU    = 0;
			double sumUV    = 0;
			double sumV     = 0;
			double a        = 0;
			double b        = 0;
			double denom    = 0;

			// Perform initial fitting pass.
			//
			for (int x = 0; x < m_numCellsX; x++) {
				for (int y = 0; y < m_numCellsY; y++) {
					Valid[x][y] = false;
					int N = Count[x][y];
					// At least six accumulated points are needed before a cell gets its own fit.
					if (N >= 6) {
						sumU  = SumU [x][y];
						sumUU = SumUU[x][y];
						sumUV = SumUV[x][y];
						sumV  = SumV [x][y];
						// Weight is set even if the fit below fails; the fill pass then overwrites
						// it.
						Weight[x][y] = N;
						// Least-squares fit of v = Alpha*u + Beta. A near-zero denominator means
						// the u values barely vary, so the cell stays invalid.
						denom = N*sumUU - sumU*sumU;
						if (Math.abs(denom) > 0.00001) {
							numValid++;
							b = (sumV*sumUU - sumU*sumUV) / denom;
							a = (  N*sumUV  - sumU*sumV ) / denom;
							Alpha[x][y] = (float)a;
							Beta [x][y] = (float)b;
							Valid[x][y] = true;
						}
					}
				}
			}

			// With no valid cell, the fill loop below could never finish, so all cells are left
			// invalid.
			if (numValid < 1) {
				return;
			}

			// If some cells did not have good data, fill them in by looking for surrounding cells.
			//
			int  count = 0;
			int  minIndexX = 0;
			int  maxIndexX = 0;
			int  minIndexY = 0;
			int  maxIndexY = 0;
			int  ix        = 0;
			int  iy        = 0;
			double dx      = 0;
			double dy      = 0;
			double dw      = 0;
			float  w       = 0;
			float  sumAlpha  = 0;
			float  sumBeta   = 0;
			float  sumWeight = 0;
			boolean bad    = true;
			// Cells filled in a pass become valid at once and can feed later cells in the same
			// pass. Passes repeat until no cell within 4 cells of a valid one remains empty.
			while (bad) {
				bad = false;
				for (int x = 0; x < m_numCellsX; x++) {
					for (int y = 0; y < m_numCellsY; y++) {
						if (Valid[x][y] == false) {
							// Loop around searching for valid cells.
							sumAlpha  = 0;
							sumBeta   = 0;
							// A tiny seed keeps the divisions below from dividing by zero.
							sumWeight = (float)1.0e-40;
							minIndexX = minIndexX(x, 4);
							maxIndexX = maxIndexX(x, 4);
							minIndexY = minIndexY(y, 4);
							maxIndexY = maxIndexY(y, 4);
							count = 0;
							for (ix = minIndexX; ix <= maxIndexX; ix++) {
								for (iy = minIndexY; iy <= maxIndexY; iy++) {
									if (Valid[ix][iy] == true) {
										count++;
										dx = x - ix;
										dy = y - iy;
										// Inverse-square-style falloff, e.g. dx=2, dy=0 gives 1/5
										// = 0.2, and dx=1, dy=1 gives 1/3.
										dw = 1 / (1 + dx*dx + dy*dy);
										w = (float)dw * Weight[ix][iy];
										sumAlpha  += w * Alpha[ix][iy];
										sumBeta   += w * Beta[ix][iy];
										sumWeight += w;
									}
								}
							}
							if (count >= 1) {
								Valid[x][y] = true;
								// A filled cell carries the summed neighbour weight, so later
								// fills lean on it like real data.
								Weight[x][y] = sumWeight;
								Alpha [x][y] = sumAlpha / sumWeight;
								Beta  [x][y] = sumBeta  / sumWeight;
							}
							else {
								bad = true;
							}
						}
					}
				}
				// If any of the cells didn't have valid data, loop back and try again.
			}

		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// This adds a point to the grid.
	//
	public void addPoint(double x, double y, float u, float v) throws Exception
	{
		try {
			// Prepare the internal variables.
			//
			prepInternalIndex(x, y);
			int minIndexX = minIndexX(TempIndexX, m_smearRadius);
			int maxIndexX = maxIndexX(TempIndexX, m_smearRadius);
			int minIndexY = minIndexY(TempIndexY, m_smearRadius);
			int maxIndexY = maxIndexY(TempIndexY, m_smearRadius);
			int ix = 0;
			int iy = 0;

			// Add the point.
			//
			for (ix = minIndexX; ix <= maxIndexX; ix++) {
				for (iy = minIndexY; iy <= maxIndexY; iy++) {
					// Every cell in the smear window gets the point, so cell sums describe a
					// neighbourhood, not a single cell.
					Count[ix][iy]++;
					m_maxCount = Math.max(m_maxCount, Count[ix][iy]);
					SumU [ix][iy] += u;
					SumUU[ix][iy] += u*u;
					SumUV[ix][iy] += u*v;
					SumV [ix][iy] += v;
				}
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	// This prepares the grid cells and indexing.
	//
	protected void prep(double ox, double oy, double sx, double sy, int nx, int ny) throws Exception
	{
		try {
			// Save the grid parameters.
			//
			m_originX    = ox;
			m_originY    = oy;
			m_cellSizeX  = sx;
			m_cellSizeY  = sy;
			m_numCellsX  = nx;
			m_numCellsY  = ny;
			// Multiplying in long keeps a large nx*ny from overflowing int before the checks.
			long total   = (long)nx * (long)ny;

			// Error-check the total number of cells.
			//
			if (total < 1) {
				throw new Exception("(total < 1)");
			}

			// Caps the nine per-cell arrays at under 50 million cells each.
			if (total >= 50000000) {
				throw new Exception("total >= 50000000");
			}

			// Construct and initialize the various grids.
			//
			Count  = new   int[nx][ny];
			SumU   = new float[nx][ny];
			SumUU  = new float[nx][ny];
			SumUV  = new float[nx][ny];
			SumV   = new float[nx][ny];
			Weight = new float[nx][ny];
			Alpha  = new float[nx][ny];
			Beta   = new float[nx][ny];
			Valid  = new boolean[nx][ny];
			for (int x = 0; x < m_numCellsX; x++) {
				for (int y = 0; y < m_numCellsY; y++) {
					Valid [x][y] = false;
					Count [x][y] =  0;
					// Sums start at a tiny nonzero value rather than zero.
					SumU  [x][y] = (float)1.0e-40;
					SumUU [x][y] = (float)1.0e-40;
					SumUV [x][y] = (float)1.0e-40;
					Weight[x][y] = (float)1.0e-40;
					SumV  [x][y] = (float)1.0e-40;
				}
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
}
