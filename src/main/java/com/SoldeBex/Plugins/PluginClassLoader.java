/*
 * Opens one plugin jar, picks the class to load from the jar's entry names, and returns an
 * instance of it as an IPlugin. The constructor registers the jar URL with this loader and keeps
 * its path. loadPlugin decodes that path, scans the entries, loads and instantiates the chosen
 * class through this loader, and returns null when no usable class is found; exceptions go to
 * ExceptionMonitor.
 */
package com.SoldeBex.Plugins;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads an XTGeo plugin, extension of java.net.URLClassLoader.
 * All XTGeo plugins must implement IPlugin Java interface.
 */
public class PluginClassLoader extends URLClassLoader {


    /**
     * Class name
     */
    protected String m_className = "";


    /**
     * File path
     */
    protected String m_path;


    /**
     * URL
     */
    protected URL m_url;




    /**
     * Constructor
     */
    public PluginClassLoader(URL oURL) {

        // The parent is the loader that loaded this class, so parent-first delegation resolves
        // IPlugin to the same Class object the host uses, which the instanceof check in loadPlugin
        // relies on.
        super(new URL[]{oURL},  PluginClassLoader.class.getClassLoader());

        try {

            m_url = oURL;
            m_path = oURL.getPath();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }




    public IPlugin loadPlugin() {
        try {

            // URL paths escape characters such as spaces, e.g. "/opt/my%20plugins/a.jar" becomes
            // "/opt/my plugins/a.jar", which is the form JarFile needs to find the file.
            m_path = URLDecoder.decode(m_path, "UTF-8");

            System.out.println("loadPlugin m_path " + m_path);

            JarFile oJarFile = new JarFile(m_path);

            System.out.println("loadPlugin jarFile ok ");

            Enumeration oList = oJarFile.entries();

            while (oList.hasMoreElements()) {
                JarEntry oJarEntry = (JarEntry) oList.nextElement();
                String sEntryName = oJarEntry.getName();

                System.out.println("loadPlugin jarFile entryName " + sEntryName);

                // Entries whose path contains SoldeBex are skipped, so core classes packed into
                // the jar never count as the plugin.
                if (sEntryName.contains("SoldeBex")) {
                    continue;
                }

                // Each matching entry overwrites m_className, so when several qualify the last one
                // in jar order is loaded; with none, m_className stays empty, the substring below
                // throws, and the catch turns that into a null result.
                if (sEntryName.endsWith("Plugin.class")) {

                    // Only accept known plugin class names
                    if (sEntryName.contains("OmegaPlugin") || sEntryName.contains("SeisspacePlugin")
                            || sEntryName.contains("XtgeoPlugin")|| sEntryName.contains("SierraPlugin")) {

                        m_className = sEntryName;


                        System.out.println("loadPlugin m_className " + m_className);
                    }
                }
            }

            System.out.println("loadPlugin before substring, m_className " + m_className);

            // Strip ".class" extension
            m_className = m_className.substring(0, m_className.length() - 6);

            System.out.println("loadPlugin after substring, m_className " + m_className);

            m_className = m_className.replace("/", ".");

            Class oClass = Class.forName(m_className, true, this);

            System.out.println("loadPlugin Class loadedClass OK " + m_className);

            if (oClass == null) {
                return null;
            }

            System.out.println("Loaded plugin class: " + oClass.getCanonicalName());

            // newInstance needs an accessible no-argument constructor; otherwise it throws and the
            // method returns null.
            Object oPlugin = oClass.newInstance();


            System.out.println("Plugin interface class name: " + IPlugin.class.getName());



            if (oPlugin instanceof IPlugin) {
                return (IPlugin) oPlugin;
            }
            else {
                System.out.println("Error loading plugin: not an XTGeo compatible plugin");
                return null;
            }

        }
        catch (Exception ex) {

            ExceptionMonitor.add(ex);
        }

        return null;

    }
}
