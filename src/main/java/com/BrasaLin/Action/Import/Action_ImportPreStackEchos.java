/*
 * Builds a new seismic project on disk from pre-stack trace files chosen from an Echos survey,
 * using settings read from the inherited Hasher. work() runs the check methods in a fixed order:
 * units, dimension, dictionary, files, name, then parent path. Each check fills shared fields, or
 * sets Failed and FailureReason and returns false. It then either passes the selected trace files
 * to work_compressed(), where importFile_Compressed() reads them in 2000-trace chunks into a
 * ProjectCreator, or writes the project folder, geometry database, grid and description files
 * itself. On that second path, importFile() reads SEG-Y chunks and mergeEnsemble() stamps headers,
 * feeds the shot and receiver parsers and appends traces to a trace table created on first use.
 * Counters, channel range and file IDs are instance fields that are never reset, so a reused
 * instance carries their values into the next run.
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
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Echos.XtParadigmTraceFile;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class Action_ImportPreStackEchos extends Action_Base
{

	////////////////////
	////////////////////	ImportLimit
	////////////////////

	public class ImportLimit
		{
		/**
		 * One header range entry; all four fields stay 1 until addImportLimit overwrites them.
		 */
		public int Header		= 1;
		public int Min			= 1;
		public int Max			= 1;
  		public int Type			= 1;
		}

	public ArrayList<ImportLimit>  ImportLimitList	= new ArrayList<ImportLimit > ();

	/**
	 * The arguments come in the order header, type, min, max, which differs from the field order.
	 * Each call appends a new entry, and an entry for the same header is added again rather than
	 * merged.
	 */
	public void addImportLimit ( int header, int type, int min, int max )
		{
		ImportLimit  lim;

		lim = new ImportLimit ();
		lim.Header	= header;
		lim.Min		= min;
		lim.Max		= max;
		lim.Type	= type;

		ImportLimitList.add ( lim );
		}

	


	////////////////////
	////////////////////	shared parameters
	////////////////////

	protected String							m_parentPath				=	"";
	protected String							m_projectName				=	"";
	protected String							m_projectPath				=	"";
	protected String							m_traceTablePath			=	"";
	/**
	 * Raw strings from the "FileList" parameter; checkFiles parses each one as an index into the
	 * survey's file record list.
	 */
	protected ArrayList<String>					m_fileList					=	null;
	/**
	 * Parallel to m_fileList: slot i holds the parsed index of the i-th accepted string.
	 */
	protected int[]								m_seismicFileIndices		=	null;
	/**
	 * One trace file per accepted index, in list order; work_compressed imports them in this
	 * order.
	 */
	protected ArrayList<XtParadigmTraceFile>	m_traceFileList				=	new ArrayList<XtParadigmTraceFile> ();
	protected XtParadigmSurvey					m_echosSurvey;
	protected String							m_units						=	"";
	protected String							m_dimension					=	"";
	/**
	 * Sum of GetNumTraces over the selected files, built by checkFiles. It is the denominator of
	 * every progress percentage, and checkFiles guarantees it is at least 1.
	 */
	protected long								m_totalTraces				=	0;
	/**
	 * Running count across all files of the run, so the percentage keeps rising from one file to
	 * the next instead of restarting.
	 */
	protected long								m_numRead					=	0;

	////////////////////
	////////////////////	shared data structures
	////////////////////

	protected Echos_Dictionary		m_dict				=  	new Echos_Dictionary ( "Qualavo", true );
	/**
	 * Gets square bins from checkUnits. mergeEnsemble uses it for inline/crossline and work()
	 * saves it as GridDefinition3D.xml.
	 */
	protected Grid3D_Conversion		m_grid3D			= 	new Grid3D_Conversion ();
	protected Table_Abstract		m_shotTable			=	new Table_Memory ();
	protected TableParser			m_shotParser;
	protected Table_Abstract		m_receiverTable		=	new Table_Memory ();
	protected TableParser			m_receiverParser;
	protected Table_Abstract		m_fileTable			=	new Table_Memory ();
	/**
	 * Values returned by column_append in prepareTables; they are only valid after that method has
	 * run.
	 */
	protected int					m_fileIndex_FileID;		//	column indices for file list table
	protected int					m_fileIndex_Name;
	protected int					m_fileIndex_Path;
	/**
	 * Stays null until mergeEnsemble builds it from the first ensemble it receives.
	 */
	protected TraceTable_Huge		m_diskTable;

	////////////////////
	////////////////////	progress parameters
	////////////////////

	protected long	m_traceCount	= 0;  // how many traces imported successfully
	

	////////////////////
	////////////////////	min/max over complete project
	////////////////////

	protected int	m_channelMax	= Integer.MIN_VALUE;
	/**
	 * The two values start at opposite extremes, so the first Channel value read replaces both. If
	 * no trace carries a Channel header, these extremes are written unchanged into
	 * ProjectDescription.xml.
	 */
	protected int	m_channelMin	= Integer.MAX_VALUE;

	
	////////////////////
	////////////////////	temporary parameters
	////////////////////

	protected int m_fileID		= 999;
	/**
	 * m_fileID above is incremented by importFile before use, so the first file registered gets ID
	 * 1000.
	 */
	protected long m_traceID	= 999;


	////////////////////	Decimation Parameters

	public boolean DecimateInput		= false;	// Decimate at input
	/**
	 * Only the compressed path passes this to ensemble.decimate, and only when DecimateInput is
	 * set.
	 */
	public int Decimation				= 2;		// amount to decimate


	////////////////////	Resample parameters

	public boolean CreateCompressed		= false;	// compressed project
	/**
	 * Passed with OutputSampleInterval to the ProjectCreator when it is created.
	 */
	public boolean Resample				= false;	// true = resample during import
	public float MaxTime				= 2000;		// max time to retain
	public float OutputSampleInterval	= 4;		// output sample interval during import (or fixed import sample rate)
	/**
	 * This is derived, not configured: on the first chunk it becomes true when the input sample
	 * interval differs from OutputSampleInterval by more than 0.1.
	 */
	protected boolean RequireFilter		= false;	// if true, a filter is needed


	////////////////////	Kill Offsets parameters

	public boolean KillOffsets	= false;	// if true, kill traces by offsets
	/**
	 * filterEnsemble keeps a trace only when MinOffset <= offset <= MaxOffset, with offset
	 * measured in the coordinate units of the shot and receiver headers.
	 */
	public double MinOffset		= 0;		// minimum offset to keep
	public double MaxOffset		= 100000;	// maximum offset to keep


	////////////////////	Marine parameters

	public boolean IsMarine				= false;
	/**
	 * Given to the receiver parser in prepareTables, and to
	 * ProjectCreator.prepareReceiverMarineOptions together with MarineDecimation.
	 */
	public float RecBinSize				= 25;
	public int MarineDecimation			= 0;
	/**
	 * When positive, each imported file gets its own default shot line number, stepping by this
	 * amount starting from the increment itself.
	 */
	public int MarineShotLineIncrement	= 0;
	public int MarineShotLineNumber		= 0;


	////////////////////	Sparse CMP parameters

	public boolean CreateSparse	= false;
	/**
	 * Passed to prepareSparseCmpOptions only when CreateSparse is set.
	 */
	public float SparseSpacing	= 5000;				
	public float SparseRadius	= 200;


	////////////////////	Noisy Parameters

	public boolean KillNoisy	= false;
	/**
	 * The window and cutoff ratio go to killNoisyTraces only when KillNoisy is set.
	 */
	public float NoiseWindow	= 100;
	public float NoiseCutoff	= (float) 10.0;		// ratio to flag noisy traces


	////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////	constructor & description
	////////////////////////////////////////////////////////////

    String _sEchosSurvey;
    String _sEchosHost;
    int _iEchosLineID;
   /**
    * The survey, host and line ID are not used during import; work() only copies them into the
    * project description as EchosSurvey, EchosHost and EchosLineID.
    */
   public Action_ImportPreStackEchos(String sEchosSurvey, String sEchosHost, int iEchosLineID)
	   {		
		_sEchosSurvey	= sEchosSurvey;
		_sEchosHost	= sEchosHost;
		_iEchosLineID	= iEchosLineID;
		
		Description		= "Import Pre-stack Echos files";
		MemoryRequired	= 1024;
		}

	public void setDescription ( String sDescription )
		{
		Description	= sDescription;
		}

	@Override
	protected void justReadFromNode ()
		{
		}

	//////////////
	//////////////
	//////////////	prepare tables
	//////////////
	//////////////

	protected	boolean prepareTables ()
		{
		try
			{
			////////////////////
			////////////////////	prepare file list table
			////////////////////

			m_fileTable.setName ( "FileList" );
			// Defines the FileID, Name and Directory columns; importFile later writes one row per
			// file into them.
			m_fileIndex_FileID	= m_fileTable.column_append ( "FileID",		DataType.Int  );
			m_fileIndex_Name	= m_fileTable.column_append ( "Name",		DataType.Text );
			m_fileIndex_Path	= m_fileTable.column_append ( "Directory",	DataType.Text );


			////////////////////
			////////////////////	the trace table
			////////////////////

			m_traceTablePath		= Tools_FileSystem.confirmSubDirectoryExists ( m_projectPath, "TraceTable" );


			////////////////////
			////////////////////	prepare the receiver table
			////////////////////

			m_receiverTable.setName ( "Receiver" );
			// Only the receiver parser receives the marine settings. Both parsers must exist
			// before the first ensemble reaches mergeEnsemble.
			m_receiverParser			= new TableParser ( m_receiverTable );
			m_receiverParser.IsMarine	= IsMarine;
			m_receiverParser.RecBinSize	= RecBinSize;

			////////////////////
			////////////////////	prepare the shot table
			////////////////////

			m_shotTable.setName ( "Shot" );
			m_shotParser = new TableParser ( m_shotTable );

			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}


	//////////////
	//////////////
	//////////////	checker functions
	//////////////
	//////////////


	protected boolean checkDimension()
		{
		try
			{
			// A missing key fails the check, but an unexpected value does not.
			if ( !Hasher.string_exists ( "Dimension" ))
				{
				FailureReason = "Dimension not specified";
				Failed = true;
				return false;
				}

			m_dimension = Hasher.string_get ( "Dimension" );
			// Any value other than "3D" (ignoring case) becomes "2D"; for example "3d" is kept as
			// typed and "Two" becomes "2D". Later code compares with equalsIgnoreCase, so the
			// original casing does no harm.
			if ( !m_dimension.equalsIgnoreCase ( "3D" ))
				{
				m_dimension = "2D";
				}

			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}
	

	protected boolean checkUnits()
		{
		try
			{
			if ( !Hasher.string_exists ( "Units" ))
				{
				FailureReason = "Units not specified";
				Failed = true;
				return false;
				}

			m_units = Hasher.string_get ( "Units" );
			// Any value other than "Feet" becomes "Meters", so a typo quietly selects metres.
			if ( !m_units.equalsIgnoreCase ( "Feet" ) )
				{
				m_units = "Meters";
				}

			// The same size is used for both axes, so the grid has square bins.
			double gridSize = Pecos.gridSize ( m_units );
			m_grid3D.setBinSize ( gridSize, gridSize );

			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage () ;
			Failed = true;
			return false;
			}
		}

	

	/**
	 * 
	 * @return true if successful. Populate m_traceFileList with the selected files which are also in the Echos survey.
	 */
	protected boolean checkFiles()  
		{
		try
			{
			if ( !Hasher.stringList_exists ( "FileList" ))
				{
				FailureReason = "Echos file list not specified";
				Failed = true;
				return false;
				}

			// m_echosSurvey must be assigned before this runs; a null survey throws inside the try
			// and is reported as a failure.
			XtParadigmFileRecList fileRecList = m_echosSurvey.getFileRecList();
			int nFilesInSurvey = fileRecList.size();
			
			m_fileList				= Hasher.stringList_get ( "FileList" );
			m_seismicFileIndices	= new int [ m_fileList.size () ];

			int iIndex = 0;
			for ( String sFileIndex : m_fileList )
				{
				// A non-numeric entry such as "abc" becomes -1, so it fails the range test below
				// in the same way as an out-of-range index.
				int iFileIndex = -1;
				try
					{	
					iFileIndex = Integer.parseInt ( sFileIndex );	
					}
				catch ( Exception parseException ) { iFileIndex = -1; }
				
				// Valid indices run from 0 to nFilesInSurvey-1; with 5 survey files, "5" fails.
				// One bad entry fails the whole check, even if earlier entries were accepted.
				if ( iFileIndex < 0 || iFileIndex >= nFilesInSurvey )
					{
					FailureReason = "Invalid Echos file specified";
					Failed = true;
					return false;
					}
				else
					{
					m_seismicFileIndices[iIndex]	= iFileIndex;

					XtParadigmFileRec fileRec = fileRecList.get(iFileIndex);
					XtParadigmTraceFile traceFile = new XtParadigmTraceFile(fileRec);
					// Totals and the trace file list only grow, so running this check twice would
					// count every file twice.
					m_totalTraces += traceFile.GetNumTraces();
					m_traceFileList.add(traceFile);

					iIndex++;
					}
				}

			// This also catches a list whose files all report zero traces, which keeps the
			// progress divisions free of a zero denominator.
			if ( m_totalTraces < 1 )
				{
				FailureReason = "No valid Echos files specified";
				Failed = true;
				return false;
				}

			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}
	

	protected boolean checkParentPath()
		{
		try
			{
			if ( !Hasher.string_exists ( "ParentPath" ))
				{
				FailureReason = "Parent path not specified";
				Failed = true;
				return false;
				}

			m_parentPath	= Hasher.string_get ( "ParentPath" );
			if ( !Tools_FileSystem.exists_path ( m_parentPath ))
				{
				FailureReason = "Parent path not valid";
				Failed = true;
				return false;
				}

			// Depends on m_projectName, so checkName must run first. For parent "/data" and name
			// "Line7", both /data/Line7 and /data/Line7.xtref must be absent.
			String projectPath = m_parentPath + "/" + m_projectName;
			m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
			if ( Tools_FileSystem.exists_path ( projectPath ))
				{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;
				}

			if ( Tools_FileSystem.exists_path ( m_projectPath ))
				{
				FailureReason = "Project path already exists";
				Failed = true;
				return false;
				}


			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}
	

	protected boolean checkDict()
		{
		try
			{
			if ( !Hasher.string_exists ( "DictionaryFile" ))
				{
				FailureReason = "Dictionary file name not specified";
				Failed = true;
				return false;
				}

			String dictName = Hasher.string_get ( "DictionaryFile" );
			// The name must be set before the two validity tests, since both look at the file it
			// names.
			m_dict.setOpenFileName ( dictName );

			if ( !m_dict.isFileNameValid () )
				{
				FailureReason = "Dictionary name not valid";
				Failed = true;
				return false;
				}

			if ( !m_dict.isValidPreStack () )
				{
				FailureReason = "Not a valid pre-stack dictionary";
				Failed = true;
				return false;
				}

			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}
	

	protected boolean checkName()
		{
		try
			{
			if ( !Hasher.string_exists ( "ProjectName" ))
				{
				FailureReason = "ProjectName not specified";
				Failed = true;
				return false;
				}

			m_projectName	= Hasher.string_get ( "ProjectName" );
			// Names need at least two characters: "A" and "" fail, "AB" passes.
			if ( m_projectName.length() > 1 )
				{
				return true;
				}
			else
				{
				FailureReason = "m_projectName name not valid";
				Failed = true;
				return false;
				}
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}



	//////////////
	//////////////
	//////////////	compressed import
	//////////////
	//////////////


	protected ProjectCreator	m_pc		= null;


	public boolean work_compressed ( IProgressMonitor messageServer )
		{
		try
			{
			// Once Halt or Failed is set, the remaining files are skipped rather than the loop
			// breaking.
			for ( XtParadigmTraceFile traceFile : m_traceFileList )
				{
				if ( !Halt && !Failed )
					{
					importFile_Compressed ( traceFile, messageServer );
					}
				}

			// Failed is set by importFile_Compressed when a chunk throws. A halt alone does not
			// set it, so the partial import still reaches done().
			if ( Failed ) return false;
	
			// m_pc is created inside importFile_Compressed on the first chunk with traces. If none
			// was created, this call throws and the catch returns false.
			m_pc.done ();
	
			// The marine file list is written only when per-file shot lines were assigned.
			if ( IsMarine && MarineShotLineIncrement > 0 ) saveMarineFileList  ();
	
			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
			return false;
			}
		}




	//////////////
	//////////////
	//////////////	work
	//////////////
	//////////////



	@Override
	public boolean work ( IProgressMonitor messageServer )
		{
		try
			{
			// The driver name is stored application-wide before any database work, and is recorded
			// as DriverName in the description.
			String driverName = "HSQLDB";
			SharedApplicationData.singleton().setDatabaseDriver(driverName);

			////////////////////
			////////////////////	checks
			////////////////////

			if ( !checkUnits () ) return false;
			// The order matters: checkParentPath needs the name from checkName, and the compressed
			// path needs the units, dimension and trace file list set here.
			if ( !checkDimension () ) return false;
			if ( !checkDict () ) return false;
			if ( !checkFiles () ) return false;
			if ( !checkName () ) return false;
			if ( !checkParentPath () ) return false;


			////////////////////
			////////////////////	import files
			////////////////////

			if ( CreateCompressed ) return work_compressed ( messageServer );

			//////////////	create project folders

			String projectFolder = m_projectName + ".xtref";
			// The compressed path returns before this point, so only the direct path creates the
			// .xtref folder; prepareTables then builds TraceTable beneath it.
			m_projectPath = Tools_FileSystem.confirmSubDirectoryExists ( m_parentPath, projectFolder );

			if ( !prepareTables () ) return false;

			// m_diskTable is assigned only in mergeEnsemble, so this call relies on an ensemble
			// having been merged into this instance beforehand.
			m_diskTable.finishedAppending ( null );

  			// A halted import removes the whole project folder, so no partial project is left
  			// behind.
  			if ( Halt )
				{
				Tools_FileSystem.deletePathIfExists ( m_projectPath );
				FailureReason = "Import halted";
				Failed = true;
				return false;
				}


			//////////////	now that trace table is created via appending, create indices

			m_diskTable = null;

			// The writer reference is dropped first. Building the wrapper over the same path is
			// the step reported here as index creation.
			messageServer.setMessage_Level1 ( "Creating trace table indices" );

			new TraceTable_Huge_Wrapper ( m_traceTablePath );


			//////////////	save tables now that file path is valid

			messageServer.setMessage_Level1 ( "Save tables" );

			String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
			String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");

			// The file table is also saved as a file in the project folder, apart from the
			// database copy below.
			m_fileTable.saveToPath ( m_projectPath );

			// The geometry database lives under Versions/Default, the folder created just above.
			String fileNameDB = currentPath + "/" + "geometry.db";
			IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
			long start = System.currentTimeMillis();
			db.createDatabaseTable ( m_shotTable );
			db.appendTable ( m_shotTable , 0);
			db.createDatabaseTable ( m_receiverTable );
			db.appendTable ( m_receiverTable , 0 );
			  db.createDatabaseTable ( m_fileTable );
			  db.appendTable ( m_fileTable , 0 );
			long end = System.currentTimeMillis();
			System.out.println ( "stuff into disk database = " + Long.toString( end - start ) );

			// Every shot and receiver starts with Killed set to FALSE.
			db.addColumn ( "Shot", "Killed", DataType.Bool );
			db.executeUpdateStatement ( String.format ( "UPDATE Shot Set %s = FALSE", "Killed" ) );

			db.addColumn ( "Receiver", "Killed", DataType.Bool );
			db.executeUpdateStatement ( String.format ( "UPDATE Receiver Set %s = FALSE", "Killed" ) );



			   // The Initial* columns copy the imported coordinates and elevation, so the original
			   // values remain available after the working columns are edited.
			   db.addColumn ( "Shot", "InitialElevation", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Shot Set %s = %s", "InitialElevation", "Elevation" ) );

			   db.addColumn ( "Shot", "InitialEasting", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Shot Set %s = %s", "InitialEasting", "Easting" ) );

			   db.addColumn ( "Shot", "InitialNorthing", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Shot Set %s = %s", "InitialNorthing", "Northing" ) );


			   db.addColumn ( "Receiver", "InitialElevation", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation" ) );

			   db.addColumn ( "Receiver", "InitialEasting", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Receiver Set %s = %s", "InitialEasting", "Easting" ) );

			   db.addColumn ( "Receiver", "InitialNorthing", DataType.Double );
			   db.executeUpdateStatement ( String.format ( "UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing" ) );


			// The dictionary's file name is changed to a file inside the project, and that path is
			// recorded as DictionaryFile below.
			String dictFileName = m_projectPath + "/" + "ImportMap." + Segy_Dictionary.FileSuffix;
			m_dict.setFileName ( dictFileName );

			String gridFile = m_projectPath + "/" + "GridDefinition3D.xml";
			m_grid3D.save ( gridFile );



			//////////////	create parameter set

			ParameterTree p = new ParameterTree ();

			Date date = new Date ();
			String dateCreated = date.toString();
			p.string_put ( "DriverName", driverName );
			p.string_put ( "Units", m_units );
			p.string_put ( "Dimension", m_dimension );

			p.bool_put ( "HasSeismic", true );
			p.bool_put ( "HasShots", true );
			p.bool_put ( "HasReceivers", true );

			// The counts come from the in-memory tables filled by the parsers, not from the
			// database.
			p.int_put ( "ShotCount", m_shotTable.row_count ());
			p.int_put ( "ReceiverCount", m_receiverTable.row_count ());
			p.long_put ( "TraceCount", m_traceCount );
			p.string_put ( "Origin", "ECHOS" );
			p.string_put ( "EchosSurvey", _sEchosSurvey );
			p.string_put ( "EchosHost", _sEchosHost );
			p.int_put ( "EchosLineID", _iEchosLineID );
			p.string_put ( "DictionaryFile", dictFileName );
			p.string_put ( "DateCreated", dateCreated );
			p.string_put ( "DateLastOpened", dateCreated );
			p.string_put ( "DateCreated", dateCreated );
			// Values from updateChannelRange; see the note on the sentinel values at the field
			// declarations.
			p.int_put ( "ChannelMax", m_channelMax );
			p.int_put ( "ChannelMin", m_channelMin );

			String paramFileName = m_projectPath + "/ProjectDescription.xml";
			p.save ( paramFileName );


			//////////////	save listing of conflicts

			String shotConFile = m_projectPath + "/" + "ShotConflicts.xml";
			// Each parser writes the geometry conflicts it counted during the import, the same
			// totals shown in the progress messages.
			m_shotParser.saveConflicts ( shotConFile );

			String recConFile = m_projectPath + "/" + "ReceiverConflicts.xml";
			m_receiverParser.saveConflicts ( recConFile );


			
			return true;
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
		    FailureReason = error.getMessage ();
			Failed = true;
			return false;
			}
		}	
	

	//////////////
	//////////////
	//////////////	track the channel range over all imported traces
	//////////////
	//////////////
	protected void updateChannelRange ( Ensemble ensemble )
		{
		try
			{
			// Ensembles with no Channel entry leave the range unchanged. Exceptions are logged and
			// do not stop the import.
			if ( !ensemble.dictionary ().containsEntry ( "Trace", "Channel" ) ) return;
			int index = ensemble.dictionary ().getEntryIndex ( "Trace", "Channel" );
			for ( int n = 0; n < ensemble.traceCount (); n++ )
				{
				int chan = ensemble.trace ( n ).header ().getInt ( index );
				m_channelMax = Math.max ( m_channelMax, chan );
				m_channelMin = Math.min ( m_channelMin, chan );
				}
			}
		catch ( Exception e )
			{
			ExceptionMonitor.add ( e );
			}
		}


	/////////////////////////////////
	/////////////////////////////////
	/////////////////////////////////
	/////////////////////////////////	diagnostics on unique localities
	/////////////////////////////////
	/////////////////////////////////
	/////////////////////////////////


	protected void testUL ( Ensemble ensemble, long startIndexInFile )
		{
		try	
			{

			// A diagnostic that runs only when TestUL is set. It needs the Shot FFID entry and
			// reads the Trace FileID and IndexInFile entries by index.
			if ( !ensemble.dictionary ().containsEntry ( "Shot", "FFID" ) ) return;

			int indexFFID 		= ensemble.dictionary ().getEntryIndex ( "Shot", "FFID" );
			int indexFileID 	= ensemble.dictionary ().getEntryIndex ( "Trace", "FileID" );
			int indexIndexInFile = ensemble.dictionary ().getEntryIndex ( "Trace", "IndexInFile" );

			int ffid;
			int fileID;
			long fileIndex;
			String s;
 			for ( int n = 0; n < ensemble.traceCount (); n++ )
 				{
 				ffid = ensemble.trace ( n ).header ().getInt ( indexFFID );
 				fileID = ensemble.trace ( n ).header ().getInt ( indexFileID );
 				fileIndex = ensemble.trace ( n ).header ().getLong ( indexIndexInFile );
 				// Only traces with FFID 2 are printed, one line each, showing which file and file
 				// position they came from.
 				if ( ffid == 2 )
 					{
 					s = String.format ( "FFID = %d, FileID = %d,  IndexInFile = %d", ffid, fileID, fileIndex );
 					System.out.println ( s );
  					}
 				}

 			}
		catch ( Exception e )
			{
			ExceptionMonitor.add ( e );
			}
		}


	//////////////
	//////////////
	//////////////	merge ensemble
	//////////////
	//////////////


	protected void mergeEnsemble ( long startIndexInFile, Ensemble ensemble )
		{
		try
			{
			// The channel range is taken first, from the headers as imported.
			updateChannelRange ( ensemble );

			//////////////	trace flags

			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "Flags", 0, 0, 0 );


			//////////////	set external file info and killed to zero

			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FileID", 0, m_fileID, 0 );
			// FileID is set to the value of the current file, the same for every trace.
			// IndexInFile starts from the chunk's first trace position, with a last argument of 1
			// where the constant headers pass 0.
			Tools_Ensemble.setHeaderLong ( ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "Killed", 0, 0, 0 );


			//////////////	import shots and receivers

			m_shotParser.handleEnsemble ( ensemble );
			// The parsers see the ensemble before the pick defaults and inline/crossline are
			// written, so the geometry comes from the imported headers.
			m_receiverParser.handleEnsemble ( ensemble );
			
			
			//////////////	defaults

			if ( !m_dict.hasEntry("Trace", "FBP_User") )
			{
				Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_User", 0, -9999, 0 );
			}
			
			// FBP_User defaults to -9999 when it is missing from either the import dictionary or
			// the ensemble dictionary. The other FBP headers below are always reset to -9999.
			if ( !ensemble.dictionary().containsEntry("Trace", "FBP_User") )
			{
				Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_User", 0, -9999, 0 );
			}

			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_Back1", 0, -9999, 0 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_Back2", 0, -9999, 0 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_Back3", 0, -9999, 0 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_AMP", 0, -9999, 0 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_PickT", 0, -9999, 0 );
			Tools_Ensemble.setHeaderValue ( ensemble, "Trace", "FBP_TAP", 0, -9999, 0 );

			//////////////	compute Inline/Xline using coherent imported values

			Tools_Ensemble.computeInlineCrossline ( ensemble, m_grid3D );


			//////////////	the disk database is created on first ensemble

			if ( m_diskTable == null )
				{
				// The table is built from this first ensemble with the argument 6, so every later
				// ensemble is appended to that same table.
				m_diskTable = new TraceTable_Huge ( m_traceTablePath, "Trace", ensemble, 6 );
				}


			//////////////	append all the traces

			int numAdded = m_diskTable.appendEnsemble ( ensemble );

			// This adds what appendEnsemble reports, not the ensemble's trace count; the total
			// becomes TraceCount in the description.
			m_traceCount += numAdded;
			}
		catch ( Exception error )
			{
			// A failed chunk is only logged: Failed stays false and the file loop goes on to the
			// next chunk.
			ExceptionMonitor.add ( error );
			}
		}



	public boolean TestUL = false;

	//////////////
	//////////////
	//////////////	import file
	//////////////
	//////////////


	/**
	 * Registers the file in the file table, then reads the file in chunks of traces
	 * and passes each chunk to mergeEnsemble() while reporting progress.
	 * @param segy
	 */
	protected void importFile (  Segy segy, IProgressMonitor messageServer )
		{
		try
			{
			if ( Halt ) return;

			String tempFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName()); 
			File file = new File(tempFileName);

			// The ID is incremented before the row is written, so the file table row and the
			// FileID header stamped in mergeEnsemble agree.
			m_fileID++;		// increment file ID
			
			int fileRow = m_fileTable.row_increment();	// add file info to table
			m_fileTable.putInt ( fileRow, m_fileIndex_FileID, m_fileID );
			m_fileTable.putString ( fileRow, m_fileIndex_Name, file.getName () );
			m_fileTable.putString ( fileRow, m_fileIndex_Path, file.getParent () );


			////////////////////
			////////////////////	reader ensemble for file
			////////////////////

			Ensemble ensemble = new Ensemble ();
			
			// FileID is added after the imported headers, so mergeEnsemble has an entry to write
			// even when the dictionary lacks one.
			m_dict.prepareSeismicHeaderDictionary ( ensemble.dictionary () );
			ensemble.dictionary ().addEntry ( "Trace", "FileID", DataType.Int );


			////////////////////
			////////////////////	prepare chunk buffer
			////////////////////

			int tracesPerChunk					= 2000;
			int bytesPerTrace					= segy.bytesPerTrace();
			int bytesPerChunk					= bytesPerTrace * tracesPerChunk;
			// The buffer holds one full chunk, 2000 traces at bytesPerTrace each, and uses the
			// byte order from the SEG-Y binary header.
			ByteBuffer buff 					= ByteBuffer_Shared.buffer ( 0, bytesPerChunk );
			buff.order ( segy.binaryHeader ().FileByteOrder );


			////////////////////
			////////////////////	import file in chunks
			////////////////////


			RandomAccessFile reader = new RandomAccessFile ( segy.fileName (), "r" );

			long startIndex		= 0;
			long lastIndex;
			int num;

			// Halt is checked between chunks, so a halt takes effect after the current chunk at
			// most.
			while ( startIndex < segy.traceCount () && Halt == false )
				{
				////////////////////
				////////////////////	compute how to grab this chunk
				////////////////////

				lastIndex = startIndex + tracesPerChunk - 1;
				// With 4500 traces, the chunks cover 0-1999, 2000-3999 and 4000-4499, and the last
				// one has num = 500.
				lastIndex = Math.min ( lastIndex, segy.traceCount()-1 );
				long numLong = ( lastIndex - startIndex ) + 1;

				// num can be at most tracesPerChunk, so this only guards the int cast.
				if ( numLong > Integer.MAX_VALUE )
					{
					throw new Exception ( "importFile(): trace import: chunk size too large!" );
					}
				num = (int)numLong;

				
				////////////////////
				////////////////////	import into reader
				////////////////////

				// clears traces but not dictionary
				ensemble.clearTraces ( false );

				if ( num >= 1 )
					{
					// trace data starts after the 3600-byte file header
					long offset = 3600 + startIndex * bytesPerTrace;
					// With bytesPerTrace 1240 and startIndex 2000, the read starts at 3600 + 2000
					// * 1240 = 2,483,600. numBytes never exceeds the chunk buffer size.
					reader.seek ( offset );
					int numBytes = num * segy.bytesPerTrace();
					reader.read ( buff.array(), 0, numBytes );

					for ( int n=0; n<num; n++ )
						{
						ensemble.addTrace ();
						int i = n * segy.bytesPerTrace();
						}

					//////////////	raw ensemble slurped in; output progress

					mergeEnsemble ( startIndex, ensemble );


					if ( TestUL ) testUL ( ensemble, startIndex );


					}	// end of "if" num >= 1

				
				startIndex += num;
				// The count uses the ensemble's trace count after the merge.
				m_numRead += ensemble.traceCount ();
				String s = String.format ( "%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count() );
				messageServer.setMessage_Level1 (  s );
				s = String.format ( "Number of geometry conflicts: %d shot, %d receiver", m_shotParser.totalConflicts(), m_receiverParser.totalConflicts() );
				messageServer.setMessage_Level2 (  s );
				// Scaled against the total across all files, so the bar shows the whole import,
				// not this file alone.
				messageServer.setPercentDone ( 100.0 * m_numRead / m_totalTraces );

				}	// end of while loop for this file


			reader.close ();

			System.out.println ( String.format ( "%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count() ) );

			// Called between files, after the reader is closed.
			System.gc ();
			}
		catch ( Exception error )
			{
			ExceptionMonitor.add ( error );
			}
		}



public void filterEnsemble ( Ensemble ensemble )
	{
	try	
		{
		// All four coordinates must be present; otherwise every trace is kept.
		boolean okay = 
			ensemble.dictionary ().containsEntry ( "Shot",	  "Easting"	) &&
		 	ensemble.dictionary ().containsEntry ( "Shot",	  "Northing"	) &&
			ensemble.dictionary ().containsEntry ( "Receiver",  "Easting"	) &&
		 	ensemble.dictionary ().containsEntry ( "Receiver",  "Northing"	);

		if ( !okay ) return;

		int indexSX = ensemble.dictionary ().getEntryIndex ( "Shot",	  "Easting"	);
		int indexSY = ensemble.dictionary ().getEntryIndex ( "Shot",	  "Northing"	);
		int indexRX = ensemble.dictionary ().getEntryIndex ( "Receiver",  "Easting"	);
		int indexRY = ensemble.dictionary ().getEntryIndex ( "Receiver",  "Northing"	);

		EnsembleTrace trace;
		double sx;
		double sy;
		double rx;
		double ry;
		double dx;
		double dy;
		double off;
		boolean ok;

		// The loop runs backwards, so removeTrace(n) does not shift the indices still to be
		// visited.
		for ( int n = ensemble.traceCount () -1; n >= 0; n-- )
			{
			trace = ensemble.trace ( n );
			sx = trace.header ().getDouble ( indexSX );
			sy = trace.header ().getDouble ( indexSY );
			rx = trace.header ().getDouble ( indexRX );
			ry = trace.header ().getDouble ( indexRY );

			dx = rx - sx;
			dy = ry - sy;
			// The 1e-30 term adds only about 1e-15 to the square root. Shot (0,0) and receiver
			// (300,400) give an offset of 500.
			off = Math.sqrt ( 1e-30 + dx * dx  +  dy * dy );

			// Both bounds are inclusive: with MinOffset 500, an offset of exactly 500 is kept.
			ok = off >= MinOffset  &&  off <= MaxOffset;

			if ( !ok ) ensemble.removeTrace ( n );
			}

		}
	catch ( Exception e )
		{
		ExceptionMonitor.add ( e );
		}
	}


/**
 * Configured on the first chunk of the compressed import and applied to every chunk only when
 * RequireFilter is set.
 */
protected EnsembleWorker_ButterworthLowPass m_filterLP = new EnsembleWorker_ButterworthLowPass ();


		//////////////
		//////////////
		//////////////	internal marine shot line file
		//////////////
		//////////////


		protected class MarineFileInfo
			{
			/**
			 * One line of MarineShotFile.txt: the default shot line number given to a file and
			 * that file's logical name.
			 */
			public int 		ShotLineNumber	= 0;
			public String	FileName		= "";

			public MarineFileInfo ( int shotLine, String fileName )
				{
				ShotLineNumber	= shotLine;
				FileName		= fileName;
				}
			}

		protected void addMarineFileInfo ( int shotLine, String fileName )
			{
			MarineFileList.add ( new MarineFileInfo ( shotLine, fileName ) );
			}

		protected ArrayList<MarineFileInfo>	MarineFileList	= new ArrayList<MarineFileInfo> ();

		protected	void saveMarineFileList ()
			{
			try
				{
				// An empty list writes no file at all.
				if ( MarineFileList.size () < 1 ) return;

				String fileName = m_projectPath + "/MarineShotFile.txt";

				BufferedWriter writer = new BufferedWriter( new FileWriter( fileName ));

				String s;
				for ( MarineFileInfo m : MarineFileList )
					{
					// Each line holds the line number, four spaces and then the file name, in
					// import order.
					s = String.format ( "%d    %s", m.ShotLineNumber, m.FileName );
					writer.write ( s );
					writer.newLine ();
					}

				writer.close ();
				}
			catch ( Exception e )
				{
				ExceptionMonitor.add ( e );
				}
			}


	//////////////
	//////////////
	//////////////	import file (compressed project)
	//////////////
	//////////////


		protected void importFile_Compressed ( XtParadigmTraceFile traceFile, IProgressMonitor messageServer )
			{
			try
				{
				if ( Halt ) return;
	
				////////////////////
				////////////////////	reader ensemble for file
				////////////////////
	
				Ensemble ensemble = new Ensemble ();
	
				// An int index, compared with the long trace count below.
				int startIndex = 0;
				int tracesPerChunk = 2000;
				int[] indices = new int[tracesPerChunk];
				Logger logger = Logger.getLogger ( "test" );
	
				
				////////////////////	adjust shot line if marine
				if ( m_pc != null )
					{
					// This runs only for files after the first, once m_pc exists. Each one records
					// its line number, makes it the parser default, and moves the counter on by
					// one increment.
					if ( IsMarine )
						{
						if ( MarineShotLineIncrement > 0 )
							{
							String sTraceFileName = traceFile.GetLogicalName();
							addMarineFileInfo ( MarineShotLineNumber, sTraceFileName );
							
							m_pc.shotParser ().DefaultLineNumber		= MarineShotLineNumber;
							MarineShotLineNumber	+= MarineShotLineIncrement;					
							}
						}
					}
				
				
				////////////////////
				////////////////////	import file in chunks
				////////////////////
	
				long traceCount = traceFile.GetNumTraces();
				while ( startIndex < traceCount  &&  Halt == false )
					{
					////////////////////	prepare the index array that we want to read
					int numValidIndices = 0;
					// Counts how many of the next 2000 indices fall inside the file; with 4500
					// traces, the pass starting at 4000 counts 500.
					for ( int i=0; i<indices.length; i++ )
						{
						indices[i] = startIndex + i;					
						if ( indices[i] < traceCount )
							{
							numValidIndices++;
							}
						}				
					
					
					////////////////////
					////////////////////	import into reader
					////////////////////
	
					// clears traces but not dictionary
					ensemble.clearTraces ( false );
					
					if ( ensemble.traceCount() >= 1 )
						{
						int numRead = ensemble.traceCount();
						
						// The ProjectCreator is built once, from the first chunk's sample count,
						// sample interval and dictionary; later files reuse it.
						if ( m_pc == null )
							{
							int inputSampleCount		= ensemble.trace ( 0 ).data ().length ();							
							float inputSampleRate	= ensemble.trace ( 0 ).data ().getSampleInterval ();

							////////////////////	determine if filter is needed
							double diff	= Math.abs ( inputSampleRate - OutputSampleInterval );
							// The input sample interval is compared with OutputSampleInterval; for
							// example 2 ms input and 4 ms output turn the filter on.
							RequireFilter = diff > 0.1f;

							// 500 / interval gives the Nyquist frequency in Hz for a millisecond
							// interval. At 4 ms this is 125 Hz and the cutoff is 75 Hz; at 2 ms,
							// 150 Hz is clamped down to 80; at 8 ms, the cutoff is 37.5 Hz.
							double nyquist	= 500d / OutputSampleInterval;
							double cutoff	= 0.6 * nyquist;
							cutoff = Math.max(cutoff, 25d);
							cutoff = Math.min(cutoff, 80d);
							m_filterLP.parameterTree ().int_put ( "Length", 41 );
							m_filterLP.parameterTree ().int_put ( "PoleCount", 4 );
							m_filterLP.parameterTree ().double_put ( "Frequency", cutoff );
							
							// Create new Project Creator class
							String canonHome = SharedApplicationData.singleton().homeDirectory();
							// The units and dimension are passed as booleans: true for "Meters",
							// and true for "3D" ignoring case.
							m_pc = new ProjectCreator ( logger, canonHome, m_projectName, "ECHOS", true, MaxTime, inputSampleCount, inputSampleRate, ensemble.dictionary(), m_units.equalsIgnoreCase ( "Meters" ), m_dimension.equalsIgnoreCase ( "3D" ), Resample, OutputSampleInterval );
																						
							// prepare Marine parameters
							if ( IsMarine )
								{
								m_pc.prepareReceiverMarineOptions ( RecBinSize, MarineDecimation );
					
								if ( MarineShotLineIncrement > 0 )
									{
									MarineShotLineNumber	= MarineShotLineIncrement;
									m_pc.shotParser ().ForceLineToBeDefault		= true;
									m_pc.shotParser ().DefaultLineNumber		= MarineShotLineNumber;
					
									MarineShotLineNumber	+= MarineShotLineIncrement;
									}
								}

							// sparse cmp
							if ( CreateSparse ) m_pc.prepareSparseCmpOptions ( SparseSpacing, SparseRadius );							
	
							// noisy options
							if ( KillNoisy ) m_pc.killNoisyTraces ( NoiseWindow, NoiseCutoff );
							}


						// Kill traces via offset rules
						if ( KillOffsets ) filterEnsemble ( ensemble );
		
						
						// Filter data
						if ( RequireFilter ) m_filterLP.performWork ( ensemble );
						
						
						// Decimate
						if ( DecimateInput ) ensemble.decimate ( Decimation );
	
	
						// output ensemble slurped in
						m_pc.mergeEnsemble ( ensemble );
						}
								
					// Progress moves by the number of in-range indices, whether or not any traces
					// were merged.
					startIndex += numValidIndices;
					m_numRead += numValidIndices;
					
					if ( m_pc != null )
						{
						String s = String.format ( "%d traces, %d shots, %d receivers", m_numRead, m_pc.shotTable().row_count(), m_pc.receiverTable().row_count() );
						messageServer.setMessage_Level1 (  s );
						s = String.format ( "Number of geometry conflicts: %d shot, %d receiver", m_pc.shotParser().totalConflicts(), m_pc.receiverParser().totalConflicts() );
						messageServer.setMessage_Level2 (  s );
						}
					
					// m_totalTraces comes from checkFiles and is at least 1, so the division is
					// defined.
					messageServer.setPercentDone ( 100d * m_numRead / m_totalTraces );
					}	// end of while loop
					

				System.gc ();
				}
			catch ( Exception error )
				{
				// Unlike importFile, this sets Failed, so work_compressed skips the remaining
				// files and returns false.
				ExceptionMonitor.add ( error );
				FailureReason = error.getMessage ();
				Failed = true;
				}
			}
	
	
	}
