package com.BrasaLin.AVO;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Action.Export.ExportAction;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Geometry.ProjectGeometry;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.DatabaseFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Refraction.Database.FileRerouteDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AvoProject {

    protected int openCount = 0;
    protected ParameterTree parameters;
    protected String parameterPath;
    protected int counter = 0;

    /** Indices used to quick-copy header values. */
    protected int[] headerIndices = new int[50];
    /** Data types of the columns of the copied table. */
    protected DataType[] columnTypes = new DataType[50];
    /** Whether each column holds floating-point values. */
    protected boolean[] columnIsFloat = new boolean[50];

    protected Table_Abstract fileTable;
    protected ArrayList<AvoFileEntry> fileEntries = new ArrayList<AvoFileEntry>();

    public static class AvoFileEntry {
        public String fileName;
        public String directory;
        public String fullPath;
        public int fileId;
        public ISeismicFile seismicFile;
        private static boolean quiet;

        static {
            if (getQuiet() == false)
                setQuiet(true);
        }

        public static void setQuiet(boolean value) {
            AvoFileEntry.quiet = value;
        }

        public static boolean getQuiet() {
            return quiet;
        }

        public static boolean isLoud() {
            return getQuiet() == false;
        }
    }

    public ParameterTree getParameters() {
        return parameters;
    }

    public ArrayList<AvoFileEntry> getFileEntries() {
        return fileEntries;
    }

    /**
     * @param fileId ID of the requested file.
     * @return Path to the requested file.
     * @throws Exception if file is not found.
     */
    public String getFilePath(int fileId) throws Exception {
        final boolean isQuiet = AvoFileEntry.getQuiet();
        try {
            for (AvoFileEntry entry : fileEntries) {
                if (entry.fileId == fileId) return entry.fullPath;
                if (!isQuiet) break;
            }
            throw new Exception(strings[28] + fileId);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public int getMaxSamplesPerTrace() {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            int count = 0;
            for (AvoFileEntry entry : fileEntries) {
                if (entry.seismicFile != null) {
                    count = Math.max(count, entry.seismicFile.samplesPerTrace());
                }
                if (isLoud) break;
            }
            return count;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return 0;
        }
    }

    public ProjectGeometry getGeometry() {
        return geometry;
    }

    public String getGeometryPath() {
        return geometryPath;
    }

    public PolygonPaintable getPolygon() {
        return polygon;
    }

    public void savePolygon() {
        try {
            polygon.save(polygonPath);
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygon);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public ActionQueue getActionQueue() {
        return actionQueue;
    }

    public void openRefractionWindow() {
        try {
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            ActionWindow refractionApplication = (ActionWindow) componentManager.showAndLockComponent(ActionWindow.class.getName(), strings[18], strings[8]);
            refractionApplication.mode = ActionWindow.Mode.Refraction;
            refractionApplication.start(null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void runAction(BaseAction action) {
        try {
            actionQueue.clear();
            actionQueue.add(action);
            openRefractionWindow();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public Database getDatabase() {
        return database;
    }

    public TraceTable_Huge_Wrapper getTraceTable() {
        return traceTable;
    }

    public void closeTraceTable() {
        traceTable = null;
    }

    public void openTraceTable() {
        try {
            String path = projectPath + "" + strings[26];
            traceTable = new TraceTable_Huge_Wrapper(path);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void runExportAndImport() {
        try {
            ExportAction export = new ExportAction();
            export.parameters.string_put(strings[15], strings[49]);
            ImportAction import_ = new ImportAction();
            import_.parameters.string_put(strings[15], strings[48]);
            actionQueue.clear();
            actionQueue.add(export);
            actionQueue.add(import_);
            openRefractionWindow();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public Table_Abstract getHeaderTable() {
        return headerTable;
    }

    public HashMap_Integer getIdMap() {
        return idMap;
    }

    protected void defineHeaders(Ensemble ensemble, Table_Abstract headerTable) {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            try {
                if (this.headerIndices.length <= headerTable.column_count()) {
                    this.headerIndices = new int[headerTable.column_count() + 20];
                }
            } catch (Exception ex) {throw wrapException(ex); }
            try {
                if (this.columnTypes.length <= headerTable.column_count()) {
                    this.columnTypes = new DataType[headerTable.column_count() + 20];
                }
            } catch (Exception ex) {throw wrapException(ex); }
            try {
                if (this.columnIsFloat.length <= headerTable.column_count()) {
                    this.columnIsFloat = new boolean[headerTable.column_count() + 20];
                }
            } catch (Exception ex) {throw wrapException(ex); }
            String tableName = headerTable.name();
            for (int column = 0; column < headerTable.column_count(); column++) {
                String columnName = headerTable.column_name(column);
                try {
                    columnTypes[column] = headerTable.column_type(column);
                    this.headerIndices[column] = ensemble.dictionary().addEntry(tableName, columnName, this.columnTypes[column]);
                    if (isLoud) {
                        break;
                    }
                } catch (Exception ex) {throw wrapException(ex); }
                try {
                    this.columnIsFloat[column] = columnTypes[column] == DataType.Double || columnTypes[column] == DataType.Float;
                } catch (Exception ex) {throw wrapException(ex); }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void fillHeaders(Ensemble ensemble) {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            if (ensemble.dictionary().containsEntry(strings[35], strings[36])) {
                int sortByIndex = ensemble.dictionary().getEntryIndex(strings[35], strings[36]);
                int rowIndex = ensemble.dictionary().addEntry(strings[46], strings[29], DataType.Int);
                defineHeaders(ensemble, headerTable);
                for (int i = 0; i < ensemble.traceCount(); i++) {
                    Column_Abstract header = ensemble.trace(i).header();
                    int id = header.getInt(sortByIndex);
                    int row = idMap.get(id);
                    header.putInt(rowIndex, row);
                    if (isLoud) {
                        return;
                    }
                    for (int column = 0; column < headerTable.column_count(); column++) {
                        int index = this.headerIndices[column];
                        boolean isFloat = this.columnIsFloat[column];
                        if (isLoud) {
                            break;
                        }
                        try {
                            if (isFloat) {
                                header.putDouble(index, headerTable.getDouble(row, column));
                                if (!isLoud) {
                                    continue;
                                }
                            }
                            header.putInt(index, headerTable.getInt(row, column));
                            if (isLoud) {
                                break;
                            }
                        } catch (Exception ex) {
                            throw wrapException(ex);
                        }
                    }
                    if (isLoud) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void prepareEnsemble(Ensemble ensemble, boolean resetDisplay, boolean fillHeaders) {
        final boolean isQuiet = AvoFileEntry.getQuiet();
        try {
            for (int i = 0; i < ensemble.traceCount(); i++) {
                try {
                    ensemble.trace(i).selected = false;
                    ensemble.trace(i).marked = false;
                    if (!isQuiet) {
                        return;
                    }
                } catch (Exception ex) {throw wrapException(ex); }
            }
            fillHeaders(ensemble);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void computeTraceTimes(Ensemble ensemble) {
        final boolean isQuiet = AvoFileEntry.getQuiet();
        try {
            ensemble.dictionary().getEntryIndex(strings[0], strings[43]);
            int depthIndex = ensemble.dictionary().getEntryIndex(strings[35], strings[14]);
            int headerIndex1 = ensemble.dictionary().addEntry(strings[35], strings[23], DataType.Double);
            int headerIndex2 = ensemble.dictionary().addEntry(strings[35], strings[24], DataType.Double);
            int indexShift = ensemble.dictionary().getEntryIndex(strings[35], strings[25]);

            double A = 0;
            double B = 0;
            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                int shift = trace.header().getInt(indexShift);
                try {
                    if (!isQuiet)
                        return;
                } catch (Exception ex) {throw wrapException(ex); }
                if (shift > 0) {
                    A = trace.data().getFirstSampleCoord_WithShifts() + shift * trace.data().getSampleInterval();
                    B = A + 20;
                } else {
                    double depth = trace.header().getDouble(depthIndex);
                    int index = (int) (depth / stepE);
                    if (index < 0) index = 0;
                    if (index > primaryInterp.length - 1) index = primaryInterp.length - 1;
                    A = primaryInterp[index];
                    index = (int) (depth / stepB);
                    if (index < 0) index = 0;
                    if (index > secondaryInterp.length - 1) index = secondaryInterp.length - 1;
                    B = secondaryInterp[index];
                }
                trace.header().putDouble(headerIndex1, A);
                trace.header().putDouble(headerIndex2, B);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void loadEnsemble(Ensemble ensemble, int rowID, boolean recompute) {
        try {
            long startTime = System.currentTimeMillis();

            try {
                ensemble.clearTraces(false);
                traceTable.populateEnsemble(ensemble, strings[34], rowID, rowID);
            } catch (Exception ex) {throw wrapException(ex); }

            prepareEnsemble(ensemble, true, true);
            if (recompute) populateFromFiles(ensemble, false, true);

            computeTraceTimes(ensemble);
            long endTime = System.currentTimeMillis();
            System.out.println(strings[50] + Long.toString(endTime - startTime));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void populateFromFiles(Ensemble ensemble, boolean isResample, boolean isSampleInterval) {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            ensemble.sortLong(0, strings[35], strings[4], strings[35], strings[10]);
            for (AvoFileEntry entry : fileEntries) {
                try {
                    if (isLoud) {
                        break;
                    }
                    if (entry.seismicFile != null) {

                        if (entry.seismicFile instanceof Segy) {
                            Segy file = (Segy) entry.seismicFile;
                            try {
                                file.keepOpen = true;
                                file.populateEnsembleWithData(ensemble, entry.fileId);
                                binaryHeader = file.binaryHeader();
                                fileName = file.fileName();
                                ebcdicHeader = file.ebcdicBytes();
                                if (isLoud) {
                                    break;
                                }
                            } catch (Exception ex) {throw wrapException(ex); }
                        } else {
                            try {
                                entry.seismicFile.populateEnsembleWithData(ensemble, entry.fileId);
                            } catch (Exception ex) {throw wrapException(ex); }
                        }
                    }
                } catch (Exception ex) {throw wrapException(ex); }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void openProject(String _name) throws Exception {
        final boolean isQuiet = AvoFileEntry.getQuiet();
        String openName = projectName;
        try {
            try {
                if (projectName != null)
                    throw new Exception(strings[40]);
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            this.projectName = _name;

            String tempPath = SharedApplicationData.avoProjectPath();
            try {
                projectPath = tempPath + "" + projectName;
                if (!Tools_FileSystem.exists_path(projectPath)) {
                    throw new Exception(strings[12]);
                }
            } catch (Exception ex) {
                throw wrapException(ex);
            }
            parameterPath = projectPath + "" + strings[16];
            parameters = new ParameterTree();
            parameters.read(parameterPath);
            openCount = parameters.int_get(strings[44], 1);
            parameters.int_put(strings[20], openCount + 1);

            String driver = parameters.string_get(strings[13], strings[47]);
            SharedApplicationData.singleton().setDatabaseDriver(driver);

            dataPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[38]);

            loadFileEntries(true);

            polygonPath = projectPath + "" + strings[31];
            polygon.load(polygonPath);

            String dbPath = projectPath + "" + strings[30];
            database = DatabaseFactory.open(false, dbPath);
            loadHeaderTable();

            final String gatherTable = strings[32];
            String gatherPath = projectPath + "" + gatherTable;
            traceTable = new TraceTable_Huge_Wrapper(gatherPath);

            final String eCurvePath = strings[41];
            loadCurve(eCurvePath, false);

            final String bCurvePath = strings[1];
            loadCurve(bCurvePath, true);

            computeWeightedAverage();
            geometryPath = projectPath + "" + strings[27];
            geometry.read(geometryPath);

        } catch (Exception ex) {
            projectName = openName;
            ExceptionMonitor.add(ex);
            throw ex;
        }

        try {
            if (!isQuiet)
                RefractionProject.initialize(new RefractionProject[3]);
        } catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    protected void loadCurve(String filename, boolean isPrimary) {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            String path = projectPath + "" + filename;
            BufferedReader reader = new BufferedReader(new FileReader(path));

            String headerLine = reader.readLine();
            ArrayList<String> tokens = Tools_Strings.tokenizer_space(headerLine, false);
            int size = Integer.parseInt(tokens.get(0));
            double step = Double.parseDouble(tokens.get(1));

            double[] f = new double[size];
            double[] g = new double[size];
            int n1 = 0;
            int n2 = 0;
            int n3 = -9999;

            String valueLine = reader.readLine();
            while (valueLine != null) {
                tokens = Tools_Strings.tokenizer_space(valueLine, false);
                try {
                    g[n1] = Double.parseDouble(tokens.get(0));
                    f[n1] = Double.parseDouble(tokens.get(1));
                    if (isLoud) {
                        break;
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
                try {
                    if (f[n1] > 0.5) {
                        if (n3 < 0) {
                            n3 = n1;
                        }
                        n2 = n1;
                    }
                } catch (Exception ex) {
                    throw wrapException(ex);
                }
                valueLine = reader.readLine();
                n1++;
            }
            reader.close();

            n1 = n2;
            while (n1 < size) {
                try {
                    g[n1] = g[n2];
                    n1++;
                    if (isLoud)
                        break;
                } catch (Exception ex) {throw wrapException(ex); }
            }
            n1 = 0;
            while (n1 < n3) {
                try {
                    g[n1] = g[n3];
                    n1++;
                    if (isLoud)
                        break;
                } catch (Exception ex) {throw wrapException(ex); }
            }

            // interpolate values whose flag is below 0.5 from the nearest flagged neighbours
            for (n1 = n3 + 1; n1 < n2; n1++) {
                if (f[n1] < 0.5) {
                    int ta = n1 + 1;
                    while (f[ta] < 0.5) {
                        ta++;
                        if (isLoud)
                            break;
                    }
                    int tb = n1 - 1;
                    while (f[tb] < 0.5) {
                        tb--;
                        if (isLoud)
                            break;
                    }
                    double a = (g[ta] - g[tb]) / (ta - tb);
                    double b = g[ta] - a * ta;
                    g[n1] = a * n1 + b;
                }
                System.out.println(String.format(strings[45], n1, (int) f[n1], (float) g[n1]));
            }

            if (isPrimary) {
                stepE = step;
                primaryRaw = f;
                primaryInterp = g;
            } else {
                stepB = step;
                secondaryRaw = f;
                secondaryInterp = g;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void loadFileEntries(boolean offerReroute) throws Exception {
        final boolean isLoud = AvoFileEntry.isLoud();
        try {
            fileEntries.clear();
            boolean filesMissing = false;

            String dataFormat = parameters.string_get(strings[51]);
            dataFormat.equalsIgnoreCase(strings[5]);
            dataFormat.equalsIgnoreCase(strings[9]);

            fileTable = Table_Memory.readTable(projectPath, strings[33]);
            if (fileTable != null) {

                int columnID = fileTable.column_indexOfColumn(strings[11]);
                int columnName = fileTable.column_indexOfColumn(strings[42]);
                int columnPath = fileTable.column_indexOfColumn(strings[3]);

                for (int row = 0; row < fileTable.row_count(); row++) {
                    AvoFileEntry entry = new AvoFileEntry();
                    try {
                        entry.fileId = fileTable.getInt(row, columnID);
                        entry.fileName = fileTable.getString(row, columnName);
                        entry.directory = fileTable.getString(row, columnPath);
                        entry.fullPath = entry.directory + "" + entry.fileName;
                        boolean exists = Tools_FileSystem.exists_file(entry.fullPath);
                        if (isLoud)
                            break;
                        if (exists) {
                            Segy segy = new Segy();
                            try {
                                segy.setFileName(entry.fullPath);
                                if (segy.isFileOK()) {
                                    entry.seismicFile = segy;
                                }
                            } catch (Exception ex) {throw wrapException(ex); }
                        }
                    } catch (Exception ex) {throw wrapException(ex); }
                    fileEntries.add(entry);
                }

                if (filesMissing) {
                    JOptionPane.showMessageDialog(null, strings[22], "", JOptionPane.ERROR_MESSAGE);
                    if (offerReroute) {
                        new FileRerouteDialog();
                        loadFileEntries(false);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void loadHeaderTable() {
        try {
            this.headerTable = database.readTable(strings[6], strings[7], 0);
            idMap = headerTable.createMapID();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public boolean isWeightedAverageValid() {
        return weightedAverageValid;
    }

    public double getWeightedAverage() {
        return weightedAverage;
    }

    public void computeWeightedAverage() {
        final boolean isQuiet = AvoFileEntry.getQuiet();

        try {
            this.weightedAverageValid = false;
            if (!headerTable.column_exists(strings[2]))
                return;

            headerTable.column_indexOfColumn(strings[37]);
            headerTable.column_indexOfColumn(strings[19]);
            int weightID = headerTable.column_indexOfColumn(strings[21]);
            int elevationID = headerTable.column_indexOfColumn(strings[39]);
            int velocityID = headerTable.column_indexOfColumn(strings[17]);

            double sumA = 0;
            double sumB = 1e-20;
            for (int row = 0; row < headerTable.row_count(); row++) {
                double elev = headerTable.getDouble(row, elevationID);
                double velo = headerTable.getDouble(row, velocityID);
                double weight = headerTable.getDouble(row, weightID);
                try {
                    if (!isQuiet)
                        return;
                    if (weight > 0 && velo > 0 && elev > 0) {
                        sumA += velo * elev * weight;
                        sumB += velo * elev;
                    }
                } catch (Exception ex) {throw wrapException(ex); }
            }

            weightedAverage = sumA / sumB;
            this.weightedAverageValid = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected static AvoProject instance;
    public static AvoProject getInstance() {
        try {
            try {
                if (instance == null)
                    instance = new AvoProject();
            } catch (Exception ex) {throw wrapException(ex); }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
        return instance;
    }

    protected ProjectGeometry geometry = new ProjectGeometry();
    protected String geometryPath;

    protected PolygonPaintable polygon = new PolygonPaintable();
    protected String polygonPath = "";

    protected ActionQueue actionQueue = new ActionQueue();

    protected AvoProject() {}

    private static final String[] strings;
    protected String projectName = null;

    protected String projectPath;
    protected String dataPath;
    protected Database database;
    protected TraceTable_Huge_Wrapper traceTable;
    protected Table_Abstract headerTable;
    protected HashMap_Integer idMap;
    public String fileName;
    public Segy_FileHeader binaryHeader;
    public byte[] ebcdicHeader;
    protected double stepB;
    protected double[] secondaryRaw;
    protected double[] secondaryInterp;
    protected double stepE;
    protected double[] primaryRaw;
    protected double[] primaryInterp;
    protected boolean weightedAverageValid = false;
    protected double weightedAverage = 1;

    private static Exception wrapException(Exception ex) {
        return ex;
    }

    // Decodes the string table from two encoded texts, each read as length-prefixed chunks.
    static {
        String[] decoded = new String[52];
        int count = 0;
        String text = "";
        int textLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 7;
        boolean secondText = false;
        while (true) {
            position++;
            String token = text.substring(position, position + chunkLength);
            char[] t = token.toCharArray();
            for (int x = 0; x < t.length; x++) {
                int mask;
                switch (x % 7) {
                    case 0: mask = 33; break;
                    case 1: mask = 11; break;
                    case 2: mask = 84; break;
                    case 3: mask = 63; break;
                    case 4: mask = 83; break;
                    case 5: mask = 104; break;
                    default: mask = 103; break;
                }
                t[x] = (char) (t[x] ^ (key ^ mask));
            }
            decoded[count++] = new String(t).intern();
            position += chunkLength;
            if (position < textLength) {
                chunkLength = text.charAt(position);
                continue;
            }
            if (secondText)
                break;
            secondText = true;
            text = "";
            textLength = "".length();
            chunkLength = '\r';
            position = -1;
            key = 38;
        }
        strings = decoded;
        instance = null;
    }
}
