/*
 * Keeps one shared instance that finds plugin jars, records which one is selected, and loads it on
 * demand. loadList derives the plugins directory from the location of the jar holding this class,
 * or from source-tree folders in debug runs, and fills m_list with jar names. setCurrentPlugin
 * stores a name, and loadCurrentPlugin resolves it to a jar, loads it through PluginClassLoader
 * and takes the plugin's config service. The project and the config-check flag are plain holders
 * that other code sets and reads.
 */
package com.SoldeBex.Plugins;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Manages Java plugins for XTGeo and OpenSpirit Omega
 */
public class PluginManager {

    //region Variables

    /**
     * Singleton
     */
    protected static PluginManager m_singleton;

    /**
     * Currently loaded plugin
     */
    protected IPlugin m_currentPlugin;

    /**
     * Selected plugin name
     */
    protected String m_selectedPluginName;

    /**
     * Loaded plugin name
     */
    protected String m_loadedPluginName;

    /**
     * List of available plugins.
     */
    protected ArrayList<String> m_list;




    /**
     * Plugins directory path
     */
    protected String m_pluginsDir;

    /**
     * Master override flag
     */
    protected static final boolean MASTER_OVERRIDE = false;

    /**
     * Current project
     */
    protected IRefractionStaticsProject m_project;

    /**
     * Plugin configuration service
     */
    protected IPluginConfigService m_configService = null;

    /**
     * (Re)check plugin configuration
     */
    protected boolean m_checkConfig = false;

    //endregion

    //region "Constructors and Singleton Pattern"

    public static PluginManager singleton() {
        // Created lazily on the first call; the constructor is protected, so unrelated classes
        // outside this package reach the instance through this method.
        if (m_singleton == null) {
            m_singleton = new PluginManager();
        }

        return m_singleton;
    }

    protected PluginManager() {
        // Within this class m_list starts empty and is only appended to, by loadList and
        // addDebugXtGeoPlugin.
        m_list = new ArrayList<>();
    }

    //endregion

    //region "Public Methods"

    /**
     * Get current plugin
     */
    public IPlugin currentPlugin() {
        return m_currentPlugin;
    }

    /**
     * Set current plugin
     */
    public void setCurrentPlugin(final String sPluginName) {
        // Only the name is stored; nothing is loaded until loadCurrentPlugin runs, and the
        // previous plugin stays current until then.
        try {
            //
            // Set name of selected plugin
            //
            m_selectedPluginName = sPluginName;


        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Load plugin in plugins directory
     */
    public void loadCurrentPlugin() {
        try {


            // No selection, an empty name, or a name equal (ignoring case) to the one already
            // loaded returns at once, so repeated calls do not reload the same jar.
            if (m_selectedPluginName == null) {
                return;
            }

            if (m_selectedPluginName.length() < 1) {
                return;
            }

            if (m_selectedPluginName.equalsIgnoreCase(m_loadedPluginName)) {
                return;
            }

            // Bare names from loadList map to a file in the plugins directory, e.g. "Foo" becomes
            // "<pluginsDir>/Foo.jar"; getPluginsDir runs loadList first when the directory is
            // still unknown.
            String sPath = PluginManager.singleton().getPluginsDir() + "/" + m_selectedPluginName + ".jar";


            System.out.println("loadCurrentPlugin " + sPath);

            //
            // A selected name that is already a jar path is used directly
            //
            File oTempFile = new File(m_selectedPluginName);
            File oFileParent = oTempFile.getParentFile();

            // A name that has a parent directory and ends in ".jar", like the full paths
            // addDebugXtGeoPlugin puts in the list, replaces the built path; a bare name has no
            // parent and keeps it.
            if (null != oFileParent) {
                if (oTempFile.getAbsolutePath().endsWith(".jar")) {
                    sPath = m_selectedPluginName;

                    System.out.println("loadCurrentPlugin m_selectedPluginName " + m_selectedPluginName);

                }
            }

            File oFile;
            URL oURL;



            // Each failed check returns with only a console message, leaving the current plugin
            // and the loaded name unchanged.
            if (!Tools_FileSystem.exists_file(sPath)) {
                System.out.println("loadCurrentPlugin !Tools_FileSystem.exists_file pathString " + sPath);
                return;
            }

            //
            // Load plugin
            //


            oFile = new File(sPath);
            if (oFile == null) {
                System.out.println("loadCurrentPlugin new File fail pathString " + sPath);
                return;
            }

            oURL = oFile.toURI().toURL();

            if (!oFile.canRead()) {
                System.out.println("loadCurrentPlugin !file.canRead() " + sPath);
                return;
            }

            //
            // Get plugin instance from jar
            //
            PluginClassLoader oLoader = new PluginClassLoader(oURL);

            System.out.println("loadCurrentPlugin PluginClassLoader OK ");


            // m_currentPlugin is overwritten before the null check, so a failed load leaves no
            // current plugin; clearing the loaded name lets the next call try the same selection
            // again.
            m_currentPlugin = oLoader.loadPlugin();

            if (m_currentPlugin == null) {
                System.out.println("loadCurrentPlugin loader.loadPlugin() null " + sPath);
                m_loadedPluginName = null;
                return;
            }

            System.out.println("loadCurrentPlugin loader.loadPlugin() OK ");

            //
            // Set loaded plugin
            //
            m_loadedPluginName = new String(m_selectedPluginName);

            System.out.println("loadCurrentPlugin m_loadedPluginName " + m_loadedPluginName);

            //
            // Configuration
            //
            m_configService = m_currentPlugin.getConfigService();

            System.out.println("loadCurrentPlugin m_configService ");
        }
        catch (Exception ex) {
            // Any exception, including one from the loader or the plugin's getConfigService, is
            // passed to ExceptionMonitor and the method returns.
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Load list of available plugins in plugins directory
     */
    public void loadList() {
        // The plugins directory is the folder two levels above the code-source location of the jar
        // holding this class, plus "/plugins", e.g. "/app/lib/core.jar" gives "/app/lib", then
        // "/app", then "/app/plugins".
        try {

            //
            // Path to plugins directory
            //
            String sPluginsPath = PluginManager.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();


            //
            // remove jar name from path
            //
            sPluginsPath = sPluginsPath.substring(0, sPluginsPath.lastIndexOf("/"));

            //
            // remove lib
            //
            sPluginsPath = sPluginsPath.substring(0, sPluginsPath.lastIndexOf("/"));




            //
            // plugins subdirectory
            //
            sPluginsPath += "/plugins";


            // In debug runs the first existing one of four source-tree dist folders, checked in
            // order, replaces that path; if none exists the plugins path is kept.
            if (Environment.getIsDebug())
            {

                String sAppPath = Environment.getExecuteableDirectory();

                File oAppFile = new File(sAppPath);

                //
                // Debug: look for plugin build output in source tree locations
                //
                File buildFile = oAppFile.getParentFile();
                // Each step up needs the executable directory to be at least four levels deep;
                // otherwise getParentFile returns null, the next call throws, and the catch ends
                // loadList without touching the list.
                File oFlatFile = buildFile.getParentFile();
                File appsFile = oFlatFile.getParentFile();
                File oSourceFile = appsFile.getParentFile();



                String sTmpPluginsPath = oSourceFile.getAbsolutePath() + "/QualavoRefractionStatics/Qualavo_Omega/dist";
                File oDebugFile1 = new File(sTmpPluginsPath);

                // oFlatFile's grandparent is the same directory as oSourceFile, so candidates 1
                // and 2 differ only in the folder names below it.
                File oSourceFile2 = oFlatFile.getParentFile().getParentFile();

                String sTmpPluginsPath2 = oSourceFile2.getAbsolutePath() + "/Qualavo_Omega/dist";
                File oDebugFile2 = new File(sTmpPluginsPath2);




                String sTmpPluginsPath3 = oSourceFile.getAbsolutePath() + "/plugins/Qualavo_Omega/dist";
                File oDebugFile3 = new File(sTmpPluginsPath3);

                String sTmpPluginsPath4 = oSourceFile.getAbsolutePath() + "/Qualavo/Qualavo_Omega/dist";
                File oDebugFile4 = new File(sTmpPluginsPath4);




                File oTargetFile = null;
                if (oDebugFile1.exists()) {
                    oTargetFile = oDebugFile1;
                } else
                if (oDebugFile2.exists()) {
                    oTargetFile = oDebugFile2;
                }
                else
                if (oDebugFile3.exists()) {
                    oTargetFile = oDebugFile3;
                }
                else
                if (oDebugFile4.exists()) {
                    oTargetFile = oDebugFile4;
                }


                if (null != oTargetFile) {
                    sPluginsPath = oTargetFile.getAbsolutePath();
                }

            }


            // m_pluginsDir is set only when the directory exists; otherwise it stays null and
            // every getPluginsDir call repeats the scan.
            if (Tools_FileSystem.exists_path(sPluginsPath)) {

                ArrayList<String> oStringList = Tools_FileSystem.files(sPluginsPath, false);

                //
                // Set plugins directory
                //
                m_pluginsDir = sPluginsPath;

                //
                // Add jar files from directory
                //
                for (String oFile : oStringList) {
                    // Names are stored without the extension, e.g. "Foo.jar" becomes "Foo", which
                    // loadCurrentPlugin turns back into a path under m_pluginsDir.
                    if (oFile.endsWith(".jar")) {

                        //
                        // Trim extension and add to list
                        //
                        int iEndIndex = oFile.length() - ".jar".length();

                        String sName = oFile.substring(0, iEndIndex);

                        //
                        // Do not add duplicates
                        //
                        if (!m_list.contains(sName)) {

                            // The contains check keeps each name once, since repeated scans append
                            // to the same list.
                            m_list.add(sName);
                        }
                    }
                }
            }

            // Runs whether or not the plugins directory was found, so debug jars can appear in the
            // list on their own.
            addDebugXtGeoPlugin(m_list);


        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * In debug runs, adds the full path of each jar in a store folder under the same source-tree
     * root that loadList uses; entries go straight into m_list, and loadCurrentPlugin uses such
     * full paths as they are.
     */
    void addDebugXtGeoPlugin(ArrayList oList) {

        try {

            if (Environment.getIsDebug()) {

                String sAppPath = Environment.getExecuteableDirectory();

                File oAppFile = new File(sAppPath);

                File buildFile = oAppFile.getParentFile();
                File oFlatFile = buildFile.getParentFile();
                File appsFile = oFlatFile.getParentFile();
                File oSourceFile = appsFile.getParentFile();




                //
                // XTGeo plugin debug path
                //
                String sDebugXTGeoPathString = oSourceFile.getAbsolutePath() + "/plugins/Qualavo_XtGeo/store";

                File oDebugXTGeoPath = new File(sDebugXTGeoPathString);

                if (oDebugXTGeoPath.exists()) {

                    String sTargetReferencePath = oDebugXTGeoPath.getAbsolutePath();

                    if (Tools_FileSystem.exists_path(sTargetReferencePath)) {

                        ArrayList<String> oStringList_XTGeo = Tools_FileSystem.files(sTargetReferencePath, false);

                        //
                        // Add jar files from directory
                        //
                        for (String oXTGeoFile : oStringList_XTGeo) {
                            if (oXTGeoFile.endsWith(".jar")) {

                                //
                                // Add full jar path, no duplicates
                                //
                                String sJarPath = sTargetReferencePath + "/" + oXTGeoFile;
                                if (!m_list.contains(sJarPath)) {

                                    m_list.add(sJarPath);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception error) {
            // Failures, including a null parent directory, are logged, and entries added so far
            // stay in the list.
            ExceptionMonitor.add(error);

        }




    }

    /**
     * Return list of available plugins
     */
    public ArrayList getPluginList() {
        // The list itself is returned, not a copy, so callers see later additions and any change
        // they make alters this manager's list.
        return m_list;

    }

    /**
     * Return plugins directory.
     */
    public String getPluginsDir() {

        try {

            //
            // Load plugin list first
            //
            if (m_pluginsDir == null) {
                // Triggers loadList lazily; if the directory is still missing afterwards, null is
                // returned.
                loadList();
            }

            return m_pluginsDir;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return null;
    }


    /**
     * Set project
     */
    public void setProject(IRefractionStaticsProject oProject) {
        // Stored only; this class never reads the project itself.
        m_project = oProject;
    }


    /**
     * Get project
     */
    public IRefractionStaticsProject getProject() {
        return m_project;
    }


    /**
     * Check plugin config
     */
    public boolean checkConfig() {
        // The flag is only stored and returned here; setting it changes nothing else in this
        // class.
        return m_checkConfig;
    }

    /**
     * Set whether to check plugin config
     */
    public void setCheckConfig(boolean bCheck) {
        m_checkConfig = bCheck;
    }


    /**
     * Override requirements
     */
    public boolean overrideOK() {
        // Returns false in every case.
        return false;
    }

    //endregion
}
