/*
 * Imports a list of SEG-Y files into a new output directory and writes summary files alongside the
 * imported data. execute runs the checks first: validateDictionary, then loadFiles, then
 * readOutputName, then checkPaths. Each check stores what it read in fields, and on failure it
 * sets errorMessage and failed and returns false. prepareOutput then builds the file table, the
 * trace-table folder and the geometry mapper. After that, each file is read in batches into one
 * reused Ensemble, stamped, mapped, binned and appended to a lazily created TraceTable_Huge.
 * Finally the header and file tables go to disk and to a database, and a results parameter tree
 * and two bin files are written; a cancel deletes the whole output directory instead.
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
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleTraceMapper;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Call order matters: checkPaths concatenates outputName, so readOutputName must run first, and
 * prepareOutput needs the final outputDir because the trace-table folder is created beneath it.
 */
public class SegyImport extends ActionBase 
{
    protected String sourceDir = "";
    protected String outputName = "";
    protected String outputDir = "";
    protected String traceTableDir = "";

    /**
     * Holds the names read from the parameters; only the files that pass isFileOK are moved on
     * into segyFiles.
     */
    protected ArrayList<String> fileNames = null;
    protected ArrayList<Segy> segyFiles = new ArrayList<>();
    /**
     * Sum of traceCount over the accepted files, used as the denominator of the progress
     * percentage.
     */
    protected long totalTraceCount = 0;
    /**
     * Counts every trace read from the files, including batches that are never appended, so it can
     * differ from appendedTraceCount.
     */
    protected long tracesImported = 0;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

    /**
     * Read in validateDictionary before prepareOutput passes it to the EnsembleTraceMapper, and it
     * decides which dictionary entries are required.
     */
    protected boolean useGeometry = true;
    protected Table_Abstract headerTable = new Table_Memory();
    protected EnsembleTraceMapper geometry;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileIndexColumn, fileNameColumn, fileDirColumn;

    protected TraceTable_Huge traceTableHuge;
    /**
     * Sum of what appendEnsemble reports, stored in the results tree as the imported trace count.
     */
    protected long appendedTraceCount = 0;

    /**
     * Incremented before each file is imported, so the first file gets number 1000, the second
     * 1001, and so on; this number goes both into the file table and into every trace header of
     * that file.
     */
    protected int fileNumber = 999;
    protected long bufferLimit = 999;

    /**
     * Running sum of first-sample coordinates for one x_group band, so that writeBins can output
     * total / count as a mean.
     */
    protected class Bin
    {
        // Starts just above zero so an empty bin never divides by zero
        public double count = 1e-40;
        public double lower = 0.0;
        public double total = 0.0;
        public double upper = 0.0;
    }

    /**
     * Width of each bin in x_group units; a trace with x_group 60 falls into bin (int)(60 / 25.0)
     * = 2.
     */
    protected double binWidth = 25.0;

    /**
     * Both lists are indexed by the same bin number and grown together, so they always have equal
     * length.
     */
    protected ArrayList<Bin> distanceBins = new ArrayList<>();
    protected ArrayList<Bin> offsetBins = new ArrayList<>();

    private static final int[] XOR_KEYS = {56, 70, 13, 1, 25, 47, 19};
    private static final String[] STRINGS;

    /**
     * Fills STRINGS in chunks: each chunk's characters are XORed with key ^ XOR_KEYS[i % 7], and
     * the character after a chunk gives the next chunk's length. When the first segment ends, the
     * loop restarts once on a second segment with key 95 and a first chunk of 10, and it stops
     * after that segment.
     */
    static
    {
        // Decodes the string table from two encoded segments
        String[] decoded = new String[64];
        int count = 0;
        String encoded = "";
        int key = 4;
        int chunkLength = 27;
        int position = 0;
        boolean lastSegment = false;
        while (true)
        {
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; ++i)
            {
                chars[i] = (char) (chars[i] ^ (key ^ XOR_KEYS[i % 7]));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encoded.length())
            {
                chunkLength = encoded.charAt(position);
                position++;
            }
            else if (!lastSegment)
            {
                encoded = "";
                key = 95;
                chunkLength = 10;
                position = 0;
                lastSegment = true;
            }
            else
            {
                break;
            }
        }
        STRINGS = decoded;
    }

    public SegyImport()
    {
        // Every message, parameter name and output file name in this class is looked up by index
        // in STRINGS, so the indices must stay aligned with the decoded table.
        this.title = STRINGS[40];
        this.sizeLimit = 1024;
    }

    @Override
    protected void initialize()
    {
    }

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        boolean isCanceled;
        try
        {
            // Each step records its own errorMessage, so execute only has to stop at the first
            // false.
            if (!validateDictionary()) return false;

            if (!loadFiles()) return false;

            if (!readOutputName()) return false;

            if (!checkPaths()) return false;
            // Recomputes outputDir as a subdirectory of sourceDir and makes sure it exists,
            // replacing the plain concatenation that checkPaths used for its existence test.
            this.outputDir = Tools_FileSystem.confirmSubDirectoryExists(this.sourceDir, this.outputName);

            if (!prepareOutput()) return false;

            for (Segy segyFile : this.segyFiles)
            {
                // Checked per file so that a cancel stops before the next file starts;
                // importSegyFile also checks between batches.
                isCanceled = this.cancelled;
                if (!isCanceled)
                    importSegyFile(segyFile, monitor);
            }

            // The trace table must be closed for appending before the cancel cleanup deletes its
            // directory or before the wrapper reopens it for reading.
            this.traceTableHuge.finishedAppending(null);

            isCanceled = this.cancelled;
            if (isCanceled)
            {
                // On cancel nothing partial is kept: the whole output directory, including the
                // trace table, is removed.
                Tools_FileSystem.deletePathIfExists(this.outputDir);
                this.errorMessage = STRINGS[17];
                this.failed = true;
                return false;
            }

            // Dropping the appender reference leaves the wrapper below as the only handle to the
            // trace-table folder.
            this.traceTableHuge = null;

            monitor.setMessage_Level1(STRINGS[9]);
            TraceTable_Huge_Wrapper traceTable = new TraceTable_Huge_Wrapper(this.traceTableDir);

            monitor.setMessage_Level1(STRINGS[20]);
            this.headerTable.saveToPath(this.outputDir);
            this.fileTable.saveToPath(this.outputDir);
            String connType = STRINGS[35];
            String connPath = this.outputDir + STRINGS[22];
            // The same two tables are written to files above and copied into a new database here;
            // writeTable and then writeRows from row 0 loads each table in full, and the elapsed
            // milliseconds are printed.
            DatabaseConnection dbc = JdbcUtils.createDatabase(connType, false, connPath);
            long ticks = System.currentTimeMillis();
            dbc.writeTable(this.headerTable);
            dbc.writeRows(this.headerTable, 0);
            dbc.writeTable(this.fileTable);
            dbc.writeRows(this.fileTable, 0);
            ticks = System.currentTimeMillis() - ticks;
            System.out.println(STRINGS[0] + Long.toString(ticks));


            String dictionaryPath = this.outputDir + STRINGS[18] + Segy_Dictionary.defaultFileName;
            this.segyDictionary.setFileName(dictionaryPath);

            // Records the connection type, the geometry mode, the header row count, the appended
            // trace count, the dictionary path and the completion time in a parameter file inside
            // outputDir.
            ParameterTree resultsTree = new ParameterTree();
            Date completionDate = new Date();
            String completionString = completionDate.toString();

            resultsTree.string_put(STRINGS[1], connType);
            resultsTree.bool_put(STRINGS[15], useGeometry);
            resultsTree.int_put(STRINGS[56], this.headerTable.row_count());
            resultsTree.long_put(STRINGS[27], this.appendedTraceCount);
            resultsTree.string_put(STRINGS[57], STRINGS[5]);
            resultsTree.string_put(STRINGS[10], dictionaryPath);
            resultsTree.string_put(STRINGS[54], completionString);
            String resultsPath = this.outputDir + STRINGS[45];
            resultsTree.save(resultsPath);

            String binPath = this.outputDir + STRINGS[58];

            // The two bin lists go to separate files, each written in the format produced by
            // writeBins.
            writeBins(this.distanceBins, STRINGS[63]);
            writeBins(this.offsetBins, STRINGS[16]);
        }
        catch (Exception e)
        {
            // Any exception thrown inside the import path ends here, so execute reports failure
            // instead of throwing.
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }

        return true;
    }

    /**
     * Must run after outputDir is final, because the trace-table folder is created as a
     * subdirectory of it and the tables are later saved there.
     */
    protected boolean prepareOutput()
    {
        try
        {
            this.fileTable.setName(STRINGS[34]);
            // The returned column indices are kept in fields so that importSegyFile can fill one
            // row per file without looking the columns up again.
            this.fileIndexColumn = this.fileTable.column_append(STRINGS[48], DataType.Int);
            this.fileNameColumn = this.fileTable.column_append(STRINGS[46], DataType.Text);
            this.fileDirColumn = this.fileTable.column_append(STRINGS[38], DataType.Text);

            this.traceTableDir = Tools_FileSystem.confirmSubDirectoryExists(this.outputDir, STRINGS[31]);

            this.headerTable.setName(STRINGS[6]);
            // The mapper writes into headerTable, which execute later saves and copies into the
            // database, and its mode follows useGeometry as read in validateDictionary.
            this.geometry = new EnsembleTraceMapper(headerTable, this.useGeometry);
            this.geometry.active = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    /**
     * Builds segyFiles and totalTraceCount from the parameter list. Files failing isFileOK are
     * skipped silently, while an exception from any file aborts the whole load through the outer
     * catch.
     */
    protected boolean loadFiles()
    {
        try
        {
            if (!this.parameters.stringList_exists(STRINGS[52]))
            {
                this.errorMessage = STRINGS[13];
                this.failed = true;
                return false;
            }
            this.fileNames = this.parameters.stringList_get(STRINGS[34]);

            for (String fileName : this.fileNames)
            {
                Segy segyFile = new Segy();
                try
                {
                    segyFile.setFileName(fileName);

                    if (segyFile.isFileOK())
                    {
                        // Each accepted file shares the one dictionary loaded in
                        // validateDictionary.
                        segyFile.setSegyDictionary(this.segyDictionary);
                        this.segyFiles.add(segyFile);
                        this.totalTraceCount += segyFile.traceCount();
                    }
                }
                catch (Exception e)
                {
                    throw unwrapException(e);
                }
            }
            // Fails when no accepted file has traces, which also covers an empty list and a list
            // whose files are all rejected.
            if (this.totalTraceCount < 1)
            {
                this.errorMessage = STRINGS[2];
                this.failed = true;
                return false;
            }

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }

        return true;
    }

    /**
     * Fails if the source directory is missing, or if sourceDir plus outputName already exists, so
     * an earlier import is never overwritten.
     */
    protected boolean checkPaths()
    {
        try
        {
            if (!this.parameters.string_exists(STRINGS[60]))
            {
                this.errorMessage = STRINGS[19];
                this.failed = true;
                return false;
            }
            this.sourceDir = this.parameters.string_get(STRINGS[62]);
            if (!Tools_FileSystem.exists_path(this.sourceDir))
            {
                this.errorMessage = STRINGS[41];
                this.failed = true;
                return false;
            }

            this.outputDir = this.sourceDir + "" + this.outputName;
            if (Tools_FileSystem.exists_path(this.outputDir))
            {
                this.errorMessage = STRINGS[26];
                this.failed = true;
                return false;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
        return true;
    }

    /**
     * Loads the header dictionary named in the parameters and requires a set of entries. One entry
     * comes from the group later used for trace headers; the others depend on useGeometry: with
     * geometry on a single entry is checked, and with geometry off two different entries are
     * required.
     */
    protected boolean validateDictionary()
    {
        try
        {
            this.useGeometry = this.parameters.bool_get(STRINGS[36], true);

            if (!this.parameters.string_exists(STRINGS[33]))
            {
                this.errorMessage = STRINGS[47];
                this.failed = true;
                return false;
            }
            String dictionaryFile = this.parameters.string_get(STRINGS[33]);
            this.segyDictionary.setOpenFileName(dictionaryFile);

            if (!this.segyDictionary.isFileNameValid())
            {
                this.errorMessage = STRINGS[50];
                this.failed = true;
                return false;
            }

            if (!this.segyDictionary.hasEntry(STRINGS[23], STRINGS[42]))
            {
                this.errorMessage = STRINGS[21];
                this.failed = true;
                return false;
            }

            try
            {
                if (this.useGeometry)
                {
                    if (!this.segyDictionary.hasEntry(STRINGS[43], STRINGS[43]))
                    {
                        this.errorMessage = STRINGS[59];
                        this.failed = true;
                        return false;
                    }
                }
                else
                {
                    if (!this.segyDictionary.hasEntry(STRINGS[43], STRINGS[53]))
                    {
                        this.errorMessage = STRINGS[37];
                        this.failed = true;
                        return false;
                    }
                    if (!this.segyDictionary.hasEntry(STRINGS[43], STRINGS[4]))
                    {
                        this.errorMessage = STRINGS[24];
                        this.failed = true;
                        return false;
                    }
                }
            }
            catch (Exception e)
            {
                // unwrapException returns the same exception, so rethrowing it here hands it to
                // the outer catch, which records it and returns false.
                throw unwrapException(e);
            }

            if (!this.segyDictionary.hasEntry(STRINGS[43], STRINGS[44]))
            {
                this.errorMessage = STRINGS[12];
                this.failed = true;
                return false;
            }

            if (!this.segyDictionary.hasEntry(STRINGS[43], STRINGS[7]))
            {
                this.errorMessage = STRINGS[39];
                this.failed = true;
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
        }
        return false;
    }

    protected boolean readOutputName()
    {
        try
        {
            if (!this.parameters.string_exists(STRINGS[14]))
            {
                this.errorMessage = STRINGS[61];
                this.failed = true;
                return false;
            }
            this.outputName = this.parameters.string_get(STRINGS[55]);

            // Names of zero or one character are rejected, so "a" fails and "ab" passes.
            if (this.outputName.length() <= 1)
            {
                this.errorMessage = STRINGS[25];
                this.failed = true;
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
        }
        return false;
    }

    /**
     * Stamps the file number and the batch's first trace position into the headers through the
     * Tools_Ensemble helpers, then maps geometry and adds to the bins before appending. Errors are
     * only logged, so a bad batch is skipped and the import goes on.
     */
    protected void appendEnsembleTraces(long traceStart, Ensemble ensemble)
    {
        try
        {
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[23], STRINGS[49], 0, this.fileNumber, 0);
            Tools_Ensemble.setHeaderLong(ensemble, STRINGS[23], STRINGS[11], 0, traceStart, 1L);

            this.geometry.mapEnsemble(ensemble);

            accumulateBins(ensemble);

            // The trace table is created from the first appended ensemble, so its layout follows
            // that ensemble's header dictionary.
            if (this.traceTableHuge == null)
            {
                this.traceTableHuge = new TraceTable_Huge(this.traceTableDir, STRINGS[23], ensemble, 8);
            }

            int imported = this.traceTableHuge.appendEnsemble(ensemble);
            this.appendedTraceCount += imported;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Adds each qualifying trace's first-sample coordinate to the bin chosen by x_group. A trace
     * counts only if its active flag is 1, xGroup is above 0, and both x_group and the coordinate
     * are non-negative.
     */
    protected void accumulateBins(Ensemble ensemble)
    {
        try
        {
            Tools_Ensemble.findFirstValidSample(ensemble);
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            int xGroupIndex = dictionary.getEntryIndex(STRINGS[3], STRINGS[28]);
            int x_groupIndex = ensemble.dictionary().getEntryIndex(STRINGS[23], STRINGS[8]);
            int activeTraceIndex = ensemble.dictionary().getEntryIndex(STRINGS[23], STRINGS[32]);

            for(int i = 0; i < ensemble.traceCount(); ++i)
            {
                EnsembleTrace trace = ensemble.trace(i);
                FloatArrayWrapper data = trace.data();
                int xGroup = trace.header().getInt(xGroupIndex);
                // Shifts the first sample by xGroup sample intervals; with a first coordinate of
                // 0, an interval of 4 and xGroup 10 this gives 40.
                double firstSampleCoord = data.getFirstSampleCoord_WithShifts() + data.getSampleInterval() * xGroup;
                double x_group = trace.header().getDouble(x_groupIndex);
                int activeTrace = trace.header().getInt(activeTraceIndex);
                if(!(activeTrace == 1 && xGroup > 0 && x_group >= 0 && firstSampleCoord >= 0)) continue;
                int bin = (int)(x_group / this.binWidth);
                // Grows both lists on demand, so a first trace landing in bin 5 creates six empty
                // bins, leaving bins 0 to 4 with zero totals.
                while(bin >= this.distanceBins.size())
                {
                    this.distanceBins.add(new Bin());
                }
                while(bin >= this.offsetBins.size())
                {
                    this.offsetBins.add(new Bin());
                }
                Bin offsetBin = this.offsetBins.get(bin);
                Bin distanceBin = this.distanceBins.get(bin);
                offsetBin.count++;
                offsetBin.total += firstSampleCoord;
                distanceBin.count++;
                distanceBin.total = distanceBin.total + firstSampleCoord + 20.0;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Writes a header line made of the bin count, a separator and the bin width, then one line per
     * bin with its mean and its count. Write errors are logged and not rethrown, so execute still
     * returns true.
     */
    protected void writeBins(ArrayList<Bin> bins, String fileName)
    {
        try
        {
            String path = this.outputDir + "" + fileName;
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            String binCountString = Integer.toString(bins.size());
            writer.write(binCountString);
            writer.write(STRINGS[30]);
            String binSizeString = Double.toString(this.binWidth);
            writer.write(binSizeString);
            writer.newLine();

            for(Bin bin : bins)
            {
                // Because count starts just above zero, an empty bin yields 0.0, and a bin with
                // totals 10 over 2 traces yields about 5.0.
                double depth = bin.total / bin.count;
                try
                {
                    String depthString = Double.toString(depth);
                    writer.write(depthString);
                    writer.write(STRINGS[51]);
                    String countString = Double.toString(bin.count);
                    writer.write(countString);
                    writer.newLine();
                }
                catch (Exception e)
                {
                    throw unwrapException(e);
                }
            }
            writer.close();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Registers the file in the file table, then reads it in batches of 2000 positions into one
     * reused ensemble. Each batch is appended and the progress is reported; a cancel stops at the
     * next batch boundary.
     */
    protected void importSegyFile(Segy segyFile, IProgressMonitor monitor)
    {
        try
        {
            if (this.cancelled) return;

            String fullPath = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File file = new File(fullPath);
            this.fileNumber++;

            int rowIndex = this.fileTable.row_increment();
            this.fileTable.putInt(rowIndex, this.fileIndexColumn, this.fileNumber);
            this.fileTable.putString(rowIndex, this.fileNameColumn, file.getName());
            // The directory and name are split from the Unix-style path, so both columns use
            // forward-slash separators.
            this.fileTable.putString(rowIndex, this.fileDirColumn, file.getParent());

            Ensemble ensemble = new Ensemble();

            int batchSize = 2000;

            long[] positions = new long[batchSize];

            segyFile.setSegyDictionary(this.segyDictionary);

            // A file of 4500 traces is read as three batches starting at positions 0, 2000 and
            // 4000.
            for (long start = 0; start < segyFile.traceCount(); start += batchSize)
            {
                if (cancelled) break;
                for (int i = 0; i < batchSize; ++i)
                {
                    positions[i] = start + i;
                }

                // Clearing before each populate stops traces from one batch carrying over into the
                // next, because the ensemble object is reused.
                ensemble.clearTraces(false);

                segyFile.populateEnsemble(ensemble, positions, batchSize, true, true);

                if (ensemble.traceCount() > 1)
                    appendEnsembleTraces(start, ensemble);

                this.tracesImported += ensemble.traceCount();
                String traceString = String.format(STRINGS[29], tracesImported, this.headerTable.row_count());
                monitor.setMessage_Level1(traceString);
                // The percentage is over all accepted files, so 1000 traces read out of 4000 in
                // total reports 25.0.
                double percentDone = 100.0 * this.tracesImported / this.totalTraceCount;
                monitor.setPercentDone(percentDone);
            }
            System.gc();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns its argument unchanged, so every rethrow site passes the original exception on to
     * the enclosing catch.
     */
    private static Exception unwrapException(Exception e)
    {
        return e;
    }

}
