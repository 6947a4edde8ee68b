package com.BrasaLin.Triangulation;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Matrix_Simple;

/**
 * This class sets up the weights and boundaries to linearly interpolate
 * height (z) data over a triangle given any point (x,y) within the triangle.
 * 
 */
public class Triangle_Interpolator
{
	// set when the weight coefficients have been computed for the current triangle
	protected boolean			m_valid = false;
	/**
	 * True only after setTriangle has solved all three weight systems; a null triangle, a half
	 * plane or an exception in setTriangle leaves it false.
	 */
	public boolean valid() { return m_valid; }

	// the triangle that the interpolation will occur over
	protected Triangle_dt		m_triangle;
	public Triangle_dt  triangle() { return m_triangle; }

	// some matrixes necessary to compute weights
	protected Matrix_Simple		m_matrix = new Matrix_Simple(3,3);
	protected Matrix_Simple		m_rhs = new Matrix_Simple(3,1);

	// for each point (xi,yi) of the triangle, the weight is w = (a + b*x + c*y)
	public double				a1, b1, c1;
	public double				a2, b2, c2;
	public double				a3, b3, c3;

	// for each point of the triangle remember the height as well as the point id
	public int					id1, id2, id3;
	public double				z1, z2, z3;

	// Special variables when repeatedly interpolating inside the same
	// triangle for different (x,y) values.
	public double				w1, w2, w3;

	/**
	 * Prep the weights for a given (x,y) location to query for interpolation heights.
	 * Assumes that the interpolation triangle has already been set.
	 */
	public void prepWeights(double x, double y) throws Exception {
		try {
			// setTriangle clears m_valid before anything else, so coefficients left over from an
			// earlier triangle are never used here.
			if(m_valid == false) throw new Exception("m_valid == false");

			// apply the template weight coefficients.
			w1 = a1 + b1*x + c1*y;
			w2 = a2 + b2*x + c2*y;
			w3 = a3 + b3*x + c3*y;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Clear old weights, matrixes, points & everything.  Set up new weight
	 * matrixes for a new triangle.
	 * 
	 * @param t, a new triangle.
	 */
	public void setTriangle(Triangle_dt t)
	{	
		try {
			// Invalidate the current stored triangle.
			m_valid = false;

			// Set the new triangle.
			m_triangle = t;
			// A null triangle is still stored, and m_valid stays false.
			if (m_triangle == null) return;

			// Half planes cannot be interpolated over.
			if(m_triangle.isHalfplane()) return;

			// Grab the points.
			Point_dt point1 = m_triangle.p1();
			Point_dt point2 = m_triangle.p2();
			Point_dt point3 = m_triangle.p3();

			// Get the IDs and values to interpolate of each point.
			id1 = point1.id;
			id2 = point2.id;
			id3 = point3.id;
			z1 = point1.z;
			z2 = point2.z;
			z3 = point3.z;

			// Access the elements of each matrix being used.
			double [][] matrix = m_matrix.Data;
			double [][] rhs = m_rhs.Data;

			// W1 weights = 1 on point (x1,y1) and 0 on other two points.
			// Set up the coefficients for a 1st order interpolation, then
			// solve for each weight coefficient of each point interpolation.
			matrix[0][0] = 1.0; matrix[0][1] = point1.x; matrix[0][2] = point1.y;
			matrix[1][0] = 1.0; matrix[1][1] = point2.x; matrix[1][2] = point2.y;
			matrix[2][0] = 1.0; matrix[2][1] = point3.x; matrix[2][2] = point3.y;
			rhs[0][0] = 1.0; rhs[1][0] = 0.0; rhs[2][0] = 0.0;
			Matrix_Simple soln = m_matrix.solve(m_rhs);
			a1 = soln.Data[0][0];
			b1 = soln.Data[1][0];
			c1 = soln.Data[2][0];

			// W2 weights = 1 on point (x2,y2) and 0 on other two points.
			matrix[0][0] = 1.0; matrix[0][1] = point1.x; matrix[0][2] = point1.y;
			matrix[1][0] = 1.0; matrix[1][1] = point2.x; matrix[1][2] = point2.y;
			matrix[2][0] = 1.0; matrix[2][1] = point3.x; matrix[2][2] = point3.y;
			rhs[0][0] = 0.0; rhs[1][0] = 1.0; rhs[2][0] = 0.0;
			soln = m_matrix.solve(m_rhs);
			a2 = soln.Data[0][0];
			b2 = soln.Data[1][0];
			c2 = soln.Data[2][0];

			// W3 weights = 1 on point (x3,y3) and 0 on other two points.
			matrix[0][0] = 1.0; matrix[0][1] = point1.x; matrix[0][2] = point1.y;
			matrix[1][0] = 1.0; matrix[1][1] = point2.x; matrix[1][2] = point2.y;
			matrix[2][0] = 1.0; matrix[2][1] = point3.x; matrix[2][2] = point3.y;
			rhs[0][0] = 0.0; rhs[1][0] = 0.0; rhs[2][0] = 1.0;
			soln = m_matrix.solve(m_rhs);
			a3 = soln.Data[0][0];
			b3 = soln.Data[1][0];
			c3 = soln.Data[2][0];

			// The weight coefficients are all set and ready to go.
			m_valid = true;
		}
		catch (Exception error) {
			// Exceptions are logged and not rethrown. m_valid stays false, so prepWeights rejects
			// the partly set coefficients.
			ExceptionMonitor.add(error);
		}
	}
}
