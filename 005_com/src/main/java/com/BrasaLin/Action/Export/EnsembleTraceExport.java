/*
 * Exports one header value per trace position for every row of a point table to a text file. The
 * caller sets column and outputPath; run then checks that the trace table has the needed columns
 * and that the configured tape range is valid, queries the point table, and calls openOutput to
 * write a fixed preamble. For each point it loads the ensemble, maps tape numbers to trace
 * positions, and writes one line per tape number in the range, either a value or a blank
 * placeholder. All labels, formats and messages come from a string table that is built when the
 * class loads.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

/***
 * Export a trace header value for every trace position of every ensemble in the point table
 * 
 */
public class EnsembleTraceExport extends ActionBase
{
	public EnsembleTraceExport()
	{
		this.requiresOutput = true;
		
		this.title = strings[4];
		
		this.canCancel = false;
		
		this.bufferSize = 512;
	}
		
	// Variables
	
	public String column = "";
	
	/**
	 * Target file for openOutput; FileWriter replaces any file already at this path.
	 */
	public String outputPath = "";
	
	/**
	 * rowFormat takes the line and then the shot of a point, and valueFormat takes the value
	 * already turned into text.
	 */
	protected String rowFormat = strings[16], valueFormat = strings[1], 
			headerText = strings[15], blankFormat = "";
	
	// Open output file

	protected BufferedWriter openOutput()
	{
		try
		{
			Date date = new Date();
			String dateString = date.toString();
			String columnTitle = String.format(strings[20], column);
			
			// A failure here, or in any write below, is recorded and null is returned instead of a
			// writer.
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
			
			writer.write(strings[19]);
			writer.newLine();
			
			writer.write(strings[32]);
			writer.newLine();
			
			// Each export is stamped with the current time in the default Date.toString form.
			writer.write(strings[5] + dateString);
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			
			writer.write(strings[0]);
			writer.newLine();
			
			writer.write(strings[12]);
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			
			writer.write(strings[8]);
			writer.newLine();
			
			writer.write(strings[30]);
			writer.newLine();
			
			writer.write(strings[14]);
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			
			writer.write(strings[6]);
			writer.newLine();
			
			// The chosen column name enters the preamble through a format string, so each file
			// names the header it holds.
			writer.write(columnTitle);
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			
			writer.write(strings[7]);
			writer.newLine();
						
			return writer;
		}
		
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			return null;
		}
	}
	
	// Run

	@Override
	public boolean run(IProgressMonitor progress)
	{
		RefractionContext[] shots = ShotFileExport.getShots();
		
		try
		{
			String table = strings[23];
			
			RefractionContext context = RefractionContext.getInstance();
			
			// Both checks run before any file is opened, so a missing column stops the export
			// without writing output.
			if (!context.getTraceWrapper().traceTable().column_exists(strings[28]))
			{
				this.failed = true;
				this.errorMessage = strings[13];
				
				return false;
			}
			
			if (!context.getTraceWrapper().traceTable().column_exists(column))
			{
				this.failed = true;
				this.errorMessage = strings[9];
				
				return false;
			}
			
			int exportColumn = context.getTraceWrapper().traceTable().column_indexOfColumn(column);
			
			DataType exportColumnType = context.getTraceWrapper().traceTable().column_type(exportColumn);
			
			// Int and Short are both treated as numeric here.
			boolean isNumericColumn = exportColumnType == DataType.Int || exportColumnType == DataType.Short;
			
			// Both bounds share the default -99999, so if neither parameter is set the range check
			// below fails, because -99999 >= -99999.
			int left_shot = context.getParameters().int_get(strings[21], -99999);
			int right_shot = context.getParameters().int_get(strings[26], -99999);
						
			if (left_shot >= right_shot)
			{
				this.failed = true;
				this.errorMessage = strings[31];
				
				return false;
			}
			
			Database db = context.getDatabase();
			
			Table_Abstract pointTable = db.query(strings[27], table, 2000000);
			
			int i_shot = pointTable.column_indexOfColumn(strings[25]);
			int i_line = pointTable.column_indexOfColumn(strings[11]);
			int i_source = pointTable.column_indexOfColumn(strings[24]);
			int i_ensembleIndex = pointTable.column_indexOfColumn(strings[10]);
			
			int pos;
			int hits, i_dummy;
			boolean includeTrace = false;
			
			Ensemble ensemble = new Ensemble();
			
			// The preamble is written once, before the first point row.
			BufferedWriter writer = this.openOutput();
			
			for (int i_point = 0; i_point < pointTable.row_count(); i_point++)
			{
				int shot = pointTable.getInt(i_point, i_shot);
				int line = pointTable.getInt(i_point, i_line);
				pointTable.getInt(i_point, i_source);
				int ensembleIndex = pointTable.getInt(i_point, i_ensembleIndex);
				
				// The ensemble object is reused for every point and cleared before each load.
				ensemble.clearTraces(false);
				
				context.getTraceWrapper().populateEnsemble(ensemble, strings[29], ensembleIndex, ensembleIndex);
				
				// Make a dictionary of headers, mapping tape numbers to trace positions
				
				HashMap_Integer tapeMap = new HashMap_Integer();
				
				int i_tapeNumber = ensemble.dictionary().getEntryIndex(strings[3], strings[22]);
				
				int i_flagColumn = ensemble.dictionary().getEntryIndex(strings[17], column);
				
				int i_flag_isSkip = -9999;
				
				// Check for flagged traces
				
				boolean hasSkipFlag = ensemble.dictionary().containsEntry(strings[17], strings[18]);
				
				// Without a shot list, stop at the first ensemble
				
				if (shots == null)
				{
					return hasSkipFlag;
				}
				
				if (hasSkipFlag)
				{
					// The index stays at -9999 unless the skip flag exists and its entry is found,
					// which keeps the skip test below turned off otherwise.
					i_flag_isSkip = ensemble.dictionary().getEntryIndex(strings[17], strings[2]);
				}
						
				// Export column value
				
				writer.write(String.format(rowFormat, line, shot));
				writer.newLine();
				
				// Each trace is keyed by its tape number header so the range loop can look up
				// traces by tape number.
				for (int i_trace = 0; i_trace < ensemble.traceCount(); i_trace++)
				{
					hits = ensemble.trace(i_trace).header().getInt(i_tapeNumber);
					
					tapeMap.put(hits, i_trace);
				}
				
				// Every tape number in the inclusive range gives exactly one line, so each point
				// adds right_shot - left_shot + 1 lines after its row line. For range 1..3 with
				// traces only on tapes 1 and 3, the lines are value, blank, value.
				for (i_dummy = left_shot; i_dummy <= right_shot; i_dummy++)
				{
					includeTrace = tapeMap.containsKey(i_dummy);
					
					if (includeTrace)
					{
						pos = tapeMap.get(i_dummy);
						
						EnsembleTrace trace = ensemble.trace(pos);
						
						if (i_flag_isSkip >= 0)
						{
							// A trace whose skip flag is set is written as a blank line, not as
							// its value.
							includeTrace = !trace.header().getBool(i_flag_isSkip);
						}
						
						if (includeTrace)
						{
							int value = ensemble.trace(pos).header().getInt(i_flagColumn);
	
							// Values at or below -9998 are written as blanks, the same as missing
							// traces.
							if (value <= -9998)
							{
								includeTrace = false;
							}
							
							else
							{
								writer.write(String.format(valueFormat, Integer.toString(value)));
								writer.newLine();
							}
						}
					}
					
					// Write dummy space

					if (!includeTrace) { writer.write(String.format(blankFormat)); writer.newLine(); }
				}
				
				// Progress is computed before the next row, so with 4 rows it reports 0, 25, 50
				// and 75 percent.
				progress.setPercentDone(100.0 * i_point / pointTable.row_count());
			}
									
			writer.close();	
			
			return true;
		}

		catch (Exception e)
		{
			// Any failure, including one from a null writer, is recorded and marks the action
			// failed with the exception message.
			ExceptionMonitor.add(e);
			
			this.errorMessage = e.getMessage();
			
			this.failed = true;
		}

		return false;
	}
	
	// Cleanup
	
	@Override
	protected void cleanup()
	{
	}

	private static final String[] strings;
	
	static
	{
		// The decoded table holds 33 entries, filled in order from two packed blocks.
		String[] decoded = new String[33];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '(';
		int pos = -1;
		int key = 35;
		boolean secondBlock = false;
		while (true)
		{
			pos++;
			// Each part is a run of partLength characters, and the character right after it gives
			// the length of the next part.
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 121;
						break;
					case 1:
						mask = 90;
						break;
					case 2:
						mask = 29;
						break;
					case 3:
						mask = 48;
						break;
					case 4:
						mask = 84;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 21;
						break;
				}
				// Each character is XORed with the block key combined with one of seven masks,
				// chosen by the character's position within the part.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			// Strings are interned, so equal entries share one instance.
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < packedLength)
			{
				partLength = packed.charAt(pos);
				continue;
			}
			// When the second block is used up the loop ends; when the first block is used up, the
			// loop resets to read the second block.
			if (secondBlock)
			{
				break;
			}
			// Switch to the second packed block
			packed = "";
			packedLength = packed.length();
			// The second block has its own first part length and its own key.
			partLength = '\f';
			pos = -1;
			key = 38;
			secondBlock = true;
		}
		strings = decoded;
	}
}
