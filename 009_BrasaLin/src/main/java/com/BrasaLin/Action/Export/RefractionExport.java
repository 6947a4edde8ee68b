/*
 * Writes a refraction export text file with shot rows, then receiver rows, then one row per usable
 * trace. execute gets the project singleton and passes its shot and receiver tables to
 * writeTableRows. That method can clip rows to a polygon and records each written line value in
 * the shotIndex or receiverIndex map. The trace loop then writes only traces with a positive
 * offset whose shot and receiver were both recorded. applyDelayTimes is separate: it models a
 * first-break time per trace from header elevations and three velocities, and stores it back into
 * a header. Every label and column name comes from lookupStrings, and every error goes to
 * ExceptionMonitor.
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
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel2;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class RefractionExport extends ActionBase 
{
    /**
     * Clipping happens only when this flag is true and clipRegion is non-null.
     */
    public boolean clipping = false;
    public PolygonShape clipRegion = null;

    /**
     * Passed to FileWriter in execute, which replaces any existing file at this path.
     */
    public String outputPath;
    public boolean useFlag = false;
    
    /**
     * applyDelayTimes uses these three as the direct-wave, first-refractor and second-refractor
     * velocities, in the same units as the offset header.
     */
    public double velocityMin = 3000.0;
    public double velocityMid = 6000.0;
    public double velocityMax = 8000.0;
    
    //----------------------------------------
    //             Constructor
    //----------------------------------------
    public RefractionExport()
    {
        super();

        //-- Initialize parameters
        this.referenceElevation = 0.0;
        // A datum below the zero reference makes the second layer depth in applyDelayTimes 600.
        this.replacementDatum = -600;
        
        // Both models are reused for every trace, so applyDelayTimes overwrites their depths
        // before each trace.
        this.sourceDelay = new DelayTimeModel2();
        this.receiverDelay = new DelayTimeModel2();
        
        // Filled by writeTableRows and read by execute to decide which traces to write.
        this.shotIndex = new HashMap_Integer();
        this.receiverIndex = new HashMap_Integer();
        
        this.initialized = true;
        this.headerTag = lookupStrings[20];
        this.cancelled = false;
        this.bufferSize = 512;

        //-- Set Refraction settings
        if (ExportSettings.marker() != null)
        {
            RefractionProject.configure(new int[2]);
        }
    }
	@Override
	protected void setup(){}
	
    public double referenceElevation;
    public double replacementDatum;
	
    protected DelayTimeModel2 sourceDelay;
    protected DelayTimeModel2 receiverDelay;

    /**
     * Computes the earliest of three arrival times for each trace in the ensemble and writes it
     * into the header found under lookupStrings[29] and [26].
     */
    protected void applyDelayTimes(Ensemble ensemble)
    {
        try
        {
            //-- Initialize the delay model with the specified layer velocities
            sourceDelay.layerCount = 2;
            // The velocities are the same for every trace, so they are stored in slots 0 to 2 of
            // each model's layerThicknesses once, before the loop.
            sourceDelay.layerThicknesses[0] = velocityMin;
            sourceDelay.layerThicknesses[1] = velocityMid;
            sourceDelay.layerThicknesses[2] = velocityMax;

            receiverDelay.layerCount = 2;
            receiverDelay.layerThicknesses[0] = velocityMin;
            receiverDelay.layerThicknesses[1] = velocityMid;
            receiverDelay.layerThicknesses[2] = velocityMax;

            //-- Get useful dictionary items
            int receiverXIndex = ensemble.dictionary().getEntryIndex(lookupStrings[2], lookupStrings[6]);
            int receiverElevationIndex = ensemble.dictionary().getEntryIndex(lookupStrings[30], lookupStrings[22]);

            int shotXIndex = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[6]);
            int shotElevationIndex = ensemble.dictionary().getEntryIndex(lookupStrings[10], lookupStrings[22]); 

            int delayIndex = ensemble.dictionary().getEntryIndex(lookupStrings[29], lookupStrings[26]);

            //-- Get offset header index
            int offsetIndex = ensemble.dictionary().getEntryIndex(lookupStrings[31], lookupStrings[5]);

            //-- Loop over the traces in the ensemble and store the modeled first break time
            for (int i=0; i<ensemble.traceCount(); i++)
            {
                Column_Abstract headers = ensemble.trace(i).header();

                //-- Extract offset
                float offset = (float)headers.getDouble(offsetIndex);

                //-- Extract elevation info from headers (this simple model ignores X)
                sourceDelay.layerDepths[0] = headers.getDouble(shotElevationIndex) - referenceElevation;
                sourceDelay.layerDepths[1] = referenceElevation - replacementDatum;
                float sourceDelayFirstLayer = (float)sourceDelay.delayAt(1);
                float sourceDelaySecondLayer = (float)sourceDelay.delayAt(2);
                
                receiverDelay.layerDepths[0] = headers.getDouble(receiverElevationIndex) - referenceElevation;
                receiverDelay.layerDepths[1] = referenceElevation - replacementDatum;
                float receiverDelayFirstLayer = (float)receiverDelay.delayAt(1);
                float receiverDelaySecondLayer = (float)receiverDelay.delayAt(2);

                //-- Calculate first break time using three layer velocity
                float time = (1000*offset/(float)velocityMin);
                float timeAlt = (1000*offset/(float)velocityMid) + sourceDelayFirstLayer + receiverDelayFirstLayer;
                
                time = Math.min(time, timeAlt);
                
                timeAlt = (1000*offset/(float)velocityMax) + sourceDelaySecondLayer + receiverDelaySecondLayer;
                
                time = Math.min(time, timeAlt);
                
                // This overwrites whatever value the header held at delayIndex.
                headers.putFloat(delayIndex, time);
            }
        }
        catch (Exception e)
        {
            // An exception stops the loop, but headers already written for earlier traces keep
            // their new times.
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Writes one space-separated line per table row, after linePrefix. It also maps each written
     * row's line value to its row number in index, so execute can later test membership.
     */
    protected void writeTableRows(BufferedWriter writer, Table_Abstract table, String linePrefix, String line, HashMap_Integer index)
    {
        try
        {
            int lineIndex = table.column_indexOfColumn(line);
            table.column_indexOfColumn(lookupStrings[19]);
            int xIndex = table.column_indexOfColumn(lookupStrings[28]);
            int yIndex = table.column_indexOfColumn(lookupStrings[18]);
            int zIndex = table.column_indexOfColumn(lookupStrings[4]);
            int sourceIndex = table.column_indexOfColumn(lookupStrings[24]);
            int receiverIndex = table.column_indexOfColumn(lookupStrings[23]);
            int stationIndex = table.column_indexOfColumn(lookupStrings[13]);

            // -9999 marks an optional column as absent; the writes below check for a non-negative
            // index.
            int sourceCode = -9999;
            int staticIndex = -9999;

            // Each optional column is checked under one name and its index is taken under another.
            if (table.column_exists(lookupStrings[9]))
            {
                sourceCode = table.column_indexOfColumn(lookupStrings[11]);
            }

            if (table.column_exists(lookupStrings[17]))
            {
                staticIndex = table.column_indexOfColumn(lookupStrings[14]);
            }

            // Initialize coordinates with default values
            double easting = 0;
            double northing = 0;
            for (int i=0; i<table.row_count(); i++)
            {
                int externalIndex = table.getInt(i, lineIndex);
                int source = table.getInt(i, sourceIndex);
                int recevier = table.getInt(i, receiverIndex);
                int station = table.getInt(i, stationIndex);

                easting = table.getDouble(i, xIndex);
                northing = table.getDouble(i, yIndex);
                
                boolean write = true;
                
                // With clipping on, only rows whose easting and northing lie inside the polygon
                // are written and indexed.
                if (clipRegion != null && clipping)
                    write = clipRegion.contains(easting, northing);
                
                if (write)
                {
                    // Only written rows enter the map, so traces that reference clipped rows are
                    // skipped in execute.
                    index.put(externalIndex, i);

                    writer.write(linePrefix);
                    writer.write(Integer.toString(externalIndex)+" ");
                    writer.write(Integer.toString(source)+" ");
                    writer.write(Integer.toString(recevier)+" ");
                    writer.write(Integer.toString(station)+" ");
                    // Coordinates are written as the table's string form, not the doubles read
                    // above.
                    writer.write(table.getString(i, xIndex)+" ");
                    writer.write(table.getString(i, yIndex)+" ");
                    writer.write(table.getString(i, zIndex)+" ");

                    // When the optional column is missing, fixed text is written in its place.
                    if (sourceCode >= 0)
                        writer.write(table.getString(i, sourceCode)+" ");
                    else
                        writer.write(lookupStrings[16]);

                    if (staticIndex >= 0)
                        writer.write(table.getString(i, staticIndex)+" ");
                    else
                        writer.write(lookupStrings[21]);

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
	public boolean execute(IProgressMonitor progress)
	{
		try
		{
			// The tables must be written first, because writing them fills the maps that the trace
			// loop below tests.
			RefractionProject project = RefractionProject.getInstance();
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));

            //-- Write the shot and receiver tables
            writeTableRows(writer, project.shotTable(), lookupStrings[25], lookupStrings[3], shotIndex);
            writeTableRows(writer, project.receiverTable(), lookupStrings[0], lookupStrings[15], receiverIndex);

            ITraceTable traceTable = project.seismicData().traceTable();
            // These locals hide the map fields of the same names, which is why the loop uses
            // this.shotIndex and this.receiverIndex.
            int shotIndex = traceTable.column_indexOfColumn(lookupStrings[8]);
            int receiverIndex = traceTable.column_indexOfColumn(lookupStrings[7]);
            int offsetIndex = traceTable.column_indexOfColumn(lookupStrings[27]);

            for (long i=0; i<traceTable.rowCount(); i++)
            {
                int shot = traceTable.getInt(i, shotIndex);
                int receiver = traceTable.getInt(i, receiverIndex);
                float offset = traceTable.getFloat(i, offsetIndex);

                // A trace is written only if its offset is positive and both its shot and receiver
                // appeared in the written tables.
                if (offset > 0)
                {
                    if (this.shotIndex.containsKey(shot))
                    {
                        if (this.receiverIndex.containsKey(receiver))
                        {
                            writer.write(lookupStrings[12]);
                            writer.write(Integer.toString(shot)+" ");
                            writer.write(Integer.toString(receiver)+" ");
                            writer.write(Float.toString(offset));
                            writer.newLine();
                        }
                    }
                }
                
                // Progress updates every 20000 rows; with 100000 rows, i = 40000 reports 40
                // percent.
                if (i % 20000L == 0)
                    progress.setPercentDone((100.0*i)/traceTable.rowCount());
            }

            writer.close();
            return true;
		}
		catch (Exception e)
		{
            // On failure the message and flag are kept for the caller and execute returns false; a
            // writer already opened is not closed on this path.
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
		}

		return false;
	}
    /**
     * These map a written row's line value to its table row number.
     */
    HashMap_Integer shotIndex;
    HashMap_Integer receiverIndex;
    
	/**
	 * Holds 32 entries, indexed directly throughout the class for labels, header names and column
	 * names.
	 */
	private static final String[] lookupStrings;
	static
	{
		//-- Decode the lookup strings from two packed segments
		String[] items = new String[32];
		int n = 0;
		String key = "";
		int keyLength = key.length();
		int chunkLength = 4;
		int pos = -1;
		int salt = 104;
		boolean secondSegment = false;
		while (true)
		{
			pos++;
			// Takes chunkLength characters starting at pos; pos begins at -1 and is incremented
			// first, so the first chunk starts at index 0.
			char[] chars = key.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 90;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 104;
						break;
					case 5:
						mask = 49;
						break;
					default:
						mask = 60;
						break;
				}
				// Each character is XORed with salt XOR a mask, and the mask cycles through seven
				// values by position within the chunk.
				chars[j] = (char)(chars[j] ^ (salt ^ mask));
			}
			items[n++] = new String(chars).intern();
			// If text remains after a chunk, the next character gives the length of the next
			// chunk.
			if ((pos += chunkLength) < keyLength)
			{
				chunkLength = key.charAt(pos);
				continue;
			}
			// When the first segment runs out, decoding restarts on the second segment with chunk
			// length 8 and salt 121, and it stops when that one runs out.
			if (secondSegment)
				break;
			key = "";
			keyLength = key.length();
			chunkLength = 8;
			pos = -1;
			salt = 121;
			secondSegment = true;
		}
		lookupStrings = items;
	}
}
