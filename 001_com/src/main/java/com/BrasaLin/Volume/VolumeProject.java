package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.Color;

public class VolumeProject
{
    protected String projectName = null;
    protected String projectPath;
    protected String workDirectory;
    protected String dataDirectory;
    protected DatabaseConnection database;
    protected CurvePaintable polygons = new CurvePaintable();
    protected String polygonLabel = "";
    public String description;
    protected static VolumeProject instance;
    protected ActionQueue actions = new ActionQueue();
    private static RefractionModel2[] refractionLayers;
    private static final String[] strings;

    public DatabaseConnection getDatabase() { return database; }

    public CurvePaintable getPolygons() { return polygons; }

    public void updatePolygons()
    {
        try
        {
            polygons.setLabel(polygonLabel);
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected VolumeProject()
    {
        try
        {
            polygons.color = new Color(0,0,0, 128);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public static VolumeProject getInstance()
    {
        try
        {
            if (instance == null)
                instance = new VolumeProject();
            return instance;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public ActionQueue getActions() { return actions; }

    public void showActions()
    {
        try
        {
            new ActionWindow(actions);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void replaceAction(ActionBase action)
    {
        try
        {
            actions.clear();
            actions.add(action);
            showActions();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public String getProjectPath() { return projectPath; }

    public String getWorkDirectory() { return workDirectory; }

    protected void openDatabase() throws Exception
    {
        RefractionModel2[] refractionLayers = VolumeProject.getRefractionLayers();
        try
        {
            if (!Tools_FileSystem.exists_path(projectPath))
                throw new Exception(strings[1]);
            workDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[0]);
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[3]);
            String databaseFile = dataDirectory + strings[4];
            String dbType = JdbcExportHelper.readParameter(projectPath);
            database = JdbcExportHelper.createSource(dbType, false, databaseFile);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
        if (refractionLayers == null) {
            RefractionModel2.setIndices(new int[2]);
        }
    }

    public void setPaths(String pathRoot, String pathName) throws Exception
    {
        try
        {
            projectName = pathRoot;
            projectPath = pathName;
            openDatabase();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void openProject(String projectRoot) throws Exception
    {
        try
        {
            if (projectName != null)
                throw new Exception(strings[2]);
            projectName = projectRoot;
            String pathRoot = SharedApplicationData.singleton().volumeProjectPath();
            projectPath = pathRoot + "" + projectName;
            openDatabase();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public static void setRefractionLayers(RefractionModel2[] layers) { refractionLayers = layers; }

    public static RefractionModel2[] getRefractionLayers() { return refractionLayers; }

    // Decodes the string table used for directory names and messages.
    static
    {
        String[] values = new String[5];
        int count = 0;
        RefractionModel2[] layers = new RefractionModel2[3];
        String encoded = "";
        int encodedLength = "".length();
        setRefractionLayers(layers);
        char chunkLength = '\u0006';
        int position = -1;
        outer:
        while (true)
        {
            int seed = 29;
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
                                instance = null;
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
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        seed = 49;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 85;
                            break;
                        case 1:
                            mask = 69;
                            break;
                        case 2:
                            mask = 36;
                            break;
                        case 3:
                            mask = 36;
                            break;
                        case 4:
                            mask = 30;
                            break;
                        case 5:
                            mask = 108;
                            break;
                        default:
                            mask = 53;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                }
            }
        }
    }
}
