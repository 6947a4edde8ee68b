package com.BrasaLin.Math.Delauney;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

/**
 * Keeps two lists: raw input points, where near points are merged, and a working point list that
 * triangulate rebuilds. Anything that changes the input clears the working list.
 */
public class Delaunay
{
	protected double m_nominalDistance = 10.0;

	protected ArrayList<DelaunayPoint> m_inputPointList = new ArrayList<DelaunayPoint>();
	public int inputPointCount () { return m_inputPointList.size(); }
	public DelaunayPoint getInputDelaunayPoint(int i) { return m_inputPointList.get(i); }
	public void clearInputPointList()
	{
		try
		{
			m_inputPointList.clear();
			clearCurrentTriangulation();
		}
		catch(Exception error) { ExceptionMonitor.add(error); };
		
	}
	
	protected ArrayList<DelaunayPoint> m_pointList = new ArrayList<DelaunayPoint>();
	public int pointCount () { return m_pointList.size(); }
	public DelaunayPoint getDelaunayPoint(int i) { return m_pointList.get(i); }
	public void clearPointList()
	{
		try { m_pointList.clear(); }
		catch(Exception error) { ExceptionMonitor.add(error); };
	}

	/**
	 * A point within the nominal distance (10 by default) of an existing input point is averaged
	 * into the first such point, and the method returns without adding it. Otherwise it is
	 * appended. The working list is cleared first either way, so triangulate must run again.
	 */
	public void insertPoint(double x, double y, double v) throws Exception
	{
		try
		{
			// Invalidate the current triangulation.
			clearCurrentTriangulation();

			// Add the point to the input point list.
			// If the new point is within the nominal distance
			// of an existing INPUT point, merge them.
			// 
			// Since this is a two step process, we don't 
			// want to leave the list in the bad state of being
			// half way modified. Therefore we nust do the 
			// final operation last.
			//
			for(DelaunayPoint p : m_inputPointList)
			{
				if(p.isWithinRadius(x, y, m_nominalDistance)) { p.mergePoint(x, y, v); return; }
			}
			m_inputPointList.add(new DelaunayPoint(x, y, v));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			throw error;
		}
		
	}
	
	/**
	 * Remove all build triangles from point list.
	 * Leaving only our input points.
	 */
	public void clearCurrentTriangulation() throws Exception
	{
		try
		{
			clearPointList();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			throw error;
		}
		
	}

	/**
	 * The box x1..x2, y1..y2 only grows. Each input point pushes it out to twice the nominal
	 * distance beyond that point; with nominal 10, a point at X=5 turns x1=0 into -15. Throws when
	 * there are no input points.
	 */
	public void triangulate(double x1, double x2, double y1, double y2) throws Exception
	{
		try
		{
			// Clear the point list.
			// Geometrically the traingulation is now invalid.
			clearCurrentTriangulation();
			
			// Compute the data limits.
			if(m_inputPointList.size() < 1) throw new Exception("m_inputPointList.size() < 1");
			double minV=0;
			double sumV=0;
			double sumC=0.0;
			for(DelaunayPoint p : m_inputPointList)
			{
				sumC += p.Count;
				sumV += p.Count * p.V;
				x1 = Math.min(x1, p.X - 2.0*m_nominalDistance);
				x2 = Math.max(x2, p.X + 2.0*m_nominalDistance);
				y1 = Math.min(y1, p.Y - 2.0*m_nominalDistance);
				y2 = Math.max(y2, p.Y + 2.0*m_nominalDistance);
			}
			// This is the count-weighted mean of the input values. Counts 2 and 1 with V of 4 and
			// 10 give (8+10)/3 = 6. sumC is at least 1, since every point starts with Count 1.
			minV = sumV / sumC;
			
			// Create a square 4 corner point set.
			m_pointList.add(new DelaunayPoint(x1, y1, minV));
			m_pointList.add(new DelaunayPoint(x2, y1, minV));
			m_pointList.add(new DelaunayPoint(x2, y2, minV));
			m_pointList.add(new DelaunayPoint(x1, y2, minV));
			
			// Copy the input points to the Main point list.
			for(DelaunayPoint p_input : m_inputPointList)
			{
				// Clones start again at Count 1, so merge counts are not carried into the working
				// list.
				m_pointList.add(p_input.clone());
			}
			
			// Create our initial triangle edges.
			// We know that these way are not too close to
			// each other, so we do not need to check.
			new DelaunayEdge(m_pointList.get(0),m_pointList.get(1), m_nominalDistance);
			new DelaunayEdge(m_pointList.get(1),m_pointList.get(2), m_nominalDistance);
			new DelaunayEdge(m_pointList.get(2),m_pointList.get(3), m_nominalDistance);
			new DelaunayEdge(m_pointList.get(3),m_pointList.get(0), m_nominalDistance);
			// The diagonal from corner 3 to corner 1 splits the box into two triangles.
			new DelaunayEdge(m_pointList.get(3),m_pointList.get(1), m_nominalDistance);
			
			int n=4;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			throw error;
		}
		
	}

	/**
	 * Returns V of the first working point within 1.0 of (x,y). Returns 0 when no point is that
	 * close, or when triangulate has not run.
	 */
	public double getInterpolatedValue(double x, double y) throws Exception
	{
		try
		{
			for(DelaunayPoint p : m_pointList)
			{
				if(p.isWithinRadius(x, y, 1.0))
					return p.V;
			}
			return 0.0;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); 
			throw error;
		}
		
	}

}
