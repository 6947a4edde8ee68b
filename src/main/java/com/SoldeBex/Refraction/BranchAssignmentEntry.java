/*
 * Serializable record that ties a refractor index to one branch's range of x offsets and to the
 * time at each end of that range. The constructor sets the values once, and getters read them
 * back.
 */
package com.SoldeBex.Refraction;

import java.io.Serializable;

public class BranchAssignmentEntry implements Serializable
{				
	int _iRefractor;		// 0 to N
	double _dMinOffset;		// min x value of branch
	double _dMaxOffset;		// max x value of branch
	
	/**
	 * These are the times at _dMinOffset and _dMaxOffset. Nothing checks that the minimum offset
	 * is below the maximum.
	 */
	double _dTimeAtMinOffset;
	double _dTimeAtMaxOffset;
	
	public BranchAssignmentEntry(int iRefractor, double dMinOffset, double dMaxOffset, double dTimeAtMinOffset, double dTimeAtMaxOffset)
	{
		_iRefractor = iRefractor;
		_dMinOffset = dMinOffset;
		_dMaxOffset = dMaxOffset;
		_dTimeAtMinOffset = dTimeAtMinOffset;
		_dTimeAtMaxOffset = dTimeAtMaxOffset;
	}
	
	public int getRefractor()
	{
		return _iRefractor;
	}
	
	public double getMinOffset()
	{
		return _dMinOffset;
	}
	
	public double getMaxOffset()
	{
		return _dMaxOffset;
	}
	
	public double getTimeAtMinOffset()
	{
		return _dTimeAtMinOffset;
	}
	
	public double getTimeAtMaxOffset()
	{
		return _dTimeAtMaxOffset;
	}
}
