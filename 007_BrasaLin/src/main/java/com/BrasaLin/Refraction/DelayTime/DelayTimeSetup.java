/*
 * Validates delay-time trace parameters before a calculation and derives polygon filter flags from
 * them. The constructor creates a fresh calculator state. It rejects parameters that are not
 * prepared or whose mode is nonzero. It then sets the inside or outside flag only when the
 * project's polygon filter is active and the usage matches. Any failure is recorded with the
 * exception monitor and rethrown to the caller.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeSetup
{
	protected EchosTraceInfo params;
	protected DelayTimeCalculator state;
	protected boolean insideFlag;
	protected boolean outsideFlag;

	public DelayTimeSetup(EchosTraceInfo refractionParams) throws Exception
	{
		state = new DelayTimeCalculator();
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			params = refractionParams;
			if (!params.prepared)
				throw new Exception(strings[1]);
			if (params.mode != 0)
				throw new Exception(strings[0]);
			// At most one flag can be true because polygonUsage holds a single value, and both are
			// false when the filter is inactive.
			insideFlag = (project.getPolygonFilter().isActive())
					&& (params.polygonUsage == PolygonUsage.Inside);
			outsideFlag = (project.getPolygonFilter().isActive())
					&& (params.polygonUsage == PolygonUsage.Outside);
			// The polygon is applied to the first velocity column name only when the source and
			// target columns match, ignoring case.
			if (params.sourceColumn.equalsIgnoreCase(params.targetColumn))
				ColumnNames.applyPolygon(Pecos.getColNameVel(0),
						params.polygon, params.polygonUsage);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	private static final String[] strings;

	static
	{
		// Holds the two constructor error messages, decoded once at class load with the fixed key
		// 102 and the same length-prefixed chunks and position masks used in the label table.
		String[] decoded = new String[2];
		int count = 0;
		String source = "";
		int length = source.length();
		char chunk = '\u0018';
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = source.substring(position, position + chunk).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
					{
						mask = 11;
						break;
					}
					case 1:
					{
						mask = 31;
						break;
					}
					case 2:
					{
						mask = 98;
						break;
					}
					case 3:
					{
						mask = 34;
						break;
					}
					case 4:
					{
						mask = 46;
						break;
					}
					case 5:
					{
						mask = 47;
						break;
					}
					default:
					{
						mask = 83;
					}
				}
				chars[j] = (char) (chars[j] ^ (102 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunk) < length)
			{
				chunk = source.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
