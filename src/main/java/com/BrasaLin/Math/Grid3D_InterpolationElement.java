package com.BrasaLin.Math;

import java.io.Serializable;

// These are statistics and sums that are maintained for each grid cell.
//
public class Grid3D_InterpolationElement implements Serializable
{
	public int   Count = 0;
	public float SumW  = 0;  // Weights.
	public float SumU  = 0;
	public float SumUU = 0;
	public float SumUV = 0;
	public float SumV  = 0;

	// This method constructs the Grid ID from binX and binY form.
	//
	public static long getGridID(int binx, int biny)
	{
		// For example, binx 3 and biny 42 give 300000042. Decoding round-trips only when both bins
		// are non-negative and biny < 100000000.
		long id  = (binx * 100000000L) + (long)biny;
		return id;
	}

	// This method computes the X bin for a grid element ID.
	//
	public static int getBinX(long v)
	{
		long binx = v / 100000000;
		return (int)binx;
	}

	// This method computes the Y bin for a grid element ID.
	//
	public static int getBinY(long v)
	{
		long biny = v % 100000000;
		return (int)biny;
	}
	
	// This method merges an existing grid element into this one.
	//
	public void merge(Grid3D_InterpolationElement other)
	{
		// Adds the other element's sums into this one and leaves the other unchanged.
		Count += other.Count;
		SumW  += other.SumW;
		SumU  += other.SumU;
		SumUU += other.SumUU;
		SumUV += other.SumUV;
		SumV  += other.SumV;
	}
}
