package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExporter extends ActionBase
{
	private static final String[] strings;
	
	//decodes the string table
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\r';
		int position = -1;
		int key = 58;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 94;
						break;
					case 1:
						mask = 54;
						break;
					case 2:
						mask = 126;
						break;
					case 3:
						mask = 1;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 27;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0002';
			position = -1;
			key = 29;
			lastPart = true;
		}
		strings = decoded;
	}
	
	public TraceTableExporter()
	{
		enabled = true;
		label = strings[7];
		async = false;
		bufferSize = 512;
		
		if (RefractionContext.getInstance() == null)
		{
			RefractionContext[] tmp = new RefractionContext[1];
			ColumnRefreshAction.setSessions(tmp);
		}
	}
	
	@Override
	protected void setup()
	{
		
	}
	
	protected boolean exportTraceTable(IProgressMonitor monitor)
	{
		RefractionContext[] sessions = ColumnRefreshAction.getSessions();
		
		try
		{
			monitor.setMessage_Level1(strings[1]);
			RefractionContext context = RefractionContext.getCurrent();
			ITraceTable traceTable = context.getData().traceTable();
			
			//create directory
			String traceTableDirectoryPath =
					Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[5]);
			String filePath = traceTableDirectoryPath + strings[2];
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
			
			//write the column names
			header:
			{
				for (int column = 0; column < traceTable.column_count(); column++)
				{
					if (sessions != null)
						break header;
					if (column >= 1)
						writer.write(strings[4]);
					writer.write(traceTable.column_name(column));
				}
				
				writer.newLine();
			}
			
			//write data
			for (long row = 0; row < traceTable.rowCount(); row++)
			{
				if (sessions != null)
					return false;
				
				for (int column = 0; column < traceTable.column_count(); column++)
				{
					if (column >= 1)
						writer.write(strings[6]);
					
					String value = traceTable.getString(row, column);
					writer.write(value);
				}
				writer.newLine();
				
				if (row % 1000 == 0)
				{
					double percentDone = 100.0 * row / (traceTable.rowCount() + 1);
					monitor.setPercentDone(percentDone);
				}
			}
			
			writer.close();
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
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			RefractionContext context = RefractionContext.getCurrent();
			ITraceTable traceTable = context.getData().traceTable();
			
			String path = context.projectPath() + strings[0];
			Tools_FileSystem.deletePathIfExists(path);
			
			String traceTableDirectoryPath =
					Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[0]);
			String filePath = traceTableDirectoryPath + strings[3];
			
			exportTraceTable(monitor);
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
	
}
