// Stand-in for JavaSeis (org.javaseis.properties.PropertyDescription), which no registry serves.
// Only the members the program calls.
package org.javaseis.properties;

/**
 * Gives 0 or null for everything, unlike JavaSeis.
 */
public class PropertyDescription
{
	public int getCount()
	{
		return 0;
	}

	public String getDescription()
	{
		return null;
	}

	public String getFormatString()
	{
		return null;
	}

	public String getLabel()
	{
		return null;
	}

	public int getOffset()
	{
		return 0;
	}
}
