/*
 * Starts the seismic application and routes the user into one way of creating or opening a
 * project. launch sets up the environment, license, look and feel, shared data and plugins, then
 * either hands the options to an ApplicationListener or asks a StartupDialog which import or open
 * routine to run. Most import routines collect input through a dialog or wizard, copy it into an
 * import action, run it through an ActionHandler shown in a ProgressDialog, and open a
 * ProjectWindow through showMainWindow. State passes between steps through the
 * SharedApplicationData, RefractionProject and PluginManager singletons. All labels, messages and
 * parameter keys come from the strings table filled by the static initializer.
 */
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
import com.BrasaLin.Action.ActionHandler;
import com.BrasaLin.Action.Import.EchosImportAction;
import com.BrasaLin.Action.Import.PluginImportAction;
import com.BrasaLin.Action.Import.SegyImportAction2;
import com.BrasaLin.Action.Import.SegyImportAction3;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ProgressDialog;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;
import com.BrasaLin.Windows.Refraction.EntryDialog;
import com.BrasaLin.Windows.Refraction.ProjectWindow;
import com.BrasaLin.Windows.Refraction.Import.BinaryPickImportSource;
import com.BrasaLin.Windows.Refraction.Import.FileImportDialog;
import com.BrasaLin.Windows.Refraction.Import.FileImportPage;
import com.BrasaLin.Windows.Refraction.Import.GliImportSource;
import com.BrasaLin.Windows.Refraction.Import.ImportState;
import com.BrasaLin.Windows.Refraction.Import.Marine2DImportSource;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoSurveyNamePage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoSurveyPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosFieldsStep;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosImportState;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosOptionsStep;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchosPathStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFileImportWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFileWizardPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyHeaderStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportOptionsWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyLabelStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyMarkStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyOptionsStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyScanStep;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.WizardSegySettings;
import com.BrasaLin.Windows.Synthetic.MainWindow;
import com.BrasaLin.Windows.Wizard.Wizard;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ProjectLauncher {
	static private final boolean debugMode = false;

	/**
	 * Static, so one value is shared by every caller; it starts empty and only changes through
	 * setProjectName, while the routines below name projects on RefractionProject instead.
	 */
	static String projectName = "";

	static public String getProjectName() {
		return projectName;
	}

	static public void setProjectName(String name) {
		projectName = name;
	}

	/**
	 * Returns the frame opened by the routine the user picked, or null when a listener is given
	 * (it only receives the options), when no option matches, or when any step throws, since the
	 * outer catch prints the error and falls through to the final return.
	 */
	static public JFrame launch(String title, String[] args, ApplicationListener appListener) {
		try {
			Environment.init(args);
			// containsValue tests the parsed argument values, not the keys, so the flag is matched
			// wherever Environment.init placed it as a value.
			if (Environment.argumentMap.containsValue(strings[68]))
				Environment.print();

			if (Environment.argumentMap.containsValue(strings[45]))
				AppFlags.print();

			// Preferences must be loaded before validate, which checks them against the change
			// log; the result is held until after the plugin override notice is printed.
			LicenseManager lm = LicenseManager.getInstance();
			lm.loadPreferences();
			boolean valid = lm.validate(strings[89], ChangeLog_Qualavo.singleton());
			if (PluginManager.singleton().overrideOK())
				System.err.println(strings[78]);

			// Exit status 2 ends the JVM here, so no window or shared data is set up without a
			// valid license.
			if (!valid)
				System.exit(2);

			// Each installed look and feel name is printed, and the first one matching the
			// configured name is applied; any failure is caught so startup continues with the
			// default look and feel.
			try { //look and feel
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					System.out.println(info.getName());
					if (strings[28].equals(info.getName())) {
						UIManager.setLookAndFeel(info.getClassName());
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedApplicationData appData;
			// A listener supplies its own application data built from its override; otherwise the
			// shared singleton is used.
			if (appListener != null)
				appData = appListener.buildAppData(appListener.getAppDataOverride());
			else
				appData = SharedApplicationData.singleton();
			appData.homeDirectory();

			try { //available processors
				// Any failure here is printed and the previous count kept, so the clamp below
				// still runs.
				SharedApplicationData.processorCount = Runtime.getRuntime().availableProcessors();
				System.out.println(strings[19] + SharedApplicationData.processorCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Guarantees at least one processor for later work splitting, e.g. a stored 0 becomes
			// 1.
			SharedApplicationData.processorCount = Math.max(SharedApplicationData.processorCount, 1);

			// A fresh empty map is installed on the singleton even when the listener supplied
			// other app data; showMainWindow later reads the project name from it after
			// EntryDialog, and nothing in this class writes to it.
			HashMap<String, String> m_SegyPreferences = new HashMap();
			SharedApplicationData.singleton().segyPreferences = m_SegyPreferences;

			// The environment version is formatted onto the window title passed to the startup
			// dialog or listener.
			title += String.format(strings[84], Environment.version);

			PluginManager pm = PluginManager.singleton();
			// The plugin list is loaded before dispatch so importPlugin can later load the current
			// plugin from it.
			pm.loadList();

			if (appListener != null) {
				appListener.setOptions(title, args);
			} else {
				// The choice is read as soon as the constructor returns, so the dialog has
				// finished before dispatch; Cancel exits with status 0, and the SEG-Y experimental
				// route always passes true.
				StartupDialog dialog = new StartupDialog(title);
				if (dialog.result == StartupDialog.Option.Cancel)
					System.exit(0);
				else if (dialog.result == StartupDialog.Option.ImportMultiple)
					return ProjectLauncher.importMultiple(appListener);
				else if (dialog.result == StartupDialog.Option.OpenProject)
					return ProjectLauncher.showMainWindow(null, appListener);
				else if (dialog.result == StartupDialog.Option.Synthetic2D)
					return ProjectLauncher.openSynthetic2D();
				else if (dialog.result == StartupDialog.Option.Merge)
					return ProjectLauncher.importSegyDialog(appListener);
				else if (dialog.result == StartupDialog.Option.ImportMarine2D)
					return ProjectLauncher.importMarine2D(appListener);
				else if (dialog.result == StartupDialog.Option.ImportSegyExp)
					return ProjectLauncher.importSegyExp(true, appListener);
				else if (dialog.result == StartupDialog.Option.ImportECHOS)
					return ProjectLauncher.importEchos(appListener);
				else if (dialog.result == StartupDialog.Option.ImportGLI)
					return ProjectLauncher.importGli(appListener);
				else if (dialog.result == StartupDialog.Option.ImportBinaryPickFiles)
					return ProjectLauncher.importBinaryPickFiles(appListener);
				else if (dialog.result == StartupDialog.Option.ImportSei2D)
					return ProjectLauncher.importSei2D(appListener);
				else if (dialog.result == StartupDialog.Option.ImportPlugin)
					return ProjectLauncher.importPlugin(appListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints a fixed trace of bit operations on a local flag word. Traced: 0 |= 1 gives 1; |= 2
	 * gives 3; bit tests print 1 and 2; the first toggle of bit 0 finds it set and clears it,
	 * printing 2 and 0; the second toggle sets it again, printing 3 and 1.
	 */
	static protected void printDiagnostics() {
		try {
			int debug = 0;
			debug |= 1;
			System.err.println(strings[67] + debug);
			debug |= 2;
			System.err.println(strings[49] + debug);
			System.err.println(strings[79] + (debug & 1));
			System.err.println(strings[46] + (debug & 2));
			if ((debug & 1) == 0) {
				debug |= 1;
			} else {
				debug &= ~1;
			}
			System.err.println(strings[17] + debug + " " + (debug & 1));
			if ((debug & 1) == 0) {
				debug |= 1;
			} else {
				debug &= ~1;
			}
			System.err.println(strings[88] + debug + " " + (debug & 1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ImportState gathers the import choices in its constructor and exposes the resulting handler;
	 * a null handler means there is nothing to run, so no window is opened.
	 */
	static protected JFrame importSegyDialog(ApplicationListener appListener) {
		try {
			ImportState state = new ImportState();
			ActionHandler handler = state.getActionHandler();
			if (handler == null)
				return null;

			// The dialog object is never read again; constructing it with the handler is the only
			// step between queuing the work and opening the project.
			ProgressDialog dialog = new ProgressDialog(handler);

			return showMainWindow(state.getProjectPath(), appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Registers the synthetic main window as the application frame; this route skips the project
	 * window and the subdirectory copy that showMainWindow performs.
	 */
	static protected JFrame openSynthetic2D() {
		try {
			JFrame frame = new MainWindow();
			SharedApplicationData.singleton().setAppFrame(frame);
			return frame;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The import source runs its own dialog in the constructor; a null action means no import was
	 * set up.
	 */
	static protected JFrame importBinaryPickFiles(ApplicationListener appListener) {
		try {
			BinaryPickImportSource state = new BinaryPickImportSource();
			if (state.action == null)
				return null;

			ActionHandler handler = new ActionHandler();
			handler.add(state.action);

			ProgressDialog dialog = new ProgressDialog(handler);
			// Dropping the reference from the source after the progress dialog lets the action and
			// its data become unreachable; System.gc only requests a collection before the project
			// window loads.
			state.action = null;
			System.gc();

			return showMainWindow(state.getProjectPath(), appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same sequence as the binary pick route, with the GLI import source supplying the action and
	 * project path.
	 */
	static protected JFrame importGli(ApplicationListener appListener) {
		try {
			GliImportSource state = new GliImportSource();
			if (state.action == null)
				return null;

			ActionHandler handler = new ActionHandler();
			handler.add(state.action);

			ProgressDialog dialog = new ProgressDialog(handler);
			state.action = null;
			System.gc();

			return showMainWindow(state.getProjectPath(), appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Imports one SEI2D file into a new, uniquely named project and builds the project window
	 * directly instead of going through showMainWindow.
	 */
	static protected JFrame importSei2D(ApplicationListener appListener) {
		try {
			JFileChooser chooser = new JFileChooser();
			Tools_Chooser.prepareCurrentPath(chooser);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int result = chooser.showOpenDialog(null);
			if (result != JFileChooser.APPROVE_OPTION)
				return null;
			// The chosen folder is remembered only after the user approves a file.
			Tools_Chooser.saveCurrentPath(chooser);

			String baseName = chooser.getSelectedFile().getName();
			String filePath = chooser.getSelectedFile().getAbsolutePath();

			Segy segy = new Segy();
			segy.setFileName(filePath);
			// The file is checked as SEG-Y before any project directory is named, so a bad file
			// shows an error and returns null with nothing created.
			if (!segy.isFileOK()) {
				JOptionPane.showMessageDialog(null, strings[76], strings[12], JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// The name is built from a fixed prefix plus the cleaned file name, then a numeric
			// suffix; the first candidate uses one separator string and later candidates another.
			baseName = strings[90] + Tools_Strings.removeCrap(baseName);
			int index = 1;
			String name = baseName + strings[22] + Integer.toString(index);
			String directoryPath = SharedApplicationData.staticsProjectPath();
			directoryPath += "" + name;
			// Counts upward until no directory exists under the statics project path; e.g. if
			// candidates 1 and 2 exist the loop stops at index 3. Paths are joined by plain
			// concatenation, so the base path's own ending decides the separator.
			while (Tools_FileSystem.exists_path(directoryPath)) {
				index++;
				name = baseName + strings[10] + Integer.toString(index);
				directoryPath = SharedApplicationData.staticsProjectPath();
				directoryPath += "" + name;
			}

			ArrayList<String> list = new ArrayList();
			list.add(filePath);

			// The action runs with fixed settings for this route: no auto fit, a fixed maximum
			// offset, and the SEI2D default header dictionary.
			SegyImportAction2 action = new SegyImportAction2();
			action.parameters.string_put(strings[64], SharedApplicationData.staticsProjectPath());
			action.parameters.string_put(strings[5], name);
			action.parameters.string_put(strings[0], strings[34]);
			action.parameters.string_put(strings[74], strings[11]);
			action.parameters.stringList_put(strings[9], list);
			action.autoFit = false;
			action.maxOffset = 22222.0F;

			action.segyDictionary = new Segy_Dictionary();
			action.segyDictionary.addDefaultEntries_SEI2D();
			ActionHandler handler = new ActionHandler();
			handler.add(action);
			ProgressDialog dialog = new ProgressDialog(handler);

			// The SEI2D mode flag is set globally before the window is created, and the project
			// name is set on RefractionProject so the window opens that project.
			SharedApplicationData.sei2DMode = true;
			RefractionProject.singleton().setProjectName(name);
			// This frame is registered but not made visible here, and copyProjectSubdirectories is
			// not run on this route.
			JFrame frame = new ProjectWindow(false, false);
			if (appListener != null)
				appListener.attachContext(null);
			SharedApplicationData.singleton().setAppFrame(frame);
			return frame;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns each row of the import table into its own SEG-Y import action, all queued on one
	 * handler so they run under a single progress dialog.
	 */
	static protected JFrame importMultiple(ApplicationListener appListener) {
		try {
			FileImportDialog dialog = new FileImportDialog();
			if (!dialog.accepted)
				return null;
			Table_Abstract table = dialog.getTable();
			// Column indexes are looked up once by header name and reused for every row.
			int firstColumn = table.column_indexOfColumn(strings[51]);
			int secondColumn = table.column_indexOfColumn(strings[33]);
			ActionHandler handler = new ActionHandler();
			for (int row = 0; row < table.row_count(); row++) {
				String name = table.getString(row, firstColumn);
				String path = table.getString(row, secondColumn);
				ArrayList<String> list = new ArrayList();
				list.add(path);
				// Every row shares the dialog's field values, browse path, auto-fit option and
				// maximum offset; only the project name and file path differ per row.
				SegyImportAction2 action = new SegyImportAction2();
				action.parameters.string_put(strings[64], SharedApplicationData.staticsProjectPath());
				action.parameters.string_put(strings[5], name);
				action.parameters.string_put(strings[0], dialog.getFirstField().getValue());
				action.parameters.string_put(strings[74], dialog.getSecondField().getValue());
				action.parameters.string_put(strings[23], dialog.getBrowsePath());
				action.parameters.stringList_put(strings[9], list);
				action.autoFit = dialog.isOptionChecked();
				action.maxOffset = dialog.getValueFromField();
				action.invertPolarity = false;
				// The time, sample interval and tolerance values are fixed constants for this
				// route rather than taken from the dialog.
				action.maxTime = 100.0F;
				action.minTime = 100.0F;
				action.skipHeader = false;
				action.sampleInterval = 1111.0F;
				action.tolerance = 1111.0F;
				handler.add(action);
			}
			// With zero rows the handler is empty, yet the main window is still opened.
			ProgressDialog dialog2 = new ProgressDialog(handler);
			// A null path means that, without a listener, showMainWindow asks the user which
			// project to open.
			return showMainWindow(null, appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a wizard whose pages all share one settings object, so whatever a page writes is what
	 * later pages see and what the action copies. The experimental flag gives four pages;
	 * otherwise ten pages add header, label and mark steps.
	 */
	static protected JFrame importSegyExp(boolean experimental, ApplicationListener appListener) {
		try {
			WizardSegySettings settings = new WizardSegySettings();
			ArrayList<Wizard.WizardPage> pages = new ArrayList();
			if (experimental) {
				SegyFileImportWidget segyFileStep = new SegyFileImportWidget(settings);
				SegyImportOptionsWidget segyImportOptionsStep = new SegyImportOptionsWidget(settings);
				SegyScanStep segyScanStep = new SegyScanStep(settings);
				SegyOptionsStep segyOptionsStep = new SegyOptionsStep(settings);
				pages.add(new Wizard.WizardPage(segyImportOptionsStep, strings[80], strings[54]));
				pages.add(new Wizard.WizardPage(segyOptionsStep, strings[62], strings[87]));
				pages.add(new Wizard.WizardPage(segyFileStep, strings[59], strings[20]));
				pages.add(new Wizard.WizardPage(segyScanStep, strings[60], strings[26]));
			} else {
				SegyFileImportWidget segyFileStep = new SegyFileImportWidget(settings);
				SegyImportOptionsWidget segyImportOptionsStep = new SegyImportOptionsWidget(settings);
				SegyFileWizardPage segyFileStepScanner = new SegyFileWizardPage(settings);
				SegyOptionsStep segyOptionsStep = new SegyOptionsStep(settings);
				SegyHeaderStep segyHeaderStep1 = new SegyHeaderStep(strings[47], settings);
				SegyLabelStep segyLabelStep1 = new SegyLabelStep(strings[70], settings);
				SegyHeaderStep segyHeaderStep3 = new SegyHeaderStep(strings[8], settings);
				SegyLabelStep segyLabelStep2 = new SegyLabelStep(strings[93], settings);
				SegyLabelStep segyLabelStep3 = new SegyLabelStep(strings[38], settings);
				SegyMarkStep segyMarkStep = new SegyMarkStep(settings);
				pages.add(new Wizard.WizardPage(segyImportOptionsStep, strings[80], strings[54]));
				pages.add(new Wizard.WizardPage(segyOptionsStep, strings[62], strings[87]));
				pages.add(new Wizard.WizardPage(segyFileStep, strings[59], strings[20]));
				pages.add(new Wizard.WizardPage(segyFileStepScanner, strings[60], strings[26]));
				pages.add(new Wizard.WizardPage(segyMarkStep, strings[94], strings[77]));
				pages.add(new Wizard.WizardPage(segyHeaderStep1, strings[75], strings[6]));
				pages.add(new Wizard.WizardPage(segyLabelStep1, strings[71], strings[63]));
				pages.add(new Wizard.WizardPage(segyHeaderStep3, strings[3], strings[81]));
				pages.add(new Wizard.WizardPage(segyLabelStep2, strings[56], strings[39]));
				pages.add(new Wizard.WizardPage(segyLabelStep3, strings[36], strings[40]));
			}
			// The dialog is 1000 by 800 pixels; pages are added to the list in the order shown.
			WizardDialog wizard = new WizardDialog(pages, strings[95], 1000, 800);
			wizard.show();
			if (!wizard.accepted)
				return null;
			// The dictionary is saved before the action is built so the file name passed to the
			// action refers to the saved file.
			settings.dictionary.save();

			// Every wizard setting is copied field by field onto the action, so a new setting must
			// be copied here too or the import will not see it.
			SegyImportAction2 action = new SegyImportAction2();
			action.parameters.string_put(strings[64], SharedApplicationData.staticsProjectPath());
			action.parameters.string_put(strings[5], settings.traceHeaderName);
			action.parameters.string_put(strings[0], settings.velocityName);
			action.parameters.string_put(strings[74], settings.geometryName);
			action.parameters.string_put(strings[57], settings.dictionary.getFileName());
			action.parameters.stringList_put(strings[9], settings.extraNames);
			action.useDefaults = settings.useDefaults;
			action.gapCount = settings.gapCount;
			action.autoFit = settings.autoFit;
			action.maxOffset = settings.maxOffset;
			action.stepSize = settings.stepSize;
			action.verbose = settings.verbose;
			action.maxDistance = settings.maxDistance;
			action.startTime = settings.startTime;
			action.invertPolarity = settings.invertPolarity;
			action.maxTime = settings.maxTime;
			action.minTime = settings.minTime;
			action.skipHeader = settings.skipHeader;
			action.sampleInterval = settings.sampleInterval;
			action.tolerance = settings.tolerance;
			action.stackFirst = settings.stackFirst;
			action.scale = settings.scale;
			action.index = settings.index;
			action.count = settings.count;
			// The empty catch means a failure on one column stops adding the remaining ranges, but
			// the import still runs with those already added.
			try {
				for (WizardSegySettings.ColumnSpec column : settings.entries)
					action.addRange(column.firstIndex, column.repeatCount, column.lastIndex, column.stepIndex);
			} catch (Exception e) {}

			ActionHandler handler = new ActionHandler();
			handler.add(action);
			// The trace header name doubles as the project name, passed both to the progress
			// dialog and to showMainWindow, which therefore skips the entry dialog.
			ProgressDialog dialog = new ProgressDialog(handler, settings.traceHeaderName);

			return showMainWindow(settings.traceHeaderName, appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A three-page wizard feeds a SegyImportAction3; only the parameter map is filled, and none of
	 * the numeric options or column ranges are copied onto this action.
	 */
	static protected JFrame importMarine2D(ApplicationListener appListener) {
		try {
			WizardSegySettings settings = new WizardSegySettings();
			ArrayList<Wizard.WizardPage> pages = new ArrayList();

			SegyFileImportWidget segyFileStep = new SegyFileImportWidget(settings);
			SegyImportOptionsWidget segyImportOptionsStep = new SegyImportOptionsWidget(settings);
			SegyScanStep segyScanStep = new SegyScanStep(settings);
			pages.add(new Wizard.WizardPage(segyImportOptionsStep, strings[80], strings[54]));
			pages.add(new Wizard.WizardPage(segyFileStep, strings[58], strings[20]));
			pages.add(new Wizard.WizardPage(segyScanStep, strings[24], strings[52]));

			WizardDialog wizard = new WizardDialog(pages, strings[65], 1000, 800);
			wizard.show();
			if (!wizard.accepted)
				return null;
			settings.dictionary.save();

			SegyImportAction3 action = new SegyImportAction3();
			action.parameters.string_put(strings[64], SharedApplicationData.staticsProjectPath());
			action.parameters.string_put(strings[5], settings.traceHeaderName);
			action.parameters.string_put(strings[0], settings.velocityName);
			action.parameters.string_put(strings[74], settings.geometryName);
			action.parameters.string_put(strings[57], settings.dictionary.getFileName());
			action.parameters.stringList_put(strings[9], settings.extraNames);
			ActionHandler handler = new ActionHandler();
			handler.add(action);
			ProgressDialog dialog = new ProgressDialog(handler);

			return showMainWindow(settings.traceHeaderName, appListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static public JFrame importPlugin(ApplicationListener appListener) {
		try {
			// The current plugin must be loaded first, because the file page and its title are
			// built from it.
			PluginManager.singleton().loadCurrentPlugin();
			WizardSegySettings settings = new WizardSegySettings();
			SegyImportOptionsWidget segyImportOptionsStep = new SegyImportOptionsWidget(settings);
			FileImportPage fileImportStep = new FileImportPage(settings, PluginManager.singleton().currentPlugin());
			SegyOptionsStep optionsStep = new SegyOptionsStep(settings);
			Marine2DImportSource marine2dStep = new Marine2DImportSource(settings);

			ArrayList<Wizard.WizardPage> pages = new ArrayList();
			String importFilePageLabel = PluginManager.singleton().currentPlugin().getImportFileLabel();
			// The file page title is formatted with the plugin's own import label.
			String fileStepTitle = String.format(strings[21], importFilePageLabel);
			pages.add(new Wizard.WizardPage(segyImportOptionsStep, strings[66], strings[32]));
			pages.add(new Wizard.WizardPage(optionsStep, strings[42], strings[44]));
			pages.add(new Wizard.WizardPage(fileImportStep, fileStepTitle, strings[69]));
			pages.add(new Wizard.WizardPage(marine2dStep, strings[29], strings[15]));
			WizardDialog wizard = new WizardDialog(pages, strings[2], 1000, 800);
			wizard.show();
			if (!wizard.accepted)
				return null;

			// This action uses its own parameter keys, different from the SEG-Y routes, and no
			// dictionary is saved or column ranges added.
			PluginImportAction action = new PluginImportAction(PluginManager.singleton().currentPlugin());
			action.parameters.string_put(strings[7], SharedApplicationData.staticsProjectPath());
			action.parameters.string_put(strings[73], settings.traceHeaderName);
			action.parameters.string_put(strings[72], settings.velocityName);
			action.parameters.string_put(strings[55], settings.geometryName);
			action.parameters.stringList_put(strings[31], settings.extraNames);
			action.useDefaults = settings.useDefaults;
			action.gapCount = settings.gapCount;
			action.autoFit = settings.autoFit;
			action.maxOffset = settings.maxOffset;
			action.stepSize = settings.stepSize;
			action.verbose = settings.verbose;
			action.maxDistance = settings.maxDistance;
			action.startTime = settings.startTime;
			action.invertPolarity = settings.invertPolarity;
			action.maxTime = settings.maxTime;
			action.minTime = settings.minTime;
			action.skipHeader = settings.skipHeader;
			action.sampleInterval = settings.sampleInterval;
			action.tolerance = settings.tolerance;
			action.stackFirst = settings.stackFirst;
			action.scale = settings.scale;
			action.index = settings.index;
			action.count = settings.count;

			ActionHandler handler = new ActionHandler();
			handler.add(action);
			ProgressDialog dialog = new ProgressDialog(handler);

			return showMainWindow(settings.traceHeaderName, appListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Imports an ECHOS survey; it needs the environment variable check and the native library to
	 * succeed before any wizard is shown.
	 */
	static protected JFrame importEchos(ApplicationListener appListener) {
		try {
			if (!EnvironmentChecker.checkEnvironmentVariable(strings[48]))
				return null;

			if (!EchosLibrary.loadNativeLibrary()) {
				Exception exception = EchosLibrary.getLoadException();

				boolean openedConnection = EchosLibrary.isLoaded();
				boolean cancelled = EchosLibrary.isDisabled();
				// The title checks run in order and the later one wins: when the library is
				// neither loaded nor disabled the not-disabled title is shown. The message is the
				// load exception's text, or empty when there is none.
				String title = strings[37];
				if (!openedConnection)
					title = strings[92];
				if (!cancelled)
					title = strings[82];

				String message = "";
				if (exception != null)
					message = exception.getMessage();

				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// One import state is shared by all five wizard pages and then read to fill the
			// action.
			EchosImportState state = new EchosImportState();

			ArrayList<Wizard.WizardPage> pages = new ArrayList();
			EchoSurveyNamePage surveyNamePage = new EchoSurveyNamePage(state);
			EchoSurveyPage surveyPage = new EchoSurveyPage(state);
			EchosPathStep pathPage = new EchosPathStep(state);
			EchosOptionsStep optionsPage = new EchosOptionsStep(state);
			EchosFieldsStep fieldsPage = new EchosFieldsStep(state);

			pages.add(new Wizard.WizardPage(surveyNamePage, strings[85], strings[13]));
			pages.add(new Wizard.WizardPage(surveyPage, strings[61], strings[30]));
			pages.add(new Wizard.WizardPage(pathPage, strings[80], strings[80]));
			pages.add(new Wizard.WizardPage(optionsPage, strings[50], strings[83]));
			pages.add(new Wizard.WizardPage(fieldsPage, strings[35], strings[27]));

			WizardDialog wizard = new WizardDialog(pages, strings[14], 1000, 800);
			wizard.show();
			if (!wizard.accepted)
				return null;
			// The echo file is loaded after the wizard closes so its file name below is available
			// for the action.
			state.echoFile.load();

			// Without an active survey the index stays -1, and that value goes both to the
			// constructor and to the parameter map.
			int surveyIndex = -1;
			if (state.activeSurvey != null)
				surveyIndex = state.activeSurvey.getIndex();
			EchosImportAction action = new EchosImportAction(state.surveyName, state.surveyDirectory, surveyIndex);

			action.parameters.string_put(strings[43], strings[16]);
			action.parameters.string_put(strings[18], state.surveyName);
			action.parameters.string_put(strings[53], state.surveyDirectory);
			action.parameters.int_put(strings[86], surveyIndex);
			action.parameters.string_put(strings[64], SharedApplicationData.staticsProjectPath());
			action.parameters.string_put(strings[5], state.traceHeaderName);
			action.parameters.string_put(strings[0], state.velocityName);
			action.parameters.string_put(strings[74], state.geometryName);
			action.parameters.string_put(strings[57], state.echoFile.getFileName());
			action.parameters.stringList_put(strings[9], state.extraNames);
			action.useDefaults = state.useDefaults;
			action.gapCount = state.gapCount;
			action.autoFit = state.autoFit;
			action.maxOffset = state.maxOffset;
			action.stepSize = state.stepSize;
			action.verbose = state.verbose;
			action.maxDistance = state.maxDistance;
			action.startTime = state.startTime;
			action.invertPolarity = state.invertPolarity;
			action.maxTime = state.maxTime;
			action.minTime = state.minTime;
			action.skipHeader = state.skipHeader;
			action.sampleInterval = state.sampleInterval;
			action.tolerance = state.tolerance;
			action.stackFirst = state.stackFirst;
			action.scale = state.scale;
			action.index = state.index;
			action.count = state.count;
			// Each column becomes an import limit; as in the SEG-Y wizard, an exception stops
			// adding further limits but not the import.
			try {
				for (WizardSegySettings.ColumnSpec column : state.entries) {
					ImportLimit limit = new ImportLimit();
					limit.lowerLimit = column.lowerLimit;
					limit.upperLimit = column.upperLimit;
					limit.lastIndex = column.lastIndex;
					limit.stepIndex = column.stepIndex;
					limit.limitMode = column.limitMode;
					action.addLimit(limit);
				}
			} catch (Exception e) {}
			ActionHandler handler = new ActionHandler();
			handler.add(action);
			ProgressDialog dialog = new ProgressDialog(handler, state.traceHeaderName);

			return showMainWindow(state.traceHeaderName, appListener);
		} catch (Exception e) {
			// Unlike the other routines, errors here are sent to the exception monitor instead of
			// printed.
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * Chooses the project name in three cases: no listener and no path shows EntryDialog,
	 * rejection exits with status 0, and the name is read from the SEG-Y preferences; a listener
	 * without a path uses its app name; otherwise the given path is used.
	 */
	static public JFrame showMainWindow(String projectPath2, ApplicationListener appListener) {
		try {
			boolean remember = false;
			if ((appListener == null) && (projectPath2 == null)) {
				EntryDialog dialog = new EntryDialog(false);
				if (!dialog.accepted)
					System.exit(0);
				remember = dialog.remember;

				HashMap<String, String> segyPreferences = SharedApplicationData.singleton().segyPreferences;
				projectPath2 = segyPreferences.get(strings[5]);
			} else if (projectPath2 == null) {
				projectPath2 = appListener.getAppName();
			}
			// The name must be set before copying, since copyProjectSubdirectories reads
			// RefractionProject's data directory and project path.
			RefractionProject.singleton().setProjectName(projectPath2);
			copyProjectSubdirectories();
			JFrame frame = new ProjectWindow(remember, false);
			// The cast holds because frame was just built as a ProjectWindow.
			if (appListener != null)
				appListener.attachContext((ProjectWindow)frame);

			SharedApplicationData.singleton().setAppFrame(frame);
			frame.setVisible(true);
			return frame;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies each data subdirectory holding a marker file into a nested folder under the project
	 * path, creating both folder levels as needed.
	 */
	public static void copyProjectSubdirectories() {
		try {
			String sourceDirectoryName = RefractionProject.singleton().getDataDirectory();
			String projectPath = RefractionProject.singleton().projectPath();

			String path = Tools_FileSystem.confirmSubDirectoryExists(projectPath, strings[91]);
			String destinationDirectoryName = Tools_FileSystem.confirmSubDirectoryExists(path, strings[1]);

			// Subdirectory names are appended to the source path by plain concatenation, so the
			// source path's ending decides the separator.
			ArrayList<String> subDirectories = Tools_FileSystem.subdirectories(sourceDirectoryName, false);
			for (String subDirectory : subDirectories) {
				String testPath = sourceDirectoryName + "" + subDirectory;
				testPath = testPath + "" + strings[41];
				// Subdirectories without the marker file are skipped silently.
				if (Tools_FileSystem.exists_file(testPath)) {
					File file = new File(testPath);
					long length = file.length();
					// Marker files over 65,000,000 bytes are logged and skipped; e.g. 70,000,000
					// bytes is skipped, while exactly 65,000,000 is copied.
					if (length > 65000000L) {
						System.out.println(strings[4] + length + strings[25]);
						continue;
					}
					Tools_FileSystem.copySubdirectory(sourceDirectoryName, destinationDirectoryName,
							subDirectory);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the labels, messages and parameter keys used by index throughout the class; the
	 * indexes must stay aligned with the order in which segments are decoded.
	 */
	private static final String[] strings;

	// Decodes the packed string table: two blocks, each split into length-prefixed segments
	// and XORed with a block salt and a position-dependent key.
	static {
		// Segments from both blocks go into one array in order, so the second block's entries
		// follow the first's.
		String[] decoded = new String[96];
		int current = 0;
		String decodingString = "";
		int decodingLength = decodingString.length();
		int segmentLength = 9;
		// Starting at -1 lets the increment at the loop top place the first segment at offset 0.
		int position = -1;
		int cycleNumber = 32;
		boolean secondBlock = false;
		while (true) {
			position++;
			// After a segment, position is advanced past it and the character there gives the next
			// length; the next increment skips that length character. E.g. with length 9, the
			// segment spans 0 to 8, the length sits at 9, and the next segment starts at 10.
			char[] chars = decodingString.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// The seven keys cycle by index inside each segment, so the cycle restarts at
				// every segment.
				switch (i % 7) {
					case 0:
						key = 119;
						break;
					case 1:
						key = 63;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 108;
						break;
					case 4:
						key = 15;
						break;
					case 5:
						key = 4;
						break;
					default:
						key = 93;
						break;
				}
				// XOR with the combined salt and key is its own inverse, so the same step restores
				// each character.
				chars[i] = (char) (chars[i] ^ (cycleNumber ^ key));
			}
			// Interning makes equal decoded strings share one instance.
			decoded[current++] = new String(chars).intern();
			position += segmentLength;
			if (position < decodingLength) {
				segmentLength = decodingString.charAt(position);
				continue;
			}
			// The second block ends the loop; after the first block the state is reset with the
			// second block's initial length and salt.
			if (secondBlock)
				break;
			decodingString = "";
			decodingLength = decodingString.length();
			segmentLength = 25;
			position = -1;
			cycleNumber = 93;
			secondBlock = true;
		}
		strings = decoded;
	}
}
