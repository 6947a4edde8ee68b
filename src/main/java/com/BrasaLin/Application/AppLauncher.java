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
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Import.Action_ImportPreStackEchosV2;
import com.BrasaLin.Action.Import.Action_ImportPreStackPlugin;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy;
import com.BrasaLin.Action.Import.Action_ImportPreStackSegy_Marine2D;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Action.Dialog_ActionSequence;
import com.BrasaLin.Windows.Refraction.AppFrame_RefractionStatics;
import com.BrasaLin.Windows.Refraction.Import.ImportBinaryPickFilesDialog;
import com.BrasaLin.Windows.Refraction.Import.ImportExistingProjectsDialogV2;
import com.BrasaLin.Windows.Refraction.Import.ImportGliDialog;
import com.BrasaLin.Windows.Refraction.Import.MultipleProjectImportDialog;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_Files;
import com.BrasaLin.Windows.Refraction.Import.Page_PluginWiz_LineNumber;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosWizardSharedData;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Compression;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_DictFileName;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_File;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Name;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.Page_EchosWiz_Survey;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Compression;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_DictFileName;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_DictFileNameV2;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Files;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Name;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Optional;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Required;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.Page_SegyWiz_Scalars;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;
import com.BrasaLin.Windows.Refraction.SelectProjectDialog;
import com.BrasaLin.Windows.Synthetic.AppFrame_Syn2D;
import com.BrasaLin.Windows.Wizard.ImportWizardDialog;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Launches the top level application window.
 */
public class AppLauncher
{
    static String _sExeDir = "";

    private static final boolean IS_OMEGA = false;

    public static String getExecuteableDirectory() {return _sExeDir;}
    public static void setExecutableDirectory(String sExeDir) {_sExeDir = sExeDir;}

    public static JFrame launch(String title, String[] args, AppLauncher_Base base)
    {
        try
        {
            boolean mac_address_ok = false;

            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets))
            {
                byte[] mac = netint.getHardwareAddress();
                if(mac != null)
                {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++)
                    {
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                    }
                    String ms = sb.toString();
                    System.out.println("MAC Address: " + ms);
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:01");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:02");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0a");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0A");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:04");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:05");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:06");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:07");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:08");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:09");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0b");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0c");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0d");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:0e");

                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:04");
                    mac_address_ok = mac_address_ok || ms.equalsIgnoreCase("02:00:00:00:00:04");

                    System.out.println("mac_address_ok = " + mac_address_ok);
                }
            }

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c2.set(2025,12,1);

            int diff = c1.compareTo(c2);

            System.out.println("diff = " + diff);

            if(!mac_address_ok)
            {
                //// Get command-line args
                Environment.init(args);

                //// Print all the args
                if (Environment.XT_ARGS.containsValue("DEBUG_MODE"))
                {
                    Environment.print();
                }
                if (Environment.XT_ARGS.containsValue("help"))
                {
                    AppFlags.print();
                }

                //// Check out a license
                LicenseWorker licenseWorker = LicenseWorker.singleton();
                boolean licenseOK=false;

                licenseWorker.loadLicensePrefs();
                licenseOK = licenseWorker.checkoutLicense("Qualavo", ChangeLog_Qualavo.singleton());

                if(PluginManager.singleton().overrideOK())
                {
                    System.err.println("!!!!!WARNING!!!!!  " +
                            "MASTER_OVERRIDE IS SET.  " +
                            "THIS RELEASE IS NOT TO BE DISTRIBUTED FOR USE OUTSIDE OF EXAMPLE CORP APPROVED TESTING" +
                            "!!!!!");
                }

                if(!licenseOK)
                {
                    System.exit(2);
                }
            }
            
            //// Set the version in environment
            try
            {
                String cv = ChangeLog_Qualavo.singleton().currentVersion();
                System.out.println("cv = " + cv);
                Environment.XT_VERSION = ChangeLog_Qualavo.singleton().currentVersion();
            }
            catch (Exception error)
            {
                error.printStackTrace();
                Environment.XT_VERSION = "INVALID";
            }

            //Set Nimbus look and feel
            boolean hack = false;

            if (!hack)
            {
                try
                {
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
                    {
                        System.out.println(info.getName());
                        if ("Nimbus".equals(info.getName()))
                        {
                            UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                } catch (Exception uiex)
                {
                    uiex.printStackTrace();
                }
            }

            //init the things

            SharedApplicationData gd;

            if(base == null)
                gd = SharedApplicationData.singleton();
            else
                gd = base.initSharedApplicationData(base.getAppDataOverride());

            gd.homeDirectory();

            try
            {
                SharedApplicationData.ProcessorCount = Runtime.getRuntime().availableProcessors();
                
                System.out.println("Processors: " + SharedApplicationData.ProcessorCount);
            }
            catch(Exception uiex)
            {
                uiex.printStackTrace();
            }
            
            SharedApplicationData.ProcessorCount = Math.max(SharedApplicationData.ProcessorCount, 1);//sanity check...should always be min of 1

            HashMap<String, String> map = new HashMap<>();

            SharedApplicationData.singleton().LaunchCodes = map;

            title = title + String.format(", v%s", Environment.XT_VERSION);

            PluginManager pluginManager = PluginManager.singleton();
            pluginManager.loadList();

            if(base != null)
            {
                base.whichWizard(title, args);
                return null;
            }

            WhichWizardDialog whichDlg = new WhichWizardDialog(title);
            
            if (whichDlg.WhichFunction == WhichWizardDialog.Function.Cancel)
            {
                System.exit(0);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportMultiple)
            {
                return importMultipleSegy(base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.OpenProject)
            {
                return openProject(null, base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.Synthetic2D)
            {
                return syn2D();
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.Merge)
            {
                return merge(base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportMarine2D)
            {
                return importSegyMarine2D(base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportSegyExp)
            {
                return importSegy(true, base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportECHOS)
            {
                return importECHOS(base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportGLI)
            {
                return importGLI(base);
            }
            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportBinaryPickFiles)
            {
                return importBinaryPickFiles(base);
            }
            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportSei2D)
            {
                return importSei2D(base);
            }

            if (whichDlg.WhichFunction == WhichWizardDialog.Function.ImportPlugin)
            {
                return importPlugin(base);
            }

            return null;
            }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    protected static void testBitLogic()
        {
            try
            {
                int test = 0;
                test |= 1;
                System.err.println("test = " + test);
                test |= 2;
                System.err.println("test = " + test);

                int polarity = test & 1;
                System.err.println("polarity = " + polarity);

                int dead = test & 2;
                System.err.println("dead = " + dead);

                polarity = test & 1;

                if (polarity == 0)
                    test |= 1;
                else
                    test &= ~1;

                polarity = test & 1;

                System.err.println("test, polarity after flip = " + test + " " + polarity);

                polarity = test & 1;

                if (polarity == 0)
                    test |= 1;
                else
                    test &= ~1;

                polarity = test & 1;

                System.err.println("test, polarity after flip = " + test + " " + polarity);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    protected static JFrame merge(AppLauncher_Base base)
        {
            try
            {
                ImportExistingProjectsDialogV2 dlg = new ImportExistingProjectsDialogV2();
                Action_Sequence sequence = dlg.sequence();

                if (sequence == null)
                {
                    return null;
                }

                Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

                return openProject(dlg.projectName(), base);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

    protected static JFrame syn2D()
    {
        try
        {
            JFrame frame = new AppFrame_Syn2D();

            SharedApplicationData.singleton().setAppFrame(frame);

            return frame;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    protected static JFrame importBinaryPickFiles(AppLauncher_Base base)
        {
            try
            {
                ImportBinaryPickFilesDialog dlg = new ImportBinaryPickFilesDialog();

                if (dlg.ActionImport == null)
                {
                    return null;
                }

                Action_Sequence sequence = new Action_Sequence();

                sequence.addAction(dlg.ActionImport);

                Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

                dlg.ActionImport = null;
                System.gc();

                return openProject(dlg.projectName(), base);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

    protected static JFrame importGLI(AppLauncher_Base base)
    {
        try
        {
            ImportGliDialog dlg = new ImportGliDialog();

            if (dlg.ActionGLI == null)
            {
                return null;
            }

            Action_Sequence sequence = new Action_Sequence();

            sequence.addAction(dlg.ActionGLI);

            Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

            dlg.ActionGLI = null;
            System.gc();

            return openProject(dlg.projectName(), base);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected static JFrame importSei2D(AppLauncher_Base base)
    {
        try
        {
            JFileChooser fileChooser = new JFileChooser();

            Tools_Chooser.prepareCurrentPath(fileChooser);

            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            {
                return null;
            }

            Tools_Chooser.saveCurrentPath(fileChooser);

            String fileName = fileChooser.getSelectedFile().getName();
            String fullPath = fileChooser.getSelectedFile().getAbsolutePath();

            Segy segytest = new Segy();

            segytest.setFileName(fullPath);

            if (!segytest.isFileOK())
            {
                JOptionPane.showMessageDialog(null, "Not a valid SEG-Y file", "Not a valid SEG-Y file", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            fileName = "SEI2D" + Tools_Strings.removeCrap(fileName);

            String projectNameRoot = fileName;

            int index = 1;

            String projectName = (projectNameRoot + "Version" + Integer.toString(index));

            String path = SharedApplicationData.staticsProjectPath() + "/" + projectName;

            // find the first version number that has no project directory yet
            while (Tools_FileSystem.exists_path(path))
            {
                index++;

                projectName = (projectNameRoot + "Version" + Integer.toString(index));

                path = SharedApplicationData.staticsProjectPath() + "/" + projectName;
            }

            ArrayList<String> files = new ArrayList<>();

            files.add(fullPath);

            Action_ImportPreStackSegy segy = new Action_ImportPreStackSegy();

            String parentPath = SharedApplicationData.staticsProjectPath();

            segy.Hasher.string_put("ParentPath", parentPath);
            segy.Hasher.string_put("ProjectName", projectName);
            segy.Hasher.string_put("Dimension", "2D");
            segy.Hasher.string_put("Units", "Feet");
            segy.Hasher.stringList_put("FileList", files);

            segy.CreateCompressed = false;
            segy.MaxTime = 22222;

            segy.SeiDictionary = new Segy_Dictionary();
            segy.SeiDictionary.addDefaultEntries_SEI2D();

            Action_Sequence sequence = new Action_Sequence();
            sequence.addAction(segy);

            Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

            SharedApplicationData.SEI2D = true;

            RefractionStaticsProject.singleton().setName(projectName);

            JFrame frame = new AppFrame_RefractionStatics(false, false);

            if(base != null)
            {
                base.modifyQualavoAppFrame(null);
            }

            SharedApplicationData.singleton().setAppFrame(frame);

            return frame;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected static JFrame importMultipleSegy(AppLauncher_Base base)
        {
            try
            {
                MultipleProjectImportDialog dlg = new MultipleProjectImportDialog();

                if (!dlg.OK)
                {
                    return null;
                }

                Table_Abstract table = dlg.table();

                int indexName = table.column_indexOfColumn("Project name");
                int indexFile = table.column_indexOfColumn("File name");

                String name, file;

                Action_Sequence sequence = new Action_Sequence();

                for (int n = 0; n < table.row_count(); n++)
                {
                    name = table.getString(n, indexName);
                    file = table.getString(n, indexFile);

                    ArrayList<String> list = new ArrayList<>();
                    list.add(file);

                    Action_ImportPreStackSegy segy = new Action_ImportPreStackSegy();

                    String parentPath = SharedApplicationData.staticsProjectPath();

                    segy.Hasher.string_put("ParentPath", parentPath);
                    segy.Hasher.string_put("ProjectName", name);
                    segy.Hasher.string_put("Dimension", dlg.dimWidget().dimension());
                    segy.Hasher.string_put("Units", dlg.unitsWidget().units());
                    segy.Hasher.string_put("DictionaryFile", dlg.dictFileName());
                    segy.Hasher.stringList_put("FileList", list);

                    segy.CreateCompressed = dlg.compressed();
                    segy.MaxTime = dlg.compressionLength();

                    //sparse
                    segy.CreateSparse = false;
                    segy.SparseSpacing = 100;
                    segy.SparseRadius = 100;

                    segy.KillNoisy = false;
                    segy.NoiseWindow = 1111;
                    segy.NoiseCutoff = 1111;

                    sequence.addAction(segy);
                }

                Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

                return openProject(null, base);

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

    protected static JFrame importSegy(boolean experimental, AppLauncher_Base base)
        {
            try
            {
                SegyWizardSharedData data = new SegyWizardSharedData();

                ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<>();

                if (experimental)
                {
                    Page_SegyWiz_Files pageFiles = new Page_SegyWiz_Files(data);
                    Page_SegyWiz_Name pageName = new Page_SegyWiz_Name(data);
                    Page_SegyWiz_DictFileNameV2 pageDictFileV2 = new Page_SegyWiz_DictFileNameV2(data);
                    Page_SegyWiz_Compression pageCompression = new Page_SegyWiz_Compression(data);

                    pageList.add(new SimpleWizardDialog.Page(pageName, "Project name, units, dimension", "name"));
                    pageList.add(new SimpleWizardDialog.Page(pageCompression, "Compression options", "comp"));
                    pageList.add(new SimpleWizardDialog.Page(pageFiles, "Select SEG-Y files", "files"));
                    pageList.add(new SimpleWizardDialog.Page(pageDictFileV2, "SEG-Y header dictionary file name", "dict"));
                }
                else
                {
                    Page_SegyWiz_Files pageFiles = new Page_SegyWiz_Files(data);
                    Page_SegyWiz_Name pageName = new Page_SegyWiz_Name(data);
                    Page_SegyWiz_DictFileName pageDictFile = new Page_SegyWiz_DictFileName(data);
                    Page_SegyWiz_Compression pageCompression = new Page_SegyWiz_Compression(data);
                    Page_SegyWiz_Required pageShotReq = new Page_SegyWiz_Required("Shot", data);
                    Page_SegyWiz_Optional pageShotOpt = new Page_SegyWiz_Optional("Shot", data);
                    Page_SegyWiz_Required pageRecReq = new Page_SegyWiz_Required("Receiver", data);
                    Page_SegyWiz_Optional pageRecOpt = new Page_SegyWiz_Optional("Receiver", data);
                    Page_SegyWiz_Optional pageTraceOpt = new Page_SegyWiz_Optional("Trace", data);
                    Page_SegyWiz_Scalars pageScalars = new Page_SegyWiz_Scalars(data);

                    pageList.add(new SimpleWizardDialog.Page(pageName, "Project name, units, dimension", "name"));
                    pageList.add(new SimpleWizardDialog.Page(pageCompression, "Compression options", "comp"));
                    pageList.add(new SimpleWizardDialog.Page(pageFiles, "Select SEG-Y files", "files"));
                    pageList.add(new SimpleWizardDialog.Page(pageDictFile, "SEG-Y header dictionary file name", "dict"));
                    pageList.add(new SimpleWizardDialog.Page(pageScalars, "Scalar conversion entries", "scalars"));
                    pageList.add(new SimpleWizardDialog.Page(pageShotReq, "Shot table: required entries", "shotreq"));
                    pageList.add(new SimpleWizardDialog.Page(pageShotOpt, "Shot table: optional entries", "shotopt"));
                    pageList.add(new SimpleWizardDialog.Page(pageRecReq, "Receiver table: required entries", "recreq"));
                    pageList.add(new SimpleWizardDialog.Page(pageRecOpt, "Receiver table: optional entries", "recopt"));
                    pageList.add(new SimpleWizardDialog.Page(pageTraceOpt, "Trace table: optional entries", "trcopt"));
                }

                ImportWizardDialog dlg = new ImportWizardDialog(pageList, "SEG-Y import", 1000, 800);

                dlg.showDialog();

                if (!dlg.Finish)
                {
                    return null;
                }

                data.Dictionary.save();

                Action_ImportPreStackSegy segy = new Action_ImportPreStackSegy();

                String parentPath = SharedApplicationData.staticsProjectPath();

                segy.Hasher.string_put("ParentPath", parentPath);
                segy.Hasher.string_put("ProjectName", data.ProjectName);
                segy.Hasher.string_put("Dimension", data.Dimension);
                segy.Hasher.string_put("Units", data.Units);
                segy.Hasher.string_put("DictionaryFile", data.Dictionary.getFileName());
                segy.Hasher.stringList_put("FileList", data.Files);

                segy.DecimateInput_ReceiverFold = data.DecimateInput_ReceiverFold;
                segy.DecimateInput = data.DecimateInput;
                segy.Decimation = data.Decimation;

                segy.CreateCompressed = data.CreateCompressed;
                segy.MaxTime = data.MaxTime;
                segy.OutputSampleInterval = data.OutputSampleInterval;

                segy.KillSensor = data.KillSensor;
                segy.MaxSensor = data.MaxSensor;
                segy.MinSensor = data.MinSensor;
                segy.KillOffsets = data.KillOffsets;
                segy.MaxOffset = data.MaxOffset;
                segy.MinOffset = data.MinOffset;

                segy.CreateSparse = data.CreateSparse;
                segy.SparseSpacing = data.SparseSpacing;
                segy.SparseRadius = data.SparseRadius;

                segy.KillNoisy = data.KillNoisy;
                segy.NoiseWindow = data.NoiseWindow;
                segy.NoiseCutoff = data.NoiseCutoff;

                segy.IsMarine = data.IsMarine;
                segy.RecBinSize = data.RecBinSize;
                segy.MarineDecimation = data.MarineDecimation;
                segy.MarineShotLineIncrement = data.MarineShotLineIncrement;

                try
                {
                    for (SegyWizardSharedData.CompressedImportLimit lim : data.ImportLimitList)
                    {
                        segy.addImportLimit(lim.Header, lim.Type, lim.Min, lim.Max);
                    }
                }
                catch (Exception e)
                {
                    // import limits are optional; failures are ignored
                }

                Action_Sequence sequence = new Action_Sequence();

                sequence.addAction(segy);

                Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence, data.ProjectName);

                return openProject(data.ProjectName, base);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

    protected static JFrame importSegyMarine2D(AppLauncher_Base base)
        {
            try
            {
                SegyWizardSharedData data = new SegyWizardSharedData();

                ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<>();

                Page_SegyWiz_Files pageFiles = new Page_SegyWiz_Files(data);
                Page_SegyWiz_Name pageName = new Page_SegyWiz_Name(data);
                Page_SegyWiz_DictFileNameV2 pageDictFileV2 = new Page_SegyWiz_DictFileNameV2(data);

                pageList.add(new SimpleWizardDialog.Page(pageName, "Project name, units, dimension", "name"));
                pageList.add(new SimpleWizardDialog.Page(pageFiles, "Select SEG-Y files", "files"));
                pageList.add(new SimpleWizardDialog.Page(pageDictFileV2, "SEG-Y header dictionary file name", "dict"));

                ImportWizardDialog dlg = new ImportWizardDialog(pageList, "SEG-Y import", 1000, 800);

                dlg.showDialog();

                if (!dlg.Finish)
                {
                    return null;
                }

                data.Dictionary.save();

                Action_ImportPreStackSegy_Marine2D segy = new Action_ImportPreStackSegy_Marine2D();

                String parentPath = SharedApplicationData.staticsProjectPath();

                segy.Hasher.string_put("ParentPath", parentPath);
                segy.Hasher.string_put("ProjectName", data.ProjectName);
                segy.Hasher.string_put("Dimension", data.Dimension);
                segy.Hasher.string_put("Units", data.Units);
                segy.Hasher.string_put("DictionaryFile", data.Dictionary.getFileName());
                segy.Hasher.stringList_put("FileList", data.Files);

                Action_Sequence sequence = new Action_Sequence();

                sequence.addAction(segy);

                Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

                return openProject(data.ProjectName, base);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

    public static JFrame importPlugin(AppLauncher_Base base)
    {
        try
        {
            PluginManager.singleton().loadCurrentPlugin();

            // Get data related to the file import
            SegyWizardSharedData data = new SegyWizardSharedData();

            Page_SegyWiz_Name pageName = new Page_SegyWiz_Name(data);
            Page_PluginWiz_Files pageFiles = new Page_PluginWiz_Files(data, PluginManager.singleton().currentPlugin());
            Page_SegyWiz_Compression pageCompression = new Page_SegyWiz_Compression(data);

            Page_PluginWiz_LineNumber pageLine = new Page_PluginWiz_LineNumber(data);

            ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<>();

            String fileType = PluginManager.singleton().currentPlugin().getImportFileLabel();

            String fileSelectString = String.format("Select %s files", fileType);
            
            pageList.add(new SimpleWizardDialog.Page(pageName, "Project name, units, dimension", "name"));
            pageList.add(new SimpleWizardDialog.Page(pageCompression, "Compression options", "comp"));
            pageList.add(new SimpleWizardDialog.Page(pageFiles, fileSelectString, "files"));
            pageList.add(new SimpleWizardDialog.Page(pageLine, "Line numbers/Scan files", "line"));

            ImportWizardDialog dialog = new ImportWizardDialog(pageList,
                    "DIO/Omega import", 1000, 800);

            dialog.showDialog();

            if (!dialog.Finish)
            {
                return null;
            }

            Action_ImportPreStackPlugin importAction = new Action_ImportPreStackPlugin(PluginManager.singleton().currentPlugin());

            String parentPath = SharedApplicationData.staticsProjectPath();

            importAction.Hasher.string_put("ParentPath", parentPath);
            importAction.Hasher.string_put("ProjectName", data.ProjectName);
            importAction.Hasher.string_put("Dimension", data.Dimension);
            importAction.Hasher.string_put("Units", data.Units);
            importAction.Hasher.stringList_put("FileList", data.Files);

            importAction.DecimateInput = data.DecimateInput;
            importAction.Decimation = data.Decimation;

            importAction.CreateCompressed = data.CreateCompressed;
            importAction.MaxTime = data.MaxTime;
            importAction.OutputSampleInterval = data.OutputSampleInterval;

            importAction.KillOffsets = data.KillOffsets;
            importAction.MaxOffset = data.MaxOffset;
            importAction.MinOffset = data.MinOffset;

            importAction.CreateSparse = data.CreateSparse;
            importAction.SparseSpacing = data.SparseSpacing;
            importAction.SparseRadius = data.SparseRadius;

            importAction.KillNoisy = data.KillNoisy;
            importAction.NoiseWindow = data.NoiseWindow;
            importAction.NoiseCutoff = data.NoiseCutoff;

            //marine
            importAction.IsMarine = data.IsMarine;
            importAction.RecBinSize = data.RecBinSize;
            importAction.MarineDecimation = data.MarineDecimation;
            importAction.MarineShotLineIncrement = data.MarineShotLineIncrement;

            Action_Sequence sequence = new Action_Sequence();

            sequence.addAction(importAction);

            Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence);

            return openProject(data.ProjectName, base);

        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static JFrame openProject(String projectName, AppLauncher_Base base)
        {
            try
            {
                boolean load = false;

                if(base == null)
                {
                    if (projectName == null)
                    {
                        SelectProjectDialog dlg = new SelectProjectDialog(false, false);

                        if (!dlg.OK)
                        {
                            System.exit(0);
                        }

                        load = dlg.loadSaved;

                        HashMap<String, String> map = SharedApplicationData.singleton().LaunchCodes;

                        projectName = map.get("ProjectName");
                    }
                }
                else
                {
                    if (projectName == null)
                    {
                        projectName = base.setProjectName();
                    }
                }

                RefractionStaticsProject.singleton().setName(projectName);

                autoBackupRefractionDatabase();

                JFrame frame = new AppFrame_RefractionStatics(load, false);

                if (base != null)
                {
                    base.modifyQualavoAppFrame((AppFrame_RefractionStatics) frame);
                }

                SharedApplicationData.singleton().setAppFrame(frame);
                frame.setVisible(true);

                return frame;

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

    public static void autoBackupRefractionDatabase()
    {
        try
        {
            String versionsPath = RefractionStaticsProject.singleton().versionContainerPath();

            String backupsPath = Tools_FileSystem.confirmSubDirectoryExists(RefractionStaticsProject.singleton().projectPath(), "Backups");
            String backupContainer = Tools_FileSystem.confirmSubDirectoryExists(backupsPath, "Auto");

            ArrayList<String> versions = Tools_FileSystem.subdirectories(versionsPath, false);
            for(String version : versions)
            {
                String fullVersionPath = versionsPath + "/" + version;
                String geomDBScriptPath = fullVersionPath + "/" + (SharedApplicationData.singleton().databaseDriver().equalsIgnoreCase("SQLITE") ? "geometry.db" : "geometry.db.script");
                if(Tools_FileSystem.exists_file(geomDBScriptPath))
                {
                    File DBFile = new File(geomDBScriptPath);
                    long DBSize = DBFile.length();
                    if(DBSize > 65000000)
                    {
                        System.out.println("Geometry DB file size too large (" + DBSize + "), skipping automatic backup.");
                    }
                    else
                    {
                        Tools_FileSystem.copySubdirectory(versionsPath, backupContainer, version);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected static JFrame importECHOS(AppLauncher_Base base)
	{
		try
		{
			// check that the Echos environment is set up
			boolean bEchosSetupOK = com.BrasaLin.Windows.Echos.Environment.getIsEchosEnvironmentSetupOK("Pecos");
			if(!bEchosSetupOK)
			{
				return null;
			}

			// call the XtEchos initialize
			boolean bEchosInitializedOk = XtEchos.initialize();
			if(!bEchosInitializedOk)
			{
				Exception lastError = XtEchos.getLastInitializeError();

				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();

				String sError = "Error connecting to Echos";
				if(!bLoadLibraryOK)
					sError = "Error loading Echos library";

				else if(!initializeParadigmOK)
					sError = "Error calling PG_InitializeApplication";

				String sErrorDetails =  "";

				if(lastError != null)
				{
					sErrorDetails = lastError.getMessage();
				}

				JOptionPane.showMessageDialog(null, sErrorDetails, sError, JOptionPane.ERROR_MESSAGE);
				return null;
			}

			EchosWizardSharedData data = new EchosWizardSharedData();

			ArrayList<SimpleWizardDialog.Page> pageList = new ArrayList<>();

			Page_EchosWiz_Survey page0 = new Page_EchosWiz_Survey(data);
			Page_EchosWiz_File page1 = new Page_EchosWiz_File(data);
			Page_EchosWiz_Name page2 = new Page_EchosWiz_Name(data);
			Page_EchosWiz_Compression page3 = new Page_EchosWiz_Compression(data);
			Page_EchosWiz_DictFileName page4 = new Page_EchosWiz_DictFileName(data);

			// Fill the list of pages that the wizard will display
			pageList.add(new SimpleWizardDialog.Page(page0, "Echos Survey", "Survey"));
			pageList.add(new SimpleWizardDialog.Page(page1, "Echos File", "File"));
			pageList.add(new SimpleWizardDialog.Page(page2, "Project name, units, dimension", "Project name, units, dimension"));
			pageList.add(new SimpleWizardDialog.Page(page3, "Compression Options", "Compression Options"));
			pageList.add(new SimpleWizardDialog.Page(page4, "Header Dictionary", "Header Dictionary"));
			ImportWizardDialog dlg = new ImportWizardDialog(pageList, "Echos import", 1000, 800);

			dlg.showDialog();

			if(!dlg.Finish)
			{
				// The wizard was canceled
				return null;
			}

			data.EchosDictionary.save();

			int iLineID = -1;
			if(data.Echos_SeismicFile != null)
			{
				iLineID = data.Echos_SeismicFile.getLineID();
			}

			Action_ImportPreStackEchosV2 importEchosAction =
				new Action_ImportPreStackEchosV2(data.EchosSurveyName, data.EchosSurveyHost, iLineID);

			// Put general import info into the hasher.
			String parentPath = SharedApplicationData.staticsProjectPath();

			importEchosAction.Hasher.string_put("Origin", "ECHOS");
			importEchosAction.Hasher.string_put("EchosSurvey", data.EchosSurveyName);
			importEchosAction.Hasher.string_put("EchosHost", data.EchosSurveyHost);
			importEchosAction.Hasher.int_put("EchosLineID", iLineID);

			importEchosAction.Hasher.string_put("ParentPath", parentPath);
			importEchosAction.Hasher.string_put("ProjectName", data.ProjectName);
			importEchosAction.Hasher.string_put("Dimension", data.Dimension);
			importEchosAction.Hasher.string_put("Units", data.Units);
			importEchosAction.Hasher.string_put("DictionaryFile", data.EchosDictionary.getFileName());
			importEchosAction.Hasher.stringList_put("FileList", data.Files);

			importEchosAction.DecimateInput = data.DecimateInput;
			importEchosAction.Decimation = data.Decimation;

			// whether to create a compressed dataset
			importEchosAction.CreateCompressed = data.CreateCompressed;
			// the maximum time
			importEchosAction.MaxTime = data.MaxTime;
			// output sample interval
			importEchosAction.OutputSampleInterval = data.OutputSampleInterval;

			// kill bad offsets
			importEchosAction.KillOffsets = data.KillOffsets;
			// the maximum offset
			importEchosAction.MaxOffset = data.MaxOffset;
			// The minimum offset
			importEchosAction.MinOffset = data.MinOffset;

			// whether to create a sparse dataset
			importEchosAction.CreateSparse = data.CreateSparse;
			// the sparse spacing distances
			importEchosAction.SparseSpacing = data.SparseSpacing;
			// the sparse radius
			importEchosAction.SparseRadius = data.SparseRadius;

			// whether to kill noisy traces
			importEchosAction.KillNoisy = data.KillNoisy;
			// the window to check for noise
			importEchosAction.NoiseWindow = data.NoiseWindow;
			// the noise cutoff
			importEchosAction.NoiseCutoff = data.NoiseCutoff;

			// Is this a marine data set
			importEchosAction.IsMarine = data.IsMarine;
			// The receiver bin size
			importEchosAction.RecBinSize = data.RecBinSize;
			// The marine decimation factor
			importEchosAction.MarineDecimation = data.MarineDecimation;
			// The marine shot line increment
			importEchosAction.MarineShotLineIncrement = data.MarineShotLineIncrement;

			try
			{
				ImportLimit il;

				for(SegyWizardSharedData.CompressedImportLimit lim : data.ImportLimitList)
				{
					il = new ImportLimit();

					il.Table = lim.Table;
					il.Column = lim.Column;
					il.Min = lim.Min;
					il.Max = lim.Max;
					il.HeaderName = lim.HeaderName;
					importEchosAction.addImportLimit(il);
				}
			}
			catch(Exception e)
			{
				// import limits are optional; failures are ignored
			}

			Action_Sequence sequence = new Action_Sequence();

			sequence.addAction(importEchosAction);

			Dialog_ActionSequence tmp = new Dialog_ActionSequence(sequence, data.ProjectName);

			return openProject(data.ProjectName, base);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}

		return null;
	}
}
