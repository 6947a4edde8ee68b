/*
 * Writes the trace table to a delimited text file under the project directory. execute deletes and
 * reconfirms a subdirectory of the project path, then calls exportTable. exportTable writes a
 * header line of column names, then one line per trace row, with every value read as a string and
 * a separator between columns. Constructing the action inverts ConvertColumnAction's shared
 * suppressed flag whenever a current project exists. While ConvertColumnAction.isActive is true,
 * exportTable writes no header names and returns false at the first row.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ExportTraceTableAction extends ActionBase
{
	//==========  ExportTraceTableAction - public methods

	public ExportTraceTableAction()
	{
		pickX = true;

		boolean suppressed = ConvertColumnAction.isSuppressed();

		actionName = strings[7];
		interactive = false;
		actionFlags = 512;

		if (RefractionProject.getCurrent() != null)
		{
			// Each construction with a current project inverts the flag, so two such constructions
			// bring it back to its earlier value.
			ConvertColumnAction.setSuppressed(! suppressed);
		}

	}

	@Override
	protected void setup()
	{
		// nothing here yet
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		try
		{
			RefractionProject project = RefractionProject.getInstance();

			ITraceTable tt = project.getDataSet().traceTable();

			String s = project.projectPath() + strings[3];

			// The subdirectory is removed first, so the one confirmed below starts without the
			// earlier contents.
			Tools_FileSystem.deletePathIfExists(s);

			String saveDir = project.projectPath();
			saveDir = Tools_FileSystem.confirmSubDirectoryExists(saveDir, strings[3]);
			saveDir += strings[6] ;

			// execute returns true whatever exportTable returns; a failed export shows only
			// through failed and errorMessage.
			exportTable( monitor);
			return true;

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			failed = true;
			errorMessage = e.getMessage();
			return false;
		}

	}

	protected boolean exportTable(IProgressMonitor monitor)
	{
		// Read once, so the whole export follows the flag value at its start.
		final boolean active = ConvertColumnAction.isActive();

		int column;

		try
		{
			monitor.setMessage_Level1(strings[2]);

			RefractionProject project = RefractionProject.getInstance();

			ITraceTable tt = project.getDataSet().traceTable();

			String s = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[0]);
			s += "" + strings[4];

			BufferedWriter bw = new BufferedWriter(new FileWriter(s));

			// header line of column names
			boolean headerComplete = true;
			// A separator is written before every column after the first, so lines carry no
			// trailing separator.
			for (column = 0; column < tt.column_count(); column++)
			{
				if (active)
				{
					headerComplete = false;
					break;
				}

				if (column >= 1)
				{
					bw.write(strings[1]);
				}

				String temp = tt.column_name(column);
				bw.write(temp);
			}

			// The header line ends only if the loop wrote every column name.
			if (headerComplete) bw.newLine();

			for (long row = 0; row < tt.rowCount(); row++)
			{
				if (active) return false;

				for (column = 0; column < tt.column_count(); column++)
				{
					if (column >= 1)
					{
						bw.write(strings[5]);
					}

					String temp = tt.getString(row, column);
					bw.write(temp);
				}

				bw.newLine();

				// Progress is reported every 1000 rows; dividing by rowCount + 1 keeps the divisor
				// nonzero, so row 1000 of 1999 rows gives 100 * 1000 / 2000 = 50.
				if (row % 1000 == 0)
				{
					double percent = 100.0 * row / (tt.rowCount() + 1);
					monitor.setPercentDone(percent);
				}

			}

			// Closing flushes the buffered lines to the file.
			bw.close();

		}
		catch (Exception e)
		{
			// Any exception is recorded and the export reports false with the exception's message.
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}

		return true;
	}

	//==========  ExportTraceTableAction - private data

	private static final String[] strings = new String[8];

	static
	{
		// Entries from the first call start at index 0, and the second call continues at the
		// returned index.
		int count = decodeBlock("", 13, 46, 0);
		decodeBlock("", 8, 37, count);
	}

	// entries after the first carry their length as a leading char; each char is xor-ed with the key and a position mask
	private static int decodeBlock(String block, int length, int key, int count)
	{
		int pos = 0;
		while (true)
		{
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			strings[count++] = new String(chars).intern();

			pos += length;
			if (pos >= block.length())
			{
				return count;
			}
			length = block.charAt(pos);
			pos++;
		}
	}

	/**
	 * The mask repeats every seven positions; position 8 gives 8 % 7 = 1 and the mask 38.
	 */
	private static int mask(int position)
	{
		switch (position % 7)
		{
			case 0:
				return 96;
			case 1:
				return 38;
			case 2:
				return 125;
			case 3:
				return 66;
			case 4:
				return 117;
			case 5:
				return 60;
			default:
				return 32;
		}
	}
}
