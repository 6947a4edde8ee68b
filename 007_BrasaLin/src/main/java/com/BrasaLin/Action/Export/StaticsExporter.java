/*
 * Exports project geometry and picks to the text file at outputPath. export writes one line per
 * shot-table row and one per receiver-table row, optionally keeping only rows whose
 * easting/northing fall inside the selection polygon. It records each written identifier in
 * shotIndex or receiverIndex. It then scans the trace table and writes a pick line only when both
 * the shot and the receiver were written, so the two table writes must run first.
 * applyStaticLimits separately fills a mute header for every trace of an ensemble from offsets and
 * elevation-based delays.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class StaticsExporter extends com.BrasaLin.Action.ActionBase {
	
	/**
	 * When this is true and selection is set, writeTable drops rows whose easting/northing lie
	 * outside the polygon.
	 */
	public boolean selectionEnabled = false;
	public PolygonPaintable selection = null;
	
	public String outputPath;
	public boolean clipEnabled = false;
	/**
	 * These three offsets are copied into both delay calculators and also divide the trace offset
	 * in applyStaticLimits, so a zero here gives an infinite or NaN mute.
	 */
	public double minOffset = 3000;
	public double midOffset = 6000;
	public double maxOffset = 8000;
	
	/**
	 * Each trace gives the calculators its elevation minus datumElevation as the first value and
	 * datumElevation minus minElevation as the second; with the defaults the second value is 600.
	 */
	public double datumElevation = 0;
	public double minElevation = -600;
	
	protected DelayTimeCalculator delayTimeA = new DelayTimeCalculator();
	protected DelayTimeCalculator delayTimeB = new DelayTimeCalculator();
	
	/**
	 * These map an identifier value to the table row it came from. writeTable fills them and
	 * export reads them to filter pick lines.
	 */
	HashMap_Integer shotIndex = new HashMap_Integer();
	HashMap_Integer receiverIndex = new HashMap_Integer();
	
	public StaticsExporter () {
		canRun = true;
		title = strings[13];
		modal = false;
		bufferSize= 512;
	}
	
	
	/**
	 * Method described by ActionBase
	 * */
	@Override
	protected void reset() {
	}
	
	
	/**
	 * For each trace the mute is the smallest of three times: 1000*offset/minOffset;
	 * 1000*offset/midOffset plus the first delays from A and B; and 1000*offset/maxOffset plus the
	 * second delays. With the default offsets and a trace offset of 3000, the first term is 1000
	 * and the second is 500 plus a1+b1, so the second wins whenever a1+b1 is below 500. Any
	 * exception is sent to ExceptionMonitor and stops the remaining traces.
	 */
	protected void applyStaticLimits(Ensemble input) {
		try
		{
			delayTimeA.count = 2;
			delayTimeA.offsets[0] = minOffset;
			delayTimeA.offsets[1] = midOffset;
			delayTimeA.offsets[2] = maxOffset;
	
			// Both calculators get the same offsets; they differ only in the header column that
			// supplies their first value.
			delayTimeB.count = 2;
			delayTimeB.offsets[0] = minOffset;
			delayTimeB.offsets[1] = midOffset;
			delayTimeB.offsets[2] = maxOffset;
			
			input.dictionary().getEntryIndex(strings[3], strings[6]);
			int columnB = input.dictionary().getEntryIndex(strings[21], strings[20]);
			input.dictionary().getEntryIndex(strings[16], strings[25]);
	
			int columnA = input.dictionary().getEntryIndex(strings[27], strings[29]);
			int muteColumn = input.dictionary().getEntryIndex(strings[4], strings[12]);
			int offsetColumn = input.dictionary().getEntryIndex(strings[2], strings[28]);
	
			for (int t=0; t<input.traceCount(); t++) {
				Column_Abstract trace = input.trace(t).header();
				float offset = (float)trace.getDouble(offsetColumn);
	
				delayTimeA.values[0] = trace.getDouble(columnA) - datumElevation;
				delayTimeA.values[1] = datumElevation - minElevation;
				float a1 = (float)delayTimeA.delayAt(1);
				float a2 = (float)delayTimeA.delayAt(2);
	
				delayTimeB.values[0] = trace.getDouble(columnB) - datumElevation;
				delayTimeB.values[1] = datumElevation - minElevation;
				float b1 = (float)delayTimeB.delayAt(1);
				float b2 = (float)delayTimeB.delayAt(2);
	
				float mute = 1000 * offset / (float)minOffset;
	
				mute = Math.min(mute, (1000 * offset / (float)midOffset + a1 + b1));
				mute = Math.min(mute, (1000 * offset / (float)maxOffset + a2 + b2));
				trace.putFloat(muteColumn, mute);
			}
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	
	/**
	 * Writes one space-separated line per kept row: the type prefix, the location identifier,
	 * three UTM integers, easting, northing and elevation, then two optional fields. Each written
	 * identifier is mapped to its row in tableIndex, and a later duplicate identifier overwrites
	 * the earlier row.
	 */
	protected void writeTable(BufferedWriter output, Table_Abstract table, String type, String location, HashMap_Integer tableIndex) {
		try
		{
			int index = table.column_indexOfColumn(location);
			table.column_indexOfColumn(strings[25]);
	
			int easting = table.column_indexOfColumn(strings[10]);
			int northing = table.column_indexOfColumn(strings[23]);
			int elev = table.column_indexOfColumn(strings[29]);
	
			int utmEasting = table.column_indexOfColumn(strings[11]);
			int utmNorthing = table.column_indexOfColumn(strings[5]);
			int utmZone = table.column_indexOfColumn(strings[14]);
	
			// A value of -9999 marks the optional column as absent, so the row gets fixed
			// placeholder text instead of a cell lookup.
			int wadgetId = -9999;
			int wadgetState = -9999;
	
			if (table.column_exists(strings[30])==true) {
				wadgetId = table.column_indexOfColumn(strings[31]);
			}
			if (table.column_exists(strings[8])==true) {
				wadgetState = table.column_indexOfColumn(strings[7]);
			}
	
			double x = 0;
			double y = 0;
	
			for (int i=0; i<table.row_count(); i++) {
				int value = table.getInt(i, index);
				int utme = table.getInt(i, utmEasting);
				int utmn = table.getInt(i, utmNorthing);
				int utmz = table.getInt(i, utmZone);
	
				x = table.getDouble(i, easting);
				y = table.getDouble(i, northing);
	
				boolean wrote = true;
				
				// If there is no selection, or selection is disabled, every row is written.
				if (selection != null && selectionEnabled == true) {
					wrote = (selection.contains(x, y) == true);
				}
				
				if (wrote == true) {
					tableIndex.put(value, i);
					output.write(type);
					output.write(Integer.toString(value) + " ");
					output.write(Integer.toString(utme) + " ");
					output.write(Integer.toString(utmn) + " ");
					output.write(Integer.toString(utmz) + " ");
					
					output.write(table.getString(i, easting) + " ");
					output.write(table.getString(i, northing) + " ");
					output.write(table.getString(i, elev) + " ");
	
					
					if (wadgetId >= 0) {
						output.write(table.getString(i, wadgetId) + " ");
					} else {
						output.write(strings[19]);
					}
					
					if (wadgetState >= 0) {
						output.write(table.getString(i, wadgetState) + " ");
					} else {
						output.write(strings[24]);
					}
					
					output.newLine();
				}
			}
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	
	/**
	 * Method described by ActionBase
	 * */
	@Override
	public boolean export(IProgressMonitor monitor) {
		try {
			RefractionProject project = RefractionProject.current();
			BufferedWriter output = new BufferedWriter(new FileWriter(outputPath));
		
			// Exceptions inside writeTable are caught there, so export goes on with whatever
			// entries reached the index.
			writeTable(output, project.shotTable(), strings[15], strings[0], shotIndex);
			writeTable(output, project.receiverTable(), strings[17], strings[1], receiverIndex);
			
			ITraceTable trace = project.ensembleStore().traceTable();
			int shot = trace.column_indexOfColumn(strings[22]);
			int receiver = trace.column_indexOfColumn(strings[18]);
			int pick = trace.column_indexOfColumn(strings[9]);
	
			// The condition pickValue > 0 skips zero and negative picks.
			for (long r=0; r<trace.rowCount(); r++) {
				int shotValue = trace.getInt(r, shot);
				int recvValue = trace.getInt(r, receiver);
				float pickValue = trace.getFloat(r, pick);
	
				if (pickValue > 0 && shotIndex.containsKey(shotValue) == true && receiverIndex.containsKey(recvValue)==true) {
					output.write(strings[26]);
					output.write(Integer.toString(shotValue) + " ");
					output.write(Integer.toString(recvValue) + " ");
					output.write(Float.toString(pickValue));
					output.newLine();
				}
				
				// Progress is reported every 20000 rows, starting at row 0, as a percentage of the
				// total row count.
				if ((r % 20000) == 0) {
					monitor.setPercentDone(100.0 * r / trace.rowCount());
				}
			}
			output.close();
		}catch(Exception e){
			// On failure the message is kept in errorMessage, failed is set, and false is
			// returned.
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
			
		return true;
	}
	
	
	private static final String[] strings;

	// Decodes two blocks of length-prefixed, XOR-masked chunks into the string table
	static
	{
		String[] decoded = new String[32];
		int count = 0;

		String source = "";
		int sourceLength = "".length();
		int chunkLength = 6;
		int position = -1;
		int key = 85;
		boolean secondBlock = false;

		while (true)
		{
			position++;
			// Each pass reads chunkLength characters after the current position. The character
			// right after a chunk gives the next chunk's length, and the block ends once that
			// position reaches the source length.
			char[] data = source.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < data.length; k++)
			{
				int mask;
				int o = k % 7;
				if (o == 0) {mask = 110;}
				else if (o == 1) {mask = 74;}
				else if (o == 2) {mask = 44;}
				else if (o == 3) {mask = 25;}
				else if (o == 4) {mask = 113;}
				else if (o == 5) {mask = 90;}
				else {mask = 84;}

				// Each character is XORed with the block key combined with one of seven masks,
				// chosen by the character's index within its chunk, so the mask cycle restarts
				// with every chunk.
				data[k] = (char) (data[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(data).intern();

			position += chunkLength;
			if (position < sourceLength)
			{
				chunkLength = source.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			// After the first block, the loop runs once more with key 9 and a first chunk length
			// of 10, appending to the same array. Finishing this second block ends the loop.
			source = "";
			sourceLength = "".length();
			chunkLength = '\n';
			position = -1;
			key = 9;
			secondBlock = true;
		}
		strings = decoded;
	}

}
