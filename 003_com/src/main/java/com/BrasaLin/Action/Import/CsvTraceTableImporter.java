/*
 * Imports a comma-separated file from a project subdirectory into a new trace table that replaces
 * the project's current one. The header row becomes typed columns of an in-memory staging table.
 * Each data row is stored into the staging table as strings, and the staging table is flushed into
 * a TraceTable_Huge every thousand rows and once more at the end. The project then reopens its
 * trace table and a reload message is broadcast. Failures are recorded in errorMessage and the
 * failed flag instead of being thrown.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class CsvTraceTableImporter extends ActionBase
{
	public CsvTraceTableImporter()
	{
		super();
		enabled = true;
		actionName = TEXT[18];
		interactive = false;
		actionFlags = 512;
	}
	
	@Override
	protected void initialize()
	{
		// Nothing to do...
	}
	
	@Override
	public boolean execute(IProgressMonitor progress)
	{
		try
		{
			// Resolve the source table name
			String sourceTableName = parameters.string_get(TEXT[8], TEXT[13]);
			
			// Resolve the source filename
			RefractionProject refraction = RefractionProject.instance();
			String filepath = Tools_FileSystem.confirmSubDirectoryExists(refraction.projectPath(), TEXT[7]);
			filepath += "" + sourceTableName + TEXT[16];
			// A missing file fails with an error message before the existing trace table is
			// touched.
			if (!Tools_FileSystem.exists_file(filepath))
			{
				errorMessage = TEXT[0];
				return false;
			}
			progress.setMessage_Level1(TEXT[14]);
			
			// Open the source file
			BufferedReader inputReader = new BufferedReader(new FileReader(filepath));
			String nextLine = inputReader.readLine();
			// An empty file with no header line is reported in a dialog and also leaves the
			// existing trace table in place.
			if (nextLine == null)
			{
				// Close streams
				inputReader.close();
				
				// Done
				JOptionPane.showMessageDialog(null, TEXT[1], TEXT[5], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// Replace the destination trace table
			String filePath = refraction.projectPath() + TEXT[9];
			// The old trace table is closed and its path deleted only after a header line has been
			// read, so a missing or empty source never removes it.
			refraction.closeTraceTable();
			Tools_FileSystem.deletePathIfExists(filePath);
			filePath = Tools_FileSystem.confirmSubDirectoryExists(refraction.projectPath(), TEXT[15]);
			Table_Abstract table = new Table_Memory();
			table.setName(TEXT[2]);
			
			// Resolve column headers
			ArrayList<String> columnList = Tools_Strings.tokenizer_comma(nextLine, true);
			DataType[] dataType = new DataType[columnList.size()];
			int columnToken = 0;
			// Each header token defaults to Float. The four suffix checks are independent, so if
			// several match, the last one decides the type. A matching token loses its last two
			// characters.
			for (String nextColumn : columnList)
			{
				DataType dataType2 = DataType.Float;
				String nextColumn2 = nextColumn;
				if (nextColumn.endsWith(TEXT[17]))
				{
					dataType2 = DataType.Double;
					nextColumn2 = nextColumn.substring(0, nextColumn.length() - 2);
				}
				if (nextColumn.endsWith(TEXT[12]))
				{
					dataType2 = DataType.Float;
					nextColumn2 = nextColumn.substring(0, nextColumn.length() - 2);
				}
				if (nextColumn.endsWith(TEXT[4]))
				{
					dataType2 = DataType.Int;
					nextColumn2 = nextColumn.substring(0, nextColumn.length() - 2);
				}
				if (nextColumn.endsWith(TEXT[3]))
				{
					dataType2 = DataType.Long;
					nextColumn2 = nextColumn.substring(0, nextColumn.length() - 2);
				}
				table.column_append(nextColumn2, dataType2);
				dataType[columnToken++] = dataType2;
			}
			
			// Create the trace table
			TraceTable_Huge traceTable = new TraceTable_Huge(filePath, TEXT[2], table, 8);
			
			// Append rows to destination
			nextLine = inputReader.readLine();
			int rowToken = 0;
			while (nextLine != null)
			{
				// Resolve the data
				ArrayList<String> dataList = Tools_Strings.tokenizer_improved(nextLine, ',');
				// Tokens fill columns left to right from column 0. Null and empty tokens are
				// replaced by two different placeholder strings.
				int destinationRow = table.row_increment();
				int destinationColumn = 0;
				
				// Copy the data to the destination
				for (String nextData : dataList)
				{
					if (nextData == null) table.putString(destinationRow, destinationColumn, TEXT[10]);
					else if (nextData.isEmpty()) table.putString(destinationRow, destinationColumn, TEXT[6]);
					else table.putString(destinationRow, destinationColumn, nextData);
					destinationColumn++;
				}
				nextLine = inputReader.readLine();
				
				// Batching keeps the staging table small; for example, a 2500-row file is appended
				// as batches of 1000 and 1000 inside the loop, and the remaining 500 after it.
				if (table.row_count() >= 1000) 
				{
					traceTable.appendTable(table);
					table.row_clear(false);
				}
				
				rowToken++;
				// Progress text shows the running count every 10000 data rows.
				if (rowToken % 10000 == 0) progress.setMessage_Level1(TEXT[11]+Integer.toString(rowToken));
			}
			
			// A header-only file appends nothing here, yet finishedAppending still runs and the
			// table is reopened.
			if (table.row_count() >= 1) 
			{
				traceTable.appendTable(table);
				table.row_clear(false);
			}
			
			// Close streams
			traceTable.finishedAppending(null);
			inputReader.close();
			
			// Open the trace table
			refraction.openTraceTable();
			
			// Done
			Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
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
		String[] values = new String[19];
		// The first call fills from index 0 and returns the next free index, which is where the
		// second call continues.
		int count = unmask(values, 0, "", 23, 86);
		unmask(values, count, "", 2, 55);
		TEXT = values;
	}
	
	// Decodes length-prefixed masked chunks into the string table
	private static int unmask(String[] target, int index, String packed, int length, int key)
	{
		// The caller gives the first chunk's length, and each later chunk's length is the
		// character just before it. Every character is XORed with the key combined with a
		// seven-step cycling mask that restarts at each chunk. The return value is the index after
		// the last string stored.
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
			case 0: return 47;
			case 1: return 6;
			case 2: return 90;
			case 3: return 49;
			case 4: return 18;
			case 5: return 40;
			default: return 12;
		}
	}

}
