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
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.EchosImportAction;
import com.BrasaLin.Action.Import.Marine2DImportAction;
import com.BrasaLin.Action.Import.PluginImportAction;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Action.ActionExecutor;
import com.BrasaLin.Windows.Echos.EnvVarChecker;
import com.BrasaLin.Windows.Refraction.Import.ImportSettingsDialog;
import com.BrasaLin.Windows.Refraction.Import.ImportWindow;
import com.BrasaLin.Windows.Refraction.Import.MergeDialog;
import com.BrasaLin.Windows.Refraction.Import.MultipleImportDialog;
import com.BrasaLin.Windows.Refraction.Import.PluginHeadersPage;
import com.BrasaLin.Windows.Refraction.Import.PluginInfoPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoImportPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosOffsetsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosOptionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosRowPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosSurveyPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.ImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyDimensionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyEntryPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyExtentPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFilesPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyHeaderPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyInfoPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyNamesPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegySummaryPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSettings;
import com.BrasaLin.Windows.Refraction.RefractionWindow;
import com.BrasaLin.Windows.Refraction.SelectionDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticFrame;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ApplicationLauncher
{

   static String statusText = "";
   private static final boolean debugMode = false;
   private static final String[] strings;

   // decode the string table
   static {
      String[] table = new String[96];
      int count = 0;
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '\u0005';
      int position = -1;
      outer:
      while (true) {
         int key = 117;
         position++;
         String chunk = packed.substring(position, position + chunkLength);
         int pass = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
               int mask;
               switch (index % 7) {
                  case 0:
                     mask = 115;
                     break;
                  case 1:
                     mask = 9;
                     break;
                  case 2:
                     mask = 39;
                     break;
                  case 3:
                     mask = 35;
                     break;
                  case 4:
                     mask = 96;
                     break;
                  case 5:
                     mask = 99;
                     break;
                  default:
                     mask = 95;
                     break;
               }
               chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            if (pass == 0) {
               table[count++] = value;
               if ((position += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(position);
               } else {
                  strings = table;
                  break outer;
               }
            } else {
               table[count++] = value;
               if ((position += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(position);
                  continue outer;
               }
               packed = "";
               packedLength = ""
                       .length();
               chunkLength = '\u0016';
               position = -1;
            }
            key = 82;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            pass = 0;
         }
      }
   }

   public static String getStatusText()
   {
      return statusText;
   }

   public static void setStatusText(String _status)
   {
      statusText = _status;
   }

   public static JFrame launch(String _windowTitle, String[] _arguments, ApplicationHost _launcher)
   {
      SharedApplicationData applicationData;


      ControlFlags.primary();


      try {
         try {
            Environment.init(_arguments);
            if (Environment.argumentMap.containsValue(strings[58]) == true) {
               Environment.print();
            }
         }
         catch (Exception efg) {
            efg.printStackTrace();
            return null;
         }
         try {
            if (Environment.argumentMap.containsValue(strings[32]) == true) {
               AppFlags.print();
            }
         }
         catch (Exception j) {
            j.printStackTrace();
            return null;
         }


         LicenseManager licenseManager = LicenseManager.getInstance();
         licenseManager.loadSettings();

         boolean licenseOK = licenseManager.checkLicense(strings[30], ChangeLog_Qualavo.singleton());

         try {
            if (PluginManager.singleton().overrideOK() == true) {
               System.err.println(strings[66]);
            }
         }
         catch (Exception k) {
            k.printStackTrace();
            return null;
         }

         try {
            if (licenseOK == false) {
               System.exit(2);
            }
         }
         catch (Exception l) {
            l.printStackTrace();
            return null;
         }


         try {
            UIManager.LookAndFeelInfo[] lookAndFeelList = UIManager.getInstalledLookAndFeels();
            for (UIManager.LookAndFeelInfo installedLookAndFeel : lookAndFeelList) {
               System.out.println(installedLookAndFeel.getName());
               if (strings[35].equals(installedLookAndFeel.getName())) {
                  UIManager.setLookAndFeel(installedLookAndFeel.getClassName());
                  break;
               }
            }
         }
         catch (Exception n) {
            n.printStackTrace();
         }


         applicationData = null;
         if (_launcher == null) {
            applicationData = SharedApplicationData.singleton();
         } else {
            applicationData = _launcher.createApplicationData(_launcher.getApplicationDataSource());
         }
         applicationData.homeDirectory(); // make sure we have a home directory

         try {
            SharedApplicationData.processorCount = Runtime.getRuntime().availableProcessors();
            System.out.println(strings[87] + SharedApplicationData.processorCount);
         }
         catch (Exception k) {
            k.printStackTrace();
         }

         SharedApplicationData.processorCount = Math.max(SharedApplicationData.processorCount, 1);

         HashMap<String, String> pairMap = new HashMap<>();

         SharedApplicationData.singleton().launchParameters = pairMap;


         _windowTitle = _windowTitle + String.format(strings[28], Environment.titleInfo);


         PluginManager pluginManager = PluginManager.singleton();
         pluginManager.loadList();

         // show proper window
         if (_launcher == null) {
            StartupDialog splashScreen = new StartupDialog(_windowTitle);

            if (splashScreen.selection == StartupDialog.Choice.Cancel) {
               System.exit(0);
            }

            if (splashScreen.selection == StartupDialog.Choice.ImportMultiple) {
               return openMultipleImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.OpenProject) {
               JFrame result = openProjectWindow(null, _launcher);
               return result;
            } else if (splashScreen.selection == StartupDialog.Choice.Synthetic2D) {
               return openSyntheticWindow();
            } else if (splashScreen.selection == StartupDialog.Choice.Merge) {
               return openRefractionImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportMarine2D) {
               return openMarine2DImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportSegyExp) {
               return openSegyImport(true, _launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportECHOS) {
               return openEchosImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportGLI) {
               return openGliImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportBinaryPickFiles) {
               return openBinaryPickImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportSei2D) {
               return openSei2DImport(_launcher);
            } else if (splashScreen.selection == StartupDialog.Choice.ImportPlugin) {
               return openPluginImport(_launcher);
            }

         } else {
            _launcher.launch(_windowTitle, _arguments);
         }


         return null;
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }


   protected static void printBitFlags()
   {
      ControlFlags.secondary();

      int flags = 0;


      flags = flags | 1;
      System.err.println(strings[56] + flags);

      flags = flags | 2;
      System.err.println(strings[31] + flags);

      int bitPosition = 0;
      int result = flags & (0x01 << bitPosition);
      System.err.println(strings[43] + result);

      bitPosition = 1;
      result = flags & (0x01 << bitPosition);
      System.err.println(strings[75] + result);


      bitPosition = 0;
      result = flags & (0x01 << bitPosition);
      if (result == 0) {
         flags = flags | (0x01 << bitPosition);
      } else {
         flags = flags & ~(0x01 << bitPosition);
      }
      result = flags & (0x01 << bitPosition);
      System.err.println(strings[91] + flags + " " + result);


      bitPosition = 0;
      result = flags & (0x01 << bitPosition);
      if (result == 0) {
         flags = flags | (0x01 << bitPosition);
      } else {
         flags = flags & ~(0x01 << bitPosition);
      }
      result = flags & (0x01 << bitPosition);
      System.err.println(strings[69] + flags + " " + result);
   }


   protected static JFrame openRefractionImport(ApplicationHost _launcher)
   {
      try {
         MergeDialog importDialog = new MergeDialog();
         ActionQueue importAction = importDialog.getActionQueue();
         if (importAction == null) {
            return null;
         }

         new ActionExecutor(importAction);
         JFrame result = openProjectWindow(importDialog.getProjectName(), _launcher);
         return result;
      }
      catch (Exception u) {
         u.printStackTrace();
      }
      return null;
   }


   protected static JFrame openSyntheticWindow()
   {
      try {
         JFrame appFrame = new SyntheticFrame();
         SharedApplicationData.singleton().setAppFrame(appFrame);
         return appFrame;
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      return null;
   }


   protected static JFrame openBinaryPickImport(ApplicationHost _launcher)
   {
      try {
         ImportSettingsDialog importDialog = new ImportSettingsDialog();
         if (importDialog.action == null) {
            return null;
         }

         ActionQueue importQueue = new ActionQueue();
         importQueue.add(importDialog.action);
         new ActionExecutor(importQueue);
         importDialog.action = null;
         System.gc();

         JFrame result = openProjectWindow(importDialog.getProjectName(), _launcher);

         return result;
      }
      catch (Exception xy) {
         xy.printStackTrace();
      }
      return null;
   }


   protected static JFrame openGliImport(ApplicationHost _launcher)
   {
      try {
         ImportWindow importDialog = new ImportWindow();
         if (importDialog.action == null) {
            return null;
         }

         ActionQueue importQueue = new ActionQueue();
         importQueue.add(importDialog.action);
         new ActionExecutor(importQueue);
         importDialog.action = null;
         System.gc();

         JFrame result = openProjectWindow(importDialog.getProjectName(), _launcher);

         return result;
      }
      catch (Exception rts) {
         rts.printStackTrace();
      }
      return null;
   }


   protected static JFrame openSei2DImport(ApplicationHost _launcher)
   {
      String actionName;
      String pathName;

      ControlFlags.primary();

      try {
         JFileChooser chooser = new JFileChooser();
         Tools_Chooser.prepareCurrentPath(chooser);
         chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
         }
         Tools_Chooser.saveCurrentPath(chooser);

         actionName = chooser.getSelectedFile().getName();
         pathName = chooser.getSelectedFile().getAbsolutePath();

         Segy segyTester = new Segy();
         segyTester.setFileName(pathName);
         boolean segyOK = segyTester.isFileOK();

         if (segyOK == false) {
            JOptionPane.showMessageDialog(null, strings[18], strings[94], JOptionPane.ERROR_MESSAGE);
            return null;
         }


         String baseActionName = strings[11] + Tools_Strings.removeCrap(actionName);
         int actionIndex = 1;
         actionName = baseActionName + strings[23] + Integer.toString(actionIndex);
         String projectPath = SharedApplicationData.staticsProjectPath() + "" + actionName;

         // pick the first action name whose project path is not taken yet
         while (Tools_FileSystem.exists_path(projectPath)) {
            actionIndex += 1;
            actionName = baseActionName + strings[53] + Integer.toString(actionIndex);
            projectPath = SharedApplicationData.staticsProjectPath() + "" + actionName;
         }


         ArrayList<String> names = new ArrayList<>();
         names.add(pathName);


         SegyImportAction importAction = new SegyImportAction();

         importAction.parameters.string_put(strings[36], SharedApplicationData.staticsProjectPath());
         importAction.parameters.string_put(strings[79], actionName);
         importAction.parameters.string_put(strings[41], strings[7]);
         importAction.parameters.string_put(strings[19], strings[3]);
         importAction.parameters.stringList_put(strings[72], names);


         importAction.useFixedValue = false;
         importAction.fixedValue = 22222.0f;

         importAction.dictionary = new Segy_Dictionary();
         importAction.dictionary.addDefaultEntries_SEI2D();

         ActionQueue queue = new ActionQueue();
         queue.add(importAction);
         new ActionExecutor(queue);


         SharedApplicationData.importedProject = true; // mark that this was an import

         RefractionContext.singleton().openProject(actionName);

         RefractionWindow refractionWindow = new RefractionWindow(false, false);

         if (_launcher != null) {
            _launcher.attachWindow((RefractionWindow) null);
         }

         SharedApplicationData.singleton().setAppFrame(refractionWindow);
         return refractionWindow;
      }
      catch (Exception ee) {
         ee.printStackTrace();
         return null;
      }
   }


   protected static JFrame openMultipleImport(ApplicationHost _launcher)
   {
      String _importActionName;
      String _importActionPath;

      ControlFlags.secondary();

      try {
         MultipleImportDialog dialog = new MultipleImportDialog();
         if (dialog.accepted != true) {
            return null;
         }

         Table_Abstract dialogTable = dialog.getTable();
         int columnActionName = dialogTable.column_indexOfColumn(strings[80]);
         int columnActionPath = dialogTable.column_indexOfColumn(strings[42]);

         ActionQueue actionQueue = new ActionQueue();

         for (int _loopIndex = 0;
              _loopIndex < dialogTable.row_count(); _loopIndex++) {
            _importActionName = dialogTable.getString(_loopIndex, columnActionName);
            _importActionPath = dialogTable.getString(_loopIndex, columnActionPath);
            ArrayList<String> pathNames = new ArrayList<>();
            pathNames.add(_importActionPath);


            SegyImportAction importAction = new SegyImportAction();

            importAction.parameters.string_put(strings[21], SharedApplicationData.staticsProjectPath());
            importAction.parameters.string_put(strings[40], _importActionName);
            importAction.parameters.string_put(strings[33], dialog.getPrimaryChoice().getValue());
            importAction.parameters.string_put(strings[2], dialog.getSecondaryChoice().getValue());
            importAction.parameters.string_put(strings[88], dialog.getParameterText());
            importAction.parameters.stringList_put(strings[85], pathNames);

            importAction.useFixedValue = dialog.useFixedValue();
            importAction.fixedValue = dialog.getFixedValue();

            importAction.primaryOverride = false;
            importAction.primaryX = 100.0f;
            importAction.primaryY = 100.0f;
            importAction.secondaryOverride = false;
            importAction.secondaryX = 1111.0f;
            importAction.secondaryY = 1111.0f;

            actionQueue.add(importAction);
         }

         new ActionExecutor(actionQueue);

         return openProjectWindow(null, _launcher);
      }
      catch (Exception zz) {
         zz.printStackTrace();
      }
      return null;
   }


   protected static JFrame openSegyImport(boolean _isNewImport, ApplicationHost _launcher)
   {
      ControlFlags.secondary();

      try {
         SegyWizardSettings wizardPageSettings = new SegyWizardSettings();

         ArrayList<WizardPage.Entry> list_Wizards = new ArrayList<>();
         if (_isNewImport) {
            SegyInfoPage wizardPageInfo = new SegyInfoPage(wizardPageSettings);
            SegyNamesPage wizardPageNames = new SegyNamesPage(wizardPageSettings);
            SegyDimensionsPage wizardPageDimensions = new SegyDimensionsPage(wizardPageSettings);
            SegyFilesPage wizardPageSGYs = new SegyFilesPage(wizardPageSettings);

            list_Wizards.add(new WizardPage.Entry(wizardPageNames, strings[34], strings[78]));
            list_Wizards.add(new WizardPage.Entry(wizardPageSGYs, strings[59], strings[61]));
            list_Wizards.add(new WizardPage.Entry(wizardPageInfo, strings[83], strings[49]));
            list_Wizards.add(new WizardPage.Entry(wizardPageDimensions, strings[39], strings[9]));
         } else {
            SegyInfoPage wizardPageInfo = new SegyInfoPage(wizardPageSettings);
            SegyNamesPage wizardPageNames = new SegyNamesPage(wizardPageSettings);
            SegySummaryPage wizardPageSummary = new SegySummaryPage(wizardPageSettings);
            SegyFilesPage wizardPageSGYs = new SegyFilesPage(wizardPageSettings);
            SegyHeaderPage wizardPageHeadersA = new SegyHeaderPage(strings[89], wizardPageSettings);
            SegyEntryPage wizardPageHeadersAA = new SegyEntryPage(strings[27], wizardPageSettings);
            SegyHeaderPage wizardPageHeadersB = new SegyHeaderPage(strings[6], wizardPageSettings);
            SegyEntryPage wizardPageHeadersBB = new SegyEntryPage(strings[1], wizardPageSettings);
            SegyEntryPage wizardPageHeadersX = new SegyEntryPage(strings[5], wizardPageSettings);
            SegyExtentPage wizardPageDimensions = new SegyExtentPage(wizardPageSettings);

            list_Wizards.add(new WizardPage.Entry(wizardPageNames, strings[34], strings[78]));
            list_Wizards.add(new WizardPage.Entry(wizardPageSGYs, strings[86], strings[10]));
            list_Wizards.add(new WizardPage.Entry(wizardPageInfo, strings[83], strings[49]));
            list_Wizards.add(new WizardPage.Entry(wizardPageSummary, strings[39], strings[9]));
            list_Wizards.add(new WizardPage.Entry(wizardPageDimensions, strings[90], strings[15]));
            list_Wizards.add(new WizardPage.Entry(wizardPageHeadersA, strings[12], strings[50]));
            list_Wizards.add(new WizardPage.Entry(wizardPageHeadersAA, strings[52], strings[68]));
            list_Wizards.add(new WizardPage.Entry(wizardPageHeadersB, strings[37], strings[74]));
            list_Wizards.add(new WizardPage.Entry(wizardPageHeadersBB, strings[55], strings[29]));
            list_Wizards.add(new WizardPage.Entry(wizardPageHeadersX, strings[45], strings[93]));
         }

         WizardDialog importWizard = new WizardDialog(list_Wizards, strings[67], 1000, 800);
         importWizard.showWizard();
         if (importWizard.completed != true) {
            return null;
         }

         wizardPageSettings.dictionary.save();


         SegyImportAction importAction = new SegyImportAction();

         importAction.parameters.string_put(strings[21], SharedApplicationData.staticsProjectPath());
         importAction.parameters.string_put(strings[40], wizardPageSettings.projectName);
         importAction.parameters.string_put(strings[33], wizardPageSettings.primaryLabel);
         importAction.parameters.string_put(strings[2], wizardPageSettings.secondaryLabel);
         importAction.parameters.string_put(strings[13], wizardPageSettings.dictionary.getFileName());
         importAction.parameters.stringList_put(strings[85], wizardPageSettings.fileNames);

         importAction.primarySetting = wizardPageSettings.primarySetting;
         importAction.secondarySetting = wizardPageSettings.secondarySetting;
         importAction.useFixedValue = wizardPageSettings.useFixedValue;
         importAction.fixedValue = wizardPageSettings.fixedValue;
         importAction.valueSetting = wizardPageSettings.valueSetting;
         importAction.firstOption = wizardPageSettings.firstOption;
         importAction.thirdOption = wizardPageSettings.thirdOption;
         importAction.secondOption = wizardPageSettings.secondOption;
         importAction.primaryOverride = wizardPageSettings.primaryOverride;
         importAction.primaryX = wizardPageSettings.primaryX;
         importAction.primaryY = wizardPageSettings.primaryY;
         importAction.secondaryOverride = wizardPageSettings.secondaryOverride;
         importAction.secondaryX = wizardPageSettings.secondaryX;
         importAction.secondaryY = wizardPageSettings.secondaryY;
         importAction.firstBound = wizardPageSettings.firstBound;
         importAction.secondBound = wizardPageSettings.secondBound;
         importAction.thirdBound = wizardPageSettings.thirdBound;
         importAction.fourthBound = wizardPageSettings.fourthBound;

         // a failing limit stops adding limits but not the import
         try {
            for (SegyWizardSettings.Dimensions wizardDimension : wizardPageSettings.dimensions) {
               importAction.addLimit(wizardDimension.name, wizardDimension.position, wizardDimension.minimum, wizardDimension.maximum);
            }
         }
         catch (Exception ignored) {
         }

         ActionQueue queue = new ActionQueue();
         queue.add(importAction);
         new ActionExecutor(queue, wizardPageSettings.projectName);


         return openProjectWindow(wizardPageSettings.projectName, _launcher);
      }
      catch (Exception cfg) {
         cfg.printStackTrace();
         return null;
      }
   }


   protected static JFrame openMarine2DImport(ApplicationHost _launcher)
   {
      try {
         SegyWizardSettings wizardPageSettings = new SegyWizardSettings();

         ArrayList<WizardPage.Entry> list_Wizards = new ArrayList<>();
         SegyInfoPage wizardPageInfo = new SegyInfoPage(wizardPageSettings);
         SegyNamesPage wizardPageNames = new SegyNamesPage(wizardPageSettings);
         SegyDimensionsPage wizardPageDimensions = new SegyDimensionsPage(wizardPageSettings);


         list_Wizards.add(new WizardPage.Entry(wizardPageNames, strings[34], strings[22]));
         list_Wizards.add(new WizardPage.Entry(wizardPageInfo, strings[38], strings[26]));
         list_Wizards.add(new WizardPage.Entry(wizardPageDimensions, strings[77], strings[48]));

         WizardDialog importWizard = new WizardDialog(list_Wizards, strings[16], 1000, 800);
         importWizard.showWizard();
         if (importWizard.completed != true) {
            return null;
         }

         wizardPageSettings.dictionary.save();


         Marine2DImportAction importAction = new Marine2DImportAction();

         importAction.parameters.string_put(strings[21], SharedApplicationData.staticsProjectPath());
         importAction.parameters.string_put(strings[40], wizardPageSettings.projectName);
         importAction.parameters.string_put(strings[33], wizardPageSettings.primaryLabel);
         importAction.parameters.string_put(strings[2], wizardPageSettings.secondaryLabel);
         importAction.parameters.string_put(strings[13], wizardPageSettings.dictionary.getFileName());
         importAction.parameters.stringList_put(strings[85], wizardPageSettings.fileNames);


         ActionQueue queue = new ActionQueue();
         queue.add(importAction);
         new ActionExecutor(queue);


         return openProjectWindow(wizardPageSettings.projectName, _launcher);
      }
      catch (Exception zz) {
         zz.printStackTrace();
         return null;
      }
   }


   public static JFrame openPluginImport(ApplicationHost _launcher)
   {
      try {
         PluginManager.singleton().loadCurrentPlugin();

         SegyWizardSettings wizardPageSettings = new SegyWizardSettings();

         SegyNamesPage wizardPageNames = new SegyNamesPage(wizardPageSettings);
         PluginInfoPage wizardPageInfo = new PluginInfoPage(wizardPageSettings, PluginManager.singleton().currentPlugin());
         SegyFilesPage wizardPageSGYs = new SegyFilesPage(wizardPageSettings);
         PluginHeadersPage wizardPageHeaders = new PluginHeadersPage(wizardPageSettings);
         ArrayList<WizardPage.Entry> list_Wizards = new ArrayList<WizardPage.Entry>();

         String wizardPageInfoTitle = String.format(strings[46], PluginManager.singleton().currentPlugin().getImportFileLabel());

         list_Wizards.add(new WizardPage.Entry(wizardPageNames, strings[34], strings[78]));
         list_Wizards.add(new WizardPage.Entry(wizardPageSGYs, strings[86], strings[10]));
         list_Wizards.add(new WizardPage.Entry(wizardPageInfo, wizardPageInfoTitle, strings[49]));
         list_Wizards.add(new WizardPage.Entry(wizardPageHeaders, strings[73], strings[65]));

         WizardDialog importWizard = new WizardDialog(list_Wizards, strings[47], 1000, 800);
         importWizard.showWizard();
         if (importWizard.completed != true) {
            return null;
         }

         PluginImportAction importAction = new PluginImportAction(PluginManager.singleton().currentPlugin());

         importAction.parameters.string_put(strings[21], SharedApplicationData.staticsProjectPath());
         importAction.parameters.string_put(strings[40], wizardPageSettings.projectName);
         importAction.parameters.string_put(strings[33], wizardPageSettings.primaryLabel);
         importAction.parameters.string_put(strings[2], wizardPageSettings.secondaryLabel);
         importAction.parameters.stringList_put(strings[85], wizardPageSettings.fileNames);

         importAction.primarySetting = wizardPageSettings.primarySetting;
         importAction.secondarySetting = wizardPageSettings.secondarySetting;
         importAction.useFixedValue = wizardPageSettings.useFixedValue;
         importAction.fixedValue = wizardPageSettings.fixedValue;
         importAction.valueSetting = wizardPageSettings.valueSetting;
         importAction.firstOption = wizardPageSettings.firstOption;
         importAction.thirdOption = wizardPageSettings.thirdOption;
         importAction.secondOption = wizardPageSettings.secondOption;
         importAction.primaryOverride = wizardPageSettings.primaryOverride;
         importAction.primaryX = wizardPageSettings.primaryX;
         importAction.primaryY = wizardPageSettings.primaryY;
         importAction.secondaryOverride = wizardPageSettings.secondaryOverride;
         importAction.secondaryX = wizardPageSettings.secondaryX;
         importAction.secondaryY = wizardPageSettings.secondaryY;
         importAction.firstBound = wizardPageSettings.firstBound;
         importAction.secondBound = wizardPageSettings.secondBound;
         importAction.thirdBound = wizardPageSettings.thirdBound;
         importAction.fourthBound = wizardPageSettings.fourthBound;

         ActionQueue queue = new ActionQueue();
         queue.add(importAction);
         new ActionExecutor(queue);


         return openProjectWindow(wizardPageSettings.projectName, _launcher);
      }
      catch (Exception ca) {
         ca.printStackTrace();
      }
      return null;
   }


   public static JFrame openProjectWindow(String _projectName, ApplicationHost _launcher)
   {
      RefractionWindow refractionWindow;
      ControlFlags.primary();

      try {

         boolean _overwriteOnContour = false;
         if ((_launcher == null) && (_projectName == null)) {
            SelectionDialog projectDialog = new SelectionDialog(false, false);
            if (projectDialog.accepted != true) {
               System.exit(0);
            }
            _overwriteOnContour = projectDialog.overwriteSelected;

            HashMap<String, String> pairMap = SharedApplicationData.singleton().launchParameters;
            _projectName = pairMap.get(strings[40]);
         } else if (_projectName == null) {
            _projectName = _launcher.getProjectName();
         }


         RefractionContext.singleton().openProject(_projectName);
         copySubdirectories(); // copy import sub-directories into this project

         refractionWindow = new RefractionWindow(_overwriteOnContour, false);


         if (_launcher != null) {
            _launcher.attachWindow(refractionWindow);
         }

         SharedApplicationData.singleton().setAppFrame(refractionWindow);
         refractionWindow.setVisible(true);

      }
      catch (Exception cf) {
         cf.printStackTrace();
         return null;
      }


      return refractionWindow;
   }

   public static void copySubdirectories()
   {
      boolean _loop11;
      String _projectPathOld;
      String _pathName;
      String _subDirectory;
      long _importFileSize;
      File importFile;

      ControlFlags.secondary();

      try {
         // Find the old project path
         _projectPathOld = RefractionContext.singleton().oldProjectPath();

         // copy sub-directories from the old project path to the project

         String _importsRoot = RefractionContext.singleton().projectPath();
         String _projectPathNew = Tools_FileSystem.confirmSubDirectoryExists(_importsRoot, strings[57]);
         _projectPathNew = Tools_FileSystem.confirmSubDirectoryExists(_projectPathNew, strings[14]);

         // list the sub-directories of the old project path
         ArrayList<String> _subDirectoryList = Tools_FileSystem.subdirectories(_projectPathOld, false);
         _loop11 = false;
         for (int _loopIndex = 0;
              (!_loop11); ) {
            if (_loopIndex < _subDirectoryList.size()) {
               _subDirectory = _subDirectoryList.get(_loopIndex);

               // imports are copied to the new directory - but only as long as they are not greater than 65 MB
               _pathName = _projectPathOld + "" + _subDirectory;
               _pathName = _pathName + "" + strings[95];
               if (Tools_FileSystem.exists_file(_pathName) == true) {
                  importFile = new File(_pathName);
                  _importFileSize = importFile.length();
                  if (_importFileSize > 65000000) {
                     System.out.println(strings[4]
                             + _importFileSize
                             + strings[25]);
                  } else {
                     Tools_FileSystem.copySubdirectory(_projectPathOld, _projectPathNew, _subDirectory);
                  }

               }
            } else {
               _loop11 = true;
            }
            _loopIndex++;
         }
      }
      catch (Exception cd) {
         cd.printStackTrace();
      }
   }


   protected static JFrame openEchosImport(ApplicationHost _launcher)
   {
      ControlFlags.secondary();

      try {
         boolean echosSettingsOK = EnvVarChecker.checkEnvVar(strings[17]);
         if (echosSettingsOK == false) {
            return null;
         }


         // attempt to load the ECHOS classes
         boolean echosOK = EchosLibrary.initialize();
         if (echosOK == false) {
            Exception echosError = EchosLibrary.getLoadError();
            boolean echosLoaded = EchosLibrary.isLoaded();
            boolean echosConnected = EchosLibrary.isReady();

            String popupTitle = strings[63];
            if (echosLoaded == false) {
               popupTitle = strings[54];
            }
            if (echosConnected == false) {
               popupTitle = strings[60];
            }

            String errorMessage = "";
            if (echosError != null) {
               errorMessage = echosError.getMessage();
            }

            JOptionPane.showMessageDialog(null, errorMessage, popupTitle, JOptionPane.ERROR_MESSAGE);

            return null;
         }


         ImportSettings importSettings = new ImportSettings();

         ArrayList<WizardPage.Entry> wizardPages = new ArrayList<WizardPage.Entry>();
         EchosSurveyPage pageEchosSurvey = new EchosSurveyPage(importSettings);
         EchosRowPage pageEchosRow = new EchosRowPage(importSettings);
         EchosOptionsPage pageEchosOptions = new EchosOptionsPage(importSettings);
         EchoImportPage pageEchosImport = new EchoImportPage(importSettings);
         EchosOffsetsPage pageEchosOffsets = new EchosOffsetsPage(importSettings);


         wizardPages.add(new WizardPage.Entry(pageEchosSurvey, strings[8], strings[20]));
         wizardPages.add(new WizardPage.Entry(pageEchosRow, strings[51], strings[81]));
         wizardPages.add(new WizardPage.Entry(pageEchosOptions, strings[62], strings[34]));
         wizardPages.add(new WizardPage.Entry(pageEchosImport, strings[76], strings[82]));
         wizardPages.add(new WizardPage.Entry(pageEchosOffsets, strings[84], strings[24]));

         WizardDialog importWizard = new WizardDialog(wizardPages, strings[44], 1000, 800);
         importWizard.showWizard();

         if (importWizard.completed != true) {
            return null;
         }


         importSettings.echosFile.save();
         int sensorIndex = -1;
         if (importSettings.selectedSensor != null) {
            sensorIndex = importSettings.selectedSensor.getIndex();
         }
         EchosImportAction importAction = new EchosImportAction(importSettings.surveyName, importSettings.rowName, sensorIndex);

         importAction.parameters.string_put(strings[70], strings[0]);
         importAction.parameters.string_put(strings[71], importSettings.surveyName);
         importAction.parameters.string_put(strings[92], importSettings.rowName);
         importAction.parameters.int_put(strings[64], sensorIndex);


         importAction.parameters.string_put(strings[21], SharedApplicationData.staticsProjectPath());
         importAction.parameters.string_put(strings[40], importSettings.projectName);
         importAction.parameters.string_put(strings[33], importSettings.primaryLabel);
         importAction.parameters.string_put(strings[2], importSettings.secondaryLabel);
         importAction.parameters.string_put(strings[13], importSettings.echosFile.getFileName());
         importAction.parameters.stringList_put(strings[85], importSettings.fileNames);

         importAction.primarySetting = importSettings.primarySetting;
         importAction.secondarySetting = importSettings.secondarySetting;
         importAction.useFixedValue = importSettings.useFixedValue;
         importAction.fixedValue = importSettings.fixedValue;
         importAction.valueSetting = importSettings.valueSetting;
         importAction.firstOption = importSettings.firstOption;
         importAction.thirdOption = importSettings.thirdOption;
         importAction.secondOption = importSettings.secondOption;
         importAction.primaryOverride = importSettings.primaryOverride;
         importAction.primaryX = importSettings.primaryX;
         importAction.primaryY = importSettings.primaryY;
         importAction.secondaryOverride = importSettings.secondaryOverride;
         importAction.secondaryX = importSettings.secondaryX;
         importAction.secondaryY = importSettings.secondaryY;
         importAction.firstBound = importSettings.firstBound;
         importAction.secondBound = importSettings.secondBound;
         importAction.thirdBound = importSettings.thirdBound;
         importAction.fourthBound = importSettings.fourthBound;


         // a failing limit stops adding limits but not the import
         try {
            for (SegyWizardSettings.Dimensions dimensionLimit : importSettings.dimensions) {
               ImportLimit limit = new ImportLimit();
               limit.label = dimensionLimit.label;
               limit.offset = dimensionLimit.offset;
               limit.minimum = dimensionLimit.minimum;
               limit.maximum = dimensionLimit.maximum;
               limit.selected = dimensionLimit.selected;
               importAction.addLimit(limit);
            }
         }
         catch (Exception ignored) {
         }



         ActionQueue queue = new ActionQueue();
         queue.add(importAction);
         new ActionExecutor(queue, importSettings.projectName);

         return openProjectWindow(importSettings.projectName, _launcher);
      }
      catch (Exception ca) {
         ExceptionMonitor.add(ca);
      }
      return null;
   }


}
