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
import com.BrasaLin.Geometry.GeometryRecorder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.RefractionProject;

/**
 *
 *  Manages a seismic volume: its directory, parameters, geometry, Segy file and source database.
 *
 */

public class SeismicVolume
{
    protected   String          volumeName;
    protected   String          volumeDirectory;

    protected   String          dataDirectory;

    protected   ParameterTree   parameters = new ParameterTree();
    protected   GeometryRecorder geometry = new GeometryRecorder();
    protected   String          geometryPath;

    protected   String          volumeType;

    public      int             segmentCount;

    protected   Table_Abstract  table;

    protected   Segy            segy = new Segy();

    protected   DatabaseConnection  database;
    protected   String          sourceDirectory;
    protected   String          dataFile;

    private static String  currentDirectory = "";

    private static final String[] STRINGS;

    /*
    Decode the encrypted string table
     */
    static
    {
        String[] decoded = new String[31];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true)
        {
            int key = 106;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int section = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (section)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 6;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        section = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 57;
                            break;
                        case 1:
                            mask = 79;
                            break;
                        case 2:
                            mask = 66;
                            break;
                        case 3:
                            mask = 44;
                            break;
                        case 4:
                            mask = 58;
                            break;
                        case 5:
                            mask = 65;
                            break;
                        default:
                            mask = 5;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /*
    Accessors
     */
    public String getVolumeName() { return volumeName; }
    public String getVolumeDirectory() { return volumeDirectory; }
    public String getDataDirectory() { return dataDirectory; }
    public ParameterTree getParameters() { return parameters; }
    public GeometryRecorder getGeometry() { return geometry; }
    public boolean isPrimaryType() { return (volumeType.equalsIgnoreCase(STRINGS[27])); }
    public int getSegmentCount() { return segmentCount; }
    public Table_Abstract getTable() { return table; }
    public int getSamplesPerTrace() { return segy.samplesPerTrace(); }
    public float getSampleInterval() { return segy.sampleInterval(); }
    public DatabaseConnection getDatabase() { return database; }

    /*
    Constructor and methods
     */
    public SeismicVolume(String propVolumeName)
    {
        try
        {
            volumeName             = propVolumeName;
            volumeDirectory        = ProjectVolume.getInstance().getDataDirectory() + "" + volumeName;
            String  volumeParameterName = volumeDirectory + "" + STRINGS[26];
            parameters.read(volumeParameterName);
            // Pick up the segment count
            segmentCount = parameters.int_get(STRINGS[28], 0);

            // Get the volume type
            volumeType  = parameters.string_get(STRINGS[7], STRINGS[24]);

            // Get the geometry
            geometryPath    = volumeDirectory + "" + STRINGS[0];
            geometry.load(geometryPath);

            // Load the Segy file
            loadSegyFile(true);

            // Create the necessary directories, if they do not exist
            dataDirectory        = (Tools_FileSystem.confirmSubDirectoryExists(volumeDirectory, STRINGS[10]));
            sourceDirectory = volumeDirectory + "" + STRINGS[16];

            // Open or create the database data file
            dataFile        = sourceDirectory + "" + STRINGS[30];
            database        = JdbcAdapterFactory.createAdapterFromSettings(false, dataFile);

            loadTable();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void loadTable()
    {
        try
        {
            String  tableName   = STRINGS[13];

            table = database.queryTable(STRINGS[25], tableName, Pecos.B);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }

    }

    public int lookupValue(double xIn, double yIn)
            throws Exception
    {
        try
        {
            try
            {
                if (isPrimaryType())
                    throw(new Exception(STRINGS[21]));
            }
            catch (Exception e) { throw (passException(e)); }

            int rowIdx      = findNearestIndex(xIn, yIn);
            int columnIdx   = table.column_indexOfColumn(STRINGS[9]);
            int value       = table.getInt(rowIdx, columnIdx);
            return (value);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
    }

    public int findNearestIndex(double xIn, double yIn)
            throws Exception
    {
        String currentDirectory = SeismicVolume.getCurrentDirectory();

        try
        {
            int     valueIdx        = 0;
            double  deltaDelta;
            double  minDelta        = 1e60;
            int     xColumnIdx      = table.column_indexOfColumn(STRINGS[6]);
            int     yColumnIdx      = table.column_indexOfColumn(STRINGS[5]);

            for (int i=0; i<table.row_count(); i++)
            {
                double  x, y, xDelta, yDelta;

                x = xIn - table.getDouble(i, xColumnIdx);
                y = yIn - table.getDouble(i, yColumnIdx);
                xDelta = x * x;
                yDelta = y * y;
                deltaDelta = xDelta + yDelta;

                try
                {
                    int comparison = deltaDelta < minDelta ? -1 : (deltaDelta == minDelta ? 0 : 1);
                    if (currentDirectory == null)
                        return (comparison);
                    if (comparison < 0)
                    {
                        minDelta = deltaDelta;
                        valueIdx = i;
                    }
                }
                catch (Exception e) { throw (passException(e)); }

                if (currentDirectory == null) break;
            }
            return (valueIdx);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
    }

    /*
    Methods to support the use of the Segy file
     */
    public void loadSegyFile(boolean addToCache) throws Exception
    {
        try
        {
            String  fileName = parameters.string_get(STRINGS[8], STRINGS[18]);
            segy.setFileName(fileName);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
    }

    protected void populateEnsemble(Ensemble ensembleIn, Table_Abstract tableIn, boolean prepareB)
    {
        try
        {
            /*
            Flush the Ensemble
             */
            ensembleIn.clearTraces(false);

            /*
            Populate the Ensemble with Traces
             */
            tableIn.fillEnsemble(ensembleIn);

            /*
            Add some standard Ensemble settings
             */
            if (prepareB)
                prepareEnsemble(ensembleIn);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public Table_Abstract openTable(String tableNameSuffixIn)
    {
        try
        {
            String tableName   = STRINGS[17] + tableNameSuffixIn;

            return database.queryTable(STRINGS[4], tableName, Pecos.B);
        }
        catch (Exception e) { ExceptionMonitor.add(e); return null; }
    }

    public void fillEnsembleFromTable(Ensemble ensembleIn, String tableNameSuffixIn)
    {
        try
        {
            Table_Abstract table    = openTable(tableNameSuffixIn);
            populateEnsemble(ensembleIn, table, true);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void fillEnsembleRange(Ensemble ensembleIn, int ensembleStart, int ensembleEnd, boolean prepareB)
            throws Exception
    {
        SeismicVolume.getCurrentDirectory();
        try
        {
            try { if (!isPrimaryType()) throw (new Exception(STRINGS[12])); }
            catch (Exception e) { throw (passException(e)); }

            String tableNameSuffix  = String.format(STRINGS[19], ensembleStart, ensembleEnd);
            Table_Abstract  table   = openTable(tableNameSuffix);
            populateEnsemble(ensembleIn, table, prepareB);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
        try
        {
            if (RefractionProject.getCurrent() == null)
                setCurrentDirectory("");
        }
        catch (Exception e) { throw (passException(e)); }
    }

    public void fillEnsembleAt(Ensemble ensembleIn, int columnIdxValue, boolean prepareB)
            throws Exception
    {
        try
        {
            try { if (!isPrimaryType()) throw (new Exception(STRINGS[12])); }
            catch (Exception e) { throw (passException(e)); }

            String  tableNameSuffix = STRINGS[1] + Integer.toString(columnIdxValue);
            Table_Abstract table    = openTable(tableNameSuffix);
            populateEnsemble(ensembleIn, table, prepareB);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
    }

    public void fillEnsembleByNumber(Ensemble ensembleIn, int ensembleNumber, boolean prepareB)
            throws Exception
    {
        try
        {
            try { if (!isPrimaryType()) throw (new Exception(STRINGS[11])); }
            catch (Exception e) { throw (passException(e)); }

            String  tableNameSuffix = STRINGS[22] + Integer.toString(ensembleNumber);
            Table_Abstract table    = openTable(tableNameSuffix);
            populateEnsemble(ensembleIn, table, prepareB);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
    }

    public void fillEnsembleByRecord(Ensemble ensembleIn, int recordNumberIn, boolean prepareB)
            throws Exception
    {
        try
        {
            try { if (isPrimaryType()) throw (new Exception(STRINGS[29])); }
            catch (Exception e) { throw (passException(e)); }

            String  tableNameSuffix = STRINGS[20] + Integer.toString(recordNumberIn);
            Table_Abstract table    = openTable(tableNameSuffix);
            populateEnsemble(ensembleIn, table, prepareB);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
    }

    public void fillEnsembleAll(Ensemble ensembleIn, boolean prepareB)
            throws Exception
    {
        try
        {
            try { if (isPrimaryType()) throw (new Exception(STRINGS[21])); }
            catch (Exception e) { throw (passException(e)); }

            String  tableNameSuffix = STRINGS[15];
            Table_Abstract table    = openTable(tableNameSuffix);
            populateEnsemble(ensembleIn, table, prepareB);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
    }

    public void prepareEnsemble(Ensemble ensembleIn)
    {
        try
        {
            // Sort the traces
            ensembleIn.sortLong(0, STRINGS[25], STRINGS[14], STRINGS[25], STRINGS[2]);

            // Add an integer header entry
            ensembleIn.dictionary().addEntry(STRINGS[25], STRINGS[23], DataType.Int);

            // Set a header value on each trace
            Tools_Ensemble.setHeaderValue(ensembleIn, STRINGS[25], STRINGS[3], 0, 1000, 0);

            // Populate the ensemble for data
            segy.populateEnsembleWithData(ensembleIn, 1000);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public static void setCurrentDirectory(String propCurrentDirectory) { currentDirectory = propCurrentDirectory; }
    public static String getCurrentDirectory() { return (currentDirectory); }

    private static Exception passException(Exception e)
    {
        return(e);
    }
}
