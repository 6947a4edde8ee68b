/*
 * Holds the three vertex references exactly as given, without copying them. A null third vertex
 * marks a half plane.
 */
package com.BrasaLin.Triangulation;

/**
 * A triangle of a triangulation. A triangle built without a third point is a half plane: the
 * outside region beyond the edge p1-p2 of the hull.
 */
public class Triangle_dt
{
	protected Point_dt m_p1;
	protected Point_dt m_p2;
	protected Point_dt m_p3;

	public Triangle_dt(Point_dt p1, Point_dt p2, Point_dt p3)
	{
		m_p1 = p1;
		m_p2 = p2;
		m_p3 = p3;
	}

	public Point_dt p1() { return m_p1; }
	public Point_dt p2() { return m_p2; }
	public Point_dt p3() { return m_p3; }

	/**
	 * Only p3 is tested, so a null p1 or p2 is not detected here.
	 */
	public boolean isHalfplane() { return m_p3 == null; }
}
