/*
 * Keeps application settings in a ParameterTree that is written to settingsFile, storing plain
 * values and file paths under keys extended with separate suffixes. The put methods write and save
 * at once, while the get methods fall back to fixed entries of lookupStrings. getFilePath seeds a
 * default path in memory when a key has none. getAsciiFile loads each AsciiLayout once and caches
 * it by name, and flushAsciiFiles writes cached layouts back to their paths. A static mode, shared
 * by all instances and read by EnsembleTraceMapper.addEnsemble, cuts that loop short when nonzero.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.AsciiLayout;

import java.util.HashMap;
import java.util.Iterator;

public class SettingsStore {
    public static String versionKey;
    public static String userDirKey;
    public static String pathKey;
    public static String fileSuffix;
    public static String valueSuffix;
    protected boolean loaded = false;
    protected String directory;
    protected String baseDirectory;
    protected String settingsFile;
    protected ParameterTree parameters = new ParameterTree();
    public HashMap<String, Table_Abstract> tables = new HashMap<>();
    /**
     * Cache of layouts by name; an entry is added on first request and stays, so flushAsciiFiles
     * can write it back later.
     */
    protected HashMap<String, AsciiLayout> asciiFiles = new HashMap<>();
    private static int currentMode;
    private static final String[] lookupStrings;

    public boolean isLoaded() {
        return this.loaded;
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getBaseDirectory() {
        return this.baseDirectory;
    }

    public ParameterTree getParameters() {
        return this.parameters;
    }

    public void saveSettings() {
        this.parameters.save(this.settingsFile);
    }

    public void putValue(String key, String value) {
        try {
            // Values use valueSuffix and file paths use fileSuffix, so putValue and putFileSetting
            // with the same key go through different suffix fields.
            key = key + valueSuffix;
            this.parameters.string_put(key, value);
            // Each put saves the whole parameter tree immediately.
            this.saveSettings();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public String getValue(String key) {
        try {
            key = key + valueSuffix;
            // A missing key, or any exception, yields lookupStrings[1].
            return this.parameters.string_get(key, lookupStrings[1]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return lookupStrings[1];
        }
    }

    public void putFileSetting(String key, String path) {
        try {
            key = key + fileSuffix;
            this.parameters.string_put(key, path);
            this.saveSettings();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public String getFilePath(String key) {
        try {
            String settingKey = key + fileSuffix;
            // A missing path is stored but not saved; it reaches disk only on the next
            // saveSettings call. For key "grid" the path is baseDirectory followed by "grid" and
            // lookupStrings[2].
            if (!this.parameters.string_exists(settingKey)) {
                String path = this.baseDirectory + "" + key + lookupStrings[2];
                this.parameters.string_put(settingKey, path);
            }

            // The fallback here is lookupStrings[4], while the exception path returns
            // lookupStrings[1].
            return this.parameters.string_get(settingKey, lookupStrings[4]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return lookupStrings[1];
        }
    }

    public AsciiLayout getAsciiFile(String name) {
        AsciiLayout file;
        try {
            if (!this.asciiFiles.containsKey(name)) {
                file = new AsciiLayout();
                String path = this.getFilePath(name);

                try {
                    // When the file does not exist, an empty layout is still cached, and a later
                    // flush writes it to that path.
                    if (Tools_FileSystem.exists_file(path)) {
                        file.load(path);
                    }
                } catch (Exception ex) {
                    // passException returns the same exception, so a load failure goes to the
                    // outer catch: it is logged, null is returned and nothing is cached for the
                    // name.
                    throw passException(ex);
                }

                // Cleared after loading so a freshly read layout counts as unchanged.
                file.modified = false;
                this.asciiFiles.put(name, file);
            }

            file = this.asciiFiles.get(name);
            return file;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    public void flushAsciiFiles() {
        int mode = getMode();
        try {
            Iterator has = this.asciiFiles.keySet().iterator();

            while(has.hasNext()) {
                String key = (String)has.next();
                // The key is already cached, so getAsciiFile only reads the map here and the
                // keySet iteration is not disturbed.
                this.getAsciiFile(key).save(this.getFilePath(key));
                // With a nonzero mode only the first layout is saved.
                if (mode != 0) {
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public static void setMode(int mode) {
        currentMode = mode;
    }

    public static int getMode() {
        return currentMode;
    }

    public static int getModeCode() {
        // Returns 126 when the mode is zero and 0 otherwise.
        return getMode() == 0 ? 126 : 0;
    }

    private static Exception passException(Exception ex) {
        return ex;
    }

    static {
        // The mode starts at zero when the class loads.
        int mode = 0;
        setMode(mode);
    }

    static {
        String[] decoded = new String[8];
        int count = decodeChunks("", '\n', 118, decoded, 0);
        decodeChunks("", '\u0011', 67, decoded, count);
        lookupStrings = decoded;
        // These public fields read from the filled table, so they are assigned only after both
        // decode calls.
        versionKey = lookupStrings[3];
        userDirKey = lookupStrings[5];
        pathKey = lookupStrings[7];
        fileSuffix = lookupStrings[6];
        valueSuffix = lookupStrings[0];
    }

    // The first chunk has the given length; every later chunk is preceded by a char holding its length.
    // Each char is unmasked with the seed and a key rotating over seven values.
    private static int decodeChunks(String encoded, int firstLength, int seed, String[] target, int count) {
        // Returns the next free index in target, which lets the second call append after the
        // entries of the first.
        int chunkLength = firstLength;
        int offset = 0;
        while (true) {
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch(idx % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 90;
                }

                chars[idx] = (char)(chars[idx] ^ (seed ^ mask));
            }

            target[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= encoded.length()) {
                return count;
            }
            chunkLength = encoded.charAt(offset);
            offset++;
        }
    }
}
