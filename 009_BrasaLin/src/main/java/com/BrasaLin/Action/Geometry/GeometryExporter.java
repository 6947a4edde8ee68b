/*
 * Collects geometry tables from every project folder under the statics project path and writes
 * them out as column files, plus one summary table of row counts. run builds the summary table,
 * then calls processProject for each subdirectory; processProject opens that project's database
 * and hands the connection to exportTables. exportTables saves two prepared tables, loads five
 * more, writes each one's row count into the project's summary row and exports the non-empty ones,
 * then calls exportShotRecords. The summary table and its column indexes are set only by run, so
 * exportTables writes counts only after run has created them.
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
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;

public class GeometryExporter extends ActionBase {

	/**
	 * Prefix joined directly to each output file name with no separator added, so a directory path
	 * needs its own trailing separator.
	 */
	public String outputPath = "";
	/**
	 * Together with the suffix, wraps two of the table names that exportTables loads; the record
	 * and trace prefixes each start one more name.
	 */
	protected String tableNamePrefix;
	protected String recordTablePrefix;
	protected String traceTablePrefix;
	protected String tableNameSuffix;
	
	/**
	 * Summary table with one row per exported project; it stays null until run creates it.
	 */
	protected Table_Abstract resultTable = null;
	/**
	 * Column indexes into resultTable, assigned by run in append order and used by exportTables to
	 * store each project's name and row counts.
	 */
	protected int nameColumn;
	protected int shotCountColumn;
	protected int recordCountColumn;
	protected int traceCountColumn;
	protected int shotRecordCountColumn;
	protected int recordTraceCountColumn;

	/**
	 * Static and shared by all instances; the static block sets it first, run may raise it after a
	 * failure, and checkState reads it in the constructor.
	 */
	private static int state;
	private static final String[] STRINGS;

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[59];
		int count = 0;
		setState(70);
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		outer:
		while (true) {
			// Each pass XORs every character of a chunk with this key combined with a mask picked
			// by the character's index modulo 7; for example, index 9 gives 9 % 7 = 2, mask 104,
			// so with key 107 the character is XORed with 107 ^ 104 = 3.
			int key = 107;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				int currentPhase = phase;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int currentKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentPhase) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									// The character after each chunk gives the length of the next
									// chunk.
									chunkLength = source.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\r';
								position = -1;
								break;
						}
						key = 103;
						position++;
						chunk = source.substring(position, position + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 43;
							break;
						case 1:
							mask = 104;
							break;
						case 2:
							mask = 104;
							break;
						case 3:
							mask = 31;
							break;
						case 4:
							mask = 31;
							break;
						case 5:
							mask = 56;
							break;
						default:
							mask = 110;
							break;
					}
					chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}

	public GeometryExporter() {
		super();
		// checkState gives a non-zero flag only when the shared state is zero, and only then are
		// the project flags reset below.
		int flag = checkState();
		String[] strings = STRINGS;
		tableNamePrefix = strings[37];
		recordTablePrefix = strings[2];
		traceTablePrefix = strings[1];
		tableNameSuffix = strings[39];
		name = strings[8];
		bufferSize = 1024;
		if (flag != 0) {
			RefractionProject.setFlags(new int[3]);
		}
	}
	
	@Override
	protected void init() {}
	
	@Override
	public boolean run(IProgressMonitor pm) {
		int flowState = getState();
		try {
			// A new summary table is built on every run, so counts from an earlier run are not
			// carried over.
			resultTable = new Table_Memory();
			nameColumn = resultTable.column_append(STRINGS[26], DataType.Text);
			shotCountColumn = resultTable.column_append(STRINGS[4], DataType.Int);
			recordCountColumn = resultTable.column_append(STRINGS[48], DataType.Int);
			traceCountColumn = resultTable.column_append(STRINGS[49], DataType.Int);
			shotRecordCountColumn = resultTable.column_append(STRINGS[35], DataType.Int);
			recordTraceCountColumn = resultTable.column_append(STRINGS[29], DataType.Int);


			String folder = SharedApplicationData.staticsProjectPath();
			File projDir = new File(folder);
			// listFiles returns null when the path is not a readable directory; dirs.length then
			// throws, and the catch below makes run return false.
			File[] dirs = projDir.listFiles();
			for (int i = 0; i < dirs.length; i++) {
				File dir = dirs[i];
				if (dir.isDirectory()) {
					String project = dir.getName();
					processProject(pm, project);
				}
				if (Tracer) {
					i = 10000000;
				}
				if (flowState == 0) {
					break;
				}
			}

			// The summary file is written only after all project folders have been handled.
			String filePath = outputPath + "" + STRINGS[17];
			resultTable.exportColumn(filePath);
		} catch (Exception ex) {
			// Records the error, keeps its message and marks the action failed; the shared state
			// is raised only when a project is active.
			ExceptionMonitor.add(ex);
			this.TableProvider = ex.getMessage();
			failed = true;
			if (RefractionProject.getActive() != null) {
				flowState++;
				setState(flowState);
			}
			return false;
		}

		return true;
	}
	
	public void exportTables(String outPath, String projectName, DatabaseConnection conn, IProgressMonitor pm) {
		try {

			// These two tables are prepared by DataRangeLoader and saved back through the same
			// connection before any counts are read.
			Table_Abstract shotTable = conn.loadTable(STRINGS[41], STRINGS[20], Pecos.B);
			Table_Abstract recordTable = conn.loadTable(STRINGS[24], STRINGS[45], Pecos.B);

			// Negative sentinel meaning no summary row exists, which is the case when run has not
			// created resultTable; every count write below is skipped then.
			int rowNumber = -9999;
			if (resultTable != null) {
				rowNumber = resultTable.row_increment();
				resultTable.putString(rowNumber, nameColumn, projectName);
			}

			outPath = outPath + "";
			try {if (null != pm) pm.setMessage_Level2(STRINGS[3]);}catch(Exception e){throw e;}
			DataRangeLoader.prepare(recordTable);
			conn.saveTable(recordTable, STRINGS[55]);
			DataRangeLoader.prepare(shotTable);
			conn.saveTable(shotTable, STRINGS[57]);
			
			String tblName = tableNamePrefix + STRINGS[7] + tableNameSuffix;
			Table_Abstract tbl = conn.loadTable(STRINGS[9], tblName, Pecos.B);
			try {  
				if (rowNumber >= 0) {
					resultTable.putInt(rowNumber, shotCountColumn, tbl.row_count());
				} 
			} catch (Exception e) { throw e; }
			// A table is exported only when it has rows, so an empty table leaves no file but
			// still gets its count of 0 in the summary row.
			try {if (tbl.row_count() > 0) tbl.exportColumn(outPath + projectName + STRINGS[44]);}catch(Exception e){throw e;}
		
			tblName = recordTablePrefix + STRINGS[53];
			tbl = conn.loadTable(STRINGS[9], tblName, Pecos.B);
			try {  
				if (rowNumber >= 0) {
					resultTable.putInt(rowNumber, recordCountColumn, tbl.row_count());
				} 
			} catch (Exception e) { throw e; }
			try {if (tbl.row_count() > 0) tbl.exportColumn(outPath + projectName + STRINGS[31]);}catch(Exception e){throw e;}
			
			tblName = traceTablePrefix + STRINGS[11];
			tbl = conn.loadTable(STRINGS[9], tblName, Pecos.B);
			try {  
				if (rowNumber >= 0) {
					resultTable.putInt(rowNumber, traceCountColumn, tbl.row_count());
				} 
			} catch (Exception e) { throw e; }
			try {if (tbl.row_count() > 0) tbl.exportColumn(outPath + projectName + STRINGS[21]);}catch(Exception e){throw e;}
			
			tblName = tableNamePrefix + STRINGS[22] + tableNameSuffix;
			tbl = conn.loadTable(STRINGS[18], tblName, Pecos.B);
			try {  
				if (rowNumber >= 0) {
					resultTable.putInt(rowNumber, shotRecordCountColumn, tbl.row_count());
				} 
			} catch (Exception e) { throw e; }
			try {if (tbl.row_count() > 0) tbl.exportColumn(outPath + projectName + STRINGS[27]);}catch(Exception e){throw e;}
			
			tblName = recordTablePrefix + STRINGS[40];
			tbl = conn.loadTable(STRINGS[18], tblName, Pecos.B);
			try {  
				if (rowNumber >= 0) {
					resultTable.putInt(rowNumber, recordTraceCountColumn, tbl.row_count());
				} 
			} catch (Exception e) { throw e; }
			try {if (tbl.row_count() > 0) tbl.exportColumn(outPath + projectName + STRINGS[38]);}catch(Exception e){throw e;}
			
			// Runs only when every load and export above succeeded; any exception skips the rest
			// and is recorded, not rethrown, so run moves on to the next project.
			exportShotRecords(outPath, projectName);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void processProject(IProgressMonitor pm, String projectName) {
		try {
			// One folder name, compared ignoring case, is never exported.
			if (projectName.equalsIgnoreCase(STRINGS[5])) {
				return;
			}

			// pm is used here without a null check, unlike in exportTables, so callers of
			// processProject must pass a monitor.
			pm.setMessage_Level1(STRINGS[30] + projectName);
			pm.setMessage_Level2(STRINGS[43]);
			System.out.println(STRINGS[54] + projectName);
			DatabaseConnection conn;
			String connProjectName = RefractionProject.getInstance().getProjectName();
			// The active project's open connection is reused when its name matches ignoring case;
			// any other project gets its database opened from its own folder.
			if (connProjectName.equalsIgnoreCase(projectName)) {
				conn = RefractionProject.getInstance().getConnection();
			} else {
				String projectFile = SharedApplicationData.staticsProjectPath() + "" + projectName;
				String parameterFile = projectFile + "" + STRINGS[10];
				ParameterTree parameterTree = new ParameterTree();
				parameterTree.read(parameterFile);
				// The database name comes from the project's parameter file and is joined to the
				// database folder and a file extension to build the file that DatabaseTransfer
				// opens.
				String projectDbName = parameterTree.string_get(STRINGS[16], STRINGS[34]);
				String dbLocation = projectFile + "" + STRINGS[0];
				String db = dbLocation + "" + projectDbName;
				String dbFile = db + "" + STRINGS[28];
				conn = DatabaseTransfer.open(false, dbFile);
			}

			exportTables(outputPath, projectName, conn, pm);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds a table of shot and receiver data, one row per active trace, and exports it when
	 * non-empty. Its data comes from the active project's shot, receiver and trace tables, not
	 * from the connection used in exportTables.
	 */
	protected void exportShotRecords(String outPath, String projectName) {
		try {
			Table_Memory mem = new Table_Memory();
			int _shotID = mem.column_append(STRINGS[19], DataType.Int);
			int _shotStation = mem.column_append(STRINGS[52], DataType.Int);
			int _shotAlive = mem.column_append(STRINGS[12], DataType.Bool);
			int _recStation = mem.column_append(STRINGS[42], DataType.Int);
			int _xShotCoord = mem.column_append(STRINGS[58], DataType.Double);
			int _yShotCoord = mem.column_append(STRINGS[25], DataType.Double);
			int _xRecCoord = mem.column_append(STRINGS[47], DataType.Double);
			int _yRecCoord = mem.column_append(STRINGS[13], DataType.Double);

			Table_Abstract shotp = RefractionProject.getInstance().getShotTable();
			// ID maps that turn the IDs read from each trace into row numbers in the shot and
			// receiver tables.
			HashMap_Integer shotPMap = shotp.createMapID();
			int shotEnum = shotp.column_indexOfColumn(STRINGS[33]);
			int shotPXC = shotp.column_indexOfColumn(STRINGS[14]);
			int shotPYC = shotp.column_indexOfColumn(STRINGS[23]);

			Table_Abstract recp = RefractionProject.getInstance().getRecTable();
			HashMap_Integer recMap = recp.createMapID();
			int recEnum = recp.column_indexOfColumn(STRINGS[51]);
			int recStationC = recp.column_indexOfColumn(STRINGS[15]);

			ITraceTable trTab = RefractionProject.getInstance().getTraceTable();
			int jlc = trTab.column_indexOfColumn(STRINGS[36]);
			int fqc = trTab.column_indexOfColumn(STRINGS[6]);
			int stnc = trTab.column_indexOfColumn(STRINGS[46]);
			int activ = trTab.column_indexOfColumn(STRINGS[56]);
			int trEnum = trTab.column_indexOfColumn(STRINGS[32]);

			long passes = trTab.rowCount();
			// Output row index; it moves only for appended rows, so it matches the row
			// row_increment just added, since mem starts empty.
			int i = 0;
			for (long row = 0; row < passes; row++) {
				int active = trTab.getInt(row, activ);
				// Only traces whose flag equals exactly 1 produce rows; for flags 1, 0, 1 the
				// first and third traces become output rows 0 and 1.
				try { if (active != 1) continue;}catch(Exception e) {throw e;}
				mem.row_increment();

				int jl = trTab.getInt(row, jlc);
				int fq = trTab.getInt(row, fqc);
				int shot = trTab.getInt(row, stnc);
				int trn = trTab.getInt(row, trEnum);

				// The shot row found through the trace's ID supplies the shot ID and both shot
				// coordinates.
				int siRow = shotPMap.get(jl);
				int sZ = shotp.getInt(siRow, shotEnum);
				double xShot = shotp.getDouble(siRow, shotPXC);
				double yShot = shotp.getDouble(siRow, shotPYC);

				// The receiver row found through the trace's ID supplies the two receiver values.
				int riRow = recMap.get(fq);
				double xRec = recp.getDouble(riRow, recEnum);
				double yRec = recp.getDouble(riRow, recStationC);

				mem.putInt(i, _shotID, sZ);
				mem.putInt(i, _shotStation, shot);
				// Always true, since only active traces reach this point.
				mem.putBool(i, _shotAlive, true);
				mem.putInt(i, _recStation, trn);
				mem.putDouble(i, _xShotCoord, xShot);
				mem.putDouble(i, _yShotCoord, yShot);
				mem.putDouble(i, _xRecCoord, xRec);
				mem.putDouble(i, _yRecCoord, yRec);

				i++;
			}
			int rc = mem.row_count();
			try { if (rc > 0) mem.exportColumn(outPath + projectName + STRINGS[50]); }catch(Exception e){throw e;}
		} catch (Exception ex) {
		}
	}
	
	public static int getState() {
		return state;
	}

	public static void setState(int state) {
		GeometryExporter.state = state;
	}
	
	/**
	 * Returns 82 when the shared state is zero and 0 for any other value.
	 */
	public static int checkState() {
		return getState() == 0 ? 82 : 0;
	}
}
