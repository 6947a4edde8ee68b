/*
 * Represents one dataset folder under the data directory of the open Volume. The constructor reads
 * a parameter tree and a geometry, points a Segy reader at the file named in the parameters, makes
 * sure a work folder exists, opens a separate JDBC session under the dataset's table folder and
 * loads a main table. The nearest-row lookups scan that table by squared longitude/latitude
 * distance. The ensemble loaders build a table name, read that table into an Ensemble and can then
 * sort it and fill trace samples from Segy. A Volume must already be open before construction,
 * because the dataset path is built from its data directory. The static status counter is shared
 * with Volume.initialize.
 */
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
import com.BrasaLin.Geometry.Geometry;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Refraction.RefractionContext;

public class VolumeData {

    /**
     * Built by the static initializer with 31 entries. They serve as file names, parameter keys
     * and defaults, column and table names, table-name prefixes and exception messages.
     */
    private static final String[] lookupStrings;

    protected String name;
    protected String dataPath;
    protected String workDirectory;
    protected ParameterTree parameters = new ParameterTree();
    protected Geometry geometry = new Geometry();
    protected String parameterFile;
    /**
     * Read from the parameters with a default. hasDataType compares it against entry 4 without
     * regard to case.
     */
    protected String stringSetting;
    /**
     * Taken from the parameters, with 0 passed as the default.
     */
    public int headerCount;
    protected Table_Abstract table;
    /**
     * Created with no file. configureSegy sets its file name, and the two sample getters ask it
     * directly.
     */
    protected Segy segy = new Segy();
    protected Database database;
    protected String tableDirectory;
    protected String databaseFile;

    public String getName() { return name; }
    public String getDataPath() { return dataPath; }
    public String getDirectory() { return workDirectory; }
    public ParameterTree getParameters() { return parameters; }
    public Geometry getGeometry() { return geometry; }
    public boolean hasDataType() { return stringSetting.equalsIgnoreCase(lookupStrings[4]); }

    public int getHeaderCount() { return headerCount; }
    public Table_Abstract getTable() { return table; }

    public int getSampleCount() { return segy.samplesPerTrace(); }
    public float getSampleInterval() { return segy.sampleInterval(); }

    public Database getDatabase() { return database; }


    /**
     * The order of steps matters. dataPath is needed by every later file name, the parameters feed
     * configureSegy, and loadTable needs the session. If a step throws, the steps after it are
     * skipped and their fields keep their initial values; the exception is recorded but not
     * rethrown.
     */
    public VolumeData(String nameTemp) {
        try {
            name = nameTemp;
            dataPath = Volume.getInstance().getDataDirectory() + "" + name;

            String projectionFile = dataPath + "" + lookupStrings[6];
            parameters.read(projectionFile);

            headerCount = parameters.int_get(lookupStrings[27], 0);
            stringSetting = parameters.string_get(lookupStrings[0], lookupStrings[22]);

            parameterFile = dataPath + "" + lookupStrings[20];
            geometry.load(parameterFile);

            configureSegy(true);

            workDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataPath, lookupStrings[9]);
            tableDirectory = dataPath + "" + lookupStrings[10];

            databaseFile = tableDirectory + "" + lookupStrings[14];
            // This session is opened separately from the session held by Volume.
            database = JdbcTableTools.createDefaultSession(false, databaseFile);

            loadTable();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * If the read fails, the failure is recorded and the table field keeps whatever it held
     * before.
     */
    public void loadTable() {
        try {
            String tableName = lookupStrings[21];
            table = database.readTable(lookupStrings[30], tableName, Pecos.B);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Scans every row and keeps the first row with the smallest squared Euclidean distance,
     * measured on the raw column values with no spherical correction. Ties keep the earlier row
     * because only a strictly smaller distance replaces it. An empty table gives 0. Example: for
     * the point (1,1), a row at (0,0) gives 2 and a row at (2,1) gives 1, so index 1 is returned.
     */
    public int findNearestIndex(double longitude, double latitude) throws Exception {

        int statusTemp = getStatus();

        try {
            int indexTemp = 0;
            // Large enough that the first finite distance replaces it.
            double minimumDistance = 1.e60;

            int xColumn = table.column_indexOfColumn(lookupStrings[3]);
            int yColumn = table.column_indexOfColumn(lookupStrings[15]);

            for (int i = 0; i < table.row_count(); i++) {
                double x = longitude - table.getDouble(i, xColumn);
                double y = latitude - table.getDouble(i, yColumn);
                double distance = x * x + y * y;

                // A three-way comparison: -1 means closer, 0 means equal and 1 means farther than
                // the best distance so far.
                int comparison = distance < minimumDistance ? -1 : distance == minimumDistance ? 0 : 1;
                if (statusTemp == 0){
                    return comparison;
                }

                if (comparison < 0){
                    minimumDistance = distance;
                    indexTemp = i;
                }

                if (statusTemp == 0){
                    break;
                }
            }
            return indexTemp;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Rejects the call when hasDataType is true. Otherwise it reads an int column from the row
     * found by findNearestIndex.
     */
    public int getNearestValue(double longitude, double latitude) throws Exception {
        try {
            if (hasDataType())
                throw new Exception(lookupStrings[11]);

            int t = findNearestIndex(longitude, latitude);
            int column = table.column_indexOfColumn(lookupStrings[1]);
            return table.getInt(t, column);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The file name comes from the parameters, with entry 29 as its default. The flag argument is
     * not read.
     */
    public void configureSegy(boolean track) throws Exception {
        try {
            String filename = parameters.string_get(lookupStrings[5], lookupStrings[29]);
            segy.setFileName(filename);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Clears the traces, fills headers from the table and then optionally loads samples. A null
     * table throws inside the try block, and that failure is only recorded.
     */
    protected void fillEnsemble(Ensemble ensemble, Table_Abstract table, boolean populateData) {
        try {
            ensemble.clearTraces(false);
            table.fillEnsemble(ensemble);
            if (populateData)
                populateEnsemble(ensemble);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * The table name is entry 24 followed by the postfix. The method returns null on failure, and
     * fillEnsemble then records that as its own failure.
     */
    public Table_Abstract loadTableByName (String postfix) {
        try {
            String tableName = lookupStrings[24] + postfix;
            return database.readTable(lookupStrings[17], tableName, Pecos.B);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    /**
     * Always loads trace samples. Because every step swallows errors, this method never reports
     * failure to its caller.
     */
    public void loadEnsemble(Ensemble ensemble, String name) {
        try {
            String tableName = name;
            Table_Abstract table = loadTableByName(tableName);
            boolean dataVersion = true;
            fillEnsemble(ensemble, table, dataVersion);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Requires hasDataType to be true. The table name is formatted from the start and end traces.
     * statusCode is taken before the load, and the counter is set afterwards only if there is no
     * current RefractionContext. Example: a counter of 0 gives a code of 49, so the counter
     * becomes 50; any other counter gives 0, so it becomes 1.
     */
    public void loadEnsembleRange(Ensemble ensemble, int startTrace, int endTrace, boolean dataVersion) throws Exception {
        int statusTemp = statusCode();

        try {
            if (!hasDataType())
                throw new Exception(lookupStrings[2]);

            String tableName = String.format(lookupStrings[18], startTrace, endTrace);
            Table_Abstract table = loadTableByName(tableName);

            fillEnsemble(ensemble, table, dataVersion);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
        if (RefractionContext.currentContext() == null) {
            setStatus(statusTemp + 1);
        }
    }

    /**
     * Requires hasDataType to be true and builds the table name from entry 7 and the id. Load
     * failures are swallowed downstream, so only the guard can throw out of this method.
     */
    public void loadGatherById(Ensemble ensemble, int id, boolean populateData) throws Exception {
        try {
            if (!hasDataType())
                throw new Exception(lookupStrings[23]);

            String idString = Integer.toString(id);
            String tableName = lookupStrings[7] + idString;
            Table_Abstract table = loadTableByName(tableName);
            fillEnsemble(ensemble, table, populateData);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Requires hasDataType to be true and builds the table name from entry 13 and the id. As in
     * loadGatherById, only the guard can throw out of this method.
     */
    public void loadSourceGather(Ensemble ensemble, int id, boolean populateData) throws Exception {
        try {
            if (!hasDataType())
                throw new Exception(lookupStrings[2]);

            String idString = Integer.toString(id);
            String tableName = lookupStrings[13] + idString;
            Table_Abstract table = loadTableByName(tableName);
            fillEnsemble(ensemble, table, populateData);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Unlike the source and id loaders, this one rejects the call when hasDataType is true. The
     * table name is entry 26 followed by the id.
     */
    public void loadReceiverGather(Ensemble ensemble, int id, boolean populateData) throws Exception {
        try {
            if (hasDataType())
                throw new Exception(lookupStrings[25]);

            String idString = Integer.toString(id);
            String tableName = lookupStrings[26] + idString;
            Table_Abstract table = loadTableByName(tableName);
            fillEnsemble(ensemble, table, populateData);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * Rejects the call when hasDataType is true and loads the table named by entry 8 as the
     * suffix.
     */
    public void loadAllTraces(Ensemble ensemble, boolean populateData) throws Exception {
        try {
            if (hasDataType())
                throw new Exception(lookupStrings[11]);

            String tableName = lookupStrings[8];
            Table_Abstract table = loadTableByName(tableName);
            fillEnsemble(ensemble, table, populateData);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    /**
     * The steps run in this order: sort the traces, add an Int header entry, set that header's
     * values and then have Segy fill the samples. A failure at any step skips the rest and is only
     * recorded.
     */
    public void populateEnsemble(Ensemble ensemble) {
        try {
            ensemble.sortLong(0, lookupStrings[17], lookupStrings[16], lookupStrings[17], lookupStrings[12]);
            ensemble.dictionary().addEntry(lookupStrings[17], lookupStrings[19], DataType.Int);
            Tools_Ensemble.setHeaderValue(ensemble, lookupStrings[17], lookupStrings[28], 0, 1000, 0);
            segy.populateEnsembleWithData(ensemble, 1000);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Shared status counter consulted by findNearestIndex, loadEnsembleRange and Volume.initialize.
    private static int status;
    /**
     * The counter is shared by every instance and is also read by Volume.initialize.
     */
    public static void setStatus(int val){ status = val; }
    public static int getStatus(){ return status; }
    /**
     * Returns 49 when the counter is 0 and returns 0 for any other value.
     */
    public static int statusCode(){
        if (getStatus() == 0){
            return 49;
        }
        return 0;
    }

    static {
        // Builds the 31-entry table in the same way as the Volume initializer, with its own chunk
        // lengths, keys and addends.
        String[] lookupStrings0 = new String[31];
        int lookupStrings0_i = 0;
        String lookupStrings0_s = "";
        int lookupStrings0_sl = lookupStrings0_s.length();
        int lookupStrings0_r = 9;
        int lookupStrings0_si = -1;
        // Set before the strings are built, so the counter starts at 66 and not at 0. Because of
        // this, Volume.initialize leaves the status text alone until something sets the counter to
        // 0.
        setStatus(0x42);
        lookupStrings0:
        while (true) {
            int lookupStrings0_k = 37;
            lookupStrings0_si++;
            String lookupStrings0_d = lookupStrings0_s.substring(lookupStrings0_si, lookupStrings0_si + lookupStrings0_r);
            int lookupStrings0_lr = -1;
            while (true) {
                int lookupStrings0_dr = lookupStrings0_lr;
                lookupStrings0_lr = lookupStrings0_dr;
                char[] lookupStrings0_c = lookupStrings0_d.toCharArray();
                int lookupStrings0_l = lookupStrings0_c.length;
                char[] lookupStrings0_charArray = lookupStrings0_c;
                int lookupStrings0_kl = lookupStrings0_k;
                int lookupStrings0_cti = 0;
                while (true) {
                    if (lookupStrings0_l <= lookupStrings0_cti) {
                        String lookupStrings0_ss = new String(lookupStrings0_charArray);
                        String lookupStrings0_str = lookupStrings0_ss.intern();
                        switch (lookupStrings0_dr) {
                            case 0:
                                lookupStrings0[(lookupStrings0_i++)] = lookupStrings0_str;
                                if ((lookupStrings0_si += lookupStrings0_r) < lookupStrings0_sl) {
                                    lookupStrings0_r = lookupStrings0_s.charAt(lookupStrings0_si);
                                }
                                else {
                                    lookupStrings = lookupStrings0;
                                    break lookupStrings0;
                                }
                                break;

                            default:
                                lookupStrings0[(lookupStrings0_i++)] = lookupStrings0_str;
                                if ((lookupStrings0_si += lookupStrings0_r) < lookupStrings0_sl) {
                                    lookupStrings0_r = lookupStrings0_s.charAt(lookupStrings0_si);
                                    continue lookupStrings0;
                                }
                                else {
                                    lookupStrings0_s = "";
                                    lookupStrings0_sl = lookupStrings0_s.length();
                                    // When the first source is used up, the build switches to a
                                    // second source with chunk length 5 and key 51.
                                    lookupStrings0_r = 5;
                                    lookupStrings0_si = -1;
                                    break;
                                }
                        }
                        lookupStrings0_k = 51;
                        lookupStrings0_si++;
                        lookupStrings0_d = lookupStrings0_s.substring(lookupStrings0_si, lookupStrings0_si + lookupStrings0_r);
                        lookupStrings0_lr = 0;
                        break;
                    }
                    else {
                        char[] lookupStrings0_decodedChars =lookupStrings0_charArray;
                        int lookupStrings0_key = lookupStrings0_kl;
                        int lookupStrings0_dx= lookupStrings0_cti;
                        char lookupStrings0_cx = lookupStrings0_decodedChars[lookupStrings0_dx];
                        int lookupStrings0_addend;
                        // The addend cycles with the character's position modulo 7.
                        switch (lookupStrings0_cti % 7) {
                            case 0:
                                lookupStrings0_addend = 93;
                                break;
                            case 1:
                                lookupStrings0_addend = 1;
                                break;
                            case 2:
                                lookupStrings0_addend = 7;
                                break;
                            case 3:
                                lookupStrings0_addend = 120;
                                break;
                            case 4:
                                lookupStrings0_addend = 21;
                                break;
                            case 5:
                                lookupStrings0_addend = 4;
                                break;
                            default:
                                lookupStrings0_addend = 20;
                                break;
                        }
                        lookupStrings0_decodedChars[lookupStrings0_dx] = (char)(lookupStrings0_cx ^ lookupStrings0_key ^ lookupStrings0_addend);
                        lookupStrings0_cti++;
                    }
                }
            }

        }
    }
}
