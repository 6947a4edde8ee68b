/*
 * Holds the single shared project volume: it checks that the volume folder exists, makes sure its
 * data and database subfolders exist, and opens a database connection inside the database folder.
 * getInstance creates the one instance on first use. Callers then run openProjectVolume or
 * openVolume, which set the project name and path and call initialize. The class also owns an
 * action list that is handed to a progress dialog, and a half-transparent polygon that is
 * broadcast to listeners when it changes. Errors are logged through ExceptionMonitor, and the open
 * methods also rethrow them.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionHandler;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ProgressDialog;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.awt.Color;

public class ProjectVolume
{
    /**
     * Stays null until a project is opened; openProjectVolume refuses to run while it is non-null,
     * but openVolume overwrites it without checking.
     */
    protected           String              projectName      = null;
    protected           String              volumePath;
    protected           String              dataDirectory;
    protected           String              databaseDirectory;
    protected           DatabaseConnection  database;

    protected           PaintablePolygon    paintable        = new PaintablePolygon();
    protected           String              paintableName    = "";

    public              String              projectLabel;

    /**
     * The shared instance, created lazily by getInstance and returned on every later call.
     */
    protected static    ProjectVolume       instance         = null;

    protected           ActionHandler       actions          = new ActionHandler();

    /**
     * Filled once by the static block below; initialize and openProjectVolume use indices 0 to 4
     * as error messages and folder or file names.
     */
    private static final String[]           STRINGS;

    /*
    Decode the encrypted string table
     */
    static
    {
        // The encoded text is walked chunk by chunk, and the character after each chunk gives the
        // length of the next one. Each character is XORed with key ^ mask, where the mask cycles
        // through seven values by index. After the first pass the key becomes 116 and the section
        // becomes 0, and the end of that second pass publishes the array as STRINGS.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0013';
        int position = -1;
        outer:
        while (true)
        {
            int key = 7;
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
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        key = 116;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        section = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 96;
                            break;
                        case 1:
                            mask = 21;
                            break;
                        case 2:
                            mask = 65;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        case 4:
                            mask = 26;
                            break;
                        case 5:
                            mask = 80;
                            break;
                        default:
                            mask = 41;
                            break;
                    }
                    // XOR with the same value undoes itself; for example index 8 gives 8 % 7 = 1,
                    // mask 21, and with key 7 the char is XORed with 7 ^ 21 = 18.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    /*
    Constructor and methods
     */
    protected ProjectVolume()
    {
        // Protected, so outside code normally gets the object through getInstance rather than
        // building new ones.
        try
        {
            // Semi-transparent black polygon colour
            paintable.color = new Color (0,0,0,128);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * On the first call this builds the instance; later calls return the same object. If
     * construction throws, the error is logged and null is returned, so callers may get null.
     */
    public static ProjectVolume getInstance()
    {
        try
        {
            try
            {
                if (instance == null)
                    instance = new ProjectVolume();
            }
            catch (Exception e) { throw(passException(e)); }
            return instance;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public ActionHandler getActions()
    {
        return actions;
    }

    public void initActions()
    {
        try
        {
            new ProgressDialog(actions);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void addAction(BaseAction action)
    {
        try
        {
            // The handler is cleared first, so after this call it holds only the action just
            // passed in.
            actions.clear();
            actions.add(action);
            initActions();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public String getVolumePath()
    {
        return volumePath;
    }

    public String getDataDirectory()
    {
        return dataDirectory;
    }

    /**
     * Requires volumePath to be set first, as both open methods do. The steps run in order: check
     * that the path exists, then make the data folder, then the database folder, then open the
     * database. If a step fails, the later fields keep their old values and the exception is
     * logged and rethrown.
     */
    protected void initialize() throws Exception
    {
        // Read before the try, and used only at the end to decide whether to reset the refraction
        // project list.
        String currentDirectory = SeismicVolume.getCurrentDirectory();

        try
        {
            /*
            Ensure the path exists
             */
            try { if (!Tools_FileSystem.exists_path(volumePath)) throw (new Exception(STRINGS[0])); }
            catch (Exception e) { throw(passException(e)); }

            /*
            Confirm we can access the data directory
             */
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, STRINGS[2]);

            /*
            Confirm we can access the database directory
             */
            databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, STRINGS[4]);

            /*
            Open the database
             */
            String  databaseName    = databaseDirectory + "" + STRINGS[3];

            database = JdbcAdapterFactory.createAdapterFromSettings(false, databaseName);
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }

        try
        {
            // Only when the shared current directory is null, the project list is replaced with
            // four empty slots.
            if (currentDirectory == null) RefractionProject.setProjects(new RefractionProject[4]);
        }
        catch (Exception e) { throw(passException(e)); }
    }

    /**
     * Unlike openProjectVolume, this accepts any path and does not check whether a project is
     * already open.
     */
    public void openVolume(String propProjectName, String propVolumePath) throws Exception
    {
        try
        {
            projectName = propProjectName;
            volumePath   = propVolumePath;

            initialize();
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
    }

    public void openProjectVolume(String propProjectName) throws Exception
    {
        try
        {
            try
            {
                // Guards against opening a second project into the same singleton.
                if (projectName != null) throw(new Exception(STRINGS[1]));
            }
            catch (Exception e) { throw (passException(e)); }

            projectName         = propProjectName;
            // Joined with no separator, e.g. a base of "/data/" and name "Alpha" give
            // "/data/Alpha", so the base path must already end with a separator.
            volumePath              = (SharedApplicationData.singleton().volumeProjectPath()) + "" + projectName;
            initialize();
        }
        catch (Exception e) { ExceptionMonitor.add(e); throw(e); }
    }

    /**
     * Returns the same exception, so throw(passException(e)) rethrows it unchanged into the outer
     * catch, which logs it.
     */
    private static Exception passException(Exception e)
    {
        return(e);
    }

    public DatabaseConnection getDatabase()
    {
        return database;
    }

    public PaintablePolygon getPaintable() { return paintable; }

    public void broadcastPolygonModified()
    {
        try
        {
            // The current paintableName, which starts as "", is copied onto the polygon before
            // listeners see it, so receivers get the polygon with this name and this volume as
            // sender.
            paintable.setName(paintableName);
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, paintable);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
}
