/*
 * Gives a trapezoidal band-pass response: zero up to corner 1, a linear ramp up to 1 at corner 2,
 * flat to corner 3, a linear ramp back down to zero at corner 4, and zero beyond. setCorners keeps
 * the corners strictly increasing and raises the modified flag for callers that cache the
 * response.
 */
package com.BrasaLin.Math.Filter;

public class FilterResponse_BandPass extends FilterResponse_Abstract
{
		
	/*****************************************************************************
	 * 
	 * 
	 * 
	 *              *****************
	 *             *                  *
	 *          **                       **
	 *        **                            **
	 *       *                                    *
	 * *********************************************************
	 * 
	 *     1-2  2-3  3-4  1-4
	 *     
	 *         setCorners(f1,f2,f3,f4) of these points.
	 * 
	 *****************************************************************************/
	protected float m_corner1 = 10.0f;
	protected float m_corner2 = 15.0f;
	protected float m_corner3 = 35.0f;
	protected float m_corner4 = 45.0f;
	
	public void setCorners(float v1, float v2, float v3, float v4)
	{
		float dv1 = Math.abs(v1-m_corner1);
		float dv2 = Math.abs(v2-m_corner2);
		float dv3 = Math.abs(v3-m_corner3);
		float dv4 = Math.abs(v4-m_corner4);
		// When all four corners move by less than 0.001 the call does nothing, so the modified
		// flag is not raised.
		if(dv1 < 0.001f && dv2 < 0.001f && dv3 < 0.001f && dv4 < 0.001f) return;
		m_corner1 = v1;
		m_corner1 = Math.max(0.00001f, m_corner1);
		m_corner2 = v2;
		// Each corner is forced at least 0.0001 above the one before it, so
		// setCorners(20,10,30,40) stores a second corner of 20.0001, and the ramps never divide by
		// zero.
		m_corner2 = Math.max(m_corner1+0.0001f, m_corner2);
		m_corner3 = v3;
		m_corner3 = Math.max(m_corner2+0.0001f, m_corner3);
		m_corner4 = v4;
		m_corner4 = Math.max(m_corner3+0.0001f, m_corner4);
		m_modified = true;
	}
	
	/*****************************************************************************
	 * 
	 * 
	 * 
	 *              *****************
	 *             *                  *
	 *          **                       **
	 *        **                            **
	 *       *                                    *
	 * *********************************************************
	 * 
	 *     1-2  2-3  3-4  1-4
	 *     
	 * 
	 *****************************************************************************/
	@Override
	public float response(float frequency)
	{
		if(frequency<=m_corner1) return 0.0f;
		// With the defaults 10, 15, 35 and 45, a frequency of 12.5 gives 0.5, 20 gives 1 and 40
		// gives 0.5.
		if(frequency>=m_corner1&&frequency<=m_corner2) return (frequency-m_corner1) / (m_corner2 - m_corner1);
		if(frequency>=m_corner2&&frequency<=m_corner3) return 1.0f;
		if(frequency>=m_corner3&&frequency<=m_corner4) return (m_corner4-frequency) / (m_corner4 - m_corner3);
		return 0.0f;
	}
	}
