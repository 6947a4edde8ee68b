/*
 * Plain mutable vertex holder with public fields and no behaviour; new instances are all zero.
 */
package com.BrasaLin.Triangulation;

/**
 * One vertex of a triangulation: its position (x,y), the value z to interpolate, and the id of
 * the sample it came from.
 */
public class Point_dt
{
	public double x;
	public double y;
	public double z;
	public int id;
}
