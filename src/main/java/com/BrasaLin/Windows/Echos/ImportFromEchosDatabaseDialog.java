/*
 * Runs a wizard that collects an Echos survey, a line and the SHOT and STATION column maps, then
 * imports the mapped columns into a shot model table and a receiver model table and saves them.
 * Both constructors fill one EchosDatabaseImportExportSharedData object that every page reads and
 * writes, so choices made on earlier pages reach later ones. After the wizard finishes, showDialog
 * finds or creates the model by solution name. It imports shot columns first, imports station
 * columns only if the shot step succeeded, and reports the row counts or the failure in a message
 * box. Exceptions go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.TableExportResult;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtEchosColumnMap;
import com.BrasaLin.Echos.XtEchosColumnMapEntry;
import com.BrasaLin.Echos.XtParadigmTableTools;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ImportFromEchosDatabaseDialog
{	
	
	SimpleWizardDialog _dialog;

	Page_ColumnMap _shotColumnMapPage;
	Page_ColumnMap _receiverColumnMapPage;
	Page_EchosSurvey _echosSurveyPage;
	Page_EchosLine _echosLinePage;
	Page_CreateSolution _solutionCreatePage;
	ArrayList<SimpleWizardDialog.Page> _pages;
	EchosDatabaseImportExportSharedData _sharedData;
	IShotRecTableModelProvider _tableModelProvider;
	String _sApp;
	
	/**
	 * Builds the wizard without the solution page, so sGeometryModelName is used unchanged as the
	 * solution name when the import runs.
	 */
	public ImportFromEchosDatabaseDialog(String sApp, String sGeometryModelName, String sSurvey, String sHost, int iLine, IShotRecTableModelProvider tableModelProvider)
	{
		try
		{
			_sApp = sApp;
			initializePages(false, sGeometryModelName, sSurvey, sHost, iLine, tableModelProvider);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Adds the Select Solution page as the first page and starts with an empty solution name,
	 * which Page_CreateSolution.okayToGoToNextPage fills in when the user moves past that page.
	 */
	public ImportFromEchosDatabaseDialog(String sApp, String sSurvey, String sHost, int iLine, IShotRecTableModelProvider tableModelProvider)
	{
		try
		{
			_sApp = sApp;
			initializePages(true, "", sSurvey, sHost, iLine, tableModelProvider);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * All pages get the same _sharedData instance, and both column maps start from the default
	 * residual static maps until a column map page replaces them.
	 */
	void initializePages(boolean bSelectModel, String sDefaultModel, String sSurvey, String sHost, int iLine, IShotRecTableModelProvider tableModelProvider)
	{
		try
		{
			_tableModelProvider = tableModelProvider;
			_sharedData = new EchosDatabaseImportExportSharedData();
			_sharedData.Solution = sDefaultModel;
			_sharedData.EchosSurvey = sSurvey;
			_sharedData.EchosHost = sHost;
			_sharedData.EchosLineID = iLine;
			_sharedData.ShotColumnMap = XtEchosColumnMap.getDefaultShotResidualStaticMap();
			_sharedData.RecColumnMap = XtEchosColumnMap.getDefaultRecResidualStaticMap();

			_echosSurveyPage = new Page_EchosSurvey(_sharedData);
			_echosLinePage = new Page_EchosLine(_sharedData);
			// The two column map pages differ only in title and model name, and the model name
			// ("SHOT" or "STATION") decides which shared map each page loads and stores.
			_shotColumnMapPage = new Page_ColumnMap(true, "SHOT Column map", "SHOT", _sharedData, tableModelProvider, false);
			_receiverColumnMapPage = new Page_ColumnMap(true, "STATION Column map", "STATION", _sharedData, tableModelProvider, false);
			String sModelName = "Echos";
			// The app name "Pecos" makes the solution page store names as "Imported:" plus the
			// typed name.
			_solutionCreatePage = new Page_CreateSolution("Pecos", _sharedData, tableModelProvider, sModelName);

			_pages = new ArrayList<SimpleWizardDialog.Page>();
			// The order of the adds is the order of the wizard steps, and the solution page comes
			// first only when bSelectModel is set.
			if(bSelectModel)
				_pages.add(new SimpleWizardDialog.Page(_solutionCreatePage,"Select Solution", "Solution"));
			_pages.add(new SimpleWizardDialog.Page(_echosSurveyPage, "Echos Survey", "Survey"));
			_pages.add(new SimpleWizardDialog.Page(_echosLinePage, "Echos Line", "Line"));
			_pages.add(new SimpleWizardDialog.Page(_shotColumnMapPage, "SHOT Model", "SHOT"));
			_pages.add(new SimpleWizardDialog.Page(_receiverColumnMapPage, "STATION Model",  "RECEIVER"));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}


	public String getSolutionDescription()
	{
		return _sharedData.Solution;
	}

	public boolean showDialog()
	{
		try
		{
			_dialog = new SimpleWizardDialog(_pages, "Import from Echos SeisDataDB", 800, 700);
			_dialog.showDialog();
			// If the wizard is closed without Finish, nothing is imported and the method returns
			// false.
			if(!_dialog.Finish)
				return false;
			TableExportResult shotResult = null;
			TableExportResult recResult = null;
			// The maps are read from the page widgets here, not from _sharedData.
			XtEchosColumnMap shotColumnMap = _shotColumnMapPage.getColumnMap();
			XtEchosColumnMap recColumnMap = _receiverColumnMapPage.getColumnMap();
			boolean bShotExportFailed = false;
			boolean bRecExportFailed = false;
			Exception shotError = null; 
			Exception recError = null;
			Table_Abstract shotGeometryTable = _tableModelProvider.getShotTable();
			Table_Abstract recGeometryTable = _tableModelProvider.getRecTable();
			// A negative index means no model has this name, so one is created and its index is
			// used. For example, if "Imported:Echos" is absent, getModelIndex gives -1 and
			// createModel supplies the new index.
			int iModelIndex = _tableModelProvider.getModelIndex(_sharedData.Solution);
			if(iModelIndex < 0)
				iModelIndex = _tableModelProvider.createModel(_sharedData.Solution);
			Table_Abstract shotTable = _tableModelProvider.getShotModel(iModelIndex);
			Table_Abstract recTable = _tableModelProvider.getRecModel(iModelIndex);
			// The line name comes from the line ID chosen on the line page and the survey instance
			// that page loaded.
			String sLine = XtEchos.getLineName(_sharedData.EchosLineID, _sharedData.EchosSurveyInstance);


			try
			{
				shotResult = XtParadigmTableTools.importTableColumnFromEchos(	shotGeometryTable,  
																				shotTable,
																				shotColumnMap,
																				_sharedData.EchosSurvey,
																				sLine,
																				_sharedData.EchosHost);

				// The column names of the map's value entries are collected and passed to
				// saveModelTable together with the shot table.
				List<XtEchosColumnMapEntry> keyEntries = shotColumnMap.valueEntries();
				List<String> columns = new ArrayList<String>();
				for(XtEchosColumnMapEntry entry : keyEntries)
				{
					String sColumnName = entry.getColumnName();
					columns.add(sColumnName);
				}
				_tableModelProvider.saveModelTable(shotTable, _sharedData.Solution, columns);
			}
			catch(Exception error)
			{
				bShotExportFailed = true;
				shotError = error;
				ExceptionMonitor.add(error);
			}

			try
			{
				// When the shot step failed, the station import is skipped and recResult stays
				// null, so only the shot failure is reported.
				if(!bShotExportFailed)
				{
					recResult = XtParadigmTableTools.importTableColumnFromEchos(	recGeometryTable,  
																				recTable,
																				recColumnMap,
																				_sharedData.EchosSurvey,
																				sLine,
																				_sharedData.EchosHost);

					List<XtEchosColumnMapEntry> keyEntries = recColumnMap.valueEntries();
					List<String> columns = new ArrayList<String>();
					for(XtEchosColumnMapEntry entry : keyEntries)
					{
						String sColumnName = entry.getColumnName();
						columns.add(sColumnName);
					}
					_tableModelProvider.saveModelTable(recTable, _sharedData.Solution, columns);
				}
			}
			catch(Exception error)
			{
				bRecExportFailed = true;
				recError = error;
				ExceptionMonitor.add(error);
			}

			// Both results are read only in this branch, where both import calls returned without
			// throwing.
			if(!bShotExportFailed && !bRecExportFailed)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Success\n");
				sb.append("SHOT Rows in Echos : " + Integer.toString(shotResult.NumEchosRows) + "\n");
				sb.append("SHOT Rows in " + _sApp + " : " + Integer.toString(shotResult.NumXtGeoRows) + "\n");
				sb.append("Matching SHOT Rows  : " + Integer.toString(shotResult.NumKeyMatches) + "\n");
				sb.append("Missing SHOT Rows  : " + Integer.toString(shotResult.NumKeyMisses) + "\n");
				sb.append("STATION Rows in Echos : " + Integer.toString(recResult.NumEchosRows) + "\n");
				sb.append("STATION Rows in " + _sApp + " : " + Integer.toString(recResult.NumXtGeoRows) + "\n");
				sb.append("Matching STATION Rows  : " + Integer.toString(recResult.NumKeyMatches) + "\n");
				sb.append("Missing STATION Rows  : " + Integer.toString(recResult.NumKeyMisses) + "\n");
				JOptionPane.showMessageDialog(null, sb.toString());
				return true;
			}
			else if(bShotExportFailed)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Failed for SHOT\n");
				sb.append(shotError.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				return false;
			}
			else if(bRecExportFailed)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Import from Echos Failed for STATION\n");
				sb.append(recError.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
				return false;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
		return true;
	}


}
