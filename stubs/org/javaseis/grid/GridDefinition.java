// Stand-in for JavaSeis (org.javaseis.grid.GridDefinition), which no registry serves. Only the
// members the program calls; it describes no grid.
package org.javaseis.grid;

import org.javaseis.properties.AxisDefinition;

/**
 * Every size and axis value here is 0 or null, where JavaSeis reports the dataset's grid.
 */
public class GridDefinition
{
	public int getNumDimensions()
	{
		return 0;
	}

	public long getNumVolumesPerHypercube()
	{
		return 0;
	}

	public long getNumFramesPerVolume()
	{
		return 0;
	}

	public long getNumTracesPerFrame()
	{
		return 0;
	}

	public long getNumSamplesPerTrace()
	{
		return 0;
	}

	public AxisDefinition getAxis(int index)
	{
		return null;
	}

	public String getAxisDomainString(int index)
	{
		return null;
	}

	public String getAxisLabelString(int index)
	{
		return null;
	}

	public String getAxisUnitsString(int index)
	{
		return null;
	}

	public long getAxisLength(int index)
	{
		return 0;
	}

	public long getAxisLogicalDelta(int index)
	{
		return 0;
	}

	public long getAxisLogicalOrigin(int index)
	{
		return 0;
	}

	public double getAxisPhysicalDelta(int index)
	{
		return 0;
	}

	public double getAxisPhysicalOrigin(int index)
	{
		return 0;
	}
}
