/*
 * Exports geometry tables for every project directory under the statics project path into column
 * files, and keeps per-project row counts in an in-memory summary table that is written at the
 * end. execute builds the summary table and walks the subdirectories, calling processProject for
 * each. processProject picks a database connection and hands it to exportProjectData, which writes
 * the shot and rec tables, re-reads several tables, stores their row counts in the project's
 * summary row and exports the non-empty ones. exportTraceSubset then joins visible traces with
 * shot and rec coordinates. Table names and file suffixes come from the static strings array.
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
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.File;

/**
 * Runs as an action whose entry point is execute; stopRequested, errorMessage and failed are
 * inherited from ActionBase.
 */
public class GeometryExport extends ActionBase {

	/**
	 * Fills the table-name prefixes and the file suffix from strings. exportProjectData prepends
	 * these to the table names it reads, so they must be set before any export runs.
	 */
	public GeometryExport() {
		
		super();
		
		int[] currentCounters = getCounters();
		
		shotPrefix = strings[18];
		recPrefix = strings[35];
		tracePrefix = strings[36];
		fileSuffix = strings[47];
		actionName = strings[19];
		bufferSize = 1024;
		
		if (currentCounters != null) RefractionModel2.setCounters(new int[5]);
			
	}
	
	@Override
	protected void onStart() {
		
	}
	
	/*********************************************************************************************************************
	 * Export geometry data for one project. The datasource is passed in by the caller. 
	 **********************************************************************************************************************/
	public void exportProjectData(String outputDirectoryRoot, String projectName, DatabaseConnection dbConnection, IProgressMonitor progressMonitor) {
		
		// Any exception from a read, write or export ends this project's export at that step. It
		// goes to ExceptionMonitor instead of propagating, so execute moves on to the next
		// project.
		try {
			
			//get shot and rec tables
			Table_Abstract shotTable = dbConnection.readTable(strings[20], strings[17], Pecos.C);
			Table_Abstract recTable = dbConnection.readTable(strings[54], strings[13], Pecos.C);
						
			//add project and record counts
			int row = -9999;
			// row stays -9999 when memoryTable is null. Every count write below is guarded by row
			// >= 0, so counts are recorded only after execute has created the summary table.
			if (memoryTable != null) {
				
				// One summary row is added per project, and its index is reused for the name and
				// for every count column below.
				row =  memoryTable.row_increment();
				memoryTable.putString(row, nameColumn, projectName);
				
			}
			
			// Appending an empty string leaves the root unchanged. A null root becomes the text
			// "null" here.
			outputDirectoryRoot = outputDirectoryRoot + "";
			
			
			//------------------------------------------------------------------------------------------------------
			//Write shots and recs
			//------------------------------------------------------------------------------------------------------
			
			if (progressMonitor != null) progressMonitor.setMessage_Level2(strings[4]);
			
			DebugFlags.check(recTable);
			// The rec table is written before the shot table, and both writes happen before any of
			// the reads that feed the exports below.
			dbConnection.writeTable(recTable, strings[38]);
			
			DebugFlags.check(shotTable);
			dbConnection.writeTable(shotTable, strings[9]);

			
			//write shot data to memory table and file			
			Table_Abstract officialShotTable = dbConnection.readTable(strings[11], shotPrefix + strings[10] + fileSuffix, Pecos.C);
			try {
				// The count is stored even when it is zero. The export below is skipped for an
				// empty table, so an empty table leaves a zero count and no file.
				if (row >= 0) memoryTable.putInt(row, shotCountColumn, officialShotTable.row_count());
			} catch (Exception exception12) {
				throw exception12;
			}
			
			try {
				// The output path is plain concatenation of root, project name and suffix with no
				// separator added. For example, root "out/" and project "A" give "out/A" followed
				// by the suffix, so the root needs its own trailing separator.
				if (officialShotTable.row_count() > 0) officialShotTable.exportColumn(outputDirectoryRoot + projectName + strings[31]);
			
			}
			catch (Exception exception17) {
				
				throw exception17;
				
			}
			
			//write rec data to memory table and file
			Table_Abstract officialRecTable = dbConnection.readTable(strings[11], recPrefix + strings[51], Pecos.C);
			try {
				if (row >= 0) memoryTable.putInt(row, recCountColumn, officialRecTable.row_count());
			}
			catch (Exception exception15) {
				
				throw exception15;
				
			}
			
			try {
				if (officialRecTable.row_count() > 0) officialRecTable.exportColumn(outputDirectoryRoot + projectName + strings[7]);
			}
			catch (Exception exception13) {
				
				throw exception13;
				
			}
			
			
			
			//------------------------------------------------------------------------------------------------------
			//Write pairs table
			//------------------------------------------------------------------------------------------------------
			
			Table_Abstract pairsTable = dbConnection.readTable(strings[11], tracePrefix + strings[32], Pecos.C);
			
			//save counts to memory table
			try {
				// The pairs table's row count is stored in traceCountColumn.
				if (row >= 0) memoryTable.putInt(row, traceCountColumn, pairsTable.row_count());
			}
			catch (Exception exception17) {
				
				throw exception17;
				
			}
			
			try {
				if (pairsTable.row_count() > 0) pairsTable.exportColumn(outputDirectoryRoot + projectName + strings[52]);
			}
			catch (Exception exception18) {
				
				throw exception18;
				
			}

			
			//------------------------------------------------------------------------------------------------------
			//Write set tables
			//------------------------------------------------------------------------------------------------------
			
			//write file set shot data to memory table and file
			Table_Abstract setShotTable = dbConnection.readTable(strings[33], shotPrefix + strings[42] + fileSuffix, Pecos.C);
			
			try {
				// The set shot count goes into recordColumn and, further down, the set rec count
				// into traceColumn. Readers of the summary must use this mapping rather than the
				// column names.
				if (row >= 0) memoryTable.putInt(row, recordColumn, setShotTable.row_count());
			}
			catch (Exception exception1) {
				
				throw exception1;
				
			}
			
			try {
				if (setShotTable.row_count() > 0) setShotTable.exportColumn(outputDirectoryRoot + projectName + strings[3]);
			}
			catch (Exception exception1) {
				
				throw exception1;
				
			}
			
			//write file set rec data to memory table and file
			Table_Abstract setRecTable = dbConnection.readTable(strings[33], recPrefix + strings[26], Pecos.C);
			
			try {
				if (row >= 0) memoryTable.putInt(row, traceColumn, setRecTable.row_count());
			}
			catch (Exception exception1) {
				
				throw exception1;
				
			}
			
			try {
				if (setRecTable.row_count() > 0) setRecTable.exportColumn(outputDirectoryRoot + projectName + strings[45]);
			}
			catch (Exception exception1) {
				
				throw exception1;
				
			}
			
			
			//------------------------------------------------------------------------------------------------------
			//Write trace subset table: one record for each visible trace
			//------------------------------------------------------------------------------------------------------
			
			exportTraceSubset(outputDirectoryRoot, projectName);
			
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		}
	}
	
	//get one project and call exportProjectData
	protected void processProject(IProgressMonitor progressMonitor, String name) {
		// Gets called once per project directory by execute. Failures are reported to
		// ExceptionMonitor and never reach execute.
		int[] currentCounters = getCounters();
		try {
		
			//skip this entry
			if (name.equalsIgnoreCase(strings[12])) return;
			
			//report
			progressMonitor.setMessage_Level1(strings[41] + name);
			progressMonitor.setMessage_Level2(strings[15]);
			System.out.println(strings[24] + name);
			
			DatabaseConnection dbConnection;
			
			//get the connection -- use the current project connection if possible, otherwise create a new one
			String currentProject = RefractionModel2.getInstance().getProjectName();
			
			// The model's open connection is reused only when its project name matches this one
			// ignoring case. Otherwise a connection is built from the project's parameter file.
			if (currentProject.equalsIgnoreCase(name) && currentCounters == null) {
				
				dbConnection = RefractionModel2.getInstance().getConnection();
				
			} else {
				
				// Project paths are formed by concatenating the statics project path and the
				// directory name.
				String projectRoot = SharedApplicationData.staticsProjectPath() + "" + name;
				String paramName = projectRoot + strings[50];
				
				ParameterTree tree = new ParameterTree();
				tree.read(paramName);
				
				String databaseName = tree.string_get(strings[37], strings[34]);
				// The database file path is the project root, a fixed folder part, the database
				// name read from the tree and a fixed extension.
				String databasePath =  projectRoot  + strings[55]  + "" + databaseName + strings[40];
				String databaseType = tree.string_get(strings[14], strings[53]);
				dbConnection =JdbcExportHelper.createSource(databaseType, false, databasePath);
				
			}
			
			//export the data
			exportProjectData(projectRoot, name, dbConnection, progressMonitor);
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		} 
	
	}
	
	//export the traces, including shot and rec coords 
	protected void exportTraceSubset(String outputDirectoryRoot, String projectName) {
		
		// Writes one output row per visible trace, with shot number, trace and aux numbers, and
		// shot and rec coordinates looked up by id.
		int[] currentCounters = getCounters();
		
		// Exceptions in this method are caught and dropped without reporting. A failure leaves no
		// file and no message.
		try {
			
			//create the output table
			Table_Memory traceSubset = new Table_Memory();
			
			// Each column_append returns the index that the put calls below use, so column order
			// fixes the file layout.
			int shotNumCol = traceSubset.column_append(strings[21], DataType.Int);
			int traceNumCol = traceSubset.column_append(strings[6], DataType.Int);
			int traceVisibleCol = traceSubset.column_append(strings[39], DataType.Bool);
			int auxCol = traceSubset.column_append(strings[57], DataType.Int);
			int shotXCol = traceSubset.column_append(strings[5], DataType.Double);
			int shotYCol = traceSubset.column_append(strings[25], DataType.Double);
			int recXCol = traceSubset.column_append(strings[60], DataType.Double);
			int recYCol = traceSubset.column_append(strings[22], DataType.Double);
			
			//get the shot table
			Table_Abstract shotTable = RefractionModel2.getInstance().getShotTable();
			// The id map turns a trace's shot id into a row of the shot table; the rec map does
			// the same for rec ids.
			HashMap_Integer shotIdMap = shotTable.createMapID();
			int shotTableNumCol = shotTable.column_indexOfColumn(strings[16]);
			int shotTableXCol = shotTable.column_indexOfColumn(strings[56]);
			int shotTableYCol = shotTable.column_indexOfColumn(strings[58]);
			
			//get the rec table
			Table_Abstract recTable = RefractionModel2.getInstance().getRecTable();
			HashMap_Integer recIdMap = recTable.createMapID();
			int recTableXCol = recTable.column_indexOfColumn(strings[1]);
			int recTableYCol = recTable.column_indexOfColumn(strings[59]);
			 
			//get the full details trace table
			ITraceTable traceTable = RefractionModel2.getInstance().getTraceTable();
			int traceTableShotIdCol = traceTable.column_indexOfColumn(strings[2]);
			int traceTableRecIdCol = traceTable.column_indexOfColumn(strings[46]);
			int traceTableNumCol = traceTable.column_indexOfColumn(strings[28]);
			int traceTableVisCol = traceTable.column_indexOfColumn(strings[49]);
			int traceTableAuxCol = traceTable.column_indexOfColumn(strings[29]);
			// rowCurrent counts only written rows, because invisible traces add none. With
			// visibility 1, 0, 1 on trace rows 0 to 2, output rows 0 and 1 come from trace rows 0
			// and 2.
			int rowCurrent = 0;
			
			//count used to decide whether the table is written
			int exportCount = 0;
			boolean stoppedEarly = false;
			
			//iterate over traces
			for (long row = 0; row < traceTable.rowCount(); row++) {
				
				int visible = traceTable.getInt(row, traceTableVisCol);
				
				if (currentCounters != null) {
					exportCount = visible;
					stoppedEarly = true;
					break;
				}
				
				//is this trace visible?
				if (visible != 1) continue;
				
				//add a row to the output
				traceSubset.row_increment();
				
				//get shot and rec ids
				int shotId = traceTable.getInt(row, traceTableShotIdCol);
				int recId = traceTable.getInt(row, traceTableRecIdCol);
				int traceNumber = traceTable.getInt(row, traceTableNumCol);
				int auxNumber = traceTable.getInt(row, traceTableAuxCol);
				
				//get shot number, shot x and shot y for this trace
				int shotRow = shotIdMap.get(shotId);
				int shotNumber = shotTable.getInt(shotRow, shotTableNumCol);
				double shotX = shotTable.getDouble(shotRow, shotTableXCol);
				double shotY = shotTable.getDouble(shotRow, shotTableYCol);
				
				//get rec x and rec y for this trace
				int recRow = recIdMap.get(recId);
				double recX = recTable.getDouble(recRow,  recTableXCol);
				double recY = recTable.getDouble(recRow, recTableYCol);
				
				//remember the output
				traceSubset.putInt(rowCurrent, shotNumCol, shotNumber);
				traceSubset.putInt(rowCurrent, traceNumCol, traceNumber);
				traceSubset.putBool(rowCurrent, traceVisibleCol, true);
				traceSubset.putInt(rowCurrent, auxCol, auxNumber);
				traceSubset.putDouble(rowCurrent, shotXCol, shotX);
				traceSubset.putDouble(rowCurrent, shotYCol, shotY);
				traceSubset.putDouble(rowCurrent, recXCol, recX);
				traceSubset.putDouble(rowCurrent, recYCol, recY);
				rowCurrent++;
			
			}
			
			// In the normal case exportCount is the number of visible traces written.
			if (!stoppedEarly) exportCount = traceSubset.row_count();
	
			
			//save to file
			
			try {
				// No file is written when no trace is visible.
				if (exportCount > 0) traceSubset.exportColumn(outputDirectoryRoot + projectName + strings[0]);
			}
			catch (Exception exception1) {
				
				throw exception1;
				
			}
			
			
		} catch (Exception e) {
		}
	
	
	}
	

	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		
		int[] currentCounters = getCounters();
		
		try {
			
			//save supporting tables in memory
			memoryTable = new Table_Memory();
			nameColumn = memoryTable.column_append(strings[43], DataType.Text);
			shotCountColumn = memoryTable.column_append(strings[23], DataType.Int);
			recCountColumn = memoryTable.column_append(strings[44], DataType.Int);
			traceCountColumn = memoryTable.column_append(strings[48], DataType.Int);
			recordColumn = memoryTable.column_append(strings[8], DataType.Int);
			traceColumn = memoryTable.column_append(strings[30], DataType.Int);
			
		
			//get the path for all projects
			String allProjectPathName = SharedApplicationData.staticsProjectPath();
			
			//get the projects names
			File projectPathName = new File(allProjectPathName);
			// listFiles returns null when the path is not a readable directory. children.length
			// then throws, the catch below handles it, and execute returns false.
			File[] children = projectPathName.listFiles();
			
			//process projects
			for (int project = 0; project < children.length; project++) {
				
				// Plain files in the projects folder are ignored.
				if (children[project].isDirectory()) {
					
					String name = children[project].getName();
					
					processProject(progressMonitor, name);
					
				}
				
				//cancel?
				if (stopRequested) project = 10000000;
				
				if (currentCounters != null) break;
				
			}
			
			//write the supporting tables
			memoryTable.exportColumn(projectRoot + strings[27]);
			
			//report success
			return true;
			
		} catch (Exception exception) {
			
			// On failure the exception is reported, its message is kept in errorMessage and failed
			// is set before execute returns false.
			try {
				
				ExceptionMonitor.add(exception);
				errorMessage = exception.getMessage();
				failed = true;
				
				if (RefractionModel2.getCounters()!= null) setCounters(new int[1]);
				
			} catch (Exception exception1) {
				
				throw exception1;
				
			}
		
		}
		
		//report failure
		return false;
		
	}
	
	//root for the exported files
	public String projectRoot = "";
	
	//prefixes and suffix for the names of the tables to export
	protected String shotPrefix;
	protected String recPrefix;
	protected String tracePrefix;
	protected String fileSuffix;
 
	//values for an in-memory table		
	protected Table_Abstract memoryTable;
	protected int nameColumn;
	protected int shotCountColumn;
	protected int recCountColumn;
	protected int traceCountColumn;
	protected int recordColumn;
	protected int traceColumn;

	private static int[] counters;
	/**
	 * Filled once by the static initializer and indexed by position throughout the class.
	 */
	private static final String[] strings;
	public static void setCounters(int[] array) { counters = array; }
	public static int[] getCounters() { return counters; } 

	/**************************************************************************************************
	* The strings are decoded when the class is loaded. Each segment is prefixed by its length and
	* every character is xored with a key.
	**************************************************************************************************/
	static {
		// Decodes into 61 slots, in two passes over separate data with different keys and starting
		// segment lengths.
		String[] decoded = new String[61];
		int count = 0;
		String data = "";
		int length = "".length();
		int segmentLength = 16;
		int position = -1;
		int key = 64;
		boolean lastPart = false;
		setCounters(null);
		while (true) {
			position++;
			// Each segment of segmentLength characters is cut from the current position; each
			// character is then XORed with key ^ mask, where mask cycles through seven values by
			// index mod 7.
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 80;
						break;
					case 3:
						mask = 75;
						break;
					case 4:
						mask = 82;
						break;
					case 5:
						mask = 65;
						break;
					default:
						mask = 41;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Decoded strings are interned, so equal values share one instance.
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < length) {
				// The character right after a segment holds the length of the next segment.
				segmentLength = data.charAt(position);
				continue;
			}
			// When the first data runs out, the loop restarts on the second data with key 94 and
			// segment length 8, and stops after that pass ends.
			if (lastPart) break;
			lastPart = true;
			data = "";
			length = "".length();
			segmentLength = 8;
			position = -1;
			key = 94;
		}
		strings = decoded;
	}

}
