/*
 * Builds a new project from pre-stack SEG-Y files. work reads its settings from Hasher in a fixed
 * order (units, dimension, dictionary, files, name, parent path); each check records FailureReason
 * and Failed when it stops the run. On the plain path, importFile reads trace headers in
 * 2000-trace chunks. mergeEnsemble stamps those headers, feeds the shot and receiver parsers, and
 * appends the traces to a disk trace table. work then writes the tables, a SQLite geometry
 * database, the grid and a project description. When CreateCompressed is set, work_compressed
 * instead passes filtered, RMS-processed ensembles to a lazily created ProjectCreator; m_numRead,
 * m_totalTraces and Halt are shared across files on both paths.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportPreStackSegy extends Action_Base
{

	/**
	 * One header limit; importFile_Compressed copies each entry into every Segy's own limit list,
	 * and Segy decides how Header, Type, Min and Max are applied.
	 */
	public class ImportLimit
	{
		public int Header = 1;

		public int Min = 1;

		public int Max = 1;

		public int Type = 1;
	};

	/**
	 * Read only by importFile_Compressed, so these limits affect only the compressed path.
	 */
	public ArrayList<ImportLimit> ImportLimitList = new ArrayList();

	/**
	 * Arguments arrive as header, type, min, max, which differs from the field order; entries are
	 * appended without validation or duplicate checks.
	 */
	public void addImportLimit(int header, int type, int min, int max)
	{
		ImportLimit lim = new ImportLimit();
		lim.Header = header;
		lim.Min = min;
		lim.Max = max;
		lim.Type = type;
		ImportLimitList.add(lim);
	}

	protected String m_parentPath = "";

	protected String m_projectName = "";

	protected String m_projectPath = "";

	protected String m_traceTablePath = "";

	/**
	 * Filled by checkFiles from the "FileList" parameter, including names that later fail
	 * isFileOK.
	 */
	protected ArrayList<String> m_segyFileList = null;

	/**
	 * Holds only files that passed isFileOK; every entry shares m_dict.
	 */
	protected ArrayList<Segy> m_segyList = new ArrayList<Segy>();

	protected String m_units = "";

	protected String m_dimension = "";

	/**
	 * Sum of trace counts of accepted files. It is the progress denominator, and checkFiles
	 * guarantees it is at least 1, so the percentage never divides by zero.
	 */
	protected long m_totalTraces = 0;

	/**
	 * Running count over all files, so progress keeps rising across files instead of restarting
	 * per file.
	 */
	protected long m_numRead = 0;

	/**
	 * Replaced by SeiDictionary in checkDict when that field is set; must be final before
	 * checkFiles attaches it to each Segy.
	 */
	protected Segy_Dictionary m_dict = new Segy_Dictionary();

	/**
	 * When non-null, used as the dictionary and the "DictionaryFile" parameter is not required.
	 */
	public Segy_Dictionary SeiDictionary = null;

	/**
	 * Bin size is set in checkUnits. It is used for inline and crossline computation and saved as
	 * GridDefinition3D.xml.
	 */
	protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

	protected Table_Abstract m_shotTable = new Table_Memory();

	protected TableParser m_shotParser;

	protected Table_Abstract m_receiverTable = new Table_Memory();

	protected TableParser m_receiverParser;

	protected Table_Abstract m_fileTable = new Table_Memory();

	/**
	 * Column positions returned by column_append in prepareTables; valid only after that call.
	 */
	protected int m_fileIndex_FileID;

	protected int m_fileIndex_Name;

	protected int m_fileIndex_Path;

	protected Table_Abstract m_segyTable = new Table_Memory();

	protected int m_segyIndex_Name;

	protected int m_segyIndex_Path;

	/**
	 * Created from the first merged ensemble so its layout follows that ensemble's dictionary.
	 */
	protected TraceTable_Huge m_diskTable;

	/**
	 * Sum of traces accepted by appendEnsemble; saved as TraceCount.
	 */
	protected long m_traceCount = 0;

	/**
	 * Starts at the opposite extremes so the first channel seen sets both bounds; with no Channel
	 * header these sentinel values are what gets saved.
	 */
	protected int m_channelMax = Integer.MIN_VALUE;

	protected int m_channelMin = Integer.MAX_VALUE;

	/**
	 * Incremented before each file in importFile, so the first file gets FileID 1000, the second
	 * 1001.
	 */
	protected int m_fileID = 999;

	protected long m_traceID = 999;

	/**
	 * Consulted only when DecimateInput is true: chooses receiver-fold decimation over plain
	 * decimate.
	 */
	public boolean DecimateInput_ReceiverFold = true;

	public boolean DecimateInput = false;

	public int Decimation = 2;

	public boolean CreateCompressed = false;

	public boolean Resample = false;

	public float MaxTime = (float) 2000.0;

	/**
	 * Compared with the input sample interval to decide low-pass filtering, and used to derive the
	 * filter cutoff.
	 */
	public float OutputSampleInterval = (float) 4.0;

	/**
	 * Decided once, when the ProjectCreator is built from the first non-empty ensemble.
	 */
	protected boolean RequireFilter = false;

	// Sensor #
	public boolean KillSensor = false;

	/**
	 * Inclusive range; traces outside it are removed by filterEnsemble_Sensor when KillSensor is
	 * set.
	 */
	public int MinSensor = 0;

	public int MaxSensor = 50000;

	// Offsets
	public boolean KillOffsets = false;

	/**
	 * Inclusive range of shot-to-receiver distance, in the units of the coordinate headers.
	 */
	public double MinOffset = 0.0;

	public double MaxOffset = 100000.0;

	// Options when recording marine data
	public boolean IsMarine = false;

	/**
	 * Passed to the receiver parser in prepareTables and to prepareReceiverMarineOptions on the
	 * compressed path.
	 */
	public float RecBinSize = 25;

	public int MarineDecimation = 0;

	// Marine - shotlineID
	public int MarineShotLineIncrement = 0;

	/**
	 * Line number given to the current file; it grows by MarineShotLineIncrement per file.
	 */
	public int MarineShotLineNumber = 0;

	// Sparse Output Option
	public boolean CreateSparse = false;

	/**
	 * Passed with SparseRadius to prepareSparseCmpOptions when CreateSparse is set.
	 */
	public float SparseSpacing = 5000;

	public float SparseRadius = 200;

	// Kill Noisy Traces Option
	public boolean KillNoisy = false;

	/**
	 * Passed with NoiseCutoff to killNoisyTraces when KillNoisy is set.
	 */
	public float NoiseWindow = 100;

	public float NoiseCutoff = 10;

	public Action_ImportPreStackSegy()
	{
		Description = "Import Pre-stack SEG-Y files";
		MemoryRequired = 1024;
	}

	@Override
	protected void justReadFromNode()
	{
	}

	/**
	 * Plain path only. It needs m_projectPath to already be the created .xtref folder, because the
	 * TraceTable subdirectory is made inside it. The receiver parser gets its marine options here,
	 * before any ensemble reaches it.
	 */
	protected boolean prepareTables()
	{
		try
		{
			m_fileTable.setName("FileList");
			m_fileIndex_FileID = m_fileTable.column_append("FileID", DataType.Int);
			m_fileIndex_Name = m_fileTable.column_append("Name", DataType.Text);
			m_fileIndex_Path = m_fileTable.column_append("Directory", DataType.Text);
			m_segyTable.setName("SegyList");
			m_segyIndex_Name = m_segyTable.column_append("Name", DataType.Text);
			m_segyIndex_Path = m_segyTable.column_append("Directory", DataType.Text);
			m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");
			m_receiverTable.setName("Receiver");
			m_receiverParser = new TableParser(m_receiverTable);
			m_receiverParser.IsMarine = IsMarine;
			m_receiverParser.RecBinSize = RecBinSize;
			m_shotTable.setName("Shot");
			m_shotParser = new TableParser(m_shotTable);
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Any value other than "3D", ignoring case, is stored as "2D"; "3d" keeps its own spelling,
	 * "2.5D" becomes "2D".
	 */
	protected boolean checkDimension()
	{
		try
		{
			if (Hasher.string_exists("Dimension") == false)
			{
				FailureReason = "Dimension not specified";
				Failed = true;
				return false;
			}
			m_dimension = Hasher.string_get("Dimension");
			if (m_dimension.equalsIgnoreCase("3D") == false)
			{
				m_dimension = "2D";
			}
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Anything other than "Feet" becomes "Meters"; the unit then sets a square bin size for
	 * m_grid3D.
	 */
	protected boolean checkUnits()
	{
		try
		{
			if (Hasher.string_exists("Units") == false)
			{
				FailureReason = "Units not specified";
				Failed = true;
				return false;
			}
			m_units = Hasher.string_get("Units");
			if (m_units.equalsIgnoreCase("Feet") == false)
			{
				m_units = "Meters";
			}
			double gridSize = Pecos.gridSize(m_units);
			m_grid3D.setBinSize(gridSize, gridSize);
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Files failing isFileOK are skipped silently; the check fails only when the accepted files
	 * hold no traces at all.
	 */
	protected boolean checkFiles()
	{
		try
		{
			if (Hasher.stringList_exists("FileList") == false)
			{
				FailureReason = "SEG-Y file list not specified";
				Failed = true;
				return false;
			}
			m_segyFileList = Hasher.stringList_get("FileList");
			for (String fileName : m_segyFileList)
			{
				Segy segy = new Segy();
				segy.setFileName(fileName);
				if (segy.isFileOK())
				{
					segy.setSegyDictionary(m_dict);
					m_segyList.add(segy);
					m_totalTraces += segy.traceCount();
				}
			}
			if (m_totalTraces < 1)
			{
				FailureReason = "No valid SEG-Y files specified";
				Failed = true;
				return false;
			}
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Uses m_projectName, so checkName must run first. It fails if either the bare project folder
	 * or the .xtref folder already exists under the parent path.
	 */
	protected boolean checkParentPath()
	{
		try
		{
			if (Hasher.string_exists("ParentPath") == false)
			{
				FailureReason = "Parent path not specified";
				Failed = true;
				return false;
			}
			m_parentPath = Hasher.string_get("ParentPath");
			if (Tools_FileSystem.exists_path(m_parentPath) == false)
			{
				FailureReason = "Parent path not valid";
				Failed = true;
				return false;
			}
			String projectPath = m_parentPath + "/" + m_projectName;
			m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
			if (Tools_FileSystem.exists_path(projectPath) == true)
			{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;
			}
			if (Tools_FileSystem.exists_path(m_projectPath) == true)
			{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;
			}
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * work calls this before checkFiles, so every Segy receives the final dictionary; a dictionary
	 * supplied through SeiDictionary skips the file-name checks but must still be pre-stack.
	 */
	protected boolean checkDict()
	{
		try
		{
			String dictName;
			if (SeiDictionary != null)
			{
				m_dict = SeiDictionary;
			}
			else
			{
				if (Hasher.string_exists("DictionaryFile") == false)
				{
					FailureReason = "Dictionary file name not specified";
					Failed = true;
					return false;
				}
				dictName = Hasher.string_get("DictionaryFile");
				m_dict.setOpenFileName(dictName);
				if (m_dict.isFileNameValid() == false)
				{
					FailureReason = "Dictionary name not valid";
					Failed = true;
					return false;
				}
			}
			if (m_dict.isValidPreStack() == true)
			{
				return true;
			}
			FailureReason = "Not a valid pre-stack dictionary";
			Failed = true;
			return false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Requires more than one character, so a one-letter name is rejected.
	 */
	protected boolean checkName()
	{
		try
		{
			if (Hasher.string_exists("ProjectName") == false)
			{
				FailureReason = "ProjectName not specified";
				Failed = true;
				return false;
			}
			m_projectName = Hasher.string_get("ProjectName");
			if (m_projectName.length() > 1)
				return true;
			FailureReason = "m_projectName name not valid";
			Failed = true;
			return false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * Created lazily in importFile_Compressed from the first non-empty ensemble; later files reuse
	 * it.
	 */
	protected ProjectCreator m_pc = null;

	/**
	 * Compressed path. prepareTables is not run here, so the segy table columns are added here.
	 * The logger is created in the parent of the parent path, and the segy table is saved to the
	 * .xtref path computed in checkParentPath.
	 */
	public boolean work_compressed(IProgressMonitor messageServer)
	{
		try
		{
			m_segyTable.setName("SegyList");
			m_segyIndex_Name = m_segyTable.column_append("Name", DataType.Text);
			m_segyIndex_Path = m_segyTable.column_append("Directory", DataType.Text);
			String canon_home = Tools_FileSystem.parentPath(m_parentPath);
			Logger logger = Pecos.create_logger(canon_home, "segy_import");

			for (Segy segy : m_segyList)
			{
				if (!Halt)
				{
					logger.info("Begin importing " + segy.fileName());
					importFile_Compressed(segy, messageServer, logger);
				}
			}

			System.out.println("work_compressed, after importFile_Compressed");

			logger.info("Finished importing segy files, save segy table");
			m_segyTable.saveToPath(m_projectPath);
			logger.info("Finished importing segy files, saved segy table");
			System.out.println("work_compressed, after m_segyTable.saveToPath");

			m_pc.done();

			logger.info("Finished importing segy files, called m_pc.done()");
			System.out.println("work_compressed, after m_pc.done();");

			// Written once, after all files, because importFile_Compressed appends one entry per
			// file.
			if (IsMarine == true && MarineShotLineIncrement > 0)
				saveMarineFileList();

			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public boolean work(IProgressMonitor messageServer)
	{
		try
		{
			// The driver is set application-wide before any check runs.
			String driverName = "SQLITE";
			SharedApplicationData.singleton().setDatabaseDriver(driverName);
			if (checkUnits() == false)
				return false;
			if (checkDimension() == false)
				return false;
			if (checkDict() == false)
				return false;
			if (checkFiles() == false)
				return false;
			if (checkName() == false)
				return false;
			if (checkParentPath() == false)
				return false;

			// Returns before the project folder is created and before prepareTables, which the
			// compressed path does not use.
			if (CreateCompressed)
				return work_compressed(messageServer);

			String projectFolder = m_projectName + ".xtref";
			m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, projectFolder);

			if (prepareTables() == false)
				return false;

			for (Segy segy : m_segyList)
			{
				if (Halt == false)
				{
					importFile(segy, messageServer);
				}
			}
			// Appending is closed before the folder can be deleted or indexed.
			if (m_diskTable != null)
				m_diskTable.finishedAppending(null);
			// A halt from any file removes the whole project folder; an earlier failure reason is
			// kept rather than overwritten.
			if (Halt == true)
			{
				// undo everything
				Tools_FileSystem.deletePathIfExists(m_projectPath);
				if (Failed == false)
					FailureReason = "Import halted";
				Failed = true;
				return false;
			}
			m_diskTable = null;
			messageServer.setMessage_Level1("Creating trace table indices");
			// Constructed over the trace table path; the status message shown just before it says
			// this step creates the trace table indices.
			new TraceTable_Huge_Wrapper(m_traceTablePath);
			messageServer.setMessage_Level1("Save tables");
			String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
			String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");

			m_fileTable.saveToPath(m_projectPath);
			m_segyTable.saveToPath(m_projectPath);

			// Put receiver, etc, into database
			String fileNameDB = currentPath + "/geometry.db";
			// The geometry database sits under Versions/Default; shot, receiver and file tables
			// are created and then filled from row 0.
			IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
			long start = System.currentTimeMillis();
			db.createDatabaseTable(m_shotTable);
			db.appendTable(m_shotTable, 0);
			db.createDatabaseTable(m_receiverTable);
			db.appendTable(m_receiverTable, 0);
			db.createDatabaseTable(m_fileTable);
			db.appendTable(m_fileTable, 0);
			long end = System.currentTimeMillis();
			System.out.println("stuff into disk database = " + Long.toString(end - start));

			// Create Killed, InitialElevation, InitialEasting, InitialNorthing
			// columns
			db.addColumn("Shot", "Killed", DataType.Bool);
			// Columns are added after the rows exist, so each UPDATE sets every row: Killed to
			// false, and the Initial columns to copies of the current coordinates.
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
			db.addColumn("Receiver", "Killed", DataType.Bool);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));

			db.addColumn("Shot", "InitialElevation", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
			db.addColumn("Shot", "InitialEasting", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
			db.addColumn("Shot", "InitialNorthing", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));

			db.addColumn("Receiver", "InitialElevation", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
			db.addColumn("Receiver", "InitialEasting", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
			db.addColumn("Receiver", "InitialNorthing", DataType.Double);
			db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));

			// The dictionary is given a file name inside the project; that path is also recorded
			// in the description.
			String dictFileName = m_projectPath + "/ImportMap." + Segy_Dictionary.FileSuffix;
			m_dict.setFileName(dictFileName);
			String gridFile = m_projectPath + "/GridDefinition3D.xml";
			m_grid3D.save(gridFile);

			// Save parameter tree with basic project information
			ParameterTree p = new ParameterTree();
			Date date = new Date();
			String dateCreated = date.toString();

			p.string_put("DriverName", driverName);
			p.string_put("Units", m_units);
			p.string_put("Dimension", m_dimension);
			p.bool_put("HasSeismic", true);
			p.bool_put("HasShots", true);
			p.bool_put("HasReceivers", true);
			p.int_put("ShotCount", m_shotTable.row_count());
			p.int_put("ReceiverCount", m_receiverTable.row_count());
			p.long_put("TraceCount", m_traceCount);
			p.string_put("Origin", "SEGY");
			p.string_put("DictionaryFile", dictFileName);
			p.string_put("DateCreated", dateCreated);
			p.string_put("DateLastOpened", dateCreated);
			p.string_put("DateCreated", dateCreated);
			p.string_put("VersionCreated", ChangeLog_Qualavo.singleton().currentVersion());
			p.int_put("ChannelMax", m_channelMax);
			p.int_put("ChannelMin", m_channelMin);
			String paramFileName = m_projectPath + "/ProjectDescription.xml";
			p.save(paramFileName);

			String shotConFile = m_projectPath + "/ShotConflicts.xml";
			m_shotParser.saveConflicts(shotConFile);
			String recConFile = m_projectPath + "/ReceiverConflicts.xml";
			m_receiverParser.saveConflicts(recConFile);
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
	}

	/**
	 * No-op when the dictionary has no Trace/Channel entry; otherwise it widens the running min
	 * and max over every trace.
	 */
	protected void updateChannelRange(Ensemble ensemble)
	{
		try
		{
			if (ensemble.dictionary().containsEntry("Trace", "Channel") == false)
				return;
			int index = ensemble.dictionary().getEntryIndex("Trace", "Channel");
			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				int chan = ensemble.trace(n).header().getInt(index);
				m_channelMax = Math.max(m_channelMax, chan);
				m_channelMin = Math.min(m_channelMin, chan);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void testUL(Ensemble ensemble, int startIndexInFile)
	{
		try
		{
			if (ensemble.dictionary().containsEntry("Shot", "FFID") == false)
				return;
			int indexFFID = ensemble.dictionary().getEntryIndex("Shot", "FFID");
			int indexFileID = ensemble.dictionary().getEntryIndex("Trace", "FileID");
			int indexIndexInFile = ensemble.dictionary().getEntryIndex("Trace", "IndexInFile");
			for (int n = 0; n < ensemble.traceCount(); n++)
			{
				int ffid = ensemble.trace(n).header().getInt(indexFFID);
				int fileID = ensemble.trace(n).header().getInt(indexFileID);
				long fileIndex = ensemble.trace(n).header().getInt(indexIndexInFile);
				if (ffid == 2)
				{
					String s = String.format("FFID = %d, FileID = %d,  IndexInFile = %d", ffid, fileID, fileIndex);
					System.out.println(s);
				}
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Header stamping runs before the parsers, so they see FileID, Flags and Killed. IndexInFile
	 * is given the chunk's first index in the file and a step of 1L. The FBP headers are filled
	 * with -9999.0. Any exception sets Halt, which stops the chunk loop in importFile and the file
	 * loop in work.
	 */
	protected void mergeEnsemble(long startIndexInFile, Ensemble ensemble)
	{
		try
		{
			updateChannelRange(ensemble);
			// set flags header to 0
			Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Flags", 0, 0, 0);
			// set file ID
			Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_fileID, 0);
			// set IndexInFile
			Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1L);
			Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Killed", 0, 0, 0);
			m_shotParser.handleEnsemble(ensemble);
			m_receiverParser.handleEnsemble(ensemble);
			// Prepare ensemble to match table
			if (m_dict.hasEntry("Trace", "FBP_User") == false)
				Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_User", -9999.0F);
			if (ensemble.dictionary().containsEntry("Trace", "FBP_User") == false)
				Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_User", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back1", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back2", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back3", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_PickPredDT", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_PickPredVNS", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_AMP", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_PickT", -9999.0F);
			Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_TAP", -9999.0F);
			Tools_Ensemble.computeInlineCrossline(ensemble, m_grid3D);
			if (m_diskTable == null)
				m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", ensemble, 6);
			int numAdded = m_diskTable.appendEnsemble(ensemble);
			m_traceCount += numAdded;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			Halt = true;
		}
	}

	public boolean TestUL = false;

	/**
	 * Reads only headers: each chunk's bytes go through fillTraceHeader, and trace samples are not
	 * copied into the ensemble. The file and segy tables gain one row per file before reading
	 * starts.
	 */
	protected void importFile(Segy segy, IProgressMonitor messageServer)
	{
		try
		{
			if (Halt == true)
				return;
			// Add segy info to fileList
			String tempFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			File file = new File(tempFileName);
			m_fileID++;
			int fileRow = m_fileTable.row_increment();
			m_fileTable.putInt(fileRow, m_fileIndex_FileID, m_fileID);
			m_fileTable.putString(fileRow, m_fileIndex_Name, file.getName());
			m_fileTable.putString(fileRow, m_fileIndex_Path, file.getParent());
			int segyRow = m_segyTable.row_increment();
			m_segyTable.putString(segyRow, m_segyIndex_Name, file.getName());
			m_segyTable.putString(segyRow, m_segyIndex_Path, file.getParent());

			Ensemble ensemble = new Ensemble();
			m_dict.prepareSeismicHeaderDictionary(ensemble.dictionary());
			// provide info on file the trace came from
			ensemble.dictionary().addEntry("Trace", "FileID", DataType.Int);
			// NB: Do we need to account for sample interval and sample count
			// varying from file to file
			int tracesPerChunk = 2000;
			int bytesPerTrace = segy.bytesPerTrace();
			// The buffer is sized for a full chunk; a shorter last chunk reads fewer bytes into
			// it.
			int bytesPerChunk = bytesPerTrace * tracesPerChunk;
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, bytesPerChunk);
			buff.order(segy.binaryHeader().FileByteOrder);
			RandomAccessFile reader = new RandomAccessFile(segy.fileName(), "r");
			for (long startIndex = 0; startIndex < segy.traceCount() && Halt == false; startIndex += tracesPerChunk)
			{
				long lastIndex = startIndex + tracesPerChunk - 1;
				// Trims the last chunk. With 4500 traces the third chunk starts at 4000, ends at
				// 4499 and holds 500 traces.
				lastIndex = Math.min(lastIndex, segy.traceCount() - 1);
				long numLong = lastIndex - startIndex + 1;
				if (numLong > Integer.MAX_VALUE)
				{
					throw new Exception("importFile(): trace import: chunk size too large!");
				}
				int num = (int) (numLong);
				ensemble.clearTraces(false);
				if (num >= 1)
				{
					// trace data starts after the 3600-byte file header
					long offset = 3600 + startIndex * bytesPerTrace;
					reader.seek(offset);
					int numBytes = num * segy.bytesPerTrace();
					reader.read(buff.array(), 0, numBytes);
					for (int n = 0; n < num; n++)
					{
						EnsembleTrace trace = ensemble.addTrace();
						int buffOffset = n * segy.bytesPerTrace();
						m_dict.fillTraceHeader(buff, buffOffset, trace.header());
					}
					mergeEnsemble(startIndex, ensemble);

				}
				// Counted after mergeEnsemble, so traces added in this chunk are included in the
				// percentage.
				m_numRead += ensemble.traceCount();
				String s = String.format("%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(),
						m_receiverTable.row_count());
				messageServer.setMessage_Level1(s);
				s = String.format("Number of geometry conflicts: %d shot, %d receiver", m_shotParser.totalConflicts(), m_receiverParser.totalConflicts());
				messageServer.setMessage_Level2(s);
				messageServer.setPercentDone(100.0 * m_numRead / m_totalTraces);
			}
			reader.close();

			System.out.println(String.format("%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count()));

			System.gc();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			FailureReason = error.getMessage();
			Failed = true;
			Halt = true;
		}
	}

	/**
	 * Walks backwards so removeTrace does not shift traces not yet visited. Shot (0,0) and
	 * receiver (300,400) give an offset of 500, kept when 500 lies within MinOffset..MaxOffset.
	 * Missing coordinate headers leave the ensemble unchanged.
	 */
	public void filterEnsemble_Offset(Ensemble ensemble)
	{
		try
		{
			boolean okay = ensemble.dictionary().containsEntry("Shot", "Easting") && ensemble.dictionary().containsEntry("Shot", "Northing")
					&& ensemble.dictionary().containsEntry("Receiver", "Easting") && ensemble.dictionary().containsEntry("Receiver", "Northing");
			if (okay == false)
				return;
			int indexSX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
			int indexSY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
			int indexRX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
			int indexRY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
			for (int n = ensemble.traceCount() - 1; n >= 0; n--)
			{
				EnsembleTrace trace = ensemble.trace(n);
				double sx = trace.header().getDouble(indexSX);
				double sy = trace.header().getDouble(indexSY);
				double rx = trace.header().getDouble(indexRX);
				double ry = trace.header().getDouble(indexRY);
				double dx = rx - sx;
				double dy = ry - sy;
				double off = Math.sqrt(1.0e-30 + dx * dx + dy * dy);
				boolean ok = off >= MinOffset && off <= MaxOffset;
				if (ok == false)
					ensemble.removeTrace(n);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Same backward removal as the offset filter; an ensemble without a Receiver/Sensor header is
	 * left unchanged.
	 */
	public void filterEnsemble_Sensor(Ensemble ensemble)
	{
		try
		{
			boolean okay = ensemble.dictionary().containsEntry("Receiver", "Sensor");
			if (okay == false)
				return;
			int index = ensemble.dictionary().getEntryIndex("Receiver", "Sensor");
			for (int n = ensemble.traceCount() - 1; n >= 0; n--)
			{
				EnsembleTrace trace = ensemble.trace(n);
				int sensor = trace.header().getInt(index);
				boolean ok = sensor >= MinSensor && sensor <= MaxSensor;
				if (ok == false)
					ensemble.removeTrace(n);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Its parameters are set once, when the ProjectCreator is built, and it runs only when
	 * RequireFilter is true.
	 */
	protected EnsembleWorker_ButterworthLowPass m_filterLP = new EnsembleWorker_ButterworthLowPass();

	/**
	 * Pairs a file with the shot line number assigned to it on the compressed marine path.
	 */
	protected class MarineFileInfo
	{
		public int ShotLineNumber = 0;

		public String FileName = "";

		public MarineFileInfo(int shotLine, String fileName)
		{
			ShotLineNumber = shotLine;
			FileName = fileName;
		}
	};

	protected void addMarineFileInfo(int shotLine, String fileName)
	{
		MarineFileList.add(new MarineFileInfo(shotLine, fileName));
	}

	protected ArrayList<MarineFileInfo> MarineFileList = new ArrayList<MarineFileInfo>();

	/**
	 * Writes one line per file: the line number, four spaces, then the file name; an empty list
	 * writes no file.
	 */
	protected void saveMarineFileList()
	{
		try
		{
			if (MarineFileList.size() < 1)
				return;
			String fileName = m_projectPath + "/MarineShotFile.txt";
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			for (MarineFileInfo m : MarineFileList)
			{
				String s = String.format("%d    %s", m.ShotLineNumber, m.FileName);
				writer.write(s);
				writer.newLine();
			}
			writer.close();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Its output(0) replaces the working ensemble after every chunk, so all later steps act on the
	 * RMS worker's result.
	 */
	protected EnsembleWorker_RMS m_rms = new EnsembleWorker_RMS();

	/**
	 * Each Segy's limit list is reset and refilled from ImportLimitList. Exceptions are only
	 * logged here, so work_compressed moves on to the next file without setting Failed or Halt.
	 */
	protected void importFile_Compressed(Segy segy, IProgressMonitor messageServer, Logger logger)
	{
		try
		{
			if (Halt == true)
				return;
			// Add segy info to fileList
			String tempFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
			File file = new File(tempFileName);
			int segyRow = m_segyTable.row_increment();
			m_segyTable.putString(segyRow, m_segyIndex_Name, file.getName());
			m_segyTable.putString(segyRow, m_segyIndex_Path, file.getParent());

			segy.setSegyDictionary(m_dict);
			segy.ImportLimitList.clear();
			for (ImportLimit lim : ImportLimitList)
			{
				segy.addImportLimit(lim.Header, lim.Type, lim.Min, lim.Max);
			}

			Ensemble ensemble = new Ensemble();
			long startIndex = 0L;
			int tracesPerChunk = 50000;
			// A full 50000-entry index array is requested even for the last chunk; numValidIndices
			// counts only indices below traceCount. With 120000 traces the third chunk starts at
			// 100000 and counts 20000.
			long[] indices = new long[tracesPerChunk];
			long total_traces = 0;

			// Marine parameters
			if (m_pc != null && IsMarine == true && MarineShotLineIncrement > 0)
			{
				addMarineFileInfo(MarineShotLineNumber, segy.fileName());
				m_pc.shotParser().DefaultLineNumber = MarineShotLineNumber;
				MarineShotLineNumber += MarineShotLineIncrement;
			}
			int chunk = 0;
			for (; startIndex < segy.traceCount() && Halt == false; startIndex += tracesPerChunk)
			{
				chunk++;
				if(chunk % 10 == 0)
				{
					System.gc();
					System.gc();
					System.gc();
					System.gc();
				}
				long numValidIndices = 0;
				for (int i = 0; i < indices.length; i++)
				{
					indices[i] = i + startIndex;
					if (indices[i] < segy.traceCount())
						numValidIndices++;
				}
				ensemble.clearTraces(false);
				segy.populateEnsemble(ensemble, indices, indices.length, true, true);
				m_rms.performWork(ensemble);
				ensemble = m_rms.output(0);

				if (ensemble.traceCount() >= 1)
				{

					ensemble.traceCount();
					// Set current info in project creator
					if (m_pc == null)
					{
						int inputSampleCount = ensemble.trace(0).data().length();
						float inputSampleRate = ensemble.trace(0).data().getSampleInterval();
						double diff = Math.abs(inputSampleRate - OutputSampleInterval);
						// Filtering is required when input and output intervals differ by more
						// than about 0.1.
						RequireFilter = diff > 0.10000000149011612E+00;

						// Cutoff is 60% of Nyquist, clamped to 25..80: 4 ms gives 125 and 75, 2 ms
						// gives 250 and 80, 16 ms gives 31.25 and 25.
						double nyquist = 500.0 / OutputSampleInterval;
						double cutoff = 0.6 * nyquist;
						cutoff = Math.max(cutoff, 25);
						cutoff = Math.min(cutoff, 80);
						m_filterLP.parameterTree().int_put("Length", 41);
						m_filterLP.parameterTree().int_put("PoleCount", 4);
						m_filterLP.parameterTree().double_put("Frequency", cutoff);
						
						String canonHome = SharedApplicationData.singleton().homeDirectory();
						m_pc = new ProjectCreator(logger, canonHome, m_projectName, "SEGY", true, MaxTime, inputSampleCount,
								inputSampleRate, ensemble.dictionary(), m_units.equalsIgnoreCase("Meters"),
								m_dimension.equalsIgnoreCase("3D"), Resample, OutputSampleInterval);

						
						logger.info("Created ProjectCreator");
						
						if (IsMarine == true)
						{
							m_pc.prepareReceiverMarineOptions(RecBinSize, MarineDecimation);
							if (MarineShotLineIncrement > 0)
							{
								// Overwrites any preset MarineShotLineNumber so numbering starts
								// at the increment for the first file.
								MarineShotLineNumber = MarineShotLineIncrement;
								m_pc.shotParser().ForceLineToBeDefault = true;
								m_pc.shotParser().DefaultLineNumber = MarineShotLineNumber;
								addMarineFileInfo(MarineShotLineNumber, segy.fileName());
								MarineShotLineNumber += MarineShotLineIncrement;
							}
						}

						if (CreateSparse == true)
							m_pc.prepareSparseCmpOptions(SparseSpacing, SparseRadius);
						if (KillNoisy == true)
							m_pc.killNoisyTraces(NoiseWindow, NoiseCutoff);
					}

					// Killed offsets
					if (KillOffsets == true)
						filterEnsemble_Offset(ensemble);
					// Killed sensors
					if (KillSensor == true)
						filterEnsemble_Sensor(ensemble);
					// Filter if required
					if (RequireFilter == true)
					{
						m_filterLP.performWork(ensemble);
					}
					// Decimate input traces
					if (DecimateInput == true)
					{
						if (DecimateInput_ReceiverFold == true)
						{
							// Uses the receiver parser's fold map and default line and point, so
							// m_pc must exist, which the block above guarantees.
							ensemble.decimate_using_receiver_counts(Decimation, m_pc.receiverParser().MapFoldLPI, m_pc.receiverParser().DefaultLineNumber, m_pc.receiverParser().DefaultPointIndex);
						}
						else
						{
							ensemble.decimate(Decimation);
						}
					}
					total_traces += ensemble.traceCount();
					m_pc.mergeEnsemble(ensemble);
				}

				// Progress advances by valid indices read, not traces kept, so decimation and
				// kills do not slow the percentage.
				m_numRead += numValidIndices;
				if (m_pc != null)
				{
					String s = String.format("%d traces, %d shots, %d receivers", m_numRead, m_pc.shotTable().row_count(),
							m_pc.receiverTable().row_count());
					messageServer.setMessage_Level1(s);
					s = String.format("Number of geometry conflicts: %d shot, %d receiver", m_pc.shotParser().totalConflicts(), m_pc
							.receiverParser().totalConflicts());
					messageServer.setMessage_Level2(s);
				}
				messageServer.setPercentDone(100.0 * m_numRead / m_totalTraces);
			}
			// Report
			String sf = "Finished segy file: ";
			if (m_pc != null)
			{
				String s = String.format("   %d traces, %d shots, %d receivers", m_numRead, m_pc.shotTable().row_count(),
						m_pc.receiverTable().row_count());
				sf = sf + s;
				s = String.format("    Geometry conflicts: %d shot, %d receiver", m_pc.shotParser().totalConflicts(), m_pc.receiverParser()
						.totalConflicts());
				sf = sf + s;
			}
			logger.info(sf);
			System.gc();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			logger.severe(error.getMessage());
		}
	}
}
