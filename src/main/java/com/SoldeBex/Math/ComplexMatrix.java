package com.SoldeBex.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Complex version of a generic Matrix
 */
public class ComplexMatrix
{
	/**
	 * First dimension of the data (number of rows)
	 */
	protected int m_rowCount = 0;
	public int rowCount()
	{
		return m_rowCount;
	}
	/**
	 * Second dimension of the data (number of columns)
	 */
	protected int m_columnCount = 0;
	public int columnCount()
	{
		return m_columnCount;
	}
	/**
	 * real component of the matrix, m[row][column], accessible publicly but should only be modified by tools.
	 */
	protected double[][] m_real;
	/**
	 * Returns the internal array itself, so writes through it change this matrix. A later allocate
	 * with a new size replaces the array and leaves earlier references detached.
	 */
	public double[][] real()
	{
		return m_real;
	}
	/**
	 * imaginary component of the matrix, m[row][column], accessible publicly but should only be modified by tools.
	 */
	protected double[][] m_imag;
	public double[][] imag()
	{
		return m_imag;
	}
	/**
	 * phase component of the matrix, m[row][column], accessible publicly but should only be modified by tools.
	 */
	protected double[][] m_phase;
	public double[][] phase()
	{
		return m_phase;
	}
	/**
	 * amplitude component of the matrix, m[row][column], accessible publicly but should only be modified by tools.
	 */
	protected double[][] m_amplitude;
	public double[][] amplitude()
	{
		return m_amplitude;
	}
	/**
	 * Maximum amplitude of the matrix
	 */
	protected double m_maxAmplitude = 0.0;
	public double maxAmplitude()
	{
		return m_maxAmplitude;
	}
	/**
	 * Row index of the maximum amplitude.
	 */
	protected int m_maxAmplitudeRow = 0;
	public int maxAmplitudeRow()
	{
		return m_maxAmplitudeRow;
	}
	/**
	 * Column index of the maximum amplitude.
	 */
	protected int m_maxAmplitudeColumn = 0;
	public int maxAmplitudeColumn()
	{
		return m_maxAmplitudeColumn;
	}
	/**
	 * Temporary column vector to simplify full matrix multiplication.
	 */
	protected double[] m_tempColReal;
	public double[] tempColReal()
	{
		return m_tempColReal;
	}
	protected double[] m_tempColImag;
	public double[] tempColImag()
	{
		return m_tempColImag;
	}
	/**
	 * Temporary row vector to simplify full matrix multiplication.
	 */
	protected double[] m_tempRowReal;
	public double[] tempRowReal()
	{
		return m_tempRowReal;
	}
	protected double[] m_tempRowImag;
	public double[] tempRowImag()
	{
		return m_tempRowImag;
	}
	/**
	 * Constructor.
	 */
	public ComplexMatrix( ComplexMatrix input )
	{
		// Failures here are logged and not thrown, so the new matrix may be left at its default
		// size.
		try
		{
			copy( input );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Constructor.
	 */
	public ComplexMatrix()
	{
		// A default matrix is 3 by 3 and zero filled.
		try
		{
			allocate( 3, 3 );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Constructor.
	 */
	public ComplexMatrix( int rowCount, int columnCount )
	{
		try
		{
			allocate( rowCount, columnCount );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Amplitude, phase and the maximum are refreshed only here. Set, add, multiply and the other
	 * operations leave them stale.
	 */
	public void computeAmplitudeAndPhase(
	)
	{
		try
		{
			m_maxAmplitudeRow = 0;
			m_maxAmplitudeColumn = 0;
			m_maxAmplitude = 0.0;
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					// Elements with squared amplitude at or below 1e-30 (amplitude about 1e-15)
					// get zero amplitude and phase and never count as the maximum. An all-zero
					// matrix reports a maximum of 0 at row 0, column 0. Ties keep the first
					// element in row-major order.
					double ampsq = m_real[row][col] * m_real[row][col] + m_imag[row][col] * m_imag[row][col];
					if( ampsq > 1.0e-30 )
					{
						m_amplitude[row][col] = Math.sqrt( ampsq );
						m_phase[row][col] = Math.atan2( m_imag[row][col], m_real[row][col] );
						if( m_amplitude[row][col] > m_maxAmplitude )
						{
							m_maxAmplitude = m_amplitude[row][col];
							m_maxAmplitudeRow = row;
							m_maxAmplitudeColumn = col;
						}
					}
					else
					{
						m_amplitude[row][col] = 0.0;
						m_phase[row][col] = 0.0;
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
	 * set every element of the matrix to the same value.
	 * @param r real
	 * @param i imaginary
	 * @throws Exception
	 */
	public void set(
		double r
		, double i
	) throws Exception
	{
		try
		{
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = r;
					m_imag[row][col] = i;
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * @return sum of the squared real and imaginary components
	 * @throws Exception
	 */
	public double magnitude(
	) throws Exception
	{
		try
		{
			// Squared norm with no square root: a single element 3+4i gives 25.
			double sum = 0.0;
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					sum += m_real[row][col] * m_real[row][col] + m_imag[row][col] * m_imag[row][col];
				}
			}
			return sum;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * Matrix multiplication, left * right, stored in this matrix.
	 * Matrix right must have the same number of rows as the number of columns in matrix left.
	 * @param left the transformation matrix
	 * @param right the matrix to be transformed
	 * @throws Exception
	 */
	public void multiply(
		ComplexMatrix left
		, ComplexMatrix right
	) throws Exception
	{
		try
		{
			// Requires left.columnCount() == right.rowCount(). This matrix becomes left.rowCount()
			// by right.columnCount().
			if( right.rowCount() != left.columnCount() )
				throw new Exception( "right.columnCount() != left.rowCount()" );
			int len = right.rowCount();
			allocate( left.rowCount(), right.columnCount() );
			// Results are written while left and right are still being read, so this matrix must
			// be a different object from both.
			for( int row = 0; row < m_rowCount; row++ )
			{
				// The left row is copied once per output row and the right column once per output
				// cell.
				left.prepareTempRow( row );
				for( int col = 0; col < m_columnCount; col++ )
				{
					right.prepareTempCol( col );
					double[] rr = right.tempColReal();
					double[] ri = right.tempColImag();
					double[] lr = left.tempRowReal();
					double[] li = left.tempRowImag();
					double sumr = 0.0;
					double sumi = 0.0;
					for( int n = 0; n < len; n++ )
					{
						// Real and imaginary parts of (lr + i*li) * (rr + i*ri), summed over the
						// shared dimension.
						sumr += rr[n] * lr[n] - ri[n] * li[n];
						sumi += rr[n] * li[n] + lr[n] * ri[n];
					}
					m_real[row][col] = sumr;
					m_imag[row][col] = sumi;
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * add the specified multiple of an input matrix to this matrix.
	 * @param input will multiply multiplier and add the result to this matrix.
	 * @param multiplier a multiplier applied to input
	 * @throws Exception
	 */
	public void add(
		ComplexMatrix input
		, double multiplier
	) throws Exception
	{
		try
		{
			// Sizes must match exactly. On a mismatch the exception is thrown before any element
			// changes; subtract follows the same rule.
			if( input.columnCount() != columnCount() )
				throw new Exception( "input.columnCount() != columnCount()" );
			if( input.rowCount() != rowCount() )
				throw new Exception( "input.rowCount() != rowCount()" );
			double[][] inputr = input.real();
			double[][] inputi = input.imag();
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = m_real[row][col] + multiplier * inputr[row][col];
					m_imag[row][col] = m_imag[row][col] + multiplier * inputi[row][col];
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * subtract the specified multiple of an input matrix from this matrix.
	 * @param input will multiply multiplier and subtract the result from this matrix.
	 * @param multiplier a multiplier applied to input
	 * @throws Exception
	 */
	public void subtract(
		ComplexMatrix input
		, double multiplier
	) throws Exception
	{
		try
		{
			if( input.columnCount() != columnCount() )
				throw new Exception( "input.columnCount() != columnCount()" );
			if( input.rowCount() != rowCount() )
				throw new Exception( "input.rowCount() != rowCount()" );
			double[][] inputr = input.real();
			double[][] inputi = input.imag();
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = m_real[row][col] - multiplier * inputr[row][col];
					m_imag[row][col] = m_imag[row][col] - multiplier * inputi[row][col];
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * copy one matrix to another.
	 * @param input is the matrix to copy
	 * @throws Exception
	 */
	public void copy(
		ComplexMatrix input
	) throws Exception
	{
		try
		{
			allocate( input.rowCount(), input.columnCount() );
			double[][] inputr = input.real();
			double[][] inputi = input.imag();
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = inputr[row][col];
					m_imag[row][col] = inputi[row][col];
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * matrix transpose.
	 * This method does not conjugate the input.
	 * @throws Exception
	 */
	public void transpose(
		ComplexMatrix input
	) throws Exception
	{
		try
		{
			// Input must not be this matrix. Elements written early would be read back later, and
			// a resize would leave only new zero arrays to read.
			allocate( input.columnCount(), input.rowCount() );
			double[][] inputr = input.real();
			double[][] inputi = input.imag();
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = inputr[col][row];
					m_imag[row][col] = inputi[col][row];
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * Hermitian transpose, or in more formal notation, M* (The conjugate transpose).
	 * This method conjugates the number as well as transposing the matrix.
	 * @throws Exception
	 */
	public void conjugateTranspose(
		ComplexMatrix input
	) throws Exception
	{
		try
		{
			// As in transpose, input must be a different object from this matrix.
			allocate( input.columnCount(), input.rowCount() );
			double[][] inputr = input.real();
			double[][] inputi = input.imag();
			for( int row = 0; row < m_rowCount; row++ )
			{
				for( int col = 0; col < m_columnCount; col++ )
				{
					m_real[row][col] = inputr[col][row];
					m_imag[row][col] = -inputi[col][row];
				}
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * this action reallocates arrays and executes only if the size changes.
	 * @param rowCount desired number of rows in this instance
	 * @param columnCount desired number of columns in this instance
	 */
	protected void allocate(
		int rowCount
		, int columnCount
	)
	{
		try
		{
			// Sizes below 1 become 1, so a matrix is never empty: asking for 0 by 5 gives 1 by 5.
			rowCount = Math.max( 1, rowCount );
			columnCount = Math.max( 1, columnCount );
			// An unchanged size keeps the existing arrays and their values.
			// conjugateGradientSolution relies on this to keep x as its starting guess.
			if(
				( rowCount == m_rowCount )
				&& ( columnCount == m_columnCount )
			)
				return;
			// A new size replaces every array with a zero-filled one, dropping all previous
			// contents, including amplitude and phase.
			m_rowCount = rowCount;
			m_columnCount = columnCount;
			m_amplitude = new double[m_rowCount][m_columnCount];
			m_phase = new double[m_rowCount][m_columnCount];
			m_real = new double[m_rowCount][m_columnCount];
			m_imag = new double[m_rowCount][m_columnCount];
			m_tempRowReal = new double[m_columnCount];
			m_tempRowImag = new double[m_columnCount];
			m_tempColReal = new double[m_rowCount];
			m_tempColImag = new double[m_rowCount];
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * copy one row of data to a temporary array to simplify multiplication.
	 * @param row the index of the row to copy
	 * @throws Exception
	 */
	public void prepareTempRow(
		int row
	) throws Exception
	{
		try
		{
			// An out-of-range index throws instead of reading, and multiply passes the failure on.
			if( ( row < 0 ) || ( row >= m_rowCount ) )
				throw new Exception( "((row < 0) || (row >= m_rowCount))" );
			for( int col = 0; col < m_columnCount; col++ )
			{
				m_tempRowReal[col] = m_real[row][col];
				m_tempRowImag[col] = m_imag[row][col];
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
	/**
	 * copy one column of data to a temporary array to simplify multiplication.
	 * @param col the index of the column to copy
	 * @throws Exception
	 */
	public void prepareTempCol(
		int col
	) throws Exception
	{
		try
		{
			if( ( col < 0 ) || ( col >= m_columnCount ) )
				throw new Exception( "((col < 0) || (col >= m_columnCount))" );
			for( int row = 0; row < m_rowCount; row++ )
			{
				m_tempColReal[row] = m_real[row][col];
				m_tempColImag[row] = m_imag[row][col];
			}
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			throw error;
		}
	}
}
