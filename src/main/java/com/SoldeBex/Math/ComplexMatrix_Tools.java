package com.SoldeBex.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Several tools for manipulating the ComplexMatrix
 */
public class ComplexMatrix_Tools
{
	/**
	 * create a T matrix (T[numY][numX]) with a one at T[connector[m]][m] and zero elsewhere; prints the non-zero entries
	 * @param matrix the matrix to be initialized
	 * @param numX the number of columns
	 * @param numY the number of rows
	 * @param connector the row index (connector[numX]) of the non-zero value in each column
	 */
	public static void createT(
		ComplexMatrix matrix
		, int numX
		, int numY
		, int[] connector
	)
	{
		try
		{
			// The output is numY rows by numX columns. Connector needs at least numX entries, and
			// a value outside 0..numY-1 leaves that column all zero. Example: connector {1, 0}
			// with numX = numY = 2 sets T[1][0] and T[0][1] to 1.
			matrix.allocate( numY, numX );
			double[][] real = matrix.real();
			double[][] imag = matrix.imag();
//			create Matrix
			for( int k = 0; k < numY; k++ )
			{
				for( int m = 0; m < numX; m++ )
				{
					real[k][m] = 0.0;
					imag[k][m] = 0.0;
					if( connector[m] == k )
					{
						real[k][m] = 1.0;					
					}
					// Only the entries set to 1 pass this test, so each of them is printed.
					if( real[k][m] > 0.1 )
					{
						String s = String.format( "row = %d  col = %d  val = %f", k, m, (float) real[k][m] );
						System.out.println( s );
					}
				}				
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Test the Fourier matrix by printing its conjugate transpose times itself
	 */
	public static void testFourierMatrix(
	)
	{
		try
		{
			int M = 10;
			ComplexMatrix f = new ComplexMatrix();
			createFourierMatrix( f, M );
			ComplexMatrix f1 = new ComplexMatrix();
			f1.conjugateTranspose( f );
			ComplexMatrix fm = new ComplexMatrix();
			// For a unitary matrix this product is the identity, so the printout should show 1 on
			// the diagonal and near 0 elsewhere.
			fm.multiply( f1, f );
			for( int i = 0; i < M; i++ )
			{
				for( int j = 0; j < M; j++ )
				{
					String s = String.format( "%d  %d  %f  %f", i, j, (float) fm.real()[i][j], (float) fm.imag()[i][j] );
					System.out.println( s );
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * create the Fourier matrix for a specific size of the matrix (so it will only work for one number of inputs)
	 * @param matrix empty matrix to be initialized
	 * @param M the size of the matrix
	 */
	public static void createFourierMatrix(
		ComplexMatrix matrix
		, int M
	)
	{
		try
		{
//			create Fourier Matrix
			matrix.allocate( M, M );
			double[][] real = matrix.real();
			double[][] imag = matrix.imag();
			// Scaling by 1/sqrt(M) makes the matrix unitary. Element k,m is
			// exp(-2*pi*i*k*m/M)/sqrt(M). For M = 4, element 1,1 is 0.5*(cos(pi/2) - i*sin(pi/2))
			// = -0.5i.
			double scalar = 1.0 / Math.sqrt( (double) M );
			double fac = 2.0 * Math.PI / (double) M;
			for( int k = 0; k < M; k++ )
			{
				for( int m = 0; m < M; m++ )
				{
					real[k][m] = scalar * Math.cos( fac * k * m );
					imag[k][m] = -scalar * Math.sin( fac * k * m );
				}				
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * test the conjugateGradientSolution
	 */
	public static void testConjugateGradientSolution(
	)
	{
		try
		{
			ComplexMatrix_Tools tools = new ComplexMatrix_Tools();
//			create matrix that we can test
			ComplexMatrix A = new ComplexMatrix( 2, 2 );
			// A is symmetric positive definite. With b = (1, 2) the exact solution is x = (1/11,
			// 7/11), about (0.0909, 0.6364), reached in 2 iterations in exact arithmetic.
			A.real()[0][0] = 4.0;
			A.real()[0][1] = 1.0;
			A.real()[1][0] = 1.0;
			A.real()[1][1] = 3.0;
			ComplexMatrix b = new ComplexMatrix( 2, 1 );
			b.real()[0][0] = 1.0;
			b.real()[1][0] = 2.0;
//			solve for x
			ComplexMatrix x = new ComplexMatrix( 2, 1 );
			x.real()[0][0] = 2.0;
			x.real()[1][0] = 1.0;
			tools.conjugateGradientSolution( A, b, x, 2 );
//			next create the imaginary matrix test
			b.imag()[0][0] = 1.0;
			x.real()[0][0] = 0.0;
			x.real()[1][0] = 0.0;
			x.imag()[0][0] = 0.0;
			x.imag()[1][0] = 0.0;
//			solve for x
			tools.conjugateGradientSolution( A, b, x, 2 );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Calculate the conjugate gradient solution for A * x = b, starting from the values already in x
	 * @param A the square matrix to be inverted
	 * @param b the vector to calculate the solution for
	 * @param x the storage for the result
	 * @param maxIterations the number of iterations
	 */
	public void conjugateGradientSolution(
		ComplexMatrix A
		, ComplexMatrix b
		, ComplexMatrix x
		, int maxIterations
	) throws Exception
	{
		// Standard conjugate gradient, which converges for Hermitian positive-definite A. A must
		// be square, and b must be a single column with A's row count.
		try
		{
//			first check the sizes to make sure they make sense
			if( A.columnCount() != A.rowCount() )
				throw new Exception( "matrix.columnCount() != matrix.rowCount()" );
			if( b.rowCount() != A.rowCount() )
				throw new Exception( "if (b.rowCount() != matrix.rowCount())" );
			// x keeps its current values as the starting guess only if it is already b.rowCount()
			// by 1. Any other size starts from zero.
			if( b.columnCount() != 1 )
				throw new Exception( "b.columnCount() != 1" );
//			size the result as a column vector
			x.allocate( b.rowCount(), 1 );
//			Z = A*x(0)
			m_tempColumn.multiply( A, x );
//			r(0) = b-Ax(0)
			m_r.copy( b );
			m_r.subtract( m_tempColumn, 1.0 );
//			p(0) = r(0) = b-Ax(0)
			m_p.copy( m_r );
			double rsold = m_r.magnitude();
			for( int iter = 0; iter < maxIterations; iter++)
			{
//				Z is used for A*p(iter) here.
				m_tempColumn.multiply( A, m_p );
//				calculate p-transpose * Ap vector
				m_pt.conjugateTranspose( m_p );
//				Constant = ( Pt * A * p ). Should be a scalar.
				m_scalar.multiply( m_pt, m_tempColumn );
				double scalarReal = m_scalar.real()[0][0];
				double scalarImag = m_scalar.imag()[0][0];
				// Only the real part of p^H A p is used; for a Hermitian A it is real.
				double alpha = rsold / scalarReal;
//				x(iter+1) = x(iter) + alpha*p(iter)
				x.add( m_p, alpha );
//				r(iter+1) = r(iter) - alpha*A*p(iter)
				m_r.subtract( m_tempColumn , alpha );
				double rsnew = m_r.magnitude();
//				p(iter+1) = r(iter+1) + (rsnew/rsold)*p(iter)
				m_pnext.copy( m_r );
				m_pnext.add( m_p, rsnew/rsold );
				m_p.copy( m_pnext );
				rsold = rsnew;
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * These scratch matrices are reused by every call, so one instance must not run two solutions
	 * at once. Their contents after a call are leftovers.
	 */
	protected ComplexMatrix m_tempColumn = new ComplexMatrix();
	protected ComplexMatrix m_pnext = new ComplexMatrix();
	protected ComplexMatrix m_pt = new ComplexMatrix();
	protected ComplexMatrix m_tempMatrix = new ComplexMatrix();
	protected ComplexMatrix m_scalar = new ComplexMatrix();
	protected ComplexMatrix m_transposeA = new ComplexMatrix();
	protected ComplexMatrix m_d = new ComplexMatrix();
	protected ComplexMatrix m_t = new ComplexMatrix();
	protected ComplexMatrix m_p = new ComplexMatrix();
	protected ComplexMatrix m_r = new ComplexMatrix();
	protected ComplexMatrix m_dold = new ComplexMatrix();
	protected ComplexMatrix m_told = new ComplexMatrix();
	protected ComplexMatrix m_pold = new ComplexMatrix();
	protected ComplexMatrix m_rold = new ComplexMatrix();
	/**
	 * Calculate the conjugate gradient solution for A * x = b. A is non-square and possibly non-symmetric.
	 * @param A the matrix to be inverted
	 * @param b the vector to calculate the solution for
	 * @param x the storage for the result
	 * @param maxIterations the number of iterations
	 */
	public void conjugateGradientSolution_NonSquare(
		ComplexMatrix A
		, ComplexMatrix b
		, ComplexMatrix x
		, int maxIterations
	) throws Exception
	{
		// Conjugate gradient on the normal equations A^H A x = A^H b, which gives a least-squares
		// solution. A may be any shape with as many rows as b. m_d holds the residual b - A x, m_r
		// holds A^H times it, and m_t holds A p.
		try
		{
//			first check the sizes to make sure they can be solved
			if( b.rowCount() != A.rowCount() )
				throw new Exception( "if (b.rowCount() != matrix.rowCount())" );
			if( b.columnCount() != 1 )
				throw new Exception( "b.columnCount() != 1" );
//			initialize the results with the zero vector.
			x.allocate( A.columnCount(), 1 );
//			transpose A for convenience
			m_transposeA.conjugateTranspose( A );
//			next 4 steps applied only once
			x.set( 0.0, 0.0 );
			// Unlike the square solver, x is always reset to zero first, so m_d = b is the
			// residual of that start.
			m_d.copy( b );
			m_r.multiply( m_transposeA, b );
//			p == r at start
			m_p.copy( m_r );
			m_t.multiply( A, m_p );
//			start iterative loop
			for( int iter = 0; iter < maxIterations; iter++)
			{
//				save the previous state
				m_told.copy( m_t );
				m_rold.copy( m_r );
				m_pold.copy( m_p );
				m_dold.copy( m_d );
				double rmagold = m_rold.magnitude();
				double tmagold = m_told.magnitude();
				// alpha = |r|^2 / |A p|^2, and below, beta = |r new|^2 / |r old|^2.
				double alpha = rmagold / tmagold;
				x.add( m_p, alpha );
				m_d.subtract( m_t, alpha );
				m_r.multiply( m_transposeA, m_d );
				double rmagnew = m_r.magnitude();
				double beta = rmagnew / rmagold;
//				p(iter+1) = r(iter+1) + beta*p(iter), t(iter+1) = A*p(iter+1)
				m_pnext.copy( m_r );
				m_pnext.add( m_p, beta );
				m_p.copy( m_pnext );
				m_t.multiply( A, m_p );
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
}
