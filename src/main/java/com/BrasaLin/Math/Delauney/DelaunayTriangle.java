/*
 * Holds three edges as one triangle; freePointers drops all three references.
 */
package com.BrasaLin.Math.Delauney;

public class DelaunayTriangle
{
	public DelaunayEdge Edge1 = null;
	public DelaunayEdge Edge2 = null;
	public DelaunayEdge Edge3 = null;
	
	public DelaunayTriangle(DelaunayEdge e1, DelaunayEdge e2, DelaunayEdge e3)
	{
		Edge1 = e1;
		Edge2 = e2;
		Edge3 = e3;
	}

	public void freePointers()
	{
		Edge1 = null;
		Edge2 = null;
		Edge3 = null;
	}
}
