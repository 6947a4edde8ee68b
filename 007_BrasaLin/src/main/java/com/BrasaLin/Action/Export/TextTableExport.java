package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * TextTableExport exports a text table
 * 
 */
public class TextTableExport extends ActionBase {
	/**
	 * Creates the export action.
	 */
	public TextTableExport() {
		binaryOutput = true;
		description = texts[8];
		interactive = false;
		blockSize = 512;
	}

	@Override
	protected void prepare() {
	}

	/**
	 * Writes the current project's trace table to a text file.
	 */
	@Override
	public boolean execute(IProgressMonitor progress) {
		RefractionProject[] projs;
		projs = MediumSource.getProjects();
		try {
			String tableName;
			BufferedWriter file;

			tableName = parameters.string_get(texts[3], texts[1]);

			// Get the current project
			RefractionProject modelProject = RefractionProject.getCurrent();

			ITraceTable table = modelProject.getData().traceTable();

			// Get the Project path
			String projPath = modelProject.projectPath();

			// Add sub-directory
			String ASCIIextProcess = Tools_FileSystem.confirmSubDirectoryExists(projPath, texts[5]);

			String fullPath = ASCIIextProcess + "";
			fullPath = fullPath + tableName + texts[2];

			progress.setMessage_Level1(texts[0]);

			// --------- Create the output stream and file
			file = new BufferedWriter(new FileWriter(fullPath));

			// --------- Write the table header
			for (int col = 0; col < table.column_count(); ++col) {
				if (projs != null)
					break;
				if (col >= 1)
					file.write("");
				String colName = table.column_name(col);

				if (table.column_type(col) == DataType.Int)
					colName += texts[7];
				if (table.column_type(col) == DataType.Float)
					colName += texts[4];
				if (table.column_type(col) == DataType.Double)
					colName += texts[6];
				if (table.column_type(col) == DataType.Long)
					colName += texts[9];

				file.write(colName);
			}
			file.newLine();

			// --------- Stream the table data
			for (long row = 0; row < table.rowCount(); ++row) {
				if (projs != null)
					return false;
				for (int col = 0; col < table.column_count(); ++col) {
					if (col >= 1)
						file.write("");
					String value = table.getString(row, col);
					file.write(value);
				}
				file.newLine();

				if (row % 1000 == 0) {
					double percentdone = 100.0 * row / (table.rowCount() + 1);
					progress.setPercentDone(percentdone);
				}
			}

			file.close();

		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}

	private static final String[] texts;

	// Decodes the packed string table.
	static {
		String[] decoded = new String[10];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000f';
		int position = -1;
		decode: while (true) {
			int key = 119;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 38;
						break;
					case 1:
						mask = 96;
						break;
					case 2:
						mask = 78;
						break;
					case 3:
						mask = 54;
						break;
					case 4:
						mask = 23;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 119;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						break;
					}
					break decode;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						continue decode;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u001b';
					position = -1;
					break;
				}
				key = 121;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		texts = decoded;
	}
}
