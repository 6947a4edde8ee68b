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
import com.BrasaLin.Geometry.GeometryCollector;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.RefractionModel2;

public class VolumeDataset
{
    protected String volumeName;
    protected String path;
    protected String directory;
    protected ParameterTree parameters = new ParameterTree();
    protected GeometryCollector geometry = new GeometryCollector();
    protected String geometryFile;
    protected String dataFormat;
    public int ensembleCount;
    protected Table_Abstract table;
    protected Segy segy = new Segy();
    protected DatabaseConnection database;
    protected String databaseDirectory;
    protected String databaseFile;
    private static final String[] strings;

    public String getName() { return volumeName; }

    public String getPath() { return path; }

    public String getDirectory() { return directory; }

    public ParameterTree getParameters() { return parameters; }

    public GeometryCollector getGeometry() { return geometry; }

    public boolean isFormat() { return dataFormat.equalsIgnoreCase(strings[14]); }

    public int getEnsembleCount() { return ensembleCount; }

    public Table_Abstract getTable() { return table; }

    public int getSampleCount() { return segy.samplesPerTrace(); }

    public float getSampleInterval() { return segy.sampleInterval(); }

    public DatabaseConnection getDatabase() { return database; }

    public String getParameterString()
    {
        try
        {
            return parameters.string_get(strings[1], strings[21]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return strings[28];
        }
    }

    public VolumeDataset(String name)
    {
        try
        {
            volumeName = name;
            path = VolumeProject.getInstance().getWorkDirectory() + "" + volumeName;
            String parameterFile = path + strings[26];
            parameters.read(parameterFile);
            ensembleCount = parameters.int_get(strings[30], 0);
            dataFormat = parameters.string_get(strings[9], strings[8]);
            geometryFile = path + strings[12];
            geometry.load(geometryFile);
            applySegyFileName(true);
            directory = Tools_FileSystem.confirmSubDirectoryExists(path, strings[20]);
            databaseDirectory = path + strings[23];
            databaseFile = databaseDirectory + strings[10];
            database = JdbcExportHelper.createSource(getParameterString(), false,  databaseFile);
            openTable();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void openTable()
    {
        try
        {
            String tableName = strings[24];
            table = database.getTable(strings[19], tableName, Pecos.C);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public int getNearestValue(double sourceX, double sourceY) throws Exception
    {
        try
        {
            if (isFormat())
                throw new Exception(strings[2]);
            return table.getInt(findNearestIndex(sourceX, sourceY), table.column_indexOfColumn(strings[3]));
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public int findNearestIndex(double sourceX, double sourceY) throws Exception
    {
        RefractionModel2[] layers = VolumeProject.getRefractionLayers();
        try
        {
            int nearestIndex = 0;
            double nearestDistance = 1E60;
            int xColumn = table.column_indexOfColumn(strings[32]);
            int yColumn = table.column_indexOfColumn(strings[18]);
            int row = 0;
            while (row < table.row_count())
            {
                double dx = sourceX - table.getDouble(row, xColumn);
                double dy = sourceY - table.getDouble(row, yColumn);
                // squared distance to the row's position
                double distance = dx * dx + dy * dy;
                int comparison = distance < nearestDistance ? -1 : distance == nearestDistance ? 0 : 1;
                if (layers == null)
                    return comparison;
                if (comparison < 0)
                {
                    nearestDistance = distance;
                    nearestIndex = row;
                }
                row++;
                if (layers == null)
                    break;
            }
            return nearestIndex;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void fillEnsemble(Ensemble ensemble, Table_Abstract table, boolean populate)
    {
        try
        {
            ensemble.clearTraces(false);
            table.fillEnsemble(ensemble);
            if (populate)
                populateEnsemble(ensemble);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void applySegyFileName(boolean b) throws Exception
    {
        try
        {
            String segyFileName = parameters.string_get(strings[22], strings[5]);
            segy.setFileName(segyFileName);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public Table_Abstract loadTable(String tableName)
    {
        try
        {
            tableName = strings[0] + tableName;
            Table_Abstract table = database.getTable(strings[16], tableName, Pecos.C);
            return table;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public void loadNamedEnsemble(Ensemble ensemble, String tableName)
    {
        try
        {
            Table_Abstract table = loadTable(tableName);
            fillEnsemble(ensemble, table, true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void loadGridEnsemble(Ensemble ensemble, int group, int line, boolean populate) throws Exception
    {
        VolumeProject.getRefractionLayers();
        try
        {
            if (!isFormat())
                throw new Exception(strings[31]);
            String format = String.format(strings[6], Integer.valueOf(group), Integer.valueOf(line));
            fillEnsemble(ensemble, loadTable(format), populate);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
        if (RefractionModel2.getCurrent() != null)
            VolumeProject.setRefractionLayers(new RefractionModel2[4]);
    }

    public void loadIndexedEnsemble(Ensemble ensemble, int index, boolean populate) throws Exception
    {
        try
        {
            if (!isFormat())
                throw new Exception(strings[31]);
            String tableName = strings[7] + Integer.toString(index);
            Table_Abstract table = loadTable(tableName);
            fillEnsemble(ensemble, table, populate);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void loadSliceEnsemble(Ensemble ensemble, int depth, boolean populate) throws Exception
    {
        try
        {
            if (!isFormat())
                throw new Exception(strings[11]);
            String tableName = strings[15] + Integer.toString(depth);
            Table_Abstract table = loadTable(tableName);
            fillEnsemble(ensemble, table, populate);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void loadGatherEnsemble(Ensemble ensemble, int shot, boolean populate) throws Exception
    {
        try
        {
            if (isFormat())
                throw new Exception(strings[4]);
            String tableName = strings[33] + Integer.toString(shot);
            Table_Abstract table = loadTable(tableName);
            fillEnsemble(ensemble, table, populate);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void loadAllEnsembles(Ensemble ensemble, boolean populate) throws Exception
    {
        try
        {
            if (isFormat())
                throw new Exception(strings[2]);
            String tableName = strings[27];
            Table_Abstract table = loadTable(tableName);
            fillEnsemble(ensemble, table, populate);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void populateEnsemble(Ensemble ensemble)
    {
        try
        {
            ensemble.sortLong(0, strings[16], strings[29], strings[16], strings[25]);
            ensemble.dictionary().addEntry(strings[16], strings[17], DataType.Int);
            Tools_Ensemble.setHeaderValue(ensemble,  strings[16], strings[13], 0, 1000, 0);
            segy.populateEnsembleWithData(ensemble, 1000);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    // Decodes the string table used for parameter keys, table names and messages.
    static
    {
        String[] values = new String[34];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0014';
        int position = -1;
        outer:
        while (true)
        {
            int seed = 101;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true)
                {
                    if (chars.length <= index)
                    {
                        String text = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                values[count++] = text;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = values;
                                break outer;
                            default:
                                values[count++] = text;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        seed = 5;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 76;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 61;
                            break;
                        case 4:
                            mask = 23;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                }
            }
        }
    }
}
