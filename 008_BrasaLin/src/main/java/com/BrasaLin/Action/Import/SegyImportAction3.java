/*
 * Imports SEG-Y trace files into a new project directory. It first reads the grid size, header
 * dictionary, file list, project name and output location from the parameter tree, then makes two
 * passes over every accepted file. The first pass reads trace headers in chunks of 2000 and feeds
 * one coordinate pair per trace into the shared LinearFit. After solve(), the second pass rereads
 * the same chunks, snaps positions onto the fitted line, stamps header values and appends each
 * chunk to a lazily created TraceTable_Huge while the inline and crossline TableParsers gather
 * rows. Finally the file, inline and crossline tables go into a database with indices, and the
 * grid, a parameter summary and parser conflicts are saved beside them.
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
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Math.LinearFit;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * An "Action" to import SEG-Y files into I/O to be used in a workflow.
 */
public class SegyImportAction3 extends BaseAction {
    /**
     * Reads its display name from the decoded string table; the static initializer has already
     * filled STRINGS before any instance is built, so the index lookup is valid here.
     */
    public SegyImportAction3() {
        actionName = STRINGS[15];
        actionFlags = 1024;
    }

    protected String inputDirectory = "";
    protected String projectName = "";
    protected String outputDirectory = "";
    protected String tableDirectory = "";
    /**
     * Holds the names exactly as read from the parameter tree, including files that later fail the
     * isFileOK check and are left out of segyFiles.
     */
    protected ArrayList<String> segyFileNames = null;
    /**
     * Only files whose isFileOK() returned true are kept here, each bound to segyDictionary; both
     * passes in execute walk this list in the same order.
     */
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
    protected String gridSizeName = "";
    protected String coordinateSystemName = "";
    /**
     * Sum of traceCount() over the accepted files; loadSegyFiles rejects a total below 1, which
     * keeps the percent-done division in processSegyFile from dividing by zero.
     */
    protected long totalTraceCount = 0;
    /**
     * Grows across all files during the second pass only, so the progress percentage covers the
     * whole import rather than one file.
     */
    protected long tracesProcessed = 0;
    /**
     * Replaced by sharedSegyDictionary when that is set; otherwise it is pointed at the file named
     * in the parameter tree.
     */
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();                            // typically loaded from a file.
    public Segy_Dictionary sharedSegyDictionary = null;                                        // if non-null, use this instead of loading.
    /**
     * Its bin size is set from the grid size name in readGridSize and it is later used to compute
     * inline and crossline numbers and saved into the output directory.
     */
    protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();
    protected Table_Abstract inlineTable = new Table_Memory();
    /**
     * Fed every appended ensemble in appendEnsemble; its conflicts are written out at the end of
     * execute and counted in the progress messages.
     */
    protected TableParser inlineParser;
    protected Table_Abstract crosslineTable = new Table_Memory();
    protected TableParser crosslineParser;
    protected Table_Abstract fileTable = new Table_Memory();
    /**
     * Column indices returned by column_append in setupTables and used by processSegyFile to fill
     * one file-table row per SEG-Y file.
     */
    protected int fileIndexColumn;
    protected int fileNameColumn;
    protected int fileDirectoryColumn;
    /**
     * Stays null until the first ensemble is appended, because it is built from that ensemble's
     * header dictionary.
     */
    protected TraceTable_Huge traceTable;
    /**
     * Sum of the counts returned by traceTable.appendEnsemble; a chunk whose append throws adds
     * nothing, so this can be lower than tracesProcessed.
     */
    protected long appendedTraceCount = 0;
    /**
     * Starts at the opposite extremes so the first inline seen sets both bounds; if no trace
     * carries the inline entry, these sentinel values go into the saved parameters unchanged.
     */
    protected int maxInline = Integer.MIN_VALUE;
    protected int minInline = Integer.MAX_VALUE;
    /**
     * Incremented before each file is recorded, so the first processed file gets number 1000, the
     * second 1001, and so on; the same number is written into every trace header of that file.
     */
    protected int fileNumber = 999;
    protected long unusedLong = 999;
    /**
     * Fixed spacing used to snap each trace's distance along the fitted line to a bin number; it
     * is independent of the bin size given to gridConversion.
     */
    double binSpacing = 20.0;

    protected ProjectCreator projectCreator = null;
    /**
     * Shared by both passes: accumulate() is called for every trace in the first pass, solve()
     * once between passes, and project() per trace in the second.
     */
    protected LinearFit linearFit = new LinearFit();

    /**
     * Every key, message and file name this class uses is an index into this array, filled once by
     * the static initializer below.
     */
    private static final String[] STRINGS;

    // decodes the string table used by this class
    static {
        // Each chunk's length is the character just before it in the encoded text. Each character
        // in a chunk is XORed with keyBase combined with one of seven fixed values chosen by its
        // position modulo 7, and the result is interned and stored in the next slot. The outer
        // label restarts the read for the next chunk; mode switches the pass from keyBase 57 to
        // keyBase 79, and the second pass ends by publishing the array as STRINGS.
        String[] decoded = new String[100];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        outer:
        while (true) {
            int keyBase = 57;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true) {
                    if (charCount <= charIndex) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                // Advances past the chunk just decoded; if more text remains, the
                                // next length character is read before decoding continues.
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                // After the first source is used up, the state is reset for a
                                // second source with a new starting length and position, and the
                                // switch to keyBase 79 and mode 0 follows below.
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u001b';
                                position = -1;
                                break;
                        }
                        keyBase = 79;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int key;
                    switch (charIndex % 7) {
                        case 0:
                            key = 57;
                            break;
                        case 1:
                            key = 58;
                            break;
                        case 2:
                            key = 17;
                            break;
                        case 3:
                            key = 113;
                            break;
                        case 4:
                            key = 102;
                            break;
                        case 5:
                            key = 114;
                            break;
                        default:
                            key = 32;
                            break;
                    }
                    // XORing with the same value again restores the original character, so the key
                    // table alone decides the output for a given input.
                    chars[charIndex] = (char) (chars[charIndex] ^ (keyBase ^ key));
                    charIndex++;
                }
            }
        }
    }

    @Override
    protected void onBeginImport() {

    }

    /**
     * Create the Pecos Tables that receives extracted data.
     * These tables are in-memory, or as temporary files.
     */
    protected boolean setupTables() {
        // Must run after outputDirectory is final, because the table subdirectory is created
        // inside it; the file table gets integer index, name and directory columns in that order,
        // matching the puts in processSegyFile.
        try {
            fileTable.setName(STRINGS[39]);
            fileIndexColumn = fileTable.column_append(STRINGS[59], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[41], DataType.Text);
            fileDirectoryColumn = fileTable.column_append(STRINGS[61], DataType.Text);

            tableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[11]);

            // crosslines
            crosslineTable.setName(STRINGS[70]);
            // The parsers wrap the still-empty in-memory tables and add rows to them as ensembles
            // are handed over in appendEnsemble.
            crosslineParser = new TableParser(crosslineTable);

            // inlines
            inlineTable.setName(STRINGS[64]);
            inlineParser = new TableParser(inlineTable);
        } // try
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            errorMessage = exception.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Hook for checking the outputs; always succeeds here.
     */
    protected boolean checkOutputs() {
        return true;
    }

    /**
     * Read the grid size from the parameter tree.
     */
    protected boolean readGridSize() {
        // Any grid size value other than the one accepted name, compared case-insensitively, is
        // replaced with the default name, so only those two names ever reach Pecos.gridSize.
        try {
            ParameterTree params = parameterTree;
            String key = STRINGS[91];
            if (!params.string_exists(key)) {
                errorMessage = STRINGS[16];
                hasError = true;
                return false;
            }

            try {
                // set grid size
                key = STRINGS[91];
                gridSizeName = parameterTree.string_get(key);
                if (!gridSizeName.equalsIgnoreCase(STRINGS[56])) {
                    gridSizeName = STRINGS[26];
                }
            } // try
            catch (Exception exception) {
                throw wrap(exception);
            }

            // set grid spacing
            double gridSize = Pecos.gridSize(gridSizeName);
            // The same spacing is used on both axes, so the grid bins are square.
            gridConversion.setBinSize(gridSize, gridSize);
        } // try
        catch (Exception exception2) {
            ExceptionMonitor.add(exception2);
            errorMessage = exception2.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Read the SEGY files from the parameter tree.
     */
    protected boolean loadSegyFiles() {
        // Each file is bound to the shared dictionary as it is accepted, so loadSegyDictionary
        // must run first for the right dictionary to be used.
        try {
            // get the SEG-Y file names from the parameter tree
            ParameterTree params = parameterTree;
            String key = STRINGS[30];
            if (!params.stringList_exists(key)) {
                errorMessage = STRINGS[42];
                hasError = true;
                return false;
            }
            key = STRINGS[39];
            segyFileNames = parameterTree.stringList_get(key);

            // loop through file names
            for (String fileName : segyFileNames) {
                Segy segy = new Segy();
                try {
                    segy.setFileName(fileName);

                    if (segy.isFileOK()) {
                        segy.setSegyDictionary(segyDictionary);
                        segyFiles.add(segy);
                        // Files that fail isFileOK are skipped without error; the import fails
                        // here only when the accepted files hold no traces at all.
                        totalTraceCount += segy.traceCount();
                    } // if file OK
                } // try
                catch (Exception exception2) {
                    throw wrap(exception2);
                }
            } // for file names

            if (totalTraceCount < 1) {
                errorMessage = STRINGS[75];
                hasError = true;
                return false;
            }
        } // try
        catch (Exception exception3) {
            ExceptionMonitor.add(exception3);
            errorMessage = exception3.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Read the output directory from the parameter tree.
     * Fails if the project directory inside it already exists.
     */
    protected boolean readOutputDirectory() {
        // Needs projectName, so execute calls readProjectName first; the output path is the input
        // directory and project name joined with no separator added.
        try {
            ParameterTree params = parameterTree;
            String key = STRINGS[84];
            if (!params.string_exists(key)) {
                errorMessage = STRINGS[79];
                hasError = true;
                return false;
            }

            // get output directory from parameter tree
            key = STRINGS[40];
            inputDirectory = parameterTree.string_get(key);
            if (!Tools_FileSystem.exists_path(inputDirectory)) {
                errorMessage = STRINGS[21];
                hasError = true;
                return false;
            }

            outputDirectory = inputDirectory + "" + projectName;
            // Refusing an existing path means an import never writes into an earlier project;
            // execute creates the directory only after this check passes.
            if (Tools_FileSystem.exists_path(outputDirectory)) {
                errorMessage = STRINGS[33];
                hasError = true;
                return false;
            }
        } // try
        catch (Exception exception2) {
            ExceptionMonitor.add(exception2);
            errorMessage = exception2.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Load a Segy_Dictionary from a file if it exists.
     * Otherwise, uses what's already in memory.
     */
    protected boolean loadSegyDictionary() {
        // A shared dictionary is taken as is and skips both the parameter check and the file-name
        // validation below.
        try {
            // a sharedSegyDictionary overrides loading from file.
            if (sharedSegyDictionary != null) {
                segyDictionary = sharedSegyDictionary;
                return true;
            }

            // load from a file
            if (!parameterTree.string_exists(STRINGS[73])) {
                errorMessage = STRINGS[38];
                hasError = true;
                return false;
            }
            ParameterTree params = parameterTree;
            String key = STRINGS[73];
            String dictionaryFile = params.string_get(key);
            // Only the file name is set and checked here; whatever reads the file happens inside
            // Segy_Dictionary when it is used.
            segyDictionary.setOpenFileName(dictionaryFile);
            if (!segyDictionary.isFileNameValid()) {
                errorMessage = STRINGS[43];
                hasError = true;
                return false;
            }
        } // try
        catch (Exception exception2) {
            ExceptionMonitor.add(exception2);
            errorMessage = exception2.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Read the project name from the parameter tree.
     */
    protected boolean readProjectName() {
        try {
            ParameterTree params = parameterTree;
            String key = STRINGS[86];
            if (!params.string_exists(key)) {
                errorMessage = STRINGS[95];
                hasError = true;
                return false;
            }

            // get project name from parameter tree
            key = STRINGS[28];
            projectName = parameterTree.string_get(key);
            // Names of zero or one character are rejected.
            if (projectName.length() <= 1) {
                errorMessage = STRINGS[63];
                hasError = true;
                return false;
            }
        } // try
        catch (Exception exception2) {
            ExceptionMonitor.add(exception2);
            errorMessage = exception2.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Execute the import operation.
     */
    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        // The parameter steps run in a required order: the dictionary before the files that use
        // it, the project name before the output directory that is built from it, and the output
        // directory before setupTables places the table directory inside it. Each step sets
        // errorMessage and hasError itself, so a false return here needs no extra reporting.
        try {
            // set the database driver
            String variable = STRINGS[67];
            // The same driver value is later stored in the saved parameter tree, so the summary
            // records which driver was set.
            SharedApplicationData.singleton().setDatabaseDriver(variable);

            // get parameters
            if (!readGridSize()) {
                return false;
            }
            if (!checkOutputs()) {
                return false;
            }
            if (!loadSegyDictionary()) {
                return false;
            }
            if (!loadSegyFiles()) {
                return false;
            }
            if (!readProjectName()) {
                return false;
            }
            if (!readOutputDirectory()) {
                return false;
            }

            // project directory
            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(inputDirectory, projectName);

            // create new tables
            if (!setupTables()) {
                return false;
            }

            // process each segy file.
            for (Segy segyFile : segyFiles) {
                try {
                    if (!cancelled) {
                        accumulateSegyCoordinates(segyFile, progressMonitor);
                    }
                } // try
                catch (Exception exception) {
                    throw wrap(exception);
                }
            } // for each segy file

            // at this point we have accumulated x,y coordinate range and can solve the transformation.
            linearFit.solve();

            // process each segy file.
            for (Segy segyFile : segyFiles) {
                try {
                    if (!cancelled) {
                        processSegyFile(segyFile, progressMonitor);
                    }
                } // try
                catch (Exception exception2) {
                    throw wrap(exception2);
                }
            } // for each segy file

            // Called even when the import was cancelled so the trace table is closed out before
            // the output directory is deleted below.
            traceTable.finishedAppending(null);

            // check for user-cancelled
            if (cancelled) {
                // Removes the whole project directory, including the trace tables written so far,
                // so a cancelled import leaves nothing behind.
                Tools_FileSystem.deletePathIfExists(outputDirectory);
                errorMessage = STRINGS[18];
                hasError = true;
                return false;
            }
            traceTable = null;

            // tell the user something's happening
            progressMonitor.setMessage_Level1(STRINGS[12]);

            // open the tables in the table directory
            new TraceTable_Huge_Wrapper(tableDirectory);

            // Write output file(s)
            progressMonitor.setMessage_Level1(STRINGS[44]);

            // put files within the outputDirectory
            String directory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[36]);
            directory = Tools_FileSystem.confirmSubDirectoryExists(directory, STRINGS[47]);
            fileTable.saveToPath(outputDirectory);

            // put geometry table within the directory
            String table_name = STRINGS[29];

            DatabaseConnection dbConnection = JdbcAdapterFactory.createAdapterFromSettings(false, directory + "" + table_name);

            long startTime = System.currentTimeMillis();
            // Each table is created and then all of its rows are written, starting at row 0; the
            // elapsed time covers only these three table writes.
            dbConnection.createTable(inlineTable);
            dbConnection.saveRows(inlineTable, 0); // save all rows
            dbConnection.createTable(crosslineTable);
            dbConnection.saveRows(crosslineTable, 0); // save all rows
            dbConnection.createTable(fileTable);
            dbConnection.saveRows(fileTable, 0); // save all rows
            long endTime = System.currentTimeMillis();

            // how long did this take?
            String outputString = STRINGS[98] + Long.toString((endTime - startTime));
            System.out.println(outputString);

            // create indices for the tables
            dbConnection.createIndex(STRINGS[17], STRINGS[72], DataType.Bool);
            String indexString = String.format(STRINGS[68], STRINGS[6]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[37], STRINGS[6], DataType.Bool);
            indexString = String.format(STRINGS[46], STRINGS[6]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[64], STRINGS[94], DataType.Double);
            indexString = String.format(STRINGS[62], STRINGS[57], STRINGS[7]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[64], STRINGS[4], DataType.Double);
            indexString = String.format(STRINGS[49], STRINGS[87], STRINGS[69]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[64], STRINGS[78], DataType.Double);
            indexString = String.format(STRINGS[49], STRINGS[9], STRINGS[52]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[70], STRINGS[57], DataType.Double);
            indexString = String.format(STRINGS[96], STRINGS[57], STRINGS[22]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[70], STRINGS[87], DataType.Double);
            indexString = String.format(STRINGS[74], STRINGS[87], STRINGS[19]);
            dbConnection.executeSql(indexString);
            dbConnection.createIndex(STRINGS[70], STRINGS[9], DataType.Double);
            indexString = String.format(STRINGS[74], STRINGS[9], STRINGS[80]);
            dbConnection.executeSql(indexString);

            // name the Segy_Dictionary file inside the output directory.
            String dictionaryFileName = outputDirectory + "" + STRINGS[50] + Segy_Dictionary.FILE_EXTENSION;
            segyDictionary.setFileName(dictionaryFileName);

            //SAVE THE GRID3D
            String gridSaveName = outputDirectory + "" + STRINGS[3];
            gridConversion.save(gridSaveName);

            //Save the parameters to an output file
            ParameterTree parameters = new ParameterTree();
            // One date text is captured once and written under three keys, so all three carry the
            // same value.
            Date date = new Date();
            String datex = date.toString();
            parameters.string_put(STRINGS[35], variable);
            parameters.string_put(STRINGS[92], gridSizeName);
            parameters.string_put(STRINGS[82], coordinateSystemName);
            parameters.bool_put(STRINGS[85], true);
            parameters.bool_put(STRINGS[51], true);
            parameters.bool_put(STRINGS[0], true);
            // Row counts are taken after both passes, so they hold every inline and crossline the
            // parsers added.
            parameters.int_put(STRINGS[54], inlineTable.row_count());
            parameters.int_put(STRINGS[60], crosslineTable.row_count());
            parameters.long_put(STRINGS[55], appendedTraceCount);
            parameters.string_put(STRINGS[45], STRINGS[99]);
            parameters.string_put(STRINGS[76], dictionaryFileName);
            parameters.string_put(STRINGS[97], datex);
            parameters.string_put(STRINGS[20], datex);
            parameters.string_put(STRINGS[10], datex);
            // These are the extremes gathered by updateInlineRange across all appended ensembles.
            parameters.int_put(STRINGS[34], maxInline);
            parameters.int_put(STRINGS[23], minInline);
            String outPutfile = outputDirectory + "" + STRINGS[25];
            parameters.save(outPutfile);

            outPutfile = outputDirectory + "" + STRINGS[48];
            // Each parser writes its collected conflicts to its own file inside the project
            // directory.
            inlineParser.saveConflicts(outPutfile);

            outPutfile = outputDirectory + "" + STRINGS[8];
            crosslineParser.saveConflicts(outPutfile);
        } // try
        catch (Exception exception3) {
            ExceptionMonitor.add(exception3);
            errorMessage = exception3.getMessage();
            hasError = true;
            return false;
        }
        return true;
    }

    /**
     * Finds the inline header entry once per ensemble and folds every trace's value into minInline
     * and maxInline. An ensemble without the required entry is skipped; a failure on any trace
     * ends the update for that ensemble only, since the outer catch logs it and returns.
     */
    protected void updateInlineRange(Ensemble ensemble) {
        try {
            // skip ensembles without the required entry
            if (!ensemble.dictionary().containsEntry(STRINGS[77], STRINGS[58])) {
                return;
            } // if included

            // Identify the index of the inline entry
            int inlineIndex = ensemble.dictionary().getEntryIndex(STRINGS[81], STRINGS[53]);

            // For each trace
            for (int t = 0; t < ensemble.traceCount(); t++) {
                try {
                    // get the inline
                    int inlineNumber = ensemble.trace(t).header().getInt(inlineIndex);
                    maxInline = Math.max(maxInline, inlineNumber);
                    minInline = Math.min(minInline, inlineNumber);
                } // try
                catch (Exception exception) {
                    throw wrap(exception);
                }
            } // for each trace
        } // try
        catch (Exception exception2) {
            ExceptionMonitor.add(exception2);
        }
    }

    /**
     * Stamps fixed header values on a chunk, including the current fileNumber and the chunk's
     * starting trace index as sequence, passes it to both parsers, fills placeholder entries with
     * -9999, computes inline and crossline through gridConversion and appends it to the trace
     * table. Any exception is logged and swallowed, so a failing chunk is dropped and the caller
     * moves on to the next one.
     */
    protected void appendEnsemble(long sequence, Ensemble ensemble) {
        try {
            try {
                // Runs before the header stamping so the range comes from header values as read
                // from the file.
                updateInlineRange(ensemble);

                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[89], 0, 0, 0);

                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[31], 0, fileNumber, 0);

                Tools_Ensemble.setHeaderLong(ensemble, STRINGS[81], STRINGS[66], 0, sequence, 1L);

                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[6], 0, 0, 0);
                // The parsers see the ensemble after the file number and sequence are set but
                // before computeInlineCrossline runs below.
                inlineParser.handleEnsemble(ensemble);
                crosslineParser.handleEnsemble(ensemble);
                // The first fill of this entry depends on the dictionary lacking a separate entry;
                // the second check below fills it whenever the ensemble's own dictionary still
                // lacks it.
                if (!segyDictionary.hasEntry(STRINGS[81], STRINGS[65])) {
                    Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[13], 0, -9999, 0);
                }
            } // try
            catch (Exception exception) {
                throw wrap(exception);
            }
            try {
                if (!ensemble.dictionary().containsEntry(STRINGS[81], STRINGS[13])) {
                    Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[13], 0, -9999, 0);
                } // if not included
            } // try
            catch (Exception exception2) {
                throw wrap(exception2);
            }
            try {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[90], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[88], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[83], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[5], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[1], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[81], STRINGS[2], 0, -9999, 0);

                // compute xLine and iLine
                Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

                // The table is created lazily on the first append, when we know the headers
                if (traceTable == null) {
                    // The table's layout comes from this first ensemble's dictionary, so later
                    // ensembles are expected to share the same headers.
                    traceTable = new TraceTable_Huge(tableDirectory, STRINGS[81], ensemble, 6);
                } // if ready to write

            } // try
            catch (Exception exception2) {
                throw wrap(exception2);
            }
            long rcount = traceTable.appendEnsemble(ensemble);
            appendedTraceCount += rcount;
        } // try
        catch (Exception exception3) {
            ExceptionMonitor.add(exception3);
        }
    }

    /**
     * Process a given SEGY file.
     */
    protected void processSegyFile(Segy segyFile, IProgressMonitor progressMonitor) {
        // Second pass over one file: records it in the file table, then reads trace headers in
        // chunks of 2000, rewrites coordinates using the solved fit and appends each chunk.
        // Progress counts are updated after every chunk, and exceptions are logged and swallowed
        // so the next file still runs.
        try {
            if (cancelled) {
                return;
            }

            // open the segy input stream
            String internalFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File file = new File(internalFileName);

            // put info about file
            fileNumber = fileNumber + 1;
            int row = fileTable.row_increment();
            fileTable.putInt(row, fileIndexColumn, fileNumber);
            fileTable.putString(row, fileNameColumn, file.getName());
            fileTable.putString(row, fileDirectoryColumn, file.getParent());

            // create the ensemble
            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            // Adds the entry that appendEnsemble later fills with fileNumber for every trace.
            ensemble.dictionary().addEntry(STRINGS[81], STRINGS[31], DataType.Int);

            // extract traces from the segy file.
            long traceIndex0 = 0;
            int bufferCount = 2000;
            int bytesPerTrace = segyFile.bytesPerTrace();
            // One buffer holds a full chunk; for example 2000 traces of 4240 bytes each need
            // 8480000 bytes.
            int bufferSize = bytesPerTrace * bufferCount;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            buffer.order(segyFile.binaryHeader().byteOrder);
            RandomAccessFile fileStream = new RandomAccessFile(segyFile.fileName(), "");
            // stop early on user-cancellation
            while (traceIndex0 < segyFile.traceCount() && !cancelled) {
                // read a chunk of traces
                long traceIndex1 = traceIndex0 + bufferCount - 1;										// zero-based
                traceIndex1 = Math.min(traceIndex1, segyFile.traceCount() - 1);	// watch out for last chunk
                long cx = traceIndex1 - traceIndex0 + 1;
                try {
                    if (cx > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[14]);
                    }
                } // try
                catch (Exception exception) {
                    throw wrap(exception);
                }
                int traceCount = (int) cx;

                // extract the traces in this chunk into the ensemble.
                ensemble.clearTraces(false);
                if (traceCount >= 1) {
                    // 3600 bytes are skipped for the SEG-Y textual and binary file headers, then
                    // whole traces up to the chunk start.
                    long byteIndex = 3600 + traceIndex0 * bytesPerTrace;
                    fileStream.seek(byteIndex);
                    int bufferReadCount = traceCount * segyFile.bytesPerTrace();
                    fileStream.read(buffer.array(), 0, bufferReadCount);
                    for (int t = 0; t < traceCount; t++) {
                        EnsembleTrace trace = ensemble.addTrace();
                        int traceBufferIndex = t * segyFile.bytesPerTrace();
                        try {
                            // Only trace headers are decoded from each trace's slice of the
                            // buffer; sample data is not copied into the ensemble.
                            segyDictionary.fillTraceHeader(buffer, traceBufferIndex, trace.header());
                        } //try
                        catch (Exception exception2) {
                            throw wrap(exception2);
                        }
                    } // for each trace

                    // get header indices for x and y entries in each trace.
                    int xIndex = ensemble.dictionary().getEntryIndex(STRINGS[70], STRINGS[19]);
                    int yIndex = ensemble.dictionary().getEntryIndex(STRINGS[70], STRINGS[80]);
                    int binIndex = ensemble.dictionary().addEntry(STRINGS[70], STRINGS[93], DataType.Int);

                    // project each trace onto the fitted line and snap it to a bin.
                    for (int t = 0; t < ensemble.traceCount(); t++) {
                        EnsembleTrace trace = ensemble.trace(t);
                        double x = trace.header().getDouble(xIndex);
                        double y = trace.header().getDouble(yIndex);
                        linearFit.project(x, y);

                        // assign an incrementing x-value based on bin number
                        int binNumber = (int) (0.5 + linearFit.distance / binSpacing);
                        double xNew = binNumber * binSpacing;
                        // transform to the x/y line
                        double tempx = xNew / Math.sqrt(1.0 + linearFit.slope * linearFit.slope);
                        double tempy = tempx * linearFit.slope + linearFit.intercept;

                        // store the new coordinates.
                        try {
                            trace.header().putInt(binIndex, binNumber);
                            trace.header().putDouble(xIndex, tempx);
                            trace.header().putDouble(yIndex, tempy);
                        } // try
                        catch (Exception exception3) {
                            throw wrap(exception3);
                        }
                    } // for each trace

                    // x and y entries in the inline table's header group
                    xIndex = ensemble.dictionary().getEntryIndex(STRINGS[64], STRINGS[19]);
                    yIndex = ensemble.dictionary().getEntryIndex(STRINGS[64], STRINGS[80]);

                    // The second coordinate group is moved to its projected point on the fitted
                    // line rather than snapped to a bin.
                    for (int t = 0; t < ensemble.traceCount(); t++) {
                        EnsembleTrace trace = ensemble.trace(t);
                        double tempx = trace.header().getDouble(xIndex);
                        double tempy = trace.header().getDouble(yIndex);
                        // store the new coordinates.
                        try {
                            linearFit.project(tempx, tempy);
                            trace.header().putDouble(xIndex, linearFit.projectedX);
                            trace.header().putDouble(yIndex, linearFit.projectedY);
                        } // try
                        catch (Exception exception3) {
                            throw wrap(exception3);
                        }
                    } // for each trace

                    // write out the ensemble.
                    appendEnsemble(traceIndex0, ensemble);
                } // if traceCount
                // Counts traces read, even if appendEnsemble dropped the chunk, so progress keeps
                // moving.
                tracesProcessed += ensemble.traceCount();

                // update the progress monitor
                String progressString = String.format(STRINGS[71], Long.valueOf(tracesProcessed),
                        Integer.valueOf(inlineTable.row_count()), Integer.valueOf(crosslineTable.row_count()));
                progressMonitor.setMessage_Level1(progressString);
                progressString = String.format(STRINGS[24], Integer.valueOf(inlineParser.totalConflicts()),
                        Integer.valueOf(crosslineParser.totalConflicts()));
                progressMonitor.setMessage_Level2(progressString);
                // Safe from zero division because loadSegyFiles requires at least one trace; for
                // example 3000 of 12000 traces gives 25.0.
                double percentDone = 100.0 * tracesProcessed / totalTraceCount;
                progressMonitor.setPercentDone(percentDone);
                // Steps by the full chunk size; after the shortened last chunk this passes
                // traceCount and ends the loop.
                traceIndex0 += bufferCount;
            } // for each chunk of traces
            fileStream.close();

            // force a garbage collection
            System.out.println(String.format(STRINGS[27], Long.valueOf(tracesProcessed),
                    Integer.valueOf(inlineTable.row_count()), Integer.valueOf(crosslineTable.row_count())));
            System.gc();
        } // try
        catch (Exception exception4) {
            ExceptionMonitor.add(exception4);
        }
    }

    /**
     * First pass over one file: reads trace headers chunk by chunk with the same offsets as
     * processSegyFile and passes each trace's coordinate pair to linearFit.accumulate. Nothing is
     * written and no file-table row is added. Exceptions are logged and swallowed, so a failing
     * file adds no points, or only part of its points, to the fit.
     */
    protected void accumulateSegyCoordinates(Segy segyFile, IProgressMonitor progressMonitor) {
        try {
            if (cancelled) {
                return;
            }

            // open the segy input stream
            String internalFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            new File(internalFileName);

            // create the ensemble
            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            // extract traces from the segy file.
            long traceIndex0 = 0;
            int bufferCount = 2000;
            int bytesPerTrace = segyFile.bytesPerTrace();
            int bufferSize = bytesPerTrace * bufferCount;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            buffer.order(segyFile.binaryHeader().byteOrder);
            RandomAccessFile fileStream = new RandomAccessFile(segyFile.fileName(), "");
            // stop early on user-cancellation
            while (traceIndex0 < segyFile.traceCount() && !cancelled) {
                // read a chunk of traces
                long traceIndex1 = traceIndex0 + bufferCount - 1;										// zero-based
                traceIndex1 = Math.min(traceIndex1, segyFile.traceCount() - 1);	// watch out for last chunk
                long cx = traceIndex1 - traceIndex0 + 1;
                try {
                    if (cx > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[32]);
                    }
                } // try
                catch (Exception exception) {
                    throw wrap(exception);
                }
                int traceCount = (int) cx;

                // extract the traces in this chunk into the ensemble.
                ensemble.clearTraces(false);
                if (traceCount >= 1) {
                    long byteIndex = 3600 + traceIndex0 * bytesPerTrace;
                    fileStream.seek(byteIndex);
                    int bufferReadCount = traceCount * segyFile.bytesPerTrace();
                    fileStream.read(buffer.array(), 0, bufferReadCount);
                    for (int t = 0; t < traceCount; t++) {
                        EnsembleTrace trace = ensemble.addTrace();
                        int traceBufferIndex = t * segyFile.bytesPerTrace();
                        try {
                            segyDictionary.fillTraceHeader(buffer, traceBufferIndex, trace.header());
                        } //try
                        catch (Exception exception2) {
                            throw wrap(exception2);
                        }
                    } // for each trace
                } // if traceCount
                // Only the coordinate group that the second pass projects is accumulated here, so
                // the fit and the projection use the same header entries.
                if (ensemble.traceCount() >= 1) {
                    int xIndex = ensemble.dictionary().getEntryIndex(STRINGS[64], STRINGS[19]);
                    int yIndex = ensemble.dictionary().getEntryIndex(STRINGS[64], STRINGS[80]);

                    for (int t = 0; t < ensemble.traceCount(); t++) {
                        EnsembleTrace trace = ensemble.trace(t);
                        double tempx = trace.header().getDouble(xIndex);
                        double tempy = trace.header().getDouble(yIndex);
                        try {
                            linearFit.accumulate(tempx, tempy);
                        } // try
                        catch (Exception exception3) {
                            throw wrap(exception3);
                        }
                    } // for each trace
                }
                traceIndex0 += bufferCount;
            } // for each chunk of traces
            fileStream.close();
        } // try
        catch (Exception exception4) {
            ExceptionMonitor.add(exception4);
        }
    }

    /**
     * Returns its argument unchanged, so each throw wrap(...) passes the original exception on to
     * the enclosing catch that logs it.
     */
    private static Exception wrap(Exception exception) {
        return exception;
    }

}
