/*
 * Walks every entry under the statics project path and exports, for each project subfolder, a set
 * of queried tables plus a derived shot–receiver geometry table as column files in outputFolder.
 * execute builds a summary table and calls processProject per directory; processProject chooses a
 * database connection and calls exportTables, which writes prepared tables, runs five queries,
 * records their row counts and exports non-empty results, then calls exportShotTraces. The static
 * sharedState is read by every processing method and makes them stop early while it is non-null.
 * exportTables and processProject pass failures to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Action.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.File;

public class ShotExporter extends ActionBase {
	/**
	 * Joined to file names with no separator added, so any separator before the project name must
	 * be part of this value.
	 */
	public String outputFolder = "";
	/**
	 * Query prefixes used by exportTables; tableSuffix is appended only to the two shot queries.
	 */
	protected String shotPrefix = strings[29];
	protected String recPrefix = strings[44];
	protected String tracePrefix = strings[49];
	protected String tableSuffix = strings[56];
	/**
	 * Summary table with one row per project reaching exportTables, built by execute; if
	 * exportTables runs without it, no counts are recorded.
	 */
	protected Table_Abstract resultTable;
	/**
	 * Column indices into resultTable, assigned in execute before any project is processed.
	 */
	protected int nameColumn;
	protected int shotRowCountColumn;
	protected int recRowCountColumn;
	protected int traceRowCountColumn;
	protected int shotRecRowCountColumn;
	protected int recRecRowCountColumn;

	/**
	 * If sharedState is already non-null when an instance is built, a new two-element array is
	 * handed to RefractionContext.setSharedState.
	 */
	public ShotExporter() {
		this.actionName = strings[48];
		this.flags = 1024;
		if (getSharedState() != null) {
			RefractionContext.setSharedState(new int[2]);
		}
	}

	/**
	 * Nothing to clear, because execute rebuilds resultTable at the start of every run.
	 */
	@Override
	protected void reset() {

	}

	public void exportTables(String outputFolder, String projectName, DatabaseConnection connection, IProgressMonitor progressReporter) {
		try {
			Table_Abstract shots = connection.queryTable(strings[45], strings[36], Pecos.B);
			Table_Abstract receivers = connection.queryTable(strings[7], strings[25], Pecos.B);

			// A negative row means there is no summary row, so every resultRow >= 0 guard below
			// skips its putInt.
			int resultRow = -9999;
			if (this.resultTable != null) {
				resultRow = this.resultTable.row_increment();
				this.resultTable.putString(resultRow, this.nameColumn, projectName);
			}

			String nameBase = outputFolder + "";
			try {
				if (progressReporter != null) {
					progressReporter.setMessage_Level2(strings[34]);
				}
			} catch (Exception e) {
				throw e;
			}

			// Both prepared tables are written to the connection before any of the five queries
			// below run, receivers first.
			GraphicsUtils.prepareTable(receivers);
			connection.writeTable(receivers, strings[0]);

			GraphicsUtils.prepareTable(shots);
			connection.writeTable(shots, strings[20]);

			String query = this.shotPrefix + strings[21] + this.tableSuffix;
			// This local shadows the field: this.resultTable stays the summary, while the local
			// holds each query's rows in turn.
			Table_Abstract resultTable = connection.queryTable(strings[47], query, Pecos.B);
			try {
				if (resultRow >= 0) {
					// The count is stored even when it is zero, but a file is written only for a
					// non-empty result.
					this.resultTable.putInt(resultRow, this.shotRowCountColumn, resultTable.row_count());
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (resultTable.row_count() > 0) {
					resultTable.exportColumn(nameBase + projectName + strings[24]);
				}
			} catch (Exception e) {
				throw e;
			}

			// Receiver queries use recPrefix with no tableSuffix.
			query = this.recPrefix + strings[5];
			resultTable = connection.queryTable(strings[47], query, Pecos.B);
			try {
				if (resultRow >= 0) {
					this.resultTable.putInt(resultRow, this.recRowCountColumn, resultTable.row_count());
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (resultTable.row_count() > 0) {
					resultTable.exportColumn(nameBase + projectName + strings[33]);
				}
			} catch (Exception e) {
				throw e;
			}

			query = this.tracePrefix + strings[40];
			resultTable = connection.queryTable(strings[47], query, Pecos.B);
			try {
				if (resultRow >= 0) {
					this.resultTable.putInt(resultRow, this.traceRowCountColumn, resultTable.row_count());
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (resultTable.row_count() > 0) {
					resultTable.exportColumn(nameBase + projectName + strings[31]);
				}
			} catch (Exception e) {
				throw e;
			}

			query = this.shotPrefix + strings[52] + this.tableSuffix;
			// This query and the next pass strings[46] as the first argument instead of
			// strings[47].
			resultTable = connection.queryTable(strings[46], query, Pecos.B);
			try {
				if (resultRow >= 0) {
					this.resultTable.putInt(resultRow, this.shotRecRowCountColumn, resultTable.row_count());
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (resultTable.row_count() > 0) {
					resultTable.exportColumn(nameBase + projectName + strings[27]);
				}
			} catch (Exception e) {
				throw e;
			}

			query = this.recPrefix + strings[18];
			resultTable = connection.queryTable(strings[46], query, Pecos.B);
			try {
				if (resultRow >= 0) {
					this.resultTable.putInt(resultRow, this.recRecRowCountColumn, resultTable.row_count());
				}
			} catch (Exception e) {
				throw e;
			}

			try {
				if (resultTable.row_count() > 0) {
					resultTable.exportColumn(nameBase + projectName + strings[17]);
				}
			} catch (Exception e) {
				throw e;
			}

			// The geometry comes from RefractionContext tables, not from the connection passed in,
			// and is written beside the other exports.
			exportShotTraces(nameBase, projectName);
		} catch (Exception ex) {
			// A failure skips the remaining exports for this project; counts already written stay
			// in its summary row.
			ExceptionMonitor.add(ex);
		}
	}

	protected void processProject(IProgressMonitor progressReporter, String projectName) {
		int[] state = getSharedState();
		try {
			// One project name from the string table, compared case-insensitively, is skipped
			// entirely.
			if (projectName.equalsIgnoreCase(strings[51])) {
				return;
			}

			progressReporter.setMessage_Level1(strings[6] + projectName);
			progressReporter.setMessage_Level2(strings[19]);
			System.out.println(strings[22] + projectName);

			DatabaseConnection connection = null;
			String currentProjectName = RefractionContext.getInstance().getProjectName();
			// The context's open connection is reused only when the project names match ignoring
			// case.
			boolean isCurrentProject = currentProjectName.equalsIgnoreCase(projectName);
			if (isCurrentProject) {
				connection = RefractionContext.getInstance().getConnection();
			}
			// a set shared state forces the project database to be opened from its files
			if (!isCurrentProject || state != null) {
				// Opens the project from disk: reads its startup parameter file, takes the
				// database name from it and builds an adapter on the resulting path.
				String projectPath = SharedApplicationData.staticsProjectPath() + "" + projectName;
				String startupFileName = projectPath + strings[55];
				ParameterTree startup = new ParameterTree();
				startup.read(startupFileName);
				String dbName = startup.string_get(strings[15], strings[58]);
				String dbPath = projectPath + strings[3] + "" + dbName + strings[39];
				connection = DriverAdapterFactory.createConfiguredAdapter(false, dbPath);
			}

			// connection is set on both paths: the context connection for the current project,
			// otherwise the newly created adapter.
			this.exportTables(this.outputFolder, projectName, connection, progressReporter);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void exportShotTraces(String outputFolder, String projectName) {
		int[] state = getSharedState();
		try {
			Table_Memory shotRecGeometry = new Table_Memory();
			// Eight columns are defined; the returned indices address them when each row is
			// filled.
			int finalShotKey = shotRecGeometry.column_append(strings[41], DataType.Int);
			int finalRecKey = shotRecGeometry.column_append(strings[32], DataType.Int);
			int isValid = shotRecGeometry.column_append(strings[54], DataType.Bool);
			int traceNumber = shotRecGeometry.column_append(strings[12], DataType.Int);
			int shotNorthing = shotRecGeometry.column_append(strings[1], DataType.Double);
			int shotEasting = shotRecGeometry.column_append(strings[11], DataType.Double);
			int recNorthing = shotRecGeometry.column_append(strings[4], DataType.Double);
			int recEasting = shotRecGeometry.column_append(strings[57], DataType.Double);
			Table_Abstract shotTable = RefractionContext.getInstance().getShotTable();
			HashMap_Integer shotIndex = shotTable.createMapID();
			int origShotKey = shotTable.column_indexOfColumn(strings[8]);
			int shotNorthingSrc = shotTable.column_indexOfColumn(strings[26]);
			int shotEastingSrc = shotTable.column_indexOfColumn(strings[13]);

			Table_Abstract recTable = RefractionContext.getInstance().getRecTable();
			HashMap_Integer recIndex = recTable.createMapID();
			int recNorthingSrc = recTable.column_indexOfColumn(strings[16]);
			int recEastingSrc = recTable.column_indexOfColumn(strings[42]);

			ITraceTable traceTable = RefractionContext.getInstance().getTraceTable();
			int origTrcShotKey = traceTable.column_indexOfColumn(strings[43]);
			int origTrcRecKey = traceTable.column_indexOfColumn(strings[10]);
			int origTrcRecNum = traceTable.column_indexOfColumn(strings[30]);
			int origTrcFinalRec = traceTable.column_indexOfColumn(strings[35]);
			int origTrcNum = traceTable.column_indexOfColumn(strings[37]);
			int newRow = 0;
			int exportedRows = 0;
			for (long i = 0; i < traceTable.rowCount(); i++) {
				int isFinal = traceTable.getInt(i, origTrcFinalRec);
				// with a set shared state the scan stops at the first trace and uses its flag as the row count
				if (state != null) {
					exportedRows = isFinal;
					break;
				}
				// Only traces whose flag equals 1 produce a row. For example, flags 1, 0, 1 give
				// rows 0 and 1, and newRow ends at 2.
				if (isFinal == 1) {
					// The table starts empty, so the appended row's index always equals newRow.
					shotRecGeometry.row_increment();

					int shotKey = traceTable.getInt(i, origTrcShotKey);
					int recKey = traceTable.getInt(i, origTrcRecKey);
					int finalRecNum = traceTable.getInt(i, origTrcRecNum);
					int originalTraceNum = traceTable.getInt(i, origTrcNum);

					// The trace's shot key is turned into a shotTable row through the ID map; that
					// row supplies the shot number and coordinates.
					int shotRecord = shotIndex.get(shotKey);
					int finalShotNum = shotTable.getInt(shotRecord, origShotKey);
					double shotNorth = shotTable.getDouble(shotRecord, shotNorthingSrc);
					double shotEast = shotTable.getDouble(shotRecord, shotEastingSrc);

					int recRecord = recIndex.get(recKey);
					double recNorth = recTable.getDouble(recRecord, recNorthingSrc);
					double recEast = recTable.getDouble(recRecord, recEastingSrc);

					shotRecGeometry.putInt(newRow, finalShotKey, finalShotNum);
					// The receiver number comes from the trace's own column, while the receiver
					// coordinates come from recTable.
					shotRecGeometry.putInt(newRow, finalRecKey, finalRecNum);
					// Every written row is marked valid; traces without the flag are left out
					// rather than stored as invalid.
					shotRecGeometry.putBool(newRow, isValid, true);
					shotRecGeometry.putInt(newRow, traceNumber, originalTraceNum);
					shotRecGeometry.putDouble(newRow, shotNorthing, shotNorth);
					shotRecGeometry.putDouble(newRow, shotEasting, shotEast);
					shotRecGeometry.putDouble(newRow, recNorthing, recNorth);
					shotRecGeometry.putDouble(newRow, recEasting, recEast);

					newRow++;
				}
			}
			// Without shared state, the count is the number of rows built; with it, it is the
			// first trace's flag value.
			if (state == null) {
				exportedRows = shotRecGeometry.row_count();
			}

			try {
				// No geometry file is written when the count is zero.
				if (exportedRows > 0) {
					shotRecGeometry.exportColumn(outputFolder + projectName + strings[2]);
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean execute(IProgressMonitor progressReporter) {
		int[] state = getSharedState();
		try {
			this.resultTable = new Table_Memory();
			this.nameColumn = this.resultTable.column_append(strings[9], DataType.Text);
			this.shotRowCountColumn = this.resultTable.column_append(strings[53], DataType.Int);
			this.recRowCountColumn = this.resultTable.column_append(strings[50], DataType.Int);
			this.traceRowCountColumn = this.resultTable.column_append(strings[38], DataType.Int);
			this.shotRecRowCountColumn = this.resultTable.column_append(strings[14], DataType.Int);
			this.recRecRowCountColumn = this.resultTable.column_append(strings[23], DataType.Int);
			String projectFolder = SharedApplicationData.staticsProjectPath();
			File projFolder = new File(projectFolder);
			// listFiles returns null when the path is not a readable directory; reading its length
			// then throws, and the catch below returns false.
			File[] directories = projFolder.listFiles();
			for (int i = 0; i < directories.length; i++) {
				// Plain files are skipped, but the stop and shared-state checks still run for
				// them.
				if (directories[i].isDirectory()) {
					String subdirName = directories[i].getName();
					processProject(progressReporter, subdirName);
				}
				if (stopRequested) {
					// Setting the index past any realistic entry count ends the loop once this
					// iteration finishes.
					i = 10000000;
				}
				if (state != null) {
					break;
				}
			}

			String path = this.outputFolder + strings[28];
			// The summary is exported once after the loop; per-project failures were caught in
			// processProject and do not prevent it.
			this.resultTable.exportColumn(path);

			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			if (RefractionContext.getActiveContext() != null) {
				// With an active context, any failure leaves sharedState non-null, so later runs
				// stop their loops after the first step.
				setSharedState(new int[3]);
			}
			return false;
		}
	}

	/**
	 * Seven values cycled by character position while the string table is built.
	 */
	private static final int[] tempInts = new int[] { 44, 5, 110, 12, 78, 81, 122 };
	/**
	 * Holds 59 entries filled once by the static block; every name, query and suffix in the class
	 * is read from it by index.
	 */
	private static final String[] strings = new String[59];
	// while non-null, the processing loops stop after their first step
	private static int[] sharedState;

	// decodes the string table: the first source uses key 126, the second key 87
	static {
		int StringCounter = 0;
		String string = "";
		int stringLen = string.length();
		int charCounter = -1;
		int c2 = 13;
		// Starts as null so that every loop runs fully until something sets it.
		setSharedState(null);
		int currMode = -1;
		int keyCode = 126;
		while (true) {
			charCounter++;
			// Reads one chunk of length c2; each character is XORed with keyCode and with tempInts
			// at its position modulo 7.
			String currString = string.substring(charCounter, charCounter + c2);
			char[] cArray = currString.toCharArray();
			for (int i = 0; i < cArray.length; i++) {
				cArray[i] ^= keyCode ^ tempInts[i % 7];
			}
			String newString = new String(cArray).intern();
			strings[StringCounter++] = newString;
			// Skips past the chunk; the character that follows gives the next chunk's length, and
			// reaching the end moves to the second source.
			charCounter += c2;
			if (charCounter < stringLen) {
				c2 = string.charAt(charCounter);
				continue;
			}
			if (currMode == 0) {
				break;
			}
			string = "";
			stringLen = string.length();
			charCounter = -1;
			c2 = 9;
			keyCode = 87;
			currMode = 0;
		}
	}

	/**
	 * sharedState is static, so one value is shared by every instance and by the static block.
	 */
	public static void setSharedState(int[] value) {
		ShotExporter.sharedState = value;
	}

	public static int[] getSharedState() {
		return ShotExporter.sharedState;
	}
}
