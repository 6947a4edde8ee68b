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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.GeometryModel;
import com.BrasaLin.Windows.Refraction.PanelDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/** Imports Segy files into the project's trace table and its shot, receiver and file tables. */
public class SegyImport extends ActionBase {

    public boolean appendToExisting = false;

    protected Table_Abstract shotTable;
    protected Table_Abstract receiverTable;
    protected TableParser shotParser;
    protected TableParser receiverParser;
    protected TraceTable_Huge_Wrapper traceTableWrapper;
    protected TraceTable_Huge traceTable;
    protected String projectPath;

    protected ArrayList<String> segyFileNames;
    protected ArrayList<Segy> segyFiles = new ArrayList<>();

    protected Table_Abstract headerTable;
    protected Table_Abstract fileTable;

    protected int fileIndexColumn = -1;
    protected int fileNameColumn = -1;
    protected int fileDirColumn = -1;
    protected int fileTableNameColumn = -1;
    protected int fileTableDirColumn = -1;
    protected int sequenceNumber;

    protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
    protected Grid3D_Conversion gridConversion;

    protected long totalTraces = 0;
    protected long tracesProcessed = 0;
    protected long appendedTraces = 0;
    protected int maxValue = Integer.MIN_VALUE;
    protected int minValue = Integer.MAX_VALUE;

    protected float[] sampleBuffer;
    protected float[] interpolatedBuffer;
    protected int sampleCount;
    protected float sampleInterval;
    protected int samplesPerTrace;
    protected float outputSampleInterval;
    protected float duration;
    protected int bufferSize;
    protected int interpolatedSamples;
    protected int tracesPerGroup = 10;
    protected int groupCount;
    protected int paddedLength;
    protected int bytesPerTrace;
    protected long processedTraceCount;

    protected RmsWorker amplitudeWorker = new RmsWorker();
    protected CubicTraceInterpolator interpolator = new CubicTraceInterpolator();

    private static final String[] STRINGS;

    static {
        String[] table = new String[89];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0005';
        int offset = -1;
        outer: while (true) {
            int seed = 99;
            offset++;
            String part = packed.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                table[index++] = value;
                                if ((offset += partLength) < packedLength) {
                                    partLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = table;
                                break outer;
                            default:
                                table[index++] = value;
                                if ((offset += partLength) < packedLength) {
                                    partLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                partLength = '\u0004';
                                offset = -1;
                                break;
                        }
                        seed = 98;
                        offset++;
                        part = packed.substring(offset, offset + partLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[pos];
                    int key;
                    switch (pos % 7) {
                        case 0:
                            key = 80;
                            break;
                        case 1:
                            key = 88;
                            break;
                        case 2:
                            key = 50;
                            break;
                        case 3:
                            key = 19;
                            break;
                        case 4:
                            key = 21;
                            break;
                        case 5:
                            key = 87;
                            break;
                        default:
                            key = 18;
                            break;
                    }
                    chars[pos] = (char) (current ^ (currentSeed ^ key));
                    pos++;
                }
            }
        }
    }

    public SegyImport() {
        super();
        showsProgress = true;
        actionName = STRINGS[13];
        repeatable = false;
        preferredWidth = 512;
        refreshesDisplay = true;
        undoable = false;
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        try {
            if (!checkParameters())
                return false;
            if (!loadSegyFiles())
                return false;

            appendToExisting = com.BrasaLin.Refraction.RefractionModel.instance().parameters()
                    .bool_get(STRINGS[59], false);
            if (appendToExisting) {
                processedTraceCount = com.BrasaLin.Refraction.RefractionModel.instance()
                        .traceData().traceTable().rowCount();
            }
            com.BrasaLin.Refraction.RefractionModel model = com.BrasaLin.Refraction.RefractionModel.instance();
            projectPath = model.projectDirectory;

            if (!openTables())
                return false;

            for (Segy segy : segyFiles) {
                if (cancelled)
                    break;
                processSegy(segy, monitor);
            }

            traceTable.finishedAppending(null);
            com.BrasaLin.Refraction.RefractionModel.instance().refresh();
            com.BrasaLin.Refraction.RefractionModel.instance().traceData()
                    .recreateIndexers();

            if (cancelled) {
                errorMessage = STRINGS[77];
                hasError = true;
                return false;
            }

            headerTable.saveToPath(com.BrasaLin.Refraction.RefractionModel.instance().projectPath());
            fileTable.saveToPath(com.BrasaLin.Refraction.RefractionModel.instance().projectPath());
            fillNullValues(shotTable);
            fillNullValues(receiverTable);
            saveTablesToDatabase();
            saveParameters();

            com.BrasaLin.Refraction.RefractionModel.instance().setModified(false);
            model.updateGeometry();

            if (model.needsGeometryUpdate()) {
                model.computeGeometry();
                GeometryModel geometry = new GeometryModel();
                geometry.setSpacing(model.gridSpacing);
                geometry.setRotation(model.gridRotation);
                geometry.setOrigin(model.gridOriginX, model.gridOriginY);
                model.setGeometry(geometry);
            }

            new PanelDialog(false, true);

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    protected boolean openTables() {
        try {
            String tablePath = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + "";

            headerTable = Table_Memory.readTable(tablePath, STRINGS[70]);
            if (headerTable == null)
                throw new Exception(STRINGS[27]);

            sequenceNumber = 999 + headerTable.row_count();
            fileIndexColumn = headerTable.column_indexOfColumn(STRINGS[45]);
            fileNameColumn = headerTable.column_indexOfColumn(STRINGS[75]);
            fileDirColumn = headerTable.column_indexOfColumn(STRINGS[4]);
            if (fileIndexColumn < 0 || fileNameColumn < 0 || fileDirColumn < 0)
                throw new Exception(STRINGS[47]);

            String requiredFileName = STRINGS[32];
            String requiredFilePath = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + "" + requiredFileName;

            if (!Tools_FileSystem.exists_file(requiredFilePath))
                throw new Exception(STRINGS[71]);

            fileTable = Table_Memory.readTable(tablePath, STRINGS[41]);
            fileTableNameColumn = fileTable.column_indexOfColumn(STRINGS[6]);
            fileTableDirColumn = fileTable.column_indexOfColumn(STRINGS[39]);

            shotTable = com.BrasaLin.Refraction.RefractionModel.instance().shotTable();
            receiverTable = com.BrasaLin.Refraction.RefractionModel.instance().receiverTable();
            shotParser = new TableParser(shotTable, false);
            receiverParser = new TableParser(receiverTable, false);

            String parameterFileName = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + STRINGS[74];
            ParameterTree parameters = new ParameterTree();
            parameters.read(parameterFileName);

            maxValue = parameters.int_get(STRINGS[65], maxValue);
            minValue = parameters.int_get(STRINGS[58], minValue);

            gridConversion = com.BrasaLin.Refraction.RefractionModel.instance().gridConversion();

            String traceTableFileName = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + STRINGS[28];
            String traceTableName = STRINGS[16];
            traceTable = new TraceTable_Huge(traceTableFileName, traceTableName);
            traceTable.createAppender();
            traceTable.seekToEnd();

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
    }

    protected boolean loadSegyFiles() {
        try {
            if (!(actionParameters.stringList_exists(STRINGS[84]))) {
                errorMessage = STRINGS[54];
                hasError = true;
                return false;
            }

            segyFileNames = actionParameters.stringList_get(STRINGS[84]);
            segyFiles.clear();

            if (segyFileNames.size() < 1) {
                errorMessage = STRINGS[61];
                hasError = true;
                return false;
            }

            for (String fileName : segyFileNames) {
                // skip files whose short name is already listed in the project's table
                boolean fileExists = false;

                String unixFileName = fileName;
                String shortName = unixFileName.substring(unixFileName.lastIndexOf("") + 1, unixFileName.length());
                if (shortName.length() < 1) {
                    // nothing follows the last separator; drop the final character and try again
                    String trimmedName = unixFileName.substring(0, unixFileName.length() - 1);
                    shortName = trimmedName.substring(unixFileName.lastIndexOf(""), trimmedName.length());
                }

                String filePath = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + "";
                String tableName = STRINGS[53];
                Table_Abstract userFileTable = Table_Memory.readTable(filePath, tableName);
                int nameCol = userFileTable.column_indexOfColumn(STRINGS[6]);

                for (int row = 0; row < userFileTable.row_count(); ++row) {
                    String userFileName = userFileTable.getString(row, nameCol);
                    if (userFileName.equalsIgnoreCase(shortName))
                        fileExists = true;
                }

                Segy segy = new Segy();
                segy.setFileName(fileName);
                if (segy.isFileOK() && !fileExists) {
                    segy.setSegyDictionary(segyDictionary);
                    segyFiles.add(segy);
                    totalTraces += segy.traceCount();
                }
            }

            if (segyFiles.size() < 1) {
                errorMessage = STRINGS[55];
                hasError = true;
                return false;
            }

            if (totalTraces < 1) {
                errorMessage = STRINGS[76];
                hasError = true;
                return false;
            }

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
    }

    protected boolean checkParameters() {
        try {
            if (!(actionParameters.string_exists(STRINGS[80]))) {
                errorMessage = STRINGS[3];
                hasError = true;
                return false;
            }
            String fileNameBegin = actionParameters.string_get(STRINGS[29]);
            segyDictionary.setOpenFileName(fileNameBegin);
            if (!segyDictionary.isFileNameValid()) {
                errorMessage = STRINGS[57];
                hasError = true;
                return false;
            }

            if (!segyDictionary.isValidPreStack()) {
                errorMessage = STRINGS[9];
                hasError = true;
                return false;
            }

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            errorMessage = ex.getMessage();
            hasError = true;
            return false;
        }
    }

    protected void processSegy(Segy segy, IProgressMonitor monitor) {
        try {
            if (cancelled)
                return;

            String path = Tools_FileSystem.convertToUnixFileName(segy.fileName());
            File file = new File(path);
            String fileName = file.getName();
            String fileDir = file.getParent();
            ++sequenceNumber;

            if (!appendToExisting) {
                int headerRow = headerTable.row_increment();
                headerTable.putInt(headerRow, fileIndexColumn, sequenceNumber);
                headerTable.putString(headerRow, fileNameColumn, fileName);
                headerTable.putString(headerRow, fileDirColumn, fileDir);
            }

            int fileTableRow = fileTable.row_increment();
            fileTable.putString(fileTableRow, fileTableNameColumn, fileName);
            fileTable.putString(fileTableRow, fileTableDirColumn, fileDir);
            segy.setSegyDictionary(segyDictionary);

            Ensemble ensemble = new Ensemble();
            long ensembleTraceCount = 0;
            int traceBlockSize = 2000;
            long[] traceNumbers = new long[traceBlockSize];

            for (int traceIndex = 0; traceIndex < segy.traceCount() && !cancelled; traceIndex += traceBlockSize) {
                int validTraceCount = 0;
                for (int j = 0; j < traceNumbers.length; ++j) {
                    traceNumbers[j] = j + traceIndex;
                    if (traceNumbers[j] < segy.traceCount())
                        ++validTraceCount;
                }

                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, traceNumbers, traceNumbers.length, true, appendToExisting);

                amplitudeWorker.performWork(ensemble);
                ensemble = amplitudeWorker.output(0);

                if (ensemble.traceCount() > 1)
                    processEnsemble(traceIndex, ensemble);

                tracesProcessed += ensemble.traceCount();
                ensembleTraceCount += ensemble.traceCount();

                String progressMessage = String.format(STRINGS[33],
                        tracesProcessed, shotTable.row_count(), receiverTable.row_count());
                monitor.setMessage_Level1(progressMessage);

                progressMessage = String.format(STRINGS[56],
                        shotParser.totalConflicts(),
                        receiverParser.totalConflicts());
                monitor.setMessage_Level2(progressMessage);

                double progress = 100.0 * (double) tracesProcessed / (double) totalTraces;
                monitor.setPercentDone(progress);
            }

            if (appendToExisting) {
                processedTraceCount += ensembleTraceCount;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void processEnsemble(long beginTrace, Ensemble ensemble) {
        try {
            updateHeaderRange(ensemble);

            Tools_Ensemble.setHeaderValue(
                    ensemble, STRINGS[11], STRINGS[0], 0, 0, 0);

            if (appendToExisting) {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[11],
                        STRINGS[25], 0, 1000, 0);
            } else {
                Tools_Ensemble.setHeaderValue(ensemble, STRINGS[11],
                        STRINGS[25], 0, sequenceNumber, 0);
            }

            if (appendToExisting) {
                long totalTraceCount = processedTraceCount + beginTrace;
                Tools_Ensemble.setHeaderLong(ensemble, STRINGS[11],
                        STRINGS[10], 0, totalTraceCount, 1);
            } else {
                Tools_Ensemble.setHeaderLong(ensemble, STRINGS[11],
                        STRINGS[51], 0, beginTrace, 1);
            }

            Tools_Ensemble.setHeaderValue(ensemble, STRINGS[11],
                    STRINGS[8], 0, 0, 0);

            shotParser.handleEnsemble(ensemble);
            receiverParser.handleEnsemble(ensemble);

            if (!segyDictionary.hasEntry(STRINGS[11], STRINGS[40])) {
                Tools_Ensemble
                        .setHeaderFloat(ensemble, STRINGS[11],
                                STRINGS[38], -9999.0f);
            }

            if (!ensemble.dictionary().containsEntry(STRINGS[11], STRINGS[38])) {
                Tools_Ensemble
                        .setHeaderFloat(ensemble, STRINGS[11],
                                STRINGS[38], -9999.0f);
            }

            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[23], -9999.0f);
            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[78], -9999.0f);
            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[30], -9999.0f);
            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[34], -9999.0f);
            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[81], -9999.0f);
            Tools_Ensemble
                    .setHeaderFloat(ensemble, STRINGS[11], STRINGS[12], -9999.0f);

            Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

            int count = traceTable.appendEnsemble(ensemble);

            if (appendToExisting) {
                setupCompression(ensemble);
                writeCompressedData(ensemble);
            }

            appendedTraces += count;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void updateHeaderRange(Ensemble ensemble) {
        try {
            if (!(ensemble.dictionary().containsEntry(STRINGS[11], STRINGS[48])))
                return;

            int entryIndex = ensemble.dictionary().getEntryIndex(STRINGS[11], STRINGS[63]);

            for (int i = 0; i < ensemble.traceCount(); ++i) {
                int value = ensemble.trace(i).header().getInt(entryIndex);
                maxValue = Math.max(maxValue, value);
                minValue = Math.min(minValue, value);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void saveParameters() {
        try {
            ParameterTree parameters = com.BrasaLin.Refraction.RefractionModel.instance().parameters();
            Date today = new Date();
            String dt = today.toString();
            long previousTraceTotal = parameters.long_get(STRINGS[24]);
            long traceTotal = previousTraceTotal + appendedTraces;

            parameters.string_put(STRINGS[7], dt);
            parameters.int_put(STRINGS[52], shotTable.row_count());
            parameters.int_put(STRINGS[72], receiverTable.row_count());
            parameters.long_put(STRINGS[66], traceTotal);
            parameters.int_put(STRINGS[82], maxValue);
            parameters.int_put(STRINGS[17], minValue);

            String parameterFileName = com.BrasaLin.Refraction.RefractionModel.instance().projectPath() + STRINGS[22];
            parameters.save(parameterFileName);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void saveTablesToDatabase() {
        try {
            JdbcSession session = com.BrasaLin.Refraction.RefractionModel.instance().database();
            long startTime = System.currentTimeMillis();

            String shotTableName = STRINGS[87];
            session.setTableName(shotTableName);
            session.prepareTable(shotTable);
            session.writeTable(shotTable, 0);

            String receiverTableName = STRINGS[73];
            session.setTableName(receiverTableName);
            session.prepareTable(receiverTable);
            session.writeTable(receiverTable, 0);

            String headerTableName = STRINGS[84];
            session.setTableName(headerTableName);
            session.prepareTable(headerTable);
            session.writeTable(headerTable, 0);

            String fileTableName = STRINGS[53];
            session.setTableName(fileTableName);
            session.prepareTable(fileTable);
            session.writeTable(fileTable, 0);

            long endTime = System.currentTimeMillis();
            System.out.println(STRINGS[14] + Long.toString(endTime - startTime));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void fillNullValues(Table_Abstract table) {
        try {
            int easting = table.column_indexOfColumn(STRINGS[69]);
            int norting = table.column_indexOfColumn(STRINGS[85]);
            int offsetEasting = table.column_indexOfColumn(STRINGS[62]);
            int offsetNorthing = table.column_indexOfColumn(STRINGS[18]);
            table.column_indexOfColumn(STRINGS[79]);
            int energy = -1;
            int repeat = -1;
            int group = -1;
            int rpuEnergy = -1;
            int vibeMode = -1;
            int phase = -1;
            int deploy = -1;
            int batch = -1;
            int line = -1;
            int vibrodec = -1;

            if (table.column_exists(STRINGS[42]))
                energy = table.column_indexOfColumn(STRINGS[67]);
            if (table.column_exists(STRINGS[49]))
                repeat = table.column_indexOfColumn(STRINGS[44]);
            if (table.column_exists(STRINGS[43]))
                group = table.column_indexOfColumn(STRINGS[88]);
            if (table.column_exists(STRINGS[2]))
                rpuEnergy = table.column_indexOfColumn(STRINGS[50]);
            if (table.column_exists(STRINGS[86]))
                vibeMode = table.column_indexOfColumn(STRINGS[15]);
            if (table.column_exists(STRINGS[60]))
                phase = table.column_indexOfColumn(STRINGS[35]);
            if (table.column_exists(STRINGS[31]))
                deploy = table.column_indexOfColumn(STRINGS[83]);
            if (table.column_exists(STRINGS[64]))
                batch = table.column_indexOfColumn(STRINGS[5]);
            if (table.column_exists(STRINGS[20]))
                line = table.column_indexOfColumn(STRINGS[26]);
            if (table.column_exists(STRINGS[21]))
                vibrodec = table.column_indexOfColumn(STRINGS[36]);

            // values below -900000 are treated as missing and replaced by defaults
            for (int i = 0; i < table.row_count(); ++i) {
                double x = table.getDouble(i, easting);
                double y = table.getDouble(i, norting);
                if (x < -900000.0) {
                    x = table.getDouble(i, offsetEasting);
                    table.putDouble(i, easting, x);
                }

                if (y < -900000.0) {
                    y = table.getDouble(i, offsetNorthing);
                    table.putDouble(i, norting, y);
                }

                if (table.column_exists(STRINGS[67])) {
                    double val = table.getDouble(i, energy);
                    if (val < -900000.0)
                        table.putDouble(i, energy, 1.0);
                }

                if (table.column_exists(STRINGS[44])) {
                    double val = table.getDouble(i, repeat);
                    if (val < -900000.0)
                        table.putDouble(i, repeat, 0.0);
                }

                if (table.column_exists(STRINGS[88])) {
                    int val = table.getInt(i, group);
                    if (val < -900000)
                        table.putInt(i, group, 0);
                }

                if (table.column_exists(STRINGS[50])) {
                    int val = table.getInt(i, rpuEnergy);
                    if (val < -900000)
                        table.putInt(i, rpuEnergy, 0);
                }

                if (table.column_exists(STRINGS[15])) {
                    double val = table.getDouble(i, vibeMode);
                    if (val < -900000.0)
                        table.putDouble(i, vibeMode, 0.0);
                }

                if (table.column_exists(STRINGS[35])) {
                    double val = table.getDouble(i, phase);
                    if (val < -900000.0)
                        table.putDouble(i, phase, 0.0);
                }

                if (table.column_exists(STRINGS[83])) {
                    double val = table.getDouble(i, deploy);
                    if (val < -900000.0)
                        table.putDouble(i, deploy, 0.0);
                }

                if (table.column_exists(STRINGS[5])) {
                    double val = table.getDouble(i, batch);
                    if (val < -900000.0)
                        table.putDouble(i, batch, 0.0);
                }

                if (table.column_exists(STRINGS[26])) {
                    double val = table.getDouble(i, line);
                    if (val < -900000.0)
                        table.putDouble(i, line, 0.0);
                }

                if (table.column_exists(STRINGS[36])) {
                    double val = table.getDouble(i, vibrodec);
                    if (val < -900000.0)
                        table.putDouble(i, vibrodec, 0.0);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void writeCompressedData(Ensemble ensemble) {
        try {
            if (ensemble.traceCount() < 1)
                return;

            int startPosition;
            int field;
            ByteBuffer buffer; // holds one record per trace
            byte[] array;

            startPosition = 0;

            int file = ensemble.traceCount() * bytesPerTrace;
            buffer = ByteBuffer_Shared.buffer(1, file);
            array = buffer.array();

            for (int j = 0; j < ensemble.traceCount(); ++j) {
                EnsembleTrace trace = ensemble.trace(j);
                FloatArrayWrapper data = trace.data();

                // get the floating point samples from the trace
                if (sampleBuffer.length < data.length())
                    sampleBuffer = new float[data.length()];
                data.copyToArray(sampleBuffer);

                // create a spline interpolation of the sequence.
                interpolator.prepareInput(sampleBuffer, 0, this.sampleInterval);
                interpolator.interpolate(interpolatedBuffer, 0, outputSampleInterval);

                // each record starts with a zero float
                field = j * bytesPerTrace;
                buffer.putFloat(field, 0.0f);
                field += 4;

                // each group stores its scale factor followed by the scaled samples as bytes
                for (int k = 0; k < groupCount; ++k) {
                    float max = 1.0e-20f;

                    for (int l = 0; l < tracesPerGroup; ++l) {
                        float val = interpolatedBuffer[l + k * tracesPerGroup];
                        max = Math.max(max, Math.abs(val));
                    }

                    float conversion = 125.0f / max;
                    buffer.putFloat(field, conversion);
                    field += 4;

                    for (int m = 0; m < tracesPerGroup; ++m) {
                        float value = interpolatedBuffer[m + k * tracesPerGroup];
                        array[field++] = (byte) (conversion * value);
                    }
                }
            }

            String fp = com.BrasaLin.Refraction.RefractionModel.instance().projectPath();
            String pn = com.BrasaLin.Refraction.RefractionModel.instance().projectName();
            String fn = fp + STRINGS[68] + pn + STRINGS[19];

            RandomAccessFile sampleFile = new RandomAccessFile(fn, STRINGS[37]);
            long fileOffset = sampleFile.length();
            sampleFile.seek(fileOffset);
            sampleFile.write(buffer.array(), startPosition, file);
            sampleFile.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void setupCompression(Ensemble ensemble) {
        try {
            int length = ensemble.trace(0).data().length();
            float interval = ensemble.trace(0).data().getSampleInterval();
            sampleCount = length;
            sampleInterval = interval;

            // setup the scanning buffer
            sampleBuffer = new float[bufferSize];
            if (sampleInterval < 0.1f)
                sampleInterval = 0.1f;

            CompressedSeismicFile file = new CompressedSeismicFile();
            String fp = com.BrasaLin.Refraction.RefractionModel.instance().projectPath();
            String pn = com.BrasaLin.Refraction.RefractionModel.instance().projectName();
            String fn = fp + STRINGS[1] + pn + STRINGS[46];

            file.setFileName(fn);

            samplesPerTrace = file.samplesPerTrace();
            outputSampleInterval = file.sampleInterval();
            duration = samplesPerTrace * outputSampleInterval;

            if (duration < 0)
                duration = 0;

            interpolatedSamples = (int) (0.5 + duration / outputSampleInterval);
            groupCount = interpolatedSamples / tracesPerGroup;
            groupCount = Math.max(groupCount, 1);
            interpolatedSamples = tracesPerGroup * groupCount;

            interpolatedBuffer = new float[interpolatedSamples];

            paddedLength = 4 + tracesPerGroup;
            bytesPerTrace = 4 + (paddedLength * groupCount);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

}
