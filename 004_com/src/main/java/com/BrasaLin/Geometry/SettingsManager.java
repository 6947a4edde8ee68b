/*
 * Stores named settings and file paths in a parameter tree that is written to disk after each put.
 * It also caches ASCII data files per key and writes them all back on request. Setting and path
 * keys get different suffixes, so both can share one name. A path that was never stored defaults
 * to the data folder plus the key, and getAsciiFile loads each file from that path. A static mode
 * value, set to 0 when the class loads and also read by EnsembleTableBuilder, decides whether
 * saveAll writes every cached file or only one.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.AsciiDataFile;

import java.util.HashMap;

/**
 * Manages the stored settings, paths and cached ASCII files
 * 
 */
public class SettingsManager {

    protected boolean loaded = false;
    protected String installDir;
    protected String dataDir;
    protected String settingsFile;
    /**
     * Holds every setting and path in memory; save writes the whole tree to settingsFile.
     */
    protected ParameterTree parameters = new ParameterTree();

    /**
     * A collection of retrieved tables.
     */
    public HashMap<String, Table_Abstract> tables = new HashMap<String, Table_Abstract>();
    /**
     * Keyed the same way as getPath, so each file is loaded at most once and saveAll knows which
     * files to write.
     */
    protected HashMap<String, AsciiDataFile> asciiFiles = new HashMap<String, AsciiDataFile>();

    public SettingsManager() {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public ParameterTree getParameters() {
        return parameters;
    }

    public void save() {
        parameters.save(settingsFile);
    }

    public void putSetting(String key, String value) {
        try {
            // The suffix keeps settings apart from paths stored under the same key, and each put
            // saves the whole tree at once.
            key += settingSuffix;
            parameters.string_put(key, value);
            save();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String getSetting(String key) {
        try {
            key += settingSuffix;
            // A missing key and a failure both yield the same default string from the table.
            return parameters.string_get(key, strings[6]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return strings[6];
        }
    }

    public void putPath(String key, String value) {
        try {
            key += pathSuffix;
            parameters.string_put(key, value);
            save();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String getPath(String key) {
        try {
            String pathKey = key + pathSuffix;
            // A missing path is built from dataDir, the key and a fixed ending, then kept in the
            // tree; it only reaches disk on the next save.
            if (!parameters.string_exists(pathKey)) {
                String path = dataDir + "" + key + strings[7];
                parameters.string_put(pathKey, path);
            }
            return parameters.string_get(pathKey, strings[5]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return strings[6];
        }
    }

    public AsciiDataFile getAsciiFile(String key) {
        try {
            // A file missing on disk still yields an empty, cached AsciiDataFile. Resetting
            // modified marks a fresh load as unchanged. null is returned only on an exception.
            if (!asciiFiles.containsKey(key)) {
                AsciiDataFile tbl = new AsciiDataFile();
                String path = getPath(key);
                if (Tools_FileSystem.exists_file(path)) {
                    tbl.load(path);
                }
                tbl.modified = false;
                asciiFiles.put(key, tbl);
            }
            return asciiFiles.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    public void saveAll() {
        int displayIn = SettingsManager.getMode();
        try {
            // Each key comes from the cache, so getAsciiFile returns the cached object. Outside
            // mode 0, only the first file in HashMap order is saved.
            for (String key : asciiFiles.keySet()) {
                getAsciiFile(key).save(getPath(key));
                if (displayIn == 0) {
                    continue;
                }
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shared by all instances and read by EnsembleTableBuilder; the static block sets it to 0 when
     * the class loads.
     */
    private static int mode;

    public static void setMode(int mode) {
        SettingsManager.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Maps mode 0 to 117 and any other mode to 0.
     */
    public static int modeCode() {
        if (getMode() == 0) {
            return 117;
        } else {
            return 0;
        }
    }

    /**
     * These five are assigned once, at the end of the static block, from the filled table;
     * pathSuffix and settingSuffix form the keys used by the put and get methods.
     */
    public static String configPrefix;
    public static String configName;
    public static String rootFolder;
    public static String pathSuffix;
    public static String settingSuffix;

    private static final String[] strings;

    // Decodes the string table and the public string constants
    static {
        // Mode starts at 0, which lets the loops in saveAll and EnsembleTableBuilder run in full.
        setMode(0);
        String[] decoded = new String[8];
        int i = 0;
        String string = "";
        int length = "".length();
        // Length of the first chunk; later lengths are read from the source itself.
        char heading = 17;
        int offset = -1;

        outer: while (true) {

            int shift = 122;
            offset++;

            String sub = string.substring(offset, offset + heading);
            int modeKey = -1;

            while (true) {

                int p = modeKey;

                char[] chars = sub.toCharArray();
                int charsLength = chars.length;

                int index = 0;
                while (true) {
                    if (charsLength <= index)
                        break;
                    char charTemp = chars[index];

                    int rows = 1;
                    switch (index % 7) {

                    case 0:
                        rows = 49;
                        break;

                    case 1:
                        rows = 102;
                        break;

                    case 2:
                        rows = 7;
                        break;

                    case 3:
                        rows = 21;
                        break;

                    case 4:
                        rows = 35;
                        break;

                    case 5:
                        rows = 34;
                        break;

                    default:
                        rows = 117;
                        break;
                    }

                    // The same mixing as in EnsembleTableBuilder, but with its own seven-position
                    // cycle and pass keys.
                    chars[index] = (char) (charTemp ^ (shift ^ rows));
                    index++;
                }
                String value = new String(chars).intern();

                switch (p) {

                default:

                    decoded[i++] = value;

                    if ((offset += heading) < length) {
                        heading = string.charAt(offset);
                        continue outer;
                    }

                    string = "";
                    length = "".length();
                    heading = 5;
                    offset = -1;

                    break;

                case 0:
                    decoded[i++] = value;

                    if ((offset += heading) < length) {
                        heading = string.charAt(offset);
                        break;
                    }
                    strings = decoded;
                    // The public constants are set only once the whole table has been filled.
                    configPrefix = strings[2];
                    configName = strings[1];
                    rootFolder = strings[4];
                    pathSuffix = strings[0];
                    settingSuffix = strings[3];
                    break outer;
                }

                // later chunks are decoded with a different key
                shift = 79;
                offset++;
                sub = string.substring(offset, offset + heading);
                modeKey = 0;
            }
        }
    }
}
