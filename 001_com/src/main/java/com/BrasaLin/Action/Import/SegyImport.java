package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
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
import com.SoldeBex.Project.ProjectCreator;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Math.GridTransform;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

public class SegyImport extends ActionBase {

    protected String sourceDirectory = "";
    protected String subDirectoryName = "";
    protected String outputDirectory = "";
    protected String traceTablePath = "";
    protected ArrayList<String> fileNames = null;
    protected ArrayList<Segy> segyFiles = new ArrayList<>();
    protected String gridSizeName = "";
    protected String description = "";
    protected long totalTraceCount = 0;
    protected long processedTraceCount = 0;
    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    public Segy_Dictionary presetSegyDictionary = null;
    protected Grid3D_Conversion gridConversion = new Grid3D_Conversion();
    protected Table_Abstract primaryHeaderTable = new Table_Memory();
    protected TableParser primaryTableParser;
    protected Table_Abstract secondaryHeaderTable = new Table_Memory();
    protected TableParser secondaryTableParser;

    protected Table_Abstract fileTable = new Table_Memory();
    protected int fileIdColumn;
    protected int fileNameColumn;
    protected int fileDirectoryColumn;

    protected TraceTable_Huge traceTable;
    protected long appendedTraceCount = 0;
    protected int maxLine = Integer.MIN_VALUE;
    protected int minLine = Integer.MAX_VALUE;
    protected int fileSequence = 999;

    protected long defaultLimit = 999;

    double binSize = 20;

    protected ProjectCreator projectCreator = null;
    protected GridTransform gridTransform = new GridTransform();

    private static final String[] STRINGS;

    // Decodes the class's string table at load time.
    static {
        String[] decoded = new String[100];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '\r';
        int position = -1;
        int key = 122;
        boolean secondTable = false;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; ++index) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 126;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();
            position += chunkLength;

            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            if (secondTable) {
                break;
            }

            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            key = 113;
            secondTable = true;
        }

        STRINGS = decoded;
    }

    public SegyImport() {
        actionName = STRINGS[35];
        bufferSize = 1024;
    }

    @Override
    protected void reset() {
    }

    protected boolean initTables() {
        try {
            fileTable.setName(STRINGS[73]);
            fileIdColumn = fileTable.column_append(STRINGS[10], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[49], DataType.Text);
            fileDirectoryColumn = fileTable.column_append(STRINGS[96], DataType.Text);

            traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory,
                    STRINGS[9]);

            secondaryHeaderTable.setName(STRINGS[63]);
            secondaryTableParser = new TableParser(secondaryHeaderTable);

            primaryHeaderTable.setName(STRINGS[21]);
            primaryTableParser = new TableParser(primaryHeaderTable);

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean validate() {
        return true;
    }

    protected boolean readGridSize() {
        try {
            if (!parameters.string_exists(STRINGS[87])) {
                errorMessage = STRINGS[97];
                failed = true;
                return false;
            }

            try {
                gridSizeName = parameters.string_get(STRINGS[57]);

                if (!gridSizeName.equalsIgnoreCase(STRINGS[67])) {
                    gridSizeName = STRINGS[85];
                }
            } catch (Exception error) {
                throw wrapException(error);
            }

            double size = Pecos.gridSize(gridSizeName);
            gridConversion.setBinSize(size, size);
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readSegyFiles() {
        try {
            if (!parameters.stringList_exists(STRINGS[6])) {
                errorMessage = STRINGS[68];
                failed = true;
                return false;
            }

            fileNames = parameters.stringList_get(STRINGS[6]);

            for (String fileName : fileNames) {
                Segy segy = new Segy();

                try {
                    segy.setFileName(fileName);

                    if (segy.isFileOK()) {
                        segy.setSegyDictionary(segyDictionary);
                        segyFiles.add(segy);

                        totalTraceCount += segy.traceCount();
                    }
                } catch (Exception error) {
                    throw wrapException(error);
                }
            }

            if (totalTraceCount < 1) {
                errorMessage = STRINGS[39];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean checkOutputDirectory() {
        try {
            if (!parameters.string_exists(STRINGS[11])) {
                errorMessage = STRINGS[13];
                failed = true;
                return false;
            }

            sourceDirectory = parameters.string_get(STRINGS[47]);

            if (!Tools_FileSystem.exists_path(sourceDirectory)) {
                errorMessage = STRINGS[23];
                failed = true;
                return false;
            }

            outputDirectory = sourceDirectory + "" + subDirectoryName;

            if (Tools_FileSystem.exists_path(outputDirectory)) {
                errorMessage = STRINGS[90];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readDictionaryFile() {
        try {
            if (presetSegyDictionary != null) {
                segyDictionary = presetSegyDictionary;
                return true;
            }

            if (!parameters.string_exists(STRINGS[80])) {
                errorMessage = STRINGS[42];
                failed = true;
                return false;
            }

            String dictionaryName = parameters.string_get(STRINGS[80]);
            segyDictionary.setOpenFileName(dictionaryName);

            if (!segyDictionary.isFileNameValid()) {
                errorMessage = STRINGS[38];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readSubDirectory() {
        try {
            if (!parameters.string_exists(STRINGS[89])) {
                errorMessage = STRINGS[77];
                failed = true;
                return false;
            }

            subDirectoryName = parameters.string_get(STRINGS[84]);

            if (subDirectoryName.length() <= 1) {
                errorMessage = STRINGS[28];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        try {
            String databaseType = STRINGS[24];

            if (!readGridSize()) {
                return false;
            }

            if (!validate()) {
                return false;
            }

            if (!readDictionaryFile()) {
                return false;
            }

            if (!readSegyFiles()) {
                return false;
            }

            if (!readSubDirectory()) {
                return false;
            }

            if (!checkOutputDirectory()) {
                return false;
            }

            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(sourceDirectory,
                    subDirectoryName);

            if (!initTables()) {
                return false;
            }

            for (Segy segy : segyFiles) {
                try {
                    if (!cancelled) {
                        scanSegyFile(segy, monitor);
                    }
                } catch (Exception error) {
                    throw wrapException(error);
                }
            }

            gridTransform.fitLine();

            for (Segy segy : segyFiles) {
                try {
                    if (!cancelled) {
                        importSegyFile(segy, monitor);
                    }
                } catch (Exception error) {
                    throw wrapException(error);
                }
            }

            traceTable.finishedAppending(null);

            if (cancelled) {
                Tools_FileSystem.deletePathIfExists(outputDirectory);
                errorMessage = STRINGS[0];
                failed = true;
                return false;
            }
            else {
                traceTable = null;
            }

            monitor.setMessage_Level1(STRINGS[82]);
            TraceTable_Huge_Wrapper traceTable_Huge_Wrapper = new TraceTable_Huge_Wrapper(
                    traceTablePath);

            monitor.setMessage_Level1(STRINGS[94]);

            String dataPath = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory,
                    STRINGS[69]);
            dataPath = Tools_FileSystem.confirmSubDirectoryExists(dataPath, STRINGS[52]);
            fileTable.saveToPath(outputDirectory);

            String databaseFile = dataPath + STRINGS[86];
            DatabaseConnection connection = JdbcExportHelper.createSource(databaseType, false,
                    databaseFile);

            long startTime = System.currentTimeMillis();
            connection.exportTable(primaryHeaderTable);
            connection.exportRows(primaryHeaderTable, 0);

            connection.exportTable(secondaryHeaderTable);
            connection.exportRows(secondaryHeaderTable, 0);

            connection.exportTable(fileTable);
            connection.exportRows(fileTable, 0);

            long endTime = System.currentTimeMillis();
            System.out
                    .println(STRINGS[36] + (endTime - startTime));

            connection.addColumn(STRINGS[7], STRINGS[76], DataType.Bool);
            connection.execute(String.format(STRINGS[37], STRINGS[41]));

            connection.addColumn(STRINGS[33], STRINGS[41], DataType.Bool);
            connection.execute(String.format(STRINGS[54], STRINGS[41]));

            connection.addColumn(STRINGS[21], STRINGS[93], DataType.Double);
            connection.execute(String.format(STRINGS[99], STRINGS[50], STRINGS[64]));

            connection.addColumn(STRINGS[21], STRINGS[32], DataType.Double);
            connection.execute(String.format(STRINGS[45], STRINGS[72], STRINGS[43]));

            connection.addColumn(STRINGS[21], STRINGS[61], DataType.Double);
            connection.execute(String.format(STRINGS[45], STRINGS[46], STRINGS[2]));

            connection.addColumn(STRINGS[63], STRINGS[50], DataType.Double);
            connection.execute(String.format(STRINGS[71], STRINGS[50], STRINGS[29]));

            connection.addColumn(STRINGS[63], STRINGS[72], DataType.Double);
            connection.execute(String.format(STRINGS[40], STRINGS[72], STRINGS[81]));

            connection.addColumn(STRINGS[63], STRINGS[46], DataType.Double);
            connection.execute(String.format(STRINGS[40], STRINGS[46], STRINGS[91]));

            String dictionaryFileName = outputDirectory + STRINGS[48] +
                    Segy_Dictionary.FILE_NAME;
            segyDictionary.setFileName(dictionaryFileName);

            String gridConversionFileName = outputDirectory + STRINGS[79];
            gridConversion.save(gridConversionFileName);

            ParameterTree projectParameters = new ParameterTree();
            Date date = new Date();
            String dateString = date.toString();

            projectParameters.string_put(STRINGS[34], databaseType);
            projectParameters.string_put(STRINGS[57], gridSizeName);
            projectParameters.string_put(STRINGS[14], description);
            projectParameters.bool_put(STRINGS[25], true);
            projectParameters.bool_put(STRINGS[19], true);
            projectParameters.bool_put(STRINGS[26], true);
            projectParameters.int_put(STRINGS[66], primaryHeaderTable.row_count());
            projectParameters.int_put(STRINGS[27], secondaryHeaderTable.row_count());
            projectParameters.long_put(STRINGS[74], appendedTraceCount);
            projectParameters.string_put(STRINGS[98], STRINGS[5]);
            projectParameters.string_put(STRINGS[44], dictionaryFileName);
            projectParameters.string_put(STRINGS[30], dateString);
            projectParameters.string_put(STRINGS[20], dateString);
            projectParameters.string_put(STRINGS[16], dateString);
            projectParameters.int_put(STRINGS[59], maxLine);
            projectParameters.int_put(STRINGS[95], minLine);

            String projectParametersFileName = outputDirectory + STRINGS[65];
            projectParameters.save(projectParametersFileName);

            String conflictFileName = outputDirectory + STRINGS[3];
            primaryTableParser.saveConflicts(conflictFileName);

            conflictFileName = outputDirectory + STRINGS[8];
            secondaryTableParser.saveConflicts(conflictFileName);

            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            errorMessage = error.getMessage();
            failed = true;
            return false;
        }
    }

    protected void updateLineRange(Ensemble ensemble) {
        try {
            if (!ensemble.dictionary().containsEntry(STRINGS[15], STRINGS[60])) {
                return;
            }

            int entryIndex = ensemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[12]);

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); ++traceIndex) {
                EnsembleTrace trace = ensemble.trace(traceIndex);
                int line = trace.header().getInt(entryIndex);

                try {
                    maxLine = Math.max(maxLine, line);
                    minLine = Math.min(minLine, line);
                } catch (Exception error) {
                    throw wrapException(error);
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void appendToTraceTable(long traceStart, Ensemble ensemble) {
        try {
            updateLineRange(ensemble);

            Tools_Ensemble
                    .setHeaderValue(ensemble, STRINGS[15], STRINGS[18], 0, 0, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[10], 0, fileSequence, 0);
            Tools_Ensemble.setHeaderLong(ensemble, STRINGS[15], STRINGS[62], 0, traceStart, 1);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[41], 0, 0, 0);

            primaryTableParser.handleEnsemble(ensemble);
            secondaryTableParser.handleEnsemble(ensemble);

            if (!segyDictionary.hasEntry(STRINGS[15], STRINGS[92])) {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[31], 0, -9999, 0);
            }

            if (!ensemble.dictionary().containsEntry(STRINGS[15], STRINGS[31])) {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[31], 0, -9999, 0);
            }

            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[88], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[78], 0, -9999, 0);

            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[56], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[55], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[22], 0, -9999, 0);
            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[15], STRINGS[70], 0, -9999, 0);

            Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

            if (traceTable == null) {
                traceTable = new TraceTable_Huge(traceTablePath, STRINGS[15], ensemble, 6);
            }

            long appendCount = traceTable.appendEnsemble(ensemble);
            appendedTraceCount += appendCount;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void importSegyFile(Segy segyFile, IProgressMonitor monitor) {
        try {
            if (cancelled) {
                return;
            }

            String segyFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File segyFullFile = new File(segyFileName);
            ++fileSequence;

            int fileRow = fileTable.row_increment();
            fileTable.putInt(fileRow, fileIdColumn, fileSequence);
            fileTable.putString(fileRow, fileNameColumn, segyFullFile.getName());
            fileTable.putString(fileRow, fileDirectoryColumn, segyFullFile.getParent());

            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            ensemble.dictionary().addEntry(STRINGS[1], STRINGS[51], DataType.Int);

            long startTrace = 0;
            int ensembleTraceCount = 2000;

            int bytesPerTrace = segyFile.bytesPerTrace();
            int byteCount = bytesPerTrace * ensembleTraceCount;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, byteCount);

            ByteOrder endian = segyFile.binaryHeader().byteOrder;
            buffer.order(endian);

            RandomAccessFile segyReader = new RandomAccessFile(segyFile.fileName(), "");

            // Loop through all SEGY traces.
            while (true) {
                if (startTrace >= segyFile.traceCount()) {
                    break;
                }

                if (cancelled) {
                    break;
                }

                long stopTrace = startTrace + ensembleTraceCount - 1;

                // Make sure we do not get more than the available number of traces.
                stopTrace = Math.min(stopTrace, segyFile.traceCount() - 1);

                long longTraceCount = stopTrace - startTrace + 1;

                try {
                    if (longTraceCount > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[83]);
                    }
                } catch (Exception error) {
                    throw wrapException(error);
                }

                int traceCount = (int) longTraceCount;
                ensemble.clearTraces(false);

                if (traceCount >= 1) {
                    long headerPosition = 3600 + startTrace * bytesPerTrace;
                    segyReader.seek(headerPosition);

                    int bytesToRead = traceCount * segyFile.bytesPerTrace();
                    segyReader.read(buffer.array(), 0, bytesToRead);
                    EnsembleHeaderDictionary dictionary;

                    for (int offset = 0; true; ++offset) {
                        if (offset >= traceCount) {
                            break;
                        }

                        EnsembleTrace trace = ensemble.addTrace();
                        int traceOffset = offset * segyFile.bytesPerTrace();

                        try {
                            segyDictionary.fillTraceHeader(buffer, traceOffset, trace.header());
                        } catch (Exception error) {
                            throw wrapException(error);
                        }
                    }

                    dictionary = ensemble.dictionary();
                    int gridXIndex = dictionary.getEntryIndex(STRINGS[63],
                            STRINGS[81]);

                    dictionary = ensemble.dictionary();
                    int gridYIndex = dictionary.getEntryIndex(STRINGS[63],
                            STRINGS[91]);

                    int interpolatedLineIndex = ensemble.dictionary().addEntry(
                            STRINGS[63], STRINGS[53],
                            DataType.Int);

                    // Snap each trace onto the nearest bin along the fitted line.
                    for (int traceIndex = 0; true; ++traceIndex) {
                        if (traceIndex >= ensemble.traceCount()) {
                            break;
                        }

                        EnsembleTrace trace = ensemble.trace(traceIndex);
                        double easting = trace.header().getDouble(gridXIndex);
                        double northing = trace.header().getDouble(gridYIndex);

                        gridTransform.project(easting, northing);
                        int interpolatedLine = (int) (0.5 + gridTransform.distanceAlongLine / binSize);
                        double nearestLineDistance = interpolatedLine * binSize;

                        double lineDistance = nearestLineDistance
                                / Math.sqrt(1.0 + gridTransform.slope * gridTransform.slope);
                        double lineNorthing = lineDistance * gridTransform.slope + gridTransform.intercept;

                        try {
                            trace.header().putInt(interpolatedLineIndex, interpolatedLine);
                            trace.header().putDouble(gridXIndex, lineDistance);
                            trace.header().putDouble(gridYIndex, lineNorthing);
                        } catch (Exception error) {
                            throw wrapException(error);
                        }
                    }

                    dictionary = ensemble.dictionary();
                    gridXIndex = dictionary.getEntryIndex(STRINGS[21], STRINGS[81]);

                    dictionary = ensemble.dictionary();
                    gridYIndex = dictionary.getEntryIndex(STRINGS[21],
                            STRINGS[91]);

                    // Project the snapped line points with the fitted transform.
                    for (int traceIndex = 0; true; ++traceIndex) {
                        if (traceIndex >= ensemble.traceCount()) {
                            break;
                        }

                        EnsembleTrace trace = ensemble.trace(traceIndex);
                        double lineDistance = trace.header().getDouble(gridXIndex);
                        double lineNorthing = trace.header().getDouble(gridYIndex);

                        try {
                            gridTransform.project(lineDistance, lineNorthing);
                            trace.header().putDouble(gridXIndex, gridTransform.projectedX);
                            trace.header().putDouble(gridYIndex, gridTransform.projectedY);
                        } catch (Exception error) {
                            throw wrapException(error);
                        }
                    }

                    appendToTraceTable(startTrace, ensemble);
                }
                // end-case-where-we-have-at-least-one-trace-to-process

                processedTraceCount += ensemble.traceCount();

                String message = String.format(STRINGS[4], processedTraceCount,
                        primaryHeaderTable.row_count(), secondaryHeaderTable.row_count());
                monitor.setMessage_Level1(message);

                message = String.format(STRINGS[58], primaryTableParser.totalConflicts(),
                        secondaryTableParser.totalConflicts());
                monitor.setMessage_Level2(message);

                double percent = 100.0 * processedTraceCount / totalTraceCount;
                monitor.setPercentDone(percent);

                // Advance to the next set of traces.
                startTrace += ensembleTraceCount;
            }
            // end-while-loop

            segyReader.close();
            System.out.println(String.format(STRINGS[75], processedTraceCount,
                    primaryHeaderTable.row_count(), secondaryHeaderTable.row_count()));

            System.gc();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    protected void scanSegyFile(Segy segyFile, IProgressMonitor monitor) {
        try {
            if (cancelled) {
                return;
            }

            String segyFileName = Tools_FileSystem.convertToUnixFileName(segyFile.fileName());
            File segyFullFile = new File(segyFileName);

            Ensemble ensemble = new Ensemble();
            segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            long startTrace = 0;
            int ensembleTraceCount = 2000;

            int bytesPerTrace = segyFile.bytesPerTrace();
            int byteCount = bytesPerTrace * ensembleTraceCount;
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, byteCount);

            ByteOrder endian = segyFile.binaryHeader().byteOrder;
            buffer.order(endian);

            RandomAccessFile segyReader = new RandomAccessFile(segyFile.fileName(), "");

            // Loop through all SEGY traces.
            while (true) {
                if (startTrace >= segyFile.traceCount()) {
                    break;
                }

                if (cancelled) {
                    break;
                }

                long stopTrace = startTrace + ensembleTraceCount - 1;

                // Make sure we do not get more than the available number of traces.
                stopTrace = Math.min(stopTrace, segyFile.traceCount() - 1);

                long longTraceCount = stopTrace - startTrace + 1;

                try {
                    if (longTraceCount > Integer.MAX_VALUE) {
                        throw new Exception(STRINGS[17]);
                    }
                } catch (Exception error) {
                    throw wrapException(error);
                }

                int traceCount = (int) longTraceCount;
                ensemble.clearTraces(false);

                if (traceCount >= 1) {
                    long headerPosition = 3600 + startTrace * bytesPerTrace;
                    segyReader.seek(headerPosition);

                    int bytesToRead = traceCount * segyFile.bytesPerTrace();
                    segyReader.read(buffer.array(), 0, bytesToRead);

                    for (int offset = 0; true; ++offset) {
                        if (offset >= traceCount) {
                            break;
                        }

                        EnsembleTrace trace = ensemble.addTrace();
                        int traceOffset = offset * segyFile.bytesPerTrace();

                        try {
                            segyDictionary.fillTraceHeader(buffer, traceOffset, trace.header());
                        } catch (Exception error) {
                            throw wrapException(error);
                        }
                    }
                }
                // end-case-where-we-have-at-least-one-trace-to-process

                if (ensemble.traceCount() >= 1) {
                    EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                    int gridXIndex = dictionary.getEntryIndex(STRINGS[21],
                            STRINGS[81]);

                    dictionary = ensemble.dictionary();
                    int gridYIndex = dictionary.getEntryIndex(STRINGS[21],
                            STRINGS[91]);

                    for (int traceIndex = 0; true; ++traceIndex) {
                        if (traceIndex >= ensemble.traceCount()) {
                            break;
                        }

                        EnsembleTrace trace = ensemble.trace(traceIndex);
                        double easting = trace.header().getDouble(gridXIndex);
                        double northing = trace.header().getDouble(gridYIndex);

                        try {
                            gridTransform.addPoint(easting, northing);
                        } catch (Exception error) {
                            throw wrapException(error);
                        }
                    }
                }

                // Advance to the next set of traces.
                startTrace += ensembleTraceCount;
            }
            // end-while-loop

            segyReader.close();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    private static Exception wrapException(Exception error) {
        return error;
    }
}
