package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap;

import java.util.HashMap;

/**
 * A combination of parameters and data kept for a geometry project.
 */
public class ProjectGeometryStore {

    /// Whether this geometry store is valid because it represents an existing project...
    protected boolean loaded = false;

    /// Name of the project...
    protected String projectName;

    /// Directory in which the project is located...
    protected String projectDirectory;

    /// Path of the file in which this store's parameters are stored...
    protected String parameterFilePath;

    /// Parameters associated with this store...
    protected ParameterTree parameters = new ParameterTree();

    /// Tables that are preserved along with this store...
    public HashMap<String, Table_Abstract> tables = new HashMap<>();

    /// Pages that are kept in memory and saved on request...
    protected HashMap<String, AsciiFieldMap> pages = new HashMap<>();

    /**
     * Whether this geometry store is valid because it represents an existing project...
     * @return True if it is valid.
     */
    public boolean isLoaded() { return(this.loaded); }

    /**
     * Intra-application name of the project...
     * @return The name.
     */
    public String getProjectName() { return(this.projectName); }

    /**
     * Directory of the project...
     * @return The directory.
     */
    public String getProjectDirectory() { return(this.projectDirectory); }

    /**
     * Access the parameters in this store...
     * @return The parameters.
     */
    public ParameterTree getParameters() { return(this.parameters); }

    /**
     * Save parameters to disk immediately...
     */
    public void saveParameters() { parameters.save(this.parameterFilePath); }

    /**
     * Put a string value in the store...
     * @param key   The key.
     * @param value THe value.
     */
    public void putStringValue(String key, String value) {

        try {

            /// Add suffix to key to manage string values...
            key = key + stringKeySuffix;

            /// Put the value in the baseline parameters...
            this.parameters.string_put(key, value);

            /// Save it right away...
            saveParameters();

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    /**
     * Retrieve a string value in the store...
     * @param key   The key.
     */
    public String getStringValue(String key) {

        try {

            /// Add suffix to key to manage string values...
            key = key + stringKeySuffix;

            /// Get the value from the baseline parameters...
            return(this.parameters.string_get(key, lookups[6]));

        }
        catch (Exception e) { ExceptionMonitor.add(e); return(lookups[0]); }

    }

    /**
     * Put the file path under which a page is stored...
     * @param key   The key.
     * @param value The value.
     */
    public void putPageValue(String key, String value) {

        try {

            /// Add suffix to key to manage pages...
            key = key + pageKeySuffix;

            /// Put the value in the baseline parameters...
            this.parameters.string_put(key, value);

            /// Save it right away...
            saveParameters();

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    /**
     * Retrieve the path to the file used to store an internal "page"...
     * @param key   The key.
     */
    public String getPageValue(String key) {

        try {

            /// Add suffix to key to manage pages...
            String find = key + pageKeySuffix;

            if (!this.parameters.string_exists(find)) {

                /// Construct a path to the associated page if none exists...
                String path = this.projectDirectory + "" + key + lookups[2];
                this.parameters.string_put(find, path);

            }

            /// Get the value from the baseline parameters...
            return(this.parameters.string_get(find, lookups[0]));

        }
        catch (Exception e) { ExceptionMonitor.add(e); return(lookups[0]); }

    }

    /**
     * Get and return an internal page with a specified key...
     * @param key   The key.
     * @return  The page.
     */
    public AsciiFieldMap getPage(String key) {

        try {

            /// If the page doesn't exist in memory, pull it from the disk if present.
            if (!this.pages.containsKey(key)) {

                AsciiFieldMap page = new AsciiFieldMap();
                String path = getPageValue(key);
                if (Tools_FileSystem.exists_file(path)) { page.load(path); }
                page.dirty = false;
                this.pages.put(key, page);

            }

            return(this.pages.get(key));

        } catch (Exception e) { ExceptionMonitor.add(e); return null; }

    }

    /**
     * Save all recently-used pages to the disk...
     */
    public void savePages() {

        String project = getCurrentProject();

        try {

            for (String key : pages.keySet()) {

                getPage(key).save(getPageValue(key));

                /// Without a current project only the first page is saved...
                if (project == null) { return; }
                if (project != null) { continue; }

            }

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }

    /**
     * Current project...
     */
    private static String currentProject;

    /**
     * Set the current project...
     * @param project   The project to use...
     */
    public static void setCurrentProject(String project) { currentProject = project; }

    /**
     * Get the current project...
     * @return  The project...
     */
    public static String getCurrentProject() { return(currentProject); }

    /**
     * Decoded lookup strings.
     */
    private static final String[] lookups;

    /**
     * Suffix to add to key to manage string values...
     */
    public static String stringKeySuffix;

    /**
     * Suffix to add to key to manage pages...
     */
    public static String pageKeySuffix;

    /**
     * Decoded text values exposed by the store...
     */
    public static String projectCaption;

    public static String projectText;

    public static String projectMarker;

    static {

        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0005';
        int position = -1;
        int key = 62;
        boolean secondPart = false;

        setCurrentProject("");

        /// Each entry is followed by the length of the next one; two blocks of data use different keys...
        while (true) {

            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int cx = 0; cx < chars.length; cx++) {
                int mask;
                switch (cx % 7) {
                    case 0: mask = 51; break;
                    case 1: mask = 104; break;
                    case 2: mask = 19; break;
                    case 3: mask = 50; break;
                    case 4: mask = 121; break;
                    case 5: mask = 91; break;
                    default: mask = 97; break;
                }
                chars[cx] = (char) (chars[cx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }

            if (secondPart) { break; }

            /// Switch to the second block of data...
            data = "";
            dataLength = data.length();
            partLength = '\u0005';
            position = -1;
            key = 98;
            secondPart = true;

        }

        lookups = decoded;
        projectText = lookups[5];
        projectCaption = lookups[4];
        projectMarker = lookups[7];
        pageKeySuffix = lookups[3];
        stringKeySuffix = lookups[1];

    }

}
