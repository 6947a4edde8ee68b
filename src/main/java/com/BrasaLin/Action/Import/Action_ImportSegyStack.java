/*
 * Imports one SEG-Y post-stack file into a new stack directory made under a parent path. work
 * reads its parameters from Hasher in a fixed order: dimension and dictionary, then the SEG-Y
 * file, then the stack name, then the parent path. It then creates the stack directory and its
 * TraceTable subdirectory, and importFile reads the traces in chunks of 2000. Each chunk goes to
 * mergeEnsemble, which numbers the traces, appends them to a JDBC trace database created on the
 * first chunk and, in 3D, feeds their positions into the PromaxGrid scan. Finally work saves the
 * grid (3D only) and writes ProjectDescription.xml.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Geometry.PromaxGrid;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

public class Action_ImportSegyStack extends Action_Base
{
    protected String      m_parentPath            = "";
    protected String      m_stackName             = "";
    /**
     * Set to parent path plus stack name by checkParentPath, then replaced in work by the path
     * that confirmSubDirectoryExists returns.
     */
    protected String      m_stackPath             = "";
    protected String      m_traceTablePath        = "";
    protected String      m_dimension             = "3D";
    protected boolean     m_is3D                  = true;
    protected String      m_segyFileName;
    protected Segy        m_segy                  = new Segy();
    /**
     * Trace count reported by the SEG-Y file; used as the denominator of the progress percentage
     * in importFile.
     */
    protected long        m_totalTraces           = 0L;
    /**
     * Counted by importFile for every chunk read, even when mergeEnsemble fails on that chunk;
     * m_traceCount only counts chunks that mergeEnsemble finished, and it is the value written to
     * the parameter file.
     */
    protected long        m_numRead               = 0L;
    protected Segy_Dictionary  m_dict               = new Segy_Dictionary();
    protected PromaxGrid  m_grid                  = new PromaxGrid();
    protected long        m_traceCount            = 0L;
    protected String      m_hyperPath;
    protected String      m_hyperFileName;
    /**
     * Stays null until mergeEnsemble handles its first chunk; that null test is what triggers
     * creating the database file, the table and its indexes.
     */
    protected IDatabaseConnection m_db;
    protected Table_Abstract  m_sqlTraceTable;
    /**
     * Next TraceID to hand out; starts at 1 and grows by each chunk's trace count.
     */
    protected long        m_traceID               = 1L;
    

    public Action_ImportSegyStack()
    {
        Description = "Import stack from SEG-Y files";
        MemoryRequired = 1024;
    }

    @Override
    protected void justReadFromNode()
    {
        
    }
    
    /**
     * Needs m_stackPath to be the created stack directory, so work calls it only after that
     * directory exists. On any exception it logs the error, records the message and returns false.
     */
    protected boolean prepareTables()
    {
        try
        {
            m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_stackPath, "TraceTable");
            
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
     * Reads the SEGY parameter and checks the file with isFileOK. It stores the trace count for
     * later use as the progress base, and fails with a reason if the parameter is missing or the
     * file is rejected.
     */
    protected boolean checkFiles()
    {
        try
        {
            if (!Hasher.string_exists("SEGY"))
            {
                FailureReason = "SEG-Y file not specified";
                Failed = true;
                return false;
            }
            
            m_segyFileName = Hasher.string_get("SEGY");
            m_segy.setFileName(m_segyFileName);
            if (!m_segy.isFileOK())
            {
                FailureReason = "SEG-Y file not valid";
                Failed = true;
                return false;
            }

            m_totalTraces = m_segy.traceCount();
            
            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
        }
        return false;
    }
    
    /**
     * Depends on m_stackName already being set by checkName. It fails if the stack directory
     * already exists, so an import never writes into an existing stack.
     */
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
            
            m_parentPath = Hasher.string_get("ParentPath");
            if (!Tools_FileSystem.exists_path(m_parentPath))
            {
                FailureReason = "Parent path not valid";
                Failed = true;
                return false;
            }
            
            // Example: parent "/data" and stack name "Line1" give "/data/Line1".
            m_stackPath = m_parentPath + "/" + m_stackName;
            if (Tools_FileSystem.exists_path(m_stackPath))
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
        }
        return false;
    }
    
    /**
     * Dimension must be read before the dictionary check, because isValidPostStack is asked about
     * the chosen dimension.
     */
    protected boolean checkDict()
    {
        try
        {
            if (!Hasher.string_exists("Dimension"))
            {
                FailureReason = "Dimension not specified";
                Failed = true;
                return false;
            }
            
            m_dimension = Hasher.string_get("Dimension");
            // Any value other than "3D" (in any letter case) means 2D: "3d" sets m_is3D, while
            // "2D" or "Inline" clear it.
            m_is3D = m_dimension.equalsIgnoreCase("3D");
            
            if (!Hasher.string_exists("DictionaryFile"))
            {
                FailureReason = "Dictionary file name not specified";
                Failed = true;
                return false;
            }
            
            String dictName = Hasher.string_get("DictionaryFile");
            m_dict.setOpenFileName(dictName);
            if (!m_dict.isFileNameValid())
            {
                FailureReason = "Dictionary name not valid";
                Failed = true;
                return false;
            }
            
            if (!m_dict.isValidPostStack(m_is3D))
            {
                FailureReason = "Not a valid post-stack dictionary";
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
        }
        return false;
    }

    protected boolean checkName()
    {
        try
        {
            if (!Hasher.string_exists("StackName"))
            {
                FailureReason = "ProjectName not specified";
                Failed = true;
                return false;
            }
            m_stackName = Hasher.string_get("StackName");
            // Names must be at least two characters long: "L1" passes, while "A" and "" fail.
            if (m_stackName.length() > 1)
                return true;
            FailureReason = "m_stackName name not valid";
            Failed = true;
            return false;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
        }
        return false;
    }
    
    /**
     * Each check sets FailureReason and Failed itself, so work only returns false. Any exception
     * along the way is logged and turned into a failure.
     */
    @Override
    public boolean work(IProgressMonitor messageServer)
    {
        try
        {
            if (!checkDict())
                return false;
            if (!checkFiles())
                return false;
            if (!checkName())
                return false;
            if (!checkParentPath())
                return false;
            
            // Create project directory
            m_stackPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, m_stackName);
            
            if (!prepareTables())
                return false;
            
            // The scan is prepared for both dimensions, but only 3D imports append to it and
            // finish it.
            m_grid.prepSegyScan(m_totalTraces);
            importFile(m_segy, messageServer);
            // importFile reports errors through Failed rather than a return value, so the flag has
            // to be tested here.
            if (Failed)
                return false;
            
            if (m_is3D)
            {
                m_grid.segyScanFinish();
            }
            
            // A halted import deletes the whole partly built stack directory, including the trace
            // database written so far.
            if (Halt)
            {
                Tools_FileSystem.deletePathIfExists(m_stackPath);
                
                FailureReason = "Import halted";
                Failed = true;
                return false;
            }
            
            // Save tables
            messageServer.setMessage_Level1("Save tables");
            if (m_is3D)
            {
                String gridFile = m_stackPath + "/PromaxGrid.xml";
                m_grid.save(gridFile);
            }
            
            // Dictionary file name recorded in the parameter file
            String dictFileName = m_stackPath + "/ImportMap." + Segy_Dictionary.FileSuffix;
            m_dict.setFileName(dictFileName);
            
            // Save parameter file            
            ParameterTree p = new ParameterTree();
            Date date = new Date();
            String dateCreated = date.toString();
            // TraceCount comes from m_traceCount, so traces from chunks whose merge threw an
            // exception are not included.
            p.long_put("TraceCount", m_traceCount);
            p.string_put("Origin", "SEGY");
            p.string_put("DictionaryFile", dictFileName);
            p.string_put("DateCreated", dateCreated);
            p.string_put("Dimension", m_dimension);
            p.string_put("SEGY", m_segyFileName);
            p.int_put("SampleCount", m_segy.samplesPerTrace());
            p.double_put("SampleInterval", m_segy.sampleInterval());
        

            String paramFileName = m_stackPath + "/ProjectDescription.xml";
            p.save(paramFileName);
            
            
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
     * Called once per chunk with the chunk's first trace index in the file. It stamps headers,
     * writes the chunk to the database and, for 3D, records positions in the grid. The headers
     * must be set before populateFromEnsemble so they reach the database.
     */
    protected void mergeEnsemble(long startIndexInFile, Ensemble ensemble)
    {
        try
        {
            Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1);
            
            // Set TraceID
            Tools_Ensemble.setHeaderLong(ensemble, "Trace", "TraceID", 0, m_traceID, 1);
            // Example: a first chunk of 2000 traces starts at TraceID 1, and the next chunk starts
            // at 2001.
            m_traceID += ensemble.traceCount();
            
            // The trace database is created on the first chunk
            if (m_db == null)
            {
                // The SQL table's layout is built from the first chunk's Trace headers. Later
                // chunks reuse the same ensemble and dictionary, so their columns match.
                m_sqlTraceTable = Tools_Ensemble.createEmptyTable(ensemble, "Trace");
                
                m_hyperPath = Tools_FileSystem.confirmSubDirectoryExists(m_stackPath, "StackTraceTable");
                m_hyperFileName = m_hyperPath + "/TraceTable.db";
                m_db = Tools_JDBC.getConnection(false, m_hyperFileName);
                
                m_db.createDatabaseTable(m_sqlTraceTable);
                // Indexes go on Inline and Crossline for 3D and on CDP for 2D.
                if (m_is3D)
                {
                    m_db.createIndex_OneColumn("Trace", "Inline");
                    m_db.createIndex_OneColumn("Trace", "Crossline");
                }
                else
                {
                    m_db.createIndex_OneColumn("Trace", "CDP");
                }
            }
            
            // The same table object is refilled from each chunk and appended, so it only ever
            // holds one chunk.
            m_sqlTraceTable.populateFromEnsemble(ensemble);
            m_db.appendTable(m_sqlTraceTable, 0);
            
            if (m_is3D)
            {
                // Header positions are looked up by name once per chunk and then used for every
                // trace in the loop.
                int indexCdpX = ensemble.dictionary().getEntryIndex("Trace", "CdpX");
                int indexCdpY = ensemble.dictionary().getEntryIndex("Trace", "CdpY");
                int indexInline = ensemble.dictionary().getEntryIndex("Trace", "Inline");
                int indexCrossline = ensemble.dictionary().getEntryIndex("Trace", "Crossline");
                
                for (int n = 0; n < ensemble.traceCount(); n++)
                {
                    Column_Abstract header = ensemble.trace(n).header();

                    double x = header.getDouble(indexCdpX);
                    double y = header.getDouble(indexCdpY);
                    int inline = header.getInt(indexInline);
                    int crossline = header.getInt(indexCrossline);

                    m_grid.segyScanAppend(inline, crossline, x, y);
                }
            }
            
            m_traceCount += ensemble.traceCount();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Reads trace headers and samples in fixed chunks until the file's trace count is reached or
     * Halt is set. Each chunk gets amplitude headers and is passed to mergeEnsemble. Progress is
     * reported after every chunk.
     */
    protected void importFile(Segy segy, IProgressMonitor messageServer)
    {
        try
        {
            if (Halt)
                return;

            m_segy.setSegyDictionary(m_dict);

            Ensemble ensemble = new Ensemble();
            // The header dictionary comes from the SEG-Y import dictionary, plus an Int FileID
            // entry.
            m_dict.prepareSeismicHeaderDictionary(ensemble.dictionary());
            ensemble.dictionary().addEntry("Trace", "FileID", DataType.Int);
            
            long[] indices;
            int     tracesPerChunk = 2000;
            indices = new long[tracesPerChunk];
            
            int bytesPerTrace = segy.bytesPerTrace();
            // Example: 4240 bytes per trace gives 8,480,000 bytes per chunk. The int product stays
            // in range only while bytesPerTrace is at most 1,073,741.
            int bytesPerChunk = bytesPerTrace * tracesPerChunk;
            
            ByteBuffer buff = ByteBuffer_Shared.buffer(0, bytesPerChunk);
            
            buff.order(segy.binaryHeader().FileByteOrder);
            
            RandomAccessFile reader = new RandomAccessFile(segy.fileName(), "r");
            int startIndex = 0;
            // Read the file in chunks of tracesPerChunk traces
            while (startIndex < segy.traceCount() && !Halt)
            {
                // All 2000 index slots are always filled. Example: with 4500 traces the chunks
                // start at 0, 2000 and 4000, and the last one is given indices 4000 to 5999.
                for (int n = 0; n < tracesPerChunk; n++)
                {
                    indices[n] = (n + startIndex);
                }
                
                // The ensemble is reused: its traces are cleared but its dictionary is kept for
                // the next chunk.
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, indices, tracesPerChunk, true, true);
                
                // MAXAMP and AVGAMP headers are computed before merging, so they are stored in the
                // trace database.
                Tools_Ensemble.computeMaximumAmplitude(ensemble, "MAXAMP");
                Tools_Ensemble.computeAverageAmplitude(ensemble, "AVGAMP");
                
                mergeEnsemble(startIndex, ensemble);

                m_numRead += ensemble.traceCount();
                
                String s = String.format("%d traces ", m_numRead);
                messageServer.setMessage_Level1(s);
                // Example: 4000 traces read out of 10000 gives 40.0 percent.
                messageServer.setPercentDone(100.0 * m_numRead / m_totalTraces);
                
                startIndex += tracesPerChunk;
            }
            
            reader.close();
            
            System.out.println(String.format("%d traces ", m_numRead));
            
            System.gc();
        }
        catch (Exception error)
        {
            // Failed is set here, and work checks it as soon as this method returns.
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
        }
    }
}
