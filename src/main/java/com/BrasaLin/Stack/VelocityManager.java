/*
 * Keeps named velocity versions, each a VelocityLocationCollection saved as an XML file in the
 * project's VelocityVersions folder and keyed by its file name. The constructor loads every .xml
 * file there, first writing an empty Default.xml when the folder lists no files at all. addVersion
 * creates and saves an empty version and versionModified saves an existing one, and both then
 * notify listeners. Listeners are held by weak references, and broadcast drops the ones that have
 * been collected.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VelocityManager
{

   protected String m_versionPath;
   /**
    * Keys are file names including the .xml suffix, not full paths; as a HashMap it keeps no
    * order.
    */
   protected HashMap<String, VelocityLocationCollection> m_hash = new HashMap<String, VelocityLocationCollection>();

   public enum Message {VersionAdded,VersionModified};
   
   public interface Listener
   {
      public void handleVelocityManager(String name,Message msg);
   }
   /**
    * Weak references keep registration from holding a listener alive, so callers must keep their
    * own strong reference or stop being notified.
    */
   protected ArrayList<WeakReference<Listener>> m_listeners = new ArrayList<WeakReference<Listener>>();

   /**
    * Any error is logged and leaves the manager with whatever versions were loaded before it.
    */
   public VelocityManager(RefractionStaticsProject project)
   {
      try
      {
         m_versionPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(),"VelocityVersions");
         ArrayList<String> files = Tools_FileSystem.files(m_versionPath, false, false);
         if (files.size() < 1)
         {
            String name = m_versionPath + "/Default.xml";
            VelocityLocationCollection coll = new VelocityLocationCollection();
            coll.save(name);
            files = Tools_FileSystem.files(m_versionPath, false, false);
         }

         for ( String name : files )
         {
            // Names starting with a dot are skipped even when they end in .xml.
            if (name.startsWith("."))
               continue;
            if (name.endsWith(".xml"))
            {
               String path = m_versionPath + "/" + name;
               if (Tools_FileSystem.exists_file(path))
               {
                  VelocityLocationCollection coll = new VelocityLocationCollection();
                  coll.read(path);
                  m_hash.put(name, coll);
               }
            }
         }
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
      }
   }
   
   /**
    * Null is ignored, but duplicates are not checked, so a listener added twice is notified twice.
    */
   public void addListener(Listener listener)
   {
      try
      {
         if (listener == null)
            return;
         m_listeners.add(new WeakReference<Listener>(listener));
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
      }
   }
   /**
    * Pruning runs backwards so index removal skips nothing; the null check in the second loop
    * still covers a listener collected between the two passes.
    */
   public void broadcast(String name,Message msg)
   {
      try
      {
         //Prune listeners that have been garbage collected.
         for(int n=m_listeners.size()-1;n>=0;n--)
         {
             WeakReference<Listener> listener =  m_listeners.get(n);
             if (listener.get() == null)
                 m_listeners.remove(n);
         }

         for(WeakReference<Listener> listener : m_listeners)
         {
             Listener l = listener.get();
             if (l != null)
                 l.handleVelocityManager(name,msg);
         }
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
      }
   }

   /**
    * Saves first and then broadcasts VersionModified, which is sent even for an unknown name where
    * nothing was saved.
    */
   public void versionModified(String name)
   {
      try
      {
         saveVersion(name);
         
         broadcast(name,Message.VersionModified);
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
      }
   }
   
   /**
    * Expects the stored name with its .xml suffix; an unknown name is silently ignored.
    */
   public void saveVersion(String name)
   {
      try
      {
         String path = m_versionPath + "/" + name;
         if ( m_hash.containsKey(name))
         {
            m_hash.get(name).save(path);
         }
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
      }
   }
   /**
    * Returns a new list of the keys in HashMap order, or null on error.
    */
   public ArrayList<String> getVersionList()
   {
      try
      {
         ArrayList<String> list = new ArrayList<String>();
         for(String s : m_hash.keySet())
            list.add(s);
         return list;
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
         return null;
      }
   }
   /**
    * Rejects null, empty or non-alphanumeric names by throwing, then applies the xml suffix and
    * returns the stored name. An existing name is returned without saving or broadcasting.
    */
   public String addVersion(String name) throws Exception
   {
      try
      {
         if (name == null)
            throw new Exception("name == null");

         if (name.length() < 1)
            throw new Exception("name.length() < 1");

         if ( Tools_Strings.isAlphaNumeric(name, true, true) == false)
            throw new Exception("Invalid name");

         name = Tools_Strings.confirmSuffix(name, "xml");
         if ( m_hash.containsKey(name))
            return name;

         String path = m_versionPath + "/" + name;
         VelocityLocationCollection coll = new VelocityLocationCollection();
         coll.save(path);
         m_hash.put(name, coll);
         
         // broadcast
         broadcast(name,Message.VersionAdded);
         
         return name;
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
         throw error;
      }

   }

   /**
    * Returns null for a name that is not loaded.
    */
   public VelocityLocationCollection getVelocityLocationCollection(String name) throws Exception
   {
      try
      {
         return m_hash.get(name);
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }

   /**
    * Picks the first value in HashMap iteration order, which need not be Default.xml; returns null
    * when no versions are loaded.
    */
   public VelocityLocationCollection getVelocityLocationCollection() throws Exception
   {
      try
      {

         // Get the first.
         Iterator iterator = m_hash.values().iterator();
         if ( iterator.hasNext() == false)
            return null;
         VelocityLocationCollection vlc = (VelocityLocationCollection) iterator.next();
         return vlc;
      }
      catch ( Exception error )
      {
         ExceptionMonitor.add(error);
         throw error;
      }
   }


}
