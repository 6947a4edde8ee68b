/*
 * Builds a new project directory from a set of 2D marine pre-stack SEG-Y files, in two passes over
 * the same trace headers. work() validates its parameters in a fixed order, then reads every file
 * in 2000-trace chunks to feed all shot coordinates into m_lineFit. After the fit is computed, a
 * second read snaps receivers to whole bins along the fitted line and moves shots onto it. The
 * snapped traces are then stamped with bookkeeping headers and appended to a disk trace table.
 * Shot, receiver and file tables collected along the way are written to an HSQLDB geometry
 * database, followed by the grid definition, project description and conflict files.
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
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Math.LineFit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Imports pre-stack SEG-Y files of a 2D marine line into a new project.
 */
public class Action_ImportPreStackSegy_Marine2D extends Action_Base
{
    /**
     * Set by checkParentPath and later used as the parent of the .xtref project directory.
     */
    protected String m_parentPath = "";
    protected String m_projectName = "";
    /**
     * First built by checkParentPath as parent/name.xtref, then replaced by the path
     * confirmSubDirectoryExists returns once work() creates it.
     */
    protected String m_projectPath = "";
    /**
     * TraceTable subdirectory of the project, created in prepareTables and passed to both the disk
     * trace table and its wrapper.
     */
    protected String m_traceTablePath = "";

    /**
     * Raw file names from the FileList parameter; only those passing isFileOK reach m_segyList.
     */
    protected ArrayList<String> m_segyFileList = null;
    protected ArrayList<Segy> m_segyList = new ArrayList<>();

    /**
     * Holds either "Feet" or "Meters" after checkUnits; written to the project description.
     */
    protected String m_units = "";
    /**
     * Never assigned in this class, so the project description stores it as the empty string.
     */
    protected String m_dimension = "";

    /**
     * Sum of trace counts of the accepted files; the denominator of the progress percentage and
     * the test for having any valid input at all.
     */
    protected long m_totalTraces = 0;
    /**
     * Traces read in the second pass across all files, used for progress messages.
     */
    protected long m_numRead = 0;
    /**
     * Shared by every Segy object and both read passes; checkDict may replace it with
     * SeiDictionary, which must happen before checkFiles hands it to each Segy.
     */
    protected Segy_Dictionary m_dict = new Segy_Dictionary();

    /**
     * When set by the caller, checkDict uses it instead of loading a DictionaryFile parameter.
     */
    public Segy_Dictionary SeiDictionary = null;

    /**
     * Bin size comes from checkUnits; used to compute inline/crossline per trace and saved as
     * GridDefinition3D.xml.
     */
    protected Grid3D_Conversion m_grid3D = new Grid3D_Conversion();

    /**
     * Filled by m_shotParser from each merged ensemble and later copied into the Shot database
     * table.
     */
    protected Table_Abstract m_shotTable = new Table_Memory();
    protected TableParser    m_shotParser;
    protected Table_Abstract m_receiverTable = new Table_Memory();
    protected TableParser    m_receiverParser;
    /**
     * One row per imported file, written both to the project path and to the database.
     */
    protected Table_Abstract m_fileTable = new Table_Memory();

    /**
     * Column indexes assigned once by prepareTables and used for every row of m_fileTable.
     */
    protected int m_fileIndex_FileID;
    protected int m_fileIndex_Name;
    protected int m_fileIndex_Path;

    /**
     * Created lazily from the first merged ensemble, so that ensemble's header layout defines the
     * table.
     */
    protected TraceTable_Huge m_diskTable;

    protected long m_traceCount = 0;
    /**
     * Start at opposite extremes so the first channel seen sets both; if no ensemble carries a
     * Trace/Channel entry they keep these extremes and are saved that way.
     */
    protected int m_channelMax = Integer.MIN_VALUE,
                  m_channelMin = Integer.MAX_VALUE;
    /**
     * Incremented before each file is recorded, so the first imported file gets ID 1000, the
     * second 1001.
     */
    protected int m_fileID = 999;
    protected long m_traceID = 999;



// constructor
    public Action_ImportPreStackSegy_Marine2D()
    {
        Description = "Import Pre-stack SEG-Y files";
        MemoryRequired = 1024;
    }

    @Override
    protected void justReadFromNode()
    {
    }



// prepare tables
    protected boolean prepareTables()
    {
        try
        {

// file list table:
            m_fileTable.setName("FileList");
            // column_append returns the column index, kept for the putInt/putString calls in
            // importFile.
            m_fileIndex_FileID = m_fileTable.column_append("FileID",DataType.Int);
            m_fileIndex_Name = m_fileTable.column_append("Name",DataType.Text);
            m_fileIndex_Path = m_fileTable.column_append("Directory",DataType.Text);


            // Needs m_projectPath, so work() must create the project directory before calling
            // this.
            m_traceTablePath=Tools_FileSystem.confirmSubDirectoryExists(m_projectPath,"TraceTable");

            m_receiverTable.setName("Receiver");
            // Each parser wraps its in-memory table and fills it as ensembles are handed to it in
            // mergeEnsemble.
            m_receiverParser = new TableParser(m_receiverTable);
            m_shotTable.setName("Shot");
            m_shotParser = new TableParser(m_shotTable);

            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
        }

        // Reached only when an exception was caught; the failure is recorded for the caller.
        Failed = true;
        return false;
    }

// check dimension
    protected boolean checkDimension()
    {
        return true; // allow any type of file.
    }

    /**
     * Overwritten by checkUnits with the same grid size given to m_grid3D, so receiver snapping
     * and inline/crossline binning use one bin size.
     */
    double m_binSize = 20.0; //default
// check units:
// depending upon the units used in the coordinates, set the grid binsize accordingly.
    protected boolean checkUnits()
    {
        try
        {
            // Units is mandatory, but any value other than Feet (case ignored), such as "metres",
            // is treated as Meters.
            if (!Hasher.string_exists("Units"))
            {
                FailureReason = "Units not specified";
                Failed = true;
                return false;
            }

            m_units = Hasher.string_get("Units");
            if (!m_units.equalsIgnoreCase("Feet"))
                m_units = "Meters";

            // The grid size depends only on the normalized unit name and is used for both bin
            // dimensions.
            double gridSize = Pecos.gridSize(m_units);
            m_grid3D.setBinSize(gridSize, gridSize);
            m_binSize = gridSize;

            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
        }

        Failed = true;
        return false;
    }

// check Files
    protected boolean checkFiles()
    {
        try
        {
            // Unreadable files are skipped without error; the check fails only when every accepted
            // file together holds no traces.
            if (!Hasher.stringList_exists("FileList"))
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
                                    // Each Segy gets the current m_dict reference, which is why
                                    // checkDict runs first in work().
                                    segy.setSegyDictionary(m_dict);
                                    m_segyList.add(segy);
                                    // For example, files with 4000 and 0 traces give m_totalTraces
                                    // 4000 and pass; a single empty file gives 0 and fails.
                                    m_totalTraces += segy.traceCount();
                                }
                        }

                        if (m_totalTraces < 1L)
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
        }

        Failed = true;
        return false;
    }

// check ParentPath
    protected boolean checkParentPath()
    {
        try
        {
            if (!Hasher.string_exists("ParentPath"))
            {
                FailureReason = "Parent path not specified";
                Failed = true;
                return false;
            }

            // Requires m_projectName, so checkName must run before this method.
            m_parentPath = Hasher.string_get("ParentPath");

            if (!Tools_FileSystem.exists_path(m_parentPath))
            {
                FailureReason = "Parent path not valid";
                Failed = true;
                return false;
            }

            // The .xtref directory must not exist yet, so an import never writes into an existing
            // project.
            m_projectPath = m_parentPath + "/" + m_projectName + ".xtref";
            if (Tools_FileSystem.exists_path(m_projectPath))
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
        }

        Failed = true;
        return false;
    }
// check Dictionary
    protected boolean checkDict()
    {
        try
        {
            // A caller-supplied dictionary bypasses the DictionaryFile parameter entirely.
            if (SeiDictionary != null)
            {
                m_dict = SeiDictionary;
                return true;
            }


            if (!Hasher.string_exists("DictionaryFile"))
            {
                FailureReason = "Dictionary file name not specified";
                Failed = true;
                return false;
            }

            String dictName=Hasher.string_get("DictionaryFile");

            // Only the file name is checked here; nothing in this method loads entries from it.
            m_dict.setOpenFileName(dictName);
            if (!m_dict.isFileNameValid())
            {
                FailureReason = "Dictionary name not valid";
                Failed = true;
                return false;
            }

            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
        }

        Failed = true;
        return false;
    }
// check Name
    protected boolean checkName()
    {
        try
        {
            if (!Hasher.string_exists("ProjectName"))
            {
                FailureReason = "ProjectName not specified";
                Failed = true;
                return false;
            }

            m_projectName = Hasher.string_get("ProjectName");
            // Names of zero or one character are rejected, so "A" fails and "AB" passes.
            if (m_projectName.length() <= 1)
            {
                FailureReason = "m_projectName name not valid";
                Failed = true;
                return false;
            }

            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
        }

        Failed = true;
        return false;
    }
    protected ProjectCreator m_pc = null;
// work:
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            // The driver is set globally before any table work, and the same name is stored in the
            // project description.
            String driverName = "HSQLDB";
            SharedApplicationData.singleton().setDatabaseDriver(driverName);

            // Order matters: checkDict must precede checkFiles, which hands m_dict to each Segy,
            // and checkName must precede checkParentPath, which builds the path from the name.
            if (!checkUnits())
                return false;

            if (!checkDimension())
                return false;

            if (!checkDict())
                return false;

            if (!checkFiles())
                return false;

            if (!checkName())
                return false;

            if (!checkParentPath())
                return false;

            // Only now is the project directory created, after every check has passed.
            m_projectPath=Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, m_projectName + ".xtref");

            if (!prepareTables())
                return false;


// first pass fits the shot line, second pass imports the files one-at-a-time
            for(Segy segy : m_segyList)
                {
                    // Pass one only adds shot positions to m_lineFit; the line must be computed
                    // from all files before pass two snaps any trace to it.
                    if (!Halt)
                            importFile_Marine2D_ComputeLine(segy, messageServer);
                }
            m_lineFit.compute();
            for(Segy segy : m_segyList)
                {
            	// Files are skipped once Halt is set; a file already in progress stops at its next
            	// chunk boundary.
            	if (!Halt)
            		importFile(segy, messageServer);
                }


            // Closes the trace table before the halt check and before the index step; it stays
            // null when no ensemble was merged.
            if (m_diskTable != null)
                m_diskTable.finishedAppending(null);

// if the import was halted, then kill the import.
            if (Halt)
            {
                // A halted import removes the whole project directory, including partly written
                // trace data.
                Tools_FileSystem.deletePathIfExists(m_projectPath);
                FailureReason = "Import halted";
                Failed = true;
                return false;
            }


// finished with m_diskTable:
            m_diskTable = null;


            messageServer.setMessage_Level1("Creating trace table indices");

            // The wrapper object is not kept; it is built on the trace table path while the
            // monitor shows the index step.
            new TraceTable_Huge_Wrapper(m_traceTablePath);

// save tables:
            messageServer.setMessage_Level1("Save tables");

            String versionsPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Versions");
            String currentPath = Tools_FileSystem.confirmSubDirectoryExists(versionsPath, "Default");

            // The file table is saved as a file in the project directory as well as stored in the
            // database below.
            m_fileTable.saveToPath(m_projectPath);

            String fileNameDB=currentPath + "/geometry.db";
            // The database lives under Versions/Default of the new project.
            IDatabaseConnection db = Tools_JDBC.getConnection(false,fileNameDB);

            long start = System.currentTimeMillis();

            // Each table is created from its in-memory layout, then all rows are appended starting
            // at row 0.
            db.createDatabaseTable(m_shotTable);
            db.appendTable(m_shotTable,0);

            db.createDatabaseTable(m_receiverTable);
            db.appendTable(m_receiverTable,0);

            db.createDatabaseTable(m_fileTable);
            db.appendTable(m_fileTable,0);

            long end = System.currentTimeMillis();

            System.out.println("stuff into disk database = " + Long.toString(end-start));

            // Added after the bulk append so every shot and receiver starts unkilled, and the
            // Initial* columns receive copies of the imported Easting, Northing and Elevation; the
            // statements assume the parsed tables hold those three columns.
            db.addColumn("Shot", "Killed", DataType.Bool);
            db.executeUpdateStatement(String.format("UPDATE Shot Set %s = FALSE", "Killed"));
            db.addColumn("Receiver", "Killed", DataType.Bool);
            db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = FALSE", "Killed"));
            db.addColumn("Shot", "InitialElevation", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Shot Set %s = %s", "InitialElevation", "Elevation"));
            db.addColumn("Shot", "InitialEasting", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
            db.addColumn("Shot", "InitialNorthing", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
            db.addColumn("Receiver", "InitialElevation", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Receiver Set %s = %s", "InitialElevation", "Elevation"));
            db.addColumn("Receiver", "InitialEasting", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
            db.addColumn("Receiver", "InitialNorthing", DataType.Double);
            db.executeUpdateStatement( String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));


            // Only the dictionary's file name is set to ImportMap inside the project; the same
            // path is recorded in the project description.
            String dictFileName = m_projectPath + "/ImportMap." + Segy_Dictionary.FileSuffix;
            m_dict.setFileName(dictFileName);

// save grid definition
            String gridFile = m_projectPath + "/GridDefinition3D.xml";
            m_grid3D.save(gridFile);


            // Collects the project metadata saved as ProjectDescription.xml, including counts
            // taken from the finished tables.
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
            // Saved as is, so they keep Integer.MIN_VALUE and Integer.MAX_VALUE when no channel
            // header was found.
            p.int_put("ChannelMax", m_channelMax);
            p.int_put("ChannelMin", m_channelMin);


            String paramFileName = m_projectPath + "/ProjectDescription.xml";
            p.save(paramFileName);

            String shotConFile = m_projectPath + "/ShotConflicts.xml";
            // Each parser writes the geometry conflicts it counted during the import.
            m_shotParser.saveConflicts(shotConFile);
            String recConFile = m_projectPath + "/ReceiverConflicts.xml";
            m_receiverParser.saveConflicts(recConFile);

            return true;
        }
        catch (Exception error)
        {
        	// Any exception in the flow above ends the import as failed; the project directory is
        	// left in place in this path.
        	ExceptionMonitor.add(error);
        	FailureReason = error.getMessage();
        	Failed = true;

        	return false;
        }
    }


    /**
     * Widens m_channelMin and m_channelMax over every trace of the ensemble; ensembles without a
     * Trace/Channel entry leave them unchanged, and errors are recorded without stopping the
     * import.
     */
    protected void updateChannelRange(Ensemble ensemble)
    {
        try
        {
            if (!ensemble.dictionary().containsEntry("Trace","Channel"))
            {
                return;
            } //we have no channel value to check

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




// merge ensemble

    protected void mergeEnsemble(long startIndexInFile, Ensemble ensemble)
    {
        // Stamps bookkeeping headers onto a chunk of snapped traces, lets both parsers record
        // geometry, and appends the traces to the disk table; errors are recorded and that chunk
        // is not counted.
        try
        {
            // update channel range
            updateChannelRange(ensemble);


            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Flags", 0, 0, 0);
            // All traces of the chunk get the current file's ID, set by importFile before reading.
            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_fileID, 0);
            // IndexInFile is seeded from startIndexInFile, the chunk's first trace position in its
            // file, with a step argument of 1 where the constant fields pass 0.
            Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "Killed", 0, 0, 0);


            // The parsers see the snapped shot and receiver coordinates, since importFile moves
            // them before calling this method.
            m_shotParser.handleEnsemble(ensemble);
            m_receiverParser.handleEnsemble(ensemble);

            // FBP_User is initialized to -9999 when either the import dictionary or the ensemble
            // lacks it; otherwise values read from the file are kept.
            if (!m_dict.hasEntry("Trace","FBP_User"))
            {
                Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_User", 0, -9999, 0);
            }

            if (!ensemble.dictionary().containsEntry("Trace","FBP_User"))
            {
                Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_User", 0, -9999, 0);
            }


            // initialize first break picks
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_Back1", 0, -9999, 0);
            // The other first-break fields are reset to -9999 on every import, unlike FBP_User.
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_Back2", 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_Back3", 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_AMP", 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_PickT", 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, "Trace","FBP_TAP", 0, -9999, 0);

            // Runs after snapping, so inline/crossline follow the fitted line positions rather
            // than the raw coordinates.
            Tools_Ensemble.computeInlineCrossline(ensemble, m_grid3D);

// make table:
            if (m_diskTable == null)
            {
                // The table is created from the first merged ensemble, so later ensembles must
                // keep the same header layout.
                m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", ensemble, 6);
            }
            long count = m_diskTable.appendEnsemble(ensemble);
            // m_traceCount uses the count appendEnsemble returns and ends up as TraceCount in the
            // project description.
            m_traceCount += count;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


// import file

    protected void importFile(Segy segy, IProgressMonitor messageServer)
    {
        // Second pass over one file: records it in m_fileTable, reads its traces in chunks of
        // 2000, snaps receiver and shot positions to m_lineFit, and merges each chunk; m_lineFit
        // must already be computed.
        try
        {
            if (Halt)
            {
                return;
            }

            String tempFileName;
            tempFileName=Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File file = new File(tempFileName);

// make an entry in m_fileTable
	    m_fileID++;
            // The file row is added before any trace is read, so a file that later throws still
            // has its row.
            int fileRow = m_fileTable.row_increment();
            m_fileTable.putInt(fileRow , m_fileIndex_FileID,m_fileID);
            m_fileTable.putString(fileRow, m_fileIndex_Name, file.getName());
            m_fileTable.putString(fileRow, m_fileIndex_Path,file.getParent());

            Ensemble ensemble = new Ensemble();

            m_dict.prepareSeismicHeaderDictionary(ensemble.dictionary());

            // FileID is added up front so the ensemble carries it before mergeEnsemble writes its
            // value.
            ensemble.dictionary().addEntry("Trace","FileID", DataType.Int);

            int tracesPerChunk = 2000;
            int bytesPerTrace = segy.bytesPerTrace();
            int bytesPerChunk = bytesPerTrace * tracesPerChunk;

            // One buffer holds a whole chunk; its byte order must match the file so
            // fillTraceHeader decodes header values correctly.
            ByteBuffer buff = ByteBuffer_Shared.buffer(0,bytesPerChunk);

            buff.order(segy.binaryHeader().FileByteOrder);

            RandomAccessFile reader = new RandomAccessFile(segy.fileName(), "r");

            // With 4500 traces the chunks cover 0-1999, 2000-3999 and 4000-4499, the last one
            // clamped to 500 traces by the min below.
            for (long startIndex = 0; startIndex < segy.traceCount() && !Halt; startIndex += tracesPerChunk)
            {
                long lastIndex = startIndex + tracesPerChunk - 1;
                lastIndex = Math.min(lastIndex, segy.traceCount() - 1);

                long numLong = lastIndex - startIndex + 1;

                if ((double) numLong > Integer.MAX_VALUE) // this could never happen
                {
                    throw new Exception("importFile(): trace import: chunk size too large!");
                }

                int num = (int) numLong;

                ensemble.clearTraces(false);

                if (num >= 1)
                {
                    // trace data follows the 3600-byte file header
                    long offset = 3600 + startIndex * bytesPerTrace;
                    reader.seek(offset);
                    int numBytes = num * segy.bytesPerTrace();
                    // Each trace occupies bytesPerTrace bytes in the buffer, and only its header
                    // is decoded at n * bytesPerTrace.
                    reader.read(buff.array(),0,numBytes);

                    for(int n = 0; n < num; n++)
                    {
                        EnsembleTrace trace = ensemble.addTrace();
                        int buffOffset = n * segy.bytesPerTrace();
                        m_dict.fillTraceHeader(buff, buffOffset,trace.header());
                    }

// CMPs are collocated by receiver location, so all the traces are moved to the nearest CMP location,
// which will be used to define the pseudo 3-D binning.
                    int indexRX = ensemble.dictionary().getEntryIndex("Receiver", "Easting");
                    int indexRY = ensemble.dictionary().getEntryIndex("Receiver", "Northing");
                    // Receiver PointNumber is the bin index along the line, added before
                    // mergeEnsemble so the disk table includes it.
                    int indexRP = ensemble.dictionary().addEntry("Receiver", "PointNumber", DataType.Int);
                    for(int t=0;t<ensemble.traceCount();t++)
                    {
                        EnsembleTrace trace = ensemble.trace(t);
                        double rx = trace.header().getDouble(indexRX);
                        double ry = trace.header().getDouble(indexRY);

                        m_lineFit.findNearestPoint(rx, ry);
                        // Receivers are snapped to whole bins along the line, rounding to the
                        // nearest bin. With m_binSize 20 and DistanceFromX0 1234, bin = (int)(0.5
                        // + 61.7) = 62 and dist = 1240. checkUnits sets m_binSize to the bin
                        // size of m_grid3D.
                        int bin = (int)(.5 + m_lineFit.DistanceFromX0 / m_binSize);
                        double dist = bin * m_binSize;
                        // The point on y = A*x + B whose distance from (0, B) is dist has x = dist
                        // / sqrt(1 + A^2); with A 0.75 and dist 1240, x = 992 and y = 744 + B.
                        double x = dist / Math.sqrt(1 + m_lineFit.A * m_lineFit.A);
                        double y = x * m_lineFit.A + m_lineFit.B;
                        trace.header().putInt(indexRP, bin);
                        trace.header().putDouble(indexRX, x);
                        trace.header().putDouble(indexRY, y);
                    }

                    // move the shots onto the fitted line
                    int indexSX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
                    int indexSY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
                    for(int t=0;t<ensemble.traceCount();t++)
                    {
                        EnsembleTrace trace = ensemble.trace(t);
                        double sx = trace.header().getDouble(indexSX);
                        double sy = trace.header().getDouble(indexSY);

                        // Shots are not binned: each takes the NearestX and NearestY that
                        // findNearestPoint leaves in m_lineFit.
                        m_lineFit.findNearestPoint(sx, sy);
                        trace.header().putDouble(indexSX, m_lineFit.NearestX);
                        trace.header().putDouble(indexSY, m_lineFit.NearestY);
                    }

                    mergeEnsemble(startIndex, ensemble);
                }
                // Counted even when a chunk failed inside mergeEnsemble, so progress still reaches
                // 100 percent.
                m_numRead += ensemble.traceCount();

                String s;
                s = String.format("%d traces, %d shots, %d receivers",
                        m_numRead, m_shotTable.row_count(), m_receiverTable.row_count());
                messageServer.setMessage_Level1(s);

                s = String.format("Number of geometry conflicts: %d shot, %d receiver",
                                m_shotParser.totalConflicts(), m_receiverParser.totalConflicts());
                messageServer.setMessage_Level2(s);

                // For example, 3000 traces read of 12000 total reports 25.0.
                messageServer.setPercentDone(100.0 * m_numRead / m_totalTraces);

            }
            // The reader is closed only on the normal path; an exception jumps straight to the
            // handler.
            reader.close();

            System.out.println(String.format("%d traces, %d shots, %d receivers",
                      m_numRead, m_shotTable.row_count(), m_receiverTable.row_count()));


            System.gc();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }




	/**
	 * Filled during pass one, computed once in work(), then queried during pass two for every
	 * trace.
	 */
	protected LineFit m_lineFit = new LineFit();



// collect shot positions of one file for the line fit (2D marine)

    protected void importFile_Marine2D_ComputeLine(Segy segy, IProgressMonitor messageServer)
    {
        // First pass over one file: reads trace headers in the same chunks and byte layout as
        // importFile but records nothing, adding each trace's shot easting and northing to
        // m_lineFit; errors are recorded and the remaining files still contribute.
        try
        {
            if (Halt)
            {
                return;
            }

            String tempFileName;
            tempFileName=Tools_FileSystem.convertToUnixFileName(segy.fileName());
            new File(tempFileName);

            Ensemble ensemble = new Ensemble();

            m_dict.prepareSeismicHeaderDictionary(ensemble.dictionary());

            int tracesPerChunk = 2000;
            int bytesPerTrace = segy.bytesPerTrace();
            int bytesPerChunk = bytesPerTrace * tracesPerChunk;

            // Uses the same shared buffer call as importFile, sized for one 2000-trace chunk of
            // this file.
            ByteBuffer buff = ByteBuffer_Shared.buffer(0,bytesPerChunk);

            buff.order(segy.binaryHeader().FileByteOrder);

            RandomAccessFile reader = new RandomAccessFile(segy.fileName(), "r");

            for (long startIndex = 0; startIndex < segy.traceCount() && !Halt; startIndex += tracesPerChunk)
            {
                long lastIndex = startIndex + tracesPerChunk - 1;
                lastIndex = Math.min(lastIndex, segy.traceCount() - 1);

                long numLong = lastIndex - startIndex + 1;

                if ((double) numLong > Integer.MAX_VALUE) // this could never happen
                {
                    throw new Exception("importFile(): trace import: chunk size too large!");
                }

                int num = (int) numLong;

                ensemble.clearTraces(false);

                if (num >= 1)
                {
                    // trace data follows the 3600-byte file header
                    long offset = 3600 + startIndex * bytesPerTrace;
                    reader.seek(offset);
                    int numBytes = num * segy.bytesPerTrace();
                    reader.read(buff.array(),0,numBytes);

                    for(int n = 0; n < num; n++)
                    {
                        EnsembleTrace trace = ensemble.addTrace();
                        int buffOffset = n * segy.bytesPerTrace();
                        m_dict.fillTraceHeader(buff, buffOffset,trace.header());
                    }

                    // Every trace adds its shot point, so a shot recorded on many channels
                    // contributes that many identical points to the fit.
                    if (ensemble.traceCount()>=1)
                    {
                        // add points to the line fit:
                        int indexSX = ensemble.dictionary().getEntryIndex("Shot", "Easting");
                        int indexSY = ensemble.dictionary().getEntryIndex("Shot", "Northing");
                        for(int t=0;t<ensemble.traceCount();t++)
                        {
                            EnsembleTrace trace = ensemble.trace(t);
                            double sx = trace.header().getDouble(indexSX);
                            double sy = trace.header().getDouble(indexSY);

                            m_lineFit.add(sx, sy);

                        }

                    }
                }

            }
            reader.close();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


}
