/*
 * Writes the current refraction project's trace table as a text file in a subdirectory of the
 * project path. execute takes the file name from the action parameters and builds the path from
 * the returned subdirectory. It writes one header line of column names with type suffixes, then
 * one line per row from the table's string values, updating the progress monitor as it goes.
 * Errors are logged, stored in errorMessage and marked by failed, and the method then returns
 * false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TableTextExport extends BaseAction
{

	private static final String[] STRINGS;

	// decodes the class's string table: each block starts with an implicit first length,
	// every further entry is prefixed by its length character
	static
	{
		String[] decoded = new String[10];
		int count = 0;
		String[] blocks = { "", "" };
		int[] keys = { 31, 60 };
		int[] firstLengths = { 4, 27 };
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			int start = 0;
			int length = firstLengths[block];
			while (true)
			{
				decoded[count++] = decode(data.substring(start, start + length), keys[block]);
				int next = start + length;
				if (next >= data.length())
					break;
				length = data.charAt(next);
				start = next + 1;
			}
		}
		STRINGS = decoded;
	}

	/**
	 * Same scheme as the decoder in the sibling export class, with its own mask table.
	 */
	private static String decode(String chunk, int key)
	{
		int[] masks = { 43, 26, 31, 80, 106, 60, 5 };
		char[] chars = chunk.toCharArray();
		for (int n = 0; n < chars.length; n++)
		{
			chars[n] = (char) (chars[n] ^ (key ^ masks[n % 7]));
		}
		return new String(chars).intern();
	}

	public TableTextExport()
	{
		super();

		showProgress = true;
		title = STRINGS[8];
		silent = false;
		priority = 512;
	}

	@Override
	protected void init()
	{


	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
    String exportTag=ShotExportAction.getExportTag();
		try
		{

			String fileName = parameters.string_get(STRINGS[0], STRINGS[2]);

			RefractionProject refractionProject  = RefractionProject.getInstance();
			ITraceTable traceTable  = refractionProject.getData().traceTable();

			// The returned path is used as the prefix of the output file path.
			String tabledir = Tools_FileSystem.confirmSubDirectoryExists(refractionProject.projectPath(), STRINGS[6]);

			String filePath = tabledir + ""+fileName + STRINGS[9];

			monitor.setMessage_Level1(STRINGS[3]);
			BufferedWriter writer = null;

			writer = new BufferedWriter(new FileWriter(filePath));


			header:
			{
				for (int col = 0; col < traceTable.column_count(); col++)
				{

					if (exportTag!=null) break header;

					if (col >= 1)
						writer.write("");
					String colName = traceTable.column_name(col);
					// Only Int, Float, Double and Long columns get a suffix; names of columns of
					// other types are written as they are.
					if (traceTable.column_type(col) == DataType.Int)
						colName += STRINGS[4];
					if (traceTable.column_type(col) == DataType.Float)
						colName += STRINGS[1];
					if (traceTable.column_type(col) == DataType.Double)
						colName += STRINGS[5];
					if (traceTable.column_type(col) == DataType.Long)
						colName += STRINGS[7];
					writer.write(colName);

				}


				writer.newLine();
			}
			// recnum is a long to match the long row index passed to getString.
			for (long recnum = 0; recnum < traceTable.rowCount(); recnum++)
			{
				if (exportTag!=null) return false;
				for (int col = 0; col < traceTable.column_count(); col++)
				{

					if (col >= 1)
					{
						try
						{
							writer.write("");
						}
						catch (Exception e)
						{
							throw wrapException(e);
						}
					}
					writer.write(traceTable.getString(recnum, col));
				}

				writer.newLine();
				// Progress is reported every 1000 rows, starting with row 0. Dividing by rowCount
				// + 1 keeps the value below 100: with 5000 rows, row 2000 reports 100*2000/5001,
				// about 39.99 percent.
				if (recnum % 1000 == 0)
				{

					double percent_done = 100.0 * recnum / (traceTable.rowCount()+1);
					monitor.setPercentDone(percent_done);

				}

			}

			// writer is non-null here, since its constructor above either succeeded or threw.
			if (writer != null)
				writer.close();

			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			// The message and the failed flag let the caller see the cause behind the false
			// result.
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}

	}

	/**
	 * Returns its argument unchanged, so the rethrow keeps the original exception.
	 */
	private static Exception wrapException(Exception e)
	{
		return e;
	}
}
