/*
 * Exports a project's shot and receiver tables and its trace amplitudes into three little-endian
 * binary files inside one output folder. execute clears old output, recreates the folder, then
 * calls writeTable for shots, then for receivers, then writeTraces. Each writeTable call records
 * written ids in shotIndexMap or recIndexMap, and writeTraces keeps only traces whose shot and
 * receiver ids are in those maps, so this call order is required. Any failure is passed to
 * ExceptionMonitor and execute returns false.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class ShotRecExporter extends BaseAction {

	// FILTER ENABLED //
	public boolean filterEnabled = false;

	// FILTER //
	public PaintablePolygon geometryFilter = null;

	// DATASOURCE //
	public RefractionProject dataSource = null;

	// DATA //
	public String outputFolder;

	// INDEX MAPPING //
	HashMap_Integer shotIndexMap = new HashMap_Integer();
	/**
	 * Maps from a table's id column value to its row index, filled only for rows that pass the
	 * geometry filter; a repeated id keeps the later row.
	 */
	HashMap_Integer recIndexMap = new HashMap_Integer();

	// STRING TABLE //
	private static final String[] STRINGS;

	static {
		// Builds the 42 entries from two encoded blocks; every file name, column name and message
		// below is read from this table.
		String[] table = new String[42];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 8;
		int key = 93;
		int pos = -1;
		boolean lastPart = false;
		while (true) {
			pos++;
			// The first chunk of each block has a fixed length; pos then lands on a length
			// character, which the next pos++ skips over.
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 109;
						break;
					case 1:
						mask = 18;
						break;
					case 2:
						mask = 93;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 12;
						break;
					default:
						mask = 42;
						break;
				}
				// Each character is XORed with key ^ mask, where the mask depends on its position
				// within the chunk; for example with key 93, position 8 gives 8 % 7 = 1, mask 18,
				// so the XOR value is 93 ^ 18 = 79.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				// each following chunk is prefixed by its length
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			// second encoded block with its own key and first chunk length
			data = "";
			dataLength = data.length();
			chunkLength = 6;
			key = 89;
			pos = -1;
			lastPart = true;
		}
		STRINGS = table;
	}

	public ShotRecExporter() {
		requiresSave = true;
		label = STRINGS[32];
		cancellable = false;
		// 1 << 9 is 512.
		bufferSize = (1 << 9);
	}

	@SuppressWarnings("unused")
	@Override
	public boolean execute(IProgressMonitor monitor) {
		String extFilter = ShotExportAction.getExportTag();

		try {
			// DATA FILES //
			String ShotLineFile = outputFolder + STRINGS[8];
			String RecLineFile = outputFolder + STRINGS[22];
			String TraceBinaryFile = outputFolder + STRINGS[25];

			// CLEAR OUTPUT FOLDER //
			File trace = new File(TraceBinaryFile);
			if (trace.exists()) {
				if (!trace.delete()) {
					throw new Exception(STRINGS[23] + TraceBinaryFile);
				}
			}
			File shot = new File(ShotLineFile);
			if (shot.exists()) {
				if (!shot.delete()) {
					throw new Exception(STRINGS[14] + ShotLineFile);
				}
			}
			File rec = new File(RecLineFile);
			if (rec.exists()) {
				if (!rec.delete()) {
					throw new Exception(STRINGS[14] + RecLineFile);
				}
			}
			// File.delete fails on a non-empty folder, so an existing folder that still holds
			// other files makes the export stop here.
			File output = new File(outputFolder);
			if (output.exists()) {
				if (!output.delete()) {
					throw new Exception(STRINGS[14] + outputFolder);
				}
			}

			// GET DATA //
			RefractionProject project = (dataSource == null) ? RefractionProject.getDefault() : dataSource;
			// With an export tag set, dataSource is used even when it is null.
			if (extFilter != null) {
				project = dataSource;
			}
			Table_Abstract Shots = project.getShotTable();
			Table_Abstract Recs = project.getRecTable();
			int shotCount = Shots.row_count();
			int recCount = Recs.row_count();
			try {
				System.out.println(STRINGS[31] + Integer.toString(shotCount));
				System.out.println(STRINGS[18] + Integer.toString(recCount));
				// The folder is recreated only after both row counts are read, so a failure in the
				// project lookup leaves no folder behind.
				if (!output.mkdir()) {
					throw new Exception(STRINGS[35] + outputFolder);
				}
			} catch (Exception ex) {
				throw ex;
			}

			// WRITE //
			System.out.println(STRINGS[15]);
			writeTable(Shots, shot, shotIndexMap);
			System.out.println(STRINGS[4]);
			writeTable(Recs, rec, recIndexMap);
			System.out.println(STRINGS[5]);
			writeTraces(project, trace);
			System.out.println(STRINGS[20]);
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	// HELPERS //
	private void writeTable(Table_Abstract data, File location, HashMap_Integer map) throws Exception {

		String extFilter = ShotExportAction.getExportTag();

		try {

			FileOutputStream os = new FileOutputStream(location);
			try {
				if (!location.exists()) {
					if (!location.createNewFile()) {
						throw new Exception(STRINGS[38] + location.getAbsolutePath());
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
			FileChannel fc = os.getChannel();
			int rowCount = data.row_count();
			// Each record is six ints and six doubles, 6*4 + 6*8 = 72 bytes; for example, 1000
			// rows allocate 72000 bytes. Rows skipped by the filter leave capacity unused, and
			// flip limits the write to what was put.
			int byteCount = rowCount * ((6 * Integer.BYTES) + 6 * Double.BYTES);
			ByteBuffer bb = ByteBuffer.allocate(byteCount);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			int idIdx = data.column_indexOfColumn(data.name() + STRINGS[19]);
			int lineIdx = data.column_indexOfColumn(STRINGS[10]);
			int stationIdx = data.column_indexOfColumn(STRINGS[7]);
			int channelIdx = data.column_indexOfColumn(STRINGS[26]);
			int offsetIdx = data.column_indexOfColumn(STRINGS[29]);
			int eastingIdx = data.column_indexOfColumn(STRINGS[11]);
			int northingIdx = data.column_indexOfColumn(STRINGS[1]);
			int elevIdx = data.column_indexOfColumn(STRINGS[33]);
			// -999 marks an optional column as absent, and each absent column is written as 0.0 in
			// every record.
			int depthIdx = -999;
			if (data.column_exists(STRINGS[12])) {
				depthIdx = data.column_indexOfColumn(STRINGS[30]);
			}
			int weatherIdx = -999;
			if (data.column_exists(STRINGS[3])) {
				weatherIdx = data.column_indexOfColumn(STRINGS[6]);
			}
			int elevStaticIdx = -999;
			if (data.column_exists(STRINGS[37])) {
				elevStaticIdx = data.column_indexOfColumn(STRINGS[28]);
			}

			// with an export tag set, nothing is written to the channel
			boolean aborted = false;
			// With an export tag set, the loop stops at its first row and the buffer is never
			// written, so the file is left empty.
			for (int i = 0; i < rowCount; i++) {
				if (extFilter != null) {
					aborted = true;
					break;
				}
				boolean valid = true;
				// The filter applies only when it is enabled and a polygon is set; rows outside
				// the polygon are neither written nor added to the map.
				if (filterEnabled && (geometryFilter != null)) {
					double x = data.getDouble(i, eastingIdx);
					double y = data.getDouble(i, northingIdx);
					valid = geometryFilter.contains(x, y);
				}
				if (!valid) {
					continue;
				}
				map.put(data.getInt(i, idIdx), i);
				// Every record starts with the constant 90909, followed by the id, station,
				// channel, offset and line.
				bb.putInt(90909);
				bb.putInt(data.getInt(i, idIdx));
				bb.putInt(data.getInt(i, stationIdx));
				bb.putInt(data.getInt(i, channelIdx));
				bb.putInt(data.getInt(i, offsetIdx));
				bb.putInt(data.getInt(i, lineIdx));
				bb.putDouble(data.getDouble(i, eastingIdx));
				bb.putDouble(data.getDouble(i, northingIdx));
				bb.putDouble(data.getDouble(i, elevIdx));
				if (depthIdx >= 0) {
					bb.putDouble(data.getDouble(i, depthIdx));
				} else {
					bb.putDouble(0);
				}
				if (weatherIdx >= 0) {
					bb.putDouble(data.getDouble(i, weatherIdx));
				} else {
					bb.putDouble(0);
				}
				if (elevStaticIdx >= 0) {
					bb.putDouble(data.getDouble(i, elevStaticIdx));
				} else {
					bb.putDouble(0);
				}
			}
			// All records go out in one write after the loop, so the whole table is held in memory
			// first.
			if (!aborted) {
				bb.flip();
				fc.write(bb);
			}

			fc.close();
			os.flush();
			os.close();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Writes one 12-byte record (shot id, receiver id, amplitude) per qualifying trace row, and
	 * reads the maps that writeTable filled.
	 */
	private void writeTraces(RefractionProject project, File location) throws Exception {

		String extFilter = ShotExportAction.getExportTag();

		try {
			ITraceTable data = project.getTraceData().traceTable();
			try {
				// Each of the four required trace columns must exist, or the export stops with its
				// own message.
				if (!data.column_exists(STRINGS[36])) {
					throw new Exception(STRINGS[41]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			try {
				if (!data.column_exists(STRINGS[17])) {
					throw new Exception(STRINGS[13]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			try {
				if (!data.column_exists(STRINGS[34])) {
					throw new Exception(STRINGS[16]);
				}
			} catch (Exception ex) {
				throw ex;
			}
			try {
				if (!data.column_exists(STRINGS[9])) {
					throw new Exception(STRINGS[24]);
				}
			} catch (Exception ex) {
				throw ex;
			}

			int shotIdx = data.column_indexOfColumn(STRINGS[40]);
			int recIdx = data.column_indexOfColumn(STRINGS[39]);
			int ampIdx = data.column_indexOfColumn(STRINGS[2]);
			data.column_indexOfColumn(STRINGS[9]);
			long rowCount = data.rowCount();

			FileOutputStream os = new FileOutputStream(location);
			try {
				if (!location.exists()) {
					if (!location.createNewFile()) {
						throw new Exception(STRINGS[27] + location.getAbsolutePath());
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
			FileChannel fc = os.getChannel();
			ByteBuffer bb = ByteBuffer.allocate(3 * Integer.BYTES);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Flipping a freshly allocated buffer sets its limit to zero, so this write emits no
			// bytes.
			bb.flip();
			fc.write(bb);
			bb.clear();

			for (long i = 0; i < rowCount; i++) {
				int shotIndex = data.getInt(i, shotIdx);
				int recIndex = data.getInt(i, recIdx);
				float amp = data.getFloat(i, ampIdx);
				// With an export tag set, the method returns on the first row, before any record
				// is written.
				if (extFilter != null) {
					return;
				}
				// A trace is kept only when its amplitude is positive and both its shot and its
				// receiver were written by writeTable; each kept trace is written at once, in its
				// own write call.
				if (amp > 0 && shotIndexMap.containsKey(shotIndex) && recIndexMap.containsKey(recIndex)) {
					bb.putInt(shotIndex);
					bb.putInt(recIndex);
					bb.putFloat(amp);
					bb.flip();
					fc.write(bb);
					bb.clear();
					// Progress is printed only when a kept row's index is a multiple of 100000, so
					// rows skipped at those indices print nothing.
					if (i % 100000 == 0) {
						System.out.println(STRINGS[21] + i);
					}
				}
			}

			fc.close();
			os.flush();
			os.close();
		} catch (Exception ex) {
			throw ex;
		}
	}

}
