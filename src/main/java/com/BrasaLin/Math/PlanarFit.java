/*
 * Fits a plane z = A*x + B*y + C to points held in an in-memory table whose X, Y and Z double
 * columns the constructor creates. add appends one row, and clear empties the stored points.
 * leastSquaredFit reads every row, builds and solves 3x3 normal equations, and sets A, B and C.
 * errorL1 and errorL2 score the current coefficients over the stored rows as mean absolute and
 * root mean square residuals. Each method reports exceptions to ExceptionMonitor; the fit and
 * error methods rethrow them, while the constructor, add and clear do not.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;

public class PlanarFit
{
	public double A;
	public double B;
	public double C;

	protected Table_Abstract m_table = new Table_Memory();	
	/**
	 * Set by the constructor; if column creation throws, the remaining indices stay 0.
	 */
	protected int m_indexX = 0;
	protected int m_indexY = 0;
	protected int m_indexZ = 0;
	
	public PlanarFit()
	{
		try
		{
			m_indexX = m_table.column_append("X", DataType.Double);
			m_indexY = m_table.column_append("Y", DataType.Double);
			m_indexZ = m_table.column_append("Z", DataType.Double);
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); }
	}

	/**
	 * Mean absolute residual; with one point (1,1,5) and A=B=C=1 the model gives 3, the error is
	 * -2, and the result is 2/(1+1e-40), about 2. An empty table gives 0.
	 */
	public double errorL1() throws Exception
	{
		try
		{
			double errorSum = 0;
			// tiny start value avoids division by zero on an empty table
			double pointCount = 1e-40;
			for ( int row=0; row<m_table.row_count(); row++ )
			{
				double x = m_table.getDouble(row, m_indexX);
				double y = m_table.getDouble(row, m_indexY);
				double z = m_table.getDouble(row, m_indexZ);
				double modelZ = A*x + B*y + C;
				double error = modelZ-z;
				errorSum += Math.abs(error);
				pointCount++;
			}
			
			return errorSum / pointCount;
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); throw e; }
	}

	/**
	 * Squaring before averaging makes large residuals weigh more than in errorL1; an empty table
	 * gives 0.
	 */
	public double errorL2() throws Exception
	{
		try
		{
			double errorSum = 0;
			double pointCount = 1e-40;
			for ( int row=0; row<m_table.row_count(); row++ )
			{
				double x = m_table.getDouble(row, m_indexX);
				double y = m_table.getDouble(row, m_indexY);
				double z = m_table.getDouble(row, m_indexZ);
				double modelZ = A*x + B*y + C;
				double error = modelZ-z;
				errorSum += error*error;
				pointCount++;
			}
			
			return Math.sqrt(errorSum / pointCount);
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); throw e; }
	}
	
	
	public void leastSquaredFit() throws Exception
	{
		try
		{
			// Three unknowns need at least three rows.
			if ( m_table.row_count() < 3 ) throw new Exception("m_table.row_count() < 3");
			
			double Sx = 0;
			double Sy = 0;
			double Sz = 0;
			double Sxy = 0;
			double Sxx = 0;
			double Syy = 0;
			double Syz = 0;
			double Sxz = 0;
			double N = 0;

			for ( int row=0; row<m_table.row_count(); row++ )
			{
				double x = m_table.getDouble(row, m_indexX);
				double y = m_table.getDouble(row, m_indexY);
				double z = m_table.getDouble(row, m_indexZ);
				
				N++;
				Sxy += x*y;
				Sxz += x*z;
				Sxx += x*x;
				Syy += y*y;
				Syz += y*z;
				Sx += x;
				Sy += y;
				Sz += z;
			}

			// normal equations of the least squares fit z = A*x + B*y + C
			Matrix_Simple mainMat = new Matrix_Simple(3,3);
			// For points with (x,y) = (0,0), (1,0), (0,1) the rows are 1,0,1 / 0,1,1 / 1,1,3.
			mainMat.Data[0][0] = Sxx;
			mainMat.Data[0][1] = Sxy;
			mainMat.Data[0][2] = Sx;
			mainMat.Data[1][0] = Sxy;
			mainMat.Data[1][1] = Syy;
			mainMat.Data[1][2] = Sy;
			mainMat.Data[2][0] = Sx;
			mainMat.Data[2][1] = Sy;
			mainMat.Data[2][2] = N;

			Matrix_Simple leftMatX = new Matrix_Simple(3,1);
			leftMatX.Data[0][0] = Sxz;
			leftMatX.Data[1][0] = Syz;
			leftMatX.Data[2][0] = Sz;

			Matrix_Simple rightMatX = mainMat.solve(leftMatX);
			A = rightMatX.Data[0][0];
			B = rightMatX.Data[1][0];
			C = rightMatX.Data[2][0];
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); throw e; }
	}
	
	
	public void add(double x, double y, double z)
	{
		try
		{
			// The index returned for the new row is where the three values are written.
			int row = m_table.row_increment();
			m_table.putDouble(row, m_indexX, x);
			m_table.putDouble(row, m_indexY, y);
			m_table.putDouble(row, m_indexZ, z);
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); }
	}
	
	public void clear()
	{
		try
		{
			// A, B and C keep their last values until the next fit.
			m_table.row_clear(false);
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); }
	}
}
