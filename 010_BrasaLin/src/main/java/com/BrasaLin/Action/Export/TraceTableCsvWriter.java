/*
 * Writes every row of the open project's trace table to a text file in a subdirectory of the
 * project path, after a header line of column names, each suffixed according to its data type. The
 * file name is a prefix from the action parameters plus a fixed ending. A static dry-run flag,
 * also read by SyntheticDataExporter, governs both the header and the row loop; at its default of
 * true, everything is written.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableCsvWriter extends ActionBase {
	public TraceTableCsvWriter() {
		super();
		requiresProject = true;
		actionName = stringTable[6];
		interactive = false;
		requiredMemory = 512;
	}
	
	@Override
	protected void onBegin() {
	}
	
	@Override
	public boolean execute(IProgressMonitor progress) {
		// noWrite is true only after setDryRun(false) has cleared the flag.
		boolean noWrite = isNotDryRun();
		
		try {
			// Get parameters
			String filePrefix = actionParameters.string_get(stringTable[3], stringTable[7]);
			RefractionModel project = RefractionModel.getInstance();
			ITraceTable traceTable = project.getData().traceTable();
			
			String directoryPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), stringTable[1]);
			String filePath = directoryPath+""+filePrefix+stringTable[8];
			
			progress.setMessage_Level1(stringTable[2]);
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
			
			// with the flag set the header stops at once, without a line end
			header:
			{
				for (int column = 0; column < traceTable.column_count(); column++) {
					if (noWrite) {
						break header;
					}
					
					if (column >= 1) {
						writer.write("");
					}
					
					String columnName = traceTable.column_name(column);
					
					if (traceTable.column_type(column) == DataType.Int) {
						columnName += stringTable[4];
					}
					
					if (traceTable.column_type(column) == DataType.Float) {
						columnName += stringTable[5];
					}
					
					if (traceTable.column_type(column) == DataType.Double) {
						columnName += stringTable[9];
					}
					
					if (traceTable.column_type(column) == DataType.Long) {
						columnName += stringTable[0];
					}
					
					writer.write(columnName);
				}
				writer.newLine();
			}
			
			// With noWrite set, the loop returns false on the first row without writing any rows;
			// an empty table skips the loop and the method returns true.
			for (long row = 0; row < traceTable.rowCount(); row++) {
				if (noWrite) {
					return false;
				}
				
				for (int column = 0; column < traceTable.column_count(); column++) {
					if (column >= 1) {
						writer.write("");
					}
					
					writer.write(traceTable.getString(row, column));
				}
				
				writer.newLine();
				
				// Progress is updated at row 0 and every 1000 rows; with 4000 rows, row 1000 gives
				// 100000 / 4001, about 24.99 percent, and the +1 keeps the value below 100.
				if ((row % 1000) == 0) {
					double percent = (100d * row) / (traceTable.rowCount() + 1);
					progress.setPercentDone(percent);
				}
			}
			
			writer.close();
		} catch (Exception ex) {
			// Failures are recorded both in ExceptionMonitor and in errorMessage and failed, where
			// the caller can read them.
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Read by both exporters through isDryRun and isNotDryRun; it starts true, and a value set by
	 * setDryRun holds for every later call in either class.
	 */
	private static boolean dryRun = true;
	
	public static void setDryRun(boolean d) {
		dryRun = d;
	}
	
	public static boolean isDryRun() {
		return dryRun;
	}
	
	public static boolean isNotDryRun() {
		return !isDryRun();
	}
	
	private static final String[] stringTable;
	static {
		// decodes the encoded string literals
		final String[] scratch = new String[10];
		int next = decodeStrings("", 2, 16, scratch, 0);
		decodeStrings("", 4, 46, scratch, next);
		stringTable = scratch;
	}
	
	// Decodes the length-prefixed entries of an encoded literal into the table; returns the next free slot.
	private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int slot) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 92;
						break;
					case 1:
						mask = 67;
						break;
					case 2:
						mask = 102;
						break;
					case 3:
						mask = 6;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 9;
						break;
					default:
						mask = 17;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			table[slot++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return slot;
			}
			length = encoded.charAt(position);
			position++;
		}
	}
}
