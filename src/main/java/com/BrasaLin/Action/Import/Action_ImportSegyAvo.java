/*
 * Imports a list of SEG-Y files into a new AVO project directory. work() checks the dictionary,
 * the files, the project name and the parent path in that order, then creates the project
 * directory and reads each file in chunks of 2000 traces. Each chunk is stamped with file headers,
 * passed to the CDP parser, binned by offset for mute estimates and appended to a disk trace
 * table. When every file is read, it builds the trace table indices and saves the CDP and file
 * tables both as files and into geometry.db. It also records the dictionary path, writes
 * ProjectDescription.xml and writes two mute files. The counters, tables and bin lists live in
 * fields that are never reset, so a second call to work() would build on the first run's state.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Geometry.CdpParser;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each step reads its parameters from the inherited Hasher. Every helper reports failure by
 * setting Failed and FailureReason and returning false, and work() stops at the first false.
 */
public class Action_ImportSegyAvo extends Action_Base {

    protected String m_parentPath = "";
    protected String m_projectName = "";

    /**
     * m_projectPath is the parent path, a slash and the project name. m_traceTablePath is its
     * TraceTable subdirectory, set in prepareTables.
     */
    protected String m_projectPath = "";
    protected String m_traceTablePath = "";

    /**
     * m_segyFileList holds the names as given. m_segyList keeps only the readers whose isFileOK
     * check passed.
     */
    protected ArrayList<String> m_segyFileList = null;
    protected ArrayList<Segy> m_segyList = new ArrayList<Segy>();


    /**
     * m_totalTraces sums the trace counts of the valid files and is the denominator for percent
     * done. m_numRead counts traces actually read so far.
     */
    protected long m_totalTraces = 0;
    protected long m_numRead = 0;

    /**
     * The same dictionary instance is given to every Segy reader and later has its file name
     * pointed into the project.
     */
    protected Segy_Dictionary m_dict = new Segy_Dictionary();

    /**
     * Chooses whether a CDP is keyed by the single CDP entry or by inline and crossline. checkDict
     * reads it before prepareTables hands it to the parser.
     */
    protected boolean m_useCDP = true;
    protected Table_Abstract m_cdpTable = new Table_Memory();
    protected CdpParser m_cdpParser;

    protected Table_Abstract m_fileTable = new Table_Memory();
    protected int m_fileIndex_FileID;
    protected int m_fileIndex_Name;
    protected int m_fileIndex_Path;

    /**
     * Created lazily from the first merged ensemble. m_traceCount counts the traces the table
     * accepted and is saved as TraceCount.
     */
    protected TraceTable_Huge m_diskTable;
    protected long m_traceCount = 0;

    /**
     * m_fileID is incremented before each file is recorded, so the first file gets ID 1000 and the
     * second 1001.
     */
    protected int m_fileID = 999;
    protected long m_traceID = 999;


    /**
     * Accumulates the sum and count of mute times for one offset range; the average is written out
     * as Sum / Count.
     */
    protected class OffsetBin {
        public double Count = 1E-40; // non-zero so Sum / Count never divides by zero
        public double Value = 0;
        public double Sum = 0;
        public double Average = 0;
    }

    /**
     * Width of one offset bin. With 25, an offset of 60 gives 60 / 25 = 2.4, truncated to bin 2.
     * The bin lists grow on demand, so a list index equals the bin number.
     */
    protected double m_offsetIncrement = 25;
    protected ArrayList<OffsetBin> m_muteEndBins = new ArrayList<OffsetBin>();
    protected ArrayList<OffsetBin> m_muteStartBins = new ArrayList<OffsetBin>();


    /**
     * Nothing is cached from the parameter node here; each parameter is read from Hasher while
     * work() runs.
     */
    @Override
    protected void justReadFromNode() { }

    public Action_ImportSegyAvo() {
        Description = "Create AVO project using seg-y files";
        MemoryRequired = 1024;
    }

    /**
     * Needs m_projectPath to exist, because the TraceTable directory is created under it. Needs
     * m_useCDP already set by checkDict, because the parser is built with it.
     */
    protected boolean prepareTables() {
        try {
            m_fileTable.setName("FileList");
            m_fileIndex_FileID = m_fileTable.column_append("FileID", DataType.Int);
            m_fileIndex_Name = m_fileTable.column_append("Name", DataType.Text);
            m_fileIndex_Path = m_fileTable.column_append("Directory", DataType.Text);

            m_traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "TraceTable");

            m_cdpTable.setName("CDP");
            m_cdpParser = new CdpParser(m_cdpTable, m_useCDP);
            m_cdpParser.IgnoreTraceCode = true;
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Files failing isFileOK are dropped without error. The check fails only when the valid files
     * hold fewer than one trace in total, so a single readable file with traces is enough.
     */
    protected boolean checkFiles() {
        try {
            if (!Hasher.stringList_exists("FileList")) {
                FailureReason = "SEG-Y file list not specified";
                Failed = true;
                return false;
            }

            m_segyFileList = Hasher.stringList_get("FileList");

            for (String s : m_segyFileList) {
                Segy segy = new Segy();
                segy.setFileName(s);
                if (segy.isFileOK()) {
                    segy.setSegyDictionary(m_dict);
                    m_segyList.add(segy);
                    m_totalTraces += segy.traceCount();
                }
            }

            if (m_totalTraces < 1) {
                FailureReason = "No valid SEG-Y files specified";
                Failed = true;
                return false;
            }
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Runs after checkName because it builds the project path from m_projectName. Refusing an
     * existing directory means the delete in work() after a halt or failure only removes a
     * directory this run created.
     */
    protected boolean checkParentPath() {
        try {
            if (!Hasher.string_exists("ParentPath")) {
                FailureReason = "Parent path not specified";
                Failed = true;
                return false;
            }
            m_parentPath = Hasher.string_get("ParentPath");

            if (!Tools_FileSystem.exists_path(m_parentPath)) {
                FailureReason = "Parent path not valid";
                Failed = true;
                return false;
            }

            m_projectPath = m_parentPath + "/" + m_projectName;
            if (Tools_FileSystem.exists_path(m_projectPath)) {
                FailureReason = "Project path already exists";
                Failed = true;
                return false;
            }

            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Offset, CdpX and CdpY entries are always required. The CDP key needs either the CDP entry or
     * both Inline and Crossline, depending on UseCDP.
     */
    protected boolean checkDict() {
        try {
            // Defaults to true when the parameter is absent.
            m_useCDP = Hasher.bool_get("UseCDP", true);

            if (!Hasher.string_exists("DictionaryFile")) {
                FailureReason = "Dictionary file name not specified";
                Failed = true;
                return false;
            }

            String dictName = Hasher.string_get("DictionaryFile");
            m_dict.setOpenFileName(dictName);

            if (!m_dict.isFileNameValid()) {
                FailureReason = "Dictionary name not valid";
                Failed = true;
                return false;
            }

            if (!m_dict.hasEntry("Trace", "Offset")) {
                FailureReason = "Dictionary not valid, (Trace,Offset) not defined";
                Failed = true;
                return false;
            }


            if (m_useCDP) {
                if (!m_dict.hasEntry("CDP", "CDP")) {
                    FailureReason = "Dictionary not valid, (CDP,CDP) not defined";
                    Failed = true;
                    return false;
                }
            } else {
                if (!m_dict.hasEntry("CDP", "Inline")) {
                    FailureReason = "Dictionary not valid, (CDP,Inline) not defined";
                    Failed = true;
                    return false;
                }

                if (!m_dict.hasEntry("CDP", "Crossline")) {
                    FailureReason = "Dictionary not valid, (CDP,Crossline) not defined";
                    Failed = true;
                    return false;
                }
            }

            if (!m_dict.hasEntry("CDP", "CdpX")) {
                FailureReason = "Dictionary not valid, (CDP,CdpX) not defined";
                Failed = true;
                return false;
            }
            if (!m_dict.hasEntry("CDP", "CdpY")) {
                FailureReason = "Dictionary not valid, (CDP,CdpY) not defined";
                Failed = true;
                return false;
            }

            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    /**
     * Names of length zero or one are rejected, so "A" fails and "AB" passes.
     */
    protected boolean checkName() {
        try {
            if (!Hasher.string_exists("ProjectName")) {
                FailureReason = "ProjectName not specified";
                Failed = true;
                return false;
            }
            m_projectName = Hasher.string_get("ProjectName");

            if (m_projectName.length() <= 1) {
                FailureReason = "m_projectName name not valid";
                Failed = true;
                return false;
            }
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }

    @Override
    public boolean work(IProgressMonitor messageServer) {
        try {
            if (!checkDict()) {
                return false;
            }

            if (!checkFiles()) {
                return false;
            }

            if (!checkName()) {
                return false;
            }

            if (!checkParentPath()) {
                return false;
            }

            m_projectPath = Tools_FileSystem.confirmSubDirectoryExists(m_parentPath, m_projectName);

            if (!prepareTables()) {
                return false;
            }

            // Once Halt or Failed is set, the remaining files are skipped.
            for (Segy segy : m_segyList) {
                if (!Halt && !Failed) {
                    importFile(segy, messageServer);
                }
            }

            // Appending is finished even on halt or failure, before the directory is deleted.
            if (m_diskTable != null) {
                m_diskTable.finishedAppending(null);
            }

            // A halted or failed import removes the whole project directory rather than leaving a
            // partial project.
            if (Halt || Failed) {
                Tools_FileSystem.deletePathIfExists(m_projectPath);

                if (!Failed) {
                    FailureReason = "Import halted";
                }
                Failed = true;
                return false;
            }

            // The appending table is dropped before a wrapper opens the same path to build
            // indices; the wrapper instance itself is not kept.
            m_diskTable = null;

            // make indices
            messageServer.setMessage_Level1("Creating trace table indices");
            new TraceTable_Huge_Wrapper(m_traceTablePath);

            // save tables
            messageServer.setMessage_Level1("Save tables");

            m_cdpTable.saveToPath(m_projectPath);
            m_fileTable.saveToPath(m_projectPath);

            // geometry.db receives the same CDP and file tables that were just saved as files.
            String fileNameDB = m_projectPath + "/geometry.db";
            IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
            // Elapsed time in milliseconds for the database writes is printed to standard output.
            long start = System.currentTimeMillis();
            db.createDatabaseTable(m_cdpTable);
            db.appendTable(m_cdpTable, 0);
            db.createDatabaseTable(m_fileTable);
            db.appendTable(m_fileTable, 0);
            long end = System.currentTimeMillis();
            System.out.println("stuff into disk database = " + Long.toString(end - start));

            // Points the dictionary at a file inside the project, and this is the path recorded as
            // DictionaryFile.
            String dictFileName = m_projectPath + "/ImportMap." + Segy_Dictionary.FileSuffix;
            m_dict.setFileName(dictFileName);

            ParameterTree p = new ParameterTree();
            Date date = new Date();
            String dateCreated = date.toString();
            p.bool_put("UseCDP", m_useCDP);
            // CdpCount is the number of distinct rows the parser built in the CDP table.
            p.int_put("CdpCount", m_cdpTable.row_count());
            p.long_put("TraceCount", m_traceCount);
            p.string_put("Origin", "SEGY");
            p.string_put("DictionaryFile", dictFileName);
            p.string_put("DateCreated", dateCreated);

            String paramFileName = m_projectPath + "/ProjectDescription.xml";
            p.save(paramFileName);

            String muteEndFileName = m_projectPath + "/MuteEnd.txt";
            saveBins(m_muteEndBins, "MuteEnd.txt");
            saveBins(m_muteStartBins, "MuteStart.txt");

            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
            return false;
        }
    }


    /**
     * The header line is the bin count and the increment, separated by two spaces. Then each bin
     * gives a line with its average and count. A bin never hit has Sum 0 and Count 1E-40, so it
     * writes 0.0 and 1.0E-40. Errors are only logged and do not fail the import.
     */
    protected void saveBins(ArrayList<OffsetBin> bins, String file) {
        try {
            String fileName = m_projectPath + "/" + file;
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

            writer.write(Integer.toString(bins.size()));
            writer.write("  ");
            writer.write(Double.toString(m_offsetIncrement));

            writer.newLine();

            for (OffsetBin b : bins) {
                double val = b.Sum / b.Count;

                writer.write(Double.toString(val));
                writer.write("  ");
                writer.write(Double.toString(b.Count));
                writer.newLine();
            }
            writer.close();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * For each usable trace, the time of its first valid sample is added to its offset bin as a
     * mute start, and that time plus 20 as a mute end.
     */
    protected void fillBins(Ensemble ensemble) {
        try {
            // Runs before the header lookups below, which read the Trace,FirstValidSample entry.
            Tools_Ensemble.findFirstValidSample(ensemble);

            int indexFirstValidSample = ensemble.dictionary().getEntryIndex("Trace", "FirstValidSample");
            int indexOffset = ensemble.dictionary().getEntryIndex("Trace", "Offset");
            int indexCode = ensemble.dictionary().getEntryIndex("Trace", "TraceCode");

            for (int n = 0; n < ensemble.traceCount(); n++) {
                EnsembleTrace trace = ensemble.trace(n);
                FloatArrayWrapper data = trace.data();

                int firstIndex = trace.header().getInt(indexFirstValidSample);
                // Converts the sample index to a time. With a first coordinate of 0, an interval
                // of 4 and index 50, v is 200.
                double v = data.getFirstSampleCoord_WithShifts() + data.getSampleInterval() * firstIndex;

                double x = trace.header().getDouble(indexOffset);

                int code = trace.header().getInt(indexCode);

                // Only traces with code 1, a first valid sample after index 0, and non-negative
                // offset and time are binned.
                if (code == 1 && firstIndex > 0 && x >= 0 && v >= 0) {
                    int bin = (int) (x / m_offsetIncrement);

                    // Both lists grow until the bin index exists. An empty list and bin 5 means
                    // six bins are added to each list.
                    while(bin >=m_muteEndBins.size()){
                        m_muteEndBins.add(new OffsetBin());
                    }

                    while(bin >=m_muteStartBins.size()){
                        m_muteStartBins.add(new OffsetBin());
                    }

                    OffsetBin offsetBinStart = m_muteStartBins.get(bin);
                    OffsetBin offsetBinEnd = m_muteEndBins.get(bin);


                    offsetBinStart.Count += 1;
                    offsetBinStart.Sum+=v;

                    offsetBinEnd.Count += 1;
                    // The end is the start time plus 20 in the same units, so v of 200 adds 220.
                    offsetBinEnd.Sum+=v+20;
                }
            }
        }
        catch (Exception error) {
            // Only logged: the bins may hold part of this ensemble and the import carries on.
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Errors are logged and mark the import as failed, so no further chunks are read.
     */
    protected void mergeEnsemble(long startIndexInFile, Ensemble ensemble) {
        // Stamps the ensemble's traces with the current file ID and an IndexInFile header based on
        // startIndexInFile, so stored traces can be tied back to their source file.
        try {
            Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_fileID, 0);
            Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, startIndexInFile, 1);

            // The CDP parser and the mute bins see each chunk before it is appended to disk.
            m_cdpParser.handleEnsemble(ensemble);
            fillBins(ensemble);

            if (m_diskTable == null) {
                // The table's header layout is taken from the first ensemble that reaches here.
                m_diskTable = new TraceTable_Huge(m_traceTablePath, "Trace", ensemble,8);
            }

            int numAdded = m_diskTable.appendEnsemble(ensemble);

            // Counts what the table reports as added, which is what TraceCount records.
            m_traceCount += numAdded;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
        }
    }

    /**
     * Reads the file in chunks of 2000 traces until its trace count is reached or Halt or Failed
     * is set.
     */
    protected void importFile(Segy segy, IProgressMonitor messageServer) {
        // The file's row is added to the file table before any trace is read, so m_fileID and the
        // row match the FileID stamped in mergeEnsemble.
        try {
            if (Halt) {
                return;
            }
            
            // get file info
            String tempFileName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File file = new File(tempFileName);
            m_fileID += 1;

            // add row to file table
            int fileRow = m_fileTable.row_increment();
            m_fileTable.putInt(fileRow, m_fileIndex_FileID, m_fileID);
            m_fileTable.putString(fileRow, m_fileIndex_Name, file.getName());
            // File.getParent returns null when the name has no directory part.
            m_fileTable.putString(fileRow, m_fileIndex_Path, file.getParent());

            // make wrapper
            Ensemble ensemble = new Ensemble();
            int tracesPerChunk = 2000;
            // The index array and the ensemble are reused for every chunk of this file.
            long[] indices = new long[tracesPerChunk];

            long startIndex = 0;

            // keep reading until end of file
            segy.setSegyDictionary(m_dict);

            while (startIndex < segy.traceCount() && Halt == false && !Failed) {
                // make array of indices in file to read
                for (int n = 0; n < tracesPerChunk; n++) {
                    // For a 4500-trace file, chunks start at 0, 2000 and 4000, and the loop ends
                    // once startIndex reaches 6000.
                    indices[n] = startIndex + n;
                }

                // fill ensemble using indices
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, indices, tracesPerChunk, true, true);

                // skip merging if no traces read
                if (ensemble.traceCount() > 0) {
                    mergeEnsemble(startIndex, ensemble);
                }

                // update start of next read
                startIndex += tracesPerChunk;
                // Progress uses traces actually read, so 1000 of 4000 total shows 25 percent.
                m_numRead += ensemble.traceCount();

                // update message
                String s = String.format("%d traces, %d cdps", m_numRead, m_cdpTable.row_count());
                messageServer.setMessage_Level1(s);
                messageServer.setPercentDone(100.0 * m_numRead / m_totalTraces);
            }

            // A garbage collection is requested after each file.
            System.gc();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            FailureReason = error.getMessage();
            Failed = true;
        }
    }

}
