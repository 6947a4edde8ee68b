// Stand-in for JavaSeis (org.javaseis.properties.TraceProperties), which no registry serves. Only
// the members the program calls.
package org.javaseis.properties;

public class TraceProperties
{
	/**
	 * Always empty here, unlike JavaSeis.
	 */
	public PropertyDescription[] getTraceProperties()
	{
		return new PropertyDescription[0];
	}
}
