/*
 * Keeps one shared project context: the project name and volume path, two subdirectories, a
 * database connection, a translucent polygon and an action manager. A project is opened by either
 * setProject or createProject, which both store the name and path and then call openProject to
 * check the path, make sure the subdirectories exist and connect to the database. VolumeData
 * builds each volume's path from getSubDirectory, so a project must be opened before volumes are
 * loaded. Project methods log failures to ExceptionMonitor and rethrow them.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Action.ActionManager;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;

import java.awt.Color;

public class VolumeManager {
  protected String projectName = null;
  protected String volumePath;
  protected String subDirectory;
  protected String dataDirectory;
  protected DatabaseConnection database;
  protected PolygonShape polygon = new PolygonShape();
  protected String polygonFileName = "";
  public String state;

  /**
   * Created on first use by getInstance and cleared to null when the class is initialised.
   */
  protected static VolumeManager instance;

  protected ActionManager actionManager = new ActionManager();

  public DatabaseConnection getDatabase() {
    return database;
  }

  public PolygonShape getPolygon() {
    return polygon;
  }

  /**
   * The broadcast goes out only after the save returns normally; if saving throws, the error is
   * logged and listeners are not told.
   */
  public void savePolygon() {
    try {
      polygon.saveToFile(polygonFileName);
      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, polygon);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  protected VolumeManager() {
    try {
      // Set default color to black with 50% translucent 
      polygon.fillColor = new Color(0, 0, 0, 128);
    
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Builds the instance on the first call and reuses it afterwards; returns null only if
   * construction throws.
   */
  public static VolumeManager getInstance() {
    try {
      if (instance == null)
        instance = new VolumeManager();
  
      return instance;
  
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  public ActionManager getActionManager() {
    return actionManager;
  }

  public void initActions() {
    try {
      new ActionWindow(actionManager);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Clears every existing action before adding the new one, so the manager holds only this action,
   * then opens a new ActionWindow over it.
   */
  public void setAction(ActionBase action) {
    try {
      actionManager.clear();
      actionManager.add(action);
      initActions();
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
    }
  }

  public String getVolumePath() {
    return volumePath;
  }

  public String getSubDirectory() {
    return subDirectory;
  }

  protected void openProject() throws Exception {
    // The shared path is read before any work, so the flag decision below uses its value from
    // before the project opens.
    String shared = VolumeData.getSharedPath();
    try {
      if (!Tools_FileSystem.exists_path(volumePath))
        throw new Exception(strings[0]);

      // subDirectory is the base that VolumeData appends volume names to.
      subDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, strings[4]);
      dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(volumePath, strings[1]);
      String path = dataDirectory + "" + strings[2]; 

      database = DatabaseTransfer.defaultConnector(false, path);
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
    
    // Flags are created only while the shared path is null; VolumeData sets it to an empty string
    // when that class is initialised, and resets it after loading a range whenever flags already
    // exist.
    if (shared == null) {
      int[] modes = new int[2];

      RefractionProject.setFlags(modes); 
    }
  }

  /**
   * Unlike createProject, this replaces any project that is already open.
   */
  public void setProject(String name, String path) throws Exception {
    try {
      projectName = name;
      volumePath = path;
      openProject();
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Fails if a project is already set; the path is the application's volume project path joined
   * directly to the name, for example "/vol/" plus "alpha" gives "/vol/alpha".
   */
  public void createProject(String name) throws Exception {
    try {
      if (projectName != null)
        throw new Exception(strings[3]);

      projectName = name;
      volumePath = SharedApplicationData.singleton().volumeProjectPath() + "" + projectName;

      openProject();
    } 
    catch (Exception ex) { 
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Five entries, used as the error messages and as the subdirectory and database file names in
   * openProject and createProject.
   */
  private static final String[] strings;
  
  // Decodes the two packed string blocks: each chunk is prefixed by its length
  // and XOR-masked with a per-block seed and a 7-entry key.
  static {
    String[] decoded = new String[5];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0013';
    int position = -1;
    int seed = 31;
    boolean secondBlock = false;

    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();

      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
          case 0: mask = 121; break;
          case 1: mask = 75; break;
          case 2: mask = 62; break;
          case 3: mask = 31; break;
          case 4: mask = 8; break;
          case 5: mask = 8; break;
          default: mask = 8; break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
      }

      decoded[count++] = new String(chars).intern();

      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }

      if (secondBlock)
        break;

      // After the first block is used up, the loop restarts once on the second block with its own
      // first length and seed, and it stops when that block ends.
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0010';
      position = -1;
      seed = 64;
      secondBlock = true;
    }

    strings = decoded;
    instance = null;
  }
  
}
