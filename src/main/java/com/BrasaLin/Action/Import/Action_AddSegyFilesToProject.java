/*
 * Adds SEG-Y files to an existing refraction statics project. work runs the steps in order: it
 * checks the dictionary (checkDict), builds the list of new files (checkFiles), loads the project
 * tables and opens the trace-table appender (prepareTables), then calls importFile on each file.
 * importFile reads each file in chunks of 2000 traces, passes each chunk through an RMS worker and
 * hands the result to mergeEnsemble. mergeEnsemble stamps headers, resolves shot and receiver
 * geometry, appends the traces to the disk table and, for compressed projects, also appends
 * quantized samples to the compressed data file. After import, work saves the file lists, fills
 * unset shot and receiver values, rewrites the geometry database, updates the project description
 * and rebuilds the grids. Counters, the running file ID, the channel range and the compression
 * sizes live in fields shared across these calls.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid2D_Conversion_Line;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.DefineGridDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class Action_AddSegyFilesToProject extends Action_Base {
    /**
     * Set from the project's "HasCompressed" flag at the start of work. When true, no FileList
     * rows are added and trace samples are also written to the compressed data file.
     */
    public boolean         Compressed = false;
    protected Table_Abstract m_shotTable;
    protected Table_Abstract m_receiverTable;
    protected TableParser         m_shotParser;
    protected TableParser         m_receiverParser;
    protected TraceTable_Huge_Wrapper m_traceTable;
    /**
     * Appender for the project's TraceTable. It is opened and positioned at the end in
     * prepareTables, fed by mergeEnsemble, and closed by work with finishedAppending.
     */
    protected TraceTable_Huge     m_diskTable;
    protected String              m_projectPath;       
    protected ArrayList<String>   m_addFileList;
    /**
     * Valid SEG-Y files that are not yet in the project, built by checkFiles. Each one shares
     * m_dict.
     */
    protected ArrayList<Segy> m_addSegyList = new ArrayList<Segy>();
    protected Table_Abstract m_fileTable;
    protected Table_Abstract m_segyTable;
    /**
     * Column indexes into the FileList and SegyList tables. They stay -1 until prepareTables
     * resolves them.
     */
    protected int                 m_fileIndex_FileID   = -1;
    protected int                 m_fileIndex_Name     = -1;
    protected int                 m_fileIndex_Path     = -1;
    protected int                 m_segyIndex_Name     = -1;
    protected int                 m_segyIndex_Path     = -1;
    /**
     * Running file ID. prepareTables seeds it with 999 plus the FileList row count, and importFile
     * increments it before each file. With 3 existing rows, the first new file gets 1003.
     */
    protected int                 m_fileID; 
    protected Segy_Dictionary     m_dict = new Segy_Dictionary();
    protected Grid3D_Conversion   m_grid3D;
    /**
     * Sum of trace counts over m_addSegyList. It is the denominator for the progress percentage,
     * and checkFiles rejects a zero total, so that division is never by zero.
     */
    protected long                m_totalTracesAdded   = 0;
    /**
     * Traces read over all files, used for progress. m_newTraceCount counts traces the disk table
     * reports as appended and is added to the project's TraceCount.
     */
    protected long                m_numRead            = 0;
    protected long                m_newTraceCount      = 0;
    /**
     * Start at the opposite extremes so the first channel seen replaces both. prepareTables may
     * first overwrite them with the values stored in the project description.
     */
    protected int                 m_channelMax         = Integer.MIN_VALUE;
    protected int                 m_channelMin         = Integer.MAX_VALUE;
    protected float[]             m_inputData;             // data from the trace within the input interval
    protected float[]             m_outputData;            // data from output trace                       
    protected int                 m_inputSamplesPerTrace;
    protected float               m_inputSampleInterval;
    protected int                 m_outputSamplesPerTrace;
    protected float               m_outputSampleInterval;
    protected float               m_maxTime;       
    /**
     * Sizes m_inputData in prepareCompression. appendCompressed grows that array to each trace's
     * length whenever it is shorter.
     */
    protected int                 m_inputSampleCount;      // number of samples within the input interval
    protected int                 m_outputSampleCount;     // number of samples within the output interval
    /**
     * Compressed traces are quantized in windows of this many samples, each window with its own
     * 4-byte float scalar.
     */
    protected int                 m_samplesPerWindow      = 10; // samples per window
    protected int                 m_windowsPerTrace;       // windows per trace
    protected int                 m_bytesPerWindow;
    protected int                 m_bytesPerTrace;
    /**
     * For compressed projects, the trace-table row count before import plus the traces of each
     * file already imported. It offsets IndexInFile so new traces follow the existing ones in the
     * compressed data file.
     */
    protected long                m_oldTraceCount;

    protected EnsembleWorker_RMS         m_rms  = new EnsembleWorker_RMS();
    protected CubicTraceInterpolator m_cti  = new CubicTraceInterpolator();

    
    /**
     * Sets the inherited Action_Base requirement and description flags. There is no other setup
     * here.
     */
    public Action_AddSegyFilesToProject()
    {
        RequiresRefractionStaticsProject = true;
        Description = "Add SEGY files to existing project";
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
        RequiresCompleteTraceTable = true;
        DelayTimeDataModified = false;
    }
    
    @Override
    public boolean work(IProgressMonitor messageServer) 
    {
        try
        {
            if (checkDict() == false)
                return false;
            
            if (checkFiles() == false)
                return false;
            
            // Read before prepareTables and before any import, because importFile and
            // mergeEnsemble branch on it for every chunk.
            Compressed = RefractionStaticsProject.singleton().information().bool_get("HasCompressed", false);
            if (Compressed)
                m_oldTraceCount = RefractionStaticsProject.singleton().traceTableWrapper().traceTable().rowCount();
            
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            m_projectPath = project.ParentProjectPath;
            if (prepareTables() == false)
                return false;
           
            for (Segy segy : m_addSegyList) 
            {
                if (Halt == false)
                    importFile(segy, messageServer);                
            }
            
            // The appender is closed and the trace table wrapper and indexers are refreshed before
            // the Halt check, so this happens whether or not every file was imported. File lists,
            // geometry and the project description are saved only on a complete run.
            m_diskTable.finishedAppending(null);
            RefractionStaticsProject.singleton().traceTableWrapper_Refresh();
            RefractionStaticsProject.singleton().traceTableWrapper().recreateIndexers();

            if (Halt)
            {
                FailureReason = "Import halted";
                Failed = true;
                return false;
            }
            
            m_fileTable.saveToPath(RefractionStaticsProject.singleton().projectPath());
            m_segyTable.saveToPath(RefractionStaticsProject.singleton().projectPath());
            
            // Defaults are filled before saveTablesToDisk so the database receives the filled
            // values.
            populateDefaultTableValues(m_shotTable);
            populateDefaultTableValues(m_receiverTable);

            saveTablesToDisk();
            if (Failed)
                return false;
            // Runs after the database save. It records the new shot and receiver counts and the
            // TraceCount, which grows by m_newTraceCount.
            updateParameterTree();
            
            RefractionStaticsProject.singleton().reloadFileInfo(false);

            project.createDefaultGrid3D();
            // 2D projects also get a line-based grid conversion built from the project's temporary
            // angle, bin size and origin values.
            if (project.dim2D())
            {
                project.grid2DPrepDefault();

                Grid2D_Conversion_Line g2d = new Grid2D_Conversion_Line();            
                g2d.setAngle(project.TempGrid2DAngle);
                g2d.setBinSize(project.TempGrid2DBinSize);
                g2d.setOrigin(project.TempGrid2DOriginX, project.TempGrid2DOriginY);
                project.setGrid2D_Conversion(g2d);
            }
            
            new DefineGridDialog(false, true);
            
            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    /**
     * Loads the state that importFile and mergeEnsemble depend on: the FileList and SegyList
     * tables with their column indexes, the shot and receiver tables with geometry parsers, the
     * stored channel range, the empty 3D grid, and the trace-table appender. Any failure is logged
     * and sets Failed with the exception message.
     */
    protected boolean prepareTables()
    {
        try 
        {
            String fileListPath = RefractionStaticsProject.singleton().projectPath() + "/";
            
            // Read SEGY File Records
            m_fileTable  = Table_Memory.readTable(fileListPath, "FileList");
            if (m_fileTable == null)
                throw new Exception("File list not found!");

            // IDs are assigned from 999 + row count, and importFile increments before use, so new
            // files continue after the existing rows.
            m_fileID               = 999 + m_fileTable.row_count();
            m_fileIndex_FileID      = m_fileTable.column_indexOfColumn("FileID");
            m_fileIndex_Name        = m_fileTable.column_indexOfColumn("Name");
            m_fileIndex_Path        = m_fileTable.column_indexOfColumn("Directory");
            // All three FileList columns are required, because importFile writes to each of them
            // without further checks.
            if (m_fileIndex_FileID < 0 || m_fileIndex_Name < 0 || m_fileIndex_Path < 0)
                throw new Exception("Bad file list!");
            
            String segyListName = "SegyList.xml";
            String segyListPath = RefractionStaticsProject.singleton().projectPath() + "/" + segyListName;
            // Only SegyList's existence on disk is checked here. Its column indexes are not
            // validated.
            if (Tools_FileSystem.exists_file(segyListPath) == false)
                throw new Exception("SEG-Y list not found!");
            
            m_segyTable  = Table_Memory.readTable(fileListPath, "SegyList");
            
            m_segyIndex_Name = m_segyTable.column_indexOfColumn("Name");
            m_segyIndex_Path = m_segyTable.column_indexOfColumn("Directory");

            m_shotTable      = RefractionStaticsProject.singleton().shotTable();
            m_receiverTable  = RefractionStaticsProject.singleton().receiverTable();
            m_shotParser     = new TableParser(m_shotTable, false);
            m_receiverParser = new TableParser(m_receiverTable, false);

            String treePath = RefractionStaticsProject.singleton().projectPath() + "/ProjectDescription.xml";
            ParameterTree tree = new ParameterTree();
            tree.read(treePath); 
            
            // Keeps the channel range already stored in the project so that updateChannelRange
            // widens it rather than starting over. When a key is missing, the current sentinel
            // value is kept.
            m_channelMax = tree.int_get("ChannelMax", m_channelMax);
            m_channelMin = tree.int_get("ChannelMin", m_channelMin);

            // Retrieve Empty Grid
            m_grid3D = RefractionStaticsProject.singleton().getEmptyGrid3D();

            // Create Disk Table Appender Tool
            String traceTablePath = RefractionStaticsProject.singleton().projectPath() + "/TraceTable";
            m_diskTable = new TraceTable_Huge(traceTablePath, "Trace");
            // Positioned at the end so new traces are appended after the existing ones and do not
            // overwrite them.
            m_diskTable.createAppender();
            m_diskTable.seekToEnd();
            
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            FailureReason = ex.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /** Figure out which files to add, and do some minimal checking */
    protected boolean checkFiles()
    {
        try
        {
            if (!Hasher.stringList_exists("FileList") == true)
            {
                FailureReason = "SEG-Y file list not specified";
                Failed = true;
                return false;
            }
            
            m_addFileList = Hasher.stringList_get("FileList");
            
            m_addSegyList.clear();
            
            if (m_addFileList.size() < 1)
            {
                FailureReason = "No files to add";
                Failed = true;
                return false;
            }
            
            // check to see if file already added
            for (String filePath : m_addFileList) {
                boolean exists = false;
                
                // Takes the text after the last "/". For a path ending in "/", that text is empty,
                // so the slash is dropped and the last component is taken instead.
                // "/data/line1.sgy" gives "line1.sgy", and "/data/line1/" gives "line1".
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                if (fileName.length() < 1) {
                    String tempFilePath = filePath.substring(0, filePath.length() - 1);
                    fileName = tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1, tempFilePath.length());
                }
                
                String fileListPath = RefractionStaticsProject.singleton().projectPath() + "/";
                // The project's SegyList is read again for every path. Only names already saved
                // there count as existing, compared case-insensitively.
                Table_Abstract fileTable = Table_Memory.readTable(fileListPath, "SegyList");
                int indexName = fileTable.column_indexOfColumn("Name");

                for (int r = 0; r < fileTable.row_count(); r++)
                {
                    String name = fileTable.getString(r, indexName);
                    if (name.equalsIgnoreCase(fileName))
                        exists = true;
                }

                Segy segy = new Segy();
                segy.setFileName(filePath);
                // Unreadable files and already-imported names are skipped without error. Only the
                // overall checks below can fail the action.
                if (segy.isFileOK() && !exists)
                {
                    segy.setSegyDictionary(m_dict);
                    m_addSegyList.add(segy);
                    m_totalTracesAdded += segy.traceCount();
                }
            }
            
            if (m_addSegyList.size() < 1)
            {
                FailureReason = "No files to add";
                Failed = true;
                return false;
            }
            
            if (m_totalTracesAdded < 1)
            {
                FailureReason = "No valid SEG-Y files specified";
                Failed = true;
                return false;
            }
            
            return true;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /** Require the dictionary file name is valid and the dictionary has required entries */
    protected boolean checkDict()
    {
        try
        {
            if (Hasher.string_exists("DictionaryFile") == false)
            {
                FailureReason = "Dictionary file name not specified";
                Failed = true;
                return false;
            }
            
            String dictName = Hasher.string_get("DictionaryFile");
            m_dict.setOpenFileName(dictName);
            if (m_dict.isFileNameValid() == false)
            {
                FailureReason = "Dictionary name not valid";
                Failed = true;
                return false;
            }
            
            if (m_dict.isValidPreStack())
                return true;
            
            FailureReason = "Not a valid pre-stack dictionary";
            Failed = true;
            return false;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }
    
    /**
     * Imports one file. It records the file in the tables, then reads its traces in chunks of
     * 2000, passes each chunk through the RMS worker and then to mergeEnsemble, and reports
     * progress after every chunk. Exceptions are logged and swallowed, so work goes on to the next
     * file.
     */
    protected void importFile(Segy segy, IProgressMonitor messageServer) 
    {
        try
        {
            if (Halt)
                return;
            
            String tempFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File file = new File(tempFileName);
    
            // Add File ID
            m_fileID++;
            int fileRow;

            // if the project has been compressed there are no segy files loaded

            if (!Compressed) {
                fileRow = m_fileTable.row_increment();
                m_fileTable.putInt(fileRow, m_fileIndex_FileID,   m_fileID);
                m_fileTable.putString(fileRow, m_fileIndex_Name,  file.getName());
                m_fileTable.putString(fileRow, m_fileIndex_Path,  file.getParent());
            }
            // Add Segy File To List
            fileRow = m_segyTable.row_increment();
            m_segyTable.putString(fileRow, m_segyIndex_Name, file.getName());
            m_segyTable.putString(fileRow, m_segyIndex_Path, file.getParent());
            
            segy.setSegyDictionary(m_dict);
            Ensemble ensemble = new Ensemble();
            // Per-file count, used for the compressed-mode offset. m_numRead is the count across
            // all files, used for progress.
            long numRead = 0;
            
            // Read Entire File
            int tracesPerChunk = 2000;
            long[] indices = new long[tracesPerChunk]; 
            // The loop also stops between chunks once Halt is set. Any file left over is then
            // skipped by the Halt checks in work and here.
            for (int startIndex = 0; startIndex < segy.traceCount() && Halt == false; startIndex += tracesPerChunk)
            {
                // Check how many traces we can fill in for this chunk
                int numValidIndices = 0;
                for (int i = 0; i < indices.length; i++)
                {
                    // The last chunk can hold indices past the file's trace count. For 4500
                    // traces, the third chunk covers 4000 to 5999, and only 500 of those indices
                    // are below the count.
                    indices[i] = i + startIndex;
                    if (indices[i] < segy.traceCount())                                
                        ++numValidIndices;                    
                }
                
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, indices, indices.length, true, Compressed);
                
                m_rms.performWork(ensemble);
                // The RMS output replaces the ensemble. Only that output is merged and counted,
                // and the next chunk clears and refills it.
                ensemble = m_rms.output(0);                                 // we can safely reuse ensemble on next read
                if (ensemble.traceCount() > 0)
                    mergeEnsemble(startIndex, ensemble);
                
                m_numRead += (long) ensemble.traceCount();
                numRead += (long) ensemble.traceCount();

                String s = String.format("%d traces, %d shots, %d receivers", m_numRead, m_shotTable.row_count(), m_receiverTable.row_count());
                messageServer.setMessage_Level1(s);
                
                s = String.format("Number of geometry conflicts: %d shot, %d receiver", m_shotParser.totalConflicts(), m_receiverParser.totalConflicts());
                messageServer.setMessage_Level2(s);
                
                // Progress is over all files. With 10000 traces in total, after three full chunks
                // this reports 60%.
                messageServer.setPercentDone(100.0 * m_numRead / m_totalTracesAdded);
            }
            
            // Moves the compressed-mode offset past this file, so the next file's IndexInFile
            // values follow on.
            if (Compressed)
                m_oldTraceCount += numRead;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Do some last minute work on the input ensemble and then store it to disk
     */
    protected void mergeEnsemble(long startIndexInFile, Ensemble ensemble)
    {
        try
        {
            updateChannelRange(ensemble);

            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Flags", 0, 0, 0);
            
            if (Compressed)
                Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, 1000, 0);
            else
                Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_fileID, 0);
            
            if (Compressed) {
                // In compressed mode, the index counts into the shared compressed data file. With
                // 50000 earlier traces and a chunk starting at 2000 in this file, the chunk starts
                // at 52000.
                long startIndex = m_oldTraceCount + startIndexInFile;
                Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndex, 1L);
            } else 
                Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1L);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Killed",    0, 0, 0);

            // Do we need to make up new Shot/Receiver index values because of geometry conflicts?
            m_shotParser.handleEnsemble(ensemble);
            m_receiverParser.handleEnsemble(ensemble);

            // Initialize FBP results to "no data" value
            if (m_dict.hasEntry("Trace", "FBP_User") == false) {
                Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_User", -9999);
            }
            if (ensemble.dictionary().containsEntry("Trace", "FBP_User") == false) {
                Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_User", -9999);
            }
            
            // Always put the FBP header values in as extra information
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back1", -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back2", -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_Back3", -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_AMP",   -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_PickT", -9999);
            Tools_Ensemble.setHeaderFloat(ensemble, "Trace", "FBP_TAP",   -9999);
            
            // Set Inline/Crossline
            Tools_Ensemble.computeInlineCrossline(ensemble, m_grid3D);

            // Add To Trace Disk Table
            int numAdded = m_diskTable.appendEnsemble(ensemble);

            // Called only for non-empty ensembles, which prepareCompression depends on, since it
            // reads trace 0. The output sizes are recomputed from the compressed file's header for
            // every chunk.
            if (Compressed) {
                prepareCompression(ensemble);
                appendCompressed(ensemble);
            }

            m_newTraceCount += numAdded;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Widens m_channelMin and m_channelMax using the integer "Channel" header of every trace. It
     * does nothing when the ensemble's dictionary has no such entry.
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
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Writes into the project's live information tree, then saves it to ProjectDescription.xml.
     * The new TraceCount is the stored count plus m_newTraceCount, so 10000 old traces and 2500
     * appended give 12500. DateModified uses Date.toString.
     */
    protected void updateParameterTree()
    {
        try
        {
            ParameterTree tree = RefractionStaticsProject.singleton().information();
            
            // Get Date And Trace Count Information
            Date date = new Date();
            String dateString = date.toString();
            long oldTraceCount = tree.long_get("TraceCount");
            long totalTraceCount = oldTraceCount + m_newTraceCount;
            
            tree.string_put("DateModified", dateString);
            tree.int_put("ShotCount", m_shotTable.row_count());
            tree.int_put("ReceiverCount", m_receiverTable.row_count());
            tree.long_put("TraceCount", totalTraceCount);
            tree.int_put("ChannelMax", m_channelMax);
            tree.int_put("ChannelMin", m_channelMin);
            
            // Save Parameter Tree
            String paramFileName = RefractionStaticsProject.singleton().projectPath() + "/ProjectDescription.xml";
            tree.save(paramFileName);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Replaces the Shot, Receiver, FileList and SegyList tables in the geometry database: each is
     * dropped, recreated from the in-memory table, and filled with all its rows starting at row 0.
     * A failure sets Failed, and work then stops before updating the project description.
     */
    protected void saveTablesToDisk()
    {
        try
        {
            IDatabaseConnection database;
            long start,end;
            
            // Save Modified Tables To Disk
            database = RefractionStaticsProject.singleton().geometryDatabase();
            start = System.currentTimeMillis();
            
            database.dropTable("Shot");
            database.createDatabaseTable(m_shotTable);
            database.appendTable(m_shotTable, 0);
            
            database.dropTable("Receiver");
            database.createDatabaseTable(m_receiverTable);
            database.appendTable(m_receiverTable, 0);
            
            database.dropTable("FileList");
            database.createDatabaseTable(m_fileTable);
            database.appendTable(m_fileTable, 0);
            
            database.dropTable("SegyList");
            database.createDatabaseTable(m_segyTable);
            database.appendTable(m_segyTable, 0);
            
            end = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds for the four table rewrites.
            System.out.println("Stuff into disk database " + Long.toString(end - start)); 
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            FailureReason = ex.getMessage();
            Failed = true;
        }
    }
    
    /**
     * Treats any value below -900000 as unset and fills it per row. InitialEasting and
     * InitialNorthing take the current Easting and Northing, Polarity becomes 1, and the other
     * optional columns become 0. The four coordinate columns are used without an existence check.
     * The optional columns are looked up once, stay -1 when absent, and are guarded by
     * column_exists on every row.
     */
    protected void populateDefaultTableValues(Table_Abstract table)
    {
        try {
            int indexInitX = table.column_indexOfColumn("InitialEasting");
            int indexInitY = table.column_indexOfColumn("InitialNorthing");
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            table.column_indexOfColumn("Elevation");

            int indexPolarity = -1;
            int indexTimeShift = -1;
            int indexPatternShiftTotal = -1;
            int indexFlag = -1;
            int indexVNSStackPickTime = -1;
            int indexVNSResidualError = -1;
            int indexVNSTotalError = -1;
            int indexEikStackPickTime = -1;
            int indexEikResidualError = -1;
            int indexEikTotalError = -1;
            
            if (table.column_exists("Polarity"))
                indexPolarity = table.column_indexOfColumn("Polarity");
            
            if (table.column_exists("TimeShift")) 
                indexTimeShift = table.column_indexOfColumn("TimeShift");
            
            if (table.column_exists("PatternShiftTotal")) 
                indexPatternShiftTotal = table.column_indexOfColumn("PatternShiftTotal");
            
            if (table.column_exists("Flag")) 
                indexFlag = table.column_indexOfColumn("Flag");
            
            if (table.column_exists("TomoVNS_StackPickTime"))
                indexVNSStackPickTime = table.column_indexOfColumn("TomoVNS_StackPickTime");

            if (table.column_exists("TomoVNS_ResidualError")) 
                indexVNSResidualError = table.column_indexOfColumn("TomoVNS_ResidualError");
            
            if (table.column_exists("TomoVNS_TotalError")) 
                indexVNSTotalError = table.column_indexOfColumn("TomoVNS_TotalError");
            
            if (table.column_exists("Tomo3D_StackPickTime")) 
                indexEikStackPickTime = table.column_indexOfColumn("Tomo3D_StackPickTime");
            
            if (table.column_exists("Tomo3D_ResidualError")) 
                indexEikResidualError = table.column_indexOfColumn("Tomo3D_ResidualError");
            
            if (table.column_exists("Tomo3D_TotalError")) 
                indexEikTotalError = table.column_indexOfColumn("Tomo3D_TotalError");
            
            for (int r = 0; r < table.row_count(); r++) {
                double ix = table.getDouble(r, indexInitX);
                double iy = table.getDouble(r, indexInitY);
                if (ix < -900000)
                {
                    double x = table.getDouble(r, indexX);
                    table.putDouble(r, indexInitX, x);
                }
                if (iy < -900000)
                {
                    double y = table.getDouble(r, indexY);
                    table.putDouble(r, indexInitY, y);
                }
                
                if (table.column_exists("Polarity")) {
                    double polarity = table.getDouble(r, indexPolarity);
                    if (polarity < -900000) {
                        table.putDouble(r, indexPolarity, 1);
                    }
                }
                
                if (table.column_exists("TimeShift")) {
                    double timeShift = table.getDouble(r, indexTimeShift);
                    if (timeShift < -900000) {
                        table.putDouble(r, indexTimeShift, 0);
                    }
                }
                
                if (table.column_exists("PatternShiftTotal")) {
                    // PatternShiftTotal and Flag are read and written as ints, while the other
                    // optional columns are doubles.
                    int patternShiftTotal = table.getInt(r, indexPatternShiftTotal);
                    if (patternShiftTotal < -900000) {
                        table.putInt(r, indexPatternShiftTotal, 0);
                    }
                }
                
                if (table.column_exists("Flag")) {
                    int flag = table.getInt(r, indexFlag);
                    if (flag < -900000) {
                        table.putInt(r, indexFlag, 0);
                    }
                }
                
                if (table.column_exists("TomoVNS_StackPickTime")) {
                    double stackPickTime = table.getDouble(r, indexVNSStackPickTime);
                    if (stackPickTime < -900000) {
                        table.putDouble(r, indexVNSStackPickTime, 0);
                    }
                }
                
                if (table.column_exists("TomoVNS_ResidualError")) {
                    double residualError = table.getDouble(r, indexVNSResidualError);
                    if (residualError < -900000) {
                        table.putDouble(r, indexVNSResidualError, 0);
                    }
                }
                
                if (table.column_exists("TomoVNS_TotalError")) {
                    double totalError = table.getDouble(r, indexVNSTotalError);
                    if (totalError < -900000) {
                        table.putDouble(r, indexVNSTotalError, 0);
                    }
                }
                
                if (table.column_exists("Tomo3D_StackPickTime")) {
                    double stackPickTime = table.getDouble(r, indexEikStackPickTime);
                    if (stackPickTime < -900000) {
                        table.putDouble(r, indexEikStackPickTime, 0);
                    }
                }
                
                if (table.column_exists("Tomo3D_ResidualError")) {
                    double residualError = table.getDouble(r, indexEikResidualError);
                    if (residualError < -900000) {
                        table.putDouble(r, indexEikResidualError, 0);
                    }
                }
                
                if (table.column_exists("Tomo3D_TotalError")) {
                    double totalError = table.getDouble(r, indexEikTotalError);
                    if (totalError < -900000) {
                        table.putDouble(r, indexEikTotalError, 0);
                    }
                }
            } 
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Encodes each trace into a fixed-size record of m_bytesPerTrace bytes and appends all of them
     * to the end of the project's compressed data file. A record holds a 4-byte float time 0, then
     * for each window a 4-byte float scalar followed by m_samplesPerWindow signed bytes. Needs the
     * sizes and arrays set by prepareCompression.
     */
    protected void appendCompressed(Ensemble ensemble) {
        try {

            if (ensemble.traceCount() < 1)
                return;
            
            // fill buffer with traces
            int numBytesInOutputChunk = ensemble.traceCount() * m_bytesPerTrace;
            
            // The returned buffer's backing array is used directly, both for the byte writes and
            // for the file write.
            ByteBuffer outputBuffer = ByteBuffer_Shared.buffer(1, numBytesInOutputChunk);

            byte[] output = outputBuffer.array();
            
            for (int n = 0; n < ensemble.traceCount(); n++)
            {
                EnsembleTrace trace = ensemble.trace(n);
                FloatArrayWrapper wrapper = trace.data();

                // prepare to copy floats to output
                if (m_inputData.length < wrapper.length())
                    m_inputData = new float[wrapper.length()];
                
                // copy floats
                wrapper.copyToArray(m_inputData);
                
                // prepare to interpolate floats
                m_cti.prepareInput(m_inputData, 0.0f, m_inputSampleInterval);

                // interpolate samples                

                m_cti.interpolate(m_outputData, 0.0f, m_outputSampleInterval);

                // get placement of trace
                int outputIndex = n * m_bytesPerTrace;
                float time0 = 0.0f;
                outputBuffer.putFloat(outputIndex, time0);
                outputIndex += 4;
                
                // for each window
                for (int w = 0; w < m_windowsPerTrace; w++)
                {                                        // get max
                    // The floor of 1.0e-20 keeps an all-zero window from dividing by zero.
                    float max = 1.0e-20f;
                    for (int s = 0; s < m_samplesPerWindow; s++)                        
                    {
                        float inputSample = m_outputData[s + w * m_samplesPerWindow];

                          max = Math.max(max, Math.abs(inputSample));
                    }

                    // Scaling by 125 over the window's peak keeps every scaled sample within
                    // -125..125, so the cast fits a signed byte. With a peak of 0.5, the scalar is
                    // 250 and a sample of -0.5 becomes -125.
                    float scalar = 125.0f / max;
                    outputBuffer.putFloat(outputIndex, scalar);
                    outputIndex += 4;

                    for (int s = 0; s < m_samplesPerWindow; s++)                        
                    {
                        float inputSample = m_outputData[s + w * m_samplesPerWindow];   
                        output[outputIndex++] = (byte)((int)(scalar * inputSample));
                    }
                } 
            }            
            
            // append output buffer to file
            String path = RefractionStaticsProject.singleton().projectPath() + "/Data/" + RefractionStaticsProject.singleton().projectName() + "_data.sgy_wcf";
            // Opened in read-write mode and positioned at the current length, so each chunk
            // follows the previous one. A chunk of 2000 traces at 1404 bytes each writes 2808000
            // bytes.
            RandomAccessFile dataRAF = new RandomAccessFile(path, "rw");
            long length = dataRAF.length();
            dataRAF.seek(length);
            dataRAF.write(outputBuffer.array(), 0, numBytesInOutputChunk);
            dataRAF.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Derives the sizes used by appendCompressed: input sampling from trace 0 of the ensemble, and
     * output sampling from the header of the project's compressed data file. It rounds the output
     * sample count down to whole windows, with at least one window.
     */
    public void prepareCompression(Ensemble ensemble) {
        try {   
            // set up arrays for input and output samples
            int inputSamplesPerTrace = ensemble.trace(0).data().length();
            float inputSampleInterval = ensemble.trace(0).data().getSampleInterval();
            m_inputSamplesPerTrace = inputSamplesPerTrace;
            m_inputSampleInterval = inputSampleInterval;
            m_inputData = new float[m_inputSampleCount];

            // Input intervals below 0.1 are raised to 0.1 before they are passed to the
            // interpolator.
            if (m_inputSampleInterval < 0.1f) {
                m_inputSampleInterval = 0.1f;
            }
            
            // Get Output Interval Information
            CompressedSeismicFile file = new CompressedSeismicFile();
            String path = RefractionStaticsProject.singleton().projectPath() + "/Data/" + RefractionStaticsProject.singleton().projectName() + "_data.sgy_wcf";
            file.setFileName(path);
            m_outputSamplesPerTrace = file.samplesPerTrace();
            m_outputSampleInterval = file.sampleInterval();
            
            // Prepare to get range of samples of output
            m_maxTime = m_outputSamplesPerTrace * m_outputSampleInterval;
            if (m_maxTime < 0.0f) {
                m_maxTime = 0.0f;
            }
            // Equals the file's samples per trace unless the duration was clamped to 0. For 1000
            // samples at interval 2, the duration is 2000 and the count is (int)(0.5 + 1000) =
            // 1000.
            m_outputSampleCount = (int)(0.5 + m_maxTime / m_outputSampleInterval);
            
            // Prepare to quantize
            m_windowsPerTrace = m_outputSampleCount / m_samplesPerWindow;
            // A count below one window still gets one window. With 5 samples, that gives 0
            // windows, raised to 1, so 10 samples are interpolated.
            m_windowsPerTrace = Math.max(m_windowsPerTrace, 1);
            // Drops any remainder past the last full window. 1005 samples give 100 windows and
            // therefore 1000 samples.
            m_outputSampleCount = m_samplesPerWindow * m_windowsPerTrace;
            m_outputData = new float[m_outputSampleCount];
            
            m_bytesPerWindow = 4 + m_samplesPerWindow;
            // Each window takes a 4-byte scalar plus one byte per sample, and each trace adds a
            // leading 4-byte time. With 100 windows of 10 samples, that is 4 + 14 × 100 = 1404
            // bytes per trace.
            m_bytesPerTrace  = 4 + m_bytesPerWindow * m_windowsPerTrace;            
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
