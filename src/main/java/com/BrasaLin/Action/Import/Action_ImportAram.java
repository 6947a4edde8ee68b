/*
 * Reads an ARAM text file into in-memory tables and builds a new project directory from them. The
 * tables hold source and receiver allocations, pattern definitions, pattern uses, and shot and
 * receiver stations with interpolated coordinates. work first runs the parameter checks in a fixed
 * order, then prepares the tables, imports the file, saves every table to files and database
 * files, and builds the trace table. The trace table comes from expanding each pattern use against
 * its pattern definition. It bins each shot-receiver midpoint and writes the traces to a disk
 * table in batches. Failures are reported through the inherited Failed and FailureReason fields
 * instead of exceptions.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

//-------------------------------------------------------------------------------------------------------------------------------------------
/**
 * import an ARAM file
 */
public class Action_ImportAram extends Action_Base {

	protected String         m_parentPath               = "";
	protected String         m_projectName              = "";
	protected String         m_projectPath              = "";
	/**
	 * Set in prepareTables and used again by createTraceTable, which opens a wrapper on this
	 * directory after the disk table is finished.
	 */
	protected String         m_traceTablePath           = "";
	/**
	 * Stays null until checkFile reads the FileName parameter; importFile opens it.
	 */
	protected String         m_aramFile                 = null;
	protected String         m_units                    = "";
	protected String         m_dimension                = "";
	/**
	 * checkUnits sets its bin size; addEntryToTraceTable uses it to turn midpoint coordinates into
	 * inline and crossline numbers.
	 */
	protected Grid3D_Conversion m_grid3D                = new Grid3D_Conversion();
	protected Table_Abstract m_sxallocTable             = new Table_Memory();
	/**
	 * The column index fields for every table are filled by prepareTables from column_append and
	 * only hold valid values after it has run.
	 */
	protected int            m_sxallocIndex_SourceLine;
	protected int            m_sxallocIndex_SourceFlagFrom;
	protected int            m_sxallocIndex_SourceFlagTo;
	protected int            m_sxallocIndex_SourceFlagBy;
	protected int            m_sxallocIndex_Type;
	protected Table_Abstract m_rxallocTable             = new Table_Memory();
	protected int            m_rxallocIndex_ReceiverLine;
	protected int            m_rxallocIndex_ReceiverFlagFrom;
	protected int            m_rxallocIndex_ReceiverFlagTo;
	protected int            m_rxallocIndex_ReceiverFlagBy;
	protected int            m_rxallocIndex_Type;
	protected int            m_rxallocIndex_CableType;
	protected Table_Abstract m_patdefTable              = new Table_Memory();
	protected int            m_patdefIndex_PatDefNumber;
	protected int            m_patdefIndex_ReceiverLine;
	protected int            m_patdefIndex_ReceiverFlagFrom;
	protected int            m_patdefIndex_ReceiverFlagTo;
	protected int            m_patdefIndex_ReceiverFlagBy;
	protected Table_Abstract m_usepatTable              = new Table_Memory();
	protected int            m_usepatIndex_PatDefNumber;
	protected int            m_usepatIndex_SourceLine;
	protected int            m_usepatIndex_SourceFlagFrom;
	protected int            m_usepatIndex_SourceFlagTo;
	protected int            m_usepatIndex_SourceFlagBy;
	protected Table_Abstract m_shotTable                = new Table_Memory();
	protected HashMap_Integer m_shotHash                 = new HashMap_Integer();
	/**
	 * Maps a (line, point number) pair to a row index of the shot table; filled at the start of
	 * createTraceTable and read by addEntryToTraceTable.
	 */
	protected HashMap_Integers <Integer> m_shotLF        = new HashMap_Integers <Integer> ();
	protected int            m_shotIndex_ID;
	protected int            m_shotIndex_PointNumber;
	protected int            m_shotIndex_LineNumber;
	protected int            m_shotIndex_PointIndex;
	protected int            m_shotIndex_X;
	protected int            m_shotIndex_Y;
	protected int            m_shotIndex_Z;
	protected Table_Abstract m_receiverTable            = new Table_Memory();
	protected HashMap_Integer m_receiverHash             = new HashMap_Integer();
	/**
	 * Same lookup as m_shotLF, but for rows of the receiver table.
	 */
	protected HashMap_Integers <Integer> m_receiverLF    = new HashMap_Integers <Integer> ();
	protected int            m_receiverIndex_ID;
	protected int            m_receiverIndex_PointNumber;
	protected int            m_receiverIndex_LineNumber;
	protected int            m_receiverIndex_PointIndex;
	protected int            m_receiverIndex_X;
	protected int            m_receiverIndex_Y;
	protected int            m_receiverIndex_Z;
	protected Table_Abstract m_traceTable               = new Table_Memory();
	protected int            m_traceIndex_TraceID;
	protected int            m_traceIndex_ShotID;
	protected int            m_traceIndex_RecID;
	protected int            m_traceIndex_Inline;
	protected int            m_traceIndex_Crossline;
	protected int            m_traceIndex_Pick;
	/**
	 * Counts the traces actually written; pairs with no matching shot or receiver are not counted.
	 */
	protected int            m_traceCount               = 0;
	/**
	 * Pre-incremented before each trace, so starting at 999 makes the first trace ID 1000.
	 */
	protected int            m_traceID                  = 999;
	/**
	 * Created in prepareTables, receives batches of trace rows, and is set to null once
	 * createTraceTable finishes appending.
	 */
	protected TraceTable_Huge m_diskTable;

	//-------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * default constructor
	 */
	public Action_ImportAram() {

		Description = "Import Aram project file";
		MemoryRequired = 1024;

	} // constructor

	//-------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void justReadFromNode() {

		// Does nothing; each check method reads its own parameter from Hasher when work runs.
		return;

	} // justReadFromNode

	/**
	 * initialize all of the tables that will be used to store information from the ARAM input file
	 * @return a flag True=success, False=failure
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean prepareTables() {

		// Must run after checkParentPath, because the TraceTable subdirectory is created under
		// m_projectPath, which is empty until then.
		try {
			m_rxallocTable.setName("RxAlloc");
			m_rxallocIndex_ReceiverLine = m_rxallocTable.column_append("Line", DataType.Int);
			m_rxallocIndex_ReceiverFlagFrom = m_rxallocTable.column_append("FromFlag", DataType.Int);
			m_rxallocIndex_ReceiverFlagTo = m_rxallocTable.column_append("ToFlag", DataType.Int);
			m_rxallocIndex_ReceiverFlagBy = m_rxallocTable.column_append("ByFlag", DataType.Float);
			m_rxallocIndex_Type = m_rxallocTable.column_append("Type", DataType.Int);
			m_rxallocIndex_CableType = m_rxallocTable.column_append("CableType", DataType.Text);
			m_sxallocTable.setName("SxAlloc");
			m_sxallocIndex_SourceLine = m_sxallocTable.column_append("Line", DataType.Int);
			m_sxallocIndex_SourceFlagFrom = m_sxallocTable.column_append("FromFlag", DataType.Int);
			m_sxallocIndex_SourceFlagTo = m_sxallocTable.column_append("ToFlag", DataType.Int);
			m_sxallocIndex_SourceFlagBy = m_sxallocTable.column_append("ByFlag", DataType.Float);
			m_sxallocIndex_Type = m_sxallocTable.column_append("Type", DataType.Int);
			m_patdefTable.setName("PATDEF");
			m_patdefIndex_PatDefNumber = m_patdefTable.column_append("PATDEF", DataType.Int);
			m_patdefIndex_ReceiverLine = m_patdefTable.column_append("Line", DataType.Int);
			m_patdefIndex_ReceiverFlagFrom = m_patdefTable.column_append("FromFlag", DataType.Int);
			m_patdefIndex_ReceiverFlagTo = m_patdefTable.column_append("ToFlag", DataType.Int);
			m_patdefIndex_ReceiverFlagBy = m_patdefTable.column_append("ByFlag", DataType.Float);
			m_usepatTable.setName("USEPAT");
			m_usepatIndex_PatDefNumber = m_usepatTable.column_append("PATDEF", DataType.Int);
			m_usepatIndex_SourceLine = m_usepatTable.column_append("Line", DataType.Int);
			m_usepatIndex_SourceFlagFrom = m_usepatTable.column_append("FromFlag", DataType.Int);
			m_usepatIndex_SourceFlagTo = m_usepatTable.column_append("ToFlag", DataType.Int);
			m_usepatIndex_SourceFlagBy = m_usepatTable.column_append("ByFlag", DataType.Float);
			m_traceTable.setName("Trace");
			m_traceIndex_TraceID = m_traceTable.column_append("TraceID", DataType.Int);
			m_traceIndex_ShotID = m_traceTable.column_append("ShotID", DataType.Int);
			m_traceIndex_RecID = m_traceTable.column_append("ReceiverID", DataType.Int);
			m_traceIndex_Inline = m_traceTable.column_append("Inline", DataType.Int);
			m_traceIndex_Crossline = m_traceTable.column_append("Crossline", DataType.Int);
			m_traceIndex_Pick = m_traceTable.column_append("FBP_User", DataType.Float);
			// All trace columns are appended to m_traceTable before it is passed to the disk table
			// constructor.
			m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");
			m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", m_traceTable, 8);

			// The receiver and shot tables share the same seven-column layout, so the station
			// expansion code in importFile writes both the same way.
			m_receiverTable.setName("Receiver");
			m_receiverIndex_ID = m_receiverTable.column_append("ReceiverID", DataType.Int);
			m_receiverIndex_PointNumber = m_receiverTable.column_append("PointNumber", DataType.Int);
			m_receiverIndex_LineNumber = m_receiverTable.column_append("LineNumber", DataType.Int);
			m_receiverIndex_PointIndex = m_receiverTable.column_append("PointIndex", DataType.Int);
			m_receiverIndex_X = m_receiverTable.column_append("Easting", DataType.Double);
			m_receiverIndex_Y = m_receiverTable.column_append("Northing", DataType.Double);
			m_receiverIndex_Z = m_receiverTable.column_append("Elevation", DataType.Double);
			m_shotTable.setName("Shot");
			m_shotIndex_ID = m_shotTable.column_append("ShotID", DataType.Int);
			m_shotIndex_PointNumber = m_shotTable.column_append("PointNumber", DataType.Int);
			m_shotIndex_LineNumber = m_shotTable.column_append("LineNumber", DataType.Int);
			m_shotIndex_PointIndex = m_shotTable.column_append("PointIndex", DataType.Int);
			m_shotIndex_X = m_shotTable.column_append("Easting", DataType.Double);
			m_shotIndex_Y = m_shotTable.column_append("Northing", DataType.Double);
			m_shotIndex_Z = m_shotTable.column_append("Elevation", DataType.Double);
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // prepareTables

	/**
	 * check if the parent path for the ouput files was specified in the parameters and exists
	 * @return  a flag True means it was, False means it was not
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean checkParentPath() {

		try {
			// Relies on m_projectName already set by checkName, since the project path is built
			// from it.
			if(!Hasher.string_exists("ParentPath")) {
				FailureReason = "Parent path not specified";
				Failed = true;
				return(false);
			} // if
			m_parentPath = Hasher.string_get("ParentPath");
			if(!Tools_FileSystem.exists_path(m_parentPath)) {
				FailureReason = "Parent path not valid";
				Failed = true;
				return(false);
			} // if
			// For example, ParentPath "/data" and ProjectName "Alpha" give "/data/Alpha". An
			// existing directory there is rejected, so an import never writes into an existing
			// project.
			m_projectPath = m_parentPath + "/" + m_projectName;
			if(Tools_FileSystem.exists_path(m_projectPath)) {
				FailureReason = "Project path already exists";
				Failed = true;
				return(false);
			} // if
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // checkParentPath

	/**
	 * check if the dimensions "2D" or "3D" was specified in the parameters
	 * @return  a flag True means it was, False means it was not
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean checkDimension() {

		try {
			if(!Hasher.string_exists("Dimension")) {
				FailureReason = "Dimension not specified";
				Failed = true;
				return(false);
			} // if
			m_dimension = Hasher.string_get("Dimension");
			// A case-insensitive match keeps the given spelling, so "3d" stays "3d". Any other
			// value, such as "2d" or "x", becomes "2D".
			if(!m_dimension.equalsIgnoreCase("3D")) m_dimension = "2D";
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // checkDimension

	/**
	 * check if the units "Meters" or "Feet" was specified in the parameters
	 * @return  a flag True means it was, False means it was not
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean checkUnits() {

		try {
			if(!Hasher.string_exists("Units")) {
				FailureReason = "Units not specified";
				Failed = true;
				return(false);
			} // if
			m_units = Hasher.string_get("Units");
			// "feet" in any case is kept as given and every other value becomes "Meters". The grid
			// size for that unit is then used for both bin dimensions.
			if(!m_units.equalsIgnoreCase("Feet")) m_units = "Meters";
			double gridSize = Pecos.gridSize(m_units);
			m_grid3D.setBinSize(gridSize, gridSize);
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // checkUnits

	/**
	 * check if the ARAM input file was specified in the parameters and exists
	 * @return  a flag True means it was, False means it was not
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean checkFile() {

		try {
			if(!Hasher.string_exists("FileName")) {
				FailureReason = "ARAM file not specified";
				Failed = true;
				return(false);
			} // if
			m_aramFile = Hasher.string_get("FileName");
			// The parameter must name an existing file; a missing parameter and a missing file
			// fail with different reasons.
			if(!Tools_FileSystem.exists_file(m_aramFile)) {
				FailureReason = "No Aram specified";
				Failed = true;
				return(false);
			} // if
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // checkFile

	/**
	 * check if the project name was specified in the parameters and is longer than one character
	 * @return  a flag True means it was, False means it was not
	 */
	//-------------------------------------------------------------------------------------------------------------------------------------------
	protected boolean checkName() {

		try {
			if(!Hasher.string_exists("ProjectName")) {
				FailureReason = "ProjectName not specified";
				Failed = true;
				return(false);
			} // if
			m_projectName = Hasher.string_get("ProjectName");
			// Names of zero or one character fail, for example "A"; "AB" passes.
			if(m_projectName.length() > 1) return(true);
			FailureReason = "m_projectName name not valid";
			Failed = true;
			return(false);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // checkName

	//-------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean work(IProgressMonitor messageServer) {

		try {

			// The order matters: checkName must precede checkParentPath, which builds the project
			// path from the name. prepareTables needs that path. checkUnits sets the bin size used
			// when traces are binned.
			if(!checkUnits()) return(false);
			if(!checkDimension()) return(false);
			if(!checkFile()) return(false);
			if(!checkName()) return(false);
			if(!checkParentPath()) return(false);
			if(!prepareTables()) return(false);

			// importFile returns nothing and signals failure only through Failed, so the flag is
			// tested right after it.
			importFile(messageServer);
			if(Failed) return(false);
			// Creates Versions/Default under the project. Shot and receiver tables go there, while
			// allocation and pattern tables go to the project root.
			String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
			String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");

			m_usepatTable.saveToPath(m_projectPath);
			m_patdefTable.saveToPath(m_projectPath);
			m_sxallocTable.saveToPath(m_projectPath);
			m_rxallocTable.saveToPath(m_projectPath);
			m_shotTable.saveToPath(currentPath);
			m_receiverTable.saveToPath(currentPath);

			// Each table is first created in the database and then appended starting from row 0.
			String fileNameDB = m_projectPath + "/supplemental.db";
			IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
			db.createDatabaseTable(m_usepatTable);
			db.appendTable(m_usepatTable, 0);
			db.createDatabaseTable(m_patdefTable);
			db.appendTable(m_patdefTable, 0);
			db.createDatabaseTable(m_sxallocTable);
			db.appendTable(m_sxallocTable, 0);
			db.createDatabaseTable(m_rxallocTable);
			db.appendTable(m_rxallocTable, 0);
			fileNameDB = currentPath + "/geometry.db";
			db = Tools_JDBC.getConnection(false, fileNameDB);
			// The elapsed time printed to standard output covers only the writes of the shot and
			// receiver tables.
			long start = System.currentTimeMillis();
			db.createDatabaseTable(m_shotTable);
			db.appendTable(m_shotTable, 0);
			db.createDatabaseTable(m_receiverTable);
			db.appendTable(m_receiverTable, 0);
			long end = System.currentTimeMillis();
			System.out.println("stuff into disk database = " + Long.toString(end - start));

			// Needs the shot, receiver, pattern and pattern-use tables fully loaded. Errors inside
			// it are logged without setting Failed, so work still goes on to save the grid and
			// description.
			createTraceTable(messageServer);
			String gridFile = m_projectPath + "/GridDefinition3D.xml";
			m_grid3D.save(gridFile);
			// The description records the row counts and the trace count left by createTraceTable;
			// HasSeismic is always false for an ARAM import.
			ParameterTree p = new ParameterTree();
			Date date = new Date();
			String dateCreated = date.toString();
			p.string_put("Units", m_units);
			p.string_put("Dimension", m_dimension);
			p.bool_put("HasSeismic", false);
			p.bool_put("HasShots", true);
			p.bool_put("HasReceivers", true);
			p.int_put("ShotCount", m_shotTable.row_count());
			p.int_put("ReceiverCount", m_receiverTable.row_count());
			p.int_put("TraceCount", m_traceCount);
			p.string_put("Origin", "ARAM");
			p.string_put("DateCreated", dateCreated);
			String paramFileName = m_projectPath + "/ProjectDescription.xml";
			p.save(paramFileName);
			return(true);

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return(false);

		} // catch

	} // work

	/**
	 * Looks up the shot and receiver rows by line and flag and returns with nothing written if
	 * either pair is absent. Otherwise it appends one trace row, binned at the midpoint. For
	 * example, a shot at (100, 200) and a receiver at (300, 400) give the midpoint (200, 300),
	 * which m_grid3D converts to inline and crossline. Exceptions are logged and the trace is
	 * skipped.
	 */
	protected void addEntryToTraceTable(int srcLine, int srcFlag, int recLine, int recFlag) {

		try {
			if(!m_shotLF.containsKey(srcLine, srcFlag)) return;
			if(!m_receiverLF.containsKey(recLine, recFlag)) return;
			int shotRow = m_shotLF.get(srcLine, srcFlag);
			int recRow = m_receiverLF.get(recLine, recFlag);
			int shotID = m_shotTable.getInt(shotRow, m_shotIndex_ID);
			int recID = m_receiverTable.getInt(recRow, m_receiverIndex_ID);
			double sx = m_shotTable.getDouble(shotRow, m_shotIndex_X);
			double sy = m_shotTable.getDouble(shotRow, m_shotIndex_Y);
			double rx = m_receiverTable.getDouble(recRow, m_receiverIndex_X);
			double ry = m_receiverTable.getDouble(recRow, m_receiverIndex_Y);
			double midx = 0.5 * (sx + rx);
			double midy = 0.5 * (sy + ry);
			// The grid publishes its result through its Inline and Crossline fields, so they are
			// read right after this call.
			m_grid3D.setWorldLocation(midx, midy);
			int binX = m_grid3D.Inline;
			int binY = m_grid3D.Crossline;
			m_traceID++;
			m_traceCount++;
			int r = m_traceTable.row_increment();
			m_traceTable.putInt(r, m_traceIndex_TraceID, m_traceID);
			m_traceTable.putInt(r, m_traceIndex_ShotID, shotID);
			m_traceTable.putInt(r, m_traceIndex_RecID, recID);
			m_traceTable.putInt(r, m_traceIndex_Inline, binX);
			m_traceTable.putInt(r, m_traceIndex_Crossline, binY);
			// Every new trace gets a pick of -9999.0.
			m_traceTable.putFloat(r, m_traceIndex_Pick, -9999.0f);
			// Flushes once the buffer passes 5000 rows, so batches hold 5001 rows. Clearing the
			// rows afterwards keeps memory bounded while the row numbers restart.
			if(m_traceTable.row_count() > 5000) {
				m_diskTable.appendTable(m_traceTable);
				m_traceTable.row_clear(false);
			} // if

			return;

		} catch(Exception error) {

			ExceptionMonitor.add(error);

			return;

		} // catch

	} // addEntryToTraceTable

	/**
	 * Indexes shots and receivers by line and flag. Then, for each USEPAT row, it scans every
	 * PATDEF row with the same pattern number and crosses their flag ranges. For example, SP 10 1
	 * 3 1 with PAT 20 5 9 2 gives source flags 1, 2, 3 times receiver flags 5, 7, 9, so nine
	 * candidate traces. The last partial batch is flushed and the disk table is finished.
	 */
	protected void createTraceTable(IProgressMonitor messageServer) {

		try {
			messageServer.setMessage_Level1("Create trace table");
			// Resets the counters so that numbering restarts at 1000 whenever the trace table is
			// built.
			m_traceID = 999;
			m_traceCount = 0;
			for(int n = 0; n < m_shotTable.row_count(); n++) {
				int line = m_shotTable.getInt(n, m_shotIndex_LineNumber);
				int flag = m_shotTable.getInt(n, m_shotIndex_PointNumber);
				// The key is the (line, point number) pair and the value is the row index n, which
				// addEntryToTraceTable uses to read IDs and coordinates.
				m_shotLF.put(new Integer(n), line, flag);
			} // n
			for(int n = 0; n < m_receiverTable.row_count(); n++) {
				int line = m_receiverTable.getInt(n, m_receiverIndex_LineNumber);
				int flag = m_receiverTable.getInt(n, m_receiverIndex_PointNumber);
				m_receiverLF.put(new Integer(n), line, flag);
			} // n
			for(int usePatRow = 0; usePatRow < m_usepatTable.row_count(); usePatRow++) {
				// Progress is measured in USEPAT rows, not traces, so a row with a large pattern
				// advances it as much as a small one.
				double percent = 100.0 * usePatRow / m_usepatTable.row_count();
				messageServer.setPercentDone(percent);
				int patDef = m_usepatTable.getInt(usePatRow, m_usepatIndex_PatDefNumber);
				int srcLine = m_usepatTable.getInt(usePatRow, m_usepatIndex_SourceLine);
				int srcFlagFrom = m_usepatTable.getInt(usePatRow, m_usepatIndex_SourceFlagFrom);
				int srcFlagTo = m_usepatTable.getInt(usePatRow, m_usepatIndex_SourceFlagTo);
				float srcFlagBy = m_usepatTable.getFloat(usePatRow, m_usepatIndex_SourceFlagBy);
				// The step is rounded and kept at least 1 so that the flag loops always advance.
				// For example, 0.4 rounds to 0 and becomes 1, and 2.5 rounds to 3.
				int srcFlagStep = Math.round(srcFlagBy);
				srcFlagStep = Math.max(srcFlagStep, 1);
				for(int patDefRow = 0; patDefRow < m_patdefTable.row_count(); patDefRow++) {
					int patDefTest = m_patdefTable.getInt(patDefRow, m_patdefIndex_PatDefNumber);
					if(patDefTest == patDef) {
						int recLine = m_patdefTable.getInt(patDefRow, m_patdefIndex_ReceiverLine);
						int recFlagFrom = m_patdefTable.getInt(patDefRow, m_patdefIndex_ReceiverFlagFrom);
						int recFlagTo = m_patdefTable.getInt(patDefRow, m_patdefIndex_ReceiverFlagTo);
						float recFlagBy = m_patdefTable.getFloat(patDefRow, m_patdefIndex_ReceiverFlagBy);
						int recFlagStep = Math.round(recFlagBy);
						recFlagStep = Math.max(recFlagStep, 1);
						// Both ranges are inclusive and stepped from their start. If a To flag is
						// below its From flag, that loop does not run.
						for(int srcFlag = srcFlagFrom; srcFlag <= srcFlagTo; srcFlag += srcFlagStep) {
							for(int recFlag = recFlagFrom; recFlag <= recFlagTo; recFlag += recFlagStep) addEntryToTraceTable(srcLine, srcFlag, recLine, recFlag);
						} // for srcFlag
					} // if
				} // patDefRow
				// This is the running total over all USEPAT rows so far, not the count for this
				// row. For example, after 1500 traces m_traceID is 2499, which gives 1500.
				int num = 1 + m_traceID - 1000;
				String s = String.format("%d traces added to trace table", num);
				System.out.println(s);
				messageServer.setMessage_Level2(s);
			} // usePatRow
			// Writes the remaining rows that never reached the 5000-row flush threshold.
			if(m_traceTable.row_count() > 0) {
				m_diskTable.appendTable(m_traceTable);
				m_traceTable.row_clear(false);
			} // if
			// After appending is finished the reference is dropped. The wrapper constructed next
			// is not kept; only its work on the directory is needed.
			m_diskTable.finishedAppending(null);
			m_diskTable = null;
			messageServer.setMessage_Level1("Creating trace table indices");
			// create the diskTraceTable to finish the preparation of the tarce table on disk
			new TraceTable_Huge_Wrapper(m_traceTablePath);

			return;

		} catch(Exception error) {

			ExceptionMonitor.add(error);

			return;

		} // catch

	} // createTraceTable

	/**
	 * Tokenizes each line and dispatches on its first token, matched case-insensitively. Lines
	 * with too few tokens or an unknown keyword are ignored. Setting Halt stops the loop early
	 * with what has been read so far. A parse error throws, ends the import, and sets Failed with
	 * the exception message.
	 */
	protected void importFile(IProgressMonitor messageServer) {

		try {
			BufferedReader br = new BufferedReader(new FileReader(m_aramFile));
			String inputAsciiLine = br.readLine();
			// PAT rows take the most recent PATDEF number and SP rows the most recent USEPAT
			// number; rows before any header get -9999.
			int currentPatDef = -9999;
			int currentUsePat = -9999;
			// Shot and receiver IDs are separate sequences, both pre-incremented, so each starts
			// at 1000.
			int currentShotID = 999;
			int currentRecID = 999;
			while((inputAsciiLine != null) && !Halt) {
				ArrayList <String> tokens = Tools_Strings.tokenizer(inputAsciiLine);
				// SxAlloc needs six tokens: line, from, to, a fractional step and an integer type.
				if((tokens.size() >= 6) && tokens.get(0).equalsIgnoreCase("SxAlloc")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int type = Integer.parseInt(tokens.get(5));
					int row = m_sxallocTable.row_increment();
					m_sxallocTable.putInt(row, m_sxallocIndex_SourceLine, line);
					m_sxallocTable.putInt(row, m_sxallocIndex_SourceFlagFrom, from);
					m_sxallocTable.putInt(row, m_sxallocIndex_SourceFlagTo, to);
					m_sxallocTable.putFloat(row, m_sxallocIndex_SourceFlagBy, by);
					m_sxallocTable.putInt(row, m_sxallocIndex_Type, type);
				} // type line
				// RxAlloc needs seven tokens; the seventh is a cable type kept as text.
				if((tokens.size() >= 7) && tokens.get(0).equalsIgnoreCase("RxAlloc")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int type = Integer.parseInt(tokens.get(5));
					String cable = tokens.get(6);
					int row = m_rxallocTable.row_increment();
					m_rxallocTable.putInt(row, m_rxallocIndex_ReceiverLine, line);
					m_rxallocTable.putInt(row, m_rxallocIndex_ReceiverFlagFrom, from);
					m_rxallocTable.putInt(row, m_rxallocIndex_ReceiverFlagTo, to);
					m_rxallocTable.putFloat(row, m_rxallocIndex_ReceiverFlagBy, by);
					m_rxallocTable.putInt(row, m_rxallocIndex_Type, type);
					m_rxallocTable.putString(row, m_rxallocIndex_CableType, cable);
				} // type line
				// USEPAT only sets the current pattern number; the SP lines that follow store it
				// with their source ranges.
				if((tokens.size() >= 2) && tokens.get(0).equalsIgnoreCase("USEPAT")) {
					currentUsePat = Integer.parseInt(tokens.get(1));
				} // type line
				// An SP row stores the source line, its flag range and step under the current
				// USEPAT number for createTraceTable.
				if((tokens.size() >= 5) && tokens.get(0).equalsIgnoreCase("SP")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int row = m_usepatTable.row_increment();
					m_usepatTable.putInt(row, m_usepatIndex_PatDefNumber, currentUsePat);
					m_usepatTable.putInt(row, m_usepatIndex_SourceLine, line);
					m_usepatTable.putInt(row, m_usepatIndex_SourceFlagFrom, from);
					m_usepatTable.putInt(row, m_usepatIndex_SourceFlagTo, to);
					m_usepatTable.putFloat(row, m_usepatIndex_SourceFlagBy, by);
				} // type line
				// PATDEF only sets the current pattern number; the PAT lines that follow store it
				// with their receiver ranges.
				if((tokens.size() >= 2) && tokens.get(0).equalsIgnoreCase("PATDEF")) {
					currentPatDef = Integer.parseInt(tokens.get(1));
				} // type line
				// A PAT row stores a receiver line, flag range and step under the current PATDEF
				// number.
				if((tokens.size() >= 5) && tokens.get(0).equalsIgnoreCase("PAT")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int row = m_patdefTable.row_increment();
					m_patdefTable.putInt(row, m_patdefIndex_PatDefNumber, currentPatDef);
					m_patdefTable.putInt(row, m_patdefIndex_ReceiverLine, line);
					m_patdefTable.putInt(row, m_patdefIndex_ReceiverFlagFrom, from);
					m_patdefTable.putInt(row, m_patdefIndex_ReceiverFlagTo, to);
					m_patdefTable.putFloat(row, m_patdefIndex_ReceiverFlagBy, by);
				} // type line
				// Expands a receiver station range and interpolates X and Y linearly by flag. For
				// example, RXY 5 100 110 2.0 1000 2000 1100 2000 50 gives a step of 2, six
				// stations (flags 100, 102, ... 110), X rising by 10 per flag from 1000 to 1100, Y
				// 2000 and elevation 50.
				if((tokens.size() >= 10) && tokens.get(0).equalsIgnoreCase("RXY")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int step = Math.round(by);
					step = Math.max(step, 1);
					double fromx = Double.parseDouble(tokens.get(5));
					double fromy = Double.parseDouble(tokens.get(6));
					double tox = Double.parseDouble(tokens.get(7));
					double toy = Double.parseDouble(tokens.get(8));
					double elev = Double.parseDouble(tokens.get(9));
					double dx = 0.0;
					double dy = 0.0;
					// When To equals From the slope stays zero and the single station takes the
					// From coordinates.
					if(to > from) {
						dx = (tox - fromx) / (to - from);
						dy = (toy - fromy) / (to - from);
					} // if
					// Integer division truncates, so flags 100 to 109 with step 2 give five
					// stations ending at 108. When To is below From the count can be zero or
					// negative and the loop adds nothing.
					int num = 1 + (to - from) / step;
					for(int k = 0; k < num; k++) {
						currentRecID++;
						int flag = from + k * step;
						double x = fromx + dx * (flag - from);
						double y = fromy + dy * (flag - from);
						int row = m_receiverTable.row_increment();
						m_receiverTable.putInt(row, m_receiverIndex_ID, currentRecID);
						m_receiverTable.putInt(row, m_receiverIndex_PointNumber, flag);
						m_receiverTable.putInt(row, m_receiverIndex_LineNumber, line);
						// PointIndex is always 1 for stations read from the file.
						m_receiverTable.putInt(row, m_receiverIndex_PointIndex, 1);
						m_receiverTable.putDouble(row, m_receiverIndex_X, x);
						m_receiverTable.putDouble(row, m_receiverIndex_Y, y);
						m_receiverTable.putDouble(row, m_receiverIndex_Z, elev);
					} // k
				} // type line
				// Same expansion as RXY, but writes to the shot table and uses the shot ID
				// sequence.
				if((tokens.size() >= 10) && tokens.get(0).equalsIgnoreCase("SXY")) {
					int line = Integer.parseInt(tokens.get(1));
					int from = Integer.parseInt(tokens.get(2));
					int to = Integer.parseInt(tokens.get(3));
					float by = Float.parseFloat(tokens.get(4));
					int step = Math.round(by);
					step = Math.max(step, 1);
					double fromx = Double.parseDouble(tokens.get(5));
					double fromy = Double.parseDouble(tokens.get(6));
					double tox = Double.parseDouble(tokens.get(7));
					double toy = Double.parseDouble(tokens.get(8));
					double elev = Double.parseDouble(tokens.get(9));
					double dx = 0.0;
					double dy = 0.0;
					if(to > from) {
						dx = (tox - fromx) / (to - from);
						dy = (toy - fromy) / (to - from);
					} // if
					int num = 1 + (to - from) / step;
					for(int k = 0; k < num; k++) {
						currentShotID++;
						int flag = from + k * step;
						double x = fromx + dx * (flag - from);
						double y = fromy + dy * (flag - from);
						int row = m_shotTable.row_increment();
						m_shotTable.putInt(row, m_shotIndex_ID, currentShotID);
						m_shotTable.putInt(row, m_shotIndex_PointNumber, flag);
						m_shotTable.putInt(row, m_shotIndex_LineNumber, line);
						m_shotTable.putInt(row, m_shotIndex_PointIndex, 1);
						m_shotTable.putDouble(row, m_shotIndex_X, x);
						m_shotTable.putDouble(row, m_shotIndex_Y, y);
						m_shotTable.putDouble(row, m_shotIndex_Z, elev);
					} // k
				} // type line
				inputAsciiLine = br.readLine();
			} // while
			// Reached after the end of the file or after a halt.
			br.close();

			return;

		} catch(Exception error) {

			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;

			return;

		} // catch

	} // importFile

} // Action_ImportAram
