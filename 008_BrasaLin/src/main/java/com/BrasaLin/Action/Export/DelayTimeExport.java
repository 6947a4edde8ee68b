/*
 * Exports refraction delay data to a text file: shot rows first, then receiver rows, then one line
 * for each trace whose stored delay is positive. exportData drives the export and calls writeTable
 * for the project's shot table and then its receiver table. Each writeTable call fills an integer
 * map from key to row for the rows it writes, and the trace loop uses both maps to keep only pairs
 * whose shot and receiver were written. applyDelayCorrection is a separate pass over one ensemble
 * that computes a minimum time from two DelayBuffer solvers and stores it in each trace header.
 * Column names and output labels come from a string table built once in a static initializer.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayBuffer;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class DelayTimeExport extends BaseAction
{
	/**
	 * Use region for shot and receiver selection
	 */
	public boolean useRegion = false;
	/**
	 * Usable region
	 */
	public PaintablePolygon region = null;
	/**
	 * Output path
	 */
	public String outputPath;
	public boolean enabled = false;
	/**
	 * Layer velocities shared by both solvers. The third velocity also bounds the fastest of the
	 * three paths compared in applyDelayCorrection.
	 */
	public double minVelocity, midVelocity, maxVelocity;
	/**
	 * The second layer's thickness is datum minus depthOffset, so the defaults give 0 - (-600) =
	 * 600.
	 */
	public double datum, depthOffset;
	

	protected DelayBuffer shotDelaySolver; 
	protected DelayBuffer receiverDelaySolver;
	
	/**
	 * These maps are filled by writeTable and then read by the trace loop in exportData. They must
	 * be populated before that loop runs, or no trace line passes the filter.
	 */
	HashMap_Integer shotIndex;
	HashMap_Integer receiverIndex;
	
	
	public DelayTimeExport()
	{
		super();
		minVelocity = 3000;
		midVelocity = 6000;
		maxVelocity = 8000;
		datum = 0;
		depthOffset = -600;
		shotDelaySolver = new DelayBuffer();
		receiverDelaySolver = new DelayBuffer();
		shotIndex = new HashMap_Integer();
		receiverIndex = new HashMap_Integer();
		showProgress = true;
		actionName = stringTable[10];
		modifiesData = false;
		actionType = 512;
	}
	
	@Override
	protected void init()
	{
		
	}
	
	/**
	 * Computes the earliest arrival time of each trace and stores it in the trace header
	 */
	protected void applyDelayCorrection(Ensemble ensemble)
	{
		try
		{
			// Both solvers get the same velocities, so shot and receiver delays differ only
			// through their first-layer thickness.
			shotDelaySolver.layerCount = 2;
			shotDelaySolver.velocities[0] = minVelocity;
			shotDelaySolver.velocities[1] = midVelocity;
			shotDelaySolver.velocities[2] = maxVelocity;
			receiverDelaySolver.layerCount = 2;
			receiverDelaySolver.velocities[0] = minVelocity;
			receiverDelaySolver.velocities[1] = midVelocity;
			receiverDelaySolver.velocities[2] = maxVelocity;

			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int tdelayIndex = dictionary.getEntryIndex(stringTable[21], stringTable[31]);
			int rcvOffsetIndex = ensemble.dictionary().getEntryIndex(stringTable[23], stringTable[8]);
			int shotDelayIndex = ensemble.dictionary().getEntryIndex(stringTable[9], stringTable[31]);
			int shotOffsetIndex = ensemble.dictionary().getEntryIndex(stringTable[19], stringTable[8]);
			int dvelIndex = ensemble.dictionary().getEntryIndex(stringTable[29], stringTable[7]);
			int dgdpthIndex = ensemble.dictionary().getEntryIndex(stringTable[25], stringTable[3]);
			// Each trace is handled on its own, and the result goes back into that trace's own
			// header.
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				Column_Abstract header = ensemble.trace(traceIndex).header();
				float elevation = (float)header.getDouble(dgdpthIndex);
				// The first layer runs from the header value down to the datum, and the second
				// from the datum to depthOffset.
				shotDelaySolver.thicknesses[0] = header.getDouble(shotOffsetIndex) - datum;
				shotDelaySolver.thicknesses[1] = datum - depthOffset;
				float shotDelay1 = (float)shotDelaySolver.delay(1);
				float shotDelay2 = (float)shotDelaySolver.delay(2);
				receiverDelaySolver.thicknesses[0] = header.getDouble(rcvOffsetIndex) - datum;
				receiverDelaySolver.thicknesses[1] = datum - depthOffset;
				float rcvDelay1 = (float)receiverDelaySolver.delay(1);
				float rcvDelay2 = (float)receiverDelaySolver.delay(2);

				// Three candidate times are compared and the smallest is kept. For example, with
				// elevation 1200 the direct time is 1000*1200/3000 = 400. The second path is 200
				// plus both layer-1 delays, and the third is 150 plus both layer-2 delays.
				float endTime = ((1000f * elevation)/(float)minVelocity);
				endTime = Math.min(endTime, ((1000f * elevation)/(float)midVelocity) + shotDelay1 + rcvDelay1);
				endTime = Math.min(endTime, ((1000f * elevation)/(float)maxVelocity) + shotDelay2 + rcvDelay2);

				try
				{
					header.putFloat(dvelIndex, endTime); 
				}
				catch(Exception ex)
				{
					// The exception is rethrown unchanged and caught by the outer catch. That
					// stops the remaining traces and reports the error to ExceptionMonitor rather
					// than to the caller.
					throw wrapException(ex);
				}
			}

		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}	
	
	protected void writeTable(BufferedWriter writer, Table_Abstract table, String shotTag, String keyHeader,
		HashMap_Integer index)
	{
		try
		{
			int keyIndex = table.column_indexOfColumn(keyHeader);
			int indexOfLINE = table.column_indexOfColumn(stringTable[30]);
			int indexOfEasting = table.column_indexOfColumn(stringTable[28]);
			int indexOfNorthing = table.column_indexOfColumn(stringTable[16]);
			int indexOfLocalName = table.column_indexOfColumn(stringTable[17]);
			int indexOfFirstDeadSample = table.column_indexOfColumn(stringTable[5]);
			int indexOfLastDeadSample = table.column_indexOfColumn(stringTable[6]);
			int indexOfLastLiveSample = table.column_indexOfColumn(stringTable[2]);
			// A negative index marks an optional column as absent. The row then gets a fixed
			// placeholder from the string table instead of a value.
			int indexOfElevation = -9999;
			int indexOfStation = -9999;
			if (table.column_exists(stringTable[24]))
			{
				indexOfElevation = table.column_indexOfColumn(stringTable[22]);
			}
			if (table.column_exists(stringTable[0]))
			{
				indexOfStation = table.column_indexOfColumn(stringTable[4]);
			}
			double easting = 0.0D;
			double northing = 0.0D;
			// Writes one line per row that passes the region test: the tag, key, three sample
			// counts, coordinates, name, elevation and station.
			for (int row = 0; row < table.row_count(); row++)
			{
				int tableKey = table.getInt(row, keyIndex);
				int firstDeadSample = table.getInt(row, indexOfFirstDeadSample);
				int lastDeadSample = table.getInt(row, indexOfLastDeadSample);
				int lastLiveSample = table.getInt(row, indexOfLastLiveSample);
				easting = table.getDouble(row, indexOfEasting);
				northing = table.getDouble(row, indexOfNorthing);

				boolean include = true;
				try
				{
					// The polygon filter applies only when a region is set and useRegion is true;
					// otherwise every row is included.
					if (((this.region != null) && (this.useRegion)))
					{
						include = this.region.contains(easting, northing);
					}
					if (include)
					{
						// A row is recorded in the map only when it is written, so excluded shots
						// or receivers also drop out of the trace section later.
						index.put(tableKey, row);
						writer.write(shotTag);
						writer.write(Integer.toString(tableKey) + " ");
						writer.write(Integer.toString(firstDeadSample) + " ");
						writer.write(Integer.toString(lastDeadSample) + " ");
						writer.write(Integer.toString(lastLiveSample) + " ");
						writer.write(table.getString(row, indexOfEasting) + " ");
						writer.write(table.getString(row, indexOfNorthing) + " ");
						writer.write(table.getString(row, indexOfLocalName) + " ");
						if (indexOfElevation >= 0)
						{
							writer.write(table.getString(row, indexOfElevation) + " ");
						}
						else
						{
							writer.write(stringTable[27]);
						}
						if (indexOfStation >= 0)
						{
							writer.write(table.getString(row, indexOfStation) + " ");
						}
						else
						{
							writer.write(stringTable[14]);
						}
						writer.newLine();
					}
				}
				catch(Exception ex)
				{
					// A write failure aborts the rest of this table. Because the outer catch
					// swallows it, exportData still goes on to the next section.
					throw wrapException(ex);
				}

			}

		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public boolean exportData(IProgressMonitor monitor)
	{
		try
		{
			RefractionProject project = RefractionProject.current();
			BufferedWriter writer = new BufferedWriter(new FileWriter(this.outputPath));
			
			// Shots must be written before receivers, and both before the trace loop, because the
			// loop relies on the maps these calls fill.
			writeTable(writer, project.shotTable(), stringTable[1], stringTable[15], this.shotIndex);
			
			writeTable(writer, project.receiverTable(), stringTable[12], stringTable[20], this.receiverIndex);
			
			ITraceTable traceTable = project.traceDataset().traceTable();

			int indexOfSRCNUM = traceTable.column_indexOfColumn(stringTable[26]);
			int indexOfRECNUM = traceTable.column_indexOfColumn(stringTable[18]);
			int indexOfDVEL = traceTable.column_indexOfColumn(stringTable[11]);

			for (long row = 0L; row < traceTable.rowCount(); row += 1L)
			{
				int shotNumber = traceTable.getInt(row, indexOfSRCNUM);
				int receiverNumber = traceTable.getInt(row, indexOfRECNUM);
				float delayTime = traceTable.getFloat(row, indexOfDVEL);
				// A trace line is written only if its delay is positive and both its shot and its
				// receiver were written earlier.
				if ((delayTime > 0f) && (this.shotIndex.containsKey(shotNumber)))
				{
					try
					{
						if (this.receiverIndex.containsKey(receiverNumber))
						{
							writer.write(stringTable[13]);
							writer.write(Integer.toString(shotNumber) + " ");
							writer.write(Integer.toString(receiverNumber) + " ");
							writer.write(Float.toString(delayTime));
							writer.newLine();
						}
					}
					catch(Exception ex)
					{
						throw wrapException(ex);
					}
				}
				// Progress is updated every 20000 rows. For example, at row 40000 of 100000 it
				// reports 40%.
				if (row % 20000L == 0L)
				{
					monitor.setPercentDone(100.0D * row / traceTable.rowCount());
				}
			}
			writer.close();
			return true;
		}
		catch(Exception e)
		{
			// On any failure the message is kept and hasError is set, so the caller sees false
			// along with a reason.
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.hasError = true;
		}
		return false;
	}

	/**
	 * Returns its argument as is, so each throw rethrows the original exception.
	 */
	private static Exception wrapException(Exception ex)
	{
		return ex;
	}

	/**
	 * Filled once by the static block below. Entries are looked up by index as column names, line
	 * tags and placeholders.
	 */
	private static final String[] stringTable;

	
	/*
	 * Decodes the string table: pieces of the first source use key 81,
	 * pieces of the second source use key 40.
	 */
	static
	{
		String[] table = new String[32];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		char partLength = '\n';
		int position = -1;
		int key = 81;
		boolean secondSource = false;
		while (true)
		{
			position++;
			// Each piece is read with the length currently held in partLength. The character after
			// the piece then gives the next piece's length.
			char[] chars = source.substring(position, position + partLength).toCharArray();
			for (int c = 0; c < chars.length; c++)
			{
				int mask;
				switch(c % 7)
				{
					case 0:  mask = 111; break;
					case 1:  mask = 111; break;
					case 2:  mask = 12; break;
					case 3:  mask = 21; break;
					case 4:  mask = 38; break;
					case 5:  mask = 114; break;
					default:  mask = 25;
				}

				// Each character is XORed with the source key combined with a mask that repeats
				// every seven characters.
				chars[c] = (char)(chars[c] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			position += partLength;
			if (position < sourceLength)
			{
				partLength = source.charAt(position);
			}
			else if (secondSource)
			{
				break;
			}
			else
			{
				// Once the first source is used up, decoding switches to the second source with
				// its own initial length and key. It stops after the second source ends.
				source = "";
				sourceLength = source.length();
				partLength = '\006';
				position = -1;
				key = 40;
				secondSource = true;
			}
		}
		stringTable = table;
	}
}
