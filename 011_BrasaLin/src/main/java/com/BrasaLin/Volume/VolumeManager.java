/*
 * Holds the single, globally shared state of the currently open volume: its name, its paths, its
 * database connection, its bounding polygon and its action list. A caller first obtains the
 * instance through getInstance, then calls openVolume or createVolume; both store the name and
 * path and then run initialize, which checks the path, ensures the subdirectories exist and opens
 * the database. Until then the path and database fields stay null. The static refraction model
 * array is shared with VolumeDataset, whose lookups branch on whether it is null. Failures are
 * recorded in ExceptionMonitor, and the volume-opening methods also rethrow them.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.Settings;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.Color;

/**
 * <p>Manages one volume.</p>
 * <p>A volume associates the following items:</p>
 * <ul>
 * <li>One data volume</li>
 * <li>A polygon that bounds the volume area.</li>
 * </ul>
 *
 */
public class VolumeManager {
    /**
     * Returns the connection opened by initialize; it is null until a volume has been opened or
     * created.
     */
    public DatabaseConnection getDatabase() {
        return database;
    }

    /**
     * Returns the current volume polygon.
     *
     * @return the polygon
     */
    public CurvePaintable getPolygon() {
        // The same polygon object is kept for the manager's lifetime, and opening another volume
        // does not replace it.
        return polygon;
    }

    /**
     * A null name means no volume has been set yet. createVolume refuses to run otherwise, while
     * openVolume overwrites the name without checking.
     */
    protected String volumeName = null;
    protected String volumePath;
    protected String dataPath;
    /**
     * This directory holds the database file whose path initialize builds.
     */
    protected String dataDirectory;
    protected DatabaseConnection database;
    protected CurvePaintable polygon = new CurvePaintable();
    /**
     * Defaults to empty and is applied to the polygon only when broadcastPolygonModified runs.
     */
    protected String polygonName = "";
    public String label;
    /**
     * Created lazily by getInstance; the static initializer also sets it back to null.
     */
    protected static VolumeManager instance;
    protected ActionList actions = new ActionList();

    /**
     * Initialize the Volume Manager
     */
    protected VolumeManager() {
        try {
            // Black with alpha 128 of 255, so the polygon is drawn about half transparent.
            polygon.color = new Color(0, 0, 0, 128);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Get the single VolumeManager.
     *
     * @return Reference to the global volume manager
     */
    public static VolumeManager getInstance() {
        try {
            // Only the first call constructs the manager, and later calls return that same object.
            if (instance == null) {
                instance = new VolumeManager();
            }
            return instance;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Reached only when creating the instance throws.
        return null;
    }

    /**
     * Get the action list.
     *
     * @return the action list
     */
    public ActionList getActions() {
        return actions;
    }

    /**
     * Builds the action settings for the current action list.
     */
    public void initializeActions() {
        try {
            // The Settings object is built from the current action list and is not kept.
            new Settings(actions);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Applies the polygon name and broadcasts that the project polygon was modified.
     */
    public void broadcastPolygonModified() {
        try {
            // The name is applied first so receivers of the broadcast see the current polygon
            // name.
            polygon.setName(polygonName);
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygon);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Replaces the content of the action list with the given action.
     *
     * @param action the action
     */
    public void addAction(ActionBase action) {
        try {
            // Clearing first leaves exactly one action in the list, and the settings are then
            // rebuilt for it.
            actions.clear();
            actions.add(action);
            initializeActions();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String getVolumePath() {
        return volumePath;
    }

    /**
     * Set by initialize. VolumeDataset appends a dataset name directly to this value to form the
     * dataset path.
     */
    public String getDataPath() {
        return dataPath;
    }

    /**
     * Perform full initialization from the current values.
     *
     * @throws java.lang.Exception The exception
     */
    protected void initialize()
            throws Exception {
        // The returned array is not used here.
        VolumeManager.getRefractionModels();
        try {
            // A missing volume path fails here, before any subdirectory or database work is done.
            if (!Tools_FileSystem.exists_path(volumePath)) {
                throw new Exception(VolumeManager.stringTable[0]);
            }
            dataPath = Tools_FileSystem.confirmSubDirectoryExists(volumePath, VolumeManager.stringTable[1]);
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, VolumeManager.stringTable[3]);
            String databasePath = (dataDirectory + VolumeManager.stringTable[4]);
            // The adapter is created with a false first argument, the same call VolumeDataset
            // makes for its own database.
            database = DriverAdapterFactory.createConfiguredAdapter(false, databasePath);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Rethrown after recording so openVolume and createVolume see the failure; they record
            // it once more before passing it on.
            throw ex;
        }
        // Runs only after initialization succeeds. If RefractionContext reports models, the shared
        // array is replaced with a new two-element array of nulls.
        if (RefractionContext.getModels() != null) {
            VolumeManager.setRefractionModels(new RefractionContext[2]);
        }
    }

    /**
     * Open the specified volume.
     * Fails if the supplied path does not exist.
     *
     * @param volume The volume name, as a string.
     * @param path   The volume directory
     * @throws java.lang.Exception The exception
     */
    public void openVolume(String volume, String path)
            throws Exception {
        try {
            volumeName = volume;
            volumePath = path;
            initialize();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Create the specified volume below the volume project path.
     * Fails if a volume has already been set.
     *
     * @param volume The volume name, as a string.
     * @throws java.lang.Exception The exception
     */
    public void createVolume(String volume)
            throws Exception {
        try {
            // Prevents creating a second volume once any volume name has been set, including one
            // set by openVolume.
            if (volumeName != null) {
                throw new Exception(VolumeManager.stringTable[2]);
            }
            volumeName = volume;
            SharedApplicationData.singleton();
            String projectPath = SharedApplicationData.volumeProjectPath();
            // The empty string adds nothing, so any separator between the project path and the
            // name must already end the project path.
            volumePath = projectPath + "" + volumeName;
            initialize();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Static and shared by every caller. VolumeDataset reads this array in findNearestIndex and
     * loadEnsembleRange and takes a different path there when it is null.
     */
    public static void setRefractionModels(RefractionContext[] value) {
        VolumeManager.refractionModels = value;
    }

    public static RefractionContext[] getRefractionModels() {
        return VolumeManager.refractionModels;
    }

    private static RefractionContext[] refractionModels;

    /**
     * Five entries. initialize uses indices 0, 1, 3 and 4, and createVolume uses index 2.
     */
    private static final String[] stringTable;

    static {
        String[] decoded = new String[5];
        int count = 0;

        String encoded = "";
        int length = "".length();
        // The shared model array is set to three null entries before the string table is built.
        setRefractionModels(new RefractionContext[3]);
        char chunkLength = (char) 19;
        int position = (-1);
        outer:
        while (true) {
            int baseKey = ((char) 75);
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
                            key = 1;
                            break;
                        case 1:
                            key = 40;
                            break;
                        case 2:
                            key = 107;
                            break;
                        case 3:
                            key = 37;
                            break;
                        case 4:
                            key = 82;
                            break;
                        case 5:
                            key = 40;
                            break;
                        default:
                            key = 124;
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
                        stringTable = decoded;
                        // The singleton reference is cleared once the table is assigned, so the
                        // first getInstance call builds the manager.
                        instance = null;
                        break outer;
                    default:
                        decoded[count++] = new String(chars).intern();
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = (char) 8;
                        position = (-1);
                        break;
                }
                baseKey = ((char) 64);
                position += 1;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            } while (true);
        }
    }
}
