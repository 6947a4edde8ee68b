/*
 * Writes the current session's trace table as a text file in a project subdirectory, with a header
 * row of column names followed by one line per trace. The file name comes from the action's
 * parameter tree, with a default if none is set. Each header name gets a suffix chosen by the
 * column's data type. Progress goes to the monitor while rows are written, and failures are stored
 * on the action through errorMessage and failed.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableTextExport extends ActionBase {

	private static final String[] lookupStrings;
	static {
		String[] y = new String[10];
		int currentStringIndex = 0;
		String x = "";
		int blockamt = 2;
		int key = 88;
		boolean secondPart = false;
		int next = -1;
		while (true) {
			String blockstr = x.substring(++next, next + blockamt);
			char[] blk = blockstr.toCharArray();
			for (int i = 0; i < blk.length; i++) {
				char val = blk[i];
				int valint = (int) val;
				int mask;
				switch (i % 7) {
				case 0:
					mask = 78;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 11;
					break;
				case 4:
					mask = 9;
					break;
				case 5:
					mask = 67;
					break;
				default:
					mask = 48;
					break;
				}
				valint ^= (key ^ mask);
				blk[i] = (char) valint;
			}
			y[currentStringIndex++] = ((new String(blk)).intern());
			next += blockamt;
			if (next < x.length()) {
				blockamt = (int) x.charAt(next);
			} else if (!secondPart) {
				// The table is stored in two encoded parts
				secondPart = true;
				x = "";
				blockamt = 4;
				key = 2;
				next = -1;
			} else {
				break;
			}
		}
		lookupStrings = y;
	}

	public TraceTableTextExport() {
		// With parameters enabled, parameterTree supplies the output file name read in execute.
		this.usesParameters = true;
		this.title =lookupStrings[7];
		this.toggle = false;
		this.flags = 512;
	}

	/* (non-Javadoc)
	 * @see com.BrasaLin.Action.ActionBase#prepare()
	 */
	@Override
	protected void prepare() {
		
	}

	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		boolean result = false;
		String status = ShotExport.getStatus();
		try
		{
			ParameterTree parameters = this.parameterTree;
			String fileName = parameters.string_get(lookupStrings[8],
					lookupStrings[6]);
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable traceTable = session.dataModel().traceTable();
			
			String pathValidator = lookupStrings[4];
			// The subdirectory is created under the project path if it is missing, and its path
			// becomes the base for the output file.
			String path = Tools_FileSystem.confirmSubDirectoryExists(session.projectPath(), pathValidator);
			String fileSeparator = lookupStrings[3];
			path += "";
			path += fileName + fileSeparator;

			monitor.setMessage_Level1(lookupStrings[5]);
			BufferedWriter writer = new BufferedWriter(new FileWriter(path));
			
			// The labelled block lets a null status leave the header loop, which also skips the
			// header's newline.
			header:
			{
				for (int c = 0; c < traceTable.column_count(); ++c)
				{
					if (status == null)
						break header;
					if (c >= 1)
						writer.write("");
					String colName = traceTable.column_name(c);

					// Columns of Int, Float, Double or Long type get a type-specific suffix.
					// Columns of any other type keep their bare name.
					if (traceTable.column_type(c) == DataType.Int)
						colName += lookupStrings[1];
					if (traceTable.column_type(c) == DataType.Float)
						colName += lookupStrings[0];
					if (traceTable.column_type(c) == DataType.Double)
						colName += lookupStrings[2];
					if (traceTable.column_type(c) == DataType.Long)
						colName += lookupStrings[9];
					
					writer.write(colName);
				}
				writer.newLine();
			}
			for (long r = 0; r < traceTable.rowCount(); ++r)
			{
				// A null status ends the export with false before any row is written, bypassing
				// the catch block's failure fields.
				if (status == null)
					return false;
				for (int c = 0; c < traceTable.column_count(); ++c)
				{
					if (c >= 1)
						writer.write("");
					String value = traceTable.getString(r, c);
					writer.write(value);
				}
				writer.newLine();
				// Progress updates every 1000 rows. With 9999 rows, r = 5000 gives 100*5000/10000
				// = 50%. The +1 keeps the value below 100 until the loop finishes.
				if (r % 1000 == 0)
				{
					double progress = (100.0 * r) / (traceTable.rowCount() + 1);
					monitor.setPercentDone(progress);
				}

			}

			writer.close();
			result = true;
		}
		catch (Exception e) {
			// Failures are recorded and copied into errorMessage and failed so the caller can
			// report them, and false is returned.
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			this.failed = true;
			result = false;
		}
		return result;
	}

}
