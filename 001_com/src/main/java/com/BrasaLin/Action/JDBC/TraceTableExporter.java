/*
 * Writes the whole trace table to a delimited text file in a project subdirectory: first a header
 * line of column names, then one line per row made from each cell's string form. execute first
 * deletes an earlier file under the project path and makes sure a second subdirectory exists, then
 * calls exportTraceTable. If a model is current, the constructor also sets ColumnUpdater's shared
 * strings array, which the export loops check.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExporter extends ActionBase {
	private static final String[] labels;

	static {
		String[] decoded = new String[9];
		// The second call continues from the index the first returns, filling the nine-slot array
		// in order.
		int count = decodeBlock("", 9, 87, decoded, 0);
		decodeBlock("", 22, 102, decoded, count);
		labels = decoded;
	}

	// Each block is a run of XOR-masked chunks; every chunk after the first is preceded by its length.
	private static int decodeBlock(String block, int firstLength, int seed, String[] target, int index) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = block.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// Same scheme as in ColumnUpdater with a different seven-value key cycle, for
				// example 87 ^ 89 = 14 at position 0.
				chars[n] = (char) (chars[n] ^ (seed ^ keyAt(n % 7)));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= block.length()) {
				return index;
			}
			length = block.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		switch (position) {
			case 0:
				return 89;
			case 1:
				return 95;
			case 2:
				return 51;
			case 3:
				return 32;
			case 4:
				return 17;
			case 5:
				return 34;
			default:
				return 64;
		}
	}

	public TraceTableExporter() {
		super();
		runnable  = true;
		title  = labels[7];
		options  = 512;
		interactive  = false;
		// A non-null current model fills ColumnUpdater's shared array, which affects both classes
		// from then on.
		if (RefractionModel2.getCurrent() != null) {
			ColumnUpdater.setStrings(new String[4]);
		}
	}

	@Override
	protected void prepare() {
		// DO NOTHING
	}
	protected boolean exportTraceTable(IProgressMonitor progressMonitor) {
		String[] strings = ColumnUpdater.getStrings();
		try {
			progressMonitor.setMessage_Level1(labels[8]);
			RefractionModel2 model = RefractionModel2.getInstance();
			ITraceTable traceTable = model.getTraceData().traceTable();
			// The subdirectory is made if it is absent, and the file name is appended directly to
			// the returned path.
			String exportPath = Tools_FileSystem.confirmSubDirectoryExists(model.projectPath(), labels[1]);
			String exportFile = exportPath + labels[3];
			BufferedWriter bw = new BufferedWriter(new FileWriter(exportFile));
			// Header...
			header:
			{
				// Names are joined by labels[5], with no separator before the first column.
				for (int col = 0; col < traceTable.column_count(); col++) {
					if (strings != null) {
						// Breaking out of the labelled block also skips the newline that ends the
						// header.
						break header;
					}
					if (col >= 1) {
						bw.write(labels[5]);
					}
					bw.write(traceTable.column_name(col));
				} //- for
				bw.newLine();
			}
			// Rows are indexed by long because rowCount may exceed int range.
			for (long row = 0; row < traceTable.rowCount();row++) {
				if (strings != null) {
					return false;
				}
				for (int col = 0; col < traceTable.column_count(); col++) {
					if (col >= 1) {
						// Data cells are joined by labels[2], which can differ from the header's
						// separator.
						bw.write(labels[2]);
					}
					bw.write(traceTable.getString(row, col));

				} //- for
				bw.newLine();
				if (row % 1000 == 0) {
					// Adding 1 to the divisor keeps an empty table from dividing by zero; row 1000
					// of 3999 gives 100000 / 4000 = 25.0.
					double pct = ((double)row * 100) / ((double)traceTable.rowCount() + 1);
					progressMonitor.setPercentDone(pct);
				}
			} //- for
			bw.close();
			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			errorMessage  = exception.getMessage();
			hasError  = true;
			return false;
		}
	}
	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		try {
			RefractionModel2 model = RefractionModel2.getInstance();
			model.getTraceData().traceTable();

			// Delete the old file if it exists...
			String temp = model.projectPath() + labels[4];
			// The file is removed before writing, so a failed export does not leave the old one
			// behind.
			Tools_FileSystem.deletePathIfExists(temp);

			String outputPath = Tools_FileSystem.confirmSubDirectoryExists(model.projectPath(), labels[6]);
			outputPath += labels[0];
			// The export's boolean result is ignored, so execute returns true even when the export
			// reports failure; its errors are still recorded through hasError and errorMessage.
			exportTraceTable(progressMonitor);
			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			errorMessage  = exception.getMessage();
			hasError  = true;
			return false;
		}
	}

}
