package com.BrasaLin.Math.Delauney;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Position, value and merge count of one sample, plus scratch results of the last prepareRayInfo
 * call.
 */
public class DelaunayPoint
{
	public double X;
	public double Y;
	public double V;
	public double Count; // We merge close points. This is the count.
	
	public DelaunayPoint(double x, double y, double v)
	{
		X = x;
		Y = y;
		V = v;
		Count = 1;
	}

	@Override
	public DelaunayPoint clone()
	{
		// The copy resets Count to 1.
		return new DelaunayPoint(X,Y,V);
	}
	
	public boolean isWithinRadius(double x, double y, double radius)
	{
		double dx = x - X;
		double dy = y - Y;
		// The tiny offset keeps the sqrt argument positive. The comparison is strict, so a
		// distance equal to the radius is outside.
		double distance = Math.sqrt(1.0e-80 + dx*dx + dy*dy);
		return distance < radius;
	}

	public void mergePoint(double x, double y, double v)
	{
		// Running mean: Count 2 at X=4 merged with x=10 gives (8+10)/3 = 6 and Count 3. Count must
		// change last because all three lines use the old value.
		X = (Count * X + x) / (Count + 1.0);
		Y = (Count * Y + y) / (Count + 1.0);
		V = (Count * V + v) / (Count + 1.0);
		Count = Count + 1.0;
	}
	
	
	/**
	 * Prepares us to act as a ray intersection target
	 * from the point of view of the observer at x,y
	 */
	public double Ray_MinimumS;
	public double Ray_X;
	public double Ray_Y;
	public double Ray_Distance;
	public void prepareRayInfo(double x, double y, double cosO, double sinO) throws Exception
	{
		try
		{
			// The S direction is the minimum
			// projected distance along the
			// unit vector provided by Cos & Sin
			Ray_MinimumS = ( X - x ) * cosO + ( Y - y) * sinO;

			// This is us located along the minimum
			Ray_X = x + cosO * Ray_MinimumS;
			Ray_Y = y + sinO * Ray_MinimumS;
			
			// Remember how far we are to a point
			// on the line
			double dx = Ray_X - X;
			double dy = Ray_Y - Y;
			// Perpendicular distance from this point to the ray line. Ray_MinimumS is negative
			// when the point lies behind the observer.
			Ray_Distance = Math.sqrt(1.0e-60 + dx*dx + dy*dy);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			
			throw error;
		}
		
	}

}
