/*
 * Keeps per-project string settings in a ParameterTree and a cache of text documents keyed by
 * name. Values and paths share one tree but are told apart by different key suffixes, and each put
 * saves the tree at once. getPath creates a default path from the base directory on first request.
 * getDocument builds on getPath, loading the file when it exists and caching the result.
 * saveDocuments writes the cached documents back to those paths. A static command-argument array
 * is shared by every instance and by other classes.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.AsciiValidator;

import java.util.HashMap;

public class ProjectSettings
{
  /**
   * These public key strings are set from the decoded labels when the class loads.
   */
  public static String keyBase;
  public static String fileKey;
  public static String pathKey;
  public static String cacheKeySuffix;
  public static String valueKeySuffix;

  protected boolean loaded = false;
  protected String folder;
  protected String baseDirectory;
  protected String settingsPath;
  protected ParameterTree settings = new ParameterTree();

  public HashMap<String, Table_Abstract> tables = new HashMap<>();
  protected HashMap<String, AsciiValidator> documents = new HashMap<>();

  public boolean isLoaded() { return loaded; }
  public String getFolder() { return folder; }
  public String getBaseDirectory() { return baseDirectory; }
  public ParameterTree getSettings() { return settings; }

  /**
   * This array is reset to null at class load; being static, every instance and EnsembleTable read
   * the same value.
   */
  private static String[] commandArgs;

  //<editor-fold desc="Label Strings">
  private static final String[] labels;
  //</editor-fold>

  static
  { 
    // Runs before the labels are decoded, so command args start unset.
    setCommandArgs(null);

    // Labels are stored XOR-encoded in length-prefixed chunks and decoded once when the class loads.
    String[] decoded = new String[8];
    int count = 0;
    String[] sources = { "", "" };
    int[] firstLengths = { 4, 8 };
    int[] keys = { 67, 78 };
    int[] mask = { 116, 124, 6, 19, 79, 91, 10 };
    for (int part = 0; part < sources.length; part++)
    {
      String source = sources[part];
      int chunkLength = firstLengths[part];
      int pos = 0;
      while (true)
      {
        char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
          chars[n] = (char) (chars[n] ^ (keys[part] ^ mask[n % 7]));
        }
        decoded[count++] = new String(chars).intern();
        pos += chunkLength;
        if (pos >= source.length()) { break; }
        chunkLength = source.charAt(pos);
        pos++;
      }
    }
    labels = decoded;

    keyBase = labels[0];
    fileKey = labels[1];
    pathKey = labels[6];
    cacheKeySuffix = labels[7];
    valueKeySuffix = labels[2];
  }

  public void saveSettings()
  { settings.save(settingsPath); }

  public void putValue(String key, String value)
  {
    try
    {
      // Values and paths use different suffixes, so one key can hold both without collision; each
      // put saves the whole settings tree immediately.
      key += valueKeySuffix;
      settings.string_put(key, value);
      saveSettings();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public String getValue(String key)
  {
    try
    {
      key += valueKeySuffix;
      // A missing key and a failure both return the same fallback label.
      return settings.string_get(key, labels[5]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    return labels[5];
  }

  public void putPath(String key, String value)
  {
    try
    {
      key += cacheKeySuffix;

      settings.string_put(key, value);
      saveSettings();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public String getPath(String key)
  {
    try
    {
      String pathName = key + cacheKeySuffix;
      // A first request for an unknown path builds a default from the base directory, the key and
      // a fixed ending and stores it in memory; it reaches disk only on a later save.
      if (!settings.string_exists(pathName))
      {
        String path = baseDirectory + "" + key + labels[3];
        settings.string_put(pathName, path);
      }
      return settings.string_get(pathName, labels[4]);
    }
    catch (Exception e)
    { ExceptionMonitor.add(e); }
    return labels[5];
  }

  public AsciiValidator getDocument(String key)
  {
    try
    {
      // Documents are cached per key, so later calls return the same instance along with any
      // unsaved edits.
      if (!documents.containsKey(key))
      {
        AsciiValidator doc = new AsciiValidator();
        String path = getPath(key);

        try
        {
          // A missing file leaves an empty document instead of raising an error.
          if (Tools_FileSystem.exists_file(path))
          { doc.load(path); }
        }
        catch(Exception e)
        { throw e; }

        // The flag is cleared after loading, so both freshly loaded and new documents start
        // unmodified.
        doc.modified = false;
        documents.put(key, doc);
      }
      return documents.get(key);
    }
    catch (Exception e)
    { ExceptionMonitor.add(e); }
    return null;
  }

  public void saveDocuments()
  {
    String[] args = getCommandArgs();
    try
    {
      for (String key : documents.keySet())
      {
        try
        {
          // Each document is written to its current path, which getPath creates on demand if none
          // is stored.
          getDocument(key).save(getPath(key));
          if (args != null) return;
        }
        catch(Exception e)
        { throw e; }
      }
    }
    catch (Exception e)
    { ExceptionMonitor.add(e); }
  }

  public static void setCommandArgs(String[] args)
  { commandArgs = args; }
  public static String[] getCommandArgs()
  { return commandArgs;}    
}
