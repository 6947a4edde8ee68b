package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.RefractionContext;

/** Action: Delay Time

*/
public class DelayTimeGridder extends ActionBase
{
	public boolean useCountFallback = true;
	public int smoothingPasses = 1;
	public boolean applyInverse = false;
	public double scaleValue = 2;
	public boolean clipPolygon = false;
	public double polygonMinValue = 30000 / 1000;
	public double polygonMaxValue = 30000;

	public DelayTimeGridder()
	{
		enabled = true;
		title = strings[2];

		hasParameters = true;
		width = 16 * 32;
		needsConfirmation = false;
		refreshViews = true;
	}

	@Override
	public boolean execute(IProgressMonitor aMonitor)
	{
		try
		{
			RefractionContext rc = RefractionContext.getInstance();
			double maxVel = 29000;
			double minVel = 400;
			if (!rc.units_feet()) { maxVel /= 3.1; minVel /= 3.1; }
			
			// Setup & Inputs
			TraceTable_Huge table = RefractionGlobals.table;
			// UI Inputs
			String selectedLine = parameters.string_get(strings[0], strings[5]);
			int ix = parameters.int_get(strings[3], 1);
			if (ix < 1 || ix > RefractionGlobals.numLines) 
			{
				errorMessage = strings[1];
				failed = true;
				return false;
			}
			Geometry lineGrid = RefractionGlobals.lineGrid;
			lineGrid.clear();

			// Create Line Grid
			int velRejected = 0;
			for (long row = 0; row < table.rowCount(); row++)
			{
				int k = table.getInt(row, RefractionGlobals.lineColumn);
				float time = table.getFloat(row, RefractionGlobals.timeColumn);
				float offset = table.getFloat(row, RefractionGlobals.offsetColumn);
				int toAvoid = table.getInt(row, RefractionGlobals.skipColumn);

				if (toAvoid != 0) continue;
				if ((ix != k)) continue; // selected line
				if (!(time >= 0.1f) || !(time < 6000f)) continue;
				if (!(offset >= 10f)) continue;

				// Apply filter here
				double velObservation = 1000.0 * offset / time;
				// Perform health check; rejected observations are counted
				if (!(velObservation >= minVel) || !(velObservation <= maxVel))
				{
					velRejected++;
					continue;
				}

				// Get Grid Location
				int i = table.getInt(row, RefractionGlobals.inlineColumn);
				int j = table.getInt(row, RefractionGlobals.crosslineColumn);

				lineGrid.addSample(i, j, offset, (float)time, 1);

			} // end of table for loop

			System.out.println(strings[4] + velRejected);

			if (useCountFallback)
			{
				lineGrid.interpolate(7, true);
				lineGrid.smooth(5);
			}
			else 
			{
				lineGrid.interpolate(2, true);
				lineGrid.smooth(smoothingPasses); // Reduce based on user input
			}

			// Convert to 1000 / x
			float[][] lineVals = lineGrid.values();
			float[][] lineCounts = lineGrid.counts;
			int numX = lineGrid.numInline();
			int numY = lineGrid.numCrossline();
			for (int x = 0; x < numX; x++)
			{
				for (int y = 0; y < numY; y++)
				{

					lineVals[x][y] = 1000f / lineCounts[x][y];
				}
			}

			if (applyInverse) lineGrid.invert(scaleValue);

			// Clip Polygon
			if (clipPolygon) lineGrid.clip((float)polygonMinValue, (float)polygonMaxValue, PolygonUsage.NotUsed, null);

			// Push to Layer which controls this line
			RefractionGlobals.primaryLayer.setLine(lineGrid, ix);
			RefractionGlobals.secondaryLayer.setLine(lineGrid, ix);   

			// Cleanup & Views
			RefractionGlobals.primaryLayer.rebuild();
			RefractionGlobals.secondaryLayer.rebuild();
			RefractionGlobals.primaryLayer.redraw();
			RefractionGlobals.secondaryLayer.redraw();
			rc.model().update();
			RefractionGlobals.primaryLayer.changed = true;
			RefractionGlobals.secondaryLayer.changed = true;      

			History h = rc.model().history();
			h.addWithTime(strings[6] + Integer.toString(ix));
			h.save();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}

		// Done
		return true;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000b';
		int position = -1;
		outer: while (true) {
			int key = 30;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 53;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 95;
							break;
						case 1:
							mask = 39;
							break;
						case 2:
							mask = 20;
							break;
						case 3:
							mask = 24;
							break;
						case 4:
							mask = 81;
							break;
						case 5:
							mask = 65;
							break;
						default:
							mask = 27;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
