/*
 * Gives a Butterworth low-pass magnitude, 1/sqrt(1+(f/fc)^(2n)), from a corner frequency and a
 * pole count; each setter clamps its value and raises the modified flag only on a real change.
 */
package com.BrasaLin.Math.Filter;

public class FilterResponse_ButterworthLowPass extends FilterResponse_Abstract
{
	
	/*****************************************************************************
	 * 
	 * Corner Frequency & Pole Count
	 * 
	 *              
	 *          **                       **
	 *        **                            **
	 *       *                                    *
	 * *********************************************************
	 * 
	 *****************************************************************************/
	protected float m_corner = 35.0f;
	public void setCorner(float value)
	{
		float dv = Math.abs(value-m_corner);
		// Changes under 0.01 are ignored, and the floor on the corner keeps the division in
		// response finite.
		if(dv < 0.01f) return;
		m_corner = value;
		m_corner = Math.max(0.00001f, m_corner);
		m_modified = true;
	}
	protected int m_poleCount = 4;
	public void setPoleCount(int value)
	{
		if(value == m_poleCount) return;
		m_poleCount = value;
		m_poleCount = Math.max(1, m_poleCount);
		m_modified = true;
	}
	
	/*****************************************************************************
	 * 
	 * Computes low pass filter response.
	 * 
	 *****************************************************************************/
	@Override
	public float response(float frequency)
	{
		float temp = frequency / m_corner;
		float temp1 = (float)Math.pow(temp, 2.0*m_poleCount);
		// At the corner the result is 1/sqrt(2), about 0.707; with the default corner of 35 and 4
		// poles, a frequency of 70 gives about 0.062.
		float temp2 = (float)Math.sqrt(1.0 / (1.0 + temp1) );
		return temp2;
	}
	}
