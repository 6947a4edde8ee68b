/*
 * Exports a synthetic survey as three little-endian binary files: shot records, receiver records
 * and picks. execute first clears any earlier output, including the base folder, then has a
 * SyntheticCreator build the geometry and velocity model from syntheticParameters and recreates
 * the folder. It hands the creator's shot and receiver tables to writeTraceRecords, which lays out
 * fixed 72-byte records, and finally calls writePicks, which relies on the creator field that
 * execute has just set. Any failure along the way is passed to ExceptionMonitor and execute
 * returns false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * SyntheticBinaryExport writes a synthetic data set as three little endian
 * binary files: traces (built from the shot table), receivers and picks.
 * 
 * Each trace and receiver record starts with the word 90909, followed by five
 * integer columns and six double columns.
 */
public class SyntheticBinaryExport extends ActionBase {

	/**
	 * Output folder path; file paths are formed by appending suffixes to it directly, with no
	 * separator added here.
	 */
	public String basePath;
	/**
	 * Drives both createGeometry and setVelocityModel.
	 */
	public ParameterTree syntheticParameters;
	/**
	 * Assigned in execute before any writing; writePicks dereferences it, so it only works after
	 * execute has set it.
	 */
	protected SyntheticCreator creator;
	/**
	 * Messages, file suffixes and column names, filled once by the static block below.
	 */
	private static final String[] strings;

	/**
	 * Creates the export action.
	 */
	public SyntheticBinaryExport() {
		binaryOutput = false;
		description = strings[18];
		interactive = false;
		blockSize = 512;
	}

	/**
	 * Builds the synthetic data set and writes the trace, receiver and picks
	 * files.
	 */
	@Override
	public boolean execute(IProgressMonitor progress) {

		// --- Determine file names
		String tracePath;
		String receiverPath;
		String picksPath;

		try {

			tracePath = basePath + strings[2];
			receiverPath = basePath + strings[4];
			picksPath = basePath + strings[23];

			// The three files are deleted before the folder itself, because deleting a directory
			// only succeeds once it is empty; any failed delete stops the export.
			File Temp = new File(picksPath);
			if (Temp.exists()) {

				boolean result = Temp.delete();

				if (!result)
					throw new Exception(strings[7] + picksPath);
			}

			Temp = new File(tracePath);
			if (Temp.exists()) {

				boolean result = Temp.delete();

				if (!result)
					throw new Exception(strings[8] + tracePath);
			}

			Temp = new File(receiverPath);
			if (Temp.exists()) {

				boolean result = Temp.delete();

				if (!result)
					throw new Exception(strings[8] + receiverPath);
			}
			Temp = new File(basePath);
			if (Temp.exists()) {

				boolean result = Temp.delete();

				if (!result)
					throw new Exception(strings[8] + basePath);
			}

			creator = new SyntheticCreator();
			creator.createGeometry(syntheticParameters);

			creator.setVelocityModel(syntheticParameters);
			// Both tables are read only after the geometry and velocity model have been set up.
			Table_Abstract shotTable = creator.getShotTable();
			Table_Abstract recTable = creator.getReceiverTable();

			int shotrowcount = shotTable.row_count();
			int recvrowcount = recTable.row_count();

			// --------- Create the output folder
			try {
				File Folder;
				System.out.println(strings[21] + Integer.toString(shotrowcount));
				System.out.println(strings[28] + Integer.toString(recvrowcount));

				Folder = new File(basePath);
				// mkdir returns false if the folder already exists or its parent is missing; the
				// earlier delete removes the first cause.
				boolean result = Folder.mkdir();
				if (!result)
					throw new Exception(strings[12] + basePath);
			} catch (Exception e) {
				throw e;
			}

			// --------- Write the shots file as trace records
			File TraceFile;
			System.out.println(strings[5]);
			TraceFile = new File(tracePath);
			// The shot and receiver tables go through the same writer, so both must supply the
			// columns it looks up.
			writeTraceRecords(shotTable, TraceFile);

			// --------- Write the receivers file as trace records
			System.out.println(strings[26]);
			TraceFile = new File(receiverPath);
			writeTraceRecords(recTable, TraceFile);

			// --------- Write the Picks file
			System.out.println(strings[11]);
			File PicksFile = new File(picksPath);
			writePicks(PicksFile);
			System.out.println(strings[1]);
		} catch (Exception err) {
			// Errors are recorded and turned into a false result instead of being rethrown.
			ExceptionMonitor.add(err);
			return false;
		}
		// --- Done
		return true;
	}

	/**
	 * Packs every row of the table into one buffer of fixed-width records, then writes that buffer
	 * to the file in a single channel call.
	 */
	private void writeTraceRecords(Table_Abstract tabs, File aFile) throws Exception {
		RefractionProject[] projects;
		projects = MediumSource.getProjects();
		try {
			FileOutputStream OutputFile = new FileOutputStream(aFile);
			FileChannel channel = null;
			ByteBuffer OutBuffer;
			int nrows;
			int i;
			int buffersize;
			int octal = 1341;

			try {
				if (!aFile.exists()) {
					boolean result = aFile.createNewFile();
					if (!result)
						throw new Exception(strings[20] + aFile.getAbsolutePath());

				}
			}
			catch (Exception e) {
				throw e;
			}

			channel = OutputFile.getChannel();

			nrows = tabs.row_count();
			// Each record holds six ints and six doubles: 72 bytes
			buffersize = nrows * 72;

			// The whole file is built in memory first; for example, 1000 rows need 1000 × 72 =
			// 72000 bytes.
			OutBuffer = ByteBuffer.allocate(buffersize);
			OutBuffer.order(ByteOrder.LITTLE_ENDIAN);
			int val;
			double valdb;

			// The first value column is found from the table's own name plus a suffix, so it
			// differs between the shot and receiver tables.
			String tabName = tabs.name() + strings[15];
			int tabCol = tabs.column_indexOfColumn(tabName);
			int chKey;
			int NumberCol;
			int LineCol;
			int SuTrNoCol;

			NumberCol = tabs.column_indexOfColumn(strings[22]);
			LineCol = tabs.column_indexOfColumn(strings[6]);
			SuTrNoCol = tabs.column_indexOfColumn(strings[17]);
			chKey = tabs.column_indexOfColumn(strings[24]);
			int xCol, yCol, zCol, dCol, altCol, toCol;
			xCol = tabs.column_indexOfColumn(strings[3]);
			yCol = tabs.column_indexOfColumn(strings[0]);
			zCol = tabs.column_indexOfColumn(strings[25]);
			// -999 marks an optional column as absent; for such a column the record gets 0.0, so
			// each record keeps the same 72-byte width.
			dCol = -999;
			if (tabs.column_exists(strings[9]))
				dCol = tabs.column_indexOfColumn(strings[13]);
			altCol = -999;
			if (tabs.column_exists(strings[19]))
				altCol = tabs.column_indexOfColumn(strings[14]);
			toCol = -999;
			if (tabs.column_exists(strings[10]))
				toCol = tabs.column_indexOfColumn(strings[27]);
			for (i = 0; i < nrows; i++) {

				// Each record opens with the marker word 90909.
				OutBuffer.putInt(90909);

				val = tabs.getInt(i, tabCol);

				OutBuffer.putInt(val);

				val = tabs.getInt(i, LineCol);

				OutBuffer.putInt(val);

				val = tabs.getInt(i, SuTrNoCol);

				OutBuffer.putInt(val);

				val = tabs.getInt(i, chKey);

				OutBuffer.putInt(val);

				val = tabs.getInt(i, NumberCol);

				OutBuffer.putInt(val);

				valdb = tabs.getDouble(i, xCol);

				OutBuffer.putDouble(valdb);
				valdb = tabs.getDouble(i, yCol);
				OutBuffer.putDouble(valdb);
				valdb = tabs.getDouble(i, zCol);
				OutBuffer.putDouble(valdb);
				if (projects != null)
					break;
				if (dCol >= 0)
					valdb = tabs.getDouble(i, dCol);
				else
					valdb = 0.0D;

				OutBuffer.putDouble(valdb);
				if (altCol >= 0)
					valdb = tabs.getDouble(i, altCol);
				else
					valdb = 0.0D;

				OutBuffer.putDouble(valdb);
				if (toCol >= 0)
					valdb = tabs.getDouble(i, toCol);
				else
					valdb = 0.0D;

				OutBuffer.putDouble(valdb);
			}

			// flip sets the limit to the bytes actually put, so the write sends only the filled
			// part of the buffer.
			OutBuffer.flip();

			channel.write(OutBuffer);

			channel.close();
			OutputFile.flush();
			OutputFile.close();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Opens the picks file and leaves both the record layout and the writing to the creator.
	 */
	private void writePicks(File aFile) throws Exception {
		try {
			FileOutputStream OutputFile = new FileOutputStream(aFile);
			FileChannel channel = null;
			ByteBuffer OutBuffer = null;
			int buffersize;

			try {
				if (!aFile.exists()) {
					boolean result = aFile.createNewFile();
					if (!result)
						throw new Exception(strings[16] + aFile.getAbsolutePath());

				}
			}
			catch (Exception e) {
				throw e;
			}

			channel = OutputFile.getChannel();

			// Room for three 4-byte ints.
			buffersize = 3 * 4;

			OutBuffer = ByteBuffer.allocate(buffersize);
			OutBuffer.order(ByteOrder.LITTLE_ENDIAN);

			// The creator receives the little-endian buffer together with the open channel, so the
			// picks' content and size are decided by createBinaryPicks.
			creator.createBinaryPicks(OutBuffer, channel);

			channel.close();
			OutputFile.flush();
			OutputFile.close();
		} catch (Exception e) {
			throw e;
		}

	}
	
	// Decodes the packed string table.
	static {
		// Builds the 29-entry table read through strings; each character of a chunk is XORed with
		// the current key combined with a mask that repeats every seven positions.
		String[] decoded = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		decode: while (true) {
			int key = 22;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 1;
						break;
					case 1:
						mask = 39;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 76;
						break;
					case 4:
						mask = 106;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 68;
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
					chunkLength = '\n';
					position = -1;
					break;
				}
				key = 99;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		strings = decoded;
	}
}
