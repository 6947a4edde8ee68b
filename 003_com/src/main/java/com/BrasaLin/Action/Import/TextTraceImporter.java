/*
 * Reads a text file of per-trace values and writes them, plus valueOffset, into a new Float column
 * of the project's trace table. That column is first filled with -9999 for every row, so rows that
 * get no value keep -9999. Three-token header lines give a trace and shot number, which
 * findEnsemble resolves to one ensemble through the shot table. Value lines are then counted from
 * 1, and setTraceValue matches each count against a trace header to find the row to write.
 * setTraceValue does nothing until findEnsemble has loaded an ensemble.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class TextTraceImporter extends ActionBase
{
	//--------------------------------------------------------
	// Variables
	//--------------------------------------------------------
	public String columnName = TEXT[9];
	public String filePath = "";
	/**
	 * Added to every imported value; for example, an offset of 0.5 turns 12.0 into 12.5.
	 */
	public double valueOffset = 0.0f;
	
	//--------------------------------------------------------
	// Serialization
	//--------------------------------------------------------
	public TextTraceImporter()
	{
		super();
		enabled = true;
		actionName = TEXT[10];
		interactive = false;
		actionFlags = 512;
	}
	
	//--------------------------------------------------------
	// Methods
	//--------------------------------------------------------
	@Override
	protected void initialize()
	{
		// Nothing to initialize
	}
	
	//--------------------------------------------------------
	protected Table_Abstract shotTable;
	/**
	 * Shot-table column indices resolved by name in execute before any lookup.
	 */
	protected int shotColumn, traceColumn, ensembleColumn;
	/**
	 * Scans the shot table for the first row whose shot and trace columns both match. It then
	 * loads that row's ensemble and caches the two header indices that setTraceValue reads.
	 * Because ensemble is reset to null first, an unmatched header line stops value writes until a
	 * later header line matches.
	 */
	protected void findEnsemble(int traceNumber, int shotNumber) throws Exception
	{
		try
		{
			ensemble = null;
			RefractionProject refraction = RefractionProject.instance();
			
			for (int i = 0; i < shotTable.row_count(); i++)
			{
				int shotValue = shotTable.getInt(i, shotColumn);
				int traceValue = shotTable.getInt(i, traceColumn);
				
				if (shotValue == shotNumber && traceValue == traceNumber)
				{
					int ensembleValue = shotTable.getInt(i, ensembleColumn);
					ensemble = new Ensemble();
					refraction.ensemble_Shot(ensemble, ensembleValue, false);
					headerKeyIndex = ensemble.dictionary().getEntryIndex(TEXT[1], TEXT[0]);
					headerValueIndex = ensemble.dictionary().getEntryIndex(TEXT[3], TEXT[8]);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	protected Ensemble ensemble;
	protected int headerKeyIndex, headerValueIndex;
	/**
	 * Writes to the first trace of the current ensemble whose header at headerKeyIndex equals
	 * headerKey. That trace's header at headerValueIndex gives the trace-table row. A value with
	 * no matching trace is dropped.
	 */
	protected void setTraceValue(int headerKey, float value) throws Exception
	{
		try
		{
			if (ensemble == null) return;
			
			value += (float) valueOffset;
			for (int i = 0; i < ensemble.traceCount(); i++)
			{
				int headerValue = ensemble.trace(i).header().getInt(headerKeyIndex);
				
				if (headerValue == headerKey)
				{
					// Set the trace table value
					long rowIndex = ensemble.trace(i).header().getInt(headerValueIndex);
					traceTable.putFloat(rowIndex, valueColumn, value);
					
					// Done
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	//--------------------------------------------------------
	// Source trace table
	//--------------------------------------------------------
	protected ITraceTable traceTable;
	/**
	 * Index returned by column_append in execute. setTraceValue writes only to this column.
	 */
	protected int valueColumn;
	@Override
	public boolean execute(IProgressMonitor progress)
	{
		try
		{
			// Get the trace table to copy to
			if (!Tools_FileSystem.exists_file(filePath)) return false;
			RefractionProject refraction = RefractionProject.instance();
			shotTable = refraction.shotTable();
			shotColumn = shotTable.column_indexOfColumn(TEXT[6]);
			traceColumn = shotTable.column_indexOfColumn(TEXT[4]);
			ensembleColumn = shotTable.column_indexOfColumn(TEXT[7]);
			traceTable = refraction.traceManager().traceTable();
			valueColumn = traceTable.column_append(columnName, DataType.Float);
			progress.setMessage_Level1(TEXT[2]);
			
			// Clear the column first
			for (long i = 0; i < traceTable.rowCount(); i++)
			{
				traceTable.putFloat(i, valueColumn, -9999);
				if (i % 10000 == 0) progress.setPercentDone(100.0 * i / traceTable.rowCount());
			}
			progress.setPercentDone(0);
			progress.setMessage_Level1(TEXT[5]);
			
			// Read through the text file and import trace values
			BufferedReader fileReader = new BufferedReader(new FileReader(filePath));
			String nextToken = fileReader.readLine();
			int lineToken = 1;
			// Cancellation ends the loop early, but the reader is still closed and the section
			// saved, so values written so far are kept.
			while (nextToken != null && !cancelled)
			{
				// Skip marked lines
				if (!nextToken.startsWith(""))
				{
					// Tokenize
					ArrayList<String> token = Tools_Strings.tokenizer(nextToken);
					if (token.size() >= 1)
					{
						// Is a value entry?
						if (token.get(0).equalsIgnoreCase(""))
						{
							if (token.size() == 2)
							{
								float floatValue = Float.parseFloat(token.get(1));
								
								// Set the trace value in trace table
								setTraceValue(lineToken, floatValue);
							}
							
							// Counts value lines within the current block, so the n-th value line
							// after a header is matched to header key n.
							lineToken++;
						}
						if (token.size() == 3 && token.get(0).equalsIgnoreCase(""))
						{
							// A header line restarts the count at 1 and loads the ensemble that
							// the following value lines belong to.
							lineToken = 1;
							int traceNumber = Integer.parseInt(token.get(1));
							int shotNumber = Integer.parseInt(token.get(2));
							findEnsemble(traceNumber, shotNumber);
						}
					}
				}
				
				// Go to next line
				nextToken = fileReader.readLine();
			}
			fileReader.close();
			
			// Save trace table
			traceTable.saveCurrentSection();
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	//--------------------------------------------------------
	// String table
	//--------------------------------------------------------
	private static final String[] TEXT;
	static
	{
		String[] values = new String[11];
		int count = unmask(values, 0, "", 7, 7);
		unmask(values, count, "", 10, 114);
		TEXT = values;
	}
	
	// Decodes length-prefixed masked chunks into the string table
	private static int unmask(String[] target, int index, String packed, int length, int key)
	{
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			target[index++] = new String(chars).intern();
			position += length;
			if (position >= packed.length()) return index;
			length = packed.charAt(position);
			position++;
		}
	}
	
	private static int mask(int position)
	{
		switch (position % 7)
		{
			case 0: return 16;
			case 1: return 101;
			case 2: return 48;
			case 3: return 31;
			case 4: return 44;
			case 5: return 43;
			default: return 117;
		}
	}

}
