/*
 * Numeric helpers for 3D float grids, 1D double arrays and a 2D segment intersection. The static
 * grid methods index arrays as [x][y][z] and take all three sizes from the first row, so they
 * expect rectangular grids. computeIntersection and interpolateArray are instance methods that
 * keep state in fields: inputs and results in one case, a reusable scratch buffer in the other.
 * They are normally reached through the lazily created singleton, so concurrent callers would
 * share that state. Exceptions go to ExceptionMonitor.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

public class Tools_Math
{
	/**
	 * Set the endpoints of segment A (AX1,AY1)-(AX2,AY2) and segment B (BX1,BY1)-(BX2,BY2) before
	 * calling computeIntersection. It writes R, S, X and Y.
	 */
	public double AX1,AY1,AX2,AY2,BX1,BY1,BX2,BY2,R,S,X,Y;
	
	/**
	 * Blends each cell in place: a blend of 1 restores the start value and 0 keeps the current
	 * value. For example, b=0.25, start 8 and current 4 give 0.25*8+0.75*4 = 5. Sizes come from
	 * start_array, so current_array and blend must be at least as large.
	 */
	public static void apply_constraint(float[][][] start_array,float[][][] current_array,float[][][] blend)
	{
		try
		{
			int nx = start_array.length;
			int ny = start_array[0].length;
			int nz = start_array[0][0].length;
			for(int x = 0; x < nx; x++)
			{
				for(int y = 0; y < ny; y++)
				{
					for(int z = 0; z < nz; z++)
					{
						float b = blend[x][y][z];
						current_array[x][y][z] = b * start_array[x][y][z]+(1.0f-b) * current_array[x][y][z];
					}
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * An empty outer or middle array throws at the [0] access, so the method returns null.
	 */
	public static float[][][] clone(float[][][] array)
	{
		try
		{
			int nx = array.length;
			int ny = array[0].length;
			int nz = array[0][0].length;
			float[][][] temp = new float[nx][ny][nz];
			for(int x = 0; x < nx; x++)
				for(int y = 0; y < ny; y++)
					for(int z = 0; z < nz; z++)
						temp[x][y][z] = array[x][y][z];
			return temp;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	// In-place smoothing with inverse-distance weights over a box of radius radh (x, y) and radz (z)
	public static void smooth_3d(float[][][] array,int radh,int radz)
	{
		try
		{
			int nx = array.length;
			int ny = array[0].length;
			int nz = array[0][0].length;
			// Smoothing reads from this copy, so every output uses original neighbour values and
			// never values already smoothed on this pass.
			float[][][] temp = new float[nx][ny][nz];
			for(int x = 0; x < nx; x++)
				for(int y = 0; y < ny; y++)
					for(int z = 0; z < nz; z++)
						temp[x][y][z] = array[x][y][z];
			for(int x = 0; x < nx; x++)
			{
				for(int y = 0; y < ny; y++)
				{
					for(int z = 0; z < nz; z++)
					{
						// The box is clipped at the grid edges, so border cells average over fewer
						// neighbours.
						int minx = Math.max(x - radh,0);
						int maxx = Math.min(x + radh,nx - 1);
						int miny = Math.max(y - radh,0);
						int maxy = Math.min(y + radh,ny - 1);
						int minz = Math.max(z - radz,0);
						int maxz = Math.min(z + radz,nz - 1);
						
						double s1 = 0;
						double s2 = 0;
						for(int ix = minx; ix <= maxx; ix++)
						{
							for(int iy = miny; iy <= maxy; iy++)
							{
								for(int iz = minz; iz <= maxz; iz++)
								{
									// Adding 1.5 per axis keeps the centre weight finite. The
									// centre gets 1/4.5 ≈ 0.222, and a neighbour one step away
									// along x gets 1/(2.5+1.5+1.5) ≈ 0.182.
									double dx = 1.5 + Math.abs(x - ix);
									double dy = 1.5 + Math.abs(y - iy);
									double dz = 1.5 + Math.abs(z - iz);
									double w = 1.0 / (dx + dy + dz);
									s1 = s1 + w * temp[ix][iy][iz];
									s2 = s2 + w; 
								}
							}
						}
						// Dividing by the weight sum normalises the result, so a constant grid
						// stays unchanged. s2 is never zero because the box always includes the
						// centre.
						array[x][y][z] = (float)(s1/s2);
					}
				}
			}
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	// Intersects segment A with segment B; sets X, Y and the parameters R (along B) and S (along A)
	public boolean computeIntersection()
	{
		try
		{
			// R is solved from cross products of the direction vectors. A near-zero denominator
			// means the segments are parallel, and the method returns false before touching any
			// output field.
			double numerator = (BX1 - AX1) * (AY2 - AY1) - (BY1 - AY1) * (AX2 - AX1);
			double denominator = (BY2 - BY1) * (AX2 - AX1) - (BX2 - BX1) * (AY2 - AY1);
			if (Math.abs(denominator) < 0.000000000001) return false;
			R = numerator / denominator;
			X = BX1 + R * (BX2 - BX1);
			Y = BY1 + R * (BY2 - BY1);
			// S is taken from the Y coordinate when segment A spans more than one unit in Y,
			// otherwise from X. This avoids dividing by a small Y span.
			if (Math.abs(AY2 - AY1) > 1.0) S = (Y - AY1) / (AY2 - AY1);
			else S = (X - AX1) / (AX2 - AX1);
			// Both ranges are half-open: a hit at a start point counts but one at an end point
			// does not. Chained segments sharing an endpoint therefore report that point once.
			return S >= 0.0 && S < 1.0 && R >= 0.0 && R < 1.0;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
	}
	
	protected static Tools_Math m_singleton = null;
	
	public static Tools_Math singleton()
	{
		try
		{
			if (m_singleton == null) m_singleton = new Tools_Math();
			return m_singleton;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	
	/**
	 * Scratch copy of the input. It grows to the longest array seen and never shrinks.
	 */
	protected double[] m_tempDouble = new double[100];
	
	// Replaces values outside [min,max] by edge extension or linear interpolation between valid neighbours
	public boolean interpolateArray(double[] array,double min,double max)
	{
		try
		{
			if (array == null) return false;
			if (array.length < 1) return false;
			if (m_tempDouble.length < array.length) m_tempDouble = new double[array.length];
			int minIndex = Integer.MAX_VALUE;
			int maxIndex = Integer.MIN_VALUE;
			for(int n = 0; n < array.length; n++)
			{
				m_tempDouble[n] = array[n];
				if (array[n] >= min && array[n] <= max)
				{
					minIndex = Math.min(n,minIndex);
					maxIndex = Math.max(n,maxIndex);
				}
			}
			// When no element lies in [min,max], the method returns false and leaves the array
			// unchanged.
			if (maxIndex < minIndex) return false;
			// Values before the first valid index and after the last one are filled with those
			// edge values.
			for(int n = 0; n < minIndex; n++) array[n] = array[minIndex];
			for(int n = maxIndex + 1; n < array.length; n++) array[n] = array[maxIndex];
			for(int n = minIndex + 1; n < maxIndex ; n++)
			{
				if (array[n] >= min && array[n] <= max) continue;
				int imin = n - 1;
				while(m_tempDouble[imin] < min || m_tempDouble[imin] > max) imin--;
				int imax = n + 1;
				while(m_tempDouble[imax] < min || m_tempDouble[imax] > max) imax++;
				// For example, valid values 10 at index 2 and 40 at index 5 give, for n=3, ta=1/3
				// and tb=2/3, so the result is 40/3+20/3 = 20.
				double ta = (double)(n - imin)/(double)(imax - imin);
				double tb = (double)(imax - n)/(double)(imax - imin);
				array[n] = ta * m_tempDouble[imax] + tb * m_tempDouble[imin];
			}
			return true;
		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return false;}
	}
}
