/*
 * Builds a new seismic project from a list of Echos pre-stack trace files, in one of two ways: a
 * plain import into disk tables or a compressed project. work() reads its settings from Hasher
 * through a fixed chain of check methods, then either hands off to work_compressed or creates the
 * project folder, prepares the tables and runs importFile on each file in turn. Both paths read
 * each file in chunks of 2000 traces into a single reused Ensemble and report progress against
 * m_totalTraces. The plain path stamps headers, feeds the shot and receiver parsers and appends to
 * a disk trace table, then writes tables, a geometry database, the grid and a project description.
 * The compressed path optionally filters the traces and passes each chunk to a ProjectCreator
 * built from the first non-empty chunk; counters such as m_numRead and m_fileID build up on the
 * instance and are never reset.
 */
package com.BrasaLin.Action.Import;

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
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.ImportLimit;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Echos.EchosSeismicFile;
import com.BrasaLin.Echos.XtParadigmTraceFileTools;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Settings arrive through Hasher and the public option fields, which are read during work(), so
 * every field must be set before work() is called.
 */
public class Action_ImportPreStackEchosV2 extends Action_Base {

    /**
     * Only importFile_Compressed reads these limits, copying each one onto every file before that
     * file is read; the plain import path ignores them.
     */
    private ArrayList <ImportLimit> ImportLimitList = new ArrayList <ImportLimit>();
    
    /**
     * Adds an import limit. All limits are passed to each seismic file
     * during the compressed import.
     * @param il 
     */
    public void addImportLimit( ImportLimit il ) {
        ImportLimitList.add(il);
    }
    
    ////////////////////// DATA /////////////////////////////
    
    /**
     * The path to the enclosing directory where the created project will go
     */
    protected String m_parentPath = "";
    
    /**
     * The name of the project to be created, both as a project folder name
     * and a logical name for the in-memory tables.
     */
    protected String m_projectName = "";       
    
    /**
     * The path to the parent path + project name + .xtref extension
     */
    protected String m_projectPath = "";
    
    /**
     * The path to the trace table for this project
     */
    protected String m_traceTablePath = "";
    
    /**
     * The list of Echos file paths
     */
    protected ArrayList <String>          m_seismicFilePathList = null;          // file paths
    /**
     * Filled by checkFiles with only the files whose isFileOK() is true, in the order of the path
     * list; both import loops walk this list in that order.
     */
    protected ArrayList <ISeismicFile>    m_seismicFileList     = new ArrayList();
    
    /**
     * Units used to describe the input data (Meters or Feet)
     */
    protected String                      m_units               = "";
    
    /**
     * Dimension: 2D or 3D
     */
    protected String                      m_dimension           = "";
    
    /**
     * Total number of traces, determined as the project is set up for import
     */
    protected long                        m_totalTraces         = 0;
    
    /**
     * Number of traces read during import
     */
    protected long                        m_numRead             = 0;
    
    /**
     * The Echos dictionary used with these files
     */
    protected Echos_Dictionary                   m_dict                = new Echos_Dictionary("Qualavo", true );
    
    // Optional dictionary supplied by the caller; used by checkDict() instead of loading one.
    public    Echos_Dictionary                   SeiDictionary         = null;
    
    /**
     * Information about the grid parameters 
     */
    protected Grid3D_Conversion           m_grid3D              = new Grid3D_Conversion();
    
    /**
     * The logical table used to hold information about distinct shot locations
     */
    protected Table_Abstract              m_shotTable           = new Table_Memory();
    /**
     * Created in prepareTables, so it is set only on the plain import path; the compressed path
     * uses the parsers held by m_pc instead.
     */
    protected TableParser                 m_shotParser;
        
    /**
     * The logical table used to hold information about distinct receiver locations
     */
    protected Table_Abstract              m_receiverTable       = new Table_Memory();
    protected TableParser                 m_receiverParser;
    
    /**
     * The logical table used internally to keep track of the files included in this import
     */
    protected Table_Abstract              m_fileTable           = new Table_Memory();
    /**
     * Column indices returned by column_append in prepareTables; importFile uses them to place
     * each file's values into its row.
     */
    protected int                         m_fileIndex_FileID;
    protected int                         m_fileIndex_Name;
    protected int                         m_fileIndex_Path;
    protected int                         m_fileIndex_Type;
    /**
     * Assigned only in prepareTables, so only the plain path fills a FileType column in the segy
     * table.
     */
    protected int                         m_segyIndex_Type;
    
    /**
     * The logical table used internally to keep track of the files included in this import
     */
    protected Table_Abstract              m_segyTable           = new Table_Memory();
    /**
     * Assigned in both prepareTables and work_compressed, but work() runs only one of the two, so
     * the Name column is appended once.
     */
    protected int                         m_segyIndex_Name;
    
    /**
     * The disk table used to import trace information
     */
    protected TraceTable_Huge              m_diskTable;
    
    /**
     * Total number of traces added from all files, regardless of their source
     */
    protected long                        m_traceCount          = 0;
    
    /**
     * Other values to record
     */
    protected int                         m_channelMax          = Integer.MIN_VALUE;
    /**
     * The two start at opposite extremes so the first channel seen sets both. If no trace has a
     * Trace/Channel entry they keep these extremes, and that is what reaches ProjectDescription.
     */
    protected int                         m_channelMin          = Integer.MAX_VALUE;
    
    /**
     * The current State used during trace header input
     */
    protected int                         m_fileID              = 999;
    /**
     * importFile increments m_fileID before using it, so the first file gets ID 1000, the second
     * 1001, and so on.
     */
    protected long                        m_traceID             = 999;
    
    /**
     * Only the compressed path uses these; each chunk is decimated with this factor after offset
     * removal and filtering.
     */
    public boolean DecimateInput = false;
    public int Decimation = 2;
    
    /**
     * Options for creating a compressed project instead of a plain import
     */
    public boolean CreateCompressed = false;
    /**
     * Passed to the ProjectCreator when it is built; OutputSampleInterval also sets the low-pass
     * cutoff and decides whether the filter runs.
     */
    public boolean Resample = false;
    public float   MaxTime  = 2000.0f;
    public float   OutputSampleInterval = 4.0f;
    /**
     * Worked out once, when m_pc is created from the first non-empty chunk, and then applies to
     * every chunk after that.
     */
    protected boolean RequireFilter = false;
    
    /**
     * Optional: removes traces whose offset is less than the minimum or larger than the maximum
     */
    public boolean  KillOffsets = false;
    /**
     * Bounds used by filterEnsemble, with both ends inclusive; only the compressed path calls it,
     * and only when KillOffsets is true.
     */
    public double   MinOffset = 0.0;
    public double   MaxOffset = 100000.0;
    
    /**
     * Optional: marine options
     */
    public boolean IsMarine = false;
    /**
     * RecBinSize reaches the receiver parser on the plain path and prepareReceiverMarineOptions on
     * the compressed path. A MarineShotLineIncrement above zero gives each file its own shot line
     * number on the compressed path.
     */
    public float RecBinSize = 25.0f;
    public int MarineDecimation = 0;
    public int MarineShotLineIncrement = 0;
    public int MarineShotLineNumber = 0;
    
    /**
     * Optional: create sparse CMPs
     */
    public boolean CreateSparse = false;
    /**
     * Handed to m_pc.prepareSparseCmpOptions when the creator is built; the plain path ignores
     * them.
     */
    public float SparseSpacing = 5000.0f;
    public float SparseRadius = 200.0f;
    
    /**
     * Optional: attempt to kill noisy traces
     */
    public boolean KillNoisy = false;
    /**
     * Handed to m_pc.killNoisyTraces when the creator is built; the plain path ignores them.
     */
    public float NoiseWindow = 100.0f;
    public float NoiseCutoff = 10.0f;

    // Parameters used on import for file traceability
    String _sEchosSurvey;
    /**
     * Written into ProjectDescription.xml as EchosSurvey, EchosHost and EchosLineID, on the plain
     * path only.
     */
    String _sEchosHost;
    int    _iEchosLineID;

    ///////////////////////// SUPPORT FUNCTIONS ///////////////////////////////
    
    /**
     * Constructor
     */
    public Action_ImportPreStackEchosV2( String sEchosSurvey, String sEchosHost, int iEchosLineID ) {
        // Only the traceability values are set here. Description and MemoryRequired are inherited
        // fields, and every other setting comes from Hasher during work().
        _sEchosSurvey  = sEchosSurvey;
        _sEchosHost    = sEchosHost;
        _iEchosLineID  = iEchosLineID;
        Description  = "Import Pre-stack Echos files";
        MemoryRequired = 1024;
    }
            
    /**
     * Read the parameter tree for the object from the given node.
     * There are no data
     */
    @Override
    protected void justReadFromNode() {}
    
    /**
     * Plain-path setup, run after work() has created the project folder. It needs m_projectPath
     * because the TraceTable subfolder goes inside it. On any exception it records the failure and
     * returns false.
     */
    protected boolean prepareTables() {
        try {
            // create file name storage table
            m_fileTable.setName( "FileList" );
            m_fileIndex_FileID = m_fileTable.column_append( "FileID",     DataType.Int  );
            m_fileIndex_Name   = m_fileTable.column_append( "Name",       DataType.Text );
            m_fileIndex_Path   = m_fileTable.column_append( "Directory",  DataType.Text );
            m_fileIndex_Type   = m_fileTable.column_append( "FileType",   DataType.Int  );
            
            // create segy file name storage table
            m_segyTable.setName( "SegyList" );
            m_segyIndex_Name   = m_segyTable.column_append( "Name",       DataType.Text );
            m_segyIndex_Type   = m_segyTable.column_append( "FileType",   DataType.Int  );

            // create trace table
            m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists( m_projectPath, "TraceTable" );
            
            // create receiver table
            m_receiverTable.setName( "Receiver" );
            m_receiverParser = new TableParser( m_receiverTable );
            // Only the receiver parser gets the marine settings; the shot parser keeps its
            // defaults.
            m_receiverParser.IsMarine    = IsMarine;
            m_receiverParser.RecBinSize  = RecBinSize;
                    
            // create shot table
            m_shotTable.setName( "Shot" );
            m_shotParser = new TableParser( m_shotTable );

            // done      
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }
    
    /**
     * A missing Dimension key fails. A value equal to "3D" ignoring case is kept as given (for
     * example "3d"), and any other value such as "2d" or "x" becomes "2D".
     */
    protected boolean checkDimension() {
        try {
            if( !Hasher.string_exists( "Dimension" )) {
                FailureReason = "Dimension not specified";
                Failed        = true;
                return false;
            }
            m_dimension = Hasher.string_get( "Dimension" );
            if( !m_dimension.equalsIgnoreCase( "3D" )) {
                m_dimension = "2D";
            }
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    /**
     * A missing Units key fails. A value equal to "Feet" ignoring case is kept, and anything else
     * becomes "Meters". The same grid size is then used for both bin axes, and those bins drive
     * the inline and crossline values.
     */
    protected boolean checkUnits() {
        try {
            if( !Hasher.string_exists( "Units" )) {
                FailureReason = "Units not specified";
                Failed        = true;
                return false;
            }
            m_units = Hasher.string_get( "Units" );
            if( !m_units.equalsIgnoreCase( "Feet" )) {
                m_units = "Meters";
            }
            double gridSize = Pecos.gridSize( m_units );
            m_grid3D.setBinSize( gridSize, gridSize );
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    /**
     * Relies on m_dict being set first, since each file is created with it. Each good file is
     * opened briefly to add its trace count to m_totalTraces. Files failing isFileOK are skipped
     * without a message.
     */
    protected boolean checkFiles() {
        try {
            if( !Hasher.stringList_exists( "FileList" )) {
                FailureReason = "Echos file list not specified";
                Failed        = true;
                return false;
            }
            m_seismicFilePathList = Hasher.stringList_get( "FileList" );
            for( String fileName : m_seismicFilePathList ) {
                // Create the seismic file.
                EchosSeismicFile seismicFile = XtParadigmTraceFileTools.createNewSeismicTraceFile(fileName, m_dict );
                if( seismicFile.isFileOK() ) {
                    m_seismicFileList.add( seismicFile );
                    // grab trace counts
                    seismicFile.openPecosRAF();
                    // m_totalTraces is later the divisor for the percent-done value, so the check
                    // below also keeps that division away from zero.
                    m_totalTraces += seismicFile.traceCount();
                    seismicFile.closePecosRAF();
                }
            }
            // Fails when every file was rejected or every good file holds no traces.
            if( m_totalTraces < 1 ) {
                FailureReason = "No valid Echos files specified";
                Failed        = true;
                return false;
            }
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }
    
    /**
     * Depends on m_projectName, so work() calls checkName first. For a parent "/data" and name
     * "L7" it rejects the run if "/data/L7" or "/data/L7.xtref" already exists. The compressed
     * path keeps the m_projectPath set here, while the plain path replaces it with the folder it
     * creates.
     */
    protected boolean checkParentPath() {
        try {
            if( !Hasher.string_exists( "ParentPath" )) {
                FailureReason = "Parent path not specified";
                Failed        = true;
                return false;
            }
            m_parentPath = Hasher.string_get( "ParentPath" );
            if( !Tools_FileSystem.exists_path( m_parentPath )) {
                FailureReason = "Parent path not valid";
                Failed        = true;
                return false;
            }

            String projectPath = m_parentPath + "/" + m_projectName;
            m_projectPath      = m_parentPath + "/" + m_projectName + ".xtref";
            if( Tools_FileSystem.exists_path( projectPath )) {
                FailureReason = "Project path already exists";
                Failed        = true;
                return false;
            }
            if( Tools_FileSystem.exists_path( m_projectPath )) {
                FailureReason = "Project path already exists";
                Failed        = true;
                return false;
            }
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    /**
     * A dictionary set by the caller in SeiDictionary replaces m_dict and skips the file lookup.
     * Otherwise m_dict is pointed at the DictionaryFile name. Either way it must pass
     * isValidPreStack.
     */
    protected boolean checkDict() {
        try {
            String dictName;
            if( SeiDictionary != null ) {
                m_dict = SeiDictionary;
            }
            else {
                if( !Hasher.string_exists( "DictionaryFile" )) {
                    FailureReason = "Dictionary file name not specified";
                    Failed        = true;
                    return false;
                }
                dictName = Hasher.string_get( "DictionaryFile" );              
                // Point the Echos Dictionary at the file.
                m_dict.setOpenFileName( dictName );
                if( !m_dict.isFileNameValid() ) {
                    FailureReason = "Dictionary name not valid";
                    Failed        = true;
                    return false;
                }
            }
            if( !m_dict.isValidPreStack() ) {
                FailureReason = "Not a valid pre-stack dictionary";
                Failed        = true;
                return false;
            }
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    /**
     * Names of length 0 or 1 are rejected: "A" fails and "AB" passes.
     */
    protected boolean checkName() {
        try {
            if( !Hasher.string_exists( "ProjectName" )) {
                FailureReason = "ProjectName not specified";
                Failed        = true;
                return false;
            }
            m_projectName = Hasher.string_get( "ProjectName" );                
            if( m_projectName.length() <= 1 ) {
                FailureReason = "m_projectName name not valid";
                Failed        = true;
                return false;
            }
            return true;
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    /**
     * Stays null until importFile_Compressed finds its first chunk with traces. Its non-null state
     * also marks that the first file's marine line number has already been given out.
     */
    protected ProjectCreator m_pc  = null;
    
    /**
     * Create a compressed project from the Echos data. Everything is done
     * at work time through a ProjectCreator.
     * @param messageServer
     * @return 
     */
    public boolean work_compressed( IProgressMonitor messageServer ) {
        // Only the Name column is set up, and importFile_Compressed adds one row per file. After
        // the loop, including after a halt, the segy table is saved to the .xtref path from
        // checkParentPath and the creator is finished. Failures here go to ExceptionMonitor only;
        // FailureReason and Failed are not set.
        try {
            // create the logical memory tables
            m_segyTable.setName( "SegyList" );
            m_segyIndex_Name   = m_segyTable.column_append( "Name",       DataType.Text );

            // process the data
            for( ISeismicFile seismicFile : m_seismicFileList ) {
                // A halt stops further files from starting, but the table save and m_pc.done()
                // below still run.
                if( Halt ) break;
                importFile_Compressed( seismicFile, messageServer );
            }
            
            // save tables
            m_segyTable.saveToPath( m_projectPath );
            // Finishes the creator built during the first non-empty chunk, after every file has
            // been merged into it.
            m_pc.done();
            if( IsMarine ) {
                if( MarineShotLineIncrement > 0 ) {
                    // Writes the shot line number given to each file, one line per file.
                    saveMarineFileList();
                }
            }
            // all done
            return true;
        }
        catch( Exception error ){
            ExceptionMonitor.add( error );
            return false;
        }
    }

    @Override
    public boolean work( IProgressMonitor messageServer ) {
        try {
            // set the database drive to be used for this project
            String driverName = "HSQLDB";
            // The driver is set on the shared application data before any tables exist, and is
            // also recorded as DriverName in the parameter tree.
            SharedApplicationData.singleton().setDatabaseDriver( driverName );

            // check essential information
            if( !checkUnits()      ) return false;
            if( !checkDimension()  ) return false;
            if( !checkDict()       ) return false;
            if( !checkFiles()      ) return false;
            if( !checkName()       ) return false;
            if( !checkParentPath() ) return false;
            
            // check create versus import option
            if( CreateCompressed ) {
                // Returns before any project folder is created or prepareTables runs; the
                // compressed path builds its output through the ProjectCreator instead.
                return work_compressed( messageServer );
            }

            // prepare the destination path
            String projectFolder = m_projectName + ".xtref";
            // m_projectPath becomes the returned folder, and TraceTable, Versions and every saved
            // file are placed under it.
            m_projectPath = Tools_FileSystem.confirmSubDirectoryExists( m_parentPath, projectFolder );

            // prepare tables
            if( !prepareTables() ) {
                return false;
            }

            // process the files
            // m_segyTable is loaded with the file names as they are processed
            for( ISeismicFile seismicFile : m_seismicFileList ) {
                // Each importFile reads a whole file chunk by chunk, adding rows to the file and
                // segy tables and appending traces to m_diskTable.
                if( Halt ) break;
                importFile( seismicFile, messageServer );
            }
            
            // final clean up
            m_diskTable.finishedAppending(null);
            if( Halt ) {
                Tools_FileSystem.deletePathIfExists( m_projectPath );
                FailureReason = "Import halted";
                Failed = true;
                return false;
            }
            // The reference is dropped, and a new wrapper over the same folder is built to create
            // the indices, as the progress message says; the wrapper object itself is not kept.
            m_diskTable= null;
            
            messageServer.setMessage_Level1( "Creating trace table indices" );
            new TraceTable_Huge_Wrapper( m_traceTablePath );

            
            // create the current version path
            messageServer.setMessage_Level1( "Save tables" );
            // Creates Versions/Default inside the project, which holds the geometry database.
            String versionsPath = Tools_FileSystem.confirmSubDirectoryExists( m_projectPath, "Versions" );
            String currentPath  = Tools_FileSystem.confirmSubDirectoryExists( versionsPath,  "Default" );
            
            // save original versions of the tables in the logical locations
            m_fileTable.saveToPath( m_projectPath     );
            m_segyTable.saveToPath( m_projectPath      );
            
            // upload shots, receivers, and file table to database table
            String fileNameDB = currentPath + "/geometry.db";
            // geometry.db is opened inside Versions/Default; the shot, receiver and file tables
            // are copied into it below.
            IDatabaseConnection db = Tools_JDBC.getConnection( false, fileNameDB );
            // Times the table upload and prints the elapsed milliseconds to standard output.
            long start = System.currentTimeMillis();

            
            // Each table first gets a matching database table, then all its rows are appended,
            // starting at row 0.
            db.createDatabaseTable(m_shotTable);
            db.appendTable( m_shotTable, 0 );
            
            db.createDatabaseTable(m_receiverTable);
            db.appendTable( m_receiverTable, 0 );
                        
            db.createDatabaseTable(m_fileTable);
            db.appendTable( m_fileTable, 0 );
            
            long end = System.currentTimeMillis();
            System.out.println( "stuff into disk database = " + Long.toString(end-start) );
            
            // add more columns to the disk table
            
            db.addColumn("Shot", "Killed", DataType.Bool );
            db.executeUpdateStatement( String.format( "UPDATE Shot Set %s = FALSE", "Killed" ) );
            db.addColumn("Receiver", "Killed", DataType.Bool );
            db.executeUpdateStatement( String.format( "UPDATE Receiver Set %s = FALSE", "Killed" ) );
            db.addColumn("Shot", "InitialElevation", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Shot Set %s = %s","InitialElevation","Elevation" ) );
            db.addColumn("Shot", "InitialEasting", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Shot Set %s = %s","InitialEasting","Easting" ) );
            db.addColumn("Shot", "InitialNorthing", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Shot Set %s = %s","InitialNorthing","Northing" ) );
            db.addColumn("Receiver", "InitialElevation", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Receiver Set %s = %s","InitialElevation","Elevation" ) );
            db.addColumn("Receiver", "InitialEasting", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Receiver Set %s = %s","InitialEasting","Easting" ) );
            db.addColumn("Receiver", "InitialNorthing", DataType.Double );
            db.executeUpdateStatement( String.format( "UPDATE Receiver Set %s = %s","InitialNorthing","Northing" ) );
            
            // populate parameters
            
            // set the dictionary file name
            String dictFileName = m_projectPath + "/ImportMap." + Echos_Dictionary.FileSuffix;
            m_dict.setFileName( dictFileName );
            
            // save the grid information
            String gridFile = m_projectPath + "/GridDefinition3D.xml";
            // Saves the grid whose bin size checkUnits set.
            m_grid3D.save( gridFile );
            
            // create the parameter tree
            ParameterTree p = new ParameterTree();
            Date date = new Date();
            String dateCreated = date.toString();
            p.string_put( "DriverName",        driverName             );
            p.string_put( "Units",             m_units                );
            p.string_put( "Dimension",         m_dimension            );
            p.bool_put(   "HasSeismic",        true                   );
            p.bool_put(   "HasShots",          true                   );
            p.bool_put(   "HasReceivers",      true                   );
            p.int_put(    "ShotCount",         m_shotTable.row_count()         );
            p.int_put(    "ReceiverCount",     m_receiverTable.row_count()     );
            // TraceCount uses m_traceCount, the traces actually appended to the disk table, not
            // m_numRead, the traces read.
            p.long_put(   "TraceCount",        m_traceCount           );
            p.string_put( "Origin",            "ECHOS"                );
            p.string_put( "EchosSurvey",       _sEchosSurvey          );
            p.string_put( "EchosHost",         _sEchosHost            );
            p.int_put(    "EchosLineID",       _iEchosLineID          );
            p.string_put( "DictionaryFile",    dictFileName           );
            p.string_put( "DateCreated",       dateCreated            );
            p.string_put( "DateLastOpened",    dateCreated            );
            p.string_put( "DateCreated",       dateCreated            );
            // These keep Integer.MIN_VALUE and Integer.MAX_VALUE when no trace carried a
            // Trace/Channel entry.
            p.int_put(    "ChannelMax",        m_channelMax           );
            p.int_put(    "ChannelMin",        m_channelMin           );
            
            // save the parameter tree
            String paramFileName = m_projectPath + "/ProjectDescription.xml";
            p.save( paramFileName );
            
            // save the shot and receiver parse objects
            String shotConFile = m_projectPath + "/ShotConflicts.xml";
            // Each parser writes the geometry conflicts it recorded while handling ensembles.
            m_shotParser.saveConflicts( shotConFile );
            String recConFile = m_projectPath + "/ReceiverConflicts.xml";
            m_receiverParser.saveConflicts( recConFile );
            
            // finished
            return true;
        }
        catch( Exception error ) {
            // Any exception during the plain path ends the run with the exception message as
            // FailureReason.
            ExceptionMonitor.add( error );
            FailureReason = error.getMessage();
            Failed        = true;
            return false;
        }
    }

    
    /**
     * Widens m_channelMin and m_channelMax over every trace in the ensemble. It returns at once
     * when the dictionary has no Trace/Channel entry, and it logs errors without rethrowing them.
     */
    protected void updateChannelRange( Ensemble ensemble ) {
        try {
            if( !ensemble.dictionary().containsEntry( "Trace", "Channel" )) return;
            int index = ensemble.dictionary().getEntryIndex( "Trace", "Channel" );
            for( int n = 0; n < ensemble.traceCount(); n++ ) {
                int chan = ensemble.trace( n ).header().getInt( index );
                m_channelMax = Math.max( m_channelMax, chan );
                m_channelMin = Math.min( m_channelMin, chan );
            }
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
    }

    /**
     * Diagnostic output: for each trace whose Shot/FFID equals 2 it prints FFID, FileID and
     * IndexInFile. It needs the Trace FileID and IndexInFile entries that importFile adds, and it
     * runs only when TestUL is true.
     */
    protected void   testUL( Ensemble ensemble, long startIndexInFile ) {
        try {
            if( !ensemble.dictionary().containsEntry( "Shot", "FFID" )) return;
            int indexFFID         = ensemble.dictionary().getEntryIndex( "Shot", "FFID" );
            int indexFileID       = ensemble.dictionary().getEntryIndex( "Trace", "FileID" );
            int indexIndexInFile  = ensemble.dictionary().getEntryIndex( "Trace", "IndexInFile" );
            for( int n = 0; n < ensemble.traceCount(); n++ ) {
                int ffid = ensemble.trace( n ).header().getInt(indexFFID);
                int fileID = ensemble.trace(n).header().getInt(indexFileID);
                long fileIndex = ensemble.trace(n).header().getLong(indexIndexInFile);
                if( ffid == 2 ) {
                    String s = String.format( "FFID = %d, FileID = %d,  IndexInFile = %d", ffid, fileID, fileIndex );
                    System.out.println( s );
                }
            }           
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
    }
    
    /**
     * Processes one chunk in this order: channel range, header stamping, geometry parsing, default
     * pick values, inline and crossline, then append. The parsers see the stamped FileID and
     * IndexInFile values, and the disk table receives every header set here.
     */
    protected void   mergeEnsemble( long startIndexInFile, Ensemble ensemble ) {
        try {
            // pick out channel values
            updateChannelRange( ensemble );
            
            // set the FileID, IndexInFile, and visual flags
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "Flags",       0, 0, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FileID",      0, m_fileID, 0 );
            Tools_Ensemble.setHeaderLong(  ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "Killed",      0, 0, 0 );

            // record geometry
            m_shotParser.handleEnsemble( ensemble );
            // Both parsers add any new shot or receiver locations from this chunk to m_shotTable
            // and m_receiverTable and count geometry conflicts.
            m_receiverParser.handleEnsemble( ensemble );
            
            // allocate picking arrays
            if( !m_dict.hasEntry( "Trace", "FBP_User" )) {
                Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_User", 0, -9999, 0 );
            }
            if( !ensemble.dictionary().containsEntry( "Trace", "FBP_User" )) {
                Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_User", 0, -9999, 0 );
            }
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back1", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back2", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back3", 0, -9999, 0 );
            Tools_Ensemble.setHeaderFloat( ensemble, "Trace", "FBP_PickPredDT", -9999.0f );
            Tools_Ensemble.setHeaderFloat( ensemble, "Trace", "FBP_PickPredVNS", -9999.0f );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_AMP", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_PickT", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_TAP", 0, -9999, 0 );

            // compute inline and crossline
            Tools_Ensemble.computeInlineCrossline( ensemble, m_grid3D );
            
            // lazy create the trace table
            if( m_diskTable == null ) {
                m_diskTable = new TraceTable_Huge( m_traceTablePath, "Trace", ensemble, 6 );
            }        

            // add the traces
            int numAdded = m_diskTable.appendEnsemble( ensemble );
            // Counts what the disk table reports as appended, which feeds TraceCount in the
            // project description.
            m_traceCount += numAdded;
        }
        
        catch( Exception error ) {
            // An exception ends only this chunk's merge; importFile logs nothing more and moves on
            // to the next chunk.
            ExceptionMonitor.add( error );
        }
    }

    /**
     * When true, importFile calls testUL on each merged chunk.
     */
    public boolean TestUL = false;
    
    /**
     * Handles one file on the plain path. It assigns the next file ID, adds a row to both the file
     * and segy tables, builds one Ensemble whose dictionary comes from m_dict, then reads the file
     * in chunks of 2000 traces. The file is closed in the finally block whatever happens.
     */
    protected void importFile( ISeismicFile seismicFile, IProgressMonitor messageServer ) {
        try {
            if( Halt ) return;
            
            // copy file information
            m_fileID++;
            int fileRow = m_fileTable.row_increment();
            m_fileTable.putInt(  fileRow, m_fileIndex_FileID,  m_fileID );
            String sName       = seismicFile.getName();
            String sDirectory  = seismicFile.getDirectory();
            int    iFileType   = seismicFile.getFileType().toInt();
            m_fileTable.putString( fileRow, m_fileIndex_Name,  sName      );
            m_fileTable.putString( fileRow, m_fileIndex_Path,  sDirectory );
            m_fileTable.putInt(    fileRow, m_fileIndex_Type,  iFileType  );
            int segyRow = m_segyTable.row_increment();
            m_segyTable.putString( segyRow, m_segyIndex_Name,  sName      );
            m_segyTable.putInt(    segyRow, m_segyIndex_Type,  iFileType );
            
            // create ensemble
            Ensemble ensemble = new Ensemble();
            // The dictionary is prepared once per file, and the same Ensemble is cleared and
            // refilled for every chunk.
            m_dict.prepareSeismicHeaderDictionary(ensemble.dictionary());
    
            // prepare file
            int startIndex     = 0;
            int tracesPerChunk = 2000;
            seismicFile.openPecosRAF();
            long nTraces = seismicFile.traceCount();
            
            // Both entries are added to the ensemble dictionary, and the returned indices are used
            // to stamp each placeholder trace below.
            int iHeaderFileID      = ensemble.dictionary().addEntry( "Trace", "FileID",      DataType.Int  );
            int iHeaderIndexInFile = ensemble.dictionary().addEntry( "Trace", "IndexInFile", DataType.Long );
                        
            // read traces
            while( (startIndex < nTraces) && (!Halt) ) {
                // With nTraces = 4500 the chunks are 0 to 1999, 2000 to 3999 and 4000 to 4499,
                // where the minimum cuts the last one to 500. The loop then stops because
                // startIndex reaches 6000.
                long lastIndex  = startIndex + tracesPerChunk - 1;
                lastIndex       = Math.min( lastIndex, nTraces-1 );
                long numLong    = lastIndex - startIndex + 1;
                if( numLong > Integer.MAX_VALUE ) {
                    throw new java.lang.Exception( "importFile(): trace import: chunk size too large!" );
                }
                int num = (int) numLong;
                // Removes the previous chunk's traces before the new placeholders are added.
                ensemble.clearTraces( false );    
                if( num >= 1 ) {
                    // prepare FileID and IndexInFile
                    for( int n = 0; n < num; n++ ) {
                        // Each empty trace is tagged with this file's ID and its index in the file
                        // before populateEnsembleWithData fills the ensemble.
                        long index = startIndex + n;
                        EnsembleTrace trace = ensemble.addTrace();
                        trace.header().putInt( iHeaderFileID,      m_fileID   );
                        trace.header().putLong( iHeaderIndexInFile, index       );
                    }
                    
                    // read the file information
                    seismicFile.populateEnsembleWithData( ensemble, m_fileID, true, false );
                    
                    // merge
                    mergeEnsemble( startIndex, ensemble );
                    
                    // test UL
                    if( TestUL ) {
                        testUL( ensemble, startIndex );
                    }
                }
                // Counts the traces left in the ensemble after merging, or zero when the chunk was
                // empty.
                m_numRead += ensemble.traceCount();
                
                // update the logging
                String s = String.format( "%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count() );
                messageServer.setMessage_Level1( s );
                s = String.format( "Number of geometry conflicts: %d shot, %d receiver", m_shotParser.totalConflicts(), m_receiverParser.totalConflicts() );
                messageServer.setMessage_Level2( s );
                // m_totalTraces is at least 1 because of checkFiles, and 100.0 keeps the division
                // in double; for example 3000 of 12000 traces gives 25.0.
                messageServer.setPercentDone( 100.0 * m_numRead / m_totalTraces );
                
                // increment
                startIndex += tracesPerChunk;
                
            }
            
            // debug
            System.out.println( String.format( "%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count() ));
            
            // all done
            System.gc();
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
        
        finally {
            try {
                // Runs on success, on a halt and after an exception; a failure while closing is
                // only logged.
                seismicFile.closePecosRAF();
            }
            catch( Exception error ) {
                ExceptionMonitor.add( error );
            }
        }
    }
    
    /**
     * Removes every trace whose shot-to-receiver distance lies outside MinOffset to MaxOffset,
     * both inclusive. It does nothing if any of the four coordinate entries is missing. It walks
     * from the last trace to the first so removing trace n does not shift traces not yet checked.
     */
    public void  filterEnsemble( Ensemble ensemble ) {
        try {
            boolean okay = ensemble.dictionary().containsEntry( "Shot", "Easting"  ) &&
                           ensemble.dictionary().containsEntry( "Shot", "Northing" ) &&
                           ensemble.dictionary().containsEntry( "Receiver", "Easting"  ) &&
                           ensemble.dictionary().containsEntry( "Receiver", "Northing" );
            if( !okay ) return;

            int indexSX  = ensemble.dictionary().getEntryIndex( "Shot",     "Easting"  );
            int indexSY  = ensemble.dictionary().getEntryIndex( "Shot",     "Northing" );
            int indexRX  = ensemble.dictionary().getEntryIndex( "Receiver", "Easting"  );
            int indexRY  = ensemble.dictionary().getEntryIndex( "Receiver", "Northing" );

            for( int n = ensemble.traceCount()-1; n >= 0; n-- ) {
                EnsembleTrace trace = ensemble.trace( n );
                double sx = trace.header().getDouble(indexSX);
                double sy = trace.header().getDouble(indexSY);
                double rx = trace.header().getDouble(indexRX);
                double ry = trace.header().getDouble(indexRY);
                double dx = rx - sx;
                double dy = ry - sy;
                // For a shot at (0,0) and a receiver at (300,400) the offset is 500, which the
                // default range of 0 to 100000 keeps. The tiny added term gives a zero offset of
                // about 1e-15, which still passes a MinOffset of 0.
                double off = Math.sqrt(1.0e-30 + dx*dx + dy*dy );
                boolean ok = (off >= MinOffset) && (off <= MaxOffset);
                if( !ok ) {
                    ensemble.removeTrace( n );
                }
            }             
        }
        
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
    }
    
    /**
     * Low pass filter
     */
    protected EnsembleWorker_ButterworthLowPass m_filterLP = new EnsembleWorker_ButterworthLowPass();

    
    /**
     * Local class for storing information about each marine shot line input
     */
    protected class MarineFileInfo {
        public int ShotLineNumber = 0;
        public String FileName = "";
        public MarineFileInfo( int shotLine, String fileName ) {
            ShotLineNumber = shotLine;
            FileName       = fileName;
        }
    }
    
    /**
     * Support function to add a marine file list
     * @param shotLine
     * @param fileName 
     */
    protected void addMarineFileInfo( int shotLine, String fileName ) {
        // Called once per file on the compressed path when marine line numbering is on.
        MarineFileList.add( new MarineFileInfo( shotLine, fileName ));
    }
    
    protected ArrayList <MarineFileInfo> MarineFileList = new ArrayList<MarineFileInfo>();

    /**
     * Save the current file list for marine data
     */
    protected void saveMarineFileList() {
        // Writes nothing when the list is empty. Otherwise it writes MarineShotFile.txt in the
        // project path, with lines such as "20    name", the number and the name separated by four
        // spaces.
        try {
            if( MarineFileList.size() < 1 ) return;
            String fileName = m_projectPath + "/MarineShotFile.txt";
            BufferedWriter writer = new BufferedWriter( new FileWriter( fileName ));
            for( MarineFileInfo m : MarineFileList ) {
                String s = String.format( "%d    %s", m.ShotLineNumber, m.FileName );
                writer.write( s );
                writer.newLine();
            }
            writer.close();
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
    }
    
    /**
     * Similar to importFile, but with compression
     * @param seismicFile
     * @param messageServer 
     */
    protected void importFile_Compressed( ISeismicFile seismicFile, IProgressMonitor messageServer ) {
        // Compressed-path version of importFile. It records the file name in the segy table, loads
        // the file in fixed chunks of 2000 indices, builds m_pc from the first non-empty chunk,
        // and then offset-filters, low-passes and decimates each chunk as the options require
        // before merging it into m_pc.
        try {
            if( Halt ) return;
            
            // copy file information
            int segyRow = m_segyTable.row_increment();
            String sFilePath = seismicFile.getName();
            m_segyTable.putString( segyRow, m_segyIndex_Name,  sFilePath );
            
            // create ensemble
            seismicFile.setDictionary( m_dict );
            seismicFile.clearImportLimitList();
            for( ImportLimit lim : ImportLimitList ) {
                seismicFile.addImportLimit( lim );
            }
            Ensemble ensemble = new Ensemble();
    
            // prepare file
            int startIndex     = 0;
            int tracesPerChunk   = 2000;
            long[] indices;
            // The same array of 2000 indices is reused for every chunk and always passed at full
            // length. Only entries below nTraces are counted as valid: with nTraces = 4500 the
            // third chunk holds 4000 to 5999, of which 500 are valid.
            indices = new long[tracesPerChunk];
            // send to creator
            Logger logger = Logger.getLogger( "test" );
            
            // check marine file increment
            if( (m_pc != null) && IsMarine && (MarineShotLineIncrement > 0) ){
                addMarineFileInfo( MarineShotLineNumber, seismicFile.getName() );
                m_pc.shotParser().DefaultLineNumber = MarineShotLineNumber;
                MarineShotLineNumber += MarineShotLineIncrement;
            }
            
            seismicFile.openPecosRAF();
            long nTraces = seismicFile.traceCount();
                        
            // read traces
            while( (startIndex < nTraces) && (!Halt) ) {
                
                // set indices
                int numValidIndices = 0;
                for( int i = 0; i < indices.length; i++ ) {
                    indices[i] = i + startIndex;
                    if( indices[i] < nTraces ) {
                        numValidIndices++;
                    }
                }
                
                // load ensemble
                ensemble.clearTraces( false );
                seismicFile.populateEnsemble( ensemble, indices, indices.length, true, true );
                
                // process
                if( ensemble.traceCount() >= 1 ) {
                    // get metadata
                    int traceCount = ensemble.traceCount();

                    
                    // initialize project creator
                    if( m_pc == null ) {
 
                        // The input sample count and interval for the whole project come from the
                        // first trace of the first non-empty chunk.
                        int inputSampleCount = ensemble.trace(0).data().length();
                        float inputSampleRate = ensemble.trace(0).data().getSampleInterval();
                        // Filtering is needed when the input and output intervals differ by more
                        // than 0.1. For an output interval of 4, nyquist is 500 / 4 = 125, and 0.6
                        // × 125 = 75 lies within the 25 to 80 clamp. For an interval of 2 the
                        // value 150 is clamped to 80, and for 8 it is 37.5.
                        final double diff = Math.abs( inputSampleRate - OutputSampleInterval ); 
                        RequireFilter = (diff > 0.1f);
                        final double nyquist = 500.0 / OutputSampleInterval;
                        double cutoff = 0.6 * nyquist;
                        cutoff = Math.max( cutoff, 25 );
                        cutoff = Math.min( cutoff, 80 );
                        m_filterLP.parameterTree().int_put(  "Length",    41 );
                        m_filterLP.parameterTree().int_put(  "PoleCount",  4 );
                        m_filterLP.parameterTree().double_put( "Frequency",cutoff);
                                                

                        // this is the first time
                        // scan the first ensemble for information
                        String canonHome = SharedApplicationData.singleton().homeDirectory();
                        // The metric flag is true only when m_units is "Meters", and the 3D flag
                        // only when m_dimension equals "3D". MaxTime, Resample and
                        // OutputSampleInterval are passed on as set.
                        m_pc = new ProjectCreator( logger, canonHome, m_projectName, "SEGY", true, MaxTime, 
                                        inputSampleCount, inputSampleRate, 
                                        ensemble.dictionary(), m_units.equalsIgnoreCase( "Meters" ), m_dimension.equalsIgnoreCase( "3D" ), 
                                        Resample, OutputSampleInterval );
                        // The marine, sparse and noisy-trace options are applied once, here, and
                        // so cover every later file as well.
                        if( IsMarine ) {
                            m_pc.prepareReceiverMarineOptions( RecBinSize, MarineDecimation );
                            if( MarineShotLineIncrement > 0 ) {
                                // The first file's line number equals the increment, and the
                                // counter moves on so the next file gets twice the increment.
                                MarineShotLineNumber = MarineShotLineIncrement;
                                m_pc.shotParser().ForceLineToBeDefault = true;
                                m_pc.shotParser().DefaultLineNumber = MarineShotLineNumber;
                                addMarineFileInfo( MarineShotLineNumber, seismicFile.getName() );
                                MarineShotLineNumber += MarineShotLineIncrement;
                            }
                        }
                        if( CreateSparse ) {
                            m_pc.prepareSparseCmpOptions( SparseSpacing, SparseRadius );
                        }
                        if( KillNoisy ) {
                            m_pc.killNoisyTraces( NoiseWindow, NoiseCutoff );
                        }
                    }
                    
                    // kill the offsets
                    if( KillOffsets ) {
                        filterEnsemble( ensemble );
                    }
                    
                    // perform work
                    if( RequireFilter ) {
                        m_filterLP.performWork( ensemble );
                    }
                    
                    if( DecimateInput ) {
                        ensemble.decimate( Decimation );
                    }
                    
 
                    // merge
                    m_pc.mergeEnsemble( ensemble );
                    
                }
               
                // update the traceCount
                m_numRead += numValidIndices;
                
                // update the logging
                if( m_pc != null ) {
                    String s = String.format( "%d traces, %d shots, %d receivers", m_numRead, m_pc.shotTable().row_count(), m_pc.receiverTable().row_count() );
                    messageServer.setMessage_Level1( s );
                    s = String.format( "Number of geometry conflicts: %d shot, %d receiver", m_pc.shotParser().totalConflicts(), m_pc.receiverParser().totalConflicts() );
                    messageServer.setMessage_Level2( s );
                }
                messageServer.setPercentDone( 100.0 * m_numRead / m_totalTraces );
                
                // increment
                startIndex += tracesPerChunk;
                
            }
                        
            // all done
            System.gc();
        }
        catch( Exception error ) {
            ExceptionMonitor.add( error );
        }
        
        finally {
            try {
                // Closes the file whether the loop ended normally, was halted or threw; an error
                // while closing is only logged.
                seismicFile.closePecosRAF();
            }
            catch( Exception error ) {
                ExceptionMonitor.add( error );
            }
        }
    }
    
}
