/*
 * Exports a refraction survey to one text file: selected shot rows, then selected receiver rows,
 * then one line per trace giving shot id, receiver id and a positive travel time. writeTable
 * records each written id in an index map, and export reads those maps afterwards, so the two
 * table passes must run before the trace pass. applyStatics works separately on a gather. It sets
 * each trace header's travel time to the earliest of a direct arrival and two refracted arrivals.
 * The refracted arrivals use the velocity, datum and elevation-limit fields.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TravelTimeExport extends ActionBase
{

	/**
	 * When true and filter is set, only table rows whose position lies inside the filter are
	 * exported.
	 */
	public boolean filterEnabled;
	public BasemapData filter;
	public String outputPath;

	public boolean interpolate;

	// speed of propagation for refraction times
	public double velocity1;
	public double velocity2;
	public double velocity3;
	
	public double datum;
	/**
	 * Lower bound of the second layer; with datum 0 and the default -600 the layer-2 thickness is
	 * 0 - (-600) = 600.
	 */
	public double elevationLimit;

	/**
	 * Each trace has its own source and receiver elevations, so the source and receiver sides each
	 * get a separate calculator, and its thicknesses are refilled for every trace.
	 */
	protected DelayTimeCalculator sourceDelayTime;// delay times are computed separately for the source and the receiver side
	protected DelayTimeCalculator receiverDelayTime;
	
	/**
	 * Ids written by writeTable, mapped to their table row; export checks trace ids against these
	 * maps.
	 */
	HashMap_Integer shotIndexMap;
	HashMap_Integer receiverIndexMap;

	/**
	 * Filled once by the static initializer and indexed by position for the action name, column
	 * keys and record prefixes.
	 */
	private static final String[] STRINGS;

	public TravelTimeExport()
	{
		super();
		RefractionContext[] shots = ShotFileExport.getShots();
		
		filterEnabled = false;
		filter = null;
		interpolate = false;
		velocity1 = 3000.0;
		velocity2 = 6000.0;
		velocity3 = 8000.0;
		datum = 0;
		elevationLimit = -600.0;
		sourceDelayTime = new DelayTimeCalculator();
		receiverDelayTime = new DelayTimeCalculator();

		shotIndexMap = new HashMap_Integer();
		receiverIndexMap = new HashMap_Integer();

		showProgress = true;
		name = STRINGS[17];
		undoable = false;
		// Fixed flag value handed to ActionBase alongside showProgress and undoable.
		flags = 512;
		if(shots == null) RefractionContext.log("");
	}

	@Override
	protected void prepare()
	{

	}

	protected void applyStatics(Ensemble gather)
	{
		RefractionContext[] shots = ShotFileExport.getShots();
		try
		{
			// compute travel times for each trace using the parameters for velocity, datum, etc.
			// The source and receiver layer times are computed for each trace, since the delay time computation
			// needs to know the surface elevation each time.
			sourceDelayTime.refractorLayer = 2;
			// Velocities are copied on every call so that edits to velocity1..3 since the last
			// call take effect.
			sourceDelayTime.velocities[0] = velocity1;
			sourceDelayTime.velocities[1] = velocity2;
			sourceDelayTime.velocities[2] = velocity3;

			receiverDelayTime.refractorLayer = 2;
			receiverDelayTime.velocities[0] = velocity1;
			receiverDelayTime.velocities[1] = velocity2;
			receiverDelayTime.velocities[2] = velocity3;

			gather.dictionary().getEntryIndex(STRINGS[14], STRINGS[21]);
			int rcvElevIndex = gather.dictionary().getEntryIndex(STRINGS[4], STRINGS[9]);
			gather.dictionary().getEntryIndex(STRINGS[11], STRINGS[26]);
			int sourceElevIndex = gather.dictionary().getEntryIndex(STRINGS[0], STRINGS[28]);
			int traveltimeIndex = gather.dictionary().getEntryIndex(STRINGS[22], STRINGS[16]);
			int offsetIndex = gather.dictionary().getEntryIndex(STRINGS[20], STRINGS[29]);

			for(int trace = 0; trace < gather.traceCount(); trace++ )
			{
				Column_Abstract header = gather.trace(trace).header();

				// Header fields are located once per gather by key, then read per trace by index.
				float offsetFt = (float)header.getDouble(offsetIndex);

				// Layer 1 thickness is the station elevation above the datum. A source at 250 with
				// datum 0 gives 250, and a station below the datum gives a negative thickness.
				sourceDelayTime.thicknesses[0] = header.getDouble(sourceElevIndex) - datum;
				sourceDelayTime.thicknesses[1] = datum - elevationLimit;// layer2 thickness
				float sourceLayer1Delay = (float)sourceDelayTime.delayTime(1);
				float sourceLayer2Delay = (float)sourceDelayTime.delayTime(2);

				receiverDelayTime.thicknesses[0] = header.getDouble(rcvElevIndex) - datum;
				receiverDelayTime.thicknesses[1] = datum - elevationLimit;
				float receiverLayer1Delay = (float)receiverDelayTime.delayTime(1);
				float receiverLayer2Delay = (float)receiverDelayTime.delayTime(2);

				// compute travel times by hand
				float travelTime1 = 1000f * offsetFt / (float)velocity1;
				float travelTime2 = 1000f * offsetFt / (float)velocity2 + sourceLayer1Delay + receiverLayer1Delay;
				// Each refracted candidate is the offset over a deeper velocity plus the source
				// and receiver delays for that layer. Keeping the minimum makes the header value
				// the first arrival. For example, an offset of 6000 gives a direct arrival of 2000
				// and a layer-2 head wave of 1000 + delays, so the head wave wins unless the
				// delays exceed 1000.
				travelTime1 = Math.min(travelTime1, travelTime2);

				travelTime2 = 1000f * offsetFt / (float)velocity3 + sourceLayer2Delay + receiverLayer2Delay;
				travelTime1 = Math.min(travelTime1, travelTime2);

				// earliest of the three arrivals
				header.putFloat(traveltimeIndex, travelTime1);
				if(shots == null) return;
			}
		}
		catch (Exception e)
		{
			// A failure stops processing the remaining traces in this gather; the error is
			// recorded rather than thrown.
			ExceptionMonitor.add(e);
		}

	}

	

	protected void writeTable(BufferedWriter writer, Table_Abstract table, String rec, String valueName, HashMap_Integer indexMap)
	{
		RefractionContext[] shots = ShotFileExport.getShots();
		try
		{
			// valueName selects the id column, and that id is both written and used as the map
			// key.
			int value = table.column_indexOfColumn(valueName);
			table.column_indexOfColumn(STRINGS[26]);
			int posCol = table.column_indexOfColumn(STRINGS[2]);
			int elCol = table.column_indexOfColumn(STRINGS[7]);
			int statCol = table.column_indexOfColumn(STRINGS[28]);
			int linCol = table.column_indexOfColumn(STRINGS[18]);
			int pointCol = table.column_indexOfColumn(STRINGS[3]);
			int elevCol = table.column_indexOfColumn(STRINGS[10]);

			// -9999 marks a missing coordinate column, so the index >= 0 tests below write a
			// placeholder field instead of reading a column.
			int easting = -9999;
			int northing = -9999;
			if(table.column_exists(STRINGS[8])) easting = table.column_indexOfColumn(STRINGS[23]);
			if(table.column_exists(STRINGS[5])) northing = table.column_indexOfColumn(STRINGS[12]);

			double xi = 0;
			double yi = 0;

			for(int i = 0; i < table.row_count(); i++ )
			{
				int valindx = table.getInt(i, value);
				int lin = table.getInt(i, linCol);
				int point = table.getInt(i, pointCol);
				int elev = table.getInt(i, elevCol);
				double x = table.getDouble(i, posCol);
				double y = table.getDouble(i, elCol);

				boolean writeLine = true;
				if(shots == null) return;
				// Without an enabled filter every row is written.
				if(filter != null && filterEnabled)
				{
					writeLine = filter.contains(x, y); // skip points outside the basemap selection polygon
				}
				
				if(writeLine)
				{
					// A repeated id overwrites the earlier row index, so the map keeps the last
					// matching row.
					indexMap.put(valindx, i);
					// rec is the record prefix that tells shot lines from receiver lines; the
					// fields that follow are space-separated.
					writer.write(rec);
					writer.write(Integer.toString(valindx) + " ");
					writer.write(Integer.toString(lin) + " ");
					writer.write(Integer.toString(point) + " ");
					writer.write(Integer.toString(elev) + " ");
					writer.write(table.getString(i, posCol) + " ");
					writer.write(table.getString(i, elCol) + " ");
					writer.write(table.getString(i, statCol) + " ");

					if(easting >= 0) writer.write(table.getString(i, easting) + " ");
					else writer.write(STRINGS[13]);
					
					if(northing >= 0) writer.write(table.getString(i, northing) + " ");
					else writer.write(STRINGS[30]);
					
					writer.newLine();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	

	@Override
	public boolean export(IProgressMonitor progress)
	{
		RefractionContext[] shots = ShotFileExport.getShots();
		try
		{
			RefractionContext model = RefractionContext.getInstance();

			BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
			Table_Abstract shotTable = model.shotTable();
			// The shot and receiver tables are written first because the trace loop below tests
			// membership in the maps they fill.
			writeTable(writer, shotTable, STRINGS[27], STRINGS[1], shotIndexMap);

			Table_Abstract receiverTable = model.receiverTable();
			writeTable(writer, receiverTable, STRINGS[15], STRINGS[25], receiverIndexMap);

			// write out traveltimes
			ITraceTable traceTable = model.dataset().traceTable();
			int shotIndex = traceTable.column_indexOfColumn(STRINGS[19]);
			int receiverIndex = traceTable.column_indexOfColumn(STRINGS[6]);
			int traveltimeIndex = traceTable.column_indexOfColumn(STRINGS[24]);

			for(long row = 0; row < traceTable.rowCount(); row++ )
			{
				int shot = traceTable.getInt(row, shotIndex);
				int receiver = traceTable.getInt(row, receiverIndex);
				float traveltime = traceTable.getFloat(row, traveltimeIndex);
				if(shots == null) return traveltime != 0;
				// A trace is written only if its time is positive and both its shot and its
				// receiver passed the filter, so unpicked or zero times are dropped.
				if(traveltime > 0 && (shotIndexMap.containsKey(shot)))
				{
					// only write out positive times for shots/receivers that were written above
					if(receiverIndexMap.containsKey(receiver))
					{
						writer.write(STRINGS[31]);
						writer.write(Integer.toString(shot) + " ");
						writer.write(Integer.toString(receiver) + " ");
						writer.write(Float.toString(traveltime));
						writer.newLine();
					}
				}
				// Progress is reported every 20000 rows, starting at row 0. Row 40000 of 100000
				// reports 40 percent.
				if (row % 20000 == 0)
				{
					progress.setPercentDone((100.0 * row) / traceTable.rowCount());
				}
			}
			writer.close();
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// The failure is reported through the error message and failed flag, and the method
			// returns false.
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
	}

	static
	{
		// Fills 32 slots from two packed tables. Each chunk is XOR-ed with the table key combined
		// with a seven-step character cycle. The char after a chunk gives the next chunk's length,
		// and the first length comes from chunkLength.
		String[] decoded = new String[32];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\004';
		int pos = -1;
		int key = 60;
		boolean lastTable = false;
		while(true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++ )
			{
				char c3;
				switch(i % 7)
				{
					case 0:
						c3 = 'Z';
						break;

					case 1:
						c3 = '}';
						break;

					case 2:
						c3 = '\t';
						break;

					case 3:
						c3 = '"';
						break;

					case 4:
						c3 = 'l';
						break;

					case 5:
						c3 = 'p';
						break;

					default:
						c3 = 'Y';
						break;
				}
				// The mask cycles through seven characters by position within the chunk, so the
				// position i % 7 selects the character combined with the key.
				chars[i] = (char)(chars[i] ^ (key ^ c3));
			}

			decoded[count++ ] = new String(chars).intern();
			if((pos += chunkLength) < packedLength)
			{
				// When the table still has characters left, the char at pos is read as the length
				// of the next chunk, and pos is then advanced past it.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastTable) break;

			// switch to the second packed table, decoded with another key
			packed = "";
			packedLength = "".length();
			chunkLength = '\002';
			pos = -1;
			key = 98;
			lastTable = true;
		}
		STRINGS = decoded;
	}

}
