/*
 * Fits y = A + B*x + C*x*x by least squares, using running power sums instead of stored points.
 * add folds each point into the sums and clears Valid. compute builds the 3x3 normal equations
 * from the sums, solves them with Matrix_Simple, and stores A, B, C. Valid becomes true only when
 * compute finishes without an exception, and clear resets the sums and the count.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

public class ParabolaFit
{
	/**
	 * These sums, with Count, are the only state kept: powers of x up to four and y times powers
	 * of x up to two fill every entry of the normal equations.
	 */
	public double SumX;
	public double SumXX;
	public double SumXXX;
	public double SumXXXX;
	public double SumY;
	public double SumXY;
	public double SumXXY;
	public int Count;
	
	public double A;
	public double B;
	public double C;
	
	public ParabolaFit()
	{
		SumX = 0;
		SumXX = 0;
		SumXXX = 0;
		SumXXXX = 0;
		SumY = 0;
		SumXY = 0;
		SumXXY = 0;
		Count = 0;
	}
	
	static public void test()
	{
		try
		{
			double expectedA = 0.5;
			double expectedB = -3;
			double expectedC = 5;
			
			ParabolaFit parabola = new ParabolaFit();
			for ( int n=0; n<100; n++ )
			{
				// Math.random is in [0,1), so x lies in [-20, 20).
				double x = -20 + 40*Math.random();
				double y = expectedA + expectedB*x + expectedC*x*x;
				parabola.add(x, y);
			}
			parabola.compute();
			double errora = parabola.A - expectedA;
			double errorb = parabola.B - expectedB;
			double errorc = parabola.C - expectedC;
			parabola.Valid = true;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add(e);
		}	
	}
	
	public double value(double x)
	{
		return A + B*x + C*x*x;
	}
	
	public void add(double x, double y)
	{
		// A new point makes the stored coefficients stale.
		Valid = false;
		Count++;
		SumX += x;
		SumXX += x*x;
		SumXXX += x*x*x;
		SumXXXX += x*x*x*x;
		SumY += y;
		SumXY += x*y;
		SumXXY += x*x*y;
	}
	
	public void clear()
	{
		Valid = false;
		SumX = 0;
		SumXX = 0;
		SumXXX = 0;
		SumXXXX = 0;
		SumY = 0;
		SumXY = 0;
		SumXXY = 0;
		Count = 0;
	}
	
	public boolean Valid = false;
	
	public void compute()
	{
		try
		{
			// Zeroing first means that if solve throws, A, B and C read as zero and Valid stays
			// false.
			Valid = false;
			
			A = 0;
			B = 0;
			C = 0;
			
			// normal equations of the least squares fit y = A + B*x + C*x*x
			Matrix_Simple mainMat = new Matrix_Simple(3,3);
			// Entry [i][j] is the sum of x to the power i+j; for points x=1 and x=2 the first row
			// is 2, 3, 5.
			mainMat.Data[0][0] = Count;
			mainMat.Data[0][1] = SumX;
			mainMat.Data[0][2] = SumXX;
			mainMat.Data[1][0] = SumX;
			mainMat.Data[1][1] = SumXX;
			mainMat.Data[1][2] = SumXXX;
			mainMat.Data[2][0] = SumXX;
			mainMat.Data[2][1] = SumXXX;
			mainMat.Data[2][2] = SumXXXX;
			
			Matrix_Simple leftMatX = new Matrix_Simple(3,1);
			leftMatX.Data[0][0] = SumY;
			leftMatX.Data[1][0] = SumXY;
			leftMatX.Data[2][0] = SumXXY;
			
			Matrix_Simple rightMatX = mainMat.solve(leftMatX);
			
			A = rightMatX.Data[0][0];
			B = rightMatX.Data[1][0];
			C = rightMatX.Data[2][0];
			
			Valid = true;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add(e);
		}	
	}
}
