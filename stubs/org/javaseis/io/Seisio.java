// Stand-in for JavaSeis (org.javaseis.io.Seisio), which no registry serves. Only the members the
// program calls. It reads no dataset: isJavaSeis says no to every path, so the viewer never opens
// one through it.
package org.javaseis.io;

import org.javaseis.grid.GridDefinition;
import org.javaseis.properties.DataDefinition;
import org.javaseis.properties.TraceProperties;

/**
 * Unlike JavaSeis, open reads nothing here and the definition getters give null.
 */
public class Seisio
{
	public static boolean isJavaSeis(String path)
	{
		return false;
	}

	public Seisio(String path)
	{
	}

	public void open(String mode)
	{
	}

	public GridDefinition getGridDefinition()
	{
		return null;
	}

	public DataDefinition getDataDefinition()
	{
		return null;
	}

	public TraceProperties getTraceProperties()
	{
		return null;
	}

	public void close()
	{
	}
}
