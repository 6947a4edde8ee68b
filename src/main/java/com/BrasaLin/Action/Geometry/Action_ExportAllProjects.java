/*
 * Exports geometry statistics for every project folder under the statics project path. work builds
 * a shared summary table, then calls the two-argument exportProject for each subdirectory. That
 * method opens the project's geometry database and hands it to the four-argument exportProject,
 * which recomputes DistanceMoved, runs count queries that fill one summary row per project, and
 * writes per-project text files. exportTraceKill adds a file of killed traces, and work finally
 * writes ExportPath/summary.txt.
 */
package com.BrasaLin.Action.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.io.File;

public class Action_ExportAllProjects extends Action_Base 
{
	/**
	 * Output directory for every file this action writes; it must be set before work runs, because
	 * each file path is built as ExportPath + "/" + name.
	 */
	public String ExportPath = "";
	

	public Action_ExportAllProjects()
	{
		super();
		Description = "Export info for all projects";
		MemoryRequired = 1024;
	}
	
	
	@Override
	protected void justReadFromNode() {
		// do nothing
	}

	
/**
 * Column list for the move queries; m_prefix2 and m_prefix3 serve the kill and polarity queries.
 */
protected String m_prefix1 = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  DISTANCEMOVED, EASTING, NORTHING, INITIALEASTING, INITIALNORTHING";
protected String m_prefix2 = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  EASTING, NORTHING, KILLED";
protected String m_prefix3 = "SELECT LINENUMBER, POINTNUMBER, POINTINDEX,  EASTING, NORTHING, POLARITY, KILLED";
/**
 * Selects points that are not killed and moved more than 20 and less than 50000, sorted by
 * ascending distance.
 */
protected String m_temp2 = " WHERE KILLED = false AND DISTANCEMOVED > 20 AND DISTANCEMOVED < 50000 ORDER BY DISTANCEMOVED";

/**
 * One row per project; the int fields below hold its column indices, which work assigns before any
 * export runs.
 */
protected Table_Abstract m_summaryTable;
protected int m_indexName;
protected int m_recMoveCount;
protected int m_recKillCount;
protected int m_recPolarityCount;
protected int m_shotMoveCount;
protected int m_shotKillCount;

/**
 * Fills one summary row and writes up to six files named <exportPath>/<projectName>_<kind>.txt.
 */
public void exportProject( String exportPath, String projectName, IDatabaseConnection geometryConn, IProgressMonitor messageServer) {
	try {
			// Full tables are loaded, capped at Pecos.MaxQueryRowCount rows, because they feed
			// both the DistanceMoved computation and the ID lookups in exportTraceKill.
			Table_Abstract receiverTable = geometryConn.extractTableDataUsingQuery( "Receiver", "SELECT * FROM Receiver", Pecos.MaxQueryRowCount );
			Table_Abstract shotTable =  geometryConn.extractTableDataUsingQuery( "Shot", "SELECT * FROM Shot", Pecos.MaxQueryRowCount );

			// -9999 marks "no summary row", so every row >= 0 check below skips the puts when this
			// is called before work has created m_summaryTable.
			int row = -9999;
			if (null != m_summaryTable) {
				row = m_summaryTable.row_increment();
				m_summaryTable.putString( row, m_indexName, projectName);
			}

			// For example, exportPath "/out" and project "P" give files such as
			// "/out/P_rec_moves.txt".
			String pr = exportPath + "/";

			if (null != messageServer)
				messageServer.setMessage_Level2("Compute distance moved");	
			Tools_RefractionStaticsProject.computeDistanceMoved( shotTable);
			// Writing DistanceMoved back to the database must come before the queries below, since
			// they filter and sort on DISTANCEMOVED as stored there.
			geometryConn.writeColumnContentsToDatabase(shotTable, "DistanceMoved" );

			Tools_RefractionStaticsProject.computeDistanceMoved( receiverTable);
			geometryConn.writeColumnContentsToDatabase( receiverTable, "DistanceMoved" );

			// receiver ////////////////////////////////////////////////////////////
			String sql = m_prefix1 + " FROM RECEIVER " + m_temp2; 
			Table_Abstract tbl = geometryConn.extractTableDataUsingQuery( "Receiver", sql, Pecos.MaxQueryRowCount );
			if (row >= 0)
				m_summaryTable.putInt( row, m_recMoveCount, tbl.row_count() );
			// A file is written only when rows exist, but the summary still records a count of 0,
			// so a missing file means none were found.
			if (tbl.row_count() > 0)
				tbl.exportColumn(pr + projectName + "_rec_moves.txt");

			sql = m_prefix2 + " FROM RECEIVER WHERE KILLED = true";
			tbl = geometryConn.extractTableDataUsingQuery( "Receiver", sql, Pecos.MaxQueryRowCount );
			if (row >= 0)
				m_summaryTable.putInt( row, m_recKillCount, tbl.row_count() );
			if (tbl.row_count() > 0)
				tbl.exportColumn(pr + projectName + "_rec_kills.txt");

			// Counts live receivers whose polarity is negative.
			sql = m_prefix3 + " FROM RECEIVER WHERE KILLED = false AND POLARITY < 0";
			tbl = geometryConn.extractTableDataUsingQuery( "Receiver", sql, Pecos.MaxQueryRowCount );
			if (row >= 0)
				m_summaryTable.putInt( row, m_recPolarityCount, tbl.row_count() );
			if (tbl.row_count() > 0)
				tbl.exportColumn(pr + projectName + "_rec_polarity.txt");

			// shot ////////////////////////////////////////////////////////////
			sql = m_prefix1 + " FROM SHOT " + m_temp2; 
			tbl = geometryConn.extractTableDataUsingQuery( "Shot", sql, Pecos.MaxQueryRowCount );
			if (row >= 0)
				m_summaryTable.putInt( row, m_shotMoveCount, tbl.row_count() );
			if (tbl.row_count() > 0)
				tbl.exportColumn(pr + projectName + "_shot_moves.txt");

			sql = m_prefix2 + " FROM SHOT WHERE KILLED = true";
			tbl = geometryConn.extractTableDataUsingQuery( "Shot", sql, Pecos.MaxQueryRowCount );
			if (row >= 0)
				m_summaryTable.putInt( row, m_shotKillCount, tbl.row_count() );
			if (tbl.row_count() > 0)
				tbl.exportColumn(pr + projectName + "_shot_kills.txt");

			// trace ///////////////////////////////////////////////////////////
			exportTraceKill( pr, projectName, shotTable, receiverTable);
	} catch (Exception error) {
		// Recording the error rather than rethrowing lets work continue with the next project; the
		// summary row keeps any counts already written.
		ExceptionMonitor.add(error);
	}

}	
	
protected void exportProject(IProgressMonitor messageServer, String projectName) {
    try {
	    // A folder with this name, in any letter case, is skipped and gets no summary row.
	    if (projectName.equalsIgnoreCase("mergefulltest"))
	        return;

	    messageServer.setMessage_Level1( "Working on project " + projectName);
        messageServer.setMessage_Level2( "Loading project");
        // Progress is also echoed to standard output.
        System.out.println("Working on project " + projectName);

        String currentName = RefractionStaticsProject.singleton().name();
        IDatabaseConnection geometryConn = null;
        // The open project reuses its live connection. Any other project opens geometry.db of the
        // version named in its ProjectDescription.xml, falling back to "Default". For example,
        // project P gives <statics path>/P/Versions/Default/geometry.db. Project folders are named
        // <name>.xtref, so the open project's folder is matched with that suffix too.
        if (currentName.equalsIgnoreCase( projectName) || (currentName + ".xtref").equalsIgnoreCase( projectName)) {
        	// The live connection is reused for the open project instead of opening geometry.db a
        	// second time.
        	geometryConn = RefractionStaticsProject.singleton().geometryDatabase();
        }
        else {
	    	String parentPath = SharedApplicationData.staticsProjectPath();		
	    	String projectPath = parentPath + "/" + projectName;
	    	String paramFileName = projectPath + "/ProjectDescription.xml";
			ParameterTree information = new ParameterTree();
			information.read( paramFileName );
			String version = information.string_get( "Version", "Default");
			String versionContainerPath = projectPath + "/Versions";
			String currentVersionPath = versionContainerPath + "/" + version;
			String fileNameDB = currentVersionPath + "/geometry.db";
			geometryConn = Tools_JDBC.getConnection( false, fileNameDB);			
        }
			
        exportProject( ExportPath, projectName, geometryConn, messageServer);
    }  catch (Exception error) {
		ExceptionMonitor.add(error);
	}
}

/**
 * Builds one output row for each trace whose Killed value equals 1, adding the shot FFID and the
 * shot and receiver coordinates found through the trace's ShotID and ReceiverID.
 */
protected void exportTraceKill( String pr, String projectName, Table_Abstract shotTable, Table_Abstract receiverTable) {
	try {
		Table_Memory table = new Table_Memory();
		int indexFFID = table.column_append("FFID", DataType.Int);
		int indexChan = table.column_append("Channel", DataType.Int);
		int indexKilled = table.column_append("Killed", DataType.Bool);
		int indexPolarity = table.column_append("Polarity", DataType.Int);
		int indexSX = table.column_append("ShotX", DataType.Double);
		int indexSY = table.column_append("ShotY", DataType.Double);
		int indexRX = table.column_append("ReceiverX", DataType.Double);
		int indexRY = table.column_append("ReceiverY", DataType.Double);

		// The map turns a trace's ShotID into a row of shotTable, and receiverMap does the same
		// for ReceiverID.
		HashMap_Integer shotMap = shotTable.createMapID();
		int indexShotFFID = shotTable.column_indexOfColumn( "FFID");
		int indexShotX = shotTable.column_indexOfColumn( "Easting");
		int indexShotY = shotTable.column_indexOfColumn( "Northing");

		HashMap_Integer receiverMap = receiverTable.createMapID();
		int indexReceiverX = receiverTable.column_indexOfColumn( "Easting");
		int indexReceiverY = receiverTable.column_indexOfColumn( "Northing");

		// The open project's trace table comes from the singleton, any other project's from its
		// own folder.
		String currentName = RefractionStaticsProject.singleton().name();
		ITraceTable traceTable = (currentName.equalsIgnoreCase( projectName) || (currentName + ".xtref").equalsIgnoreCase( projectName))
				? RefractionStaticsProject.singleton().getTraceTable()
				: new TraceTable_Huge( SharedApplicationData.staticsProjectPath() + "/" + projectName + "/TraceTable", "Trace");
		int indexTraceShot = traceTable.column_indexOfColumn( "ShotID");
		int indexTraceReceiver = traceTable.column_indexOfColumn( "ReceiverID");
		int indexTraceChan = traceTable.column_indexOfColumn( "Channel");
		int indexTraceKilled = traceTable.column_indexOfColumn( "Killed");
		// The output Polarity column is filled straight from the trace Flags column.
		int indexTracePolarity = traceTable.column_indexOfColumn( "Flags");

		int tracker = 0;
		// The index is a long because the trace table's rowCount is a long.
		for (long n = 0; n < traceTable.rowCount(); n++) {
			int killed = traceTable.getInt( n, indexTraceKilled);
			// Only the value 1 counts as killed; any other value leaves the trace out.
			if (killed == 1) {
				// tracker starts at 0 and rises only here, so it always indexes the row just
				// added; the first killed trace lands in row 0.
				table.row_increment();
				int shotID = traceTable.getInt( n, indexTraceShot);
				int receiverID = traceTable.getInt( n, indexTraceReceiver);
				int chan = traceTable.getInt( n, indexTraceChan);
				int polarity = traceTable.getInt( n, indexTracePolarity);
				
				int shotRow = shotMap.get(shotID);
				int ffid = shotTable.getInt(shotRow, indexShotFFID);
				double shotX = shotTable.getDouble(shotRow, indexShotX);
				double shotY = shotTable.getDouble(shotRow, indexShotY);
				
				int receiverRow = receiverMap.get(receiverID);
				double receiverX = receiverTable.getDouble(receiverRow, indexReceiverX);
				double receiverY = receiverTable.getDouble(receiverRow, indexReceiverY);
				
				table.putInt( tracker, indexFFID, ffid);
				table.putInt( tracker, indexChan, chan);
				table.putBool( tracker, indexKilled, true);
				table.putInt( tracker, indexPolarity, polarity);
				table.putDouble( tracker, indexSX, shotX);
				table.putDouble( tracker, indexSY, shotY);
				table.putDouble( tracker, indexRX, receiverX);
				table.putDouble( tracker, indexRY, receiverY);

				tracker++;
			}
		}
		
		// No file is written for a project without killed traces.
		if (table.row_count() > 0)
			table.exportColumn(pr + projectName + "_trace_kills.txt");
	} catch (Exception e) {
		
	}	
}
	
@Override
	public boolean work( IProgressMonitor messageServer )
	{
		try
		{
			// The summary is rebuilt on each call, so a second run does not carry rows from the
			// first.
			m_summaryTable = new Table_Memory();
			m_indexName = m_summaryTable.column_append("ProjectName", DataType.Text);
			m_recMoveCount = m_summaryTable.column_append("ReceiverMoveCount", DataType.Int);
			m_recKillCount = m_summaryTable.column_append("ReceiverKillCount", DataType.Int);
			m_recPolarityCount = m_summaryTable.column_append("ReceiverPolarityCount", DataType.Int);
			m_shotMoveCount = m_summaryTable.column_append("ShotMoveCount", DataType.Int);
			m_shotKillCount = m_summaryTable.column_append("ShotKillCount", DataType.Int);
			
		    	String parentPath = SharedApplicationData.staticsProjectPath();		
			
			File parentFile = new File(parentPath);
			// listFiles returns null when the path is not a readable directory; the following
			// .length access then throws, and the catch below marks the action failed.
			File[] files = parentFile.listFiles();
			for(int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					String name = files[i].getName();
					exportProject( messageServer, name);
				}
				// Setting Halt makes i overshoot the array, ending the loop after the current
				// project while keeping the rows gathered so far.
				if (Halt == true)
					i = 10000000;
			}
			
			// The summary is written even after a halt and holds one row per project that reached
			// exportProject's first step.
			String fileName = ExportPath + "/summary.txt";
			m_summaryTable.exportColumn(fileName);
		}
		catch (Exception error){
			ExceptionMonitor.add(error);
			// The exception message becomes the reported failure reason.
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
		return true;
	}

}
