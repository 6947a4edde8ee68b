package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.RefractionContext;

/**
 * Volume Dataset.
 * This class encapsulates the data and tools for one single dataset. These datasets may have an associated Segy dataset
 * that will be available for processing.
 * <p>The class does not do any preliminary validity checks on the data path or project.</p>
 */
public class VolumeDataset {
    protected String name;
    protected String path;
    protected String dataPath;
    protected ParameterTree parameters = new ParameterTree();
    protected GeometryWriter geometry = new GeometryWriter();
    protected String geometryPath;
    protected String format;
    public int traceCount;
    protected Table_Abstract table;
    protected Segy segy = new Segy();
    protected DatabaseConnection database;
    protected String databaseDirectory;
    protected String databasePath;

    /**
     * Initializes the class and reads general information about the supplied dataset.
     *
     * @param dataset The dataset name
     */
    public VolumeDataset(String dataset) {
        try {
            name = dataset;
            path = VolumeManager.getInstance().getDataPath() + name;
            String pathCopy = path + VolumeDataset.strings[30];
            parameters.read(pathCopy);
            traceCount = parameters.int_get(VolumeDataset.strings[16], 0);
            format = parameters.string_get(VolumeDataset.strings[8], VolumeDataset.strings[21]);
            geometryPath = (path + VolumeDataset.strings[27]);
            geometry.open(geometryPath);
            readSegyFile(true);
            dataPath = Tools_FileSystem.confirmSubDirectoryExists(path, VolumeDataset.strings[4]);
            databaseDirectory = (path + VolumeDataset.strings[2]);
            databasePath = (databaseDirectory + VolumeDataset.strings[13]);
            database = DriverAdapterFactory.createConfiguredAdapter(false, databasePath);
            loadTable();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the dataset name.
     *
     * @return the dataset name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the path to the Dataset.
     *
     * @return the data path
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the internal path to internal data in the dataset.
     *
     * @return the data path
     */
    public String getDataPath() {
        return dataPath;
    }

    /**
     * Get the parameter tree.
     *
     * @return the parameter tree
     */
    public ParameterTree getParameters() {
        return parameters;
    }

    /**
     * Get the geometry file associated with this dataset.
     *
     * @return the geometry manager
     */
    public GeometryWriter getGeometry() {
        return geometry;
    }

    /**
     * Checks whether the dataset format matches the expected format name.
     *
     * @return true, if format
     */
    public boolean isFormat() {
        return format.equalsIgnoreCase(VolumeDataset.strings[10]);
    }

    /**
     * Get the number of traces for this dataset.
     *
     * @return the number of traces
     */
    public int getTraceCount() {
        return traceCount;
    }

    /**
     * Get the table associated with the dataset.
     *
     * @return the table
     */
    public Table_Abstract getTable() {
        return table;
    }

    /**
     * Get the samples per trace.
     * This information is extracted from the general Segy file.
     *
     * @return the samples per trace
     */
    public int getSamplesPerTrace() {
        return segy.samplesPerTrace();
    }

    /**
     * Get the sample rate.
     *
     * @return the sample rate
     */
    public float getSampleInterval() {
        return segy.sampleInterval();
    }

    /**
     * Get the database connection of the dataset.
     *
     * @return the database connection
     */
    public DatabaseConnection getDatabase() {
        return database;
    }

    /**
     * Loads the table.
     * Assumes all necessary information has been set.
     */
    public void loadTable() {
        try {
            String tableName = VolumeDataset.strings[28];
            table = database.readTable(VolumeDataset.strings[11], tableName, Pecos.B);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns the 'int' value of the row closest to the given coordinates.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the nearest int
     * @throws java.lang.Exception The exception
     */
    public int getNearestInt(double x, double y) throws Exception {
        try {
            if (isFormat()) {
                throw new Exception(VolumeDataset.strings[9]);
            }
            int index = findNearestIndex(x, y);
            int column = table.column_indexOfColumn(VolumeDataset.strings[6]);
            return table.getInt(index, column);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Given x,y coordinates, find the row index of the table that is closest to those coordinates.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the nearest index
     * @throws java.lang.Exception The exception
     */
    public int findNearestIndex(double x, double y) throws Exception {
        RefractionContext[] models = VolumeManager.getRefractionModels();
        try {
            int index = 0;
            double distance = 1.0e60;
            int xIndex = table.column_indexOfColumn(VolumeDataset.strings[17]);
            int yIndex = table.column_indexOfColumn(VolumeDataset.strings[22]);
            for (int i = 0; i < table.row_count(); ++i) {
                double xDelta = x - table.getDouble(i, xIndex);
                double yDelta = y - table.getDouble(i, yIndex);
                double total = xDelta * xDelta + yDelta * yDelta;
                int comparison = Double.valueOf(total).compareTo(distance);
                if (models == null) {
                    return comparison;
                }
                if (comparison < 0) {   //Less than
                    index = i;
                    distance = total;
                }
                if (models == null) {
                    break;
                }
            }
            return index;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Load the segy file.
     *
     * @param standalone the flag as standalone
     * @throws java.lang.Exception The exception
     */
    public void readSegyFile(boolean standalone)
            throws Exception {
        try {
            String fname = parameters.string_get(VolumeDataset.strings[23], VolumeDataset.strings[26]);
            segy.setFileName(fname);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Fill the given ensemble with traces and header information from the specified table.
     *
     * @param ensemble   Ensemble
     * @param tbl        Table to load into ensemble
     * @param loadTraces The traces should be (re)loaded from the segy file?
     */
    protected void fillEnsemble(Ensemble ensemble, Table_Abstract tbl, boolean loadTraces) {
        try {
            ensemble.clearTraces(false);
            tbl.fillEnsemble(ensemble);
            if (loadTraces) {
                populateEnsemble(ensemble);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Retrieve the specified table.
     *
     * @param filter Name of the table
     * @return the table
     */
    public Table_Abstract queryTable(String filter) {
        try {
            String tableName = VolumeDataset.strings[18] + filter;
            return database.readTable(VolumeDataset.strings[7], tableName, Pecos.B);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    /**
     * Search for the specified table and copy it into the supplied ensemble, together with the traces.
     *
     * @param ensemble Ensemble to hold the traces and associated header data
     * @param filter   Name of the table
     */
    public void loadEnsemble(Ensemble ensemble, String filter) {
        try {
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Load a range of values
     *
     * @param ensemble   Ensemble to hold the traces
     * @param m_minimum  The minimum
     * @param m_maximum  The maximum
     * @param loadTraces The traces should be (re)loaded from the segy file?
     * @throws java.lang.Exception The exception
     */
    public void loadEnsembleRange(Ensemble ensemble, int m_minimum, int m_maximum, boolean loadTraces)
            throws Exception {
        RefractionContext[] models = VolumeManager.getRefractionModels();
        try {
            if (!isFormat()) {
                throw new Exception(VolumeDataset.strings[14]);
            }
            String fmt = VolumeDataset.strings[0];
            String filter = String.format(fmt, m_minimum, m_maximum);
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, loadTraces);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        if (models == null) {
            RefractionContext.setCounts(new int[4]);
        }
    }

    /**
     * Use the given serial number to load the matching ensemble.
     *
     * @param ensemble      Ensemble to hold the traces
     * @param serialNumber  Name of the table to be loaded
     * @param bWithTraces True if the Segy traces should also be read
     * @throws java.lang.Exception The exception
     */
    public void loadEnsembleByIndex(Ensemble ensemble, int serialNumber, boolean bWithTraces)
            throws Exception {
        try {
            if (!isFormat()) {
                throw new Exception(VolumeDataset.strings[24]);
            }
            String tableID = String.valueOf(serialNumber);
            String filter = VolumeDataset.strings[5] + tableID;
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, bWithTraces);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Use the given serial number to load the matching ensemble.
     *
     * @param ensemble      Ensemble to hold the traces
     * @param serialNumber  Name of the table to be loaded
     * @param bWithTraces True if the Segy traces should also be read
     * @throws java.lang.Exception The exception
     */
    public void loadEnsembleByNumber(Ensemble ensemble, int serialNumber, boolean bWithTraces)
            throws Exception {
        try {
            if (!isFormat()) {
                throw new Exception(VolumeDataset.strings[14]);
            }
            String tableID = String.valueOf(serialNumber);
            String filter = VolumeDataset.strings[25] + tableID;
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, bWithTraces);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Use the given Segy record number to load the matching ensemble.
     *
     * @param ensemble     Ensemble to hold the traces
     * @param segyRecord   Segy record number
     * @param loadTraces The traces should be (re)loaded from the segy file?
     * @throws java.lang.Exception The exception
     */
    public void loadEnsembleByRecord(Ensemble ensemble, int segyRecord, boolean loadTraces)
            throws Exception {
        try {
            if (isFormat()) {
                throw new Exception(VolumeDataset.strings[29]);
            }
            String tableID = String.valueOf(segyRecord);
            String filter = VolumeDataset.strings[12] + tableID;
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, loadTraces);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Load all ensembles for the supplied dataset into the supplied ensemble.
     *
     * @param ensemble   Ensemble to hold the traces
     * @param loadTraces The traces should be (re)loaded from the segy file?
     * @throws java.lang.Exception The exception
     */
    public void loadAllEnsembles(Ensemble ensemble, boolean loadTraces)
            throws Exception {
        try {
            if (isFormat()) {
                throw new Exception(VolumeDataset.strings[9]);
            }
            String filter = VolumeDataset.strings[3];
            Table_Abstract tbl = queryTable(filter);
            fillEnsemble(ensemble, tbl, loadTraces);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Populates ensemble with headers and data.
     *
     * @param ensemble the ensemble to populate
     */
    public void populateEnsemble(Ensemble ensemble) {
        try {
            int primaryKey = 0;
            String id = VolumeDataset.strings[11];
            String addend = VolumeDataset.strings[15];
            ensemble.sortLong(primaryKey, id, addend, id, VolumeDataset.strings[20]);
            ensemble.dictionary().addEntry(id, VolumeDataset.strings[19], DataType.Int);
            Tools_Ensemble.setHeaderValue(ensemble, id, VolumeDataset.strings[1], primaryKey, 1000, primaryKey);
            segy.populateEnsembleWithData(ensemble, 1000);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[31];
        int count = 0;

        String encoded = "";
        int length = "".length();

        char chunkLength = (char) 37;
        int position = (-1);
        outer:
        while (true) {
            int baseKey = ((char) 83);
            position += 1;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = (-1);
            do {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                for (int index = 0, size = chars.length; index < size; index += 1) {
                    char original = chars[index];
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 50;
                            break;
                        case 1:
                            key = 32;
                            break;
                        case 2:
                            key = 41;
                            break;
                        case 3:
                            key = 114;
                            break;
                        case 4:
                            key = 70;
                            break;
                        case 5:
                            key = 118;
                            break;
                        default:
                            key = 55;
                            break;
                    }
                    chars[index] = ((char) (original ^ (baseKey ^ key)));
                }
                switch (currentMode) {
                    case 0:
                        decoded[count++] = new String(chars).intern();
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = new String(chars).intern();
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = (char) 6;
                        position = (-1);
                        break;
                }
                baseKey = ((char) 86);
                position += 1;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            } while (true);
        }
    }
}
