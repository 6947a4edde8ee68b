package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Tools_Chooser is a container of static functions used to obtain file names and directories via choosers
 */
public class Tools_Chooser
{
   /**
    * Takes in a JFileChooser and tries to populate the current directory from preferences, if it exists
 * @param chooser file chooser to be populated
 * @return path returned from preferences
 */
   public static String prepareCurrentPath(JFileChooser chooser)
   {
      try
      {
         // The last directory is kept under the user-root preference key FileChooserPath, shared
         // by every chooser in this class.
         Preferences prefs = Preferences.userRoot();             
         String path = prefs.get("FileChooserPath", "");
         // The stored path is returned even when it no longer exists or chooser is null; only
         // moving the chooser depends on those checks. Any failure returns "".
         if(chooser != null && Tools_FileSystem.exists_path(path)) chooser.setCurrentDirectory(new java.io.File(path));
         return path;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return "";
      }
   }
   
   /**
    * Saves preferences given a file chooser
 * @param chooser used to set preferences
 */
   public static void saveCurrentPath(JFileChooser chooser)
   {
      try
      {
         if(chooser == null) return;
         // The chooser's current directory is stored, not the selected file, and only if that
         // directory still exists.
         String path = chooser.getCurrentDirectory().getAbsolutePath();
         if(!Tools_FileSystem.exists_path(path)) return;               
         Preferences prefs = Preferences.userRoot();             
         prefs.put("FileChooserPath", path);
         // sync and flush write the key to the backing store so the next run starts there. A
         // BackingStoreException is logged, not thrown.
         prefs.sync();
         prefs.flush();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   /**
    * Used to obtain a file name given a starting path
 * @param optionalStartPath directory the chooser opens in
 * @param suffix file extension of desired filename (not applied)
 * @return filename
 */
   public static String getSaveFileName_StartPath(String optionalStartPath, String suffix)
   {
      try
      {
         // This variant neither reads nor saves the remembered directory, and suffix is unused. A
         // null optionalStartPath makes the File constructor throw, and the method returns null.
         JFileChooser fileChooser = new JFileChooser();
         fileChooser.setCurrentDirectory(new java.io.File(optionalStartPath));
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      
         int returnVal = fileChooser.showSaveDialog(null);
         // Cancel, close or a dialog error returns null, as does any exception in these methods.
         if(returnVal != JFileChooser.APPROVE_OPTION)
         return null;
      
         // A directory chosen in the save dialog counts as no selection.
         if(fileChooser.getSelectedFile().isDirectory())
         return null;
      
         return fileChooser.getSelectedFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Prompts user for a filename
 * @param suffix file extension of desired filename
 * @return filename
 */
   public static String getSaveFileName(String suffix)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         // Opens in the remembered directory. The directory is remembered again only once a file
         // is chosen.
         prepareCurrentPath(fileChooser);
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      
         int returnVal = fileChooser.showSaveDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION)
         return null;
      
         if(fileChooser.getSelectedFile().isDirectory())
         return null;
      
         if(fileChooser.getSelectedFile() == null) return null;
         
         saveCurrentPath(fileChooser);
      
         String fileName = fileChooser.getSelectedFile().getAbsolutePath();
         // The returned name goes through confirmSuffix with the given suffix.
         fileName = Tools_Strings.confirmSuffix(fileName,suffix);
         return fileName;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Gets filenames selected by the user
 * @param suffixes list of acceptable extensions (not applied)
 * @return list of file names
 */
   public static ArrayList<String> getFileNames(ArrayList<String> suffixes)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         prepareCurrentPath(fileChooser);
      
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         // suffixes are not applied to the chooser. The directory is saved before the selection is
         // checked.
         fileChooser.setMultiSelectionEnabled(true);
      
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION)
         return null;
         
         saveCurrentPath(fileChooser);
      
         File[] selFiles = fileChooser.getSelectedFiles();
         if(selFiles == null)
         return null;
      
         if(selFiles.length < 1)
         return null;
      
         ArrayList<String> fileNames = new ArrayList<>();
         for(File file : selFiles)
         {
            // Names that are not existing regular files are dropped, so the list can be empty even
            // though the user approved.
            if(file.isFile())
            fileNames.add(file.getAbsolutePath());      
         }
         
         return fileNames;
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Gets a single file name
 * @param dialogTitle displayed title 
 * @param optionalFilter file name extension filter
 * @return filename
 */
   public static String getFileName(String dialogTitle, FileNameExtensionFilter optionalFilter)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         // A null title or filter leaves the chooser's defaults.
         if(dialogTitle != null)
            fileChooser.setDialogTitle(dialogTitle);
         
         if(optionalFilter != null)
            fileChooser.setFileFilter(optionalFilter);
            
         prepareCurrentPath(fileChooser);
         
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION)
         return null;
         
         saveCurrentPath(fileChooser);
         return fileChooser.getSelectedFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   
   /**
    * Gets a single file name
 * @return filename
 */
   public static String getFileName()
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         prepareCurrentPath(fileChooser);
      	
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      	
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION)
         return null;
         
         saveCurrentPath(fileChooser);
      	
         return fileChooser.getSelectedFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Used to browse for and select a file starting from a given directory
 * @param startPath directory the chooser opens in
 * @param optionalFilter file name extension filter
 * @return file name
 */
   public static String getFileName_StartPath(String startPath, FileNameExtensionFilter optionalFilter)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         // A null startPath makes the File constructor throw, so null is returned. The directory
         // in use when a file is chosen is still saved to preferences.
         fileChooser.setCurrentDirectory(new java.io.File(startPath));
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         
         if(optionalFilter != null)
            fileChooser.setFileFilter(optionalFilter);
      
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION) return null;
         if(fileChooser.getSelectedFile().isDirectory()) return null;
         if(fileChooser.getSelectedFile() == null) return null;
         saveCurrentPath(fileChooser);
      
         return fileChooser.getSelectedFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Used to browse for and select a file starting from a given directory
 * @param startPath directory the chooser opens in
 * @return file name
 */
   public static String getFileName_StartPath(String startPath)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         fileChooser.setCurrentDirectory(new java.io.File(startPath));
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION) return null;
         if(fileChooser.getSelectedFile().isDirectory()) return null;
         if(fileChooser.getSelectedFile() == null) return null;
         saveCurrentPath(fileChooser);
         
         return fileChooser.getSelectedFile().getAbsolutePath();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Gets a single directory name
 * @param chooserTitle displayed title
 * @return directory name
 */
   public static String getDirectory(String chooserTitle)
   {
      try
      {
         JFileChooser fileChooser = new JFileChooser();
         fileChooser.setDialogTitle(chooserTitle);
         prepareCurrentPath(fileChooser);
         // Only directories can be picked. The returned path is the selected directory, while the
         // remembered one is the chooser's current directory.
         fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         
         int returnVal = fileChooser.showOpenDialog(null);
         if(returnVal != JFileChooser.APPROVE_OPTION)
            return null;
         
         saveCurrentPath(fileChooser);
         return fileChooser.getSelectedFile().getAbsolutePath();      
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
}
