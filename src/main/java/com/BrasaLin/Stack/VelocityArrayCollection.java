/*
 * Caches velocity functions on a square grid. getArray snaps a location to the nearest grid node,
 * fetches the velocity array for that node from the wrapped VelocityLocationCollection once, with
 * this object's start time, interval and count, and then returns the cached array on every later
 * call for the same node.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class VelocityArrayCollection
{
	/**
	 * These defaults are all replaced by the constructor's arguments.
	 */
	protected double m_spacing = 2000.0;
	protected int m_requestedSampleCount = 10;
	protected float m_requestedSampleInterval = 4.0f;
	protected float m_requestedStartTime = 0.0f;
	protected VelocityLocationCollection m_collection;
	protected HashMap_Integers<float[]> m_hash;
	//
	public VelocityArrayCollection(VelocityLocationCollection collection, double spacing, float t0, float digi, int count)
	{
		try
		{
			m_hash = new HashMap_Integers<float[]>();
			//
			m_collection = collection;
			m_spacing = spacing;
			m_requestedSampleCount = count;
			m_requestedSampleInterval = digi;
			m_requestedStartTime = t0;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public float[] getArray(double x, double y)
	throws Exception
	{
		try
		{
			// Snaps to the nearest node, with ties rounding up. With spacing 2000, x = 2999 gives
			// ix = 1 (2000), and x = 3000 gives ix = 2 (4000).
			int ix = (int)Math.round(x/m_spacing);
			int iy = (int)Math.round(y/m_spacing);
			x = ix*m_spacing;
			y = iy*m_spacing;
			//
			if (!m_hash.containsKey(ix, iy))
			{
				//IMPORTANT: This will not handle concurrency correctly if we have one single VelocityArrayCollection
				m_collection.setRequestedInterp(m_requestedStartTime, m_requestedSampleInterval, m_requestedSampleCount);
				//
				float[] array = m_collection.getVelocity(x, y);
				m_hash.put(array, ix, iy);
			}
			//
			return m_hash.get(ix, iy);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
}
