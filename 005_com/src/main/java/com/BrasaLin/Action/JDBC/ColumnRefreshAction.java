package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

/**
 * This is a descendent of ActionBase that is used for refreshing a column in the tracetable.
 * It opens a JDBC session and performs an SQL query for the requested column and then places the resulting
 * column into the currently selected trace table.
 *
 */
public class ColumnRefreshAction extends ActionBase
{
	
	private static RefractionContext[] sessions = null;
	private static final String[] strings;
	
	//decodes the string table
	static
	{
		String[] decoded = new String[11];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setSessions(null);
		char chunkLength = '\u0003';
		int position = -1;
		int key = 81;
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
						mask = 104;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 37;
						break;
					case 3:
						mask = 78;
						break;
					case 4:
						mask = 92;
						break;
					case 5:
						mask = 98;
						break;
					default:
						mask = 44;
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
			chunkLength = '\u000e';
			position = -1;
			key = 54;
			lastPart = true;
		}
		strings = decoded;
	}
	
	public ColumnRefreshAction()
	{
		RefractionContext[] current = getSessions();
		enabled = true;
		label = strings[3];
		async = false;
		bufferSize = 512;
		
		if (current != null)
		{
			RefractionContext.load("");
		}
	}
	
	@Override
	protected void setup()
	{
		
	}
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		RefractionContext[] current = getSessions();
		
		try
		{
			String definition = Settings.string_get(strings[0], "");
			
			ArrayList<String> parts = Tools_Strings.tokenizer_improved(definition, '=');
			if (parts.size() < 2)
				return false;
			String tempColumnName = Tools_Strings.removeSpace(parts.get(0));
			final String newColumnName = tempColumnName;
			
			System.out.println(strings[9] + newColumnName);
			
			RefractionContext context = RefractionContext.getCurrent();
			ITraceTable traceTable = context.getData().traceTable();
			if (traceTable.column_exists(newColumnName) == false)
			{
				System.out.println(strings[8] + newColumnName);
				return false;
			}
			monitor.setMessage_Level1(strings[2]);
			
			Table_Abstract batchTable = new Table_Memory();
			batchTable.setName(strings[5]);
			long startIndex = 0;
			int batchSize = 5000;
			
			definition = strings[7] + definition;
			
			final String query = strings[4] + newColumnName + strings[6];
			
			/*
			 * This loop takes portions of the trace table and puts them into a temporary table in memory `batchTable`.
			 * This table is then added to a database session. We then query the session, which will query our
			 * requested column from `batchTable` into a new table. That table is then copied to the currently active
			 * trace table.
			 */
			while (startIndex < traceTable.rowCount())
			{
				if (current != null)
					return stopped;
				if (stopped)
					return true;
				
				monitor.setPercentDone(100.0 * startIndex / traceTable.rowCount());
				
				batchTable.row_clear(false);
				traceTable.populateTable(batchTable, startIndex, batchSize);
				
				Database session = JdbcTableTools.createDefaultSession(true, strings[10]);
				session.addTable(batchTable);
				session.addTable(batchTable, 0);
				session.setPath(definition);
				
				Table_Abstract resultTable = session.query(strings[1], query, batchSize + 1000);
				
				int writeColumnIndex = traceTable.column_indexOfColumn(newColumnName);
				DataType newColumnType = traceTable.column_type(writeColumnIndex);
				
				int readColumnIndex = resultTable.column_indexOfColumn(newColumnName);
				int rows = resultTable.row_count();
				for (int row = 0; row < rows; row++)
				{
					float value = 0f;
					
					if (newColumnType == DataType.Float)
					{
						value = resultTable.getFloat(row, readColumnIndex);
						traceTable.putFloat(row + startIndex, writeColumnIndex, value);
					}
					else
					{
						int valueInt = resultTable.getInt(row, readColumnIndex);
						traceTable.putInt(row + startIndex, writeColumnIndex, valueInt);
					}
				}
				session.removeTable(strings[1]);
				session.close();
				session = null;
				
				System.gc();
				System.gc();
				System.gc();
				
				startIndex += batchSize;
			}
			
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
	
	public static void setSessions(RefractionContext[] sessions)
	{
		ColumnRefreshAction.sessions = sessions;
	}
	
	public static RefractionContext[] getSessions()
	{
		return sessions;
	}
	
}
