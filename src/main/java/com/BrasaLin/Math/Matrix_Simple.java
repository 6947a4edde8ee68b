/*
 * Provides dense double-precision matrix arithmetic: product, transpose, scaled sum and
 * difference, sum of squares and a linear solver. Every operation builds a new Matrix_Simple and
 * leaves its operands alone. solve works on copies, swapping whole row arrays while it pivots, so
 * the inputs survive for reuse.
 */
package com.BrasaLin.Math;

/**
 * Small dense matrix of doubles, stored row by row in Data[row][column]. Callers fill Data
 * directly. No operation changes the matrix it is called on; each returns a new matrix.
 */
public class Matrix_Simple
{
	/**
	 * RowCount and ColumnCount must match the shape of Data; nothing keeps them in step if Data is
	 * replaced directly.
	 */
	public int RowCount;
	public int ColumnCount;
	public double[][] Data;

	/**
	 * All elements start at zero.
	 */
	public Matrix_Simple(int rowCount, int columnCount)
	{
		RowCount = rowCount;
		ColumnCount = columnCount;
		Data = new double[rowCount][columnCount];
	}

	/**
	 * Element-by-element copy; the copy shares no arrays with the source.
	 */
	public static Matrix_Simple copy(Matrix_Simple source)
	{
		Matrix_Simple result = new Matrix_Simple(source.RowCount, source.ColumnCount);
		for (int row = 0; row < source.RowCount; row++)
		{
			// Copying each row separately is what gives the copy its own arrays; solve depends on
			// this to leave its inputs unchanged.
			System.arraycopy(source.Data[row], 0, result.Data[row], 0, source.ColumnCount);
		}
		return result;
	}

	/**
	 * Matrix product this * other. Throws when the column count of this differs from the row
	 * count of other.
	 */
	public Matrix_Simple times(Matrix_Simple other) throws Exception
	{
		if (ColumnCount != other.RowCount) throw new Exception("ColumnCount != other.RowCount");
		Matrix_Simple result = new Matrix_Simple(RowCount, other.ColumnCount);
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < other.ColumnCount; col++)
			{
				double sum = 0;
				// k runs over the shared dimension; a 2x3 times a 3x1 gives a 2x1, each element a
				// sum of three products.
				for (int k = 0; k < ColumnCount; k++)
				{
					sum += Data[row][k] * other.Data[k][col];
				}
				result.Data[row][col] = sum;
			}
		}
		return result;
	}

	public Matrix_Simple transpose()
	{
		// The result has the dimensions swapped, so element (row, col) lands at (col, row).
		Matrix_Simple result = new Matrix_Simple(ColumnCount, RowCount);
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < ColumnCount; col++)
			{
				result.Data[col][row] = Data[row][col];
			}
		}
		return result;
	}

	/**
	 * Returns this + scale * other. Both matrices must have the same shape.
	 */
	public Matrix_Simple plus(Matrix_Simple other, double scale) throws Exception
	{
		if (RowCount != other.RowCount || ColumnCount != other.ColumnCount) throw new Exception("matrix sizes differ");
		Matrix_Simple result = new Matrix_Simple(RowCount, ColumnCount);
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < ColumnCount; col++)
			{
				result.Data[row][col] = Data[row][col] + scale * other.Data[row][col];
			}
		}
		return result;
	}

	/**
	 * Returns this - scale * other. Both matrices must have the same shape.
	 */
	public Matrix_Simple minus(Matrix_Simple other, double scale) throws Exception
	{
		// Subtraction is addition with the scale negated, so both share one shape check.
		return plus(other, -scale);
	}

	/**
	 * Sum of the squares of all elements. For a column vector r this is r-transpose times r, the
	 * quantity the conjugate-gradient step lengths are built from.
	 */
	public double magnitude()
	{
		double sum = 0;
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < ColumnCount; col++)
			{
				sum += Data[row][col] * Data[row][col];
			}
		}
		return sum;
	}

	/**
	 * Solves this * x = rhs for x by Gaussian elimination with partial pivoting. This must be
	 * square and rhs must have as many rows as this; rhs may have several columns. Neither this
	 * nor rhs is changed, so the same matrix can be solved against several right-hand sides.
	 * Throws when the matrix is singular.
	 */
	public Matrix_Simple solve(Matrix_Simple rhs) throws Exception
	{
		if (RowCount != ColumnCount) throw new Exception("RowCount != ColumnCount");
		if (rhs.RowCount != RowCount) throw new Exception("rhs.RowCount != RowCount");

		int n = RowCount;
		int m = rhs.ColumnCount;
		// Working copies are needed because elimination overwrites elements and swaps row
		// references.
		double[][] a = copy(this).Data;
		double[][] b = copy(rhs).Data;

		// Largest absolute element, used to judge when a pivot is zero.
		double scale = 0;
		for (int row = 0; row < n; row++)
		{
			for (int col = 0; col < n; col++)
			{
				scale = Math.max(scale, Math.abs(a[row][col]));
			}
		}
		// The threshold is relative to the largest element; with a largest element of 1000, pivots
		// at or below 1e-11 count as zero. An all-zero matrix gives a threshold of 0, so its first
		// pivot fails the check.
		double tiny = scale * 1.0e-14;

		// Forward elimination.
		for (int k = 0; k < n; k++)
		{
			int pivot = k;
			for (int row = k + 1; row < n; row++)
			{
				// Partial pivoting picks the largest magnitude in column k from row k down, which
				// limits growth of rounding error.
				if (Math.abs(a[row][k]) > Math.abs(a[pivot][k])) pivot = row;
			}
			// The negated comparison also rejects a NaN pivot, since any comparison with NaN is
			// false.
			if (!(Math.abs(a[pivot][k]) > tiny)) throw new Exception("singular matrix");
			if (pivot != k)
			{
				// Rows of b are swapped with rows of a so that each equation keeps its own
				// right-hand side.
				double[] temp = a[k]; a[k] = a[pivot]; a[pivot] = temp;
				temp = b[k]; b[k] = b[pivot]; b[pivot] = temp;
			}
			for (int row = k + 1; row < n; row++)
			{
				double factor = a[row][k] / a[k][k];
				if (factor == 0) continue;
				// Columns before k are already zero in both rows, so only columns from k onward
				// change.
				for (int col = k; col < n; col++)
				{
					a[row][col] -= factor * a[k][col];
				}
				for (int col = 0; col < m; col++)
				{
					b[row][col] -= factor * b[k][col];
				}
			}
		}

		// Back substitution.
		Matrix_Simple result = new Matrix_Simple(n, m);
		for (int col = 0; col < m; col++)
		{
			// Back substitution works upward; for a = [[2,1],[0,3]] and b = [4,6], row 1 gives 6/3
			// = 2, then row 0 gives (4 - 1*2)/2 = 1.
			for (int row = n - 1; row >= 0; row--)
			{
				double sum = b[row][col];
				for (int k = row + 1; k < n; k++)
				{
					sum -= a[row][k] * result.Data[k][col];
				}
				// The diagonal element is the pivot that passed the check, and later steps never
				// change row k, so this division is never by zero.
				result.Data[row][col] = sum / a[row][row];
			}
		}
		return result;
	}
}
