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
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.RotatedGrid;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Refraction.RefractionWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class ImportSegyAction extends ActionBase {

    public boolean appendMode = false;

    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected TableParser shotParser;
    protected TableParser receiverParser;
    protected TraceTable_Huge_Wrapper traceTableWrapper;
    protected TraceTable_Huge traceTable;
    protected String projectFile;

    protected ArrayList<String> segyFileNames;
    protected ArrayList<Segy> segys = new ArrayList<Segy>();;


    protected Table_Abstract headerTable;
    protected Table_Abstract sourceFileTable;

    protected int headerFileNameColumn = -1, headerDirectoryColumn = -1;
    protected int headerPathColumn = -1;
    protected int sourceFileNameColumn = -1, sourceDirectoryColumn = -1;

    protected int traceIndex;
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected Grid3D_Conversion gridConversion;

    protected long totalTraces = 0;
    protected long processedTraces = 0;
    protected long appendedTraces = 0;

    protected int maxHeaderValue = Integer.MIN_VALUE;
    protected int minHeaderValue = Integer.MAX_VALUE;

    protected float sampleBuffer[];
    protected float interpolatedBuffer[];
    protected int sampleCount;
    protected float sampleInterval;
    protected int fileSamplesPerTrace;
    protected float fileSampleInterval;
    protected float fileLength;
    protected int maxSamples;
    protected int paddedSamples;
    protected int tracesPerGroup = 10;
    protected int groupCount;
    protected int groupHeaderBytes;
    protected int bytesPerTrace;
    protected long totalTraceOffset;

    protected AmplitudeWorker amplitudeWorker = new AmplitudeWorker();
    protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();

    private static final String[] STRINGS;

    //
    // Decode the packed string table
    //
    static {
        String[] decoded = new String[89];
        int count = decodeStrings(decoded, 0, "", '\t', 85);
        decodeStrings(decoded, count, "", '\u0007', 100);
        STRINGS = decoded;
    }

    private static int decodeStrings(String[] target, int count, String packed, int firstLength, int key) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            target[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            // Each following chunk is prefixed by its length
            length = packed.charAt(position);
            position++;
        }
    }

    private static int mask(int index) {
        switch (index) {
            case 0:
                return 38;
            case 1:
                return 27;
            case 2:
                return 10;
            case 3:
                return 87;
            case 4:
                return 99;
            case 5:
                return 34;
            default:
                return 50;
        }
    }

    public ImportSegyAction() {
        this.showProgress = true;
        this.actionName = STRINGS[9];
        this.runInBackground = false;
        this.requiredMemory = 512;
        this.refreshOnFinish = true;
        this.undoable = false;
    }

    @Override
    public boolean runImport(IProgressMonitor progressMonitor) {

        try {

            //
            // Validate the input parameters
            //
            if (!validateInput())
                return false;

            //
            // Load the SEGY file list
            //
            if (!loadSegyFiles())
                return false;

            try {
                appendMode = RefractionModel2.getInstance().getParameters().bool_get(STRINGS[1], false);
                if (appendMode) {
                    totalTraceOffset = RefractionModel2.getInstance().getDatabase().traceTable().rowCount();
                }
            } catch (Exception ex) {
                throw ex;
            }

            RefractionModel2  model;
            model = RefractionModel2.getInstance();
            projectFile = model.projectFile;

            //
            // Open tables
            //
            if (!openTables())
                return false;

            //
            // Process each file
            //
            for (Segy segy : segys) {

                if (cancelRequested)
                    break;
                importSegy(segy, progressMonitor);

            }

            traceTable.finishedAppending(null);
            //
            // Refresh within the refraction model
            //
            RefractionModel2.getInstance().finish();

            RefractionModel2.getInstance().getDatabase().recreateIndexers();

            //
            // Check for cancel
            //
            if (cancelRequested) {
                errorMessage = STRINGS[4];
                errorOccurred = true;
                return false;
            }

            //
            // Save tables
            //
            headerTable.saveToPath(RefractionModel2.getInstance().projectPath());
            sourceFileTable.saveToPath(RefractionModel2.getInstance().projectPath());

            //
            // Fill in missing table values
            //
            fillMissingValues(shotTable);
            fillMissingValues(receiverTable);

            //
            // Save tables
            //
            saveTables();

            //
            // Save parameters
            //
            saveParameters();

            //
            // Update the refraction model
            //
            RefractionModel2.getInstance().setDirty(false);
            model.refreshState();

            //
            // Update the grid
            //
            if (model.hasRotatedGrid()) {
                model.resetGrid();
                RotatedGrid rotatedGrid = new RotatedGrid();
                rotatedGrid.setAngle(model.gridAngle);
                rotatedGrid.setSpacing(model.gridSpacing);
                rotatedGrid.setOrigin(model.gridOriginX, model.gridOriginY);
                model.setRotatedGrid(rotatedGrid);
            }

            //
            // Refresh interface
            //
            new RefractionWindow(
                false,
                true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }

        return true;
    }

    protected boolean openTables() {

        try {

            String projectPath = RefractionModel2.getInstance().projectPath() + "";

            //
            // Open header table
            //
            try {

                headerTable = Table_Memory.readTable(projectPath, STRINGS[53]);
                if (headerTable == null)
                    throw new Exception(STRINGS[2]);

            } catch (Exception ex) {
                throw ex;
            }

            //
            // Initialize the trace index
            //
            traceIndex = (int) (1000 - 1) + headerTable.row_count();

            //
            // Get column numbers in header table
            //
            headerFileNameColumn = headerTable.column_indexOfColumn(STRINGS[75]);
            headerDirectoryColumn = headerTable.column_indexOfColumn(STRINGS[55]);
            headerPathColumn = headerTable.column_indexOfColumn(STRINGS[14]);

            //
            // Check for valid columns
            //
            if (headerFileNameColumn < 0
                    || headerDirectoryColumn < 0
                    || headerPathColumn < 0)
                throw new Exception(STRINGS[86]);

            //
            // Check for source file table
            //
            String sourceFilePath = STRINGS[3];
            String sourceFileName = RefractionModel2.getInstance().projectPath() + "" + sourceFilePath;
            try {

                if (!Tools_FileSystem.exists_file(sourceFileName))
                    throw new Exception(STRINGS[37]);

            } catch (Exception ex) {
                throw ex;
            }

            sourceFileTable = Table_Memory.readTable(projectPath, STRINGS[20]);

            //
            // Get column numbers in source file table
            //
            sourceFileNameColumn = sourceFileTable.column_indexOfColumn(STRINGS[44]);
            sourceDirectoryColumn = sourceFileTable.column_indexOfColumn(STRINGS[74]);

            //
            // Open other tables
            //
            shotTable = RefractionModel2.getInstance().shotTable();
            receiverTable = RefractionModel2.getInstance().receiverTable();

            //
            // Create the parsers
            //
            shotParser = new TableParser(shotTable, false);
            receiverParser = new TableParser(receiverTable, false);

            //
            // Read the stored header range
            //
            String parametersPath = RefractionModel2.getInstance().projectPath() + STRINGS[66];
            ParameterTree parameters = new ParameterTree();
            parameters.read(parametersPath);
            maxHeaderValue = parameters.int_get(
                STRINGS[17],
                maxHeaderValue);

            minHeaderValue = parameters.int_get(
                STRINGS[33],
                minHeaderValue);

            //
            // Grab the grid conversion
            //
            gridConversion = RefractionModel2.getInstance().getGridConversion();

            //
            // Open the trace table
            //
            String tracePath = RefractionModel2.getInstance().projectPath() + STRINGS[70];
            String traceFile = STRINGS[62];
            traceTable = new TraceTable_Huge(tracePath, traceFile);

            //
            // Create writer
            //
            traceTable.createAppender();
            traceTable.seekToEnd();

        } catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }

        return true;
    }

    protected boolean loadSegyFiles() {

        try {

            //
            // Check for file lists
            //
            if (!actionParameters.stringList_exists(STRINGS[53])) {
                errorMessage = STRINGS[54];
                errorOccurred = true;
                return false;
            }

            //
            // Get list of file names
            //
            segyFileNames = actionParameters.stringList_get(STRINGS[53]);
            segys.clear();
            if (segyFileNames.size() < 1) {
                errorMessage = STRINGS[31];
                errorOccurred = true;
                return false;
            }

            //
            // Go through list
            //
            for (String fileName : segyFileNames) {

                //
                // Grab actual file name
                //
                boolean isPresent = false;
                String baseName = fileName.substring(
                    fileName.lastIndexOf("") + 1,
                    fileName.length());

                //
                // Handle an empty base name
                //
                if (baseName.length() < 1) {
                    String trimmed = fileName.substring(0, fileName.length() - 1);
                    baseName = trimmed.substring(fileName.lastIndexOf(""), trimmed.length());
                }

                //
                // Make sure this file isn't in use already
                //
                // Read in the source file table
                //
                String projectDir = RefractionModel2.getInstance().projectPath() + "";
                String tableName = STRINGS[20];
                Table_Abstract table = Table_Memory.readTable(projectDir, tableName);
                int column = table.column_indexOfColumn(STRINGS[44]);

                //
                // Search the table
                //
                for (int row = 0; row < table.row_count(); row++) {

                    String recordedFileName = table.getString(row, column);
                    if (recordedFileName.equalsIgnoreCase(baseName))
                        isPresent = true;

                }

                //
                // Put this file in our list
                //
                Segy segy = new Segy();
                segy.setFileName(fileName);
                if (segy.isFileOK() && !isPresent) {
                    segy.setSegyDictionary(segyDictionary);
                    segys.add(segy);

                    totalTraces += segy.traceCount();
                }
            }

            //
            // Check for valid segy file
            //
            if (segys.size() < 1) {
                errorMessage = STRINGS[46];
                errorOccurred = true;
                return false;
            }

            //
            // Check trace count
            //
            if (totalTraces < 1) {
                errorMessage = STRINGS[49];
                errorOccurred = true;
                return false;
            }

        } catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }

        return true;
    }

    protected boolean validateInput() {

        try {

            //
            // Check for file specification
            //
            if (!actionParameters.string_exists(STRINGS[69])) {
                errorMessage = STRINGS[80];
                errorOccurred = true;
                return false;
            }

            //
            // Load parameters
            //
            String fileName = this.actionParameters.string_get(STRINGS[22]);

            //
            // Open Segy file
            //
            segyDictionary.setOpenFileName(fileName);
            if (!segyDictionary.isFileNameValid()) {
                errorMessage = STRINGS[10];
                errorOccurred = true;
                return false;
            }

            //
            // Make sure it is pre-stack data
            //
            if (!segyDictionary.isValidPreStack()) {
                errorMessage = STRINGS[50];
                errorOccurred = true;
                return false;
            }
        } catch (Exception e) {

            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            errorOccurred = true;
            return false;
        }

        return true;
    }

    protected void importSegy(Segy segy, IProgressMonitor progressMonitor) {
        try {

            //
            // Bail if cancel requested
            //
            if (cancelRequested)
                return;

            //
            // Grab the file name
            //
            String fileName = segy.fileName();
            fileName = Tools_FileSystem.convertToUnixFileName(fileName);
            File file = new File(fileName);

            //
            // Increment the trace index
            //
            traceIndex++;

            //
            // Write file name to table
            //
            if (!appendMode) {

                int row = headerTable.row_increment();
                headerTable.putInt(
                    row,
                    headerFileNameColumn,
                    traceIndex);

                headerTable.putString(
                    row,
                    headerDirectoryColumn,
                    file.getName());

                headerTable.putString(
                    row,
                    headerPathColumn,
                    file.getParent());
            }

            //
            // Add record to source file table
            //
            int row = sourceFileTable.row_increment();
            sourceFileTable.putString(
                row,
                sourceFileNameColumn,
                file.getName());


            sourceFileTable.putString(
                row,
                sourceDirectoryColumn,
                file.getParent());

            //
            // Set dictionary
            //
            segy.setSegyDictionary(segyDictionary);

            //
            // Create ensemble to hold data
            //
            Ensemble ensemble = new Ensemble();
            long totalTraceCount = 0;
            int traceStart = 0, batchSize = 2000;
            long traceIndexes[] = new long[batchSize];
            while (traceStart < segy.traceCount()) {

                if (cancelRequested)
                    break;

                //
                // How many traces will actually be loaded?
                //
                int loadCount = 0;
                for (int i = 0; i < traceIndexes.length; i++) {

                    //
                    // Store the trace index
                    //
                    traceIndexes[i] = i + traceStart;

                    //
                    // Only count those within the file bounds
                    //
                    if (traceIndexes[i] < segy.traceCount())
                        loadCount++;

                }

                //
                // Remove old ensemble
                //
                ensemble.clearTraces(false);

                //
                // Load the traces from the Segy
                //
                segy.populateEnsemble(
                    ensemble,
                    traceIndexes,
                    traceIndexes.length,
                    true,
                    appendMode);

                //
                // Run the amplitude worker on the ensemble
                //
                amplitudeWorker.performWork(ensemble);
                ensemble = amplitudeWorker.output(0);
                int traceCount = ensemble.traceCount();

                //
                // Add to the database
                //
                if (traceCount > 1)
                    prepareEnsemble(traceStart, ensemble);

                //
                // Update status
                //
                processedTraces += ensemble.traceCount();
                totalTraceCount += ensemble.traceCount();
                String message;
                message = String.format(
                            STRINGS[41],
                            processedTraces,
                            shotTable.row_count(),
                            receiverTable.row_count());

                progressMonitor.setMessage_Level1(message);
                message = String.format(
                    STRINGS[58],
                    shotParser.totalConflicts(),
                    receiverParser.totalConflicts());

                progressMonitor.setMessage_Level2(message);
                progressMonitor.setPercentDone((100.0 * processedTraces) / totalTraces);

                //
                // Advance to next ensemble
                //
                traceStart += batchSize;

            }

            //
            // Advance the global trace offset
            //
            if (appendMode)
                totalTraceOffset += totalTraceCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void prepareEnsemble(long offset, Ensemble ensemble) {
        try {

            //
            // Update the header range value
            //
            updateHeaderRange(ensemble);

            //
            // Reset a base header value
            //
            Tools_Ensemble.setHeaderValue(
                ensemble,
                STRINGS[15],
                STRINGS[81],
                0,
                0,
                0);

            //
            // Set the file header value
            //
            if (appendMode) {
                Tools_Ensemble.setHeaderValue(ensemble,
                                              STRINGS[15],
                                              STRINGS[8],
                                              0,
                                              1000,
                                              0);
            } else {
                Tools_Ensemble.setHeaderValue(ensemble,
                                              STRINGS[15],
                                              STRINGS[8],
                                              0,
                                              traceIndex,
                                              0);
            }

            //
            // Set trace offsets
            //
            if (appendMode) {
                long offsetSum = totalTraceOffset + offset;
                Tools_Ensemble.setHeaderLong(ensemble,
                                             STRINGS[15],
                                             STRINGS[65],
                                             0,
                                             offsetSum,
                                             1);
            } else {
                Tools_Ensemble.setHeaderLong(ensemble,
                                             STRINGS[15],
                                             STRINGS[43],
                                             0,
                                             offset,
                                             1);
            }

            //
            // Reset another base header value
            //
            Tools_Ensemble.setHeaderValue(
                ensemble,
                STRINGS[15],
                STRINGS[76],
                0,
                0,
                0);

            //
            // Parse source and receiver ids
            //
            shotParser.handleEnsemble(ensemble);
            receiverParser.handleEnsemble(ensemble);

            //
            // Default the value when the SEGY dictionary lacks the entry
            //
            if (!segyDictionary.hasEntry(
                STRINGS[15],
                STRINGS[85])) {

                Tools_Ensemble.setHeaderFloat(
                    ensemble,
                    STRINGS[15],
                    STRINGS[5],
                    -9999.0f);

            }

            //
            // Default the value when the ensemble lacks the entry
            //
            if (!ensemble.dictionary().containsEntry(
                STRINGS[15],
                STRINGS[5])) {

                Tools_Ensemble.setHeaderFloat(
                    ensemble,
                    STRINGS[15],
                    STRINGS[5],
                    -9999.0f);

            }

            //
            // Default header values
            //
            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[6],
                -9999.0f);

            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[63],
                -9999.0f);

            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[32],
                -9999.0f);

            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[47],
                -9999.0f);

            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[0],
                -9999.0f);

            Tools_Ensemble.setHeaderFloat(
                ensemble,
                STRINGS[15],
                STRINGS[19],
                -9999.0f);

            //
            // Compute inline/crossline values
            //
            Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

            //
            // Append traces to database
            //
            int appendedTraces = this.traceTable.appendEnsemble(ensemble);
            if (appendMode) {
                initializeSampling(ensemble);
                writeEnsembleBytes(ensemble);
            }
            this.appendedTraces += appendedTraces;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void updateHeaderRange(Ensemble ensemble) {
        try {

            //
            // Make sure header entry exists
            //
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            if (!dictionary.containsEntry(
                STRINGS[15],
                STRINGS[87])
                    ) {
                return;
            }

            //
            // Get the index of the value
            //
            int index = ensemble.dictionary().getEntryIndex(
                STRINGS[15],
                STRINGS[67]);

            //
            // Go through traces
            //
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                //
                // Grab header value
                //
                EnsembleTrace trace = ensemble.trace(traceIndex);
                int headerValue = trace.header().getInt(index);

                //
                // Modify range
                //
                maxHeaderValue = Math.max(maxHeaderValue, headerValue);
                minHeaderValue = Math.min(minHeaderValue, headerValue);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void saveParameters() {

        try {

            //
            // Load parameters
            //
            ParameterTree parameters = RefractionModel2.getInstance().getParameters();

            //
            // Get time data was imported
            //
            Date date = new Date();
            String dateText = date.toString();

            //
            // Get old trace count
            //
            long previousTotal = parameters.long_get(STRINGS[64]);

            //
            // Compute total
            //
            long total = previousTotal + appendedTraces;

            //
            // Update parameters
            //
            parameters.string_put(STRINGS[45], dateText);
            parameters.int_put(STRINGS[27], shotTable.row_count());
            parameters.int_put(STRINGS[38], receiverTable.row_count());
            parameters.long_put(STRINGS[51], total);
            parameters.int_put(STRINGS[25], (int) maxHeaderValue);
            parameters.int_put(STRINGS[40], (int) minHeaderValue);

            //
            // Save the file
            //
            String path = RefractionModel2.getInstance().projectPath() + STRINGS[13];
            parameters.save(path);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void saveTables() {
        try {

            //
            // Grab a database connection
            //
            DatabaseConnection database = RefractionModel2.getInstance().getDatabaseConnection();

            //
            // Record time
            //
            long startTime = System.currentTimeMillis();

            //
            // Write tables
            //
            database.setTableName(STRINGS[61]);
            database.prepareTable(shotTable);
            database.writeTable(shotTable, 0);

            database.setTableName(STRINGS[48]);
            database.prepareTable(receiverTable);
            database.writeTable(receiverTable, 0);

            database.setTableName(STRINGS[16]);
            database.prepareTable(headerTable);
            database.writeTable(headerTable, 0);

            database.setTableName(STRINGS[78]);
            database.prepareTable(sourceFileTable);
            database.writeTable(sourceFileTable, 0);

            //
            // Print time
            //
            long endTime = System.currentTimeMillis();
            System.out.println(STRINGS[28] + Long.toString(endTime - startTime));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void fillMissingValues(Table_Abstract table) {

        try {

            //
            // Grab columns that should be filled in
            //
            int x = table.column_indexOfColumn(STRINGS[7]);
            int y = table.column_indexOfColumn(STRINGS[84]);
            int alternateX = table.column_indexOfColumn(STRINGS[12]);
            int alternateY = table.column_indexOfColumn(STRINGS[30]);
            table.column_indexOfColumn(STRINGS[52]);
            int id = -1;
            int easting = -1;
            int statics = -1;
            int line = -1;
            int weathering = -1;
            int azimuth = -1;
            int rawElevation = -1;
            int interfaceElevation = -1;
            int shotHoleDepth = -1;
            int index = -1;

            if (table.column_exists(STRINGS[18])) {
                id = table.column_indexOfColumn(STRINGS[11]);
            }

            if (table.column_exists(STRINGS[29])) {
                easting = table.column_indexOfColumn(STRINGS[56]);
            }

            if (table.column_exists(STRINGS[35])) {
                statics = table.column_indexOfColumn(STRINGS[73]);
            }

            if (table.column_exists(STRINGS[21])) {
                line = table.column_indexOfColumn(STRINGS[79]);
            }

            if (table.column_exists(STRINGS[72])) {
                weathering = table.column_indexOfColumn(STRINGS[24]);
            }

            if (table.column_exists(STRINGS[34])) {
                azimuth = table.column_indexOfColumn(STRINGS[68]);
            }

            if (table.column_exists(STRINGS[57])) {
                rawElevation = table.column_indexOfColumn(STRINGS[77]);
            }

            if (table.column_exists(STRINGS[82])) {
                shotHoleDepth = table.column_indexOfColumn(STRINGS[60]);
            }

            if (table.column_exists(STRINGS[42])) {
                interfaceElevation = table.column_indexOfColumn(STRINGS[88]);
            }

            if (table.column_exists(STRINGS[36])) {
                index = table.column_indexOfColumn(STRINGS[71]);
            }

            //
            // Scan through the rows
            //
            for (int row = 0; row < table.row_count(); row++) {

                //
                // Check for missing X and Y
                //
                double value = table.getDouble(row, x);
                double yValue = table.getDouble(row, y);
                if (value < -900000) {

                    //
                    // Use the alternate X
                    //
                    value = table.getDouble(row, alternateX);
                    table.putDouble(row, x, value);
                }

                if (yValue < -900000) {

                    //
                    // Use the alternate Y
                    //
                    value = table.getDouble(row, alternateY);
                    table.putDouble(row, y, value);
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[11])) {

                    value = table.getDouble(row, id);
                    if (value < -900000) {

                        //
                        // Use one
                        //
                        table.putDouble(row, id, 1.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[56])) {

                    value = table.getDouble(row, easting);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, easting, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[73])) {

                    //
                    // Use zero for missing int values
                    //
                    int intvalue = table.getInt(row, statics);
                    if (intvalue < -900000) {

                        //
                        // Use zero
                        //
                        table.putInt(row, statics, 0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[79])) {

                    //
                    // Use zero for missing int values
                    //
                    int intvalue = table.getInt(row, line);
                    if (intvalue < -900000) {

                        //
                        // Use zero
                        //
                        table.putInt(row, line, 0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[24])) {

                    value = table.getDouble(row, weathering);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, weathering, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[68])) {

                    value = table.getDouble(row, azimuth);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, azimuth, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[77])) {

                    value = table.getDouble(row, rawElevation);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, rawElevation, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[60])) {

                    value = table.getDouble(row, shotHoleDepth);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, shotHoleDepth, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[88])) {

                    value = table.getDouble(row, interfaceElevation);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, interfaceElevation, 0.0);
                    }
                }

                //
                // Check for missing value
                //
                if (table.column_exists(STRINGS[71])) {

                    value = table.getDouble(row, index);
                    if (value < -900000) {

                        //
                        // Use zero
                        //
                        table.putDouble(row, index, 0.0);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void writeEnsembleBytes(Ensemble ensemble) {
        try {

            if (ensemble.traceCount() < 1)
                return;

            int logicalBlocks = ensemble.traceCount() * bytesPerTrace;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(1, logicalBlocks);
            byte preloadBytes[] = buffer.array();

            //
            // Store values for every ensemble trace
            //
            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                FloatArrayWrapper data = trace.data();

                //
                // Make sure buffer is big enough
                //
                if (sampleBuffer.length < data.length())
                    sampleBuffer = new float[data.length()];

                //
                // Copy to float array
                //
                data.copyToArray(sampleBuffer);

                //
                // Interpolate the samples
                //
                interpolator.prepareInput(sampleBuffer, 0.0f, sampleInterval);
                interpolator.interpolate(interpolatedBuffer, 0.0f, fileSampleInterval);

                //
                // Start writing at correct location
                //
                int logicalBlock = traceIndex * bytesPerTrace;
                buffer.putFloat(logicalBlock, 0.0f);
                logicalBlock += 4;

                //
                // Go through trace groups
                //
                for (int traceGroup = 0; traceGroup < groupCount; traceGroup++) {

                    //
                    // Compute scale factor
                    //
                    float max = 1e-20f;
                    for (int sampleIndex = 0; sampleIndex < tracesPerGroup; sampleIndex++) {
                        float value = interpolatedBuffer[
                                + sampleIndex
                                + traceGroup * tracesPerGroup];

                        max = Math.max(max, Math.abs(value));
                    }

                    float scaleFactor = 125.0f / max;
                    buffer.putFloat(logicalBlock, scaleFactor);
                    logicalBlock += 4;

                    //
                    // Go through each sample
                    //
                    for (int sampleIndex = 0; sampleIndex < tracesPerGroup; sampleIndex++) {

                        //
                        // Grab the sample
                        //
                        float value = interpolatedBuffer[
                                + sampleIndex
                                + traceGroup * tracesPerGroup];

                        //
                        // Scale
                        //
                        byte scaled = (byte) (scaleFactor * value);

                        //
                        // Write to buffer
                        //
                        preloadBytes[logicalBlock] = scaled;
                        logicalBlock++;
                    }
                }
            }

            //
            // Open file
            //
            String dir = RefractionModel2.getInstance().projectPath();
            String projectName = RefractionModel2.getInstance().projectName();
            String extension = STRINGS[39];
            String path = dir + STRINGS[83] + projectName + extension;

            //
            // Write to file
            //
            RandomAccessFile raf = new RandomAccessFile(path, STRINGS[23]);
            long length = raf.length();
            raf.seek(length);
            raf.write(buffer.array(), 0, logicalBlocks);
            raf.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void initializeSampling(Ensemble ensemble) {
        try {

            //
            // Grab the first ensemble trace parameters
            //
            int finalSamplesPerTrace = ensemble.trace(0).data().length();
            float finalSampleInterval = ensemble.trace(0).data().getSampleInterval();

            try {

                //
                // Store the ensemble sampling
                //
                sampleCount = finalSamplesPerTrace;
                sampleInterval = finalSampleInterval;
                sampleBuffer = new float[maxSamples];
                if (sampleInterval < 0.1f)
                    sampleInterval = 0.1f;

            } catch (Exception ex) {

                throw ex;
            }

            //
            // Determine resampling values
            //
            CompressedSeismicFile file = new CompressedSeismicFile();
            String dir = RefractionModel2.getInstance().projectPath();
            String name = RefractionModel2.getInstance().projectName();
            String fileName = dir + STRINGS[59] + name + STRINGS[26];

            try {
                file.setFileName(fileName);
                fileSamplesPerTrace = file.samplesPerTrace();
                fileSampleInterval = file.sampleInterval();
                fileLength = (float) fileSamplesPerTrace * fileSampleInterval;
                if (fileLength < 0.0f)
                    fileLength = 0.0f;

            } catch (Exception ex) {

                throw ex;
            }

            //
            // Initialize buffers
            //
            paddedSamples = (int) (0.5 + fileLength / fileSampleInterval);
            groupCount = paddedSamples / tracesPerGroup;
            groupCount = Math.max(groupCount, 1);
            paddedSamples = groupCount * tracesPerGroup;
            interpolatedBuffer = new float[paddedSamples];
            groupHeaderBytes = 4 + tracesPerGroup; // gain + data
            bytesPerTrace = 4 + groupHeaderBytes * groupCount; // leading zero + groups
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }
}
