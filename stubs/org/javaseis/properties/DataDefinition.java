// Stand-in for JavaSeis (org.javaseis.properties.DataDefinition), which no registry serves. Only
// the members the program calls.
package org.javaseis.properties;

/**
 * Every string is null here, unlike JavaSeis.
 */
public class DataDefinition
{
	public String getByteOrderString()
	{
		return null;
	}

	public String getDataTypeString()
	{
		return null;
	}

	public String getTraceFormatString()
	{
		return null;
	}
}
