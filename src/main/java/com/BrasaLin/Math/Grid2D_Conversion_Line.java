/*
 * Maps world points to integer bins along a line through a chosen origin at a chosen angle: a
 * point is projected onto the line's direction, and that distance is divided by the bin size and
 * rounded. getX and getY turn a bin back into the point on the line, and the range finder keeps
 * the lowest and highest bins seen. Every setter and read re-runs computeInternals, which
 * refreshes the cached sine and cosine, clamps the bin size and resets the range.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

public class Grid2D_Conversion_Line implements IGrid2D_Conversion
{
	protected double m_originX    = 0;
	protected double m_originY    = 0;
	protected double m_angle      = 0;      // In radians.
	protected double m_angleSin   = 0;      // Sine.
	protected double m_angleCos   = 1;      // Cosine.
	protected double m_binSize    = 100.0;

	protected double m_maxX = 0;
	protected double m_maxY = 0;
	
	public double maxX() { return m_maxX; }
	public double maxY() { return m_maxY; }
	
	public double distanceFromOrigin(double x, double y)
	{
		try {
			// Signed distance along the line, the dot product of (x − origin) with the unit
			// direction (cos, sin); with angle 0 and origin (0, 0), point (250, 30) gives 250.
			double s = m_angleCos*(x -m_originX) + m_angleSin*(y - m_originY);
			return s;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0;
		}
	}
	
	public double distanceFromLine(double x, double y)
	{
		try {
			// Projects the point onto the line to get the foot (xc, yc) and returns the distance
			// to it; for (250, 30) at angle 0 the foot is (250, 0) and the result is 30.
			double s  = m_angleCos*(x -m_originX) + m_angleSin*(y - m_originY);
			double xc = m_originX + s*m_angleCos;
			double yc = m_originY + s*m_angleSin;
			double dx = x - xc;
			double dy = y - yc;
			return Math.sqrt(dx*dx + dy*dy);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return 0;
		}
	}
	
	@Override
	public IGrid2D_Conversion clone()
	{
		// Each setter recomputes internals, so the clone starts with an empty range instead of
		// this object's min and max bins.
		Grid2D_Conversion_Line grid = new Grid2D_Conversion_Line();
		grid.setBinSize(m_binSize);
		grid.setAngle(m_angle);
		grid.setOrigin(m_originX, m_originY);
		
		return grid;
	}
	
	public void setBinSize(double binSize)
	{
		m_binSize = binSize;
		computeInternals(true);
	}
	
	public double angle()
	{
		return m_angle;
	}
	
	public void setAngle(double angle)
	{
		m_angle = angle;
		computeInternals(true);
	}	
	
	public double originX()
	{
		return m_originX;
	}
	
	public double originY()
	{
		return m_originY;
	}
	
	public void setOrigin(double x, double y)
	{
		m_originX = x;
		m_originY = y;
		computeInternals(true);
	}

	protected int m_minBin = Integer.MAX_VALUE;
	protected int m_maxBin = Integer.MIN_VALUE;

	// These are the parameter names.
	//
	public static final String FileName = "GridDefinition2D.xml";
	public static final String OriginX  = "OriginX";
	public static final String OriginY  = "OriginY";
	public static final String Size     = "Size";
	public static final String Angle    = "Angle";

	// This saves the grid definition to an XML file.
	//
	@Override
	public void save(String fileName)
	{
		try {
			ParameterTree tree = new ParameterTree();
			tree.double_put(OriginX,  m_originX);
			tree.double_put(OriginY,  m_originY);
			tree.double_put(Size,     m_binSize);
			tree.double_put(Angle,    m_angle);
			tree.save(fileName);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// This reads the grid definition from a file.
	//
	@Override
	public void read(String fileName)
	{
		try {
			ParameterTree tree = new ParameterTree();
			tree.read(fileName);
			m_originX    = tree.double_get(OriginX,  0);
			m_originY    = tree.double_get(OriginY,  0);
			m_binSize    = tree.double_get(Size,     1e3);
			m_angle      = tree.double_get(Angle,    0);

			computeInternals(true);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void prepareRangeFinder()
	{
		m_minBin = Integer.MAX_VALUE;
		m_maxBin = Integer.MIN_VALUE;
	}

	@Override
	public void addToRangeFinder(double x, double y, double buffer)
	{
		// Checks the four corners of the square around the point; since the projection is linear,
		// the extreme bins of the square lie at its corners.
		addToRangeFinder(x - buffer, y - buffer);
		addToRangeFinder(x - buffer, y + buffer);
		addToRangeFinder(x + buffer, y - buffer);
		addToRangeFinder(x + buffer, y + buffer);
	}

	public void addToRangeFinder(double x, double y) 
	{
		int bin = getBin(x, y);
		m_minBin = Math.min(m_minBin, bin);
		m_maxBin = Math.max(m_maxBin, bin);
	}

	// This prepares internal computational variables.
	//
	@Override
	public void computeInternals(boolean prepRangeFinder)
	{
		try {
			m_angleCos = Math.cos(m_angle);
			m_angleSin = Math.sin(m_angle);

			// Bin sizes below 10 are raised to 10, so getBin never divides by zero.
			m_binSize = Math.max(10, m_binSize);

			if (prepRangeFinder) {
				prepareRangeFinder();
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// This converts a bin back into world coordinates.
	//
	@Override
	public double getX(int bin)
	{
		try {
			// Gives the point bin*binSize along the line from the origin, e.g. bin 3 with size 100
			// at angle 0 gives originX + 300.
			return m_originX + m_angleCos*(bin*m_binSize);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}
	}

	// This converts a bin back into world coordinates.
	//
	@Override
	public double getY(int bin)
	{
		try {
			return m_originY + m_angleSin*(bin*m_binSize);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}
	}
	
	// This is the main conversion function.
	//
	@Override
	public int getBin(double worldX, double worldY)
	{
		try {
			double s = distanceFromOrigin(worldX, worldY);
			// Math.round rounds halves upward: s = 250 with bin size 100 gives bin 3, while s =
			// −250 gives −2.
			long   bin = Math.round(s / m_binSize);
			
			return (int)bin;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}
	}
	
	// Returns the bin size.
	//
	@Override
	public double binSize()
	{
		return m_binSize;
	}
}
