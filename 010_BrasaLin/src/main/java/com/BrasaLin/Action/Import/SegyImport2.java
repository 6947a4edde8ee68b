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
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Math.CoordinateTransform;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport2 extends ActionBase {
    protected String rootDirectory = "";
    protected String databaseName = "";
    protected String outputDirectory = "";

    protected String traceTablePath = "";

    protected ArrayList<String> segyFileNames = null;
    protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();

    protected String gridType = "";
    protected String comment = "";

    protected long totalTraceCount = 0;
    protected long importedTraceCount = 0;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    public Segy_Dictionary presetSegyDictionary = null;

    protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();

    protected Table_Abstract binTable = new Table_Memory();
    protected TableParser binParser;

    protected Table_Abstract ensembleTable = new Table_Memory();
    protected TableParser ensembleParser;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileIndexColumn;
    protected int fileNameColumn;
    protected int fileDirColumn;

    protected TraceTable_Huge traceTable;

    protected long appendedTraceCount = 0;

    protected int maxInline = Integer.MIN_VALUE;
    protected int minInline = Integer.MAX_VALUE;

    protected int fileIndex = 999;
    protected long counter = 999;

    double binSpacing = 20.0;

    protected ProjectCreator projectCreator = null;
    protected CoordinateTransform coordinateTransform = new CoordinateTransform();

    private static final String[] STRINGS;

    // decodes the packed string table
    static {
        String[] table = new String[100];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u001c';
        int position = -1;
        outer: while (true) {
            int key = 42;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                table[count++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                STRINGS = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0007';
                                position = -1;
                                break;
                        }
                        key = 80;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 82;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 38;
                            break;
                        case 3:
                            mask = 52;
                            break;
                        case 4:
                            mask = 107;
                            break;
                        case 5:
                            mask = 28;
                            break;
                        default:
                            mask = 26;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    // constructor

    public SegyImport2() {
        super();
        this.description = STRINGS[8];
        this.actionFlags = 1024;
    }

    @Override
    protected void resetState() {

    }

    protected boolean initializeTables() {
        try {
            // initialize the file table, file output name, bin output name
            this.fileTable.setName(STRINGS[45]);
            this.fileIndexColumn = this.fileTable.column_append(STRINGS[59], DataType.Int);
            this.fileNameColumn = this.fileTable.column_append(STRINGS[86], DataType.Text);
            this.fileDirColumn = this.fileTable.column_append(STRINGS[49], DataType.Text);
            this.traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[79]);

            // initialize the ensemble table back end
            this.ensembleTable.setName(STRINGS[29]);
            this.ensembleParser = new TableParser(this.ensembleTable);

            // initialize the bin table back end
            this.binTable.setName(STRINGS[27]);
            this.binParser = new TableParser(this.binTable);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    protected boolean prepareConnections() {
        return true;
    }

    protected boolean readGridType() {
        try {

            if (this.parameters.string_exists(STRINGS[84])) {
                try {
                    this.gridType = this.parameters.string_get(STRINGS[11]);

                    if (!gridType.equalsIgnoreCase(STRINGS[51])) {
                        this.gridType = STRINGS[94];
                    }
                } catch (Exception e1) {
                    throw e1;
                }
            } else {
                this.errorMessage = STRINGS[68];
                this.hasError = true;
                return false;
            }

            double binSize = Pecos.gridSize(this.gridType);
            this.gridConversion.setBinSize(binSize, binSize);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    protected boolean readSegyFiles() {
        try {
            // verify that the segy file(s) exist, and are valid

            if (this.parameters.stringList_exists(STRINGS[82])) {
                this.segyFileNames = this.parameters.stringList_get(STRINGS[45]);
            } else {
                this.errorMessage = STRINGS[36];
                this.hasError = true;
                return false;
            }

            for (String segyFileName : this.segyFileNames) {
                Segy segyFile = new Segy();

                try {
                    segyFile.setFileName(segyFileName);

                    boolean isFileOK = segyFile.isFileOK();
                    if (isFileOK) {
                        segyFile.setSegyDictionary(this.segyDictionary);
                        this.segyFiles.add(segyFile);
                        this.totalTraceCount += segyFile.traceCount();
                    }
                } catch (Exception e) {

                    throw e;
                }
            }

            if (this.totalTraceCount < 1) {
                this.errorMessage = STRINGS[9];
                this.hasError = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    protected boolean readRootDirectory() {
        try {
            // ensure root directory exists
            if (this.parameters.string_exists(STRINGS[89])) {
                this.rootDirectory = this.parameters.string_get(STRINGS[75]);
            } else {
                this.errorMessage = STRINGS[1];
                this.hasError = true;
                return false;
            }

            if (!Tools_FileSystem.exists_path(this.rootDirectory)) {
                this.errorMessage = STRINGS[55];
                this.hasError = true;
                return false;
            }

            this.outputDirectory = this.rootDirectory + "" + this.databaseName;

            if (!Tools_FileSystem.exists_path(this.outputDirectory)) {
                return true;
            } else {
                this.errorMessage = STRINGS[50];
                this.hasError = true;
                return false;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    protected boolean readSegyDictionary() {

        // get the path to the segy dictionary file
        try {

            if (this.presetSegyDictionary != null) {
                this.segyDictionary = this.presetSegyDictionary;
                return true;
            }

            if (this.parameters.string_exists(STRINGS[38])) {
                String segyDictPath = this.parameters.string_get(STRINGS[61]);
                this.segyDictionary.setOpenFileName(segyDictPath);

                if (!this.segyDictionary.isFileNameValid()) {
                    this.errorMessage = STRINGS[2];
                    this.hasError = true;
                    return false;
                }

                return true;
            } else {
                this.errorMessage = STRINGS[78];
                this.hasError = true;
                return false;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    protected boolean readDatabaseName() {
        // ensure there is an output name
        try {
            if (this.parameters.string_exists(STRINGS[21])) {
                this.databaseName = this.parameters.string_get(STRINGS[35]);

                if (this.databaseName.length() > 1) {
                    return true;
                } else {
                    this.errorMessage = STRINGS[66];
                    this.hasError = true;
                    return false;
                }
            } else {
                this.errorMessage = STRINGS[83];
                this.hasError = true;
                return false;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        try {
            // set the database driver

            String driver = STRINGS[25];
            SharedApplicationData.singleton().setDatabaseDriver(driver);

            // grid size
            if (!this.readGridType()) {
                return false;
            }

            // get any required connections
            if (!this.prepareConnections()) {
                return false;
            }

            // get the path to the segy dictionary file
            if (!this.readSegyDictionary()) {
                return false;
            }

            // verify that the segy file(s) exist, and are valid, and get trace count
            if (!this.readSegyFiles()) {
                return false;
            }

            // get the output database name
            if (!this.readDatabaseName()) {
                return false;
            }

            // ensure the output directory is valid
            if (!this.readRootDirectory()) {
                return false;
            }

            // create the output directory
            this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.rootDirectory, this.databaseName);

            if (!this.initializeTables()) {
                return false;
            }

            // scan coordinates

            for (Segy segyFile : this.segyFiles) {
                try {
                    if (!this.cancelled) {
                        this.scanCoordinates(segyFile, monitor);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            this.coordinateTransform.fit();

            for (Segy segyFile : this.segyFiles) {
                try {
                    if (!this.cancelled) {
                        this.importSegy(segyFile, monitor);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            this.traceTable.finishedAppending(null);

            if (this.cancelled) {
                Tools_FileSystem.deletePathIfExists(this.outputDirectory);
                this.errorMessage = STRINGS[26];
                this.hasError = true;
                return false;
            }

            // close the trace table
            this.traceTable = null;

            monitor.setMessage_Level1(STRINGS[0]);
            new TraceTable_Huge_Wrapper(this.traceTablePath);

            monitor.setMessage_Level1(STRINGS[93]);

            String sqlFolderPath  = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, STRINGS[34]);
            String projectPath = Tools_FileSystem.confirmSubDirectoryExists(sqlFolderPath, STRINGS[14]);

            this.fileTable.saveToPath(outputDirectory);

            String jdbcPath = projectPath + STRINGS[76];
            JdbcSession session = JdbcSupport.createDefault(false, jdbcPath);

            long startTime = System.currentTimeMillis();

            session.createTable(this.binTable);
            session.insertRows(this.binTable, 0);

            session.createTable(this.ensembleTable);
            session.insertRows(this.ensembleTable, 0);

            session.createTable(fileTable);
            session.insertRows(fileTable, 0);

            long endTime = System.currentTimeMillis();
            System.out.println(STRINGS[13] + Long.toString(endTime - startTime));

            // adjust columns and run the follow-up statements

            session.alterColumn(STRINGS[27], STRINGS[95], DataType.Bool);
            session.execute(String.format(STRINGS[87], STRINGS[95]));

            session.alterColumn(STRINGS[29], STRINGS[95], DataType.Bool);
            session.execute(String.format(STRINGS[63], STRINGS[95]));

            session.alterColumn(STRINGS[27], STRINGS[42], DataType.Double);
            session.execute(String.format(STRINGS[96], STRINGS[92], STRINGS[19]));

            session.alterColumn(STRINGS[27], STRINGS[22], DataType.Double);
            session.execute(String.format(STRINGS[23], STRINGS[71], STRINGS[64]));

            session.alterColumn(STRINGS[27], STRINGS[90], DataType.Double);
            session.execute(String.format(STRINGS[23], STRINGS[60], STRINGS[17]));

            session.alterColumn(STRINGS[29], STRINGS[92], DataType.Double);
            session.execute(String.format(STRINGS[65], STRINGS[92], STRINGS[97]));

            session.alterColumn(STRINGS[29], STRINGS[71], DataType.Double);
            session.execute(String.format(STRINGS[3], STRINGS[71], STRINGS[64]));

            session.alterColumn(STRINGS[29], STRINGS[60], DataType.Double);
            session.execute(String.format(STRINGS[3], STRINGS[60], STRINGS[17]));

            // build the project tree
            String dictionaryPath = this.outputDirectory + STRINGS[69] + Segy_Dictionary.DICTIONARY_FILE_NAME;
            this.segyDictionary.setFileName(dictionaryPath);

            String gridPath = this.outputDirectory + STRINGS[43];
            this.gridConversion.save(gridPath);

            ParameterTree projectTree = new ParameterTree();

            Date now = new Date();
            String dateText = now.toString();

            projectTree.string_put(STRINGS[33], driver);
            projectTree.string_put(STRINGS[11], this.gridType);
            projectTree.string_put(STRINGS[4], this.comment);

            projectTree.bool_put(STRINGS[40], true);
            projectTree.bool_put(STRINGS[73], true);
            projectTree.bool_put(STRINGS[46], true);

            projectTree.int_put(STRINGS[72], this.binTable.row_count());
            projectTree.int_put(STRINGS[99], this.ensembleTable.row_count());
            projectTree.long_put(STRINGS[56], this.appendedTraceCount);
            projectTree.string_put(STRINGS[15], STRINGS[67]);
            projectTree.string_put(STRINGS[61], dictionaryPath);

            projectTree.string_put(STRINGS[44], dateText);
            projectTree.string_put(STRINGS[70], dateText);
            projectTree.string_put(STRINGS[32], dateText);

            projectTree.int_put(STRINGS[91], this.maxInline);
            projectTree.int_put(STRINGS[41], this.minInline);

            String projectTreePath = this.outputDirectory + STRINGS[74];
            projectTree.save(projectTreePath);

            String binConflictsPath = this.outputDirectory + STRINGS[5];
            this.binParser.saveConflicts(binConflictsPath);

            String ensembleConflictsPath = this.outputDirectory + STRINGS[81];
            this.ensembleParser.saveConflicts(ensembleConflictsPath);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.errorMessage = e.getMessage();
            this.hasError = true;
            return false;
        }

        return true;
    }

    protected void updateInlineRange(Ensemble ensemble) {

        try {
            if (!ensemble.dictionary().containsEntry(STRINGS[88], STRINGS[98])) {
                return;
            }

            int inlineIndex = ensemble.dictionary().getEntryIndex(STRINGS[88], STRINGS[39]);

            for (int i = 0; i < ensemble.traceCount(); i++) {
                int inline = ensemble.trace(i).header().getInt(inlineIndex);

                try {
                    this.maxInline = Math.max(this.maxInline, inline);
                    this.minInline = Math.min(this.minInline, inline);
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void writeEnsemble(long traceOffset, Ensemble ensemble) {

        try {
            this.updateInlineRange(ensemble);

            // add our extra file header values
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[10], STRINGS[7], 0, 0, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[54], 0, this.fileIndex, 0);
            Tools_Ensemble.setHeaderLong(ensemble, STRINGS[88], STRINGS[48], 0, traceOffset, 1L);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[31], 0, 0, 0);

            // update the bin table
            this.binParser.handleEnsemble(ensemble);

            // update the ensemble table
            this.ensembleParser.handleEnsemble(ensemble);

            // ensure the header entry is there for the trace table
            if (!this.segyDictionary.hasEntry(STRINGS[88], STRINGS[52])) {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[57], 0, -9999, 0);
            }

            try {
                if (!ensemble.dictionary().containsEntry(STRINGS[88], STRINGS[57])) {
                 // add the header entry
                    Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[57], 0, -9999, 0);
                }
            } catch (Exception e) {
                throw e;
            }

            // set placeholder header values
            try {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[80], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[58], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[30], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[24], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[20], 0, -9999, 0);
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[88], STRINGS[62], 0, -9999, 0);

                Tools_Ensemble.computeInlineCrossline(ensemble, this.gridConversion);

                if (this.traceTable == null) {
                    this.traceTable = new TraceTable_Huge(this.traceTablePath, STRINGS[88], ensemble, 6);
                }
            } catch (Exception e) {
                throw e;
            }

            // add the ensemble to the trace table
            long appendCount = this.traceTable.appendEnsemble(ensemble);
            this.appendedTraceCount += appendCount;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void importSegy(Segy segyFile, IProgressMonitor monitor) {

        try {
            if (this.cancelled) {
                return;
            }

            // get the segy file name
            String segyFileName = segyFile.fileName();
            segyFileName = Tools_FileSystem.convertToUnixFileName(segyFileName);

            // add a row to the file table
            File segyFilePath = new File(segyFileName);

            this.fileIndex++;

            int row = fileTable.row_increment();
            fileTable.putInt(row, fileIndexColumn, this.fileIndex);
            fileTable.putString(row, fileNameColumn, segyFilePath.getName());
            fileTable.putString(row, fileDirColumn, segyFilePath.getParent());

            // add an ensemble with 2000 traces at a time
            Ensemble ensemble = new Ensemble();
            this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());
            ensemble.dictionary().addEntry(STRINGS[88], STRINGS[59], DataType.Int);

            long segyOffset = 0;

            int traceBlockSize = 2000;
            int elementsPerTrace = segyFile.bytesPerTrace();
            int byteCount = elementsPerTrace * traceBlockSize;

            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, byteCount);
            buffer.order(segyFile.binaryHeader().byteOrder);

            // open the file
            RandomAccessFile file = new RandomAccessFile(segyFile.fileName(), "");

            while ((segyOffset < segyFile.traceCount()) && !this.cancelled) {
                // read in a block of traces
                long traceEndOffset = segyOffset + traceBlockSize - 1;
                traceEndOffset = Math.min(traceEndOffset, segyFile.traceCount() - 1);

                long requestedTraceCount = 1 + traceEndOffset - segyOffset;

                try {
                    if (requestedTraceCount > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[12]);
                    }
                } catch (Exception e1) {
                    throw e1;
                }

                int traceCount = (int) (requestedTraceCount);

                ensemble.clearTraces(false);

                if (traceCount >= 1) {
                    // read in the block

                    long seekPos = 3600L + (segyOffset * elementsPerTrace);
                    file.seek(seekPos);

                    byteCount = traceCount * segyFile.bytesPerTrace();
                    file.read(buffer.array(), 0, byteCount);

                    // create the traces and headers
                    for (int a = 0; a < traceCount; a++) {
                        EnsembleTrace trace = ensemble.addTrace();

                        int suHeaderIndex = a * segyFile.bytesPerTrace();
                        try {
                            this.segyDictionary.fillTraceHeader(buffer, suHeaderIndex, trace.header());
                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    int sourceXIndex = ensemble.dictionary().getEntryIndex(STRINGS[16], STRINGS[47]);
                    int sourceYIndex = ensemble.dictionary().getEntryIndex(STRINGS[29], STRINGS[85]);

                    // create the inline entry
                    int inlineIndex = ensemble.dictionary().addEntry(STRINGS[29], STRINGS[28], DataType.Int);

                    // update each trace with our computed coordinates
                    // project to 2D space and snap to a grid

                    for (int a = 0; a < ensemble.traceCount(); a++) {
                        EnsembleTrace trace = ensemble.trace(a);
                        double x = trace.header().getDouble(sourceXIndex);
                        double y = trace.header().getDouble(sourceYIndex);

                        coordinateTransform.project(x, y);
                        int inline = (int) (0.5 + coordinateTransform.distance / this.binSpacing);
                        double l = inline * this.binSpacing;
                        double x2 = l / Math.sqrt(1 + coordinateTransform.slope * coordinateTransform.slope);
                        double y2 = x2 * coordinateTransform.slope + coordinateTransform.intercept;

                        try {
                            // add the l/x coords to the trace
                            trace.header().putInt(inlineIndex, inline);
                            trace.header().putDouble(sourceXIndex, x2);
                            trace.header().putDouble(sourceYIndex, y2);
                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    int xIndex = ensemble.dictionary().getEntryIndex(STRINGS[53], STRINGS[64]);
                    int yIndex = ensemble.dictionary().getEntryIndex(STRINGS[27], STRINGS[17]);

                    for (int a = 0; a < ensemble.traceCount(); a++) {
                        EnsembleTrace trace = ensemble.trace(a);
                        double x = trace.header().getDouble(xIndex);
                        double y = trace.header().getDouble(yIndex);

                        try {
                            coordinateTransform.project(x, y);

                            // add the computed x/y coords to the trace

                            trace.header().putDouble(xIndex, coordinateTransform.projectedX);
                            trace.header().putDouble(yIndex, coordinateTransform.projectedY);
                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    // write to the operator trace output file
                    writeEnsemble(segyOffset, ensemble);
                }

                // update the imported trace count
                this.importedTraceCount += ensemble.traceCount();

                // send update information
                String body = String.format(STRINGS[18], this.importedTraceCount,
                        this.binTable.row_count(), this.ensembleTable.row_count());
                monitor.setMessage_Level1(body);

                body = String.format(STRINGS[77], this.binParser.totalConflicts(),
                        this.ensembleParser.totalConflicts());
                monitor.setMessage_Level2(body);

                monitor.setPercentDone(100.0 * this.importedTraceCount / this.totalTraceCount);

                // increment our offset and continue
                segyOffset += traceBlockSize;
            }

            file.close();

            String message = String.format(STRINGS[37],
                    this.importedTraceCount, this.binTable.row_count(), this.ensembleTable.row_count());

            System.out.println(message);
            System.gc();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void scanCoordinates(Segy segyFile, IProgressMonitor monitor) {

        try {
            if (this.cancelled) {
                return;
            }

            // get the segy file name
            String segyFileName = segyFile.fileName();
            segyFileName = Tools_FileSystem.convertToUnixFileName(segyFileName);

            new File(segyFileName);

            // add an ensemble with 2000 traces at a time
            Ensemble ensemble = new Ensemble();
            this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            long segyOffset = 0;

            int traceBlockSize = 2000;
            int elementsPerTrace = segyFile.bytesPerTrace();
            int byteCount = elementsPerTrace * traceBlockSize;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, byteCount);
            buffer.order(segyFile.binaryHeader().byteOrder);

            // open the file
            RandomAccessFile file = new RandomAccessFile(segyFile.fileName(), "");

            while ((segyOffset < segyFile.traceCount()) && !this.cancelled) {
                // read in a block of traces
                long traceEndOffset = segyOffset + traceBlockSize - 1;
                traceEndOffset = Math.min(traceEndOffset, segyFile.traceCount() - 1);

                long requestedTraceCount = 1 + traceEndOffset - segyOffset;

                try {
                    if (requestedTraceCount > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[6]);
                    }
                } catch (Exception e1) {
                    throw e1;
                }

                int traceCount = (int) (requestedTraceCount);

                ensemble.clearTraces(false);

                if (traceCount >= 1) {
                    // read in the block

                    long seekPos = 3600L + (segyOffset * elementsPerTrace);
                    file.seek(seekPos);

                    byteCount = traceCount * segyFile.bytesPerTrace();
                    file.read(buffer.array(), 0, byteCount);

                    // create the traces and headers
                    for (int a = 0; a < traceCount; a++) {
                        EnsembleTrace trace = ensemble.addTrace();

                        int suHeaderIndex = a * segyFile.bytesPerTrace();
                        try {
                            this.segyDictionary.fillTraceHeader(buffer, suHeaderIndex, trace.header());
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                }

                if (ensemble.traceCount() >= 1) {
                    int sourceXIndex = ensemble.dictionary().getEntryIndex(STRINGS[27], STRINGS[64]);
                    int sourceYIndex = ensemble.dictionary().getEntryIndex(STRINGS[27], STRINGS[17]);

                    for (int a = 0; a < ensemble.traceCount(); a++) {
                        EnsembleTrace trace = ensemble.trace(a);
                        double x = trace.header().getDouble(sourceXIndex);
                        double y = trace.header().getDouble(sourceYIndex);

                        try {
                            this.coordinateTransform.addSample(x, y);
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                }

                // increment our offset and continue
                segyOffset += traceBlockSize;
            }

            file.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
