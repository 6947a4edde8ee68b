package com.SoldeBex.Math;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * A class that determines if a trace azimuth is allowed to be included within the calculation
 */
public class AzimuthSelector
{
	protected boolean m_symmetric = false;
	protected double  m_direction = 0.0;
	protected double  m_angle = 0.0;
	protected double  m_dx1;
	protected double  m_dy1;
	protected double  m_dx2;
	protected double  m_dy2;
	protected double  m_minAllowed = 0.0;
	public AzimuthSelector()
	{
		// The default selector accepts azimuths within half a radian of 0 or of pi.
		setLimits( 0.0, 1.0, true );
	}
	/**
	 * @return true if this azimuth is wanted
	 */
	public boolean accept( double az )
	{
		try
		{
			double dtx = Math.cos( az );
			double dty = Math.sin( az );
			// Both vectors have unit length, so dot1 is the cosine of the angle between az and the
			// direction. The azimuth is in radians.
			double dot1 = dtx * m_dx1 + dty * m_dy1;
			if ( dot1 >= m_minAllowed )
				return true;
			if( !m_symmetric )
				return false;
			double dot2 = dtx * m_dx2 + dty * m_dy2;
			if ( dot2 >= m_minAllowed )
				return true;
			return false;
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
			return false;
		}
	}
	/**
	 * Set the allowed angle about a specified direction
	 * @param direction the azimuth direction
	 * @param angle the azimuth angle
	 * @param symmetric true to allow measurements from the opposite direction
	 */
	public void setLimits( double direction, double angle, boolean symmetric )
	{
		try
		{
			m_symmetric = symmetric;
			m_direction = direction;
			m_angle = angle;
			// With the angle held in [0.001, just below pi], m_minAllowed stays above zero, so the
			// forward and opposite cones never overlap.
			m_angle = Math.max( m_angle, 0.001 );
			// just below pi
			m_angle = Math.min( m_angle, 3.1405926535897932 );
			// Half the angle is allowed on each side: angle = pi/2 gives m_minAllowed = cos(pi/4),
			// about 0.707, which accepts azimuths within 45 degrees.
			m_minAllowed = Math.cos( 0.5 * m_angle );
			// Only m_direction is wrapped into [0, 2*pi]; cos and sin below give the same vectors
			// either way.
			while ( m_direction > 2.0 * Math.PI )
				m_direction -= 2.0 * Math.PI;
			while ( m_direction < 0.0 )
				m_direction += 2.0 * Math.PI;
			m_dx1 = Math.cos( m_direction );
			m_dy1 = Math.sin( m_direction );
			m_dx2 = Math.cos( m_direction + Math.PI );
			m_dy2 = Math.sin( m_direction + Math.PI );
		}
		catch( Exception error )
		{
			ExceptionMonitor.add( error );
		}
	}
	/**
	 * Remove the traces not accepted by this selector
	 * @param ensemble the ensemble to modify
	 */
	public void removeTraces( Ensemble ensemble )
	{
		//  not implemented for generic case
	}
}
