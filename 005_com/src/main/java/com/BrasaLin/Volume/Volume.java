/*
 * Holds the single project volume that the application has open: its folder, its data and database
 * subfolders, a JDBC session, editable polygon basemap data and a queue of actions. openVolume and
 * createVolume store a name and path and then call initialize. initialize checks that the folder
 * exists, makes sure the subfolders exist and opens the database session. These three methods
 * record errors with ExceptionMonitor and rethrow them. The other methods record errors and carry
 * on. initialize also reads the shared status counter in VolumeData and clears the
 * RefractionContext status text only when that counter was 0 on entry.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;

import java.awt.Color;

public class Volume {

    /**
     * Filled by the static initializer with 5 entries. Entries 0 and 3 are subfolder names, entry
     * 1 is appended to the database folder to form the database file name, and entries 2 and 4 are
     * exception messages.
     */
    private static final String[] lookupStrings;

    /**
     * Set by openVolume or createVolume. Once it is non-null, createVolume refuses to run.
     */
    protected String database = null;
    protected String volumePath;
    protected String dataDirectory;
    protected String databaseDirectory;
    /**
     * Session opened by initialize. It stays null until openVolume or createVolume gets through
     * initialize.
     */
    protected Database database2;
    protected BasemapData polygons = new BasemapData();
    protected String polygonFileName = "";
    public String rootName;

    public Database getDatabase() { return database2; }
    public BasemapData getPolygons() { return polygons; }
    /**
     * The broadcast goes out only if save returned without throwing; this Volume is the sender and
     * the polygon data is the payload. A failure is recorded and not passed on to the caller.
     */
    public void savePolygons() {
        try {
            polygons.save(polygonFileName);
            Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygons);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Created lazily by getInstance. The static initializer also sets it to null once the string
     * table is built.
     */
    protected static Volume instance;
    protected ActionQueue actions = new ActionQueue();

    /**
     * The constructor is protected so that callers go through getInstance. The fill colour is
     * black at alpha 128 out of 255, which is about half transparent.
     */
    protected Volume() {
        try {
            polygons.fillColor = new Color(0, 0, 0, 128);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }
    /**
     * Returns the same object on every call after the first. It returns null only if construction
     * threw.
     */
    public static Volume getInstance() {
        try {
            if (instance == null) {
                instance = new Volume();
            }
            return instance;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
    }

    public ActionQueue getActions() { return actions; }

    /**
     * Each call builds a new ActionWindow over the shared queue.
     */
    public void openActionWindow() {
        try {
            new ActionWindow(actions);
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * The queue is cleared first, so afterwards it holds exactly this one action, and then the
     * window is opened on it.
     */
    public void setAction(ActionBase action) {
        try {
            actions.clear();
            actions.add(action);
            openActionWindow();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public String getVolumePath() { return volumePath; }
    public String getDataDirectory() { return dataDirectory; }

    protected void initialize() throws Exception {
        // The counter is read before any work is done, so the check after the try block sees its
        // value on entry.
        int statusTemp = VolumeData.getStatus();

        try {
            // A missing folder stops the method before any subfolder is created or any session is
            // opened.
            if (!Tools_FileSystem.exists_path(volumePath)) {
                throw new Exception(lookupStrings[2]);
            }

            // Each call returns the subfolder path, which is kept and used to build the database
            // file name below.
            dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, lookupStrings[3]);
            databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, lookupStrings[0]);

            String databaseName = databaseDirectory + "" + lookupStrings[1];
            database2 = JdbcTableTools.createDefaultSession(false, databaseName);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            // Rethrown after it is recorded, so the exception reaches ExceptionMonitor both here
            // and again in the handler of openVolume or createVolume.
            throw e;
        }
        // Runs only when initialize succeeded and the counter was 0 on entry.
        if (statusTemp == 0){
            RefractionContext.setStatusText("");
        }
    }
    /**
     * Unlike createVolume, this method does not check whether a volume is already set. Both fields
     * are assigned before initialize runs, so they keep the new values even if it fails.
     */
    public void openVolume(String databaseTemp, String volumePathTemp) throws Exception {
        try {
            database = databaseTemp;
            volumePath = volumePathTemp;
            initialize();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }
    /**
     * Refuses to run if a name is already set. Otherwise it builds the folder path from the shared
     * project path and the given name, then initializes.
     */
    public void createVolume(String databaseName) throws Exception {
        try {
            if (database != null) {
                throw new Exception(lookupStrings[4]);
            }

            database = databaseName;
            // Called before volumeProjectPath() is read on the next line.
            SharedApplicationData.singleton();

            // For example, a project path P and the name N give the path PN, with nothing inserted
            // between them.
            volumePath = SharedApplicationData.volumeProjectPath() + "" + database;

            initialize();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    static {
        // Builds the 5-entry string table. Chunks are cut from a source text, each character of a
        // chunk is transformed in place, and the result is interned and stored at the next index.
        String[] lookupStrings0 = new String[5];
        int lookupStrings0_i = 0;
        String lookupStrings0_s = "";
        int lookupStrings0_sl = lookupStrings0_s.length();
        // Length of the first chunk. Later chunk lengths are read from the source text itself.
        int lookupStrings0_r = 8;
        int lookupStrings0_si = -1;
        lookupStrings0:
        while (true) {
            int lookupStrings0_k = 82;
            lookupStrings0_si++;
            // Takes the chunk that starts just after the current position.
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
                    // Once every character of the chunk has been transformed, the chunk becomes a
                    // string.
                    if (lookupStrings0_l <= lookupStrings0_cti) {
                        String lookupStrings0_ss = new String(lookupStrings0_charArray);
                        String lookupStrings0_str = lookupStrings0_ss.intern();
                        // The first chunk arrives with a selector of -1 and goes to the default
                        // branch. Chunks cut at the end of the inner loop arrive with 0 and go to
                        // case 0.
                        switch (lookupStrings0_dr) {
                            case 0:
                                lookupStrings0[(lookupStrings0_i++)] = lookupStrings0_str;
                                // Moves past the chunk. If text remains, the character at the new
                                // position gives the length of the next chunk.
                                if ((lookupStrings0_si += lookupStrings0_r) < lookupStrings0_sl) {
                                    lookupStrings0_r = lookupStrings0_s.charAt(lookupStrings0_si);
                                }
                                else {
                                    // Ends the build by publishing the table and resetting the
                                    // singleton.
                                    lookupStrings = lookupStrings0;
                                    instance = null;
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
                                    // When the first source is used up, the build switches to a
                                    // second source with chunk length 6 and, from the next
                                    // assignment, key 55.
                                    lookupStrings0_s = "";
                                    lookupStrings0_sl = lookupStrings0_s.length();
                                    lookupStrings0_r = 6;
                                    lookupStrings0_si = -1;
                                    break;
                                }
                        }
                        lookupStrings0_k = 55;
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
                        // The addend cycles with the character's position modulo 7, so positions 0
                        // and 7 get the same value.
                        switch (lookupStrings0_cti % 7) {
                            case 0:
                                lookupStrings0_addend = 52;
                                break;
                            case 1:
                                lookupStrings0_addend = 43;
                                break;
                            case 2:
                                lookupStrings0_addend = 117;
                                break;
                            case 3:
                                lookupStrings0_addend = 120;
                                break;
                            case 4:
                                lookupStrings0_addend = 106;
                                break;
                            case 5:
                                lookupStrings0_addend = 116;
                                break;
                            default:
                                lookupStrings0_addend = 125;
                                break;
                        }
                        // Each character is XORed with both the chunk key and the addend, and the
                        // result is written back into the same array.
                        lookupStrings0_decodedChars[lookupStrings0_dx] = (char)(lookupStrings0_cx ^ lookupStrings0_key ^ lookupStrings0_addend);
                        lookupStrings0_cti++;
                    }
                }
            }

        }
    }
}
