/*
 * Rebuilds the session's trace table from a comma-separated file in the project directory. The
 * header line gives column names, with two-character type suffixes, and each later line becomes a
 * row. After the file is checked, the old trace data path is deleted once the trace table is
 * closed. A TraceTable_Huge is then built from a Table_Memory schema and filled in batches of 1000
 * rows. Finally the session reloads the table and a TraceTableReloaded message is broadcast.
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
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class TraceTableImport extends ActionBase
{
		public TraceTableImport()
		{
			this.enabled = true;
			this.title = strings[8];
			this.interactive = false;
			this.flags = 512;
		}

		@Override
		protected void resetState()
		{
		}

		@Override
		public boolean execute(IProgressMonitor progressMonitor)
		{
			try
			{
				// The base file name is read from the action's parameters under a key from the
				// text table.
				String baseFileName = this.parameters.string_get(strings[1], strings[3]);
				RefractionSession session = RefractionSession.getInstance();

				// The path returned for the project subdirectory becomes the prefix, and the base
				// name plus a suffix entry is appended to it.
				String fileName = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[9]);

				fileName =  fileName + "" + baseFileName + strings[18];

				// A missing file sets errorMessage and returns false; failed is not set.
				if (Tools_FileSystem.exists_file(fileName) == false)
				{
					this.errorMessage = strings[5];
					return false;
				}

				progressMonitor.setMessage_Level1(strings[13]);

				BufferedReader fs = new BufferedReader(new FileReader(fileName));

				String line = fs.readLine();
				// An empty file is rejected before anything is deleted, so the existing trace
				// table stays intact.
				if (line == null)
				{
					fs.close();

					// File exists, however no information?
					JOptionPane.showMessageDialog(null, strings[15], strings[17], JOptionPane.ERROR_MESSAGE);
					return false;
				}

				String dataPath = session.projectPath() + "" + strings[0];
				// The trace table is closed before its data path is deleted; a data directory for
				// the new table is then obtained through confirmSubDirectoryExists.
				session.closeTraceTable();
				Tools_FileSystem.deletePathIfExists(dataPath);
				dataPath = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), strings[10]);

				// Staging table: its columns define the schema of the huge table, and it buffers
				// rows between flushes.
				Table_Abstract table = new Table_Memory();
				table.setName(strings[6]);

				// Each header column defaults to Float. Each suffix check that matches overrides
				// the type, so the last matching check wins.
				ArrayList<String> columns = Tools_Strings.tokenizer_comma(line, true);
				DataType[] columnDataTypes = new DataType[columns.size()];
				int count = 0;
				for (String column : columns)
				{
					DataType dataType = DataType.Float;
					String columnName = column;

					if (column.endsWith(strings[12]))
					{
						dataType = DataType.Double;
						// Exactly two characters are cut whatever the suffix length; a column
						// named with such a suffix keeps only the name before it.
						columnName = column.substring(0, column.length() - 2);
					}
					if (column.endsWith(strings[16]))
					{
						dataType = DataType.Float;
						columnName = column.substring(0, column.length() - 2);
					}
					if (column.endsWith(strings[2]))
					{
						dataType = DataType.Int;
						columnName = column.substring(0, column.length() - 2);
					}
					if (column.endsWith(strings[4]))
					{
						dataType = DataType.Long;
						columnName = column.substring(0, column.length() - 2);
					}

					table.column_append(columnName, dataType);
					columnDataTypes[count++] = dataType;
				}

				TraceTable_Huge traceTable = new TraceTable_Huge(dataPath, strings[6], table, 8);

				line = fs.readLine();
				int rowCount = 0;
				while (line != null)
				{
					// Tokens are stored as strings by position. Null and empty tokens are replaced
					// with separate entries of the text table.
					ArrayList<String> row = Tools_Strings.tokenizer_improved(line, ',');

					int rowIndex = table.row_increment();

					for (int i = 0; i < row.size(); i++)
					{
						String value = row.get(i);

						if (value == null)
						{
							table.putString(rowIndex, i, strings[7]);
						}
						else if (value.isEmpty())
						{
							table.putString(rowIndex, i, strings[14]);
						}
						else
						{
							table.putString(rowIndex, i, value);
						}
					}

					line = fs.readLine();

					// Flushed every 1000 rows and then cleared for reuse. With 2500 rows, flushes
					// happen at 1000 and 2000, and the remaining 500 go out after the loop.
					if (table.row_count() >= 1000)
					{
						traceTable.appendTable(table);
						table.row_clear(false);
					}

					rowCount++;
					if (rowCount % 10000 == 0)
					{
						progressMonitor.setMessage_Level1(strings[11] + Integer.toString(rowCount));
					}
				}

				// Appends the final partial batch, if any rows remain.
				if (table.row_count() >= 1)
				{
					traceTable.appendTable(table);
					table.row_clear(false);
				}

				// Appending is finished before the session reloads the table and listeners are
				// told through the broadcast.
				traceTable.finishedAppending(null);
				fs.close();

				session.reloadTraceTable();
				Messenger.broadcast(Messenger.Message.TraceTableReloaded, null, null);

				return true;
			}
			catch (Exception ex)
			{
				// Logged, the message kept in errorMessage and failed set, so the caller sees
				// false.
				ExceptionMonitor.add(ex);
				this.errorMessage = ex.getMessage();
				this.failed = true;
				return false;
			}
		}
		/**
		 * Text table indexed by position for the title, parameter keys, file names, type suffixes
		 * and messages, filled once by the static initializer below.
		 */
		private static final String[] strings;
		// Decodes the obfuscated string table
		static
		{
			String[] decoded = new String[19];
			int stringsIndex = 0;
			String decode = "";
			int stackSize = decode.length();
			char i = '\n';
			int j = -1;
			outer:
			while (true)
			{
				int n = 87;
				String encodedString = decode.substring(++j, j + i);
				int magik = -1;
				while (true)
				{
					char[] decodeCharArray = encodedString.toCharArray();
					for (int xorConstantIndex = 0; xorConstantIndex < decodeCharArray.length; xorConstantIndex++)
					{
						int xorConstant;
						switch (xorConstantIndex % 7)
						{
						case 0:
							xorConstant = 110;
							break;
						case 1:
							xorConstant = 56;
							break;
						case 2:
							xorConstant = 61;
							break;
						case 3:
							xorConstant = 36;
							break;
						case 4:
							xorConstant = 99;
							break;
						case 5:
							xorConstant = 63;
							break;
						default:
							xorConstant = 64;
							break;
						}

						decodeCharArray[xorConstantIndex] = (char) (decodeCharArray[xorConstantIndex] ^ (n ^ xorConstant));
					}

					String deobfuscated = new String(decodeCharArray).intern();

					switch (magik)
					{
					case 0:
						decoded[stringsIndex++] = deobfuscated;
						j += i;
						if (j < stackSize)
						{
							i = decode.charAt(j);
							break;
						}
						break outer;
					default:
						decoded[stringsIndex++] = deobfuscated;
						j += i;
						if (j < stackSize)
						{
							i = decode.charAt(j);
							continue outer;
						}

						decode = "";
						stackSize = decode.length();
						i = '\r';
						j = -1;
						break;
					}

					n = 111;
					encodedString = decode.substring(++j, j + i);
					magik = 0;
				}
			}
			strings = decoded;
		}
}
