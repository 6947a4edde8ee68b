/*
 * Gives a notch response that is zero within 0.5 of the center and rises toward 1 outside that
 * band as t²/(1+t²), where t is twice the distance past the band edge divided by the width.
 */
package com.BrasaLin.Math.Filter;

public class FilterResponse_Notch extends FilterResponse_Abstract
{
	/*****************************************************************************
	 * 
	 * Notch Center Frequency & Width
	 * 
	 * 
	 *              
	 *          **                       **
	 *        **                            **
	 *       *                                    *
	 * *********************************************************
	 * 
	 *****************************************************************************/
	protected float m_center = 60.0f;
	protected float m_width  = 4.0f;
	protected float m_min = 59.5f;
	protected float m_max = 60.5f;
	public FilterResponse_Notch()
	{
		// Because the center starts at 60, this call returns early and keeps the preset 59.5 and
		// 60.5 band edges; the width call does change 4 to 3.
		this.setCenter(60.0f);
		this.setWidth(3.0f);
	}
	public void setCenter(float value)
	{
		float dv = Math.abs(value-m_center);
		if(dv < 0.01f) return;
		m_center = value;
		m_center = Math.max(0.5f, m_center);
		m_min = m_center - 0.5f;
		m_max = m_center + 0.5f;
		m_modified = true;
	}
	public void setWidth(float value)
	{
		float dv = Math.abs(value-m_width);
		if(dv < 0.01f) return;
		m_width = value;
		// Width only scales the roll-off; the zero band stays 1 wide.
		m_width = Math.max(0.5f, m_width);
		m_modified = true;
	}
	
	/*****************************************************************************
	 * 
	 * Computes notch filter response.
	 * 
	 *****************************************************************************/
	@Override
	public float response(float frequency)
	{
		float temp2 = 0.0f;
		if(frequency >= m_max)
		{
			// With center 60 and width 3, a frequency of 62 is 1.5 past 60.5, so t is 1 and the
			// response is 0.5.
			float temp1 = 2.0f*Math.abs(frequency-m_max)/m_width;
			temp2 = temp1*temp1 / (1.0f+temp1*temp1);
		}
		if(frequency <= m_min)
		{
			float temp1 = 2.0f*Math.abs(m_min-frequency)/m_width;
			temp2 = temp1*temp1 / (1.0f+temp1*temp1);
		}
		return temp2;
	}
	}
