package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Abstract;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseFactory;
import support.ArgumentSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TraceTableImporter extends Action_Abstract {

    protected String inputDirectory = "";
    protected String outputName = "";
    protected String outputDirectory = "";
    protected String traceTableDirectory = "";
    protected ArrayList<String> inputFiles = null;
    protected String gridSizeName = "";
    protected String dataMode = "";
    protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

    protected Table_Abstract pointTable = new Table_Memory();
    protected HashMap_Integer pointIndex = new HashMap_Integer();

    protected int pointRecordId;
    protected int pointRecordValue;
    protected int pointFileId;
    protected int pointFlag;
    protected int pointX;
    protected int pointY;
    protected int pointLatitude;
    protected int pointLongitude;
    protected int pointElevation;

    protected Table_Abstract nodeTable = new Table_Memory();
    protected HashMap_Integer nodeIndex = new HashMap_Integer();

    protected int nodeRecordId;
    protected int nodeRecordCode;
    protected int nodeFlagA;
    protected int nodeFlagB;
    protected int nodeX;
    protected int nodeY;
    protected int nodeElevation;

    protected Table_Abstract fileTable = new Table_Memory();

    protected int fileIdColumn;
    protected int fileNameColumn;
    protected int filePathColumn;

    protected Table_Abstract traceTable = new Table_Memory();

    protected int traceRecordType;
    protected int traceSequence;
    protected int traceFileId;
    protected int traceTimeStamp;
    protected int traceNodeId;
    protected int traceGridX;
    protected int traceGridY;
    protected int traceValue;
    protected int recordCount = 0;

    protected TraceTable_Huge traceTableHuge;

    protected int lastTimeStamp;
    protected double lastLatitude;
    protected double lastLongitude;
    protected int fileCounter = 999;
    protected int nodeCounter = 999;
    protected int pointCounter = 999;

    private static final String[] STRINGS;

    // decodes the string table used by this class
    static {
        String[] decoded = new String[96];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int offset = -1;
        outer:
        while (true) {
            int key = 10;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 48;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 104;
                            break;
                        case 3:
                            mask = 44;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 98;
                            break;
                        default:
                            mask = 106;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0005';
                        offset = -1;
                        break;
                }
                key = 104;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    public TraceTableImporter() {
        super();

        actionName = STRINGS[29];
        bufferSize = 1024;
    }

    @Override
    protected void reset() {
    }

    protected boolean defineTables() {
        try {

            fileTable.setName(STRINGS[50]);
            fileIdColumn = fileTable.column_append(STRINGS[45], DataType.Int);
            fileNameColumn = fileTable.column_append(STRINGS[3], DataType.Text);
            filePathColumn = fileTable.column_append(STRINGS[4], DataType.Text);

            traceTable.setName(STRINGS[95]);
            traceRecordType = traceTable.column_append(STRINGS[72], DataType.Int);
            traceSequence = traceTable.column_append(STRINGS[14], DataType.Int);
            traceFileId = traceTable.column_append(STRINGS[61], DataType.Int);
            traceTimeStamp = traceTable.column_append(STRINGS[86], DataType.Int);
            traceNodeId = traceTable.column_append(STRINGS[59], DataType.Int);
            traceGridX = traceTable.column_append(STRINGS[16], DataType.Int);
            traceGridY = traceTable.column_append(STRINGS[56], DataType.Int);
            traceValue = traceTable.column_append(STRINGS[58], DataType.Float);

            traceTableDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[24]);

            traceTableHuge = new TraceTable_Huge(traceTableDirectory, STRINGS[76], traceTable, 8);

            nodeTable.setName(STRINGS[75]);
            nodeRecordId = nodeTable.column_append(STRINGS[83], DataType.Int);
            nodeRecordCode = nodeTable.column_append(STRINGS[9], DataType.Int);
            nodeFlagA = nodeTable.column_append(STRINGS[43], DataType.Int);
            nodeFlagB = nodeTable.column_append(STRINGS[91], DataType.Int);
            nodeX = nodeTable.column_append(STRINGS[80], DataType.Double);
            nodeY = nodeTable.column_append(STRINGS[73], DataType.Double);
            nodeElevation = nodeTable.column_append(STRINGS[39], DataType.Double);

            pointTable.setName(STRINGS[7]);
            pointRecordId = pointTable.column_append(STRINGS[1], DataType.Int);
            pointRecordValue = pointTable.column_append(STRINGS[12], DataType.Int);
            pointFileId = pointTable.column_append(STRINGS[47], DataType.Int);
            pointFlag = pointTable.column_append(STRINGS[41], DataType.Int);
            pointX = pointTable.column_append(STRINGS[80], DataType.Double);
            pointY = pointTable.column_append(STRINGS[73], DataType.Double);
            pointLatitude = pointTable.column_append(STRINGS[39], DataType.Double);
            pointLongitude = pointTable.column_append(STRINGS[92], DataType.Double);
            pointElevation = pointTable.column_append(STRINGS[37], DataType.Double);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readDataMode() {
        try {
            if (!parameters.string_exists(STRINGS[46])) {
                errorMessage = STRINGS[35];
                failed = true;
                return false;
            }

            try {
                dataMode = parameters.string_get(STRINGS[30]);
                if (!dataMode.equalsIgnoreCase(STRINGS[22])) {
                    dataMode = STRINGS[26];
                }
            } catch (Exception e1) {
                throw wrapException(e1);
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readGridSize() {
        try {
            if (!parameters.string_exists(STRINGS[49])) {
                errorMessage = STRINGS[69];
                failed = true;
                return false;
            }

            try {
                gridSizeName = parameters.string_get(STRINGS[49]);
                if (!gridSizeName.equalsIgnoreCase(STRINGS[36])) {
                    gridSizeName = STRINGS[85];
                }

            } catch (Exception e) {
                throw wrapException(e);
            }

            double gridSize = Pecos.gridSize(gridSizeName);
            gridConverter.setBinSize(gridSize, gridSize);

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readInputFiles() {
        try {
            if (!parameters.stringList_exists(STRINGS[54])) {
                errorMessage = STRINGS[17];
                failed = true;
                return false;
            }

            inputFiles = parameters.stringList_get(STRINGS[50]);
            if (inputFiles.size() < 1) {
                errorMessage = STRINGS[53];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean checkOutputPaths() {
        try {
            if (!parameters.string_exists(STRINGS[42])) {
                errorMessage = STRINGS[68];
                failed = true;
                return false;
            }

            inputDirectory = parameters.string_get(STRINGS[44]);
            if (!Tools_FileSystem.exists_path(inputDirectory)) {
                errorMessage = STRINGS[87];
                failed = true;
                return false;
            }

            String outputZipName = inputDirectory + "" + outputName;
            outputDirectory = outputZipName + STRINGS[15];
            if (Tools_FileSystem.exists_path(outputDirectory)) {
                errorMessage = STRINGS[52];
                failed = true;
                return false;
            }

            if (Tools_FileSystem.exists_path(outputZipName)) {
                errorMessage = STRINGS[77];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    protected boolean readOutputName() {
        try {
            if (!parameters.string_exists(STRINGS[0])) {
                errorMessage = STRINGS[55];
                failed = true;
                return false;
            }

            outputName = parameters.string_get(STRINGS[78]);
            if (!(outputName.length() > 1)) {
                errorMessage = STRINGS[21];
                failed = true;
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            errorMessage = e.getMessage();
            failed = true;
            return false;
        }
    }

    @Override
    public boolean run(IProgressMonitor progressMonitor) {
        String[] flowState = ArgumentSource.arguments();

        try {

            String driverName = STRINGS[63];
            SharedApplicationData.singleton().setDatabaseDriver(driverName);

            if (!readGridSize()) {
                return false;
            }

            if (!readDataMode()) {
                return false;
            }

            if (!readInputFiles()) {
                return false;
            }

            if (!readOutputName()) {
                return false;
            }

            if (!checkOutputPaths()) {
                return false;
            }

            String outputFolderName = outputName + STRINGS[38];
            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(inputDirectory, outputFolderName);

            if (!defineTables()) {
                return false;
            }

            lastTimeStamp = -999999;
            lastLatitude = -999999.0;
            lastLongitude = -999999.0;

            int fileId = 1000;

            Iterator<String> iterator = inputFiles.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    String path = iterator.next();
                    // a non-null state stops the loop without finishing the trace table
                    if (flowState != null) {
                        break;
                    }
                    try {
                        if (!cancelled) {
                            importFile(fileId, path, progressMonitor);
                            ++fileId;
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }
                    continue;
                }
                traceTableHuge.finishedAppending(null);
                break;
            }

            traceTableHuge = null;
            progressMonitor.setMessage_Level1(STRINGS[31]);

            new TraceTable_Huge_Wrapper(traceTableDirectory);

            progressMonitor.setMessage_Level1(STRINGS[11]);

            String filePath = Tools_FileSystem.confirmSubDirectoryExists(outputDirectory, STRINGS[2]);
            String parameterPath = Tools_FileSystem.confirmSubDirectoryExists(filePath, STRINGS[34]);

            fileTable.saveToPath(outputDirectory);

            String geoPath = parameterPath + "" + STRINGS[6];
            DatabaseConnection geoDatabase = DatabaseFactory.createDefaultAccessor(false, geoPath);

            long t0 = System.currentTimeMillis();

            geoDatabase.createTable(pointTable);
            geoDatabase.insertRows(pointTable, 0);

            geoDatabase.createTable(nodeTable);
            geoDatabase.insertRows(nodeTable, 0);

            geoDatabase.createTable(fileTable);
            geoDatabase.insertRows(fileTable, 0);

            long t1 = System.currentTimeMillis();
            long ms = t1 - t0;
            System.out.println(STRINGS[88] + Long.toString(ms));

            geoDatabase.addColumn(STRINGS[32], STRINGS[40], DataType.Bool);
            String idxName = String.format(STRINGS[90], STRINGS[72]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[65], STRINGS[72], DataType.Bool);

            idxName = String.format(STRINGS[48], STRINGS[72]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[7], STRINGS[8], DataType.Double);

            idxName = String.format(STRINGS[70], STRINGS[5], STRINGS[64]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[7], STRINGS[82], DataType.Double);

            idxName = String.format(STRINGS[19], STRINGS[67], STRINGS[18]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[7], STRINGS[27], DataType.Double);

            idxName = String.format(STRINGS[19], STRINGS[10], STRINGS[51]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[75], STRINGS[5], DataType.Double);

            idxName = String.format(STRINGS[28], STRINGS[5], STRINGS[39]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[75], STRINGS[67], DataType.Double);

            idxName = String.format(STRINGS[62], STRINGS[67], STRINGS[80]);
            geoDatabase.execute(idxName);
            geoDatabase.addColumn(STRINGS[75], STRINGS[10], DataType.Double);

            idxName = String.format(STRINGS[62], STRINGS[10], STRINGS[73]);
            geoDatabase.execute(idxName);

            String gridPath = outputDirectory + "" + STRINGS[57];
            gridConverter.save(gridPath);

            ParameterTree tool = new ParameterTree();
            Date date = new Date();
            String time = date.toString();

            tool.string_put(STRINGS[25], driverName);
            tool.string_put(STRINGS[94], gridSizeName);
            tool.string_put(STRINGS[30], dataMode);

            tool.bool_put(STRINGS[84], false);
            tool.bool_put(STRINGS[23], true);
            tool.bool_put(STRINGS[79], true);

            tool.int_put(STRINGS[93], pointTable.row_count());
            tool.int_put(STRINGS[20], nodeTable.row_count());
            tool.int_put(STRINGS[66], recordCount);

            tool.string_put(STRINGS[33], STRINGS[74]);
            tool.string_put(STRINGS[71], time);

            String parameterToolPath = outputDirectory + "" + STRINGS[60];
            tool.save(parameterToolPath);

            geoDatabase.close();
            geoDatabase = null;

            System.gc();

            return true;
        } catch (Exception e1) {
            ExceptionMonitor.add(e1);
            errorMessage = e1.getMessage();
            failed = true;
            return false;
        }
    }

    protected void importFile(int fileId, String path, IProgressMonitor progressMonitor) {
        String[] flowState = ArgumentSource.arguments();

        try {
            if (!Tools_FileSystem.exists_file(path)) {
                return;
            }

            String unixPath = Tools_FileSystem.convertToUnixFileName(path);

            File file = new File(unixPath);
            fileCounter = fileCounter + 1;

            int row = fileTable.row_increment();

            fileTable.putInt(row, fileIdColumn, fileCounter);
            fileTable.putString(row, fileNameColumn, file.getName());
            fileTable.putString(row, filePathColumn, file.getParent());

            String shotStr = STRINGS[81];
            String receiverStr = STRINGS[13];

            BufferedReader textReader = new BufferedReader(new FileReader(path));
            String line = textReader.readLine();

            // holds the cancel flag while reading, then the number of rows still to append
            int pendingRows;
            while (true) {
                if (line != null) {
                    pendingRows = cancelled ? 1 : 0;
                    if (flowState != null) {
                        break;
                    }
                    if (pendingRows == 0) {
                        ArrayList<String> authorizationLevel = Tools_Strings.tokenizer(line);

                        if (authorizationLevel.size() >= 7 && authorizationLevel.get(0).equalsIgnoreCase(shotStr)) {

                            pointCounter = pointCounter + 1;
                            lastTimeStamp = pointCounter;
                            int recordId = Integer.parseInt(authorizationLevel.get(1));
                            lastLatitude = Double.parseDouble(authorizationLevel.get(2));
                            lastLongitude = Double.parseDouble(authorizationLevel.get(3));
                            double latitude = Double.parseDouble(authorizationLevel.get(4));
                            double longitude = Double.parseDouble(authorizationLevel.get(5));
                            double elevation = Double.parseDouble(authorizationLevel.get(6));

                            int point = pointTable.row_increment();

                            pointTable.putInt(point, pointRecordId, pointCounter);

                            pointTable.putInt(point, pointRecordValue, recordId);

                            pointTable.putInt(point, pointFileId, fileId);
                            pointTable.putInt(point, pointFlag, 1);
                            pointTable.putDouble(point, pointX, lastLatitude);
                            pointTable.putDouble(point, pointY, lastLongitude);
                            pointTable.putDouble(point, pointLatitude, latitude);
                            pointTable.putDouble(point, pointLongitude, longitude);
                            pointTable.putDouble(point, pointElevation, elevation);

                            String message = String.format(STRINGS[89], recordCount, pointTable.row_count(),
                                    nodeTable.row_count());
                            progressMonitor.setMessage_Level1(message);
                        }

                        if (authorizationLevel.size() >= 6 && authorizationLevel.get(0).equalsIgnoreCase(receiverStr)) {

                            int nodeId = Integer.parseInt(authorizationLevel.get(1));
                            double x = Double.parseDouble(authorizationLevel.get(2));
                            double y = Double.parseDouble(authorizationLevel.get(3));
                            double z = Double.parseDouble(authorizationLevel.get(4));
                            double value = Double.parseDouble(authorizationLevel.get(5));

                            if (!nodeIndex.containsKey(nodeId)) {
                                row = nodeTable.row_increment();

                                nodeTable.putInt(row, nodeRecordId, nodeId);
                                nodeTable.putInt(row, nodeRecordCode, nodeId);
                                nodeTable.putInt(row, nodeFlagA, 1);
                                nodeTable.putInt(row, nodeFlagB, 1);
                                nodeTable.putDouble(row, nodeX, x);
                                nodeTable.putDouble(row, nodeY, y);
                                nodeTable.putDouble(row, nodeElevation, z);

                                nodeIndex.put(nodeId, row);
                            }

                            x = 0.5 * (x + lastLatitude);
                            y = 0.5 * (y + lastLongitude);

                            gridConverter.setWorldLocation(x, y);
                            int gridX = gridConverter.P;
                            int gridY = gridConverter.Q;

                            nodeCounter = nodeCounter + 1;
                            int traceRow = traceTable.row_increment();

                            try {
                                traceTable.putInt(traceRow, traceRecordType, 0);
                                traceTable.putInt(traceRow, traceSequence, nodeCounter);
                                traceTable.putInt(traceRow, traceFileId, fileCounter);
                                traceTable.putInt(traceRow, traceTimeStamp, lastTimeStamp);
                                traceTable.putInt(traceRow, traceNodeId, nodeId);
                                traceTable.putInt(traceRow, traceGridX, gridX);
                                traceTable.putInt(traceRow, traceGridY, gridY);
                                traceTable.putFloat(traceRow, traceValue, (float) value);

                                if (traceTable.row_count() > 5000) {
                                    traceTableHuge.appendTable(traceTable);
                                    traceTable.row_clear(false);
                                }
                            } catch (Exception e3) {
                                throw wrapException(e3);
                            }

                            ++recordCount;
                        }

                        line = textReader.readLine();
                        if (flowState == null) {
                            continue;
                        }
                    }
                }
                pendingRows = traceTable.row_count();
                break;
            }

            try {
                if (pendingRows > 0) {
                    traceTableHuge.appendTable(traceTable);
                    traceTable.row_clear(false);
                }
            } catch (Exception e2) {
                throw wrapException(e2);
            }

            textReader.close();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
