/*
 * Imports a set of SEG-Y files into one new output directory and merges their traces into a single
 * large trace table. execute first validates the dictionary, the input file list, the output
 * suffix and the input and output paths from the parameters. It then reads each file in blocks of
 * traces, tags each block's headers with a file index and start trace, feeds the block to the
 * geometry table and to offset-binned statistics, and appends the waveforms. Last it saves the
 * header and file tables, a configuration database, the parameter tree and two bin statistics
 * files. The counters, the tables and the bin lists are fields shared by these steps, so the
 * methods depend on the order that execute calls them in.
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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.EnsembleTable;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

public class SegyStackTask extends ActionBase {

    // required inputs
    protected String inputPath = "";
    /**
     * Appended to inputPath to name the output directory; checkOutputSuffix only accepts values of
     * two or more characters.
     */
    protected String outputSuffix = "";
    /**
     * execute sets this twice: first to inputPath plus suffix for the existence check, then to the
     * path returned when that directory is created. Later output file names are appended to it
     * directly.
     */
    protected String outputPath = "";
    /**
     * Created inside outputPath by initOutputTables; the trace table and its wrapper are built on
     * this directory.
     */
    protected String subDirectory = "";

    /**
     * Filled from a parameter string list by loadInputFiles.
     */
    protected ArrayList<String> fileNames = null;
    /**
     * Holds only files that passed isFileOK, in the order of the parameter list, which is also the
     * processing order.
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();

    /**
     * Sum of traceCount over the accepted files and the denominator of the progress percentage;
     * loadInputFiles fails when it is below 1, so that division never has a zero divisor.
     */
    protected long totalTraces = 0; // total of all files
    /**
     * Counts every trace loaded in a block, including blocks that processSegyFile does not append.
     */
    protected long tracesDone = 0; // total traces processed.

    /**
     * One dictionary shared by every Segy object and renamed into the output directory at the end.
     */
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    /**
     * Read from the parameters with a default of true. It selects which dictionary entries
     * checkDictionary requires, is passed to EnsembleTable, and is stored in the parameter tree.
     */
    protected boolean headerCheckEnabled = true;
    /**
     * Filled through geometry while ensembles are loaded; its row count appears in progress
     * messages and in the parameter tree.
     */
    protected Table_Abstract headerTable = new Table_Memory();
    protected EnsembleTable geometry;
    /**
     * Gets one row per processed SEG-Y file: its index, its name and its parent directory.
     */
    protected Table_Abstract fileTable = new Table_Memory();

    /**
     * Column positions returned by column_append in initOutputTables, only valid after that method
     * has run.
     */
    protected int fileIndexColumn;
    protected int fileNameColumn;
    protected int fileDirColumn;

    /**
     * Stays null until appendEnsemble builds it from the first ensemble it appends.
     */
    protected TraceTable_Huge outputTraceTable;
    /**
     * Sum of the trace counts returned by each appendEnsemble call on the trace table.
     */
    protected long appendedTraces = 0; // total traces appended to outputTraceTable.

    // internal fields
    protected int fileCounter = 1000 - 1;
    protected long limit = 1000 - 1;
    /**
     * Offset width of one statistics bin; an offset of 60 falls in bin 2 (60 / 25 truncated).
     */
    protected double binWidth = 25.0;

    /*
     * Per-offset accumulators of the first live sample time, one bin for each
     * binWidth interval of offset.
     */
    protected ArrayList<Bin> sumBins = new ArrayList<Bin>();
    /**
     * Filled in step with sumBins at the same indices; both lists are grown together by
     * accumulateBins.
     */
    protected ArrayList<Bin> countBins = new ArrayList<Bin>();

    /**
     * Table of the text constants that the class uses as parameter keys, dictionary entry names,
     * messages and file names, looked up by position.
     */
    private static final String[] strings;
    static {

        String[] strs = new String[62];
        int idx = 0;

        String key = "";
        int keyLength = key.length();
        int len = 6;
        int offset = -1;
        int mask = 109;
        boolean secondPart = false;
        // Walks the key in chunks: the character after each chunk gives the next chunk's length.
        // After the first key runs out, a second key with mask 110 is processed, and then the loop
        // stops.
        while (true) {
            offset++;
            char[] chars = key.substring(offset, offset + len).toCharArray();
            for (int cycle = 0; cycle < chars.length; cycle++) {

                int charMask;
                switch (cycle % 7) {
                    case 0:
                        charMask = 38;
                        break;
                    case 1:
                        charMask = 65;
                        break;
                    case 2:
                        charMask = 49;
                        break;
                    case 3:
                        charMask = 77;
                        break;
                    case 4:
                        charMask = 23;
                        break;
                    case 5:
                        charMask = 15;
                        break;
                    default:
                        charMask = 63;
                        break;
                }
                // Each character is XORed with the mask combined with one of seven per-position
                // values, chosen by the character's position modulo 7.
                chars[cycle] = (char) (chars[cycle] ^ (mask ^ charMask));
            }
            strs[idx++] = new String(chars).intern();
            // each chunk is followed by the length of the next one
            if ((offset += len) < keyLength) {
                len = key.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            key = "";
            keyLength = key.length();
            len = 6;
            offset = -1;
            mask = 110;
            secondPart = true;
        }
        strings = strs;
    }

    /**
     * The blockSize of 1024 set here is a field; processSegyFile declares its own local blockSize
     * of 2000, which hides it there.
     */
    public SegyStackTask() {
        actionName = strings[20];
        blockSize = 1024;
    }

    /**
     * Clears nothing, so fields such as segyFiles and the trace counters keep their values.
     */
    @Override
    protected void reset() {

    }

    /**
     * Must run after execute has set outputPath, because the subdirectory is created inside it,
     * and before any ensemble is appended, because appendEnsemble needs geometry and the column
     * indices. Any exception is recorded and turned into a false return with failed set.
     */
    protected boolean initOutputTables() {

        try {
            fileTable.setName(strings[36]);
            fileIndexColumn = fileTable.column_append(strings[34], DataType.Int);
            fileNameColumn = fileTable.column_append(strings[10], DataType.Text);
            fileDirColumn = fileTable.column_append(strings[5], DataType.Text);

            // The path returned by confirmSubDirectoryExists, not the raw name, becomes
            // subDirectory.
            subDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[61]);

            headerTable.setName(strings[23]);
            geometry = new EnsembleTable(headerTable, headerCheckEnabled);
            geometry.enabled = true;

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Files failing isFileOK are skipped without an error message; the method only fails when the
     * accepted files together hold no traces, for example two files with zero traces each.
     */
    protected boolean loadInputFiles() {
        try {
            if (!parameters.stringList_exists(strings[30])) {
                errorMessage = strings[26];
                this.failed = true;
                return false;
            }

            fileNames = parameters.stringList_get(strings[36]);

            for (String name : fileNames) {
                Segy segy = new Segy();

                segy.setFileName(name);
                if (segy.isFileOK()) {
                    // checkDictionary runs before this method in execute, so the dictionary handed
                    // to each file is already loaded.
                    segy.setSegyDictionary(segyDictionary);
                    segyFiles.add(segy);
                    totalTraces += segy.traceCount();
                }
            }

            if (totalTraces < 1) {
                errorMessage = strings[48];
                this.failed = true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Reads outputSuffix, so it must run after checkOutputSuffix, as execute orders them. It
     * refuses an output path that already exists, so an earlier result is never written over.
     */
    protected boolean checkInputPath() {
        try {
            if (!parameters.string_exists(strings[25])) {
                errorMessage = strings[17];
                this.failed = true;
                return false;
            }

            inputPath = parameters.string_get(strings[21]);
            if (!Tools_FileSystem.exists_path(inputPath)) {
                errorMessage = strings[57];
                this.failed = true;
                return false;
            }

            // Plain concatenation: input "/data/run" with suffix "_stk" gives "/data/run_stk".
            outputPath = inputPath + "" + outputSuffix;
            if (Tools_FileSystem.exists_path(outputPath)) {
                errorMessage = strings[43];
                this.failed = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Reads headerCheckEnabled first because that flag decides which entries are required. Each
     * missing entry sets its own message and stops at the first failure.
     */
    protected boolean checkDictionary() {

        try {
            headerCheckEnabled = this.parameters.bool_get(strings[45], true);

            if (!this.parameters.string_exists(strings[9])) {
                errorMessage = strings[40];
                this.failed = true;
                return false;
            }

            String dictPath = this.parameters.string_get(strings[44]);

            // The dictionary file name is set before isFileNameValid is asked, so the check
            // applies to the path just read.
            segyDictionary.setOpenFileName(dictPath);
            if (!segyDictionary.isFileNameValid()) {
                errorMessage = strings[1];
                this.failed = true;
                return false;
            }

            if (!segyDictionary.hasEntry(strings[41], strings[13])) {
                errorMessage = strings[29];
                this.failed = true;
                return false;
            }

            if (headerCheckEnabled) {
                if (!segyDictionary.hasEntry(strings[59], strings[23])) {
                    errorMessage = strings[4];
                    this.failed = true;
                    return false;
                }
            } else {
                if (!segyDictionary.hasEntry(strings[23], strings[60])) {
                    errorMessage = strings[27];
                    this.failed = true;
                    return false;
                }
                if (!segyDictionary.hasEntry(strings[23], strings[52])) {
                    errorMessage = strings[33];
                    this.failed = true;
                    return false;
                }
            }

            if (!segyDictionary.hasEntry(strings[23], strings[6])) {
                errorMessage = strings[32];
                this.failed = true;
                return false;
            }
            if (!segyDictionary.hasEntry(strings[23], strings[31])) {
                errorMessage = strings[47];
                this.failed = true;
                return false;
            }

            return true;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Rejects a missing suffix and any suffix shorter than two characters; a one-character suffix
     * fails.
     */
    protected boolean checkOutputSuffix() {
        try {
            if (!this.parameters.string_exists(strings[11])) {
                errorMessage = strings[15];
                this.failed = true;
                return false;
            }

            this.outputSuffix = this.parameters.string_get(strings[39]);

            if (outputSuffix.length() <= 1) {
                errorMessage = strings[2];
                this.failed = true;
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Returns false at the first failed step, leaving errorMessage set. The processing loop only
     * runs after all four checks and the table setup have succeeded.
     */
    @Override
    public boolean execute(IProgressMonitor progress) {

        try {

            // --------------------------- STEP 1: input validation
            if (!checkDictionary()) // load and check dictionary
                return false;
            if (!loadInputFiles()) // load input SEGY files
                return false;
            if (!checkOutputSuffix()) // check output suffix is not empty
                return false;
            if (!checkInputPath()) // check input path exists and output path does not
                return false;

            // Creates the output directory, which checkInputPath has confirmed does not yet exist,
            // and keeps the returned path.
            outputPath = Tools_FileSystem.confirmSubDirectoryExists(inputPath, outputSuffix);

            // --------------------------- STEP 2: initialize output table and file
            if (!initOutputTables())
                return false;

            // --------------------------- STEP 3: append SEGY traces to output file
            for (Segy segy : segyFiles) {
                // Cancellation is checked before each file here and before each block inside
                // processSegyFile.
                if (cancelled) {
                    break;
                }
                processSegyFile(segy, progress);
            }

            // finished writing traces, close table.
            outputTraceTable.finishedAppending(null);

            if (cancelled) {
                // On cancel the whole output directory, including traces already appended, is
                // removed.
                Tools_FileSystem.deletePathIfExists(outputPath);
                errorMessage = strings[12];
                this.failed = true;
                return false;
            }

            outputTraceTable = null;

            // --------------------------- FINAL STEP: finish up
            progress.setMessage_Level1(strings[51]);

            // constructed for its side effects on the trace table directory
            new TraceTable_Huge_Wrapper(subDirectory);

            // tables
            progress.setMessage_Level1(strings[3]);

            headerTable.saveToPath(outputPath); // save the file in the new directory
            fileTable.saveToPath(outputPath); // save the table in the new directory

            // The configuration database lives in the output directory next to the saved tables.
            String configurationDbPath = outputPath + strings[28];
            DatabaseConnection adapter = DriverAdapterFactory.createConfiguredAdapter(false, configurationDbPath);

            // Only the database writes are timed; the elapsed milliseconds go to standard output.
            long start = System.currentTimeMillis();

            adapter.writeTable(headerTable);
            adapter.writeTable(headerTable, 0);

            adapter.writeTable(fileTable);
            adapter.writeTable(fileTable, 0);

            long stop = System.currentTimeMillis();
            PrintStream out = System.out;
            String elapsed = Long.toString(stop - start);
            out.println(strings[54] + elapsed);

            // --------------------------- DICTIONARY TABLE ----------------------------------
            String dictPath = outputPath + strings[46] + Segy_Dictionary.FILE_SUFFIX;
            segyDictionary.setFileName(dictPath);

            // Parameter File
            ParameterTree treeparams = new ParameterTree();

            // The current date and time, as text, go into the parameter tree.
            Date d = new Date();
            String date = d.toString();

            // The parameter tree records the header-check flag, the header row count, the appended
            // trace count, the dictionary path and the date, then is saved in the output
            // directory.
            treeparams.bool_put(strings[24], headerCheckEnabled);
            treeparams.int_put(strings[22], headerTable.row_count());
            treeparams.long_put(strings[50], appendedTraces);
            treeparams.string_put(strings[0], strings[8]);
            treeparams.string_put(strings[44], dictPath);
            treeparams.string_put(strings[16], date);

            String paramsPath = outputPath + strings[53];
            treeparams.save(paramsPath);

            String path = outputPath + strings[19];

            // ++++++++++++++++++++++++++++++++ END WRITING CONFIGURATION FILES HERE++++++++++++++++++++++++++++++++

            // BIN FILES
            writeBinStatistics(sumBins, strings[49]);
            writeBinStatistics(countBins, strings[37]);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.failed = true;
            return false;
        }

    }

    /**
     * Writes a first line with the bin count and binWidth, then one line per bin with its mean
     * (total / count) and its count. A gap bin that never received a trace keeps total 0 and count
     * 1.0E-40, so its mean is written as 0. Errors are recorded and not returned.
     */
    protected void writeBinStatistics(ArrayList<Bin> bins, String fileName) {
        try {
            String binFilePath = outputPath + "" + fileName;
            BufferedWriter writer = new BufferedWriter(new FileWriter(binFilePath));
            writer.write(Integer.toString(bins.size()));
            writer.write(strings[14]);
            writer.write(Double.toString(binWidth));
            writer.newLine();

            for (Bin b : bins) {
                double avg = b.total / b.count;
                writer.write(Double.toString(avg));
                writer.write(strings[42]);
                writer.write(Double.toString(b.count));
                writer.newLine();
            }
            writer.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Looks up the three header entry indices once per ensemble and then reads them for each
     * trace. Tools_Ensemble.findFirstValidSample is called before any header is read.
     */
    protected void accumulateBins(Ensemble ensemble) {

        try {
            Tools_Ensemble.findFirstValidSample(ensemble);
            int shiftsIndex = ensemble.dictionary().getEntryIndex(strings[55], strings[18]);
            int offsetIndex = ensemble.dictionary().getEntryIndex(strings[55], strings[38]);
            int ensValidIndex = ensemble.dictionary().getEntryIndex(strings[55], strings[58]);

            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                FloatArrayWrapper samples = trace.data();

                int firstLiveSample = trace.header().getInt(shiftsIndex);
                // Time of the first live sample: first sample coordinate with shifts plus interval
                // times index; for example 0 + 4 ms × 50 gives 200 ms.
                double firstLiveSampleTime = samples.getFirstSampleCoord_WithShifts() + samples.getSampleInterval() * firstLiveSample;

                double offset = trace.header().getDouble(offsetIndex);
                int isValid = trace.header().getInt(ensValidIndex);

                // A trace counts only when its valid flag is exactly 1, its first live index is
                // above 0, and both its offset and time are non-negative; an index of 0 is left
                // out.
                if (isValid == 1 && firstLiveSample > 0 && offset >= 0.0 && firstLiveSampleTime >= 0) {

                    // Offset 60 with width 25 gives index 2. Both lists grow with new Bin objects
                    // up to that index, so skipped offsets become empty bins.
                    int index = (int) (offset / binWidth);
                    while (index >= this.sumBins.size()) {
                        sumBins.add(new Bin());
                    }
                    while (index >= countBins.size()) {
                        countBins.add(new Bin());
                    }

                    Bin b = countBins.get(index);
                    Bin b2 = sumBins.get(index);

                    b.count += 1.0;
                    b.total += firstLiveSampleTime;
                    b2.count += 1.0;
                    b2.total = b2.total + firstLiveSampleTime + 20.0;

                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Writes fileCounter and startTrace into headers, then feeds the ensemble to geometry, the
     * bins and the trace table in that order. Exceptions are recorded and swallowed, so
     * processSegyFile continues with the next block.
     */
    protected void appendEnsemble(long startTrace, Ensemble ensemble) {
        try {

            // record file index and start trace
            Tools_Ensemble.setHeaderValue(ensemble, strings[55], strings[56], 0, fileCounter, 0);
            // The start trace written here is the block's first trace number within the current
            // file, not a count across all files.
            Tools_Ensemble.setHeaderLong(ensemble, strings[55], strings[35], 0, startTrace, 1l);

            // extract Geometry
            geometry.loadEnsemble(ensemble);
            accumulateBins(ensemble);

            if (outputTraceTable == null) {
                // initialize the output trace table from the first ensemble
                outputTraceTable = new TraceTable_Huge(subDirectory, strings[55], ensemble, 8);


            }
            // now append the current ensemble waveforms
            int n = outputTraceTable.appendEnsemble(ensemble);
            appendedTraces += n;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Adds the file's row to fileTable before any trace is read, so a file whose blocks all fail
     * still has a row and an index.
     */
    protected void processSegyFile(Segy segyFile, IProgressMonitor progress) {
        try {
            if (this.cancelled)
                return;

            // File name
            String f = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File g = new File(f);

            fileCounter += 1;
            int row = fileTable.row_increment();
            fileTable.putInt(row, fileIndexColumn, fileCounter);
            fileTable.putString(row, fileNameColumn, g.getName());
            fileTable.putString(row, fileDirColumn, g.getParent());

            // loop through ensembles
            Ensemble ensemble = new Ensemble();

            // Files are read in consecutive blocks: a file with 4500 traces is read with start
            // traces 0, 2000 and 4000.
            int blockSize = 2000;
            long startTrace = 0;

            // One array is reused for every block and refilled with consecutive trace numbers
            // starting at startTrace.
            long[] traceNumbers = new long[blockSize];

            segyFile.setSegyDictionary(segyDictionary);

            while ((startTrace < segyFile.traceCount()) && !this.cancelled) {

                // load this block
                for (int i = 0; i < blockSize; i++) {
                    traceNumbers[i] = startTrace + i;
                }

                // Emptying the ensemble first keeps traces of the previous block from being
                // appended again.
                ensemble.clearTraces(false);
                segyFile.populateEnsemble(ensemble, traceNumbers, blockSize, true, true);

                // Blocks holding fewer than two traces are not appended but still add to
                // tracesDone.
                if (ensemble.traceCount() > 1) {
                    appendEnsemble(startTrace, ensemble);
                }
                // progress report
                tracesDone += ensemble.traceCount();
                String message = String.format(strings[7], tracesDone, headerTable.row_count());
                progress.setMessage_Level1(message);
                // Progress spans all files, since tracesDone and totalTraces both cover the whole
                // run.
                progress.setPercentDone(100.0 * tracesDone / totalTraces);

                startTrace += blockSize;
            }

            // Requests garbage collection after each file.
            System.gc();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Class for storing statistics binned by offset
     *
     */
    protected class Bin {
        public Bin() {
        }

        /**
         * accumulateBins adds each qualifying trace's first live sample time to total;
         * writeBinStatistics divides it by count.
         */
        public double total;
        public double minimum;
        public double maximum;
        public double count = 1.0E-40; // This trick prevents dividing by zero.
    }
}
