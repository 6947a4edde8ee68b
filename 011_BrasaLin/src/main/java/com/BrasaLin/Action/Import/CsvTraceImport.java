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
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class CsvTraceImport extends ActionBase
{
	public CsvTraceImport()
	{
		super();

		undoable = false;
		actionName = strings[18];
		showProgress = true;
		actionFlags = 512;
	}

	@Override
	protected void reset()
	{
	}

	@Override
	public boolean doImport(IProgressMonitor monitor)
	{
		try
		{
			String tableName = parameters.string_get(strings[0], strings[13]);

			RefractionContext context = RefractionContext.instance();
			String основаPath = context.projectPath();
			String dbPath = Tools_FileSystem.confirmSubDirectoryExists(основаPath, strings[12]);

	        String filePath = dbPath + "" + tableName + strings[8];

			if (Tools_FileSystem.exists_file(filePath) == false)
			{
				errorMessage = strings[10];
				return false;
			}

			monitor.setMessage_Level1(strings[7]);

	        BufferedReader br = new BufferedReader(new FileReader(filePath));
	        String line = br.readLine();
	        if (line == null)
	        {
	        	br.close();
	    		JOptionPane.showMessageDialog(null, strings[16], strings[4], JOptionPane.ERROR_MESSAGE);
	        	return false;
	        }

	    	////////////////////////////////////////////////////
	    	// trace table folder
	        String table_Path = context.projectPath() + strings[9];
	    	context.closeTraceTable();
			Tools_FileSystem.deletePathIfExists(table_Path);

			dbPath = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[17]);

			Table_Abstract session = new Table_Memory();
			session.setName(strings[14]);

			ArrayList<String> tokens = Tools_Strings.tokenizer_comma(line, true);
			int column = 0;
			DataType[] dataTypes = new DataType[tokens.size()];
			for (String token : tokens)
			{
				DataType dataType = DataType.Float;
				String s = token;
				if (token.endsWith(strings[5]))
				{
					dataType = DataType.Double;
					s = token.substring(0, token.length() - 2);
				}
				if (token.endsWith(strings[6]))
				{
					dataType = DataType.Float;
					s = token.substring(0, token.length() - 2);
				}
				if (token.endsWith(strings[11]))
				{
					dataType = DataType.Int;
					s = token.substring(0, token.length() - 2);
				}
				if (token.endsWith(strings[1]))
				{
					dataType = DataType.Long;
					s = token.substring(0, token.length() - 2);
				}

				session.column_append(s, dataType);
				dataTypes[column++] = dataType;
			}

			TraceTable_Huge traceTable = new TraceTable_Huge(dbPath, strings[14], session, 8);

		    line = br.readLine();
			int count = 0;
	        while (line != null)
	        {
	        	tokens = Tools_Strings.tokenizer_improved(line, ',');
	        	int row = session.row_increment();
				column = 0;
				for (String token : tokens)
				{
					if (token == null)
						session.putString(row, column, strings[2]);
					else if (token.isEmpty())
						session.putString(row, column, strings[15]);
					else
						session.putString(row, column, token);
					column++;
				}
				line = br.readLine();

				if (session.row_count() >= 1000)
				{
					traceTable.appendTable(session);
					session.row_clear(false);
				}

				count++;
				if (count % 10000 == 0)
				{
					String countStr = Integer.toString(count);
					monitor.setMessage_Level1(strings[3] + countStr);
				}
	        }

	        if (session.row_count() >= 1)
	        {
				traceTable.appendTable(session);
				session.row_clear(false);
	        }

	        traceTable.finishedAppending(null);
	        br.close();

			context.reloadTraceTable();
			Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			errorOccurred = true;
			return false;
		}
	}

	// decoded string table
	private static final String[] strings;
	static {
		String[] decoded = new String[19];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0004';
		int pos = -1;
		outer:
		while (true) {
			int mask = 11;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\n';
								pos = -1;
								break;
						}
						mask = 30;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 8;
							break;
						case 1:
							key = 48;
							break;
						case 2:
							key = 31;
							break;
						case 3:
							key = 79;
							break;
						case 4:
							key = 32;
							break;
						case 5:
							key = 75;
							break;
						default:
							key = 56;
							break;
					}
					chars[index] = (char) (chars[index] ^ (mask ^ key));
					index++;
				}
			}
		}
		strings = decoded;
	}
}
