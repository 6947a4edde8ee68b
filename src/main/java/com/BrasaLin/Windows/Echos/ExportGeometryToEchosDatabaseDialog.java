/*
 * Runs a wizard that collects an Echos survey, a line and SHOT/STATION column maps, then exports
 * geometry to the Echos database. The geometry comes from the provider's shot and receiver tables,
 * paired with the chosen solution's models. The two constructors differ only in whether a
 * solution-picking page comes first. Both fill one shared-data object that is handed to every
 * page. Call showDialog after construction: only when the wizard ends with Finish does it read the
 * maps and survey back, export SHOT and then STATION, and report the row counts or the failure in
 * a message box.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.TableExportResult;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtEchosColumnMap;
import com.BrasaLin.Echos.XtParadigmTableTools;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * This dialog enables the user to export shot and receiver geometry from an application solution
 * to the Echos database.
 *
 */
public class ExportGeometryToEchosDatabaseDialog
{
	//******************************************************************************************
	SimpleWizardDialog _dialog;
	/**
	 * Both column-map pages are kept as fields because showDialog reads their edited maps after
	 * the wizard closes.
	 */
	Page_ColumnMap _shotColumnMapPage;
	Page_ColumnMap _receiverColumnMapPage;
	//******************************************************************************************
	Page_EchosSurvey _echosSurveyPage;
	Page_EchosLine _echosLinePage;
	Page_SelectSolution _solutionSelectPage;
	ArrayList<SimpleWizardDialog.Page> _pages;
	/**
	 * One object passed to every page; after Finish, showDialog reads Solution,
	 * EchosSurveyInstance, EchosLineID, EchosSurvey and EchosHost from it, so whatever is left
	 * there decides the export.
	 */
	EchosDatabaseImportExportSharedData _sharedData;
	IShotRecTableModelProvider _tableModelProvider;
	/**
	 * Used only to label the application's row counts in the success message.
	 */
	String _sApp;

	/**
	 * Create an instance of ExportGeometryToEchosDatabaseDialog for the specified solution table.
	 *
	 * @param sApp - Application name that uses the dialog
	 * @param sSolution - Name of the solution table to export
	 * @param sSurvey - Name of the Echos survey
	 * @param sHost - Hostname of the Echos server
	 * @param iLine - Line ID in the Echos survey
	 * @param tableModelProvider - IShotRecTableModelProvider
	 */
	//******************************************************************************************
	public ExportGeometryToEchosDatabaseDialog(
		String sApp,
		String sSolution,
		String sSurvey,
		String sHost,
		int iLine,
		IShotRecTableModelProvider tableModelProvider
		)
	//******************************************************************************************
	{
		try
		{
			// Any setup error is logged through ExceptionMonitor and swallowed, so the constructor
			// always returns and the caller cannot tell from it whether the pages were built.
			_sApp= sApp;
			initializePages(
				false,
				sSolution,
				sSurvey,
				sHost,
				iLine,
				tableModelProvider
				);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Create an instance of ExportGeometryToEchosDatabaseDialog.
	 *
	 * @param sApp - Application name that uses the dialog
	 * @param sSurvey - Name of the Echos survey
	 * @param sHost - Hostname of the Echos server
	 * @param iLine - Line ID in the Echos survey
	 * @param tableModelProvider - IShotRecTableModelProvider
	 */
	//******************************************************************************************
	public ExportGeometryToEchosDatabaseDialog(
		String sApp,
		String sSurvey,
		String sHost,
		int iLine,
		IShotRecTableModelProvider tableModelProvider
		)
	//******************************************************************************************
	{
		try
		{
			_sApp= sApp;
			// Solution starts empty here and the solution page is added, so the export uses
			// whatever Solution holds in shared data when showDialog runs.
			initializePages(
				true,
				"",
				sSurvey,
				sHost,
				iLine,
				tableModelProvider
				);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//******************************************************************************************
	void initializePages(
		boolean bSelectSolution,
		String sSolution,
		String sSurvey,
		String sHost,
		int iLine,
		IShotRecTableModelProvider tableModelProvider
		)
	//******************************************************************************************
	{
		try
		{
			_tableModelProvider= tableModelProvider;

			// A fresh shared-data object per dialog, seeded with the default residual-static maps
			// for shots and receivers.
			_sharedData= new EchosDatabaseImportExportSharedData();
			_sharedData.Solution= sSolution;
			_sharedData.EchosSurvey= sSurvey;
			_sharedData.EchosHost= sHost;
			_sharedData.EchosLineID= iLine;
			_sharedData.ShotColumnMap= XtEchosColumnMap.getDefaultShotResidualStaticMap();
			_sharedData.RecColumnMap= XtEchosColumnMap.getDefaultRecResidualStaticMap();

			_echosSurveyPage= new Page_EchosSurvey(_sharedData);
			_echosLinePage= new Page_EchosLine(_sharedData);
			// The last argument is true here, while the otherwise identical pages in
			// ExportToEchosDatabaseDialog pass false.
			_shotColumnMapPage= new Page_ColumnMap(
				false,
				"SHOT Column map",
				"SHOT",
				_sharedData,
				tableModelProvider,
				true
				);
			_receiverColumnMapPage= new Page_ColumnMap(
				false,
				"STATION Column map",
				"STATION",
				_sharedData,
				tableModelProvider,
				true
				);
			_solutionSelectPage= new Page_SelectSolution(
				_sharedData,
				tableModelProvider
				);

			// List order is the wizard's step order: the optional solution step, then survey,
			// line, SHOT map and STATION map.
			_pages= new ArrayList<SimpleWizardDialog.Page>();
			if (bSelectSolution)
				_pages.add(new SimpleWizardDialog.Page(_solutionSelectPage, "Select Solution", "Solution"));
			_pages.add(new SimpleWizardDialog.Page(_echosSurveyPage, "Echos Survey", "Survey"));
			_pages.add(new SimpleWizardDialog.Page(_echosLinePage, "Echos Line", "Line"));
			_pages.add(new SimpleWizardDialog.Page(_shotColumnMapPage, "SHOT Model", "SHOT"));
			_pages.add(new SimpleWizardDialog.Page(_receiverColumnMapPage, "STATION Model", "STATION"));
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Display the ExportGeometryToEchosDatabaseDialog.
	 *
	 * @return true if the dialog was OK'ed
	 */
	//******************************************************************************************
	public boolean showDialog()
	//******************************************************************************************
	{
		try
		{
			_dialog= new SimpleWizardDialog(
				_pages,
				"Export to Echos SeisDataDB",
				800, 700
				);
			// Finish is read straight after showDialog, so this relies on the wizard call not
			// returning until the user is done; without Finish nothing is exported and false is
			// returned.
			_dialog.showDialog();
			if (!_dialog.Finish)
				return false;

			//perform Echos table export XtParadigm calls here

			TableExportResult shotResult= null;
			TableExportResult recResult= null;

			// The maps come from the pages rather than from shared data, so the pages' current
			// edits are what get exported.
			XtEchosColumnMap shotColumnMap= _shotColumnMapPage.getColumnMap();
			XtEchosColumnMap recColumnMap= _receiverColumnMapPage.getColumnMap();

			boolean bShotExportFailed= false;
			boolean bRecExportFailed= false;
			Exception shotError= null;
			Exception recError= null;

			// The geometry tables do not depend on the solution; only the two model tables below
			// do.
			Table_Abstract shotGeometryTable= _tableModelProvider.getShotTable();
			Table_Abstract recGeometryTable= _tableModelProvider.getRecTable();

			// One index selects both the shot and the receiver model, so both exports use the same
			// solution.
			int iModelIndex= _tableModelProvider.getModelIndex(_sharedData.Solution);
			Table_Abstract shotTable= _tableModelProvider.getShotModel(iModelIndex);
			Table_Abstract recTable= _tableModelProvider.getRecModel(iModelIndex);

			// A missing survey instance stops before any export; the outer catch logs it and
			// returns false with no message box.
			if (_sharedData.EchosSurveyInstance == null)
				throw new Exception("null EchosSurveyInstance");
			String sLine= XtEchos.getLineName(_sharedData.EchosLineID, _sharedData.EchosSurveyInstance);

			try
			{
				// Each export has its own try, so a failure is recorded and then reported to the
				// user instead of ending the method.
				shotResult= XtParadigmTableTools.exportTableColumnGeometryToEchos(shotGeometryTable, shotTable, shotColumnMap, _sharedData.EchosSurvey, sLine, _sharedData.EchosHost);
			}
			catch (Exception error)
			{
				bShotExportFailed= true;
				shotError= error;
				ExceptionMonitor.add(error);
			}

			try
			{
				// STATION is skipped after a SHOT failure, so at most one failure message appears;
				// recResult is left null only on that path.
				if (!bShotExportFailed)
					recResult= XtParadigmTableTools.exportTableColumnGeometryToEchos(recGeometryTable, recTable, recColumnMap, _sharedData.EchosSurvey, sLine, _sharedData.EchosHost);
			}
			catch (Exception error)
			{
				bRecExportFailed= true;
				recError= error;
				ExceptionMonitor.add(error);
			}

			// The summary appears only when both exports succeed. For example, a shot result with
			// NumKeyMatches 118 and NumKeyMisses 2 prints "Matching SHOT Rows  : 118" and "Missing
			// SHOT Rows  : 2".
			if (!bShotExportFailed && !bRecExportFailed)
			{
				StringBuilder sb= new StringBuilder();
				sb.append("Export to Echos Success\n");
				sb.append("SHOT Rows in Echos : " + Integer.toString(shotResult.NumEchosRows) + "\n");
				sb.append("SHOT Rows in " + _sApp + " : " + Integer.toString(shotResult.NumXtGeoRows) + "\n");
				sb.append("Matching SHOT Rows  : " + Integer.toString(shotResult.NumKeyMatches) + "\n");
				sb.append("Missing SHOT Rows  : " + Integer.toString(shotResult.NumKeyMisses) + "\n");
				sb.append("STATION Rows in Echos : " + Integer.toString(recResult.NumEchosRows) + "\n");
				sb.append("STATION Rows in " + _sApp + " : " + Integer.toString(recResult.NumXtGeoRows) + "\n");
				sb.append("Matching STATION Rows  : " + Integer.toString(recResult.NumKeyMatches) + "\n");
				sb.append("Missing STATION Rows  : " + Integer.toString(recResult.NumKeyMisses) + "\n");
				JOptionPane.showMessageDialog(null, sb.toString());
			}
			else if (bShotExportFailed)
			{
				StringBuilder sb= new StringBuilder();
				sb.append("Export to Echos Failed for SHOT\n");
				sb.append(shotError.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
			}
			else if (bRecExportFailed)
			{
				StringBuilder sb= new StringBuilder();
				sb.append("Export to Echos Failed for STATION\n");
				sb.append(recError.getMessage());
				JOptionPane.showMessageDialog(null, sb.toString());
			}

			// True means only that the wizard was finished; an export failure still returns true
			// and is reported through the message box and ExceptionMonitor.
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
}
