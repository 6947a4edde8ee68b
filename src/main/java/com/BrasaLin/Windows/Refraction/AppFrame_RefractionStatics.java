/*
 * Builds the main refraction statics window. It sets up a menu bar with project and screen-capture
 * items, the analysis menus, a tabbed widget layout, and first-run project setup. The constructor
 * reads the project name from the launch codes, builds the menus, and then either restores the
 * saved tabs or shows the default ones. On a project's first run (run count at most one) it also
 * creates default grids, copies the initial coordinates and prompts the user according to the
 * project origin. Menu items and timers report to one actionPerformed dispatcher. The tab layout
 * round-trips through tab.properties in the project directory: windowClosing writes it and
 * loadTabs rebuilds widgets from it by class name.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI_All;
import com.BrasaLin.Action.Import.Action_AddSegyFilesToProject;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid2D_Conversion_Line;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;
import com.BrasaLin.Windows.ApplicationFrames.ComponentManagerFrame;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.ApplicationFrames.Menu_Window;
import com.BrasaLin.Windows.ApplicationFrames.SystemWidget;
import com.BrasaLin.Windows.ConvertedWave.Menu_ConvertedWave;
import com.BrasaLin.Windows.Extra.Menu_Extra;
import com.BrasaLin.Windows.GLI.Menu_GLI;
import com.BrasaLin.Windows.JDBC.BasemapWidget;
import com.BrasaLin.Windows.JDBC.MultiBasemapWidget;
import com.BrasaLin.Windows.Menus.Menu_Test;
import com.BrasaLin.Windows.Refraction.Database.Menu_Help;
import com.BrasaLin.Windows.Refraction.Database.Menu_RefractionDatabase;
import com.BrasaLin.Windows.Refraction.Database.Menu_Sort;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.DelayTime.Menu_DelayTime;
import com.BrasaLin.Windows.Refraction.FWI.Menu_FWI;
import com.BrasaLin.Windows.Refraction.LayeredTomo.Menu_LayeredTomo;
import com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2;
import com.BrasaLin.Windows.Refraction.Picking.Menu_Picking;
import com.BrasaLin.Windows.Refraction.Tomography.Menu_Tomography;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.Menu_TomoVNS;
import com.BrasaLin.Windows.Refraction.Uphole.Menu_Uphole;
import com.BrasaLin.Windows.Segy.AppFrame_Segy;
import com.BrasaLin.Windows.Stack.Menu_Stack;
import com.BrasaLin.Windows.Synthetic.Menu_Synthetic;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * Implements ClipboardOwner so that screen captures can be put on the system clipboard with this
 * frame as their owner.
 */
public class AppFrame_RefractionStatics extends ComponentManagerFrame implements ActionListener, ClipboardOwner
{
  protected Menu_GLI               m_gliMenu;
  
  protected Menu_Tomography        m_tomoMenu;
  protected Menu_TomoVNS           m_tomoVNSMenu;
  
  protected Menu_LayeredTomo       m_layeredTomoMenu;

  protected Menu_FWI               m_fwiMenu;
 
  protected Menu_RefractionDatabase        m_databaseMenu;

  protected Menu_DelayTime                 m_delayTimeMenu;
  protected Menu_ConvertedWave             m_convertedWaveMenu;
  
  protected Menu_Synthetic                 m_synMenu;
  protected Menu_Picking                   m_pickMenu;
  
  protected Menu_Stack                     m_stackMenu;
  
  protected Menu_Test                      m_Menu_Test;
  
  protected Menu_Sort                      m_sortMenu;
  protected Menu_Help                      m_helpMenu;
  
  protected Menu_Extra                     m_extraMenu;
  
  protected Menu_Uphole                    m_menuUphole;
  
  protected Timer                  	       m_timer = new Timer(1000, this);
  
  		
  // These are the 'screen capture' menu items.
  protected JMenuItem              m_captureScreenMI; 
  protected JMenuItem              m_captureWindowMI;
  protected JCheckBoxMenuItem      m_captureWindowAskSaveToFileMI;
  /**
   * When true, each capture also offers a JPEG save dialog after copying to the clipboard. The
   * check box item toggles it and mirrors its state.
   */
  protected boolean                m_captureImage = true;
  protected JMenu                  m_captureMenu = new JMenu("ScreenCapture"); 

  protected JMenu                  m_projectMenu = new JMenu("Project");
  protected JMenuItem              m_openProjectMI, m_openSegY, m_addSegyFiles;
  /**
   * Directory of the current project, where tab.properties is read and written. It must be
   * refreshed whenever the project changes, as openProject does.
   */
  protected String                 m_projectPath;
  protected JMenuItem              m_closeProgram;

  // This is the License menu. It holds the primary/secondary license server menu items.
  protected JMenu                  m_licenseMenu = new JMenu("Licensing");
  protected JMenuItem              m_licPrimary, m_licSecondary;

  protected JMenu                  m_phoenixMenu = new JMenu("Phoenix");
  protected JMenuItem              m_phoenix_projects_MI; 

  /**
   * Set once from the constructor argument and used only to prefix the window title.
   */
  private boolean IS_OMEGA;
  /**
   * load decides whether a saved tab layout may be restored (see checkTabs). omega adds a prefix
   * to the window title.
   */
  public AppFrame_RefractionStatics(boolean load, boolean omega) 
  {
    try
    {
	  IS_OMEGA = omega;
      // Registers for Messenger broadcasts so that handleMessage can refresh the title when the
      // project version changes.
      Messenger.singleton().addListener(this);
  
      // The project name comes from the launch codes under ProjectName. A missing key gives null
      // from the HashMap, and that null is passed straight to setName.
      HashMap<String, String> map = SharedApplicationData.singleton().LaunchCodes;
      String projectName = map.get("ProjectName");
      
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      project.name();
      project.setName(projectName);

      // Read after setName so the path belongs to the newly named project. checkTabs below depends
      // on this path.
      m_projectPath = project.projectPath();

      // Menus are added to the bar in call order: Project, then the createMenus menus, then
      // ScreenCapture.
      setJMenuBar(m_menuBar);
      
      m_menuBar.add(m_projectMenu);
      
      m_openProjectMI = new JMenuItem("Open project"); 
      m_projectMenu.add(m_openProjectMI);
      m_openProjectMI.addActionListener(this);

      m_openSegY = new JMenuItem("Open SEG-Y Viewer/Dictionary Editor");
      m_projectMenu.add(m_openSegY);
      m_openSegY.addActionListener(this);

      m_addSegyFiles = new JMenuItem("Add SEG-Y files to existing project");
      m_projectMenu.add(m_addSegyFiles);
      m_addSegyFiles.addActionListener(this);
      
      m_projectMenu.addSeparator();

      m_closeProgram = new JMenuItem("Exit Qualavo"); 
      m_projectMenu.add(m_closeProgram);
      m_closeProgram.addActionListener(this);

      createMenus();
 
      m_menuBar.add(m_captureMenu);

      m_captureScreenMI = new JMenuItem("Entire screen");
      m_captureMenu.add(m_captureScreenMI);
      m_captureScreenMI.addActionListener(this);

      m_captureWindowMI = new JMenuItem("Active window");
      m_captureMenu.add(m_captureWindowMI);
      m_captureWindowMI.addActionListener(this);

      m_captureMenu.addSeparator();

      m_captureWindowAskSaveToFileMI = new JCheckBoxMenuItem("Ask if the image should be saved to disk");
      m_captureMenu.add(m_captureWindowAskSaveToFileMI);
      m_captureWindowAskSaveToFileMI.addActionListener(this);
      // Starts the check box in step with m_captureImage, which defaults to true.
      m_captureWindowAskSaveToFileMI.setState(m_captureImage);

      m_licPrimary     = new JMenuItem("Set primary license server");
      m_licSecondary   = new JMenuItem("Set secondary license server");
      m_licenseMenu.add(m_licPrimary);
      m_licenseMenu.add(m_licSecondary);

      m_licPrimary.addActionListener(this);
      m_licSecondary.addActionListener(this);
      
      // Must run after m_projectPath is set, because it looks for tab.properties in that
      // directory.
      checkTabs(load);

      try
      {
        Image img = Tools_Bitmap.makeImage(BitmapEnum.Qualavo);
        setIconImage(img);
      }
      catch (Exception errr)
      {
        errr.printStackTrace();
      }
      
      setSize(1200, 900);
      setLocationRelativeTo(null);  
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      
      // A run count of one or less is treated as the project's first run. Each of the three blocks
      // below tests this separately.
      int runCount = RefractionStaticsProject.singleton().runCount();
      // Origin records how the project was created. MERGE, GLI and SEGY each get different
      // first-run handling below.
      String origin = RefractionStaticsProject.singleton().information().string_get("Origin", "");
      boolean isMerge = false;
      if (origin != null) isMerge = origin.equalsIgnoreCase("MERGE");
      
      if (runCount <= 1)
      {
        boolean gridSet = false;
        if (!gridSet)
        {
          // we haven't yet defined the grid to be used for this project.
          
          project.createDefaultGrid3D();
          // For 2D projects, grid2DPrepDefault is called first. A line-based grid conversion is
          // then built from the project's temporary angle, bin size and origin, and stored on the
          // project.
          if (project.dim2D()) 
          {
        	project.grid2DPrepDefault();
            
        	Grid2D_Conversion_Line g2d = new Grid2D_Conversion_Line();
        	g2d.setAngle        (project.TempGrid2DAngle);
        	g2d.setBinSize      (project.TempGrid2DBinSize);
        	g2d.setOrigin       (project.TempGrid2DOriginX, project.TempGrid2DOriginY);
        	project.setGrid2D_Conversion(g2d);
          }
          
          // Opens the grid definition dialog once the default grid objects exist.
          new DefineGridDialog(false, true);      
        }
        
        // save the initial shot/receiver coordinates
        try
        {
          // Merged projects skip this step. For other projects, the current Easting and Northing
          // of each shot and receiver row are copied into new Initial columns, keeping the
          // starting coordinates.
          if (!isMerge)
          {
            IDatabaseConnection db = project.geometryDatabase();
            db.addColumn("Shot", "InitialEasting",      DataType.Double);
            db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialEasting", "Easting"));
          	db.addColumn("Shot", "InitialNorthing",     DataType.Double);
            db.executeUpdateStatement(String.format("UPDATE Shot Set %s = %s", "InitialNorthing", "Northing"));
        	db.addColumn("Receiver", "InitialEasting",  DataType.Double);
            db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialEasting", "Easting"));
        	db.addColumn("Receiver", "InitialNorthing", DataType.Double);
            db.executeUpdateStatement(String.format("UPDATE Receiver Set %s = %s", "InitialNorthing", "Northing"));
          }
        }
        catch (Exception eee)
        {
          // A failure here is recorded but does not stop the rest of the constructor.
          ExceptionMonitor.add(eee);
        }
      }  
      
      if (runCount <= 1)
      {
        if (origin.equalsIgnoreCase("GLI"))
        {
          // prompt for branch assignment and open the dialog if so answered
          String message = "For GLI-based projects the first step is usually branch assignment. \nDo you want to open the branch assignment dialog now?";
          int res = JOptionPane.showConfirmDialog(null, message, "", JOptionPane.YES_NO_OPTION);
          // The branch assignment dialog opens on picks only if the user answers Yes.
          if (res == JOptionPane.YES_OPTION) new BranchAssignmentDialog(BranchAssignmentWidget.PlotType.Picks, false);
        }
      }
      
      if (runCount <= 1)
      {
        if (origin.equalsIgnoreCase("SEGY"))
        {
          // SEGY projects get their first-run suggestions from the shared suggestions object.
          RefractionProjectSuggestions.singleton().firstTimeSegyRun();
        }
      }

      setWindowTitle();
      // m_timerSC is created by its field initializer, which runs before this constructor body, so
      // it already exists here.
      m_timerSC.addActionListener(this);
    }
    catch (Exception ex) 
    {
      ExceptionMonitor.add(ex); 
    }
  }
  
  public JMenuBar menuBar()
  {
    return m_menuBar;
  }
  
  /**
   * Opens a fixed set of six startup widgets, but only in the Tabs or SplitTabs layout.
   * AskWhichTab is turned off for the batch and back on afterwards. In any layout, each tab pane
   * that exists then has its first tab selected.
   */
  protected void showDefaultWindows()
  {
    try
    {      
      if ( (m_windowLayout == SharedApplicationData.Tabs) || (m_windowLayout == SharedApplicationData.SplitTabs) )
      {
        AskWhichTab = false;
        
        showComponent(MultiBasemapWidget.class.getName(),   "MultiMap",     "MultiMap",       true);
        showComponent(BasemapWidget.class.getName() ,       "Basemap",      "Basemap",        true);
        showComponent(ReceiverTableWidget.class.getName(),  "Receiver",     "Receiver table", true); 
        showComponent(ShotTableWidget.class.getName(),      "Shot",         "Shot table",     true);
        showComponent(TraceTableWidget.class.getName(),     "Trace",        "Trace table",    true);
        showComponent(SystemWidget.class.getName() ,        "System",       "System",         true);
          
        AskWhichTab = true;
      }

      if (m_tabs != null)     m_tabs.setSelectedIndex(0);
      if (m_leftTabs != null) m_leftTabs.setSelectedIndex(0);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Compares the typed characters with a built-in char array. A length mismatch returns false at
   * once; otherwise the first differing position returns false, and only a full match returns
   * true. A null input raises an exception, which is recorded and also yields false.
   */
  private boolean isPasswordCorrect(char[] inputPassword)
  {
    try
    {
      char[] actualPassword = {'p','l','a','c','e','h','o','l','d','e','r'};
      
      // Length Needs to be equal
      if(inputPassword.length != actualPassword.length)
      {
        return false ; //short circuit if lengths not equal
      }
      
      // Compare character by character
      int i=0;
      while(i < inputPassword.length)
      {
        if(inputPassword[i] != actualPassword[i])
        {
          return false;
        }
        i = i+ 1;
      }
    
      return true;      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    
    return false;
  }  
  
  /**
   * Shows a modal OK/Cancel dialog with a masked field. showOptionDialog returns the index of the
   * chosen button, so OK at index 0 equals OK_OPTION (0). Cancel gives 1 and closing the window
   * gives -1; both return false without checking the text.
   */
  protected boolean checkPassword()
  {
    try
    {
      JPasswordField passwordField = new JPasswordField();
      passwordField.setEchoChar('*');
      Object[] obj = {"Please enter the password:\n\n", passwordField};
      Object stringArray[] = {"OK", "Cancel"};
      int option = JOptionPane.showOptionDialog(null, obj, "Need password", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, stringArray, obj);

      if (option != JOptionPane.OK_OPTION) return false;
    
      char[] pass = passwordField.getPassword();
      boolean isCorrect = isPasswordCorrect(pass);
      return isCorrect;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    return false;
  }
  
  /**
   * Each menu object is handed m_menuBar. The GLI and test menus are built only when test code is
   * allowed.
   */
  @Override
  protected void createMenus()
  {
    try
    {
      m_databaseMenu = new Menu_RefractionDatabase(m_menuBar);
    
      m_sortMenu  = new Menu_Sort(m_menuBar);
    
      m_pickMenu  = new Menu_Picking(m_menuBar);
    
      m_delayTimeMenu = new Menu_DelayTime(m_menuBar);
      m_convertedWaveMenu = new Menu_ConvertedWave(m_menuBar);
      
      m_tomoMenu = new Menu_Tomography(m_menuBar);
      
      m_tomoVNSMenu = new Menu_TomoVNS(m_menuBar);        

      if (SharedApplicationData.allowTestCode())
      {
        m_gliMenu = new Menu_GLI(m_menuBar);
        m_Menu_Test = new Menu_Test(m_menuBar);
      }

      m_menuUphole  = new Menu_Uphole(m_menuBar);
       
      m_stackMenu = new Menu_Stack(m_menuBar);
      
      m_windowMenu = new Menu_Window(m_menuBar);
          
      m_helpMenu  = new Menu_Help(m_menuBar);
           
      // The MDI menu is appended only when one exists.
      if (m_mdiMenu != null) m_menuBar.add(m_mdiMenu);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Builds the title from the build version, project name and project version name. For a project
   * named North with version Base, the title ends "Project: North --- Version: Base". Omega mode
   * prefixes "Omega ".
   */
  protected void setWindowTitle()
  {
    try
    {
      RefractionStaticsProject p = RefractionStaticsProject.singleton();
      String format = "Qualavo\u2122 Refraction Statics --- v%s --- Project: %s --- Version: %s";
      String title = String.format(format, Environment.XT_VERSION, p.name(), p.versionName());
      if (IS_OMEGA) title = "Omega " + title;
      setTitle(title);
      System.out.println("setWindowTitle() = " + title);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    
  }
  
  @Override
  public void handleMessage(Messenger.Message message, Object sender, Object data)
  {
    try
    {
      RefractionStaticsProject.singleton();

      // Only ProjectVersionChanged is handled; any other message falls through and is ignored.
      switch (message)
      {
        case ProjectVersionChanged:
        {
          System.out.println("handleMessenger ProjectVersionChanged");
          setWindowTitle();
          return;
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Clipboard wrapper for a captured image that offers only the image flavor.
   */
  private class TransferableImage implements Transferable 
  {
    Image i;
    public TransferableImage(Image i) 
    { this.i = i; }
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException 
    {
      // Any other flavor, or a null image, raises UnsupportedFlavorException, as the Transferable
      // contract expects.
      if (flavor.equals(DataFlavor.imageFlavor) && i != null) 
      { return i; }
      else 
      { throw new UnsupportedFlavorException(flavor); }
    }

    public DataFlavor[] getTransferDataFlavors() 
    {
      DataFlavor[] flavors = new DataFlavor[1];
        flavors[0] = DataFlavor.imageFlavor;
        return flavors;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) 
    {
      DataFlavor[] flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) 
        {
          if (flavor.equals(flavors[i])) 
          { return true; }
        }
        return false;
    }    
  }
  
  /**
   * Required by ClipboardOwner; nothing needs doing when another application replaces the
   * clipboard contents.
   */
  public void lostOwnership (Clipboard clipboard, Transferable contents) 
  {
    // this method intentionally left blank
  }  
  
  /**
   * Captures either this frame's on-screen bounds or the whole screen and copies the image to the
   * system clipboard. If m_captureImage is set, it then asks for a file name and writes the image
   * as JPEG. A null name from the chooser skips the save.
   */
  protected void screenCapture(boolean entireScreen)
  {
    try
    {
      Point p = getLocationOnScreen();
      Dimension d = getSize();
      Rectangle rect = new Rectangle(p, d);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      if (entireScreen)    
      {
        Dimension screenSize = toolkit.getScreenSize();
        // Rectangle(Dimension) starts at 0,0, so the capture covers the screen from its top-left
        // corner.
        rect = new Rectangle(screenSize);
      }

      Robot robot = new Robot();
      BufferedImage image = robot.createScreenCapture(rect);
      TransferableImage trans = new TransferableImage(image);
      Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
      // Passing this as owner means clipboard ownership changes are reported to lostOwnership on
      // this frame.
      c.setContents(trans, this);
      try
      {
        if (m_captureImage)
        {
          String fileName = Tools_Chooser.getSaveFileName("jpg");
          if (fileName != null)
          {
            File file = new File(fileName);
            ImageIO.write(image, "jpg", file);
          }
        }      
      }
      catch (Exception e) {}  
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected void testSuggestion()
  {
  }
  
  /**
   * Delay timer for screen captures, firing every 200 ms. m_timerCount counts its events, and
   * m_captureScreen selects screen or window for the capture.
   */
  protected Timer       m_timerSC = new Timer(200, this);
  protected int         m_timerCount = 0;
  protected boolean     m_captureScreen = true;
  /**
   * Created on first use and kept, so later calls reopen the same dialog.
   */
  protected AddSegyFilesDialog m_addDialog;
  
  /**
   * Adds SEG-Y files to a project whose origin is SEGY. The user picks a dictionary and files, and
   * files that fail the Segy check are dropped. The remaining files are queued as the single
   * action of the project's action sequence, which is then executed.
   */
  protected void addSegyFiles()
  {
    try
    {
      if (!RefractionStaticsProject.singleton().isOrigin("SEGY"))
      {
        JOptionPane.showMessageDialog(null, "Requires a SEGY project", "Requires a SEGY project", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (m_addDialog == null) m_addDialog = new AddSegyFilesDialog();
      m_addDialog.showDialog();
      if (!m_addDialog.OK) return;
      
      Action_AddSegyFilesToProject action = new Action_AddSegyFilesToProject();
      
      String dictFileName = m_addDialog.getDictFileName();
      ArrayList<String> files = m_addDialog.getFileList();
      
    // Add the dictionary name to the hash
      action.Hasher.clear();
      action.Hasher.string_put("DictionaryFile", dictFileName);

      
    // check that at least some of the files are SEGY files.  Then pass them into the action hasher.
      ArrayList<String> list = new ArrayList<String>();
      
      for (String fileName : files)
      {
        Segy segy = new Segy();
        segy.setFileName(fileName, true);
        // Each file gets its own Segy object, and only files whose isFileOK returns true are kept.
        // For example, three picked files with one failing leave two in FileList.
        if (segy.isFileOK()) list.add(fileName);
      }
      
      if (list.size() < 1)
      {
        JOptionPane.showMessageDialog(null, "No valid SEGY files selected", "No valid SEGY files selected", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      action.Hasher.stringList_put("FileList", list);
      
      Action_Sequence sequence = RefractionStaticsProject.singleton().actionSequence();
      // The shared sequence is cleared so that only this action runs when the sequence executes.
      sequence.clear();
      sequence.addAction(action);
      
      RefractionStaticsProject.singleton().executeActionSequence();
      
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Single dispatcher for the menu items and timers, matched on the event source. Branches that
   * return stop further checks. The others fall through to later tests, none of which match the
   * same source.
   */
  @Override
  public void actionPerformed(ActionEvent e) 
  {
    try
    {
      if (e.getSource() == m_phoenix_projects_MI)
      {
            export_phoenix();
            return;
      }           
    
      if (e.getSource() == m_addSegyFiles)
      {
        addSegyFiles();
        return;
      }
    
      // Each capture timer event advances m_timerCount. When the count reaches 2, the timer stops
      // and the capture runs; any event at 3 or more also stops the timer.
      if (e.getSource() == m_timerSC)
      {
        if (m_timerCount == 2) 
        {
          m_timerSC.stop();
          screenCapture(m_captureScreen);
        }
        
        if (m_timerCount >=3) m_timerSC.stop();
        m_timerCount++;
        return;
      }
    
    if (e.getSource() == m_timer)
    {

    }

      if (e.getSource() == m_captureWindowAskSaveToFileMI)
      {
        // Flips the flag and resyncs the check box so the two stay in agreement.
        m_captureImage = !m_captureImage;
        m_captureWindowAskSaveToFileMI.setState(m_captureImage);
      }
      
      if (e.getSource() == m_captureWindowMI)
      {
        // The capture items reset the counter and start the timer instead of capturing at once.
        // m_captureScreen tells the timer branch which area to grab.
        m_timerCount = 0;
        m_captureScreen = false;
        m_timerSC.start();
      }
    
      if (e.getSource() == m_captureScreenMI)
      {
        m_timerCount = 0;
        m_captureScreen = true;
        m_timerSC.start();
      }
      
      if (e.getSource() == m_openProjectMI)
      {
        openProject();
        return;
      }
      
      if (e.getSource() == m_openSegY)
      {
        // Each click opens a new SEG-Y viewer frame.
        new AppFrame_Segy(false);
      }

      if (e.getSource() == m_closeProgram)
      {
        System.out.println("Exiting Qualavo...");
        // Exits at once with status 0 without going through windowClosing, so the tab layout is
        // not written on this path.
        System.exit(0);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    
  }
  
  /**
   * Exports GLI binary data for several projects. The user selects projects and a top-level output
   * directory, and the export action runs once through the project. Cancelling either dialog
   * returns without exporting.
   */
  protected void export_phoenix()
  {
      try
      {
          SelectProjectDialog dlg = new SelectProjectDialog(false, true);
          if (!dlg.OK) return;
    	  
    	  String fileName = Tools_Chooser.getDirectory("Top level directory for export");
          if (fileName == null) return;
          
          Action_ExportBinaryGLI_All action = new Action_ExportBinaryGLI_All();
          action.ProjectList = dlg.SelectedProjects;
          action.OutputPath = fileName;
          
          RefractionStaticsProject project = RefractionStaticsProject.singleton();
          project.executeSingleAction(action);
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }
  }
  
  /**
   * Switches to another project. closeAllComponents is called first, the singleton is renamed to
   * the chosen project and the path is refreshed. A first run (run count at most one) gets the
   * same default grid setup as in the constructor. The default widgets are then shown rather than
   * any saved layout.
   */
  protected void openProject()
  {
    try
    {
      SelectProjectDialog dlg = new SelectProjectDialog(false, false);
      if (!dlg.OK) return;

      closeAllComponents();

      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      project.setName(dlg.ProjectName, true);
      // Read after setName so that tab.properties goes to the new project's directory when the
      // window closes.
      m_projectPath = project.projectPath();
      
      int runCount = project.runCount();
      if (runCount <= 1)
      {
        project.createDefaultGrid3D();
        if (project.dim2D()) 
        {
      	  project.grid2DPrepDefault();
          
      	  Grid2D_Conversion_Line g2d = new Grid2D_Conversion_Line();
      	  g2d.setAngle        (project.TempGrid2DAngle);
      	  g2d.setBinSize      (project.TempGrid2DBinSize);
      	  g2d.setOrigin       (project.TempGrid2DOriginX, project.TempGrid2DOriginY);
      	  project.setGrid2D_Conversion(g2d);
        }
        
        new DefineGridDialog(false, true);      	
      }
      
      setWindowTitle();
      showDefaultWindows();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Only ISaveableFrame widgets and BasicPickWidget_V2 pickers are recorded. Other tabs leave no
   * entry, so their index is skipped when the layout is loaded.
   */
  @Override
  public void windowClosing(WindowEvent e)
  {
    try
    {
      // Tab layout is written to the path of the currently open project. Keys are
      // "tabN" for the widget class name and "pickerN" for a picker's layout, where N is the index
      // within one tabbed pane. With several panes in m_tabList, a later pane's entry at the same
      // index replaces the earlier one.
      String tabPath = m_projectPath + "/tab.properties";
      Properties tabProp = new Properties();
      
      for (JTabbedPane tabs : m_tabList)
      {
	    int n_tabs = tabs.getTabCount();
	    for (int n = 0; n < n_tabs; n++)
        {
          Component tab = tabs.getComponentAt(n);
          if (tab instanceof ISaveableFrame)
		  {
            ISaveableFrame frame = (ISaveableFrame)tab;
		    String tabName = frame.TAB_NAME();
              
	        String tabIndex = "tab" + n;
	        tabProp.put(tabIndex, tabName);
		  }
            // BasicPickWidget_V2 uses different layouts that need to be saved
          else  if (tab instanceof BasicPickWidget_V2)
          {
            BasicPickWidget_V2 picker = (BasicPickWidget_V2)tab;
            String tabName = "com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2";
        	String tabIndex = "tab" + n;
            tabProp.put(tabIndex, tabName);
            // The picker's layout method is saved as text, for example OffsetBins, and loadTabs
            // matches it ignoring case.
            String tabLayout = picker.layoutMethod().toString();
            String tabLayoutIndex = "picker" + n;
            tabProp.put(tabLayoutIndex, tabLayout);
          }
	    }
      }
      // A new Properties file replaces the earlier one, so tabs closed since the last save drop
      // out of the stored layout.
      tabProp.store(new FileOutputStream(tabPath), "");
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Restores the saved layout only when load is true and tab.properties exists; otherwise it opens
   * the default widgets.
   */
  public void checkTabs(boolean load)
  {
    try
    {
      String tabPath = m_projectPath + "/tab.properties";
      File tabFile = new File(tabPath);
      if(tabFile.exists() && load)
      {
        loadTabs();
      }
      else
      {
        showDefaultWindows();
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
    
  /**
   * Recreates saved tabs in index order, and only in the Tabs or SplitTabs layout. Each class name
   * is loaded and instantiated once to read its label, description and uniqueness, and
   * showComponent then opens it by name.
   */
  public void loadTabs()
  {                
    try
    {
      String tabPath = m_projectPath + "/tab.properties";
      new File(tabPath);
      Properties tabProp = new Properties();
      tabProp.load(new FileInputStream(tabPath));
      Set<String> tabList = tabProp.stringPropertyNames();
      // tabCount is one past the highest tab index found among the "tabN" keys, so the loop
      // reaches the highest tab and also covers gaps. For example, keys tab0, tab2 and picker2
      // give a count of 3, so n runs 0..2 and still reaches tab2. Indices with no key return null
      // and are skipped.
      int tabCount = 0;
      for (String key : tabList)
      {
        // Keys beginning with "tab" must end in a number; "picker" keys are not counted.
        if (key.startsWith("tab")) tabCount = Math.max(tabCount, Integer.parseInt(key.substring(3)) + 1);
      }

      if ( (m_windowLayout == SharedApplicationData.Tabs) || (m_windowLayout == SharedApplicationData.SplitTabs) )
      {
        AskWhichTab = false;
        for(int n = 0; n < tabCount; n++)
        {
          String tabKey = "tab" + n;
          String tabValue = tabProp.getProperty(tabKey);
          if(tabValue != null)
          {
            ClassLoader loader = this.getClass().getClassLoader();
            Class tempClass = loader.loadClass(tabValue);
            // This instance is used only to read tab metadata; showComponent is given the class
            // name.
            Object tempObj = tempClass.newInstance();
              
            if(tempObj instanceof ISaveableFrame)
            {
              ISaveableFrame frame = (ISaveableFrame)tempObj;
              String label = frame.TAB_LABEL();
              String description = frame.TAB_DESCRIPTION();
              boolean unique = frame.TAB_UNIQUE();
              showComponent(tabValue, label, description, unique);
            }
            else if (tempObj instanceof BasicPickWidget_V2)
            {
              String pickerKey = "picker" + n;
              String pickerValue = tabProp.getProperty(pickerKey);
              // Saved layout names map to mode strings placed in
              // SharedApplicationData.SharedString just before showComponent: Standard to
              // Standard, OffsetBins to Offset, OffsetBinUsingProfile to OffsetProfile and
              // OffsetBinUsingInlineCrossline to OffsetInlineCrossline. A value matching none of
              // these opens no picker. A missing picker key leaves pickerValue null, and the
              // resulting exception goes to the catch below.
              if (pickerValue.equalsIgnoreCase("Standard"))
              {
                SharedApplicationData.singleton().SharedString = "Standard";
                showComponent(tabValue, "Picker", "Picker", false);
              }
              
              if (pickerValue.equalsIgnoreCase("OffsetBins"))
              {
                SharedApplicationData.singleton().SharedString = "Offset";
                showComponent(tabValue, "Offset Picker", "Offset Picker", false);
              }

              if (pickerValue.equalsIgnoreCase("OffsetBinUsingProfile"))
              {
                SharedApplicationData.singleton().SharedString = "OffsetProfile";
                showComponent(tabValue, "Profile Picker", "Offset plane picker using 2D profiles", false);
              }

              if (pickerValue.equalsIgnoreCase("OffsetBinUsingInlineCrossline"))
              {
                SharedApplicationData.singleton().SharedString = "OffsetInlineCrossline";
                showComponent(tabValue, "I/C Picker", "Offset plane picker using inlines/crosslines", false);
              }
            }
          }
	    }
	    AskWhichTab = true;
      }
      if (m_tabs != null)     m_tabs.setSelectedIndex(0);
      if (m_leftTabs != null) m_leftTabs.setSelectedIndex(0);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      // Any failure while reading the file or creating tabs falls back to the default widgets.
      showDefaultWindows();
    }
  }
}
