/*
 * Contract for converting world (x, y) to integer bins and back, tracking the bins covered by
 * buffered points, and cloning, saving and reading the definition.
 */
package com.BrasaLin.Math;

public interface IGrid2D_Conversion 
{
	public abstract IGrid2D_Conversion clone();

	public abstract int getBin(double x, double y);

	public abstract double getX(int bin);
	public abstract double getY(int bin);
	
	public abstract double binSize();

	public abstract void computeInternals(boolean prepareRangeFinder);

	public abstract void prepareRangeFinder();
	public abstract void addToRangeFinder(double x, double y, double buffer);

	public abstract void save(String fileName);

	public abstract void read(String fileName);
}
