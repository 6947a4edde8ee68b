/*
 * Builds the Database menu on the application's menu bar and handles the commands chosen from it.
 * The constructor creates the items through addMenuItem and addCheckMenuItem, which register this
 * object as each item's listener, so clicks on them arrive at actionPerformed. That method
 * compares the event source by identity with the stored item fields and, for the match, opens a
 * dialog, shows a widget through the shared component manager, or calls into the
 * RefractionStaticsProject singleton. Settings live in the parameter tree of
 * SharedApplicationData, and the three XtEchos methods read connection values from the project
 * information before opening their dialogs. Exceptions in the constructor and the handlers go to
 * ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Geometry.Action_ExportAllProjects;
import com.BrasaLin.Action.JDBC.Action_CreateTraceTable;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_SpecialCases;
import com.BrasaLin.Windows.ASCII.AsciiImportWidget;
import com.BrasaLin.Windows.Echos.Environment;
import com.BrasaLin.Windows.Echos.ExportGeometryToEchosDatabaseDialog;
import com.BrasaLin.Windows.Echos.ExportToEchosDatabaseDialog;
import com.BrasaLin.Windows.Echos.IShotRecTableModelProvider;
import com.BrasaLin.Windows.Echos.ImportFromEchosDatabaseDialog;
import com.BrasaLin.Windows.Geometry.PatternAnalysisWidget;
import com.BrasaLin.Windows.Geometry.SPSTopLevelWidget;
import com.BrasaLin.Windows.JDBC.BasemapWidget;
import com.BrasaLin.Windows.JDBC.ColumnComparisonWidget;
import com.BrasaLin.Windows.JDBC.ImportColumnDelimitedTableDialog;
import com.BrasaLin.Windows.JDBC.KrigingTestWidget;
import com.BrasaLin.Windows.JDBC.MultiBasemapWidget;
import com.BrasaLin.Windows.JDBC.OutlierMeasurementWidget;
import com.BrasaLin.Windows.JDBC.ProjectComparisonWidget;
import com.BrasaLin.Windows.JDBC.SelectTableDialog;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.Windows.JDBC.TwoDStackedDatabaseWidget;
import com.BrasaLin.Windows.Refraction.DefineGridDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.VerticalProfileWidget;
import com.BrasaLin.Windows.Refraction.ReceiverTableWidget;
import com.BrasaLin.Windows.Refraction.ShotTableWidget;
import com.BrasaLin.Windows.Refraction.TraceTableWidget;
import com.BrasaLin.Windows.Segy.CompressSegyDialog;
import com.BrasaLin.Windows.Segy.TraceSelectSegyFileDialog;
import com.BrasaLin.Windows.Shared.BatchProcessingDialog;
import com.BrasaLin.Windows.Shared.InputDataProcessingDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Spreadsheet.SpreadsheetImportWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class Menu_RefractionDatabase implements ActionListener
{
	// ==========================================================
	// Instance data
	// ==========================================================
	protected JMenu m_menu = new JMenu("Database");
	/**
	 * Each item field is matched by reference against the event source in actionPerformed, so it
	 * must hold the very object that was added to the menu; addMenuItem and addCheckMenuItem
	 * return exactly that object, or null if creating it failed.
	 */
	protected JMenuItem m_menuItem_Reload;
	protected JMenuItem m_menuItem_Backup;
	protected JMenuItem m_menuItem_Basemap;
	protected JMenuItem m_menuItem_MultiBasemap;
	protected JMenuItem m_menuItem_TraceTable;
	protected JMenuItem m_menuItem_ViewShot;
	protected JMenuItem m_menuItem_ViewReceiver;
	protected JMenuItem m_menuItem_ViewPatterns;
	/**
	 * Checkbox whose state is loaded from the UseCustomDoubleClick parameter when the menu is
	 * built and written back to that parameter on each click.
	 */
	protected JCheckBoxMenuItem m_menuItem_CustomDoubleClickTime;
	/**
	 * Opens a dialog that edits the DoubleClickTime parameter, in milliseconds, which reads as 300
	 * when it has never been set.
	 */
	protected JMenuItem m_menuItem_DoubleClickTime;
	protected JMenuItem m_menuItem_4D;
	protected JMenuItem m_menuItem_ViewProfiles;
	protected JMenuItem m_menuItem_ColumnComparison;
	protected JMenuItem m_menuItem_OutlierDetecttion;
	protected JMenuItem m_menuItem_TwoDimPlots;

	/**
	 * Submenu nested inside the Database menu; the constructor adds the four export items to it.
	 */
	protected JMenu m_menuExport = new JMenu("Export");
	protected JMenuItem m_menuItem_ExportAllProjects;
	protected JMenuItem m_menuItem_ExportThisProject;
	protected JMenuItem m_menuItem_ExportSRtoXML;
	protected JMenuItem m_menuItem_ExportToEchos;
	protected JMenuItem m_menuItem_ExportGeometryChangesToEchos;
	
	protected JMenu m_menuExtra = new JMenu("Extras...");
	
	/**
	 * Submenu nested inside the Database menu; only the four import items go into it, while
	 * ViewOther and Kriging are added to the main menu right after it.
	 */
	protected JMenu m_menuImport = new JMenu("Import");
	protected JMenuItem m_menuItem_AsciiImport;
	protected JMenuItem m_menuItem_EchosImport;
	protected JMenuItem m_menuItem_ImportTable;
	protected JMenuItem m_menuItem_ImportSpreadsheet;
	protected JMenuItem m_menuItem_Kriging;
	protected JMenuItem m_menuItem_ViewOther;
	protected JMenuItem m_menuItem_DefineGrid3D;
	protected JMenuItem m_menuItem_SelectUnits;
	protected JMenuItem m_menuItem_InputProcessing;
	protected JMenuItem m_menuItem_DropColumns;
	protected JMenuItem m_menuItem_ComputeDistanceMoved;

	/**
	 * Submenu nested inside the Database menu holding SegyConvert, SegyHeaderFilter and
	 * GlobalOptions.
	 */
	protected JMenu m_menuSegy = new JMenu("SEG-Y");
	protected JMenuItem m_menuItem_SegyConvert;
	protected JMenuItem m_menuItem_SegyHeaderFilter;
	protected JMenuItem m_menuItem_VersionManager;
	protected JMenuItem m_menuItem_SeismicFiles;
	protected JMenuItem m_menuItem_BatchProcessing;
	protected JMenuItem m_menuItem_AnadarkoImport;
	protected JMenuItem m_menuItem_GlobalOptions;
	protected JMenuItem m_menuItem_GeomSPS;
	protected JMenuItem m_menuItem_testTraceBackup;
	protected JMenuItem m_menuItem_CreateSqlTraceTable;
	protected JMenuItem m_menuItem_ScanPicks;

	protected SegyHeaderExportDialog m_dlgExportSegy;
		
   	// ==========================================================
   	// Constructor
   	// ==========================================================
	public Menu_RefractionDatabase(JMenuBar menuBar)
	{
		// One try covers the whole build, so an exception part-way leaves the menu with only the
		// items added before it, and the failure is only recorded in ExceptionMonitor.
		try
		{
			// The returned project is discarded; the call is made only for whatever obtaining the
			// singleton does before any item exists.
			RefractionStaticsProject.singleton();
			menuBar.add(m_menu);
	        
			m_menuItem_Reload = addMenuItem(m_menu, "Refresh all data");
			m_menuItem_Backup = addMenuItem(m_menu, "Create refraction database backup");
	        m_menu.addSeparator();
	        m_menuItem_CustomDoubleClickTime = addCheckMenuItem(m_menu, "Use custom double-click time interval");
	        m_menuItem_DoubleClickTime = addMenuItem(m_menu, "Select double-click time interval");
	        // The flag defaults to false, so the checkbox starts unchecked when the parameter is
	        // missing. setState changes the check mark without firing an ActionEvent, so loading
	        // it does not trigger the save in actionPerformed.
	        boolean useCustomClick = SharedApplicationData.singleton().getParameterTree().bool_get("UseCustomDoubleClick", false);
	        m_menuItem_CustomDoubleClickTime.setState(useCustomClick);
	        m_menu.addSeparator();
	        m_menuItem_ViewPatterns = addMenuItem(m_menu, "Pattern analysis");
	        m_menuItem_Basemap = addMenuItem(m_menu, "Basemap");
	        m_menuItem_MultiBasemap = addMenuItem(m_menu, "Multiple basemap display");
	        m_menuItem_TraceTable = addMenuItem(m_menu, "Trace table");
	        m_menuItem_ViewShot = addMenuItem(m_menu, "Shot table");
	        m_menuItem_ViewReceiver = addMenuItem(m_menu, "Receiver table");
	        m_menu.addSeparator();
	        m_menuItem_InputProcessing = addMenuItem(m_menu, "Input data processing options");
	        m_menu.addSeparator();
	        m_menuItem_GeomSPS = addMenuItem(m_menu, "SEG-Y header population using SPS files");
			m_menu.addSeparator();
	        m_menuItem_4D = addMenuItem(m_menu, "Compare to other projects (for example 4D surveys...)");
	        m_menuItem_ViewProfiles = addMenuItem(m_menu, "View vertical cross-sections");
	        m_menuItem_ColumnComparison = addMenuItem(m_menu, "Column difference display");
	        m_menuItem_OutlierDetecttion = addMenuItem(m_menu, "Database outlier detection display");
	        m_menuItem_TwoDimPlots = addMenuItem(m_menu, "Two-dimensional database display");
	        m_menu.addSeparator();
	        m_menuItem_DropColumns = addMenuItem(m_menu, "Drop unused columns");
			m_menu.addSeparator();
	        m_menuItem_DefineGrid3D = addMenuItem(m_menu, "Define grid");
	        m_menuItem_SelectUnits = addMenuItem(m_menu, "Select project units");
			m_menu.addSeparator();
	        m_menuItem_VersionManager = addMenuItem(m_menu, "Version manager");
	        m_menu.addSeparator();
	        m_menuItem_SeismicFiles = addMenuItem(m_menu, "Seismic file manager");
			m_menu.addSeparator();
		    // The submenu is added to m_menu first, and the following four items are added to the
		    // submenu rather than to m_menu.
		    m_menu.add(m_menuImport);
			m_menuItem_ImportTable = addMenuItem(m_menuImport, "ASCII table data");
			m_menuItem_AsciiImport = addMenuItem(m_menuImport, "Open ASCII import window");
			m_menuItem_ImportSpreadsheet = addMenuItem(m_menuImport, "Open spreadsheet import window");
			m_menuItem_EchosImport = addMenuItem(m_menuImport, "Import From Echos Spreadsheet");
			// These two items go back onto m_menu, so they appear below the Import submenu, not
			// inside it.
			m_menuItem_ViewOther = addMenuItem(m_menu, "View imported table");
			m_menuItem_Kriging = addMenuItem(m_menu, "Test interpolation schemes on imported data");
			m_menu.addSeparator();
		    // Items for the Export submenu, which sits between separators in the main menu.
		    m_menu.add(m_menuExport);
			m_menuItem_ExportThisProject = addMenuItem(m_menuExport, "Export geometry changes for this project");
			m_menuItem_ExportAllProjects = addMenuItem(m_menuExport, "Export geometry changes for ALL projects");
			m_menuItem_ExportToEchos = addMenuItem(m_menuExport, "Export to Echos Spreadsheet");
			m_menuItem_ExportGeometryChangesToEchos = addMenuItem(m_menuExport, "Export geometry changes to Echos Spreadsheet");
			m_menu.addSeparator();
	        m_menuItem_ComputeDistanceMoved = addMenuItem(m_menu, "Compute \"Distance Moved\" value");
			m_menu.addSeparator();
			// The SEG-Y submenu receives the next three items; the batch processing and scan picks
			// items after it return to m_menu.
			m_menu.add(m_menuSegy);
			m_menuItem_SegyConvert = addMenuItem(m_menuSegy, "Convert SEG-Y files");
			m_menuItem_SegyHeaderFilter = addMenuItem(m_menuSegy, "Create header-filtered SEG-Y file");
			m_menuItem_GlobalOptions = addMenuItem(m_menuSegy, "Use current window options as default for new projects");
			m_menu.addSeparator();
			m_menuItem_BatchProcessing = addMenuItem(m_menu, "SEG-Y export - batch processing dialog");
			m_menuItem_ScanPicks = addMenuItem(m_menu, "Scan picks");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	} // Constructor
	
	/**
	 * Same as addMenuItem but creates a checkbox item. On failure it returns null, and the
	 * constructor's later setState call on that null would then throw and end the menu build at
	 * that point.
	 */
	protected JCheckBoxMenuItem addCheckMenuItem(JMenu menu, String text)
	{
		try
		{
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	} // addCheckMenuItem

   	// ==========================================================
   	// addMenuItem(text)
   	// ==========================================================
	protected JMenuItem addMenuItem(JMenu menu, String text)
	{
		// Creates a plain item with the given text, appends it to the given menu and registers
		// this object as its listener, so its clicks arrive at actionPerformed. Any exception is
		// recorded and null is returned, leaving the caller's field null.
		try
		{
			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	} // addMenuItem
	
   	// ==========================================================
   	// importColumnDelimited()
   	// ==========================================================
	protected void importColumnDelimited() throws Exception
	{
		// Everything is caught here, so despite the throws clause the caller never receives an
		// exception from this method. The dialog works on the project's import database.
		try
		{
			new ImportColumnDelimitedTableDialog(null, "Import column-delimited table", RefractionStaticsProject.singleton().importDatabase(), false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	} // importColumnDelimited

   	// ==========================================================
   	// changeUnits()
   	// ==========================================================
	protected void changeUnits()
	{
		try
		{
			// The returned index follows this array: 0 for Feet, 1 for Meters, 2 for Cancel;
			// closing the dialog yields JOptionPane.CLOSED_OPTION (-1), which matches neither
			// branch and changes nothing.
			Object[] options = {"Feet", "Meters", "Cancel"};
			int n = JOptionPane.showOptionDialog(null,
				"Select the project units",
				"Project units",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]);
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			if (n == 0) // feet
			{
				// Choosing feet for a project already in feet returns at once without the grid
				// reminder.
				if (p.units_feet())
					return;
				p.setUnitsFeet();
				
				JOptionPane.showMessageDialog(null, 
					"You may want to reassign the grid now", 
					"Units changed to feet", JOptionPane.INFORMATION_MESSAGE);
		    }

			if (n == 1) // meters
			{
				// Meters is applied only when the project is currently in feet; if it already uses
				// meters, the choice does nothing and no message appears.
				if (p.units_feet())
				{		
					p.setUnitsMeters();

					JOptionPane.showMessageDialog(null, 
						"You may want to reassign the grid now", 
						"Units changed to meters", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	} // changeUnits

	// ==========================================================
   	// actionPerformed
   	// ==========================================================
    public void actionPerformed(ActionEvent e)
    {
		try
		{
	        // The project and the component manager are fetched once for every branch; if either
	        // call throws, the catch at the end records it and no command runs.
	        RefractionStaticsProject p = RefractionStaticsProject.singleton();
			IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
			// Backup: the project first writes its own CSV and trace table backups, then each
			// version folder is copied into a new dated folder under the project's Backups
			// directory.
			if (e.getSource() == m_menuItem_Backup)
			{
				p.backup_version_csv(true);
				p.trace_table_create_backup();

				String versionsPath = RefractionStaticsProject.singleton().versionContainerPath();
				String backupsPath = Tools_FileSystem.confirmSubDirectoryExists(RefractionStaticsProject.singleton().projectPath(), "Backups");

				// Calendar.MONTH is zero-based, hence the +1. The folder name is
				// year-month-day-count with only the month padded to two digits: month 3 and day 7
				// give the year followed by -03-7-1, while month 11 gives -11-7-1.
				int year = Calendar.getInstance().get(Calendar.YEAR);
				int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
				int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				int count = 1;
				String timestamp;
				if (month < 10)
					timestamp = year + "-0" + month + "-" + day + "-" + count;
				else
					timestamp = year + "-" + month + "-" + day + "-" + count;
				// The count is raised until the name is unused, so several backups made on the
				// same day get separate folders: if folders ending in -1 and -2 exist, the new one
				// ends in -3.
				while (Tools_FileSystem.exists_path(backupsPath + "/" + timestamp))
				{
					count++;
					if (month < 10)
						timestamp = year + "-0" + month + "-" + day + "-" + count;
					else
						timestamp = year + "-" + month + "-" + day + "-" + count;
				}
				String backupContainer = Tools_FileSystem.confirmSubDirectoryExists(backupsPath, timestamp);
				
				// Each entry is the bare name of a folder under the version container, which is
				// why the full path is built from versionsPath below.
				ArrayList<String> versions = Tools_FileSystem.subdirectories(versionsPath, false);
				for (String version : versions)
				{
					String fullVersionPath = versionsPath + "/" + version;
					// The version's database file: geometry.db itself for SQLite, else HSQLDB's geometry.db.script.
					String geomDBScriptPath = fullVersionPath + (SharedApplicationData.singleton().databaseDriver().equalsIgnoreCase("SQLITE") ? "/geometry.db" : "/geometry.db.script");
					// A version is copied only if it has that file. Version folders without one
					// are left out of the backup.
					if (Tools_FileSystem.exists_file(geomDBScriptPath))
					{
						File DBFile = new File(geomDBScriptPath);
						long DBSize = DBFile.length();
						// Versions whose database file is larger than 65,000,000 bytes (about
						// 62 MiB) are skipped. The continue drops only that version, so the other
						// versions are still copied into the same backup folder.
						if (DBSize > 65000000)
						{
							System.out.println("Geometry DB file size too large (" + DBSize + "), cancelling backup.");
							continue;
						}
						
						// Copies the whole folder named by version from the version container into
						// the backup folder, not just the database file.
						Tools_FileSystem.copySubdirectory(versionsPath, backupContainer, version);
					}
				}
			}
			
	        // After a confirmed change this branch has no return, so control falls through the
	        // remaining source checks, none of which match.
	        if (e.getSource() == m_menuItem_DoubleClickTime)
	        {
	        	MultiTextDialog dlg = new MultiTextDialog(null, "Double-click time interval", "Double-click time interval, milliseconds");
	        	int v = SharedApplicationData.singleton().getParameterTree().int_get("DoubleClickTime", 300);
	        	dlg.setText(0, Integer.toString(v));
	        	dlg.showDialog("OK");
	        	// Cancelling the dialog leaves the stored interval unchanged.
	        	if (!dlg.OK)
	        		return;
				
				v = dlg.getInt(0, 300, 100, 1000);
				SharedApplicationData.singleton().getParameterTree().int_put("DoubleClickTime", v);
				// The parameter tree is saved to disk right away, so the new interval survives a
				// restart.
				SharedApplicationData.singleton().saveParameterTree();
	        }

	        // Swing toggles the checkbox before firing the action, so getState already returns the
	        // new state that is stored.
	        if (e.getSource() == m_menuItem_CustomDoubleClickTime)
	        {
	        	boolean b = m_menuItem_CustomDoubleClickTime.getState();
	        	SharedApplicationData.singleton().getParameterTree().bool_put("UseCustomDoubleClick", b);
				SharedApplicationData.singleton().saveParameterTree();
	        	return;
	        }

	        
			if (e.getSource() == m_menuItem_SelectUnits)
			{
				changeUnits();
				return;
			}
			
			// inputDataProcessor_Save runs once the dialog's constructor returns, with no test of
			// how the dialog was closed.
			if (e.getSource() == m_menuItem_InputProcessing)
			{
				new InputDataProcessingDialog();
				p.inputDataProcessor_Save();
				return;
			}
			
			if (e.getSource() == m_menuItem_BatchProcessing)
			{
				new BatchProcessingDialog();
				return;
			}
			
			if (e.getSource() == m_menuItem_SegyHeaderFilter)
			{
				new TraceSelectSegyFileDialog();
				return;
			}
			
			// Nothing is exported unless the chosen directory exists, which also covers a chooser
			// closed without a choice when it yields a path that does not exist.
			if (e.getSource() == m_menuItem_ExportThisProject)
			{
				Action_ExportAllProjects action = new Action_ExportAllProjects();
				
				String path = Tools_Chooser.getDirectory("Select output path for ASCII files");
				if (!Tools_FileSystem.exists_path(path))
					return;
				
				// Exports only the current project, passing its name and geometry database
				// directly instead of going through executeSingleAction.
				action.exportProject(path, p.name(), p.geometryDatabase(), null);
			}

			// Unlike the single-project export, the path is stored in the action's ExportPath
			// field and the action is run through the project's executeSingleAction.
			if (e.getSource() == m_menuItem_ExportAllProjects)
			{
				Action_ExportAllProjects action = new Action_ExportAllProjects();
				
				action.ExportPath = Tools_Chooser.getDirectory("Select output path for ASCII files");
				if (!Tools_FileSystem.exists_path(action.ExportPath))
					return;
				
				RefractionStaticsProject.singleton().executeSingleAction(action);
			}
			
			// Writes the shot and receiver tables in binary form to Shot.table and Receiver.table
			// in the project's Export subfolder, which is created first if it does not exist.
			if (e.getSource() == m_menuItem_ExportSRtoXML)
			{
				Table_Abstract m_shotTable = RefractionStaticsProject.singleton().shotTable();
				Table_Abstract m_receiverTable = RefractionStaticsProject.singleton().receiverTable();
				
				String m_projectPath = RefractionStaticsProject.singleton().projectPath();
				String m_exportPath = Tools_FileSystem.confirmSubDirectoryExists(m_projectPath, "Export");
				String m_shotPath = m_exportPath + "/Shot.table";
				String m_receiverPath = m_exportPath + "/Receiver.table";
				
				m_shotTable.saveBinary(m_shotPath);
				m_receiverTable.saveBinary(m_receiverPath);
			}

			if (e.getSource() == m_menuItem_GlobalOptions)
			{
				// Copies the project's GuiOptions subfolder into the application's home directory.
				String toPath = SharedApplicationData.singleton().homeDirectory();
				String fromPath = RefractionStaticsProject.singleton().projectPath();

				Tools_FileSystem.copySubdirectory(fromPath, toPath, "GuiOptions");
				return;
			}
			
			if (e.getSource() == m_menuItem_ComputeDistanceMoved)
			{
				// The distance-moved computation is done entirely by the static helper; this
				// branch only triggers it.
				Tools_RefractionStaticsProject.computeDistanceMoved();
				return;
			}
			
			if (e.getSource() == m_menuItem_AnadarkoImport)
			{
				Tools_SpecialCases.importAnadarko();
				return;
			}
			
			if (e.getSource() == m_menuItem_SegyConvert)
			{
				new CompressSegyDialog();
				return;
			}
	        	
			if (e.getSource() == m_menuItem_DefineGrid3D)
			{
				new DefineGridDialog(true, false);
				return;
			}

	        // Widgets are requested from the component manager by class name together with a short
	        // name and a title; the final flag differs between widgets and is passed through
	        // unchanged.
	        if (e.getSource() == m_menuItem_TwoDimPlots)
	        {
	        	cm.showComponent(TwoDStackedDatabaseWidget.class.getName(), "2D plots", "2D plots", false);
	        	return;
	        }
	        
	        if (e.getSource() == m_menuItem_4D)
	        {
	        	cm.showComponent(ProjectComparisonWidget.class.getName(), "4D Comp", "4D Comp", false);
	        	return;
	        }

			if (e.getSource() == m_menuItem_OutlierDetecttion)
			{
				cm.showComponent(OutlierMeasurementWidget.class.getName(), "Outliers", "Outliers", false);
				return;
			}
			
	        if (e.getSource() == m_menuItem_ViewProfiles)
	        {
	        	cm.showComponent(VerticalProfileWidget.class.getName(), "Profiles", "Profiles", false);
	        	return;
	        }
	        
	    	if (e.getSource() == m_menuItem_DropColumns)
			{
	    		// After a drop, all project data are reloaded and every open component is closed,
	    		// so no window keeps showing the tables as they were before the columns were
	    		// removed.
	    		DropColumnsDialog dlg = new DropColumnsDialog(null);
	    		if (dlg.Dropped)
	    		{
	    			RefractionStaticsProject.singleton().reloadAllData();
	    			cm.closeAllComponents();
	    		}
	    	}
	    	
			if (e.getSource() == m_menuItem_CreateSqlTraceTable)
			{
				Action_CreateTraceTable action = new Action_CreateTraceTable();
				RefractionStaticsProject.singleton().executeSingleAction(action);
				return;
			}
			
			if (e.getSource() == m_menuItem_SeismicFiles)
			{
				new SeismicFileManagerDialog();
				return;
			}
			
			if (e.getSource() == m_menuItem_VersionManager)
			{
				new VersionManagerDialog();
				return;
			}
			
			// Reloads all project data without closing open components, unlike the drop-columns
			// branch.
			if (e.getSource() == m_menuItem_Reload)
			{
				RefractionStaticsProject.singleton().reloadAllData();
				return;
			}
			
			if (e.getSource() == m_menuItem_GeomSPS)
			{
				cm.showComponent(SPSTopLevelWidget.class.getName(), "Geom/SPS", "Geom/SPS", true);
				return;
			}

			if (e.getSource() == m_menuItem_Basemap)
			{
				cm.showComponent(BasemapWidget.class.getName(), "Basemap", "Basemap", true);
				return;
			}

			if (e.getSource() == m_menuItem_MultiBasemap)
			{
				cm.showComponent(MultiBasemapWidget.class.getName(), "MultiMap", "MultiMap", true);
				return;
			}
			
			if (e.getSource() == m_menuItem_Kriging)
			{
				cm.showComponent(KrigingTestWidget.class.getName(), "Interpolation test", "Interpolation test", true);
				return;
			}
			
	        if (e.getSource() == m_menuItem_ColumnComparison)
	        {
	        	cm.showComponent(ColumnComparisonWidget.class.getName(), "Diff plot", "Diff plot", false);
	        	return;
	        }
			
			if (e.getSource() == m_menuItem_ViewOther)
			{
				// The dialog reports the chosen table through SharedApplicationData.SharedString,
				// which is read as soon as the constructor returns; null means no table was
				// chosen.
				new SelectTableDialog(null, "Select table", RefractionStaticsProject.singleton().importDatabase());
				String tableName = SharedApplicationData.singleton().SharedString;
				if (tableName == null)
					return;

				// Names are compared without case, and each shot or receiver table family opens
				// the dedicated table widget instead of the generic wrapper.
				if (tableName.equalsIgnoreCase("Receiver") ||
					tableName.equalsIgnoreCase("ReceiverConflicts") ||
					tableName.equalsIgnoreCase("ReceiverLink"))
				{
					cm.showComponent(ReceiverTableWidget.class.getName(), "Receiver", "Receiver table", true);
					return;
				}
				
				if (tableName.equalsIgnoreCase("Shot") ||
					tableName.equalsIgnoreCase("ShotConflicts") ||
					tableName.equalsIgnoreCase("ShotLink"))
				{
					cm.showComponent(ShotTableWidget.class.getName(), "Shot", "Shot table", true);
					return;
				}
				
				// Any other name is shown in a generic wrapper over the import database, with the
				// table name used as both short name and title.
				TableWrapperWidget w = new TableWrapperWidget(RefractionStaticsProject.singleton().importDatabase(), tableName, DatabaseEnum.Import);
				cm.showComponent(w, tableName, tableName);
			}

	        if (e.getSource() == m_menuItem_TraceTable)
	        {
	        	cm.showComponent(TraceTableWidget.class.getName(), "Trace", "Trace table", true);
	        	return;
	        }

	        if (e.getSource() == m_menuItem_ViewReceiver)
	        {
	        	cm.showComponent(ReceiverTableWidget.class.getName(), "Receiver", "Receiver table", true);
	        	return;
	        }

	        if (e.getSource() == m_menuItem_ViewShot)
	        {
	        	cm.showComponent(ShotTableWidget.class.getName(), "Shot", "Shot table", true);
	        	return;
	        }

	        if (e.getSource() == m_menuItem_ImportTable)
	        {
	        	importColumnDelimited();
	        	return;
	        }

			if (e.getSource() == m_menuItem_ImportSpreadsheet)
	        {
				cm.showComponent(SpreadsheetImportWidget.class.getName(), "Spreadsheet", "Spreadsheet import", true);
				return;
	        }

			if (e.getSource() == m_menuItem_AsciiImport)
	        {
				cm.showComponent(AsciiImportWidget.class.getName(), "ASCII", "ASCII import", false);
				return;
	        }

 			if (e.getSource() == m_menuItem_ViewPatterns)
			{
 				cm.showComponent(PatternAnalysisWidget.class.getName(), "Patterns", "Pattern analysis", true);
 				return;
 			}

 			if (e.getSource() == m_menuItem_ExportToEchos)
 			{
 				exportToEchos();
 				return;
 			}

 			if (e.getSource() == m_menuItem_EchosImport)
 			{
 				importFromEchos();
 				return;
 			}
 			
 			if (e.getSource() == m_menuItem_ExportGeometryChangesToEchos)
 			{
 				exportGeometryChangesToEchos();
 				return;
 			}
 			
 			if (e.getSource() == m_menuItem_testTraceBackup)
 			{
 				return;
 			}
 			
 			// Last check in the chain; when it matches, the method simply ends after the scan.
 			if (e.getSource() == m_menuItem_ScanPicks)
 			{
 				RefractionStaticsProject.singleton().scanPicks();
 			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
    
	/**
	 * Reads the stored connection values from the project information, initializes XtEchos, and on
	 * success opens the dialog for exporting geometry changes; on failure it shows an error
	 * message and returns.
	 */
	void exportGeometryChangesToEchos()
	{
    	try
    	{
    		IShotRecTableModelProvider tableModelProvider = null;

    		RefractionStaticsProject project = RefractionStaticsProject.singleton();
    		// The project itself serves as the shot and receiver table model provider handed to
    		// the dialog.
    		tableModelProvider = project;
    		
    		// Defaults used when the project information lacks a value: empty survey and host, and
    		// line ID -1.
    		String sEchosSurvey = "";
    		String sEchosHost = "";
    		int iLineID = -1;
    		
    		if (project.information().string_exists("EchosSurvey"))
    		{
    			sEchosSurvey = project.information().string_get("EchosSurvey");
    		}
    		
    		if (project.information().string_exists("EchosHost"))
    		{
    			sEchosHost = project.information().string_get("EchosHost");
    		}
    		
    		if (project.information().string_exists("EchosLineID"))
    		{
    			iLineID = project.information().int_get("EchosLineID");
    		}

			//---------------------------------------------------------------------------
			// Initialize Echos.
			//---------------------------------------------------------------------------
			boolean bEchosInitializedOk = XtEchos.initialize();
			
			// A library-load failure is reported before an environment failure. The exception
			// message, if any, goes in the dialog title, and the title is empty when there is no
			// exception.
			if (!bEchosInitializedOk)
			{
				Exception lastError = XtEchos.getLastInitializeError();
				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();

				String sError = "Error connecting to Echos";
				if (!bLoadLibraryOK)
				{
					sError = "Error loading Echos library";
				}
				else if (!initializeParadigmOK)
				{
					sError = "Error calling PG_InitializeApplication";
				}

				String sErrorDetails = "";
				if (lastError  != null)
				{
					sErrorDetails = lastError.getMessage();
				}
				
				JOptionPane.showMessageDialog(null, sError, sErrorDetails, JOptionPane.ERROR_MESSAGE);
				return;
			}

    		// The model name is taken from the provider's first entry, index 0, after
    		// initialization has succeeded.
    		String sGeometryModelName = tableModelProvider.getModelName(0);
    		
    		ExportGeometryToEchosDatabaseDialog dialog = new ExportGeometryToEchosDatabaseDialog("Qualavo", sGeometryModelName, sEchosSurvey, sEchosHost, iLineID, tableModelProvider);

    		if (dialog.showDialog())
    		{
    		
    		}		
    	}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
    	
	}

	/**
	 * Follows the same steps as exportGeometryChangesToEchos, with the same defaults and error
	 * handling, but opens ExportToEchosDatabaseDialog instead.
	 */
	void exportToEchos()
	{
    	try
    	{
    		IShotRecTableModelProvider tableModelProvider = null;

    		RefractionStaticsProject project = RefractionStaticsProject.singleton();
    		tableModelProvider = project;
    		
    		String sEchosSurvey = "";
    		String sEchosHost = "";
    		int iLineID = -1;
    		
    		if (project.information().string_exists("EchosSurvey"))
    		{
    			sEchosSurvey = project.information().string_get("EchosSurvey");
    		}
    		
    		if (project.information().string_exists("EchosHost"))
    		{
    			sEchosHost = project.information().string_get("EchosHost");
    		}
    		
    		if (project.information().string_exists("EchosLineID"))
    		{
    			iLineID = project.information().int_get("EchosLineID");
    		}

			//---------------------------------------------------------------------------
			// Initialize Echos.
			//---------------------------------------------------------------------------
			boolean bEchosInitializedOk = XtEchos.initialize();
			
			// The first failed step decides the message, the same as in the other XtEchos entry
			// points.
			if (!bEchosInitializedOk)
			{
				Exception lastError = XtEchos.getLastInitializeError();
				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();

				String sError = "Error connecting to Echos";
				if (!bLoadLibraryOK)
				{
					sError = "Error loading Echos library";
				}
				else if (!initializeParadigmOK)
				{
					sError = "Error calling PG_InitializeApplication";
				}

				String sErrorDetails = "";
				if (lastError  != null)
				{
					sErrorDetails = lastError.getMessage();
				}
				
				JOptionPane.showMessageDialog(null, sError, sErrorDetails, JOptionPane.ERROR_MESSAGE);
				return;
			}

    		String sGeometryModelName = tableModelProvider.getModelName(0);
    		
    		ExportToEchosDatabaseDialog dialog = new ExportToEchosDatabaseDialog("Qualavo", sGeometryModelName, sEchosSurvey, sEchosHost, iLineID, tableModelProvider);

    		if (dialog.showDialog())
    		{
    		
    		}		
    	}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
    	
	}

	/**
	 * Reads the same connection values as the export methods, but checks the environment before
	 * initializing XtEchos and fetches the model name before either step.
	 */
	void importFromEchos()
	{
    	try
    	{
    		IShotRecTableModelProvider tableModelProvider = null;

    		RefractionStaticsProject project = RefractionStaticsProject.singleton();
    		
    		String sEchosSurvey = "";
    		String sEchosHost = "";
    		int iLineID = -1;
    		
    		if (project.information().string_exists("EchosSurvey"))
    		{
    			sEchosSurvey = project.information().string_get("EchosSurvey");
    		}
    		
    		if (project.information().string_exists("EchosHost"))
    		{
    			sEchosHost = project.information().string_get("EchosHost");
    		}
    		
    		if (project.information().string_exists("EchosLineID"))
    		{
    			iLineID = project.information().int_get("EchosLineID");
    		}

    		// Here the provider is assigned and the model name read before any environment check
    		// or initialization runs.
    		tableModelProvider = project;
    		String sGeometryModelName = tableModelProvider.getModelName(0);

    		// When the environment check fails, the method returns without any message of its own
    		// and XtEchos.initialize is never called.
    		boolean bEchosSetupOK = Environment.getIsEchosEnvironmentSetupOK("Pecos");
    		
    		if (!bEchosSetupOK)
    		{
    			return;
    		}
    		
			boolean bEchosInitializedOk = XtEchos.initialize();
			
			// Same message rules as the export paths: the first failed step wins, and the
			// exception message becomes the title.
			if (!bEchosInitializedOk)
			{
				Exception lastError = XtEchos.getLastInitializeError();
				boolean bLoadLibraryOK = XtEchos.getLoadEposLibraryOK();
				boolean initializeParadigmOK = XtEchos.getInitializeParadigmEnvironmentOK();

				String sError = "Error connecting to Echos";
				if (!bLoadLibraryOK)
				{
					sError = "Error loading Echos library";
				}
				else if (!initializeParadigmOK)
				{
					sError = "Error calling PG_InitializeApplication";
				}

				String sErrorDetails = "";
				if (lastError  != null)
				{
					sErrorDetails = lastError.getMessage();
				}
				
				JOptionPane.showMessageDialog(null, sError, sErrorDetails, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
    		// The import dialog receives the same survey, host, line ID and provider as the export
    		// dialogs.
    		ImportFromEchosDatabaseDialog dialog = new ImportFromEchosDatabaseDialog("Qualavo", sGeometryModelName, sEchosSurvey, sEchosHost, iLineID, tableModelProvider);

    		if (dialog.showDialog())
    		{
    		
    		}		
    	}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
    	
	}
}
