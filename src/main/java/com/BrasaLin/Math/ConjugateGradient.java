/*
 * Both compute overloads follow one flow, in double or float: seed residual and search direction
 * from y, then each pass takes a step from the residual magnitude over pᵀ(A p), updates estimate
 * and residual, forms the next direction with ratio beta, and copies the next values over the
 * current ones. The float path also prints vector averages each pass. Any exception is recorded
 * with ExceptionMonitor and null is returned.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Runs up to four conjugate-gradient iterations toward solving A z = y, starting from z = 0.
 */
public class ConjugateGradient
{
	public static Matrix_Simple compute(Matrix_Simple A, Matrix_Simple y)
	{
		try {
		int lenX = A.ColumnCount;
		int lenY = y.RowCount;
		Matrix_Simple z          = new Matrix_Simple(lenX, 1);
		Matrix_Simple z_next     = new Matrix_Simple(lenX, 1);
		Matrix_Simple r          = new Matrix_Simple(lenX, 1);
		                        Matrix_Simple r_next     = new Matrix_Simple(lenX, 1);
		Matrix_Simple p          = new Matrix_Simple(lenX, 1);
		                        Matrix_Simple p_next     = new Matrix_Simple(lenX, 1);
		Matrix_Simple p_transpose= new Matrix_Simple(1, lenX);
		Matrix_Simple t          = new Matrix_Simple(lenY, 1);
		                        Matrix_Simple t_next     = new Matrix_Simple(lenY, 1);
		Matrix_Simple u          = new Matrix_Simple(lenX, 1);
		double[]      temp;
		int k = 0;
		int n = 0;

		// Set some initial values.
		//
		double alpha = 0;
		double beta  = 0;

		for (n = 0; n < lenX; n++) {
			z.Data[n][0] = 0;
		}
		// With z at zero the residual y − A z is just y, and the first search direction is that
		// residual.
		r = Matrix_Simple.copy(y);
		p = Matrix_Simple.copy(r);
		t = A.times(p);


		// Loop through the iterations.
		//
		for (k = 0; k < 4; k++) {
			// A zero residual means z already solves the system; stopping here also keeps beta's
			// denominator nonzero.
			if (r.magnitude() == 0) {
				break;
			}
			p_transpose = p.transpose();
			u = p_transpose.times(t);
			// u is the 1×1 product pᵀ(A p), so its single entry is the scalar denominator of the
			// step.
			alpha = r.magnitude() / u.Data[0][0];
			z_next = z.plus(p, alpha);
			temp = z_next.transpose().Data[0];
			average(temp);
			r_next = r.minus(t, alpha);
			temp = r_next.transpose().Data[0];
			average(temp);
			// The residual magnitude is nonzero here, since the loop stops once it reaches zero.
			beta = r_next.magnitude() / r.magnitude();
			p_next = r_next.plus(p, beta);
			t_next = A.times(p_next);
			// The next values replace the current ones only after beta and t_next are formed,
			// because those still read the old r and p.
			z = Matrix_Simple.copy(z_next);
			r = Matrix_Simple.copy(r_next);
			p = Matrix_Simple.copy(p_next);
			t = Matrix_Simple.copy(t_next);
		}

		// If the first check breaks out at once, z_next is still the matrix allocated above.
		return z_next;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public static Matrix_Simple_Float compute(Matrix_Simple_Float A, Matrix_Simple_Float y)
	{
		try {
		int lenX = A.ColumnCount;
		int lenY = y.RowCount;
		Matrix_Simple_Float z          = new Matrix_Simple_Float(lenX, 1);
		Matrix_Simple_Float z_next     = new Matrix_Simple_Float(lenX, 1);
		                    Matrix_Simple_Float r          = Matrix_Simple_Float.copy(y);
		                    Matrix_Simple_Float r_next;
		                    Matrix_Simple_Float p          = Matrix_Simple_Float.copy(r);
		                    Matrix_Simple_Float p_next;
		                    Matrix_Simple_Float p_transpose;
		                    Matrix_Simple_Float t          = A.times(p);
		                    Matrix_Simple_Float t_next;
		Matrix_Simple_Float u;
		float[]             temp;
		int                 k = 0;

		// Set some initial values.
		//
		float alpha = 0;
		float beta  = 0;


		// Loop through the iterations.
		//
		for (k = 0; k < 4; k++) {
			if (r.magnitude() == 0) {
				break;
			}
			p_transpose = p.transpose();
			u = p_transpose.times(t);
			alpha = r.magnitude() / u.Data[0][0];
			z_next = z.plus(p, alpha);
			temp = z_next.transpose().Data[0];
			float z_average = average(temp);
			r_next = r.minus(t, alpha);
			temp = r_next.transpose().Data[0];
			double r_average = average(temp);
			// Each pass prints the mean of the new estimate, of the new residual, and their ratio
			// to standard output as a convergence trace.
			System.out.println("Iteration " + k + ":");
			System.out.println("z: " + z_average + "  r: " + r_average + "  ratio: " + (r_average/z_average));
			beta = r_next.magnitude() / r.magnitude();
			p_next = r_next.plus(p, beta);
			t_next = A.times(p_next);
			z = Matrix_Simple_Float.copy(z_next);
			r = Matrix_Simple_Float.copy(r_next);
			p = Matrix_Simple_Float.copy(p_next);
			t = Matrix_Simple_Float.copy(t_next);
		}

		return z_next;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	/**
	 * Returns the arithmetic mean, e.g. {1, 2, 3} gives 6 / 3 = 2. An empty array gives 0/0, which
	 * is NaN, not an exception; a null array throws inside the try, is recorded, and yields −1.
	 */
	public static double average(double[] array)
	{
		int    length;
		double sum;
		double total;

		try {
			length = array.length;
			sum = 0;
			for (int n = 0; n < length; n++) {
				sum += array[n];
			}
			total = sum / length;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			total = -1;
		}
		return total;

	}

	/**
	 * Same mean in float arithmetic, with NaN on an empty array and −1 on a null one.
	 */
	public static float average(float[] array)
	{
		int    length;
		float sum;
		float total;

		try {
			length = array.length;
			sum = 0;
			for (int n = 0; n < length; n++) {
				sum += array[n];
			}
			total = sum / length;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			total = -1;
		}
		return total;

	}
}
