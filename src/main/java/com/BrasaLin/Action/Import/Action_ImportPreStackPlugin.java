/*
 * Imports pre-stack seismic files through an IPlugin reader and builds a project on disk,
 * following one of two paths chosen by CreateCompressed. work first reads options from Hasher and
 * runs a chain of check methods that fill the fields every later step relies on: units, dimension,
 * the checked file list with its trace total, the project name and then the project path. On the
 * uncompressed path, importFile reads each file ensemble by ensemble, and mergeEnsemble appends
 * each one to a TraceTable_Huge on disk while the shot and receiver parsers collect geometry. work
 * then writes the geometry to an HSQLDB database along with the grid and the project description.
 * On the compressed path, importFile_Compressed passes each gather through an RMS worker and
 * optional offset, filter and decimation steps, then hands it to a ProjectCreator that is built
 * from the first gather holding traces.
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
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Project.ProjectCreator;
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
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Every check and work method reports failure the same way: it sets FailureReason and Failed and
 * returns false, so the caller can stop at the first failed step.
 */
public class Action_ImportPreStackPlugin extends Action_Base
{

    /**
     * Reader for one file format; it opens, describes and reads the input files, and is called on
     * both import paths.
     */
    protected IPlugin m_plugin;
    protected String m_projectName = "";
    protected String m_projectPath = "";
    protected String m_parentPath = "";
    protected String m_traceTablePath = "";
    /**
     * Raw list from the "FileList" option; it is handed to the plugin before any file is checked.
     */
    protected ArrayList<String> m_fileList = null;
    /**
     * Only the files that the plugin's checkFile accepted; both import loops walk this list, not
     * m_fileList.
     */
    protected ArrayList<String> m_fileListChecked = new ArrayList<String>();
    protected String m_dimension = "";
    protected String m_units = "";
    /**
     * Created lazily by mergeEnsemble from the first ensemble, then finished and cleared to null
     * in work before the index wrapper is built.
     */
    protected TraceTable_Huge m_diskTable;
    /**
     * Sum of the plugin's trace counts for the accepted files; it serves as the denominator for
     * percent-done and is saved as TraceCount, even if fewer traces are actually read.
     */
    protected int m_traceCount = 0;
    protected int m_tracesRead = 0;
    /**
     * Starts at the opposite extreme so the first channel seen replaces both bounds; if no
     * ensemble carries a Channel header, these sentinel values are what gets saved.
     */
    protected int m_channelMax = Integer.MIN_VALUE;
    protected int m_channelMin = Integer.MAX_VALUE;
    /**
     * Shot and receiver geometry tables; they are filled through m_shotParser and m_receiverParser
     * on the uncompressed path only.
     */
    protected Table_Abstract m_shotTable = new Table_Memory();
    protected Table_Abstract m_receiverTable = new Table_Memory();
    protected TableParser m_shotParser;
    protected TableParser m_receiverParser;
    protected Table_Abstract m_fileTable = new Table_Memory();
    /**
     * Column indices returned by column_append in prepareTables; they are valid only after that
     * method has run.
     */
    protected int m_fileIndex_FileID;
    protected int m_fileIndex_Name;
    protected int m_fileIndex_Path;
    /**
     * Incremented before each file is recorded, so the first imported file gets FileID 1000, the
     * next 1001, and so on.
     */
    protected int m_currentFileID = 999;
    protected Table_Abstract m_datasetTable = new Table_Memory();
    protected int m_datasetIndex_Name;
    /**
     * Bin size is set in checkUnits; mergeEnsemble uses the grid to compute inline and crossline
     * values, and work saves it as GridDefinition3D.xml.
     */
    protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

    /**
     * With DecimateInput on, each compressed-path gather is passed to ensemble.decimate with
     * Decimation just before merging.
     */
    public boolean DecimateInput = false;
    public int Decimation = 2;
    
    /**
     * Chooses the ProjectCreator path in work; every option below this one is read only by
     * importFile_Compressed.
     */
    public boolean CreateCompressed = false;
    public boolean Resample = false;
    /**
     * MaxTime is passed to ProjectCreator; OutputSampleInterval drives both the filter decision
     * and the low-pass cutoff computed from the first gather.
     */
    public float MaxTime = 2000.0f;
    public float OutputSampleInterval = 4.0f;
    public boolean RequireFilter = false;

    
    /**
     * Offsets outside the range MinOffset to MaxOffset are removed by filterEnsemble when
     * KillOffsets is set.
     */
    public boolean KillOffsets = false;
    public double MinOffset = 0;
    public double MaxOffset = 100000;
    
    
    /**
     * IsMarine and RecBinSize are copied into the receiver parser by prepareTables and into the
     * ProjectCreator marine options; the shot-line fields number the files when
     * MarineShotLineIncrement is above zero.
     */
    public boolean IsMarine = false;
    public float RecBinSize = 25.0f;
    public int MarineDecimation = 0;
    public int MarineShotLineIncrement = 0;
    public int MarineShotLineNumber = 0;
            
    /**
     * Spacing and radius are passed to prepareSparseCmpOptions when the project creator is built.
     */
    public boolean CreateSparse = false;
    public float SparseSpacing = 5000.0f;
    public float SparseRadius = 200.0f;
    
    /**
     * Window and cutoff are passed to killNoisyTraces when the project creator is built.
     */
    public boolean KillNoisy = false;
    public float NoiseWindow = 100.0f;
    public float NoiseCutoff = 10.0f;
            
    /**
     * Pairs a file with the shot line number it was given, for the list written to
     * MarineShotFile.txt.
     */
    protected class MarineFileInfo
    {
        public int ShotLineNumber = 0;
        public String FileName = "";
        public MarineFileInfo( int shotLine, String fileName)
        {
           ShotLineNumber = shotLine;
           FileName = fileName;
        }
        
    }
    
    protected ArrayList<MarineFileInfo> MarineFileList = new ArrayList<MarineFileInfo>();
    /**
     * Null until the first gather that still holds traces after RMS; work_compressed calls done on
     * it after all files are read.
     */
    protected ProjectCreator m_projectCreator;
    protected Ensemble m_ensemble;
    /**
     * Filter settings are chosen once, when the project creator is built, and then applied to
     * every gather while RequireFilter is true.
     */
    protected EnsembleWorker_ButterworthLowPass m_filterLP = new EnsembleWorker_ButterworthLowPass();
    
    
    /**
     * The description includes the plugin's file type; any exception from the plugin is recorded,
     * and the object is still built.
     */
    public Action_ImportPreStackPlugin( IPlugin plugin )
    {
        try
        {
            m_plugin = plugin;
            String fileLabel = plugin.getImportFileType();
            Description = "Import Pre-stack " + fileLabel + " files";
            MemoryRequired = 1024;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }

    }

    /**
     * Needs m_projectPath set to the created project folder, because the TraceTable directory is
     * made inside it; work calls this only after confirmSubDirectoryExists.
     */
    protected boolean prepareTables()
    {
        try
        {          
            m_fileTable.setName( "FileList");
            m_fileIndex_FileID = m_fileTable.column_append( "FileID", DataType.Int );
            m_fileIndex_Name = m_fileTable.column_append( "Name", DataType.Text );
            m_fileIndex_Path = m_fileTable.column_append( "Directory", DataType.Text );
           
            m_datasetTable.setName( "DatasetList");
            m_datasetIndex_Name = m_datasetTable.column_append( "Name", DataType.Text );
            
            m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists( m_projectPath, "TraceTable" );

            m_shotTable.setName( "Shot" );
            m_shotParser = new TableParser( m_shotTable );
            m_receiverTable.setName( "Receiver" );
            m_receiverParser = new TableParser( m_receiverTable );
            
            // Marine options are copied here once, so later changes to IsMarine or RecBinSize do
            // not reach the receiver parser.
            m_receiverParser.IsMarine = IsMarine;
            m_receiverParser.RecBinSize = RecBinSize;

            return true;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Any value other than "3D", compared without case, becomes "2D"; for example "3d" stays as
     * given, while "2.5D" becomes "2D".
     */
    protected boolean checkDimension()
    {
        try
        {
            if( !Hasher.string_exists( "Dimension" ) )
            {
                FailureReason = "Dimension not specified";
                Failed = true;
                return false;
            }

            m_dimension = Hasher.string_get("Dimension");
            if( !m_dimension.equalsIgnoreCase( "3D") )
                m_dimension = "2D";
            
            return true;
                       
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /**
     * Any value other than "Feet", compared without case, becomes "Meters".
     */
    protected boolean checkUnits()
    {
        try
        {
            if( !Hasher.string_exists( "Units" ) )
            {
                FailureReason = "Units not specified";
                Failed = true;
                return false;
            }

            m_units = Hasher.string_get("Units");
            if( !m_units.equalsIgnoreCase( "Feet" ) )
                m_units = "Meters";
            
            // The size returned for the chosen units is used for both bin axes of the 3D grid.
            double gridSize = Pecos.gridSize( m_units );
            m_grid3D.setBinSize( gridSize, gridSize );
            return true;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    

    /**
     * Each accepted file adds its trace count to m_traceCount; the check passes only if the total
     * is at least 1, so accepted files that hold no traces still fail it.
     */
    protected boolean checkFiles()
    {
        try
        {
            if( !Hasher.stringList_exists( "FileList" ) )
            {
                FailureReason = "Input data file list not specified";
                Failed = true;
                return false;
            }
            
            
            m_fileList = Hasher.stringList_get("FileList");           
            for( String fileName : m_fileList )
            {
                if( m_plugin.checkFile(fileName))
                {
                    m_fileListChecked.add(fileName);
                    m_traceCount += m_plugin.getFileTraceCount(fileName);
                }
            }

            if( m_traceCount >= 1 )
                return true;            
            
            FailureReason = "No valid input data files specified";
            Failed = true;
            return false;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /**
     * Depends on m_projectName, so checkName must run first, as it does in work.
     */
    protected boolean checkParentPath()
    {
        try
        {
            if( !Hasher.string_exists( "ParentPath" ) )
            {
                FailureReason = "Parent path not specified";
                Failed = true;
                return false;
            }
            
            m_parentPath = Hasher.string_get("ParentPath");            
            if( !Tools_FileSystem.exists_path( m_parentPath ) )
            {
                FailureReason = "Parent path not valid";
                Failed = true;
                return false;
            }

            // Both the bare folder name and the folder with the .xtref suffix must be absent;
            // m_projectPath keeps the .xtref form, which is used on the compressed path as well.
            String projectPath = m_parentPath + "/" + m_projectName;
            m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
            

            if( Tools_FileSystem.exists_path( projectPath ) )
            {
                FailureReason = "Project path already exists";
                Failed = true;
                return false;
            }

            if( Tools_FileSystem.exists_path( m_projectPath ) )
            {
                FailureReason = "Project path already exists";
                Failed = true;
                return false;
            }

            return true;
            
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Names need at least two characters: "A" is rejected and "AB" is accepted.
     */
    protected boolean checkName()
    {
        try
        {
            if( !Hasher.string_exists( "ProjectName" ) )
            {
                FailureReason = "Project name not specified";
                Failed = true;
                return false;
            }
            
            m_projectName = Hasher.string_get("ProjectName");            
            if( m_projectName.length() > 1 )
                return true;
            
            FailureReason = "Project name is too short";
            Failed = true;
            return false;
            
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /**
     * Each of the four coordinate headers must exist; if any one is missing, the ensemble is left
     * unchanged.
     */
    public void filterEnsemble(Ensemble ensemble)
    {
        try
        {
            if(!ensemble.dictionary().containsEntry("Shot", "Easting"))
                return;
            if(!ensemble.dictionary().containsEntry("Shot", "Northing"))
                return;
            if(!ensemble.dictionary().containsEntry("Receiver", "Easting"))
                return;
            if(!ensemble.dictionary().containsEntry("Receiver", "Northing"))
                return;
            
            int indexShotX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
            int indexShotY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
            int indexReceiverX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
            int indexReceiverY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
            
            // The loop runs from the last trace to the first, so that removeTrace does not shift
            // traces that have not been visited yet.
            for(int t = ensemble.traceCount()-1; t >= 0; t--)
            {
                EnsembleTrace trace = ensemble.trace(t);
                double shotX = trace.header().getDouble(indexShotX);
                double shotY = trace.header().getDouble(indexShotY);
                double receiverX = trace.header().getDouble(indexReceiverX);
                double receiverY = trace.header().getDouble(indexReceiverY);
                double dX = receiverX - shotX;
                double dY = receiverY - shotY;
                // The tiny constant keeps the square root argument above zero when shot and
                // receiver coincide; for example, shot (0,0) and receiver (300,400) give an offset
                // of 500, which the default range of 0 to 100000 keeps.
                double offset = Math.sqrt(1e-30 + dX*dX + dY*dY);
                
                if(offset < MinOffset || offset > MaxOffset)
                    ensemble.removeTrace(t);
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );           
        }
    }

    
    /**
     * Exceptions are recorded and the ensemble is skipped, so the import loop carries on with the
     * next ensemble.
     */
    protected void mergeEnsemble( Ensemble ensemble )
    {
        try
        {
            // prepare trace headers
            updateChannelRange( ensemble );
            
            // Every trace is given a FileID of m_currentFileID, which is how disk rows link back
            // to the FileList table.
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "Flags", 0, 0, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FileID", 0, m_currentFileID, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "Killed", 0, 0, 0);
            
            m_shotParser.handleEnsemble( ensemble );
            m_receiverParser.handleEnsemble( ensemble );

            
            // FBP_User is reset only when the plugin does not import first-break picks; the other
            // pick headers are always reset to -9999 and then passed to the plugin, which can add
            // its own values.
            if( !m_plugin.importFBP() )
               Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_User", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back1", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back2", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_Back3", 0, -9999, 0 );
            Tools_Ensemble.setHeaderFloat( ensemble, "Trace", "FBP_PickPredDT", -9999 );
            Tools_Ensemble.setHeaderFloat( ensemble, "Trace", "FBP_PickPredVNS", -9999 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_AMP", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_PickT", 0, -9999, 0 );
            Tools_Ensemble.setHeaderValue( ensemble, "Trace", "FBP_TAP", 0, -9999, 0 );
            m_plugin.addFBPTraceHeaderValues(ensemble);
                
            // Inline and crossline must be computed before appending, so that they are stored with
            // the trace headers.
            Tools_Ensemble.computeInlineCrossline( ensemble, m_grid3D );
            
            // The disk table takes its layout from the first ensemble that reaches this point, so
            // later ensembles are appended against that layout.
            if( m_diskTable == null )
                m_diskTable = new TraceTable_Huge( m_traceTablePath, "Trace", ensemble, 6 );

            m_diskTable.appendEnsemble( ensemble );  
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }        
    }
    
    /**
     * Widens the running channel bounds with every trace in the ensemble; ensembles without a
     * Channel header leave the bounds unchanged.
     */
    protected void updateChannelRange( Ensemble ensemble )
    {
        try
        {           
            if( !ensemble.dictionary().containsEntry("Trace", "Channel" ))
                return;
            
            int index = ensemble.dictionary().getEntryIndex( "Trace", "Channel" );
            for( int t = 0; t < ensemble.traceCount(); t++ )
            {
                int channel = ensemble.trace(t).header().getInt(index);
                m_channelMax = Math.max( m_channelMax, channel );
                m_channelMin = Math.min( m_channelMin, channel );
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    @Override
    public boolean work( IProgressMonitor messageServer )
    {
        try
        {
            // The driver name set here is also written as DriverName in ProjectDescription.xml.
            String driverName = "HSQLDB";
            SharedApplicationData.singleton().setDatabaseDriver(driverName);
            System.out.println("Action_ImportPreStackPlugin options: ");
            Hasher.print(0);
            
            
            if( !Hasher.stringList_exists( "FileList" ) )
            {
                FailureReason = "Input data file list not specified";
                Failed = true;
                return false;
            }
            
            
            m_fileList = Hasher.stringList_get("FileList");           
            System.out.println("Prepare plugin for import...");
            // The plugin is prepared with the unfiltered list before checkFiles decides which
            // files are usable.
            m_plugin.prepareForImport( m_fileList );
            System.out.println("Prepare plugin for import done");
            
            
            // The order matters: checkFiles fills m_fileListChecked and m_traceCount, and
            // checkName must come before checkParentPath, which builds paths from the name.
            if( !checkUnits())
                return false;
            
            if(!checkDimension())
                return false;
            
            if( !checkFiles() )
                return false;
            
            if( !checkName() )
                return false;
            
            if( !checkParentPath() )
                return false;
            
            System.out.println("All preliminary checks have been passed");
            if( CreateCompressed)
                return work_compressed(messageServer);
                        
                
            System.out.println("creating uncompressed");
                
            String projectFolder = m_projectName + ".xtref";
            // This replaces the path from checkParentPath with the folder that was actually
            // created.
            m_projectPath = Tools_FileSystem.confirmSubDirectoryExists( m_parentPath, projectFolder );

            if( !prepareTables() )
                return false;
            
            System.out.println("Project table prep OK");

            if( m_fileListChecked.isEmpty() )
                return false;  // should never happen

            System.out.println("Project file check OK");
            
            // Once Halt is set, for example by a plugin failing to populate its dictionary, the
            // remaining files are skipped.
            for( String fileName : m_fileListChecked )
            {
                if( !Halt )
                    importFile( fileName, messageServer );
            }
                        
            // The disk table is finished even when the import was halted, before the project
            // folder is deleted.
            if( m_diskTable != null )
                m_diskTable.finishedAppending(null);
            
            if( Halt )
            {
                Tools_FileSystem.deletePathIfExists( m_projectPath );
                FailureReason = "Import action halted";
                Failed = true;
                return false;
            }
                    
            // The table is released before TraceTable_Huge_Wrapper is built over the same
            // directory to create the trace indices.
            m_diskTable = null;
            messageServer.setMessage_Level1( "Creating trace table indices" );
            new TraceTable_Huge_Wrapper(m_traceTablePath);                    
            
            // save tables and other miscellaneous items
            messageServer.setMessage_Level1( "Saving tables" );                    
            
            // The geometry database lives in Versions/Default, while the file and dataset tables
            // are saved at the project root.
            String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions" );
            String currentPath = Tools_FileSystem.confirmSubDirectoryExists( versionsPath, "Default" );
            m_fileTable.saveToPath(m_projectPath);
            m_datasetTable.saveToPath(m_projectPath);
            String dbFileName = currentPath + "/geometry.db" ;
            IDatabaseConnection database = Tools_JDBC.getConnection( false, dbFileName );
            long startTime = System.currentTimeMillis();
            database.createDatabaseTable( m_shotTable );
            database.appendTable(m_shotTable, 0);
            database.createDatabaseTable( m_receiverTable );
            database.appendTable(m_receiverTable, 0);
                
            database.createDatabaseTable( m_fileTable );           
            database.appendTable(m_fileTable, 0);          
            
            long endTime = System.currentTimeMillis();
            System.out.println("Write database to disk; time = " + (endTime-startTime) + " ms" );
            
            // Each Killed column starts at FALSE, and each Initial column copies the current
            // coordinate, so the imported values are kept next to the working columns.
            database.addColumn("Shot", "Killed", DataType.Bool);
            database.executeUpdateStatement(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
            database.addColumn("Shot", "InitialEasting", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
            database.addColumn("Shot", "InitialNorthing", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
            database.addColumn("Shot", "InitialElevation", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
            database.addColumn("Receiver", "Killed", DataType.Bool);
            database.executeUpdateStatement(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
            database.addColumn("Receiver", "InitialEasting", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
            database.addColumn("Receiver", "InitialNorthing", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
            database.addColumn("Receiver", "InitialElevation", DataType.Double);
            database.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
                
            String gridFileName = m_projectPath + "/GridDefinition3D.xml";
            m_grid3D.save( gridFileName );
                        
            ParameterTree parameterTree = new ParameterTree();
            Date date = new Date();
            String dateCreated = date.toString();
                
            parameterTree.string_put("DriverName", driverName );
            parameterTree.string_put("Units", m_units );
            parameterTree.string_put("Dimension", m_dimension);
            parameterTree.bool_put("HasSeismic", true);
            parameterTree.bool_put("HasShots", true);
            parameterTree.bool_put("HasReceivers", true);
            // Shot and receiver counts come from the parser-filled tables; ChannelMin and
            // ChannelMax keep their sentinel values if no channels were seen.
            parameterTree.int_put("ShotCount", m_shotTable.row_count());
            parameterTree.int_put("ReceiverCount", m_receiverTable.row_count());
            parameterTree.int_put("TraceCount", m_traceCount);
            parameterTree.string_put("Origin", m_plugin.getImportFileType() );
            parameterTree.string_put("DateCreated", dateCreated );
            parameterTree.string_put("DateLastOpened", dateCreated );
            parameterTree.int_put("ChannelMax", m_channelMax );
            parameterTree.int_put("ChannelMin", m_channelMin );
                
            String parameterTreeFileName = m_projectPath + "/ProjectDescription.xml";
            parameterTree.save( parameterTreeFileName );
                
            // Any conflicts recorded by the parsers are written beside the description file.
            String shotConflictsFileName = m_projectPath + "/ShotConflicts.xml";
            m_shotParser.saveConflicts( shotConflictsFileName );

            String receiverConflictsFileName = m_projectPath + "/ReceiverConflicts.xml";
            m_receiverParser.saveConflicts( receiverConflictsFileName );
            
            
            return true;
                   
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    
    /**
     * The dataset table columns are set up here because prepareTables is not called on the
     * compressed path; the table is saved under the .xtref path from checkParentPath.
     */
    public boolean work_compressed( IProgressMonitor messageServer )
    {
        try
        {
            m_datasetTable.setName( "DatasetList");
            m_datasetIndex_Name = m_datasetTable.column_append( "Name", DataType.Text );

            
            for( String dataset : m_fileListChecked )
            {
                if( !Halt )
                {
                    System.out.println("Importing file (compressed): " + dataset );
                    importFile_Compressed( dataset, messageServer );
                    System.out.println("Successfully imported file): " + dataset );
                }
            }
            
            m_datasetTable.saveToPath(m_projectPath);
            m_projectCreator.done();
            
            // The marine file list is saved only when shot lines were numbered, which is when
            // MarineFileList was filled.
            if( IsMarine && MarineShotLineIncrement > 0)
                saveMarineFileList();
            
            return true;            
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    
    /**
     * If populateDictionary fails, the dataset is closed and Halt is set, which stops all
     * remaining files and makes work delete the project folder.
     */
    protected void importFile( String fileName, IProgressMonitor messageServer )
    {      
        try
        {
            if( Halt )
                return;
        
            m_plugin.openDataset(fileName);

            if( !m_plugin.populateDictionary( IsMarine ))
            {
                m_plugin.closeDataset(fileName);
                Halt = true;
                return;
            }

            m_plugin.addAdditionalHeadersToDictionary();

            // The file row and the FileID stamped into headers by mergeEnsemble share this value,
            // so it has to be incremented before the read loop.
            m_currentFileID += 1;
            int fileRow = m_fileTable.row_increment();
            m_fileTable.putInt(fileRow, m_fileIndex_FileID, m_currentFileID );
            m_fileTable.putString(fileRow, m_fileIndex_Name, fileName);
            m_fileTable.putString(fileRow, m_fileIndex_Path, m_plugin.getFileParentPath(fileName));
            
            int datasetRow = m_datasetTable.row_increment();
            m_datasetTable.putString(datasetRow, m_datasetIndex_Name, fileName);
                       
            // A single Ensemble object is reused for every read from this file.
            Ensemble ensemble = new Ensemble( m_plugin.getDictionary().createExactCopy() );                   
                     
            while( !m_plugin.allTracesRead() && !Halt )
            {
                long tracesRead = m_plugin.readEnsemble(ensemble);
                mergeEnsemble( ensemble );
                // The count read is added after merging; the percent uses floating point, and
                // m_traceCount is at least 1 after checkFiles.
                m_tracesRead += tracesRead;
                
                String message = String.format("%d traces, %d shots, %d receivers",m_tracesRead, m_shotTable.row_count(), m_receiverTable.row_count() );
                messageServer.setMessage_Level1( message );
               
                message = String.format( "Number of geometry conflicts: %d shot, %d receiver",m_shotParser.totalConflicts(), m_receiverParser.totalConflicts());
                messageServer.setMessage_Level2( message );
                messageServer.setPercentDone( 100.0 * m_tracesRead / m_traceCount );
            }

            m_plugin.closeDataset( fileName );
            System.gc();
            System.gc();
            System.gc();    
            
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }        
    }
    
    protected EnsembleWorker_RMS m_rms = new EnsembleWorker_RMS();
    
    /**
     * The same open and dictionary failure handling as importFile applies here, but every gather
     * is sent to the ProjectCreator instead of the disk table.
     */
    protected void importFile_Compressed( String fileName, IProgressMonitor messageServer )
    {      
        try
        {
            if( Halt )
                return;
        
            System.out.println("Starting import for file: " + fileName );
            System.out.println("Starting import IsMarine: " + IsMarine );
            
            
            m_plugin.openDataset(fileName);
            System.out.println("m_plugin.openDataset: ok ");

            if( !m_plugin.populateDictionary( IsMarine ))
            {
                m_plugin.closeDataset(fileName);
                Halt = true;
                return;
            }

            m_plugin.addAdditionalHeadersToDictionary();
            
            int datasetRow = m_datasetTable.row_increment();
            // The dataset name is stored in Unix file-name form.
            String datasetName = Tools_FileSystem.convertToUnixFileName(fileName);
            m_datasetTable.putString(datasetRow, m_datasetIndex_Name, datasetName);
                        
            Ensemble ensemble = new Ensemble( m_plugin.getDictionary().createExactCopy() );                   
            ensemble.dictionary().print();
            
            Logger logger = Logger.getLogger("ImportLogger");

            
            if( m_projectCreator != null && IsMarine && MarineShotLineIncrement > 0 )
            {
                addMarineFileInfo(MarineShotLineNumber, fileName);
                m_projectCreator.shotParser().DefaultLineNumber = MarineShotLineNumber;
                MarineShotLineNumber += MarineShotLineIncrement;
            }

            int num_gathers_read = 0;
            int num_gathers = 0;
            while( !m_plugin.allTracesRead() && !Halt )
            {   
                // Progress is printed for the first ten gathers and for every thousandth gather
                // after them.
                if (num_gathers_read < 10 || num_gathers_read % 1000 == 0){ System.out.println("reading gather: " + num_gathers_read );  }
                long tracesRead = m_plugin.readEnsemble(ensemble);                
                if (num_gathers_read < 10 || num_gathers_read % 1000 == 0){ System.out.println("num_gathers_read: " + num_gathers_read );  }
                num_gathers_read += 1;
                m_rms.performWork( ensemble );
                // The RMS worker's output replaces the ensemble, so later reads fill that output
                // object.
                ensemble = m_rms.output(0);
                // Gathers left with no traces are not merged, but their count still goes into
                // m_tracesRead below.
                if( ensemble.traceCount() > 0 )
                {
                    num_gathers += 1;
                    
                    // the project is created from the first gather that has traces
                    if( m_projectCreator == null )
                    {
                        int inputSampleCount = ensemble.trace(0).data().length();
                        float inputSampleInterval = ensemble.trace(0).data().getSampleInterval();
                        
                        // A filter is needed when the input and output intervals differ by more
                        // than 0.1; for example, 2 against 4 gives 2, so RequireFilter becomes
                        // true.
                        double dSampleInterval = Math.abs( inputSampleInterval - OutputSampleInterval);
                        RequireFilter = dSampleInterval > 0.1f;
                        
                        // 500 divided by the interval gives Nyquist in hertz for an interval in
                        // milliseconds; at 4 that is 125, 60 percent gives 75, and the clamp to
                        // 25..80 keeps 75, while an interval of 2 gives 150, which is clamped to
                        // 80.
                        double nyquist = 500.0f / OutputSampleInterval;
                        double cutoff = 0.60 * nyquist;
                        cutoff = Math.max(cutoff, 25);
                        cutoff = Math.min(cutoff, 80);
                        m_filterLP.parameterTree().int_put("Length", 41 );
                        m_filterLP.parameterTree().int_put("PoleCount", 4 );
                        m_filterLP.parameterTree().double_put("Frequency", cutoff );                        
                        
                        
                        String canonHome = SharedApplicationData.singleton().homeDirectory();
                        // The sample count and interval come from the first surviving gather, and
                        // the dictionary comes from the RMS output ensemble.
                        m_projectCreator =  new ProjectCreator(
                                    logger, 
                                    canonHome, 
                                    m_projectName, 
                                    m_plugin.getImportFileType(), 
                                    true,  
                                    MaxTime, 
                                    inputSampleCount, 
                                    inputSampleInterval, 
                                    ensemble.dictionary(), 
                                    m_units.equalsIgnoreCase("Meters"), 
                                    m_dimension.equalsIgnoreCase( "3D" ), 
                                    Resample,
                                    OutputSampleInterval );                             
                    
                       if( IsMarine )
                       {
                            m_projectCreator.prepareReceiverMarineOptions( RecBinSize, MarineDecimation );
                            if( MarineShotLineIncrement > 0 )
                            {
                                // For the creating file the counter is reset to the increment, so
                                // the first file always gets line number equal to the increment,
                                // whatever MarineShotLineNumber held before.
                                MarineShotLineNumber = MarineShotLineIncrement;
                                m_projectCreator.shotParser().ForceLineToBeDefault = true;
                                m_projectCreator.shotParser().DefaultLineNumber = MarineShotLineNumber;
                                addMarineFileInfo(MarineShotLineNumber, fileName);
                                MarineShotLineNumber += MarineShotLineIncrement;
                            }
                       }
                       
                       if( CreateSparse )
                           m_projectCreator.prepareSparseCmpOptions( SparseSpacing, SparseRadius );
                       
                       if( KillNoisy )
                           m_projectCreator.killNoisyTraces( NoiseWindow, NoiseCutoff  );
                    }

                    // Steps run in this order: offset kill, low-pass, decimation, then merge; the
                    // filter therefore sees only traces in the kept offset range.
                    if( KillOffsets )
                        filterEnsemble(ensemble);
                    
                    if( RequireFilter)
                        m_filterLP.performWork(ensemble);                       
            
                    if( DecimateInput )
                        ensemble.decimate( Decimation );                    
                    
                    m_projectCreator.mergeEnsemble( ensemble );
                }
                               
                m_tracesRead += tracesRead;

                // Geometry messages come from the creator's tables, so they are shown only once it
                // exists; percent-done is updated for every gather.
                if( m_projectCreator != null )
                {
                    String message = String.format("%d traces, %d shots, %d receivers",
                                        m_tracesRead, 
                                        m_projectCreator.shotTable().row_count(), 
                                        m_projectCreator.receiverTable().row_count() );
                    messageServer.setMessage_Level1( message );

                    message = String.format( "Number of geometry conflicts: %d shot, %d receiver",
                                        m_projectCreator.shotParser().totalConflicts(),
                                        m_projectCreator.receiverParser().totalConflicts());
                    messageServer.setMessage_Level2( message );                   
                }
                messageServer.setPercentDone(100.0*((double)m_tracesRead/(double)m_traceCount));
            }
            
            System.out.println("Finishing import for file: " + fileName );
            m_plugin.closeDataset( fileName );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }        
    }

    /**
     * Writes one line per file, shot line then file name separated by four spaces, for example "10
     * file1"; an empty list writes nothing.
     */
    protected void saveMarineFileList()
    {
        try
        {
            if( MarineFileList.size() < 1 )
                return;
            
            String fileName = m_projectPath + "/MarineShotFile.txt";
            BufferedWriter writer = new BufferedWriter( new FileWriter( fileName ));
            for (MarineFileInfo info : MarineFileList) 
            {
                String line = String.format("%d    %s", info.ShotLineNumber, info.FileName);
                writer.write(line);
                writer.newLine();
            }
            writer.close();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
    
    /**
     * Called once per compressed-path file while marine shot-line numbering is on, in the order
     * the files are imported.
     */
    protected void addMarineFileInfo( int shotLine, String fileName )
    {
        try
        {
            MarineFileList.add( new MarineFileInfo( shotLine, fileName));
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
}
