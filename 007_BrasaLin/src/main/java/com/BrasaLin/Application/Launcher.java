package com.BrasaLin.Application;

import com.SoldeBex.Application.AppFlags;
import com.SoldeBex.Application.Environment;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Seismic.ImportLimit;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Action.Import.SegyImportAction2;
import com.BrasaLin.Action.Import.PluginImportAction;
import com.BrasaLin.Action.Import.EchosImportAction;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ActionWindow;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;
import com.BrasaLin.Windows.Refraction.Import.ImportDialog2;
import com.BrasaLin.Windows.Refraction.Import.LineImportPage;
import com.BrasaLin.Windows.Refraction.Import.MultiImportDialog;
import com.BrasaLin.Windows.Refraction.Import.NamedImportDialog;
import com.BrasaLin.Windows.Refraction.Import.PluginImportPage;
import com.BrasaLin.Windows.Refraction.Import.ProjectMergeDialog;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosLinesPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosOptionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosPathPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosRangePage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosSummaryPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.DictionaryEditPanel;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyDictionaryPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFieldsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFilePage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFileSelectPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportOptionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyLimitsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardPanel;
import com.BrasaLin.Windows.Refraction.ProjectOpenDialog;
import com.BrasaLin.Windows.Refraction.RefractionMainFrame;
import com.BrasaLin.Windows.Synthetic.Synthetic2DFrame;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardPanel.WizardPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Launcher {
  static String launchArg;
  private static final String[] STRINGS;

  // Decodes the packed string table: each chunk is XOR-ed with a rotating mask, first with key 5, then with key 100.
  static {
    String[] decoded = new String[96];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0005';
    int pos = -1;
    int key = 5;
    boolean lastPass = false;
    while(true) {
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      char[] chars = chunk.toCharArray();
      for(int i = 0; i < chars.length; i++) {
        int mask;
        switch(i % 7) {
          case 0:
            mask = 61;
            break;
          case 1:
            mask = 24;
            break;
          case 2:
            mask = 53;
            break;
          case 3:
            mask = 68;
            break;
          case 4:
            mask = 65;
            break;
          case 5:
            mask = 94;
            break;
          default:
            mask = 76;
            break;
        }
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if(pos < packedLength) {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if(lastPass) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0005';
      pos = -1;
      key = 100;
      lastPass = true;
    }
    STRINGS = decoded;
    launchArg = "";
  }

  public static String getLaunchArg() {
    return Launcher.launchArg;
  }
  public static void setLaunchArg(String arg) {
    Launcher.launchArg = arg;
  }

  private static final boolean debugFlag = false;
  public static JFrame launch(String startupMessage_, String[] args, MediumSource medium) {
    try {
      Environment.init(args);

      if(Environment.options.containsValue(STRINGS[13])) {
        Environment.print();
      }
      if(Environment.options.containsValue(STRINGS[64])) {
        AppFlags.print();
      }
      LicenseManager lm = LicenseManager.getInstance();
      lm.copySubdirectories();
      boolean licenseOK = lm.checkLicense(STRINGS[93], ChangeLog_Qualavo.singleton());
      if(PluginManager.singleton().overrideOK()) {
        System.err.println(STRINGS[61]);
      }
      if(!licenseOK) {
        System.exit(2);
      }

      try {
      for(UIManager.LookAndFeelInfo info: UIManager.getInstalledLookAndFeels()) {
        System.out.println(info.getName());
        if(STRINGS[80].equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
      } catch(Exception e) {
        e.printStackTrace();
      }

      SharedApplicationData shared;
      if(medium == null) {
        shared = SharedApplicationData.singleton();
      }
      else {
        shared = medium.createSharedData(medium.getDataKey());
      }
      shared.homeDirectory();
      try {
        SharedApplicationData.processorCount = Runtime.getRuntime().availableProcessors();
        System.out.println(STRINGS[23]+SharedApplicationData.processorCount);
      }
      catch(Exception e) {
        e.printStackTrace();
      }

      SharedApplicationData.processorCount = Math.max(SharedApplicationData.processorCount, 1);
      HashMap<String, String> settings = new HashMap<String, String>();
      SharedApplicationData.singleton().properties = settings;
      String startupMessage = startupMessage_;
      startupMessage += String.format(STRINGS[25], Environment.version);

      PluginManager manager = PluginManager.singleton();
      manager.loadList();

      if(medium == null) {
        StartupDialog startup = new StartupDialog(startupMessage);
        if(startup.choice == StartupDialog.Choice.Cancel) System.exit(0);
        if(startup.choice == StartupDialog.Choice.ImportMultiple) {
          return importMultiple(medium);
        }
        else if(startup.choice == StartupDialog.Choice.OpenProject) {
          return showMainWindow(null, medium);
        }
        else if(startup.choice == StartupDialog.Choice.Synthetic2D) {
          return openSynthetic2D();
        }
        else if(startup.choice == StartupDialog.Choice.Merge) {
          return openRefractionImport(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportMarine2D) {
          return importMarine2D(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportSegyExp) {
          return importSegyWizard(true, medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportECHOS) {
          return importECHOS(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportGLI) {
          return importGLI(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportBinaryPickFiles) {
          return importBinaryPicks(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportSei2D) {
          return importSei2D(medium);
        }
        else if(startup.choice == StartupDialog.Choice.ImportPlugin) {
          return importPlugin(medium);
        }
        if (debugFlag) return null;
      }
      else {
        medium.launch(startupMessage, args);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  protected static void printBitFlags() {
    try {
      int flags = 0;
      flags |= 1;
      System.err.println(STRINGS[12]+flags);
      flags |= 2;
      System.err.println(STRINGS[31]+flags);
      int exists = flags & 1;
      System.err.println(STRINGS[1]+exists);
      exists = flags & 2;
      System.err.println(STRINGS[45]+exists);
      exists = flags & 1;
      if(exists == 0) {
        exists = 1;
        flags |= exists;
      }
      else {
        exists = 0;
        flags &= ~1;
      }
      exists = flags & 1;
      System.err.println(STRINGS[2]+flags+" " + exists);
      exists = flags & 1;
      if(exists == 0) {
        exists = 1;
        flags |= exists;
      }
      else {
        exists = 0;
        flags &= ~1;
      }
      exists = flags & 1;
      System.err.println(STRINGS[18]+flags+" " + exists);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  protected static JFrame openRefractionImport(MediumSource medium) {
    try {
      ProjectMergeDialog projectdialog = new ProjectMergeDialog();
      ActionQueue queue = projectdialog.getActionQueue();
      if(queue != null) {
        ActionWindow window = new ActionWindow(queue);
      }
      else {
        return null;
      }
      return showMainWindow(projectdialog.getProjectName(), medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  protected static JFrame openSynthetic2D() {
    try {
      Synthetic2DFrame sframe = new Synthetic2DFrame();
      SharedApplicationData.singleton().setAppFrame(sframe);
      return sframe;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  protected static JFrame importBinaryPicks(MediumSource medium) {
    try {
      NamedImportDialog dlog = new NamedImportDialog();
      if(dlog.importAction == null) {
        return null;
      }
      ActionQueue queue = new ActionQueue();
      queue.add(dlog.importAction);
      ActionWindow window = new ActionWindow(queue);
      dlog.importAction = null;
      System.gc();
      return showMainWindow(dlog.getProjectName(), medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  protected static JFrame importGLI(MediumSource medium) {
    try {
      ImportDialog2 dlog = new ImportDialog2();
      if(dlog.result == null) {
        return null;
      }
      ActionQueue queue = new ActionQueue();
      queue.add(dlog.result);
      ActionWindow window = new ActionWindow(queue);
      dlog.result = null;
      System.gc();
      return showMainWindow(dlog.getProjectName(), medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  protected static JFrame importSei2D(MediumSource medium) {
    try {
      JFileChooser dialog = new JFileChooser();
      Tools_Chooser.prepareCurrentPath(dialog);
      dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if(dialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        Tools_Chooser.saveCurrentPath(dialog);
      }
      else {
        return null;
      }

      String projname = dialog.getSelectedFile().getName();
      String fileName = dialog.getSelectedFile().getAbsolutePath();
      Segy segy = new Segy();
      segy.setFileName(fileName);
      Boolean exists = segy.isFileOK();
      if(!exists) {
        JOptionPane.showMessageDialog(null,
          STRINGS[60], STRINGS[9], JOptionPane.ERROR_MESSAGE);
        return null;
      }

      String tagName = STRINGS[95] + Tools_Strings.removeCrap(projname);

      String rootName = tagName;
      String importName = rootName + STRINGS[67];
      int num = 1;
      importName += Integer.toString(num);
      String importPathName = SharedApplicationData.staticsProjectPath() + "" + importName;
      while(Tools_FileSystem.exists_path(importPathName)) {
        num++;
        importName = rootName + STRINGS[4];
        importName += Integer.toString(num);
        importPathName = SharedApplicationData.staticsProjectPath() + "" + importName;
      
        if (debugFlag) break;
      }

      ArrayList<String> files = new ArrayList<String>();
      files.add(fileName);

      SegyImportAction importAction = new SegyImportAction();
      importAction.parameters.string_put(STRINGS[7], SharedApplicationData.staticsProjectPath());
      importAction.parameters.string_put(STRINGS[28], importName);
      importAction.parameters.string_put(STRINGS[86], STRINGS[87]);
      importAction.parameters.string_put(STRINGS[84], STRINGS[73]);
      importAction.parameters.stringList_put(STRINGS[24], files);
      importAction.limitOffset = false;
      importAction.maxOffset = 22222.0f;
      importAction.dictionary = new Segy_Dictionary();
      importAction.dictionary.addDefaultEntries_SEI2D();

      ActionQueue queue = new ActionQueue();
      queue.add(importAction);
      ActionWindow window = new ActionWindow(queue);
      SharedApplicationData.directImport = true;
      RefractionProject.getInstance().open(importName);
      JFrame frame = new RefractionMainFrame(false, false);
      if(medium != null) {
        medium.setMainFrame((RefractionMainFrame)null);
      }
      SharedApplicationData.singleton().setAppFrame(frame);
      return frame;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  protected static JFrame importMultiple(MediumSource medium) {
    try {
      MultiImportDialog dlog = new MultiImportDialog();
      if(!dlog.accepted) {
        return null;
      }
      Table_Abstract table = dlog.getTable();
      int nameCol = table.column_indexOfColumn(STRINGS[50]);
      int fileCol = table.column_indexOfColumn(STRINGS[70]);
      ActionQueue queue = new ActionQueue();
      for(int row = 0; row < table.row_count(); row++) {
        String importName = table.getString(row, nameCol);
        String fileName = table.getString(row, fileCol);
        ArrayList<String> files = new ArrayList<String>();
        files.add(fileName);
        
        SegyImportAction action = new SegyImportAction();
        action.parameters.string_put(STRINGS[85], SharedApplicationData.staticsProjectPath());
        action.parameters.string_put(STRINGS[88], importName);

        action.parameters.string_put(STRINGS[17], dlog.getImportMode().getKey());
        action.parameters.string_put(STRINGS[68], dlog.getImportFormat().getKey());
        action.parameters.string_put(STRINGS[76], dlog.getDictionaryFileName());
        action.parameters.stringList_put(STRINGS[32], files);

        action.limitOffset = dlog.isOffsetLimited();
        action.maxOffset = dlog.getMaxOffset();

        action.sourceRangeEnabled  = false;
        action.sourceRangeStart = 100;
        action.sourceRangeEnd    = 100;
        action.receiverRangeEnabled  = false;
        action.receiverRangeStart = 1111;
        action.receiverRangeEnd = 1111;
        queue.add(action);
      }
      ActionWindow window = new ActionWindow(queue);
      return showMainWindow( null, medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  protected static JFrame importSegyWizard(boolean default0, MediumSource medium) {
    try {
      SegyImportSettings settings = new SegyImportSettings();
      ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
      if(default0) {
        SegyFileSelectPage pageA = new SegyFileSelectPage(settings);
        SegyImportOptionsPage pageB = new SegyImportOptionsPage(settings);
        SegyFieldsPage pageD = new SegyFieldsPage(settings);
        SegyWizardPanel pageC = new SegyWizardPanel(settings);

        pages.add(new WizardPage(pageB, STRINGS[48], STRINGS[81]));
        pages.add(new WizardPage(pageC, STRINGS[83], STRINGS[22]));
        pages.add(new WizardPage(pageA, STRINGS[90], STRINGS[91]));
        pages.add(new WizardPage(pageD, STRINGS[40], STRINGS[65]));
      }
      else {
        SegyFileSelectPage pageA = new SegyFileSelectPage(settings);
        SegyImportOptionsPage pageB = new SegyImportOptionsPage(settings);
        SegyFilePage pageE = new SegyFilePage(settings);
        SegyWizardPanel pageC = new SegyWizardPanel(settings);
        SegyDictionaryPage pageF = new SegyDictionaryPage(STRINGS[51], settings);
        DictionaryEditPanel pageG = new DictionaryEditPanel(STRINGS[41], settings);
        SegyDictionaryPage pageH = new SegyDictionaryPage(STRINGS[77], settings);
        DictionaryEditPanel pageI = new DictionaryEditPanel(STRINGS[34], settings);
        DictionaryEditPanel pageJ = new DictionaryEditPanel(STRINGS[43], settings);
        SegyLimitsPage pageK = new SegyLimitsPage(settings);

        pages.add(new WizardPage(pageB, STRINGS[48], STRINGS[81]));
        pages.add(new WizardPage(pageC, STRINGS[56], STRINGS[92]));
        pages.add(new WizardPage(pageA, STRINGS[90], STRINGS[91]));
        pages.add(new WizardPage(pageE, STRINGS[40], STRINGS[65]));
        pages.add(new WizardPage(pageK, STRINGS[26], STRINGS[52]));
        pages.add(new WizardPage(pageF, STRINGS[10], STRINGS[58]));
        pages.add(new WizardPage(pageG, STRINGS[5], STRINGS[66]));
        pages.add(new WizardPage(pageH, STRINGS[53], STRINGS[27]));
        pages.add(new WizardPage(pageI, STRINGS[36], STRINGS[35]));
        pages.add(new WizardPage(pageJ, STRINGS[6], STRINGS[78]));
      }

      WizardDialog dialog = new WizardDialog(pages, STRINGS[3], 1000, 800);
      dialog.showDialog();
      if(!dialog.accepted) {
        return null;
      }
      settings.dictionary.save();
      SegyImportAction action = new SegyImportAction();

      action.parameters.string_put(STRINGS[7], SharedApplicationData.staticsProjectPath());

      action.parameters.string_put(STRINGS[28], settings.projectName);
      action.parameters.string_put(STRINGS[86], settings.importMode);
      action.parameters.string_put(STRINGS[84], settings.importFormat);
      action.parameters.string_put(STRINGS[8], settings.dictionary.getFileName());

      action.parameters.stringList_put(STRINGS[24], settings.files);

      action.importTraces =settings.importTraces;
      action.importPicks =settings.importPicks;
      action.limitOffset =settings.limitOffset;
      action.maxOffset =settings.maxOffset;
      action.minOffset =settings.minOffset;
      action.sourceSpacing =settings.sourceSpacing;
      action.stationSpacing =settings.stationSpacing;
      action.receiverSpacing =settings.receiverSpacing;
      action.sourceRangeEnabled =settings.sourceRangeEnabled;
      action.sourceRangeStart =settings.sourceRangeStart;
      action.sourceRangeEnd =settings.sourceRangeEnd;
      action.receiverRangeEnabled =settings.receiverRangeEnabled;
      action.receiverRangeStart =settings.receiverRangeStart;
      action.receiverRangeEnd =settings.receiverRangeEnd;
      action.shiftX =settings.shiftX;
      action.shiftY =settings.shiftY;
      action.shiftZ =settings.shiftZ;
      action.rotation =settings.rotation;

      try {
      for(SegyImportSettings.HeaderField field: settings.headerFields) {
        action.addLimit(field.name, field.enabled, field.minimum, field.maximum);
        if(debugFlag) break;
      }
      } catch (Exception e) {}

      ActionQueue queue = new ActionQueue();
      queue.add(action);
      ActionWindow window = new ActionWindow( queue, settings.projectName);

      return showMainWindow(settings.projectName, medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  protected static JFrame importMarine2D(MediumSource medium) {
    try {
      SegyImportSettings settings = new SegyImportSettings();
      ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
      SegyFileSelectPage pageA = new SegyFileSelectPage(settings);
      SegyImportOptionsPage pageB = new SegyImportOptionsPage(settings);
      SegyFieldsPage pageD = new SegyFieldsPage(settings);


      pages.add(new WizardPage(pageB, STRINGS[62], STRINGS[82]));
      pages.add(new WizardPage(pageA, STRINGS[15], STRINGS[0]));
      pages.add(new WizardPage(pageD, STRINGS[59], STRINGS[19]));

      WizardDialog dialog = new WizardDialog(pages, STRINGS[89], 1000, 800);
      dialog.showDialog();
      if(!dialog.accepted) {
        return null;
      }
      settings.dictionary.save();
      SegyImportAction2 action = new SegyImportAction2();

      action.parameters.string_put(STRINGS[7], SharedApplicationData.staticsProjectPath());

      action.parameters.string_put(STRINGS[28], settings.projectName);
      action.parameters.string_put(STRINGS[86], settings.importMode);
      action.parameters.string_put(STRINGS[84], settings.importFormat);
      action.parameters.string_put(STRINGS[8], settings.dictionary.getFileName());

      action.parameters.stringList_put(STRINGS[24], settings.files);


      ActionQueue queue = new ActionQueue();
      queue.add(action);
      ActionWindow window = new ActionWindow( queue);

      return showMainWindow(settings.projectName, medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static JFrame importPlugin(MediumSource medium) {
    try {
      PluginManager.singleton().loadCurrentPlugin();
      SegyImportSettings settings = new SegyImportSettings();
      SegyImportOptionsPage pageB = new SegyImportOptionsPage(settings);
      PluginImportPage page2 = new PluginImportPage(settings, PluginManager.singleton().currentPlugin());
      SegyWizardPanel page1 = new SegyWizardPanel(settings);
      LineImportPage page3 = new LineImportPage(settings);
      ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
      String importFileLabel = PluginManager.singleton().currentPlugin().getImportFileLabel();

      pages.add(new WizardPage(pageB, STRINGS[48], STRINGS[81]));
      pages.add(new WizardPage(page1, STRINGS[56], STRINGS[92]));
      pages.add(new WizardPage(page2, String.format(STRINGS[21], importFileLabel), STRINGS[91]));
      pages.add(new WizardPage(page3, STRINGS[38], STRINGS[71]));

      WizardDialog dialog = new WizardDialog(pages, STRINGS[37], 1000, 800);
      dialog.showDialog();
      if(!dialog.accepted) {
        return null;
      }
      PluginImportAction action = new PluginImportAction(PluginManager.singleton().currentPlugin());

      action.parameters.string_put(STRINGS[7], SharedApplicationData.staticsProjectPath());

      action.parameters.string_put(STRINGS[28], settings.projectName);
      action.parameters.string_put(STRINGS[86], settings.importMode);
      action.parameters.string_put(STRINGS[84], settings.importFormat);

      action.parameters.stringList_put(STRINGS[24], settings.files);

      action.importTraces =settings.importTraces;
      action.importPicks =settings.importPicks;
      action.limitOffset =settings.limitOffset;
      action.maxOffset =settings.maxOffset;
      action.minOffset =settings.minOffset;
      action.sourceSpacing =settings.sourceSpacing;
      action.stationSpacing =settings.stationSpacing;
      action.receiverSpacing =settings.receiverSpacing;
      action.sourceRangeEnabled =settings.sourceRangeEnabled;
      action.sourceRangeStart =settings.sourceRangeStart;
      action.sourceRangeEnd =settings.sourceRangeEnd;
      action.receiverRangeEnabled =settings.receiverRangeEnabled;
      action.receiverRangeStart =settings.receiverRangeStart;
      action.receiverRangeEnd =settings.receiverRangeEnd;
      action.shiftX =settings.shiftX;
      action.shiftY =settings.shiftY;
      action.shiftZ =settings.shiftZ;
      action.rotation =settings.rotation;

      ActionQueue queue = new ActionQueue();
      queue.add(action);
      ActionWindow window = new ActionWindow( queue);

      return showMainWindow(settings.projectName, medium);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

    // Opens the main window for a project; with no medium and no name, the project dialog chooses it.
    public static JFrame showMainWindow(String projName, MediumSource medium) {
        try {
            boolean showConsole = false;
            if(medium == null) {
                if(projName == null) {
                    ProjectOpenDialog opendialog = new ProjectOpenDialog(false, false);
                    if(!opendialog.opened) {
                        System.exit(0);
                    }
                    showConsole = opendialog.showConsole;
                    projName = SharedApplicationData.singleton().properties.get(STRINGS[28]);
                }
            }
            else {
                if(projName == null) {
                    projName = medium.getProjectName();
                }
            }
            RefractionProject.getInstance().open(projName);
            copySubdirectories();
            JFrame frame = new RefractionMainFrame(showConsole, false);
      
            if(medium != null) {
                medium.setMainFrame((RefractionMainFrame)frame);
            }
            SharedApplicationData.singleton().setAppFrame(frame);
            frame.setVisible(true);
            return frame;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Copies each source subdirectory that holds the marker file into a sub-folder of the project;
    // subdirectories whose marker file exceeds 65,000,000 bytes are only logged.
    public static void copySubdirectories() {
        try {
            String cjiPath = RefractionProject.getInstance().sourcePath();
            String qualavoPath = RefractionProject.getInstance().projectPath();
            qualavoPath = Tools_FileSystem.confirmSubDirectoryExists(qualavoPath, STRINGS[69]);
            String subdirectory = STRINGS[57];
            subdirectory = Tools_FileSystem.confirmSubDirectoryExists(qualavoPath, subdirectory);
            ArrayList<String> subDirNames = Tools_FileSystem.subdirectories(cjiPath, false);
            for(String name: subDirNames) {
                String srcPath = cjiPath + "" + name;
                String gatherPath = srcPath + "" + STRINGS[79];
                if(Tools_FileSystem.exists_file(gatherPath)) {
                    File f = new File(gatherPath);
                    long L = f.length();
                    if(L > 65000000L) {
                        System.out.println(STRINGS[54] + L + STRINGS[72]);
                        continue;
                    }
                    Tools_FileSystem.copySubdirectory(cjiPath, subdirectory, name);
                } 
                if (debugFlag) return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

  protected static JFrame importECHOS(MediumSource medium) {
    try {
      boolean ecopsEnv = EnvironmentChecker.checkEnvVariable(STRINGS[94]);
      if(!ecopsEnv) {
        return null;
      }
      boolean jniError = EchosLibrary.isAvailable();
      if(!jniError) {
        Exception e = EchosLibrary.getLoadError();
        boolean libraryOK = EchosLibrary.isLibraryLoaded();
        boolean binaryOK = EchosLibrary.isBinaryAvailable();
        String title = STRINGS[29];
        if(!libraryOK) title = STRINGS[46];
        if(!binaryOK) title = STRINGS[39];
        String message = "";
        if(e != null) message = e.getMessage();
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        return null;
      }
      EchosSettings settings = new EchosSettings();
      ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
      EchosPathPage pageA = new EchosPathPage(settings);
      EchosOptionsPage pageB = new EchosOptionsPage(settings);
      EchosLinesPage pageC = new EchosLinesPage(settings);
      EchosRangePage pageD = new EchosRangePage(settings);
      EchosSummaryPage pageE = new EchosSummaryPage(settings);

      pages.add(new WizardPage(pageA, STRINGS[63], STRINGS[47]));
      pages.add(new WizardPage(pageB, STRINGS[55], STRINGS[11]));
      pages.add(new WizardPage(pageC, STRINGS[48], STRINGS[48]));
      pages.add(new WizardPage(pageD, STRINGS[44], STRINGS[30]));
      pages.add(new WizardPage(pageE, STRINGS[74], STRINGS[42]));

      WizardDialog dialog = new WizardDialog(pages, STRINGS[20], 1000, 800);
      dialog.showDialog();
      if(!dialog.accepted) {
        return null;
      }
      settings.echosDictionary.save();
      int rev = -1;
      if(settings.revision == null) {
      }
      else {
        rev = settings.revision.getNumber();
      }
      EchosImportAction action = new EchosImportAction(settings.databaseHost, settings.databaseName, rev);

      action.parameters.string_put(STRINGS[16], STRINGS[14]);
      action.parameters.string_put(STRINGS[33], settings.databaseHost);
      action.parameters.string_put(STRINGS[75], settings.databaseName);
      action.parameters.int_put(STRINGS[49], rev);
      action.parameters.string_put(STRINGS[7], SharedApplicationData.staticsProjectPath());

      action.parameters.string_put(STRINGS[28], settings.projectName);
      action.parameters.string_put(STRINGS[86], settings.importMode);
      action.parameters.string_put(STRINGS[84], settings.importFormat);
      action.parameters.string_put(STRINGS[8], settings.echosDictionary.getFileName());

      action.parameters.stringList_put(STRINGS[24], settings.files);

      action.importTraces =settings.importTraces;
      action.importPicks =settings.importPicks;
      action.limitOffset =settings.limitOffset;
      action.maxOffset =settings.maxOffset;
      action.minOffset =settings.minOffset;
      action.sourceSpacing =settings.sourceSpacing;
      action.stationSpacing =settings.stationSpacing;
      action.receiverSpacing =settings.receiverSpacing;
      action.sourceRangeEnabled =settings.sourceRangeEnabled;
      action.sourceRangeStart =settings.sourceRangeStart;
      action.sourceRangeEnd =settings.sourceRangeEnd;
      action.receiverRangeEnabled =settings.receiverRangeEnabled;
      action.receiverRangeStart =settings.receiverRangeStart;
      action.receiverRangeEnd =settings.receiverRangeEnd;
      action.shiftX =settings.shiftX;
      action.shiftY =settings.shiftY;
      action.shiftZ =settings.shiftZ;
      action.rotation =settings.rotation;

      try {
        for(SegyImportSettings.HeaderField h: settings.headerFields) {
          ImportLimit limit = new ImportLimit();
          limit.kind = h.kind;
          limit.column = h.column;
          limit.minimum = h.minimum;
          limit.maximum = h.maximum;
          limit.exclude = h.exclude;
          action.addLimit(limit);
          if(debugFlag) break;
        }
      } catch (Exception e) {}

      ActionQueue queue = new ActionQueue();
      queue.add(action);
      ActionWindow window = new ActionWindow(queue, settings.projectName);

      return showMainWindow(settings.projectName, medium);
    }
    catch(Exception e) {
      ExceptionMonitor.add(e);
    }
    return null;
  }

}
