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

public class TraceTableLoader extends ActionBase
{

	//--------------------------------------------------------------------------------
	public TraceTableLoader()
	{
		pickX = true;
		rawTraces = strings[5];
		pickEnabled = false;
		sectionEndField = 512;
	}

	//--------------------------------------------------------------------------------
	@Override protected void reset()
	{
	}

	//--------------------------------------------------------------------------------
	@Override public boolean execute(IProgressMonitor progressMonitor)
	{
		try
		{
			String fileName = parameters.string_get(strings[12], strings[16]);
			RefractionProject project = RefractionProject.getInstance();
			String tableDir = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[11]);
			String path = tableDir + "" + fileName + strings[18];
			if (Tools_FileSystem.exists_file(path) == false) {
				errorMessage = strings[9];
				return false;
			}
			progressMonitor.setMessage_Level1(strings[10]);

			BufferedReader file = new BufferedReader(new FileReader(path));
			int rowCount = 0;

			// Read the header.
			String t = file.readLine();
			if (t == null) {
				file.close();
				JOptionPane.showMessageDialog(null, strings[14], strings[8], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String tablePath = project.projectPath() + "" + strings[3];
			project.closeTraceTable();

			// Delete whats there.
			Tools_FileSystem.deletePathIfExists(tablePath);
			tablePath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[4]);
			Table_Abstract table = new Table_Memory();
			table.setName(strings[1]);

			// Parse the file headers and get the columns.
			ArrayList<String> names = Tools_Strings.tokenizer_comma(t, true);
			DataType[] types = new DataType[names.size()];

			int index = 0;
			for(String name : names)
			{
				DataType parseType = DataType.Float;
				String columnName = name;

				if (name.endsWith(strings[17])) {
					parseType = DataType.Double;
					columnName = name.substring(0, name.length() - 2);
				}

				if (name.endsWith(strings[6])) {
					parseType = DataType.Float;
					columnName = name.substring(0, name.length() - 2);
				}

				if (name.endsWith(strings[15])) {
					parseType = DataType.Int;
					columnName = name.substring(0, name.length() - 2);
				}

				if (name.endsWith(strings[0])) {
					parseType = DataType.Long;
					columnName = name.substring(0, name.length() - 2);
				}

				table.column_append(columnName, parseType);
				types[index++] = parseType;
			}

			// Create the table.
			TraceTable_Huge traceTable = new TraceTable_Huge(tablePath, strings[1], table, 8);

			// Read the actual data.
			t = file.readLine();
			rowCount = 0;
			while (t != null) {

				// Parse the line.
				ArrayList<String> tokens = Tools_Strings.tokenizer_improved(t, ',');

				// Add it to the table.
				int row = table.row_increment();

				// Add the columns.
				for(int i = 0; i < tokens.size(); i++) {
					t = tokens.get(i);
					if (t != null && t.isEmpty() == false) {
						table.putString(row, i, t);
					}
					else if (t != null) {
						table.putString(row, i, strings[13]);
					}
					else {
						table.putString(row, i, strings[2]);
					}
				}

				// Go to the next line.
				t = file.readLine();
				if (table.row_count() >= 1000) {
					traceTable.appendTable(table);
					table.row_clear(false);
				}
				rowCount++;
				if (rowCount % 10000 == 0) {
					progressMonitor.setMessage_Level1(strings[7] + Integer.toString(rowCount));
				}
			}
			if (table.row_count() >= 1) {
				traceTable.appendTable(table);
				table.row_clear(false);
			}

			traceTable.finishedAppending(null);
			file.close();
			project.reloadTraceTable();
			Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);
			return true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); errorMessage = e.getMessage(); hasError = true; }
		return false;
	}

	private static final String[] strings;
	static {
		// Decode the string table.
		final String[] decoded = new String[19];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0002';
		int pos = -1;
		int key = 114;
		boolean secondPart = false;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 100; break;
					case 1: mask = 42; break;
					case 2: mask = 100; break;
					case 3: mask = 70; break;
					case 4: mask = 28; break;
					case 5: mask = 118; break;
					default: mask = 23; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < length)
			{
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) break;
			secondPart = true;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0002';
			pos = -1;
			key = 11;
		}
		strings = decoded;
	}

}
