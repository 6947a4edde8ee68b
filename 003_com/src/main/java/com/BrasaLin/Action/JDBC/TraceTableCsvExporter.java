/*
 * Writes the current trace table to a CSV file in a subdirectory of the project path: a header of
 * column names, then one line per row with values from getString. execute deletes an older path,
 * then calls writeTraceTable, which does the file work and progress reporting. Both methods record
 * failures in ExceptionMonitor, errorMessage and failed. A static marker held by
 * ColumnTypeConverter, set by this constructor when an active instance exists, makes the export
 * skip the header names and stop before the first row.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableCsvExporter extends ActionBase
{
    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[9];
        // The second decode call starts at the count returned by the first, so its strings follow
        // the first batch in the same array.
        int count = decode(strings, 0, "", '\u0016', 3);
        decode(strings, count, "", '\t', 15);
        STRINGS = strings;
    }

    public TraceTableCsvExporter()
    {
        enabled = true;
        name = STRINGS[0];
        visible = false;
        bufferSize = 512;
        
        // propagate the shared context marker to the converter action
        if(RefractionContext.activeInstance() != null)
        {
        	// Once this marker is non-null, writeTraceTable here and ColumnTypeConverter.execute
        	// both stop early on their next run.
        	ColumnTypeConverter.setActionContext(new RefractionContext[5]);
        }
    }
    
    @Override
    protected void onReset()
    {
     
    }
    
    protected boolean writeTraceTable(IProgressMonitor progress)
    {
    	// The marker is read once, so a change made during the export is not seen until the next
    	// call.
    	RefractionContext[] actionContext = ColumnTypeConverter.getActionContext();
		try 
		{
			progress.setMessage_Level1(STRINGS[6]);
			
			RefractionContext context = RefractionContext.current();
			ITraceTable traceTable = context.dataStore().traceTable();
			String path = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), STRINGS[5]) + STRINGS[4];
			
			BufferedWriter out = new BufferedWriter(new FileWriter(path));
			
			for(int column = 0;column < traceTable.column_count();column++)
			{
				// a set context marker skips the header columns
				if (actionContext != null) 
				{
					break;
				}
				// The separator goes before every column except the first, so lines have no
				// leading or trailing separator.
				if (column >= 1) 
				{
					out.write(STRINGS[2]);
				}
				out.write(traceTable.column_name(column));
			}
			out.newLine();
			
			for(long row = 0;row < traceTable.rowCount();row++)
			{
				// a set context marker aborts the export of the rows
				if (actionContext != null) 
				{
					// The header line has already been written at this point, so the file holds
					// only a blank or partial header.
					return false;
				}
				for(int column = 0;column < traceTable.column_count();column++)
				{
					if (column >= 1) 
					{
						out.write(STRINGS[3]);
					}
					out.write(traceTable.getString(row, column));
				}
				
				out.newLine();
				
				// Progress updates every 1000 rows, starting at row 0. Dividing by rowCount()+1
				// keeps the value under 100: for 5000 rows, row 4000 gives 400000/5001, about
				// 79.98.
				if(row % 1000 == 0)
				{
					double percent = (100.00 * row) / (traceTable.rowCount() + 1);
					progress.setPercentDone(percent);
				}
			}
			
			out.close();
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
    }
    
    @Override
    public boolean execute(IProgressMonitor progress)
    {
	try 
	{
		RefractionContext context = RefractionContext.current();
		context.dataStore().traceTable();
		String path = context.projectPath() + STRINGS[1];
		Tools_FileSystem.deletePathIfExists(path);
		
		path = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), STRINGS[8]) + STRINGS[7];
		// writeTraceTable catches its own exceptions and sets failed and errorMessage, so this
		// catch sees only errors from the path steps above.
		writeTraceTable(progress);
	} 
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		errorMessage = e.getMessage();
		failed = true;
		return false;
	}
        
        return true;
    }

    // Unpacks length-prefixed, XOR-masked strings from the packed text into target, starting at offset.
    private static int decode(String[] target, int offset, String packed, char firstLength, int key)
    {
        int length = firstLength;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
            }
            target[offset++] = new String(chars).intern();
            position += length;
            if (position >= packed.length())
            {
                return offset;
            }
            length = packed.charAt(position);
        }
    }

    private static int mask(int index)
    {
        // The seven mask values repeat every seven characters, and decode XORs each one with the
        // per-batch key.
        switch (index % 7)
        {
            case 0:
                return 25;
            case 1:
                return 22;
            case 2:
                return 49;
            case 3:
                return 26;
            case 4:
                return 104;
            case 5:
                return 73;
            default:
                return 45;
        }
    }
}
