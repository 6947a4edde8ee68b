/*
 * Holds a segment between two DelaunayPoint objects, caching deltas and length for ray-crossing
 * and point-on-segment tests. prepareRayCuttingInfo must run before any Ray_ flag is read, and it
 * rewrites the Ray_ fields of both endpoints.
 */
package com.BrasaLin.Math.Delauney;

import com.SoldeBex.Shared.ExceptionMonitor;

public class DelaunayEdge
{
	public DelaunayPoint Point1 = null;
	public DelaunayPoint Point2 = null;

	public double DeltaX;
	public double DeltaY;
	public double Length;
	public boolean Horizontal_Ish;
	
	public double m_nominalDistance;
	
	public DelaunayEdge(DelaunayPoint p1, DelaunayPoint p2, double nominalDistance)
	{
		// The floor keeps the 1% and 5% tolerances positive.
		m_nominalDistance = Math.max(1.0e-4, nominalDistance);
		
		Point1 = p1;
		Point2 = p2;
		
		DeltaX = Point2.X - Point1.X;
		DeltaY = Point2.Y - Point1.Y;
		Length = Math.sqrt( DeltaX*DeltaX  + DeltaY*DeltaY);
		
		// A 45 degree edge counts as not horizontal.
		Horizontal_Ish = Math.abs(DeltaY) < Math.abs(DeltaX);
	}
	
	public void freePointers()
	{
		Point1 = null;
		Point2 = null;
	}
	
	//
	// Ray Cutting
	//
	@SuppressWarnings("unused")
	public boolean Ray_HitPoint1;
	public boolean Ray_HitPoint2;
	public boolean Ray_CoLinear;
	
	public boolean Ray_Cut;
	public void prepareRayCuttingInfo(double x, double y, double cosO, double sinO) throws Exception
	{
		try
		{
			Ray_Cut = false;
			Ray_HitPoint1 = false;
			Ray_HitPoint2 = false;
			Ray_CoLinear  = false;

			// Endpoint hits count only ahead of x,y and within 1% of the nominal distance.
			Point1.prepareRayInfo(x,y,cosO,sinO); 
			Point2.prepareRayInfo(x,y,cosO,sinO);

			// Only check the Hit Point of
			// Point1 for minimum S on the
			// positive side of x,y
			if(Point1.Ray_MinimumS > 0.0)
				Ray_HitPoint1 = Point1.Ray_Distance < 0.01*m_nominalDistance;
			if(Point2.Ray_MinimumS > 0.0)
				Ray_HitPoint2 = Point2.Ray_Distance < 0.01*m_nominalDistance;
			
			Ray_CoLinear = Ray_HitPoint1 && Ray_HitPoint2;
			
			//
			// Ray Intersection 
			// to Line Segment
			//
			double denom = ( sinO*DeltaX - cosO*DeltaY);
			// Near zero means the ray runs parallel to the edge, so Ray_Cut stays false.
			if(Math.abs(denom) < 0.0000001) return;
			// t runs from 0 at Point1 to 1 at Point2. Example: a ray from (0,0) along (1,0) and an
			// edge from (5,-1) to (5,1) give denom -2, t 0.5 and S 5, so the edge is cut.
			double t = (  sinO*(x-Point1.X) - cosO*(y-Point1.Y) ) / denom;

			// Does the ray intersect within the 
			// edge line segment?
			if(t <= 0.0 ) return;
			if(t >= 1.0 ) return;

			// Cut if the ray goes away from
			// x,y along the ray direction.
			double S = 0.0;
			if(Math.abs(cosO) > 0.01)
			{
				S = ( (Point1.X - x) + t * DeltaX ) / cosO;
			}
			else
			{
				S = ( (Point1.Y - y) + t * DeltaY ) / sinO;
			}
			Ray_Cut = S > 0.0;
			return;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);

			throw error;
		}
	}

	public boolean pointOnLine(double px, double py) throws Exception
	{
		try
		{
			// u is the projection onto the edge, 0 at Point1 and 1 at Point2; a zero-length edge
			// makes u NaN, which fails every comparison, so the method returns false.
			double u = ( DeltaX * (px-Point1.X) + DeltaY * (py-Point1.Y) ) / ( Length * Length );
			if(u < 0.0) return false;
			if(u > 1.0) return false;
			
			double x = Point1.X + u * (Point2.X - Point1.X);
			double y = Point1.Y + u * (Point2.Y - Point1.Y);
			
			double dx = x - px;
			double dy = y - py;
			double distance = Math.sqrt(dx*dx + dy*dy + 1.0e-40);

			return distance < 5.0e-2*m_nominalDistance;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			throw error;
		}
	}
}
