package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.RefractionContext;

public class DelayTimeGridFilter extends ActionBase {

	/**
	 * Action that grids the first-break offsets and times of one line and
	 * writes the resulting grid to the refraction tables.
	 */

	public boolean allowFallback = true;
	public int filterLength = 1;
	public boolean invertVelocity = false;
	public double smoothWidth = 2;
	public boolean clipRange = false;
	public double minVelocity = 30;
	public double maxVelocity = 30000;

	private static final String[] STRINGS;

	static {
		// decode the packed string table
		String[] strings = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\u0017';
		int pos = -1;
		int key = 124;
		boolean secondPart = false;
		while (true) {
			pos++;
			strings[count++] = decode(data.substring(pos, pos + segmentLength), key);
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\u0006';
			pos = -1;
			key = 65;
			secondPart = true;
		}
		STRINGS = strings;
	}

	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 105;
				break;
			case 1:
				mask = 85;
				break;
			case 2:
				mask = 58;
				break;
			case 3:
				mask = 20;
				break;
			case 4:
				mask = 40;
				break;
			case 5:
				mask = 96;
				break;
			default:
				mask = 125;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	public DelayTimeGridFilter() {
		requiresTraces = true;
		displayName = STRINGS[6];
		modifiesData = true;
		bufferSize = 512;
		isSaved = false;
		isQuiet = true;
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {
		String abort = DelayTimeStatus.abortReason();

		try {
			RefractionContext context = RefractionContext.current();

			double minRange = 400;
			double maxRange = 29000;
			if (!context.units_feet()) {
				minRange /= 3.1;
				maxRange /= 3.1;
			}

			TraceTable_Huge src = RefractionTables.traceTable;

			parameters.string_get(STRINGS[3], STRINGS[2]);
			int line = parameters.int_get(STRINGS[5], 1);

			if (line < 1 || line > RefractionTables.numLines) // line range
			{
				errorMessage = STRINGS[0];
				failed = true;
				return false;
			}

			// collect valid first breaks of the line into the grid

			DataGrid grid = RefractionTables.workGrid;
			grid.clear();

			// number of first breaks with a velocity outside the allowed range
			int dst = 0;

			for (long row = 0; row < src.rowCount(); row++) {
				int grdLine = src.getInt(row, RefractionTables.colLine);
				float time = src.getFloat(row, RefractionTables.colTime);
				float offset = src.getFloat(row, RefractionTables.colOffset);
				int flag = src.getInt(row, RefractionTables.colFlag);

				if (abort != null) {
					break;
				}

				if (flag == 0 && line == grdLine && time >= 0.1f && time < 6000.0f && offset >= 10.0f) {
					double velocity = 1000.0 * offset / time;

					if (velocity >= minRange && velocity <= maxRange) {
						int inline = src.getInt(row, RefractionTables.colInline);
						int crossline = src.getInt(row, RefractionTables.colCrossline);

						grid.setValue(inline, crossline, offset, time, 1f);
					} else {
						dst++;
					}
				}
			}

			System.out.println(STRINGS[4] + dst);

			// smooth the grid

			if (allowFallback) {
				grid.smooth(7.0, true);
				grid.setWidth(5);
			} else {
				grid.smooth(2.0, true);
				grid.setWidth(filterLength);
			}

			// convert grid values to velocity

			float[][] values = grid.values();
			float[][] density = grid.counts;
			int numInline = grid.numInline();
			int numXline = grid.numCrossline();

			convert: {
				for (int x = 0; x < numInline; x++) {
					if (abort != null) {
						break convert;
					}

					for (int y = 0; y < numXline; y++) {
						values[x][y] = 1000f / density[x][y]; // velocity

						if (abort != null) {
							break;
						}
					}
				}

				if (invertVelocity) {
					grid.clip(smoothWidth);
				}
			}

			if (clipRange) {
				grid.clipValues((float) minVelocity, (float) maxVelocity, PolygonUsage.NotUsed, null);
			}

			// write/update line

			RefractionTables.primaryGridTable.writeGrid(grid, line);
			RefractionTables.secondaryGridTable.writeGrid(grid, line);

			// flush and close tables

			RefractionTables.primaryGridTable.flush();
			RefractionTables.secondaryGridTable.flush();

			RefractionTables.primaryGridTable.close();
			RefractionTables.secondaryGridTable.close();

			// commit changes

			context.project().commit();

			RefractionTables.primaryGridTable.dirty = true;
			RefractionTables.secondaryGridTable.dirty = true;

			// notify history controller

			History history = context.project().getHistory();
			history.addWithTime(STRINGS[1] + Integer.toString(line));
			history.save();

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
	}

}
