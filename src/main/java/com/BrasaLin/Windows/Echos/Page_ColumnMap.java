/*
 * Wraps a column map widget as one wizard page for either the SHOT model or the STATION model,
 * chosen by the model name string. activatePage loads the survey line into the widget when it has
 * changed and pushes the matching shared map into the widget. leavingPage writes the widget's map
 * back into the shared data. When both shared maps hold exactly one value entry, the station entry
 * takes the shot entry's attribute and default-value settings and keeps its own event, and on
 * activation it also takes the shot entry's column name.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtEchosColumnMap;
import com.BrasaLin.Echos.XtEchosColumnMapEntry;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Page_ColumnMap extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{
	XtEchosColumnMapWidget _columnMapWidget;
	EchosDatabaseImportExportSharedData _data;
	/**
	 * Compared with exactly "SHOT" and "STATION"; any other value matches neither branch, so the
	 * page neither loads nor stores a map.
	 */
	String _sEchosModelName;
	/**
	 * These cache the survey, line and host last loaded into the widget. They start empty, so the
	 * first activation reloads unless all three shared values are empty too.
	 */
	String _sSurvey = "";
	String _sLine = "";
	String _sHost = "";

	public Page_ColumnMap(boolean bImport, String sTitle, String echosModelName, EchosDatabaseImportExportSharedData data, IShotRecTableModelProvider tableModelProvider, boolean bGeometryExport)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			_sEchosModelName = echosModelName;
			_data = data;
			_columnMapWidget = new XtEchosColumnMapWidget(bImport, sTitle, echosModelName, data, tableModelProvider, bGeometryExport);
			addComponent(_columnMapWidget, 0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public XtEchosColumnMap getColumnMap()
	{
		return _columnMapWidget.getColumnMap();
	}

	public void leavingPage()
	{
		try
		{
			// This sync runs before the widget's map is written back, so it uses the maps that are
			// already in the shared data.
			if(_data.ShotColumnMap.valueEntries().size() == 1 && _data.RecColumnMap.valueEntries().size() == 1)
			{
				XtEchosColumnMapEntry shotEntry = _data.ShotColumnMap.valueEntries().get(0);
				XtEchosColumnMapEntry recEntry = _data.RecColumnMap.valueEntries().get(0);
				String sRecEvent = recEntry.getEchosEvent(); 
				// The station entry keeps its own event but takes the attribute from the shot
				// entry.
				String sRecAttribute = shotEntry.getEchosAttribute();
				boolean bUseDefaultValue = shotEntry.getUseDefaultValueOnError();
				float fDefaultValue = shotEntry.getDefaultValue();
				recEntry.setEchosEventAttribute(sRecEvent, sRecAttribute);
				recEntry.setUseDefaultValueOnError(bUseDefaultValue);
				recEntry.setDefaultValue(fDefaultValue);
			}
			// The shared shot map is replaced by the widget's map, and for a single entry the
			// default-value flag and value come from the widget controls, not from the entry.
			if(_sEchosModelName.equals("SHOT"))
			{
				_data.ShotColumnMap = _columnMapWidget.getColumnMap();
				if(_data.ShotColumnMap.valueEntries().size() == 1)
				{
					XtEchosColumnMapEntry shotEntry = _data.ShotColumnMap.valueEntries().get(0);
					shotEntry.setUseDefaultValueOnError(_columnMapWidget.getUseDefaultValue());
					shotEntry.setDefaultValue(_columnMapWidget.getDefaultValue());
				}
			}
			if(_sEchosModelName.equals("STATION"))
			{
				_data.RecColumnMap = _columnMapWidget.getColumnMap();
				if(_data.RecColumnMap.valueEntries().size() == 1)
				{
					XtEchosColumnMapEntry recEntry = _data.RecColumnMap.valueEntries().get(0);
					recEntry.setUseDefaultValueOnError(_columnMapWidget.getUseDefaultValue());
					recEntry.setDefaultValue(_columnMapWidget.getDefaultValue());
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	public void activatePage()
	{
		try
		{
			String sLine = XtEchos.getLineName(_data.EchosLineID, _data.EchosSurveyInstance);
			// The widget is reloaded only when the survey, line name or host differs from the
			// cached values, so returning to the page without changes keeps what the widget
			// already shows.
			boolean bReloadSurveyInfo = !_data.EchosSurvey.equals(_sSurvey) || !sLine.equals(_sLine) || !_data.EchosHost.equals(_sHost);
			if(bReloadSurveyInfo)
			{
				_columnMapWidget.setEchosLine(_data.EchosSurvey, sLine, _data.EchosHost);
				_sSurvey = _data.EchosSurvey;
				_sLine = sLine;
				_sHost = _data.EchosHost;
			}
			// The solution is pushed on every activation because the solution page may have
			// changed it since the last visit.
			_columnMapWidget.setSolution(_data.Solution);

			if(_sEchosModelName.equals("SHOT"))
			{
				_columnMapWidget.setColumnMap(_data.ShotColumnMap);				
				if(_data.ShotColumnMap.valueEntries().size() == 1)
				{
					XtEchosColumnMapEntry shotEntry = _data.ShotColumnMap.valueEntries().get(0);
					_columnMapWidget.setUseDefaultValue(shotEntry.getUseDefaultValueOnError());
					_columnMapWidget.setDefaultValue(shotEntry.getDefaultValue());
				}
			}
			if(_sEchosModelName.equals("STATION"))
			{
				// The shot settings and column name are copied into the station entry before
				// setColumnMap, so the widget opens with a station entry that mirrors the shot
				// choice.
				if(_data.ShotColumnMap.valueEntries().size() == 1 && _data.RecColumnMap.valueEntries().size() == 1)
				{
					XtEchosColumnMapEntry shotEntry = _data.ShotColumnMap.valueEntries().get(0);
					XtEchosColumnMapEntry recEntry = _data.RecColumnMap.valueEntries().get(0);
					String sRecEvent = recEntry.getEchosEvent(); 
					String sRecAttribute = shotEntry.getEchosAttribute();
					boolean bUseDefaultValue = shotEntry.getUseDefaultValueOnError();
					float fDefaultValue = shotEntry.getDefaultValue();
					recEntry.setEchosEventAttribute(sRecEvent, sRecAttribute);
					recEntry.setUseDefaultValueOnError(bUseDefaultValue);
					recEntry.setDefaultValue(fDefaultValue);
					recEntry.setColumnName(shotEntry.getColumnName());
				}
				_columnMapWidget.setColumnMap(_data.RecColumnMap);				
				if(_data.RecColumnMap.valueEntries().size() == 1)
				{
					XtEchosColumnMapEntry recEntry = _data.RecColumnMap.valueEntries().get(0);
					_columnMapWidget.setUseDefaultValue(recEntry.getUseDefaultValueOnError());
					_columnMapWidget.setDefaultValue(recEntry.getDefaultValue());
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Advancing depends on the widget's error check; if the check throws, the method returns true
	 * and the user can still move on.
	 */
	public boolean okayToGoToNextPage()
	{
		try
		{
			boolean bOk = _columnMapWidget.checkForErrors();
			return bOk;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return true;
		}
	}
	public void dialogJustOpened()
	{
	}

	public GenericObjectListener listener()
	{
		return null;
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
	}

}
