/*
 * Imports a list of SEG-Y files into the current refraction project, turning their traces into
 * rows of a large trace table and filling the project's shot, receiver, header and file tables.
 * execute runs a fixed sequence: it checks settings, loads and filters the file list, reads the
 * append flag, opens the output tables, then calls processSegyFile once per file. processSegyFile
 * reads traces in batches of 2000 into an Ensemble and passes each batch to appendEnsemble, which
 * stamps headers, feeds both table parsers and appends to the trace table. In append mode each
 * batch is also resampled, quantized and written to a compressed data file; setupCompression must
 * run before writeCompressedData. All of these steps share state through instance fields:
 * counters, column indices, buffers and the open tables.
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
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.LinearFit;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.PanelDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class SegyImportAction extends ActionBase {
    /**
     * Read from the project parameters in execute. It changes header numbering, trace offsets and
     * whether compressed data is written. It also decides whether processSegyFile adds a
     * header-table row.
     */
    public boolean appending = false;
    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected TableParser shotParser;
    protected TableParser receiverParser;
    protected TraceTable_Huge_Wrapper traceWrapper;
    protected TraceTable_Huge traceTable;
    protected String projectPath;
    protected ArrayList<String> segyFileNames;
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    protected Table_Abstract headerTable;
    protected Table_Abstract fileTable;
    /**
     * Header- and file-table column indices stay -1 until openOutputTables resolves them.
     * openOutputTables fails if any of the first three stays negative.
     */
    protected int traceNumberColumn = -1;
    protected int fileNameColumn = -1;
    protected int fileDirColumn = -1;
    protected int listNameColumn = -1;
    protected int listDirColumn = -1;
    /**
     * Set to 999 plus the header table's row count, then incremented once per processed file. With
     * 3 existing header rows, the first imported file gets 1003.
     */
    protected int traceCounter;
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected Grid3D_Conversion gridConversion;
    /**
     * totalTraces sums the traceCount of every accepted file and is the denominator for progress.
     * tracesProcessed counts traces returned by the amplitude worker. tracesAppended sums what the
     * trace table reports per appended ensemble.
     */
    protected long totalTraces = 0;
    protected long tracesProcessed = 0;
    protected long tracesAppended = 0;
    /**
     * Start at the opposite extremes so the first header value seen replaces both.
     * openOutputTables may overwrite them with values stored by earlier imports.
     */
    protected int maxHeaderValue = Integer.MIN_VALUE;
    protected int minHeaderValue = Integer.MAX_VALUE;
    /**
     * Both buffers are sized in setupCompression. writeCompressedData replaces inputBuffer with a
     * larger array when a trace has more samples than it can hold.
     */
    protected float[] inputBuffer;
    protected float[] outputBuffer;
    protected int sampleCount;
    protected float inputSampleInterval;
    protected int samplesPerTrace;
    protected float sampleInterval;
    protected float traceLength;
    protected int bufferSize;
    protected int outputSamples;
    /**
     * Number of resampled samples per compressed block. Each block stores one float scale followed
     * by this many bytes.
     */
    protected int windowSize = 10;
    /**
     * blockCount, blockSamples and bytesPerTrace are all derived in setupCompression from
     * windowSize and the compressed file's trace length.
     */
    protected int blockCount;
    protected int blockSamples;
    protected int bytesPerTrace;
    /**
     * In append mode this starts at the trace table's existing row count. It is advanced by each
     * file's trace count so offsets keep rising across files.
     */
    protected long appendOffset;
    protected RmsWorker amplitudeWorker = new RmsWorker();

    protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
    /**
     * Filled once by the static initializer and indexed throughout as parameter keys, table and
     * column names, file-name parts and messages.
     */
    private static final String[] strings;

    // Decodes the string table: length-prefixed parts, each char XOR-ed with a key and a 7-entry mask.
    static {
        String[] decoded = new String[91];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int partLength = 17;
        int pos = -1;
        int key = 62;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // After each part, the character at the current position gives the next part's length.
            // When the first data string runs out, decoding switches to the second one with key 6,
            // and the loop ends once that one is exhausted too.
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                key = secondPart ? 6 : 62;
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            partLength = 13;
            pos = -1;
            key = 6;
        }
        strings = decoded;
    }

    /**
     * Configures the ActionBase flags: an open project is required, the progress display is off,
     * 512 is the row batch size, and the action is enabled and non-modal.
     */
    public SegyImportAction() {
        this.requiresProject = true;
        this.title = strings[68];
        this.showProgress = false;
        this.rowBatchSize = 512;
        this.enabled = true;
        this.modal = false;
    }

    /**
     * Returns false as soon as a validation step fails, when the run was cancelled, or when any
     * exception reaches the outer catch. That catch logs to ExceptionMonitor. wrapException
     * returns its argument unchanged, so each inner "throw wrapException" rethrows to that outer
     * catch.
     */
    @Override
    public boolean execute(IProgressMonitor monitor) {
        boolean isValid;
        boolean haveContent;

        try {
            isValid = checkInputSettings();
            if (!isValid) {
                return false;
            }

            isValid = loadSegyFiles();
            if (!isValid) {
                return false;
            }

            try {
                // The flag is read before openOutputTables, so appendOffset is taken from the
                // trace table's row count before any new rows are appended.
                appending = RefractionContext.get().parameters().bool_get(strings[88], false);
                if (appending) {
                    appendOffset = RefractionContext.get().dataset().traceTable().rowCount();
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            RefractionContext context = RefractionContext.get();
            projectPath = context.projectDir;

            isValid = openOutputTables();
            if (!isValid) {
                return false;
            }

            Iterator<Segy> iter = segyFiles.iterator();

            // Files are handled in list order. After a cancel the loop keeps walking the iterator
            // but skips processSegyFile for every remaining file.
            while (true) {
                Segy segy;
                boolean hasNext = iter.hasNext();
                if (!hasNext) {
                    break;
                }

                segy = iter.next();
                try {
                    if (!this.cancelled) {
                        processSegyFile(segy, monitor);
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }

            // Appending is closed, loading finished and indexers rebuilt even when cancelled, so
            // rows already written are indexed before the early return.
            traceTable.finishedAppending(null);
            RefractionContext.get().finishLoading();
            RefractionContext.get().dataset().recreateIndexers();
            // haveContent holds the cancellation flag. A cancelled run returns false here, before
            // any table or statistic is saved.
            haveContent = this.cancelled;
            if (haveContent) {
                this.errorMessage = strings[89];
                this.hasError = true;
                return false;
            }

            // The header and file tables are saved to the project path first. Placeholder values
            // in the shot and receiver tables are then replaced before saveTables writes all four
            // to the database, and only after that are statistics stored and the project unlocked.
            headerTable.saveToPath(RefractionContext.get().projectPath());
            fileTable.saveToPath(RefractionContext.get().projectPath());
            fixNullValues(this.shotTable);
            fixNullValues(this.receiverTable);
            saveTables();
            saveProcessingStats();
            RefractionContext.get().setLocked(false);
            context.refreshStatus();

            // A linear fit is built only when the context asks for one. prepareFit must run first
            // so the context's x/y values and range are ready to be copied into the fit.
            boolean needsFit = context.needsFit();
            if (needsFit) {
                context.prepareFit();
                LinearFit fit = new LinearFit();
                fit.setX(context.xValues);
                fit.setY(context.yValues);
                fit.setRange(context.minValue, context.maxValue);
                context.setFit(fit);
            }

            PanelDialog dialog = new PanelDialog(false, true);
            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Opens everything the per-file loop writes to and returns false, with the exception message
     * as errorMessage, if any step throws. It reads the header table and its three required
     * columns, confirms a file exists, reads the file table, builds the shot and receiver parsers,
     * loads the stored header range, and opens the trace table for appending.
     */
    protected boolean openOutputTables() {
        String path;
        String defaultName;
        boolean hasColumns;

        try {
            path = RefractionContext.get().projectPath() + "";
            try {
                headerTable = Table_Memory.readTable(path, strings[35]);
                if (headerTable == null) {
                    throw new Exception(strings[46]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            // Header numbering continues from the existing rows. processSegyFile adds one before
            // use, so with 3 rows the next file's number is 1003.
            traceCounter = 999 + headerTable.row_count();

            traceNumberColumn = headerTable.column_indexOfColumn(strings[48]);
            fileNameColumn = headerTable.column_indexOfColumn(strings[28]);
            fileDirColumn = headerTable.column_indexOfColumn(strings[23]);

            hasColumns = true;

            // All three columns are required. A single missing one raises an exception with its
            // own message, which the outer catch turns into errorMessage.
            if ((traceNumberColumn < 0) || (fileNameColumn < 0) || (fileDirColumn < 0)) {
                hasColumns = false;
            }

            if (!hasColumns) {
                try {
                    throw new Exception(strings[49]);
                } catch (Exception ex1) {
                    throw wrapException(ex1);
                }
            }

            defaultName = strings[32];

            String defaultPath = RefractionContext.get().projectPath() + "" + defaultName;

            // The existence check throws instead of returning, so a missing file is reported
            // through the same catch as every other failure here.
            try {
                boolean exists = Tools_FileSystem.exists_file(defaultPath);
                if (!exists) {
                    throw new Exception(strings[1]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            fileTable = Table_Memory.readTable(path, strings[38]);
            listNameColumn = fileTable.column_indexOfColumn(strings[60]);
            listDirColumn = fileTable.column_indexOfColumn(strings[17]);
            shotTable = RefractionContext.get().shotTable();
            receiverTable = RefractionContext.get().receiverTable();
            // Both parsers wrap the project's shot and receiver tables. appendEnsemble feeds every
            // ensemble to both, and their conflict totals appear in the progress messages.
            shotParser = new TableParser(shotTable, false);
            receiverParser = new TableParser(receiverTable, false);
            path = RefractionContext.get().projectPath() + "" + strings[85];

            ParameterTree params = new ParameterTree();
            params.read(path);
            // The current extremes act as defaults, so a project without stored values keeps
            // MIN_VALUE/MAX_VALUE. Stored values seed the running range, and the new import can
            // only widen it.
            maxHeaderValue = params.int_get(strings[78], maxHeaderValue);
            minHeaderValue = params.int_get(strings[61], minHeaderValue);

            gridConversion = RefractionContext.get().gridConversion();

            path = RefractionContext.get().projectPath() + "" + strings[39];

            // The appender is created and then positioned at the end, so each ensemble appended
            // later lands after the rows already in the trace table.
            traceTable = new TraceTable_Huge(path, strings[6]);
            traceTable.createAppender();
            traceTable.seekToEnd();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }

        return true;
    }

    /**
     * Builds segyFiles from the file-name list in the parameters. It skips any file whose name
     * already appears in the file table (compared case-insensitively) and any file Segy rejects.
     * It fails when the list is missing or empty, when no file is accepted, or when the accepted
     * files hold no traces.
     */
    protected boolean loadSegyFiles() {
        try {
            Iterator iter;
            boolean isValid = this.parameters.stringList_exists(strings[52]);
            if (!isValid) {
                errorMessage = strings[50];
                hasError = true;
                return false;
            }

            segyFileNames = parameters.stringList_get(strings[52]);
            segyFiles.clear();

            int size = segyFileNames.size();
            if (size < 1) {
                errorMessage = strings[47];
                hasError = true;
                return false;
            }

            iter = segyFileNames.iterator();

            while (true) {
                int length;
                boolean hasNext = iter.hasNext();
                if (!hasNext) {
                    break;
                }

                String fileName = (String) iter.next();
                boolean alreadyPresent = false;
                String splitChar = "";
                int charIndex = fileName.lastIndexOf(splitChar);
                String modifiedName = fileName.substring(charIndex + 1, fileName.length());

                length = modifiedName.length();

                try {
                    if (length < 1) {
                        String substring = fileName.substring(0, fileName.length() - 1);
                        charIndex = fileName.lastIndexOf("");
                        modifiedName = substring.substring(charIndex, substring.length());
                    }

                    String header = RefractionContext.get().projectPath() + "";

                    String tableName = strings[13];

                    // The file table is read again for every name. The scan covers all rows
                    // without stopping early, and any single case-insensitive match marks the file
                    // as already imported.
                    Table_Abstract table = Table_Memory.readTable(header, tableName);
                    int ndxName = table.column_indexOfColumn(strings[60]);

                    int tempCounter = 0;

                    for (int counter = tempCounter; counter < table.row_count(); counter++) {
                        String temp = table.getString(tempCounter, ndxName);
                        boolean match = temp.equalsIgnoreCase(modifiedName);

                        if (match) {
                            alreadyPresent = true;
                        }

                        tempCounter++;
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }

                Segy segy = new Segy();
                try {
                    segy.setFileName(fileName);

                    // Unreadable files and already-imported files are both dropped without an
                    // error. Neither one adds to totalTraces.
                    boolean valid = segy.isFileOK();

                    if (valid) {
                        boolean copy = alreadyPresent;
                        if (!copy) {
                            segy.setSegyDictionary(segyDictionary);
                            segyFiles.add(segy);
                            // totalTraces is the sum over accepted files only. For two files of
                            // 3000 and 4500 traces it is 7500, which processSegyFile uses to
                            // compute percent done.
                            totalTraces += segy.traceCount();
                        }
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
            }

            int length = segyFiles.size();

            if (length < 1) {
                this.errorMessage = strings[24];
                this.hasError = true;
                return false;
            }

            if (totalTraces < 1) {
                this.errorMessage = strings[2];
                this.hasError = true;
                return false;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }

    /**
     * Runs three checks in order and returns false with a distinct message for each. First a
     * string parameter must exist. Then the dictionary file name taken from the parameters must be
     * valid. Finally the dictionary must be valid for pre-stack data. Exceptions are logged and
     * reported the same way.
     */
    protected boolean checkInputSettings() {
        boolean isValid;

        try {
            isValid = parameters.string_exists(strings[66]);

            if (!isValid) {
                this.errorMessage = strings[31];

                this.hasError = true;
                return false;
            }

            String file_name = parameters.string_get(strings[10]);

            // The dictionary configured here is later attached to every Segy, both in
            // loadSegyFiles and again in processSegyFile.
            this.segyDictionary.setOpenFileName(file_name);
            isValid = this.segyDictionary.isFileNameValid();

            if (!isValid) {
                this.errorMessage = strings[64];
                this.hasError = true;
                return false;
            }

            isValid = this.segyDictionary.isValidPreStack();
            if (!isValid) {
                this.errorMessage = strings[37];
                this.hasError = true;
                return false;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            this.errorMessage = ex.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }

    /**
     * Imports one file. It records the file in the header and file tables, reads traces in batches
     * of 2000, runs the RMS worker on each batch, appends batches that hold more than one trace,
     * and updates progress. Exceptions are logged here rather than rethrown, so execute moves on
     * to the next file.
     */
    protected void processSegyFile(Segy segy, IProgressMonitor monitor) {
        String name;
        File file;
        Ensemble ensemble;

        try {
            if (this.cancelled) {
                return;
            }

            name = segy.fileName();
            name = Tools_FileSystem.convertToUnixFileName(name);
            file = new File(name);

            // The counter advances for every file, even in append mode where no header row is
            // added.
            this.traceCounter += 1;

            if (!appending) {
                int row = headerTable.row_increment();
                headerTable.putInt(row, traceNumberColumn, traceCounter);
                headerTable.putString(row, fileNameColumn, file.getName());
                headerTable.putString(row, fileDirColumn, file.getParent());
            }

            int rowNumber = fileTable.row_increment();
            fileTable.putString(rowNumber, listNameColumn, file.getName());
            fileTable.putString(rowNumber, listDirColumn, file.getParent());

            segy.setSegyDictionary(segyDictionary);

            ensemble = new Ensemble();

            long fileTraces = 0;

            int startTrace = 0;
            int incrementSize = 2000;

            // The index array is reused across batches, and every slot is rewritten before each
            // read.
            long traceIndexes[] = new long[incrementSize];

            while (startTrace < segy.traceCount()) {
                boolean suppress = this.cancelled;
                if (suppress) {
                    break;
                }

                // Each slot receives startTrace plus its position, and endTrace counts the slots
                // below the file's trace count. For a 4500-trace file, batches start at 0, 2000
                // and 4000. The last batch fills 4000..5999, and endTrace becomes 500.
                int endTrace = 0;
                int traceNumber = 0;
                while (traceNumber < traceIndexes.length) {
                    traceIndexes[traceNumber] = startTrace + traceNumber;
                    long traceIndex = traceIndexes[traceNumber];
                    long traceCount = segy.traceCount();
                    int cmpResult = Long.compare(traceIndex, traceCount);
                    if (cmpResult < 0) {
                        endTrace += 1;
                    }
                    traceNumber = traceNumber + 1;
                }

                // The ensemble is cleared before being refilled. Because the worker's output
                // replaces the reference afterwards, the next batch clears and refills that output
                // ensemble.
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, traceIndexes, traceIndexes.length, true, appending);

                this.amplitudeWorker.performWork(ensemble);
                ensemble = this.amplitudeWorker.output(0);

                int headerCount = ensemble.traceCount();
                // Only ensembles with more than one trace are appended, but every batch's trace
                // count still goes into the processed totals and progress.
                if (headerCount > 1) {
                    appendEnsemble(startTrace, ensemble);
                }

                tracesProcessed += ensemble.traceCount();
                fileTraces += ensemble.traceCount();

                String message = String.format(strings[5], tracesProcessed, shotTable.row_count(), receiverTable.row_count());
                monitor.setMessage_Level1(message);

                message = String.format(strings[56], shotParser.totalConflicts(), receiverParser.totalConflicts());
                monitor.setMessage_Level2(message);

                // 100.0 comes first, so the division is done in floating point. For example, 6000
                // processed of 7500 total gives 80.0.
                double datasetPercentDone = 100.0 * tracesProcessed / totalTraces;

                monitor.setPercentDone(datasetPercentDone);

                startTrace += incrementSize;
            }

            // Advancing appendOffset by this file's trace count makes the next file's offsets
            // start right after this one.
            boolean append = appending;

            if (append) {
                appendOffset += fileTraces;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Prepares one batch for the trace table. It updates the header range, stamps fixed headers, a
     * file number and a trace offset, runs both parsers, and fills several headers with -9999. It
     * then computes inline and crossline, appends the ensemble, and in append mode writes
     * compressed data. Failures are logged, not propagated.
     */
    protected void appendEnsemble(long startingPosition, Ensemble ensemble) {
        int row;
        boolean result;

        try {
            try {
                // The header range is taken from the incoming values before any of the fixed
                // headers below are written.
                updateMinMaxHeader(ensemble);
                Tools_Ensemble.setHeaderValue(ensemble,
                        strings[77], strings[40],
                        0, 0, 0);
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            try {
                result = appending;

                // In append mode every trace gets 1000. Otherwise each trace gets traceCounter,
                // the same number processSegyFile stored in this file's header-table row.
                if (result) {
                    Tools_Ensemble.setHeaderValue(ensemble,
                            strings[77], strings[14],
                            0, 1000, 0);
                } else {
                    Tools_Ensemble.setHeaderValue(ensemble,
                            strings[77], strings[14],
                            0, traceCounter, 0);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            try {
                boolean isAppending = appending;

                long fileOffset;

                // In append mode the offset is the batch start plus appendOffset, so with 10000
                // existing rows a batch starting at 2000 is stamped 12000. Otherwise the batch
                // start alone is used.
                if (isAppending) {
                    long traceOffset = appendOffset;
                    fileOffset = traceOffset + startingPosition;
                    Tools_Ensemble.setHeaderLong(ensemble,
                            strings[77], strings[67],
                            0, fileOffset, 1);
                } else {
                    Tools_Ensemble.setHeaderLong(ensemble,
                            strings[77], strings[65],
                            0, startingPosition, 1);
                }

                Tools_Ensemble.setHeaderValue(ensemble,
                        strings[77], strings[75],
                        0, 0, 0);
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            try {
                // Both parsers see the ensemble only after the file number and offset headers are
                // set.
                shotParser.handleEnsemble(ensemble);
                receiverParser.handleEnsemble(ensemble);

                // The -9999 default is written when the SEG-Y dictionary lacks the source entry.
                // It is also written when the ensemble's own dictionary lacks the target entry,
                // which covers batches where the first check passed.
                result = segyDictionary.hasEntry(strings[77], strings[44]);

                if (!result) {
                    Tools_Ensemble.setHeaderFloat(ensemble,
                            strings[77], strings[42],
                            -9999.0f);
                }

                result = ensemble.dictionary().containsEntry(strings[77], strings[42]);

                if (!result) {
                    Tools_Ensemble.setHeaderFloat(ensemble,
                            strings[77], strings[42],
                            -9999.0f);
                }

                // These six headers are set to -9999 for every ensemble, whatever the input held.
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[8],
                        -9999.0f);
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[72],
                        -9999.0f);
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[87],
                        -9999.0f);
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[12],
                        -9999.0f);
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[18],
                        -9999.0f);
                Tools_Ensemble.setHeaderFloat(ensemble,
                        strings[77], strings[83],
                        -9999.0f);

                // Inline and crossline come from the grid conversion, computed after the other
                // headers are set and just before the append.
                Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

                row = traceTable.appendEnsemble(ensemble);

                result = appending;

                // Compression parameters are recomputed from the first trace of every appended
                // ensemble, then used immediately. setupCompression must come first because
                // writeCompressedData relies on the buffers and sizes it sets.
                if (result) {
                    setupCompression(ensemble);
                    writeCompressedData(ensemble);
                }

                tracesAppended += row;
            } catch (Exception ex) {
                throw wrapException(ex);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Widens the running header range using one integer header from every trace in the ensemble.
     * It returns without change when the dictionary lacks the checked entry, and logs any
     * exception.
     */
    protected void updateMinMaxHeader(Ensemble ensemble) {
        boolean result;

        try {
            EnsembleHeaderDictionary dict = ensemble.dictionary();
            result = dict.containsEntry(strings[77], strings[19]);
            if (!result) {
                return;
            }

            dict = ensemble.dictionary();
            int headerIndex = dict.getEntryIndex(strings[77], strings[26]);

            int counter = 0;

            for (int traceNumber = counter; traceNumber < ensemble.traceCount(); traceNumber++) {
                EnsembleTrace trace = ensemble.trace(counter);

                int headerValue = trace.header().getInt(headerIndex);

                try {
                    this.maxHeaderValue = Math.max(maxHeaderValue, headerValue);
                    this.minHeaderValue = Math.min(minHeaderValue, headerValue);
                } catch (Exception ex) {
                    throw wrapException(ex);
                }

                counter++;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Records the import in the project parameters. The new trace total is the previously stored
     * count plus tracesAppended, so 5000 stored plus 2000 appended saves 7000. The current date
     * string, shot and receiver row counts and the header range are stored too, and the tree is
     * saved to a file under the project path.
     */
    protected void saveProcessingStats() {
        ParameterTree params;
        Date now;
        String show_date_string;
        String path;

        try {
            params = RefractionContext.get().parameters();

            now = new Date();
            show_date_string = now.toString();

            long create_date = params.long_get(strings[51]);

            long traces_tracesImported = create_date + tracesAppended;

            params.string_put(strings[86], show_date_string);
            params.int_put(strings[79], shotTable.row_count());
            params.int_put(strings[62], receiverTable.row_count());
            params.long_put(strings[20], traces_tracesImported);
            params.int_put(strings[29], maxHeaderValue);
            params.int_put(strings[74], minHeaderValue);

            path = RefractionContext.get().projectPath() + "" + strings[76];
            params.save(path);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Writes the shot, receiver, header and file tables to the project database. Each is written
     * under its own table name, first with the single-argument writeTable and then with the
     * index-0 overload. The elapsed milliseconds are printed at the end.
     */
    protected void saveTables() {
        Database database;

        try {
            database = RefractionContext.get().database();

            long time_start = System.currentTimeMillis();

            database.setTableName(strings[3]);
            database.writeTable(shotTable);
            database.writeTable(shotTable, 0);

            database.setTableName(strings[70]);
            database.writeTable(receiverTable);
            database.writeTable(receiverTable, 0);

            database.setTableName(strings[52]);

            database.writeTable(headerTable);
            database.writeTable(headerTable, 0);

            database.setTableName(strings[13]);
            database.writeTable(fileTable);
            database.writeTable(fileTable, 0);

            long time_end = System.currentTimeMillis();

            String time_write = strings[9] + Long.toString(time_end - time_start);
            System.out.println(time_write);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Replaces values below -900000 in a shot or receiver table; execute calls it for both. In
     * each row, the first two columns fall back to the values of two other columns in the same
     * row. The first optional column becomes 1.0, and the remaining ones become 0 or 0.0. A value
     * of -9999 is above the threshold and is left unchanged.
     */
    protected void fixNullValues(Table_Abstract shotTable) {
        try {
            int c0 = shotTable.column_indexOfColumn(strings[27]);
            int c1 = shotTable.column_indexOfColumn(strings[69]);
            int c2 = shotTable.column_indexOfColumn(strings[63]);
            int c3 = shotTable.column_indexOfColumn(strings[58]);
            shotTable.column_indexOfColumn(strings[25]);

            // Optional column indices stay -1 unless the matching column_exists guard succeeds.
            int c5 = -1;
            int c6 = -1;
            int c7 = -1;
            int c8 = -1;
            int c9 = -1;
            int c10 = -1;
            int c11 = -1;
            int c12 = -1;
            int c13 = -1;
            int c14 = -1;

            if (shotTable.column_exists(strings[81]))
                c5 = shotTable.column_indexOfColumn(strings[73]);

            if (shotTable.column_exists(strings[82]))
                c6 = shotTable.column_indexOfColumn(strings[22]);

            if (shotTable.column_exists(strings[71]))
                c7 = shotTable.column_indexOfColumn(strings[36]);

            if (shotTable.column_exists(strings[33]))
                c8 = shotTable.column_indexOfColumn(strings[41]);

            if (shotTable.column_exists(strings[21]))
                c9 = shotTable.column_indexOfColumn(strings[30]);

            if (shotTable.column_exists(strings[57]))
                c10 = shotTable.column_indexOfColumn(strings[34]);

            if (shotTable.column_exists(strings[90]))
                c11 = shotTable.column_indexOfColumn(strings[15]);

            if (shotTable.column_exists(strings[59]))
                c12 = shotTable.column_indexOfColumn(strings[55]);

            if (shotTable.column_exists(strings[16]))
                c13 = shotTable.column_indexOfColumn(strings[43]);

            if (shotTable.column_exists(strings[0]))
                c14 = shotTable.column_indexOfColumn(strings[7]);

            for (int row = 0; row < shotTable.row_count(); row = row + 1) {
                double x = shotTable.getDouble(row, c0);
                double y = shotTable.getDouble(row, c1);

                try {
                    // The fallback copies whatever the alternate column holds, so a row whose
                    // alternate is also below -900000 keeps a placeholder.
                    if (x < -900000.0) {
                        double alt = shotTable.getDouble(row, c2);
                        shotTable.putDouble(row, c0, alt);
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }

                if (y < -900000.0) {
                    double alt = shotTable.getDouble(row, c3);
                    shotTable.putDouble(row, c1, alt);
                }

                boolean columnExists = shotTable.column_exists(strings[73]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c5);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c5, 1.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[22]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c6);

                    if (value < -900000.0) {
                        shotTable.putDouble(row, c6, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[36]);
                if (columnExists) {
                    int value = shotTable.getInt(row, c7);

                    if (value < -900000) {
                        shotTable.putInt(row, c7, 0);
                    }
                }

                columnExists = shotTable.column_exists(strings[41]);
                if (columnExists) {
                    int value = shotTable.getInt(row, c8);
                    if (value < -900000) {
                        shotTable.putInt(row, c8, 0);
                    }
                }

                columnExists = shotTable.column_exists(strings[30]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c9);

                    if (value < -900000.0) {
                        shotTable.putDouble(row, c9, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[34]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c10);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c10, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[15]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c11);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c11, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[55]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c12);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c12, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[43]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c13);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c13, 0.0);
                    }
                }

                columnExists = shotTable.column_exists(strings[7]);
                if (columnExists) {
                    double value = shotTable.getDouble(row, c14);
                    if (value < -900000.0) {
                        shotTable.putDouble(row, c14, 0.0);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return;
        }
    }

    /**
     * Converts each trace in the ensemble into a fixed-size record and appends all records to the
     * compressed data file. A record is a leading 4-byte float 0.0, then blockCount blocks, each a
     * 4-byte scale followed by windowSize signed bytes. With 100 blocks of 10 samples, a record is
     * 4 + 100 × 14 = 1404 bytes.
     */
    protected void writeCompressedData(Ensemble ensemble) {
        int floatBytes = 4;
        int totalBytes;
        ByteBuffer buffer;
        byte[] bytes;

        try {
            if (ensemble.traceCount() < 1) {
                return;
            }

            int traceCount = ensemble.traceCount();
            totalBytes = traceCount * bytesPerTrace;

            // The shared buffer must hold traceCount × bytesPerTrace bytes. Absolute putFloat
            // calls and direct writes to its backing array fill it without moving the buffer
            // position.
            buffer = ByteBuffer_Shared.buffer(1, totalBytes);

            bytes = buffer.array();

            int trace = 0;

            for (; trace < ensemble.traceCount(); trace = trace + 1) {
                EnsembleTrace ensemble_trace = ensemble.trace(trace);
                FloatArrayWrapper floatArrayWrapper = ensemble_trace.data();

                try {
                    int bufferLength = inputBuffer.length;
                    int dataLength = floatArrayWrapper.length();
                    if (bufferLength < dataLength) {
                        inputBuffer = new float[floatArrayWrapper.length()];
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }

                floatArrayWrapper.copyToArray(inputBuffer);
                // The trace is resampled with a cubic interpolator from its own interval to the
                // compressed file's interval, filling outputBuffer. That buffer holds exactly
                // blockCount × windowSize samples.
                interpolator.prepareInput(inputBuffer, 0.0f, inputSampleInterval);
                interpolator.interpolate(outputBuffer, 0.0f, sampleInterval);

                int bufferIndex = trace * bytesPerTrace;
                float blockOffset = 0.0f;
                buffer.putFloat(bufferIndex, blockOffset);
                bufferIndex = bufferIndex + floatBytes;

                int block = 0;

                // Each block holds a float scale followed by its samples quantized to bytes.
                while (block < blockCount) {
                    // The floor of 1E-20 keeps the scale finite for an all-zero block. Those
                    // samples are still stored as 0.
                    float maximum = 1E-20f;

                    for (int sample = 0; sample < windowSize; sample++) {
                        int sampleIndex = block * windowSize + sample;
                        float value = outputBuffer[sampleIndex];
                        maximum = Math.max(maximum, Math.abs(value));
                    }

                    // Dividing 125 by the block's peak maps the largest magnitude to 125, which
                    // fits a signed byte. For a peak of 2.5, the scale is 50, and a sample of -1.3
                    // becomes (int)(-65.0) = -65.
                    float scale = 125.0f / maximum;
                    buffer.putFloat(bufferIndex, scale);
                    bufferIndex = bufferIndex + floatBytes;

                    for (int sample = 0; sample < windowSize; sample++) {
                        int sampleIndex = block * windowSize + sample;
                        float value = outputBuffer[sampleIndex];

                        try {
                            // The int cast truncates toward zero, so 12.9 is stored as 12 and
                            // -12.9 as -12.
                            int sampleValue = (int) (scale * value);
                            bytes[bufferIndex++] = (byte) sampleValue;
                        } catch (Exception ex) {
                            throw wrapException(ex);
                        }
                    }

                    block = block + 1;
                }
            }

            String projectPath = RefractionContext.get().projectPath();
            String separator = "";
            projectPath += separator;
            String part = strings[4];
            projectPath += part;
            separator = "";
            projectPath += separator;
            part = RefractionContext.get().projectName();
            projectPath += part;
            part = strings[80];
            projectPath += part;
            part = strings[11];
            projectPath += part;
            // The file is opened, seeked to its current length, written with exactly totalBytes
            // from the buffer, and closed on each call. Each batch's records therefore follow
            // those of earlier batches.
            RandomAccessFile randomAccessFile = new RandomAccessFile(projectPath, strings[84]);
            long fileLength = randomAccessFile.length();
            randomAccessFile.seek(fileLength);

            byte[] data = buffer.array();
            randomAccessFile.write(data, 0, totalBytes);
            randomAccessFile.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Derives the compression layout. The input sample count and interval come from the first
     * trace, with the interval clamped to at least 0.1. The output samples per trace and interval
     * come from a compressed seismic file in the project. The output length is rounded down to
     * whole blocks of windowSize samples, with at least one block. For example, 1001 samples at
     * 2.0 give outputSamples 1001, blockCount 100, outputSamples 1000 and bytesPerTrace 1404.
     */
    public void setupCompression(Ensemble ensemble) {
        try {
            try {
                int sampleCount = ensemble.trace(0).data().length();
                float sampleInterval = ensemble.trace(0).data().getSampleInterval();

                this.sampleCount = sampleCount;
                inputSampleInterval = sampleInterval;
                // inputBuffer is reallocated on every call at bufferSize. writeCompressedData
                // enlarges it when a trace is longer.
                inputBuffer = new float[bufferSize];
                if (inputSampleInterval < 0.1f) {
                    inputSampleInterval = 0.1f;
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            CompressedSeismicFile compressed_seismic1 = new CompressedSeismicFile();
            String str0 = RefractionContext.get().projectPath() + "";

            String str1 = strings[45];
            str0 += str1;
            str0 += "";

            str1 = RefractionContext.get().projectName();
            str0 += str1;

            str1 = strings[53];
            str0 += str1;

            str1 = strings[54];
            str0 += str1;

            try {
                compressed_seismic1.setFileName(str0);
                this.samplesPerTrace = compressed_seismic1.samplesPerTrace();
                this.sampleInterval = compressed_seismic1.sampleInterval();
                this.traceLength = this.samplesPerTrace * this.sampleInterval;

                // A negative trace length is clamped to zero. The output size then rounds to 0,
                // and blockCount is raised to 1, giving 10 samples per trace.
                if (this.traceLength < 0.0f) {
                    this.traceLength = 0.0f;
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }

            this.outputSamples = (int) (0.5 + this.traceLength / this.sampleInterval);

            this.blockCount = this.outputSamples / this.windowSize;

            this.blockCount = Math.max(blockCount, 1);

            this.outputSamples = this.windowSize * this.blockCount;

            this.outputBuffer = new float[this.outputSamples];
            // Each block takes 4 bytes for its float scale plus one byte per sample. The extra 4
            // in bytesPerTrace is the leading 0.0 float of each record.
            this.blockSamples = 4 + this.windowSize;
            this.bytesPerTrace = 4 + this.blockCount * this.blockSamples;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the exception unchanged. Callers use it in "throw wrapException(ex)" so the same
     * exception reaches the enclosing catch.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }
}
