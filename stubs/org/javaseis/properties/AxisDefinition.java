// Stand-in for JavaSeis (org.javaseis.properties.AxisDefinition), which no registry serves. Only
// the members the program calls.
package org.javaseis.properties;

/**
 * Every value is 0 here, where JavaSeis reports the axis.
 */
public class AxisDefinition
{
	public long getLength()
	{
		return 0;
	}

	public long getLogicalOrigin()
	{
		return 0;
	}

	public long getLogicalDelta()
	{
		return 0;
	}

	public double getPhysicalOrigin()
	{
		return 0;
	}

	public double getPhysicalDelta()
	{
		return 0;
	}
}
