/*
 * Provides the same operations as Matrix_Simple for float elements, halving storage per element.
 * times and magnitude multiply in float but accumulate in a double before narrowing the final
 * value. plus works entirely in float. Every operation returns a new matrix.
 */
package com.BrasaLin.Math;

/**
 * Float counterpart of Matrix_Simple, for large systems where memory matters more than precision.
 * Elements are stored row by row in Data[row][column]. No operation changes the matrix it is
 * called on; each returns a new matrix.
 */
public class Matrix_Simple_Float
{
	public int RowCount;
	public int ColumnCount;
	/**
	 * As with Matrix_Simple, RowCount and ColumnCount must match the shape of Data.
	 */
	public float[][] Data;

	/**
	 * All elements start at zero.
	 */
	public Matrix_Simple_Float(int rowCount, int columnCount)
	{
		RowCount = rowCount;
		ColumnCount = columnCount;
		Data = new float[rowCount][columnCount];
	}

	/**
	 * Element-by-element copy; the copy shares no arrays with the source.
	 */
	public static Matrix_Simple_Float copy(Matrix_Simple_Float source)
	{
		Matrix_Simple_Float result = new Matrix_Simple_Float(source.RowCount, source.ColumnCount);
		for (int row = 0; row < source.RowCount; row++)
		{
			System.arraycopy(source.Data[row], 0, result.Data[row], 0, source.ColumnCount);
		}
		return result;
	}

	/**
	 * Matrix product this * other, summed in double precision. Throws when the column count of
	 * this differs from the row count of other.
	 */
	public Matrix_Simple_Float times(Matrix_Simple_Float other) throws Exception
	{
		if (ColumnCount != other.RowCount) throw new Exception("ColumnCount != other.RowCount");
		Matrix_Simple_Float result = new Matrix_Simple_Float(RowCount, other.ColumnCount);
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < other.ColumnCount; col++)
			{
				double sum = 0;
				for (int k = 0; k < ColumnCount; k++)
				{
					// Each product is computed in float and only then widened, so only the
					// summation gains double precision.
					sum += Data[row][k] * other.Data[k][col];
				}
				// The cast rounds to float; a sum beyond float range becomes infinity.
				result.Data[row][col] = (float) sum;
			}
		}
		return result;
	}

	public Matrix_Simple_Float transpose()
	{
		Matrix_Simple_Float result = new Matrix_Simple_Float(ColumnCount, RowCount);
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
	public Matrix_Simple_Float plus(Matrix_Simple_Float other, float scale) throws Exception
	{
		if (RowCount != other.RowCount || ColumnCount != other.ColumnCount) throw new Exception("matrix sizes differ");
		Matrix_Simple_Float result = new Matrix_Simple_Float(RowCount, ColumnCount);
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < ColumnCount; col++)
			{
				// Unlike times, this addition runs in float throughout.
				result.Data[row][col] = Data[row][col] + scale * other.Data[row][col];
			}
		}
		return result;
	}

	/**
	 * Returns this - scale * other. Both matrices must have the same shape.
	 */
	public Matrix_Simple_Float minus(Matrix_Simple_Float other, float scale) throws Exception
	{
		return plus(other, -scale);
	}

	/**
	 * Sum of the squares of all elements, accumulated in double precision. For a column vector r
	 * this is r-transpose times r.
	 */
	public float magnitude()
	{
		double sum = 0;
		for (int row = 0; row < RowCount; row++)
		{
			for (int col = 0; col < ColumnCount; col++)
			{
				// As in times, each square is a float product added into a double sum.
				sum += Data[row][col] * Data[row][col];
			}
		}
		// The double total is rounded to float on return.
		return (float) sum;
	}
}
