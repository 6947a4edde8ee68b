/*
 * Serializable point at (x, y) that collects BranchAssignmentEntry objects in the order they are
 * added. getEntries returns the live list itself, so changes made through it alter this location.
 */
package com.SoldeBex.Refraction;

import java.io.Serializable;
import java.util.ArrayList;

public class BranchAssignmentLocation implements Serializable
{	
	ArrayList<BranchAssignmentEntry> _entries;
	double _x;
	double _y;
	
	public BranchAssignmentLocation(double x, double y)
	{
		_entries = new ArrayList<BranchAssignmentEntry>();
		_x = x;
		_y = y;
	}
	
	public ArrayList<BranchAssignmentEntry> getEntries()
	{
		return _entries;
	}
	
	public void addBranchAssignmentEntry(BranchAssignmentEntry entry)
	{
		_entries.add(entry);
	}
	
	public int getEntryCount()
	{
		return _entries.size();
	}

	public BranchAssignmentEntry getEntry(int i)
	{
		return _entries.get(i);
	}	
	
	public double getX()
	{
		return _x;
	}
	
	public double getY()
	{
		return _y;
	}
}
