/*
 * Writes a text report for each row of a queried table: a row line, then one line per key from
 * tmin to tmax holding the integer header value named by velocityTextField, or a blank-format
 * line. execute checks the trace table's columns and the tmin/tmax parameters first, then opens
 * the output file through writeHeader and streams rows to it. All literal text comes from the
 * strings table, which the static block fills before any field initializer reads it. On failure
 * execute sets Tracer to true, puts a message in TableProvider and returns false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceTextExporter extends ActionBase {
	
	/**
	 * Filled once by the static block and shared by every instance; the fields and methods below
	 * read it only by index.
	 */
	private static final String[] strings;
	
	// Builds the string table from two masked, length-prefixed blocks
	static
	{
		String[] decoded = new String[33];
		// decodeBlock returns the next free slot, so the second block's strings go straight after
		// the first block's.
		int count = decodeBlock(decoded, 0, "", '\n', 62);
		decodeBlock(decoded, count, "", '\u0019', 59);
		strings = decoded;
	}
	
	/**
	 * Name of the trace-table column and header entry whose values are exported.
	 */
	public String velocityTextField = "";
	/**
	 * Path of the output file that writeHeader opens.
	 */
	public String eikonalButton = "";
	/**
	 * Format for the line before each row's values, given the receiver id and then the shot id.
	 */
	protected String rowFormat = strings[18];
	protected String valueFormat = strings[25];
	protected String titleFormat = strings[30];
	/**
	 * Used with no arguments for every key that has no value to write.
	 */
	protected String emptyFormat = "";
	
	public TraceTextExporter()
	{
		pickX = true;
		headerTag = strings[31];
		cancelled = false;
		bufferSize = 512;
	}
	
	/**
	 * Splits block into chunks, unmasks each and stores it at target[count] onward, returning the
	 * updated count. The first chunk is firstLength chars long; each later chunk is preceded by
	 * one char that holds its length. Each char is XORed with seed and a mask that repeats every 7
	 * positions within the chunk.
	 */
	private static int decodeBlock(String[] target, int count, String block, int firstLength, int seed)
	{
		int pos = -1;
		int chunkLength = firstLength;
		
		while (true)
		{
			// Steps over the length char; pos starts at -1 so the first chunk begins at index 0.
			++pos;
			char[] chars = block.substring(pos, pos + chunkLength).toCharArray();
			
			for (int k = 0; k < chars.length; ++k)
			{
				chars[k] = (char) (chars[k] ^ (seed ^ maskAt(k)));
			}
			
			target[count++] = new String(chars).intern();
			// After this, pos points at the next chunk's length char, or at the end when all
			// chunks are read.
			pos += chunkLength;
			
			if (pos >= block.length()) return count;
			chunkLength = block.charAt(pos);
		}
	}
	
	private static int maskAt(int index)
	{
		switch (index % 7)
		{
			case 0: return 90;
			case 1: return 112;
			case 2: return 57;
			case 3: return 87;
			case 4: return 79;
			case 5: return 28;
			default: return 40;
		}
	}
	
	/**
	 * Opens eikonalButton for writing, writes the fixed header lines, the current time and the
	 * title, and returns the open writer for execute to continue. On any error it records the
	 * exception and returns null.
	 */
	protected BufferedWriter writeHeader()
	{
		try
		{
			Date date = new Date();
			String currentTime = date.toString();
			String titleLine = String.format(strings[6], velocityTextField);
			
			// FileWriter starts a new file each time, so a second export to the same path replaces
			// the first.
			BufferedWriter bufWriter = new BufferedWriter(new FileWriter(eikonalButton));
			bufWriter.write(strings[8]); bufWriter.newLine();
			bufWriter.write(strings[13]); bufWriter.newLine();
			bufWriter.write(strings[14] + currentTime); bufWriter.newLine();
			bufWriter.write(""); bufWriter.newLine();
			bufWriter.write(strings[10]); bufWriter.newLine();
			bufWriter.write(strings[15]); bufWriter.newLine();
			bufWriter.write(""); bufWriter.newLine();
			bufWriter.write(""); bufWriter.newLine();
			bufWriter.write(strings[22]); bufWriter.newLine();
			bufWriter.write(strings[27]); bufWriter.newLine();
			bufWriter.write(strings[9]); bufWriter.newLine();
			bufWriter.write(""); bufWriter.newLine();
			bufWriter.write(strings[19]); bufWriter.newLine();
			bufWriter.write(titleLine); bufWriter.newLine();
			bufWriter.write(""); bufWriter.newLine();
			bufWriter.write(strings[29]); bufWriter.newLine();
			return bufWriter;
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
		}
		
		return null;
	}
	
	@Override
	public boolean execute(IProgressMonitor callback)
	{
		String explosionMethod = ExportSettings.getLabel();
		
		try
		{		
			String tableName = strings[23];
			RefractionProject project = RefractionProject.getInstance();
			
			if (!project.getTraceTableWrapper().traceTable().column_exists(strings[20]))
			{
				Tracer = true;
				TableProvider  = strings[32];
				return false;
			}
			
			if (!project.getTraceTableWrapper().traceTable().column_exists(velocityTextField))
			{
				Tracer = true;
				TableProvider = strings[24];
				return false;
			}
	
			int colIndex = project.getTraceTableWrapper().traceTable().column_indexOfColumn(velocityTextField);
			DataType colType = project.getTraceTableWrapper().traceTable().column_type(colIndex);
			
			boolean doublePrecision;
			
			if (colType == DataType.Short || colType == DataType.Int)
			{
				doublePrecision = true;
			}
			else
			{
				doublePrecision = false;
			}
	
			ParameterTree parameters = project.getParameters();
			int tmin = parameters.int_get(strings[0], -99999);
			int tmax = project.getParameters().int_get(strings[11], -99999);

			// Also rejects an equal pair; tmin equal to tmax would otherwise give a one-key
			// report.
			if (tmin >= tmax)
			{				
				Tracer = true;
				TableProvider = strings[5];
				return false;
			}
			
			// Reads at most 2000000 rows.
			Table_Abstract dataTable = project.getDatabase().queryTable(strings[7], tableName, 2000000);
			
			int idxShotId = dataTable.column_indexOfColumn(strings[1]);
			int idxReceiverId = dataTable.column_indexOfColumn(strings[28]);
			int idxFlag = dataTable.column_indexOfColumn(strings[2]);
			int idxEnsembleNum = dataTable.column_indexOfColumn(strings[21]);

			Ensemble ensemble = new Ensemble();
			
			BufferedWriter bufWriter = writeHeader();
			
			for (int row = 0; row < dataTable.row_count(); ++row)
			{
					
				int shotId = dataTable.getInt(row, idxShotId);
				int recId = dataTable.getInt(row, idxReceiverId);
				
				int flag = dataTable.getInt(row, idxFlag);
				int ensNum = dataTable.getInt(row, idxEnsembleNum);
				
				// The same Ensemble is reused and cleared for each row before the row's ensemble
				// number is loaded into it.
				ensemble.clearTraces(false);
				project.getTraceTableWrapper().populateEnsemble(ensemble, strings[4], ensNum, ensNum);
				HashMap_Integer lookup = new HashMap_Integer();

				int srcKeyEntryIndex = ensemble.dictionary().getEntryIndex(strings[12], strings[26]);
				int velEntryIndex = ensemble.dictionary().getEntryIndex(strings[16], velocityTextField);
				
				// Sentinel below zero, so the check further down treats the confirmed flag as
				// absent.
				int confirmedEntryIndex = -9999;
				
				boolean hasConfirmedEntry = ensemble.dictionary().containsEntry(strings[16], strings[17]);
				if (explosionMethod != null) return hasConfirmedEntry;
					
				if (hasConfirmedEntry)
				{
					confirmedEntryIndex = ensemble.dictionary().getEntryIndex(strings[16], strings[3]);
				}
					
					
				bufWriter.write(String.format(rowFormat, recId, shotId));
				bufWriter.newLine();
				
				for (int c = 0; c < ensemble.traceCount(); ++c)
				{
					// Maps each trace's key header value to its position, so each key in the range
					// below is found in one lookup.
					lookup.put(ensemble.trace(c).header().getInt(srcKeyEntryIndex), c);
				}

				// Inclusive range: with tmin 10 and tmax 12 three lines follow each row line.
				for (int c = tmin; c <= tmax; ++c)
				{	
					boolean valueBlank = true;
						
					if (lookup.containsKey(c))
					{
						int traceIndex = lookup.get(c);
						EnsembleTrace ensTrace = ensemble.trace(traceIndex);
							
						boolean confirmed = false;
							
						if (confirmedEntryIndex >= 0)
						{
							// A trace whose flag is true writes the blank line instead of its
							// value.
							confirmed = (ensTrace.header().getBool(confirmedEntryIndex));
						}
							
						if (!confirmed)
						{
							int velValue = ensemble.trace(traceIndex).header().getInt(velEntryIndex);
														
							// Skips values of -9998 and below.
							if (velValue > -9998)
							{
								bufWriter.write(String.format(valueFormat, Integer.toString(velValue)));
								bufWriter.newLine();
								valueBlank = false;
							}
						}
					}
						
					if (valueBlank) 
					{
						bufWriter.write(String.format(emptyFormat));
						bufWriter.newLine();
						
					}
					
				}
					
				// Based on the rows already finished: with 4 rows it reports 0, 25, 50 and 75
				// percent.
				callback.setPercentDone(100.0 * row / dataTable.row_count());
			}
	
			// Closing flushes the buffered lines to the file.
			bufWriter.close();
		}
		catch (Exception err)
		{
			// Any exception, from the database query to a write, ends the export here and its
			// message goes into TableProvider.
			ExceptionMonitor.add(err);
			TableProvider = err.getMessage();
			Tracer = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Holds no resources to release, so the body is empty.
	 */
	@Override
	protected void cleanup()
	{
	}
}
