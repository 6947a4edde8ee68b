package com.BrasaLin.Math;

// This class is a node on a grid path, holding its grid and world coordinates.
//
public class AxisGrid_PathNode
{
	public int    Index  = 0; // Grid ID for this cell.
	public int    IndexX = 0; // X grid coordinate.
	public int    IndexY = 0; // Y grid coordinate.
	/**
	 * World position of the same cell given by IndexX and IndexY.
	 */
	public double WorldX = 0; // X-coordinate in world units.
	public double WorldY = 0; // Y-coordinate in world units.
}
