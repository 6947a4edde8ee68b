/*
 * Imports a list of SEG-Y files into a new work directory and builds several outputs from them: a
 * trace table, a geometry table, a file table, a database, a control parameter file and two
 * time-per-distance bin files. execute runs the setup steps in a fixed order, and each step stops
 * the run with errorMessage and hasError set if it fails. Each file is then read in chunks of
 * trace numbers into one reused Ensemble. Each chunk is stamped with file and trace-number
 * headers, passed to the geometry writer, binned by distance, and appended to a trace table that
 * is created on the first append. Shared counters and bin lists collect totals across all files
 * for the final writes.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport extends com.BrasaLin.Action.ActionBase {

    /**
     * Accumulator for one distance bin; writeBinFile later divides sum by count to get the average
     * time in the bin.
     */
    protected class Bin {

        /**
         * number of traces in the bin
         */
        public double count;
        public double spare;
        /**
         * sum of trace times in the bin
         */
        public double sum;
        public double unused;

        {
            // Starting count at a tiny nonzero value keeps sum / count finite for a bin that never
            // receives a trace: 0 / 1.0e-40 gives 0.0, not NaN.
            count = 1.0e-40;

            spare = 0;
            sum = 0;
            unused = 0;
        }

    }

    /**
     * Root path from the parameters; workDirectory is this path plus subDirectoryName, joined with
     * no separator added.
     */
    protected String baseDirectory;
    protected String workDirectory;
    protected String traceTableDirectory;

    /**
     * One row per imported file, holding its id, name and parent directory; the column indices
     * below are set by initTables.
     */
    protected Table_Abstract fileTable;

    /**
     * List of Segy objects representing input SEG-Y files.
     */
    protected ArrayList<Segy> segyFiles;

    /**
     * List of strings naming input SEG-Y files.
     */
    protected ArrayList<String> segyFileNames;

    /**
     * Total number of traces in input files.
     */
    protected long totalTraceCount;

    /**
     * Number of traces read from input files.
     */
    protected long tracesProcessed;

    /**
     * Opened from the parameters in validateDictionary, then shared with every Segy file so they
     * all decode headers with it.
     */
    protected Segy_Dictionary segyDictionary;

    /**
     * Starts true but is overwritten from the parameters in validateDictionary; it picks which
     * dictionary entries are required and is passed to the geometry writer.
     */
    protected boolean geometryEnabled;

    /**
     * Table holding geometry for ensembles in the output table.
     */
    protected Table_Abstract geometryTable;

    /**
     * Object that populates the <i>geometryTable</i>.
     */
    protected com.BrasaLin.Geometry.EnsembleTableWriter geometry;
    /**
     * Stays null until appendEnsemble creates it from the first ensemble, so its layout comes from
     * the first appended ensemble.
     */
    protected TraceTable_Huge traceTable;

    /**
     * Total number of traces in the output table.
     */
    protected long appendedTraceCount;

    /**
     * Incremented before each file is imported, so with the starting value of 999 the first file
     * gets id 1000, the next 1001, and so on.
     */
    protected int fileNumber;

    protected int fileIdColumn;

    protected int fileNameColumn;

    protected int fileDirectoryColumn;

    protected long defaultLimit;

    /**
     * Width of each distance bin; a distance of 60 with width 25 falls in bin 2.
     */
    protected double binSize;

    /**
     * The primary and secondary lists always grow together in binEnsemble, so they have the same
     * size and the same index refers to the same distance range.
     */
    protected ArrayList<Bin> primaryBins;

    protected ArrayList<Bin> secondaryBins;

    /**
     * Read in readSubDirectory and appended to baseDirectory to form the work directory.
     */
    protected String subDirectoryName;

    @Override
    protected void reset() {

    }

    /**
     * The constructor only sets defaults; parameters are read and checked later, inside execute.
     */
    public SegyImport() {

        baseDirectory = "";
        subDirectoryName = "";
        workDirectory = "";
        traceTableDirectory = "";
        this.segyFileNames = null;
        this.segyFiles = new ArrayList<>();
        this.totalTraceCount = 0;
        this.tracesProcessed = 0;
        this.segyDictionary = new Segy_Dictionary();
        this.geometryEnabled = true;
        this.fileTable = new Table_Memory();
        this.geometryTable = new Table_Memory();
        this.appendedTraceCount = 0;
        this.fileNumber = 999;
        this.defaultLimit = this.fileNumber;
        this.binSize = 25.0;
        // actionName and bufferSize are inherited from ActionBase.
        this.actionName = strings[2];
        this.primaryBins = new ArrayList<>();
        this.secondaryBins = new ArrayList<>();
        this.bufferSize = 1024;
    }

    /**
     * Needs workDirectory to exist already, because the trace table directory is created inside
     * it; execute creates the work directory just before calling this.
     */
    protected boolean initTables() {
        boolean result = false;

        try {

            fileTable.setName(strings[4]);
            // column_append returns the index of the new column, which importSegyFile uses to fill
            // each row.
            this.fileIdColumn = fileTable.column_append(strings[23], DataType.Int);
            this.fileNameColumn = fileTable.column_append(strings[9], DataType.Text);
            this.fileDirectoryColumn = fileTable.column_append(strings[58], DataType.Text);
            // Only the trace table directory is created here; the trace table itself is created when the first ensemble is appended.
            this.traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(workDirectory, strings[38]);

            geometryTable.setName(strings[0]);
            // Reads geometryEnabled, so validateDictionary must run before this to apply the
            // parameter value.
            this.geometry = new com.BrasaLin.Geometry.EnsembleTableWriter(geometryTable, geometryEnabled);
            this.geometry.includeAll = true;

            result = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Builds segyFiles from the file-name list in the parameters and sums their trace counts;
     * validateDictionary must run first because each file is given the dictionary it opened.
     */
    protected boolean loadSegyFiles() {
        boolean result = false;

        try {
            if (!this.parameters.stringList_exists(strings[37])) {
                this.errorMessage = strings[29];
                this.hasError = true;
                result = false;
            } else {
                this.segyFileNames = this.parameters.stringList_get(strings[37]);
                for (String fileName : this.segyFileNames) {
                    Segy segyFile = new Segy();
                    segyFile.setFileName(fileName);
                    // Files that fail isFileOK are skipped with no error; only the total count
                    // below can stop the run.
                    if (segyFile.isFileOK()) {
                        segyFile.setSegyDictionary(this.segyDictionary);
                        this.segyFiles.add(segyFile);
                        this.totalTraceCount += segyFile.traceCount();
                    }
                }
                // Fails when no usable file has any traces, including when every listed file was
                // rejected or the list is empty.
                if (this.totalTraceCount < 1) {
                    this.errorMessage = strings[20];
                    this.hasError = true;
                    result = false;
                } else {
                    result = true;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Checks that the base directory exists and that the work directory inside it does not yet
     * exist, so an import never writes into an existing directory.
     */
    protected boolean resolveOutputDirectory() {
        boolean result = false;
        try {
            //Get the base directory path
            if (!this.parameters.string_exists(strings[25])) {
                this.errorMessage = strings[13];
                this.hasError = true;
                result = false;
            } else {
                this.baseDirectory = this.parameters.string_get(strings[48]);
                //verify the base directory exists
                if (!Tools_FileSystem.exists_path(this.baseDirectory)) {
                    this.errorMessage = strings[53];
                    this.hasError = true;
                    result = false;
                } else {
                    // Needs subDirectoryName, so readSubDirectory must run before this method.
                    this.workDirectory = this.baseDirectory + "" + this.subDirectoryName;
                    // Refusing an existing path means a second import with the same name fails
                    // here instead of mixing with earlier output.
                    if (Tools_FileSystem.exists_path(this.workDirectory)) {
                        this.errorMessage = strings[28];
                        this.hasError = true;
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Reads the geometry flag, opens the SEG-Y dictionary named in the parameters and checks for
     * the entries the import needs; checks run one at a time, and the first missing entry sets its
     * own error message.
     */
    protected boolean validateDictionary() {
        boolean result = false;
        String dictionaryName;
        try {

            // Defaults to true when the parameter is absent.
            this.geometryEnabled = this.parameters.bool_get(strings[24], true);

            //Get the segy dictionary
            if (!this.parameters.string_exists(strings[7])) {
                this.errorMessage = strings[10];
                this.hasError = true;
                result = false;
            } else {
                dictionaryName = this.parameters.string_get(strings[7]);
                this.segyDictionary.setOpenFileName(dictionaryName);
                if (!this.segyDictionary.isFileNameValid()) {
                    this.errorMessage = strings[55];
                    this.hasError = true;
                    result = false;
                } else {
                    // This entry is checked in every case, ahead of the geometry-dependent checks.
                    if (!this.segyDictionary.hasEntry(strings[27], strings[26])) {
                        this.errorMessage = strings[32];
                        this.hasError = true;
                        result = false;
                    } else {
                        //if we are enabling geometry, validate the necessary dictionary items
                        if ((this.geometryEnabled)
                                && (!this.segyDictionary.hasEntry(strings[30], strings[30]))) {
                            this.errorMessage = strings[47];
                            this.hasError = true;
                            result = false;
                        } //without geometry, two other entries are required instead
                        else if ((!this.geometryEnabled)
                                && (!this.segyDictionary.hasEntry(strings[30], strings[50]))) {
                            this.errorMessage = strings[31];
                            this.hasError = true;
                            result = false;
                        } else if ((!this.geometryEnabled)
                                && (!this.segyDictionary.hasEntry(strings[30], strings[40]))) {
                            this.errorMessage = strings[61];
                            this.hasError = true;
                            result = false;
                        } else //entries required in every case
                            if (!this.segyDictionary.hasEntry(strings[30], strings[16])) {
                                this.errorMessage = strings[41];
                                this.hasError = true;
                                result = false;
                            } else if (!this.segyDictionary.hasEntry(strings[30], strings[60])) {
                                this.errorMessage = strings[21];
                                this.hasError = true;
                                result = false;
                            } else {
                                result = true;
                            }
                    }
                }
            }
        } //end try
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Reads the name of the work subdirectory and rejects a name shorter than two characters, so
     * "a" fails while "ab" passes.
     */
    protected boolean readSubDirectory() {
        boolean result = false;

        try {
            if (!this.parameters.string_exists(strings[15])) {
                this.errorMessage = strings[49];
                this.hasError = true;
                result = false;
            } else {
                this.subDirectoryName = this.parameters.string_get(strings[51]);
                if (this.subDirectoryName.length() > 1) {
                    result = true;
                } else {
                    this.errorMessage = strings[18];
                    this.hasError = true;
                    result = false;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Runs the import: validates the dictionary, loads the files, resolves and creates the work
     * directory, and sets up the tables, stopping at the first step that returns false. It then
     * imports every file and writes all outputs. Returns true only when every step and every write
     * finishes without an exception.
     */
    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        boolean result = false;
        try {
            if (!validateDictionary()) {
                return (false);
            }

            if (!loadSegyFiles()) {
                return (false);
            }

            if (!readSubDirectory()) {
                return (false);
            }

            if (!resolveOutputDirectory()) {
                return (false);
            }

            // resolveOutputDirectory has only confirmed that this path is absent; the directory is
            // created here.
            this.workDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.baseDirectory, this.subDirectoryName);

            if (!initTables()) {
                return (false);
            }

            //import the files
            for (Segy segyFile : this.segyFiles) {
                // Files after a cancellation are skipped, and importSegyFile also checks the flag
                // between chunks.
                if (!this.cancelled) {
                    this.importSegyFile(segyFile, progressMonitor);
                }
            }
            // Called even when cancelled, so whatever was appended is finished before the work
            // directory is deleted below.
            this.traceTable.finishedAppending(null);
            if (this.cancelled) {
                Tools_FileSystem.deletePathIfExists(this.workDirectory);
                this.errorMessage = strings[52];
                this.hasError = true;
                return (false);
            }
            // The reference is dropped before a TraceTable_Huge_Wrapper is built over the same
            // directory.
            this.traceTable = null;

            progressMonitor.setMessage_Level1(strings[6]);
            new TraceTable_Huge_Wrapper(this.traceTableDirectory);

            progressMonitor.setMessage_Level1(strings[12]);
            geometryTable.saveToPath(this.workDirectory);

            fileTable.saveToPath(this.workDirectory);

            // Database file path inside the work directory; the geometry and file tables are each
            // created and then written from row 0.
            String databaseFileName = this.workDirectory + "" + strings[1];
            boolean showSqlCommands = false;
            com.BrasaLin.JDBC.DatabaseConnection db = com.BrasaLin.JDBC.JdbcAdapterFactory.createAdapterFromSettings(showSqlCommands, databaseFileName);
            // Times only the database writes; the elapsed milliseconds are printed to standard
            // output.
            long start = System.currentTimeMillis();
            db.createTable(geometryTable);
            db.writeTable(geometryTable, 0);
            db.createTable(fileTable);
            db.writeTable(fileTable, 0);
            long elapsed = System.currentTimeMillis() - start;
            System.out.println(strings[39] + Long.toString(elapsed));

            // The dictionary is given a file name inside the work directory, and the control file
            // records the same path.
            String dictionaryFileName = this.workDirectory + "" + strings[54] + Segy_Dictionary.fileExtension;
            this.segyDictionary.setFileName(dictionaryFileName);

            // The control parameter tree records the geometry flag, the geometry row count, the
            // total appended trace count, the dictionary path and the current time as text.
            ParameterTree control = new ParameterTree();
            Date d = new Date();
            String startTime = d.toString();

            control.bool_put(strings[42], this.geometryEnabled);
            control.int_put(strings[34], this.geometryTable.row_count());
            control.long_put(strings[43], this.appendedTraceCount);
            control.string_put(strings[46], strings[57]);
            control.string_put(strings[45], dictionaryFileName);
            control.string_put(strings[19], startTime);
            String controlFileName = this.workDirectory + "" + strings[17];
            control.save(controlFileName);

            String fileIdFileName = this.workDirectory + "" + strings[44];

            // The two bin lists share bin indices, so the two files written here have the same
            // number of lines.
            writeBinFile(this.primaryBins, strings[59]);
            writeBinFile(this.secondaryBins, strings[11]);

            result = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            result = false;
        }

        return (result);
    }

    /**
     * Writes a header line holding the bin count and binSize, then one line per bin with its
     * average time and count. Exceptions are only logged, so a failed write does not fail execute.
     */
    protected void writeBinFile(ArrayList<Bin> binList, String binFileName) {
        try {
            String binFileFullPath = this.workDirectory + "" + binFileName;
            BufferedWriter outstream = new BufferedWriter(new FileWriter(binFileFullPath));
            outstream.write(Integer.toString(binList.size()));
            outstream.write(strings[5]);
            outstream.write(Double.toString(this.binSize));
            outstream.newLine();

            for (Bin b : binList) {
                // For a bin with sum 120 and count 3 (plus the tiny starting value), av is 40.0;
                // an empty bin gives 0.0.
                double av = b.sum / b.count;
                outstream.write(Double.toString(av));
                outstream.write(strings[33]);
                outstream.write(Double.toString(b.count));
                outstream.newLine();
            }
            outstream.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Adds each qualifying trace's start time to the bin chosen by its distance header, in both
     * bin lists.
     */
    protected void binEnsemble(Ensemble ens) {
        try {
            Tools_Ensemble.findFirstValidSample(ens);
            // Header indices are looked up once per ensemble and reused for every trace in it.
            int ssinc = (ens.dictionary().getEntryIndex(strings[27], strings[36]));
            int rgidx = (ens.dictionary().getEntryIndex(strings[27], strings[22]));
            int sihv = (ens.dictionary().getEntryIndex(strings[27], strings[35]));
            for (int i = 0; i < ens.traceCount(); ++i) {
                EnsembleTrace trc = ens.trace(i);
                FloatArrayWrapper dt = trc.data();
                int ssinc0 = trc.header().getInt(ssinc);
                // Start time is the first sample coordinate plus ssinc0 sample intervals; first
                // coordinate 0, interval 4 and ssinc0 10 give t0 = 40.
                double t0 = dt.getFirstSampleCoord_WithShifts() + dt.getSampleInterval() * ssinc0;
                double dist = trc.header().getDouble(rgidx);
                int sihv0 = trc.header().getInt(sihv);
                // Only traces whose sihv header equals 1 and whose ssinc header is positive are
                // binned; of those, only ones with non-negative distance and time reach the bins.
                if (sihv0 == 1 && ssinc0 > 0) {

                    if (dist >= 0 && t0 >= 0) {
                        // Truncation maps distances 0 to 24.99 to bin 0 and 25 to 49.99 to bin 1
                        // with the default width of 25.
                        int binNum = (int) (dist / this.binSize);
                        // Grows each list one empty Bin at a time until binNum is a valid index,
                        // so a first distance of 80 creates bins 0 through 3.
                        while (binNum >= this.primaryBins.size()) {
                            this.primaryBins.add(new Bin());
                        }
                        while (binNum >= this.secondaryBins.size()) {
                            this.secondaryBins.add(new Bin());
                        }
                        Bin buffer0 = this.secondaryBins.get(binNum);
                        Bin buffer1 = this.primaryBins.get(binNum);
                        buffer0.count++;
                        buffer0.sum += t0;
                        buffer1.count++;
                        // The primary bin adds a fixed 20.0 to each time, so its written average
                        // is about the secondary average plus 20.0.
                        buffer1.sum = buffer1.sum + t0 + 20.0;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Stamps the chunk's headers, feeds it to the geometry writer and the bins, then appends it to
     * the trace table. Exceptions are logged and the chunk is skipped, so the run continues.
     */
    protected void appendEnsemble(long fileTraceNumber, Ensemble ens) {
        try {
            // Writes the current fileNumber into a header, so every trace carries the id stored in
            // the file table row.
            Tools_Ensemble.setHeaderValue(ens, strings[3], strings[56], 0, this.fileNumber, 0);

            // Receives the chunk's first file trace index and a step of 1.
            Tools_Ensemble.setHeaderLong(ens, strings[27], strings[14], 0, fileTraceNumber, 1L);

            this.geometry.transferEnsemble(ens);

            binEnsemble(ens);

            // The trace table is built from the first ensemble that reaches this point.
            if (this.traceTable == null) {
                this.traceTable = new TraceTable_Huge(this.traceTableDirectory, strings[27], ens, 8);
            }

            // The count returned by the trace table, not the ensemble size, is added to
            // appendedTraceCount.
            int ensembleTraceCount = this.traceTable.appendEnsemble(ens);
            this.appendedTraceCount += ensembleTraceCount;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Adds a file table row with a new file id, then reads the file in chunks of 2000 consecutive
     * trace numbers into one reused ensemble and appends each chunk. Progress is updated after
     * every chunk.
     */
    protected void importSegyFile(Segy segyFile, IProgressMonitor progressMonitor) {
        try {
            if (this.cancelled) {
                return;
            }

            String fileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File f = new File(fileName);

            // The id is incremented before the row is filled, so the row and the trace headers
            // written in appendEnsemble use the same value.
            this.fileNumber++;
            int r = this.fileTable.row_increment();

            this.fileTable.putInt(r, this.fileIdColumn, this.fileNumber);
            this.fileTable.putString(r, this.fileNameColumn, f.getName());
            this.fileTable.putString(r, this.fileDirectoryColumn, f.getParent());

            // Prepare output ensemble which will be passed around while we iterate through the file trace numbers.
            Ensemble ens = new Ensemble();

            // Maximum number of traces to put in single ensemble in output cache.
            final int MaxInsertSize = 2000;
            // Reused for every chunk; each pass fills it with i, i+1, ..., i+1999.
            long[] traceNumbers = new long[MaxInsertSize];
            segyFile.setSegyDictionary(segyDictionary);
            // Loop until we have no more traces to add or we are told to cancel.
            for (long i = 0; i < segyFile.traceCount() && !this.cancelled;) {
                // Chunk indices are not clipped to traceCount, so the last chunk of a file can
                // list numbers past its end.
                for (int k = 0; k < MaxInsertSize; ++k) {
                    traceNumbers[k] = i + k;
                }

                // Traces from the previous chunk are cleared before the ensemble is filled again.
                ens.clearTraces(false);
                segyFile.populateEnsemble(ens, traceNumbers, MaxInsertSize, true, true);

                // If more than one trace was returned we add the ensemble to the cache.
                if (ens.traceCount() > 1) {
                    appendEnsemble(i, ens);
                }

                this.tracesProcessed += ens.traceCount();
                String msg = String.format(strings[8], this.tracesProcessed, geometryTable.row_count());
                progressMonitor.setMessage_Level1(msg);
                // Percent is taken over all files: 3000 traces processed out of 12000 gives 25.0.
                progressMonitor.setPercentDone(100.0 * this.tracesProcessed / this.totalTraceCount);
                i += MaxInsertSize;
            }
            // Requests garbage collection after each file, once its chunks have been appended.
            System.gc();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
/**
 * Text table of 62 entries used for parameter keys, dictionary entry names, table names, file
 * names and messages, filled once by the static block below.
 */
private static final String[] strings;
static{
    // The block decodes two serialized blocks into the 62-slot array in order; each chunk of
    // characters becomes one interned string.
    String[] _tmpArray = new String[62];
    int _tmpIndex = 0;
    String serializedData = "";
    int dataLength = serializedData.length();
    int offset = 3;
    int position = -1;
    int charCode = 63;
    boolean secondBlock = false;

    while (true) {
        ++position;
        // Takes the next chunk, whose length is offset, starting after the length character that
        // position points to.
        char[] chars = serializedData.substring(position, position + offset).toCharArray();

        for (int decoded = 0; decoded < chars.length; ++decoded) {
            int value;
            // Each character is XORed with the block key combined with one of seven constants
            // chosen by the character's index mod 7, so the pattern repeats every seven
            // characters.
            switch (decoded % 7) {
                case 0:
                    value = 111;
                    break;
                case 1:
                    value = 16;
                    break;
                case 2:
                    value = 115;
                    break;
                case 3:
                    value = 49;
                    break;
                case 4:
                    value = 100;
                    break;
                case 5:
                    value = 92;
                    break;
                default:
                    value = 4;
            }
            chars[decoded] = (char) (chars[decoded] ^ (charCode ^ value));
        }

        _tmpArray[_tmpIndex++] = new String(chars).intern();

        position += offset;
        // The character after a chunk holds the length of the next chunk.
        if (position < dataLength) {
            offset = serializedData.charAt(position);
        } else if (!secondBlock) {
            // switch to the second block, decoded with another key
            serializedData = "";
            dataLength = serializedData.length();
            // The second block starts with a chunk length of 4 and key 7 instead of 3 and 63; the
            // loop ends when the second block runs out.
            offset = 4;
            position = -1;
            charCode = 7;
            secondBlock = true;
        } else {
            break;
        }
    }

    // The array is published only after both blocks have been decoded.
    strings = _tmpArray;
}
}
