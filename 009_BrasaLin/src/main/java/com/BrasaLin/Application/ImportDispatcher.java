/*
 * Starts the desktop application and sends the user to one of several import routes, each of which
 * ends by opening a refraction project window. launch prepares the environment first: diagnostics,
 * the license check, look and feel, shared application data, the processor count, a fresh session
 * map and the plugin list. It then either hands control to a custom Launcher or shows a startup
 * dialog whose choice selects one import routine. Each import routine gathers settings from a
 * checker, dialog or wizard and builds an importer action. It puts that action on an ActionQueue,
 * hands the queue to an ActionRunner, and then calls openProject. openProject resolves the project
 * name, copies data subdirectories into the project and registers the new RefractionFrame as the
 * application frame.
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
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.EchoImporter;
import com.BrasaLin.Action.Import.PluginImporter;
import com.BrasaLin.Action.Import.SegyImporter;
import com.BrasaLin.Action.Import.SegyImporter2;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Action.ActionRunner;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;
import com.BrasaLin.Windows.Refraction.ProjectDialog;
import com.BrasaLin.Windows.Refraction.RefractionFrame;
import com.BrasaLin.Windows.Refraction.Import.BinaryPickChecker;
import com.BrasaLin.Windows.Refraction.Import.GliChecker;
import com.BrasaLin.Windows.Refraction.Import.ImportChecker;
import com.BrasaLin.Windows.Refraction.Import.ImportFilesPage;
import com.BrasaLin.Windows.Refraction.Import.ImportSummaryPage;
import com.BrasaLin.Windows.Refraction.Import.RefractionImportDialog;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoDataPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoFilesPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoOffsetPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoOutputPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoSettingsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardEchos.EchoWizardState;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.ImportOptionsPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFileSelectPanel;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyFilesPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyGeometryPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyHeaderPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportPanel;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyInfoPage;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyLayoutPage;
import com.BrasaLin.Windows.Synthetic.SyntheticMainFrame;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;
import com.BrasaLin.Windows.Wizard.WizardFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Holds only static members and is never instantiated in the code shown; all routines share the
 * string table S and the singletons they reach.
 */
public class ImportDispatcher
{
	static String startPath = "";

	private static final boolean debugEnabled = false;

	/**
	 * Fixed table of 96 strings built once at class load. Indices act as option values, parameter
	 * keys, page titles and messages, so a given index such as S[29] or S[74] means the same key
	 * in every importer.
	 */
	private static final String[] S;

	static
	{
		// Two packed sources fill one table; the second call starts at the slot count returned by
		// the first, so its entries follow on without overwriting.
		final String[] table = new String[96];
		final int count = decodeStrings(table, 0, "", 5, 16);
		decodeStrings(table, count, "", ' ', 92);
		S = table;
		// Sets startPath again after its field initializer, to the same value.
		startPath = "";
	}

	// each packed string holds length-prefixed entries; the length of the first entry is passed in
	private static int decodeStrings(String[] table, int count, String packed, int firstLength, int key)
	{
		// The caller supplies only the first entry's length; every later entry is preceded by a
		// single char that holds its length.
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			// Each char of an entry is XORed with key ^ mask, where the mask cycles through seven
			// fixed values by position mod 7. The position restarts at 0 for every entry, so
			// entries decode independently.
			final char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; ++j)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 46;
						break;
					case 1:
						mask = 76;
						break;
					case 2:
						mask = 101;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 123;
						break;
					default:
						mask = 97;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			// Interned so that equal strings share one instance; count moves to the next free slot
			// and is returned as the total filled so far.
			table[count++] = new String(chars).intern();

			pos += length;
			if (pos >= packed.length())
				return count;
			// The length is read as a raw char value, so one entry can be up to 65535 chars long.
			length = packed.charAt(pos);
			++pos;
		}
	}

	public static String getStartPath()
	{
		return startPath;
	}

	public static void setStartPath(String p)
	{
		startPath = p;
	}

	/**
	 * Returns the window opened by the chosen route, or null for a custom launcher, an unmatched
	 * choice, a cancelled route or any exception. Cancel and a failed license end the process
	 * instead of returning.
	 */
	public static JFrame launch(String productName, String[] args, Launcher customLauncher)
	{
		// When the returned array is non-null, several loops in this class stop after their first
		// pass; launch uses it only in the look-and-feel loop.
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		try
		{
			boolean allowOverrides = false;
			try
			{
				// Environment.init must run before Environment.options is read. A matching option
				// value prints the environment; rethrown exceptions reach the outer catch, which
				// prints them and returns null.
				Environment.init(args);
				if (Environment.options.containsValue(S[47]))
					Environment.print();

			}
			catch (final Exception ex)
			{
				throw ex;
			}
			try
			{
				if (Environment.options.containsValue(S[41]))
					AppFlags.print();

			}
			catch (final Exception ex)
			{
				throw ex;
			}

			final LicenseManager lm = LicenseManager.getInstance();
			boolean licensed = false;
			// Settings are loaded before the check. A failed check exits with status 2, but only
			// after any plugin override notice has been printed.
			lm.loadSettings();
			licensed = lm.checkLicense(S[75], ChangeLog_Qualavo.singleton());

			if (PluginManager.singleton().overrideOK())
				System.err.println(S[36]);

			if (licensed == false)
				System.exit(2);

			final ChangeLog_Qualavo s = ChangeLog_Qualavo.singleton();
			// The version read here is formatted into productFullName below.
			Environment.version = s.currentVersion();

			// allowOverrides is never set to true in this method, so the look-and-feel block
			// always runs.
			if (allowOverrides == false)
			{
				try
				{
					// Every installed look name is printed until the loop stops. It stops at the
					// first name when dialogArgs is non-null; otherwise it switches to the look
					// named S[25]. Any failure is only printed, and the current look stays.
					final UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
					for (final UIManager.LookAndFeelInfo element : looks)
					{
						System.out.println(element.getName());
						if (dialogArgs != null)
							break;
						if (S[25].equals(element.getName()))
						{
							UIManager.setLookAndFeel(element.getClassName());
							break;
						}
					}
				}
				catch (final Exception ex)
				{
					ex.printStackTrace();
				}
			}

			SharedApplicationData sd;
			// A custom launcher supplies its own shared data under its application key. Later
			// lines still use SharedApplicationData.singleton() for processorCount and
			// sessionValues.
			if (customLauncher == null)
				sd = SharedApplicationData.singleton();
			else
				sd = customLauncher.createSharedData(customLauncher.getApplicationKey());

			sd.homeDirectory();

			try
			{
				SharedApplicationData.processorCount = Runtime.getRuntime().availableProcessors();
				System.out.println(S[89] + SharedApplicationData.processorCount);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}

			// Keeps processorCount at 1 or more whatever the query above did, including when it
			// threw.
			SharedApplicationData.processorCount = Math.max(SharedApplicationData.processorCount, 1);

			final HashMap<String, String> w = new HashMap<String, String>();
			// A new, empty session map for this run. openProject reads the chosen project name
			// from it under key S[29] after the project dialog closes.
			SharedApplicationData.singleton().sessionValues = w;

			// The product name gets the version appended through the format string S[3]; the
			// result is the title for the startup dialog or the custom launcher.
			final String productFullName = productName + String.format(S[3], Environment.version);

			final PluginManager pm = PluginManager.singleton();
			// The plugin list is loaded before any route runs, so the plugin import can find the
			// current plugin.
			pm.loadList();

			if (customLauncher == null)
			{
				// The choice is read as soon as the constructor returns. Cancel exits with status
				// 0, and each other value maps to exactly one routine. customLauncher is null in
				// this branch, so every routine receives null.
				final StartupDialog dialog = new StartupDialog(productFullName);
				if (dialog.choice == StartupDialog.Choice.Cancel)
					System.exit(0);

				if (dialog.choice == StartupDialog.Choice.ImportMultiple)
					return importMultiple(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.OpenProject)
					return openProject(null, customLauncher);
				else if (dialog.choice == StartupDialog.Choice.Synthetic2D)
					return openSynthetic2D();
				else if (dialog.choice == StartupDialog.Choice.Merge)
					return openRefractionImport(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.ImportMarine2D)
					return importMarine2D(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.ImportSegyExp)
					return importSegy(true, customLauncher); // use segy files
				else if (dialog.choice == StartupDialog.Choice.ImportECHOS)
					return importEchos(customLauncher); // use echos libraries
				else if (dialog.choice == StartupDialog.Choice.ImportGLI)
					return importGli(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.ImportBinaryPickFiles)
					return importBinaryPickFiles(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.ImportSei2D)
					return importSei2D(customLauncher);
				else if (dialog.choice == StartupDialog.Choice.ImportPlugin)
					return importPlugin(customLauncher);
			}
			else
			{
				// The custom launcher takes over startup completely, and launch returns no frame.
				customLauncher.run(productFullName, args);
				return null;
			}

			// Reached only when the dialog choice matches none of the values tested above.
			return null;
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	protected static void reportFlags()
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		try
		{
			int flags = 0;
			// The test is always true, so flags becomes 1 before the first print.
			if ((1 & 1) != 0)
				flags |= 1;
			System.err.println(S[81] + flags);
			// Trace: flags goes from 1 to 3, and the next two prints show bit values 1 and 2.
			flags |= 2;
			System.err.println(S[53] + flags);
			System.err.println(S[2] + (flags & 1));
			System.err.println(S[34] + (flags & 2));
			// Toggles bit 1, which is set only when it was clear and dialogArgs is null. With
			// flags = 3 this clears it to 2, printing "2 0". The second toggle below then gives 3
			// ("3 1"), or 2 if dialogArgs is non-null.
			if ((flags & 1) == 0)
			{
				flags |= 1;
				if (dialogArgs != null)
					flags &= ~1;
			}
			else
				flags &= ~1;
			System.err.println(S[22] + flags + " " + (flags & 1));
			if ((flags & 1) == 0)
			{
				flags |= 1;
				if (dialogArgs != null)
					flags &= ~1;
			}
			else
				flags &= ~1;
			System.err.println(S[12] + flags + " " + (flags & 1));
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// Import Dialog Options
	// ///////////////////////////////////////////////////////////////////////////////////
	protected static JFrame openRefractionImport(Launcher customLauncher)
	{
		// Stays null, and is returned, when the checker yields no queue or an exception is
		// printed.
		JFrame mainForm = null;

		try
		{
			final ImportChecker checker = new ImportChecker();
			final ActionQueue queue = checker.getQueue();
			// A null queue from the checker means nothing was chosen, so no project is opened.
			if (queue == null)
				return null;

			// The runner is built before the project opens, and the checker's output path becomes
			// the project name.
			final ActionRunner r = new ActionRunner(queue);
			String projectPath = checker.getOutputPath();
			mainForm = openProject(projectPath, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	protected static JFrame openSynthetic2D()
	{
		JFrame mainForm = null;

		try
		{
			// The synthetic frame is only registered as the application frame; unlike openProject,
			// no project is named, nothing is copied and setVisible is not called.
			mainForm = new SyntheticMainFrame();
			SharedApplicationData.singleton().setAppFrame(mainForm);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return mainForm;
	}

	protected static JFrame importBinaryPickFiles(Launcher customLauncher)
	{
		JFrame mainForm = null;

		try
		{
			final BinaryPickChecker checker = new BinaryPickChecker();
			// A null pending action means the checker produced nothing to run.
			if (checker.pendingAction == null)
				return null;

			final ActionQueue queue = new ActionQueue();
			queue.add(checker.pendingAction);

			final ActionRunner r = new ActionRunner(queue);
			// The checker's reference is dropped once the runner holds the queue, and a collection
			// is requested before the project window opens. importGli follows the same order.
			checker.pendingAction = null;
			System.gc();

			String projectPath = checker.getProjectPath();
			mainForm = openProject(projectPath, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	protected static JFrame importGli(Launcher customLauncher)
	{
		JFrame mainForm = null;

		try
		{
			final GliChecker checker = new GliChecker();
			// Same flow as importBinaryPickFiles, with the GLI checker supplying the action and
			// the project path.
			if (checker.pendingAction == null)
				return null;

			final ActionQueue queue = new ActionQueue();
			queue.add(checker.pendingAction);

			final ActionRunner r = new ActionRunner(queue);
			checker.pendingAction = null;
			System.gc();

			String projectPath = checker.getProjectPath();
			mainForm = openProject(projectPath, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	protected static JFrame importSei2D(Launcher customLauncher)
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		JFrame mainForm = null;

		try
		{
			JFileChooser chooser = new JFileChooser();
			Tools_Chooser.prepareCurrentPath(chooser);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			// Returns null if the chooser is not approved; the folder is saved only after
			// approval, so a cancelled chooser leaves the remembered path unchanged.
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return null;

			Tools_Chooser.saveCurrentPath(chooser);

			String name = chooser.getSelectedFile().getName();
			String path = chooser.getSelectedFile().getAbsolutePath();

			Segy segy = new Segy();
			segy.setFileName(path);
			// The selected file must pass the Segy check before any project name is built;
			// otherwise an error dialog is shown and null is returned.
			if (segy.isFileOK() == false)
			{
				JOptionPane.showMessageDialog(null, S[59], S[86], JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// The project name is the S[0] prefix followed by the cleaned file name.
			name = S[0] + Tools_Strings.removeCrap(name);
			String title = name;

			// Searches for an unused project folder. The first try uses separator S[67] with index
			// 1; each later try uses S[72] with index 2, 3 and so on. For example, if the index 1
			// and 2 paths exist, the loop stops at index 3. The title is appended directly to the
			// statics project path with nothing in between.
			int index = 1;
			title = name + S[67] + Integer.toString(index);
			String projectPath = SharedApplicationData.staticsProjectPath() + "" + title;
			while (Tools_FileSystem.exists_path(projectPath))
			{
				++index;
				title = name + S[72] + Integer.toString(index);
				projectPath = SharedApplicationData.staticsProjectPath() + "" + title;

				// With dialogArgs non-null the search stops after one increment, even if that path
				// exists.
				if (dialogArgs != null)
					break;
			}

			// prepare the raw file list
			ArrayList<String> fileList = new ArrayList<String>();
			fileList.add(path);

			SegyImporter importer = new SegyImporter();
			// SEI2D uses fixed units (S[51] and S[20]), no autoscale, a maxOffset of 22222 and the
			// default SEI2D header dictionary instead of user settings.
			importer.parameters.string_put(S[74], SharedApplicationData.staticsProjectPath());
			importer.parameters.string_put(S[29], title);
			importer.parameters.string_put(S[39], S[51]);
			importer.parameters.string_put(S[46], S[20]);
			importer.parameters.stringList_put(S[49], fileList);

			importer.autoScale = false;
			importer.maxOffset = 22222;
			importer.dictionary = new Segy_Dictionary();
			importer.dictionary.addDefaultEntries_SEI2D();

			ActionQueue queue = new ActionQueue();
			queue.add(importer);

			final ActionRunner r = new ActionRunner(queue);
			// The mode flag is set before the frame is built. This path skips openProject, so no
			// subdirectories are copied, frameCreated receives null and the frame is not made
			// visible here.
			SharedApplicationData.sei2DMode = true;

			RefractionProject.getInstance().setProjectName(title);
			mainForm = new RefractionFrame(false, false);
			if (customLauncher != null)
				customLauncher.frameCreated(null);
			SharedApplicationData.singleton().setAppFrame(mainForm);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return mainForm;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// Segy Import
	// ///////////////////////////////////////////////////////////////////////////////////
	protected static JFrame importMultiple(Launcher customLauncher)
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		JFrame mainForm = null;

		try
		{
			// Each table row describes one project: its name and one SEG-Y file. Columns are found
			// by header name. Units, dictionary text, autoscale and sample limit come once from
			// the dialog and apply to every row.
			final RefractionImportDialog rid = new RefractionImportDialog();
			if (rid.accepted == false)
				return null;

			final Table_Abstract t = rid.getTable();
			final int index_projectName = t.column_indexOfColumn(S[21]);
			final int index_fileName = t.column_indexOfColumn(S[63]);

			ActionQueue queue = new ActionQueue();
			// Every row gets its own SegyImporter, and all of them share one queue. When
			// dialogArgs is non-null only the first row is queued.
			for (int row = 0; row < t.row_count(); ++row)
			{
				final String projectName = t.getString(row, index_projectName);
				final String fileName = t.getString(row, index_fileName);

				// prepare the raw file list
				ArrayList<String> fileList = new ArrayList<String>();
				fileList.add(fileName);

				SegyImporter importer = new SegyImporter();
				importer.parameters.string_put(S[74], SharedApplicationData.staticsProjectPath());
				importer.parameters.string_put(S[29], projectName);
				importer.parameters.string_put(S[39], rid.getFieldPanel().getText());
				importer.parameters.string_put(S[46], rid.getValueWidget().getText());
				importer.parameters.string_put(S[24], rid.getFieldText());
				importer.parameters.stringList_put(S[49], fileList);

				importer.autoScale = rid.isOptionSelected();
				importer.maxOffset = rid.getSampleLimit();
				// Fixed values for batch import: post-stack, both velocities 100, no header use,
				// gap and step sizes 1111.
				importer.preStack = false;
				importer.maxVelocity = 100;
				importer.minVelocity = 100;
				importer.useHeaders = false;
				importer.gapSize = 1111;
				importer.stepSize = 1111;

				queue.add(importer);

				if (dialogArgs != null)
					break;
			}

			final ActionRunner radd = new ActionRunner(queue);
			// Passes a null name, so with no custom launcher the project dialog asks which project
			// to open.
			mainForm = openProject(null, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	protected static JFrame importSegy(boolean useFileNames, Launcher customLauncher)
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		JFrame mainForm = null;

		try
		{
			// One settings object is shared by every wizard page; the pages write into it and the
			// importer is filled from it afterwards.
			final SegyImportSettings setup = new SegyImportSettings();

			ArrayList<WizardPage> pages = new ArrayList<WizardPage>();

			options:
			{
				// With useFileNames true, the four short pages are added first. When dialogArgs is
				// null the block exits there; otherwise the full ten pages are appended too,
				// giving fourteen. With useFileNames false only the ten full pages are used.
				// launch always passes true.
				if (useFileNames)
				{
					final SegyFilesPage optionPage0 = new SegyFilesPage(setup);
					final ImportOptionsPage optionPage1 = new ImportOptionsPage(setup);
					final SegyLayoutPage optionPage11 = new SegyLayoutPage(setup);
					final SegyImportPanel optionPage12 = new SegyImportPanel(setup);

					pages.add(new WizardPage(optionPage1, S[93], S[9]));
					pages.add(new WizardPage(optionPage12, S[50], S[8]));
					pages.add(new WizardPage(optionPage0, S[17], S[69]));
					pages.add(new WizardPage(optionPage11, S[16], S[45]));

					if (dialogArgs == null)
						break options;
				}

				final SegyFilesPage optionPage0 = new SegyFilesPage(setup);
				final ImportOptionsPage optionPage1 = new ImportOptionsPage(setup);
				final SegyFileSelectPanel optionPage11 = new SegyFileSelectPanel(setup);
				final SegyImportPanel optionPage12 = new SegyImportPanel(setup);
				final SegyHeaderPage optionPage2 = new SegyHeaderPage(S[57], setup);
				final SegyInfoPage optionPage3 = new SegyInfoPage(S[40], setup);
				final SegyHeaderPage optionPage4 = new SegyHeaderPage(S[82], setup);
				final SegyInfoPage optionPage5 = new SegyInfoPage(S[26], setup);
				final SegyInfoPage optionPage = new SegyInfoPage(S[84], setup);
				final SegyGeometryPage optionPage13 = new SegyGeometryPage(setup);

				pages.add(new WizardPage(optionPage1, S[93], S[9]));
				pages.add(new WizardPage(optionPage12, S[50], S[8]));
				pages.add(new WizardPage(optionPage0, S[17], S[69]));
				pages.add(new WizardPage(optionPage11, S[16], S[45]));
				pages.add(new WizardPage(optionPage13, S[37], S[27]));
				pages.add(new WizardPage(optionPage2, S[15], S[61]));
				pages.add(new WizardPage(optionPage3, S[87], S[56]));
				pages.add(new WizardPage(optionPage4, S[94], S[28]));
				pages.add(new WizardPage(optionPage5, S[88], S[68]));
				pages.add(new WizardPage(optionPage, S[4], S[92]));
			}

			final WizardFrame importDialog = new WizardFrame(pages, S[31], 1000, 800);
			importDialog.show();
			// Closing the wizard without finishing cancels the import and returns null.
			if (importDialog.finished == false)
				return null;

			// The dictionary is saved before its file name is handed to the importer under key
			// S[24].
			setup.dictionary.save();

			SegyImporter importer = new SegyImporter();
			importer.parameters.string_put(S[74], SharedApplicationData.staticsProjectPath());
			importer.parameters.string_put(S[29], setup.title);
			importer.parameters.string_put(S[39], setup.yUnits);
			importer.parameters.string_put(S[46], setup.xUnits);
			importer.parameters.string_put(S[24], setup.dictionary.getFileName());
			importer.parameters.stringList_put(S[49], setup.fileList);

			// Every option is copied field by field. A field added to SegyImportSettings has no
			// effect until it is copied here too.
			importer.reversed = setup.reversed;
			importer.valid = setup.valid;
			importer.interval = setup.interval;
			importer.autoScale = setup.autoScale;
			importer.maxOffset = setup.maxOffset;
			importer.tolerance = setup.tolerance;
			importer.active = setup.active;
			importer.traceLimit = setup.traceLimit;
			importer.firstTrace = setup.firstTrace;
			importer.normalize = setup.normalize;
			importer.maxTime = setup.maxTime;
			importer.startTime = setup.startTime;
			importer.preStack = setup.preStack;
			importer.maxVelocity = setup.maxVelocity;
			importer.minVelocity = setup.minVelocity;
			importer.useHeaders = setup.useHeaders;
			importer.gapSize = setup.gapSize;
			importer.stepSize = setup.stepSize;
			importer.reverseOrder = setup.reverseOrder;
			importer.spacing = setup.spacing;
			importer.offsetIndex = setup.offsetIndex;
			importer.shotIndex = setup.shotIndex;

			try
			{
				// Each header entry becomes a range on the importer. An exception is swallowed, so
				// the import goes ahead with the ranges added up to that point. When dialogArgs is
				// non-null only the first entry is added.
				for (final SegyImportSettings.HeaderEntry e : setup.entries)
				{
					importer.addRange(e.header, e.label, e.start, e.end);
					if (dialogArgs != null)
						break;
					if (dialogArgs == null)
						continue;
				}
			}
			catch (final Exception e)
			{

			}

			final ActionQueue queue = new ActionQueue();
			queue.add(importer);

			// This runner also receives the project title, and the same title names the project
			// opened next.
			final ActionRunner radd = new ActionRunner(queue, setup.title);
			mainForm = openProject(setup.title, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	protected static JFrame importMarine2D(Launcher customLauncher)
	{
		JFrame mainForm = null;

		try
		{
			// The marine route uses three wizard pages and gives SegyImporter2 only the parameter
			// map; none of the numeric options are copied to it.
			final SegyImportSettings setup = new SegyImportSettings();

			ArrayList<WizardPage> pages = new ArrayList<WizardPage>();

			final SegyFilesPage optionPage0 = new SegyFilesPage(setup);
			final ImportOptionsPage optionPage1 = new ImportOptionsPage(setup);
			final SegyLayoutPage optionPage2 = new SegyLayoutPage(setup);

			pages.add(new WizardPage(optionPage1, S[93], S[9]));
			pages.add(new WizardPage(optionPage0, S[76], S[69]));
			pages.add(new WizardPage(optionPage2, S[54], S[33]));

			final WizardFrame importDialog = new WizardFrame(pages, S[79], 1000, 800);
			importDialog.show();
			if (importDialog.finished == false)
				return null;

			setup.dictionary.save();

			SegyImporter2 importer2 = new SegyImporter2();
			importer2.parameters.string_put(S[74], SharedApplicationData.staticsProjectPath());
			importer2.parameters.string_put(S[29], setup.title);
			importer2.parameters.string_put(S[39], setup.yUnits);
			importer2.parameters.string_put(S[46], setup.xUnits);
			importer2.parameters.string_put(S[24], setup.dictionary.getFileName());
			importer2.parameters.stringList_put(S[49], setup.fileList);

			final ActionQueue queue = new ActionQueue();
			queue.add(importer2);

			final ActionRunner radd = new ActionRunner(queue);
			mainForm = openProject(setup.title, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// Plugin Import
	// ///////////////////////////////////////////////////////////////////////////////////
	public static JFrame importPlugin(Launcher customLauncher)
	{
		JFrame mainForm = null;

		try
		{
			final PluginManager pm = PluginManager.singleton();
			// The current plugin must be loaded first, because the files page and the page title
			// below both read it.
			pm.loadCurrentPlugin();

			final SegyImportSettings setup = new SegyImportSettings();

			final ImportOptionsPage optionPage1 = new ImportOptionsPage(setup);
			final ImportFilesPage optionPage0 = new ImportFilesPage(setup, pm.currentPlugin());
			final SegyImportPanel optionPage3 = new SegyImportPanel(setup);
			final ImportSummaryPage optionPage4 = new ImportSummaryPage(setup);

			ArrayList<WizardPage> pages = new ArrayList<WizardPage>();

			String title;
			String name = pm.currentPlugin().getImportFileLabel();
			// The files page title is the plugin's own file label inserted into the format string
			// S[18].
			title = String.format(S[18], name);

			pages.add(new WizardPage(optionPage1, S[10], S[65]));
			pages.add(new WizardPage(optionPage3, S[77], S[58]));
			pages.add(new WizardPage(optionPage0, title, S[66]));
			pages.add(new WizardPage(optionPage4, S[38], S[7]));

			final WizardFrame importDialog = new WizardFrame(pages, S[83], 1000, 800);
			importDialog.show();
			if (importDialog.finished == false)
				return null;

			PluginImporter importer = new PluginImporter(pm.currentPlugin());

			// The plugin importer uses its own parameter keys (S[62], S[1], S[43], S[85], S[70]),
			// not the ones used by the SEG-Y importers. No dictionary is saved, and reversed,
			// active, traceLimit and firstTrace are not copied.
			importer.parameters.string_put(S[62], SharedApplicationData.staticsProjectPath());
			importer.parameters.string_put(S[1], setup.title);
			importer.parameters.string_put(S[43], setup.yUnits);
			importer.parameters.string_put(S[85], setup.xUnits);
			importer.parameters.stringList_put(S[70], setup.fileList);

			importer.valid = setup.valid;
			importer.interval = setup.interval;
			importer.autoScale = setup.autoScale;
			importer.maxOffset = setup.maxOffset;
			importer.tolerance = setup.tolerance;
			importer.normalize = setup.normalize;
			importer.maxTime = setup.maxTime;
			importer.startTime = setup.startTime;
			importer.preStack = setup.preStack;
			importer.maxVelocity = setup.maxVelocity;
			importer.minVelocity = setup.minVelocity;
			importer.useHeaders = setup.useHeaders;
			importer.gapSize = setup.gapSize;
			importer.stepSize = setup.stepSize;
			importer.reverseOrder = setup.reverseOrder;
			importer.spacing = setup.spacing;
			importer.offsetIndex = setup.offsetIndex;
			importer.shotIndex = setup.shotIndex;

			final ActionQueue queue = new ActionQueue();
			queue.add(importer);

			final ActionRunner radd = new ActionRunner(queue);
			mainForm = openProject(setup.title, customLauncher);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return mainForm;
	}

	public static JFrame openProject(String projectName, Launcher customLauncher)
	{
		// Resolves the name in three ways. With no launcher and a null name, the project dialog
		// runs; if it is not confirmed the process exits with status 0, and otherwise the name
		// comes from the session map. With a launcher and a null name, its fallback path is used.
		// A non-null name is used as given.
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		JFrame mainForm = null;

		boolean viewMode = false;

		try
		{
			/////////////////////////////////////////////////////////////////////
			// Project Dialog for Open Project
			if (customLauncher == null)
			{
				if (projectName == null)
				{
					final ProjectDialog projectDialog = new ProjectDialog(false, false);
					if (projectDialog.confirmed == false)
						System.exit(0);
					// A read-only choice in the dialog opens the frame in view mode.
					viewMode = projectDialog.readOnly;

					HashMap<String, String> w = SharedApplicationData.singleton().sessionValues;
					projectName = w.get(S[29]);
				}
			}
			else if (projectName == null)
				projectName = customLauncher.getFallbackPath();

			// The project name must be set before copySubdirectories, which reads its working
			// directory and project path from the same project singleton.
			RefractionProject.getInstance().setProjectName(projectName);
			copySubdirectories();
			mainForm = new RefractionFrame(viewMode, false);

			if (customLauncher != null)
				customLauncher.frameCreated((RefractionFrame) mainForm);
			SharedApplicationData.singleton().setAppFrame(mainForm);
			// Only this route makes the frame visible itself.
			mainForm.setVisible(true);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return mainForm;
	}

	public static void copySubdirectories()
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		try
		{
			// Copies each subdirectory of the working directory that contains file S[91] into the
			// project's S[95]/S[64] folder, creating those folders first. Errors are printed and
			// copying stops.
			String sourceDataPath = RefractionProject.getInstance().getWorkingDirectory();
			String destinationProjectPath = RefractionProject.getInstance().projectPath();
			String destinationDataPath = Tools_FileSystem.confirmSubDirectoryExists(destinationProjectPath, S[95]);
			destinationDataPath = Tools_FileSystem.confirmSubDirectoryExists(destinationDataPath, S[64]);

			final ArrayList<String> dataSubdirectories_list = Tools_FileSystem.subdirectories(sourceDataPath, false);
			for (final String d : dataSubdirectories_list)
			{
				String sourcePath = sourceDataPath + "" + d;
				String fileName = sourcePath + "" + S[91];
				// With dialogArgs non-null the method returns at the first subdirectory, before
				// anything is copied.
				if (dialogArgs != null)
					return;
				if (Tools_FileSystem.exists_file(fileName) == false)
					continue;

				File f = new File(fileName);
				long fileLen = f.length();
				final int MAXLENGTH = 65000000; // 65 MB maximum copy size
				// The marker file's size decides the skip. For example, a 70,000,000-byte file
				// exceeds 65,000,000, so it is logged and its whole subdirectory is left out.
				if (fileLen > MAXLENGTH)
				{
					System.out.println(S[6] + fileLen + S[13]);
					if (dialogArgs == null)
						continue;
				}

				// Copies the entire named subdirectory, not only the marker file.
				Tools_FileSystem.copySubdirectory(sourceDataPath, destinationDataPath, d);
				if (dialogArgs != null)
					break;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// Echos Import
	// ///////////////////////////////////////////////////////////////////////////////////
	protected static JFrame importEchos(Launcher customLauncher)
	{
		final String[] dialogArgs = LicenseDialog.getDialogArgs();

		JFrame mainForm = null;

		try
		{
			boolean go = true;

			// Stops before any wizard appears if the environment check or native library load
			// fails.
			go = EnvironmentChecker.checkEnvironmentVariable(S[23]);
			if (go == false)
				return null;

			go = EchosLibrary.loadNativeLibrary();
			if (go == false)
			{
				final Exception e = EchosLibrary.getLoadError();
				final boolean linkOK = EchosLibrary.getLoaded();
				final boolean loaded = EchosLibrary.getReady();

				// Picks the error title: S[71] by default, S[52] if the link check failed, and
				// S[78] if the ready check failed; the last test wins when both fail. The message
				// stays empty when no load exception was recorded.
				String title = S[71];
				if (linkOK == false)
					title = S[52];
				if (loaded == false)
					title = S[78];

				String message = "";
				if (e != null)
					message = e.getMessage();

				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);

				return null;
			}

			final EchoWizardState setup = new EchoWizardState();

			ArrayList<WizardPage> pages = new ArrayList<WizardPage>();

			final EchoFilesPage optionPage0 = new EchoFilesPage(setup);
			final EchoOffsetPage optionPage1 = new EchoOffsetPage(setup);
			final EchoOutputPage optionPage2 = new EchoOutputPage(setup);
			final EchoSettingsPage optionPage3 = new EchoSettingsPage(setup);
			final EchoDataPage optionPage4 = new EchoDataPage(setup);

			pages.add(new WizardPage(optionPage0, S[60], S[73]));
			pages.add(new WizardPage(optionPage1, S[80], S[44]));
			// The output page uses S[93] as both its title and its description.
			pages.add(new WizardPage(optionPage2, S[93], S[93]));
			pages.add(new WizardPage(optionPage3, S[5], S[32]));
			pages.add(new WizardPage(optionPage4, S[48], S[55]));

			final WizardFrame importDialog = new WizardFrame(pages, S[90], 1000, 800);
			importDialog.show();
			if (importDialog.finished == false)
				return null;
			// Pending echo configuration changes are applied before the configuration path is
			// passed under key S[11].
			setup.echoConfig.applyChanges();

			// Stays -1 when no processor was chosen; the same index goes both to the constructor
			// and to parameter S[30].
			int processorIndex = -1;
			if (setup.echoProcessor != null)
				processorIndex = setup.echoProcessor.getIndex();

			EchoImporter importer = new EchoImporter(setup.title2, setup.outputPath, processorIndex);
			importer.parameters.string_put(S[19], S[35]);
			importer.parameters.string_put(S[14], setup.title2);
			importer.parameters.string_put(S[42], setup.outputPath);
			importer.parameters.int_put(S[30], processorIndex);
			importer.parameters.string_put(S[74], SharedApplicationData.staticsProjectPath());
			importer.parameters.string_put(S[29], setup.title);
			importer.parameters.string_put(S[39], setup.yUnits);
			importer.parameters.string_put(S[46], setup.xUnits);
			importer.parameters.string_put(S[11], setup.echoConfig.getPath());
			importer.parameters.stringList_put(S[49], setup.fileList);

			importer.valid = setup.valid;
			importer.interval = setup.interval;
			importer.autoScale = setup.autoScale;
			importer.maxOffset = setup.maxOffset;
			importer.tolerance = setup.tolerance;
			importer.normalize = setup.normalize;
			importer.maxTime = setup.maxTime;
			importer.startTime = setup.startTime;
			importer.preStack = setup.preStack;
			importer.maxVelocity = setup.maxVelocity;
			importer.minVelocity = setup.minVelocity;
			importer.useHeaders = setup.useHeaders;
			importer.gapSize = setup.gapSize;
			importer.stepSize = setup.stepSize;
			importer.reverseOrder = setup.reverseOrder;
			importer.spacing = setup.spacing;
			importer.offsetIndex = setup.offsetIndex;
			importer.shotIndex = setup.shotIndex;

			try
			{
				for (final SegyImportSettings.HeaderEntry e : setup.entries)
				{
					// Each header entry becomes an ImportLimit carrying its value range, sample
					// range and scale. An exception is swallowed, keeping the limits already
					// added. When dialogArgs is non-null only the first entry is used.
					final ImportLimit limit = new ImportLimit();
					limit.lowValue = e.lowValue;
					limit.highValue = e.highValue;
					limit.start = e.start;
					limit.end = e.end;
					limit.scale = e.scale;

					importer.addLimit(limit);
					if (dialogArgs != null)
						break;
					if (dialogArgs == null)
						continue;
				}
			}
			catch (final Exception e)
			{

			}

			final ActionQueue queue = new ActionQueue();
			queue.add(importer);

			final ActionRunner radd = new ActionRunner(queue, setup.title);
			mainForm = openProject(setup.title, customLauncher);
		}
		catch (final Exception e)
		{
			// Failures here go to ExceptionMonitor instead of being printed; mainForm is still
			// null unless the window had already been created.
			ExceptionMonitor.add(e);
		}

		return mainForm;
	}

}
