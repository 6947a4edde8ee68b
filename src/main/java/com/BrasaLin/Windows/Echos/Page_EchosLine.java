/*
 * Wizard page for choosing an Echos line. On activation it loads the survey from the shared
 * survey, host and type into the line widget, and on Next it stores the selected line ID back into
 * the shared data.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Page_EchosLine extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{
	protected EchosDatabaseImportExportSharedData _data;
	protected EchosLineWidget m_echosLineWidget;
	/**
	 * These cache the survey name, host and type that were last loaded. They start as empty
	 * strings and -1.
	 */
	protected String _sSurveyName = "";
	protected String _sHostName = "";
	protected int _iSurveyType = -1;

	
	public Page_EchosLine(EchosDatabaseImportExportSharedData data)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			_data = data;
			m_echosLineWidget = new EchosLineWidget();
			addComponent(m_echosLineWidget, 0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void leavingPage()
	{
	}

	public void activatePage()
	{
		try
		{
			// If the survey or host is empty, nothing is loaded and the widget keeps its earlier
			// content.
			boolean bValidSurvey = (_data.EchosSurvey.length() > 0 && _data.EchosHost.length() > 0);
			if(bValidSurvey)
			{
				boolean bCreateSurvey = true;
				// The survey is loaded again only when the survey, host or type differs from the
				// last load, because reloading also resets the selection to the shared line ID.
				if(_sSurveyName.equals(_data.EchosSurvey) && _sHostName.equals(_data.EchosHost) && _iSurveyType == _data.EchosSurveyType)
					bCreateSurvey = false;

				if(bCreateSurvey)
				{
					// The survey instance is stored in the shared data, and later pages and the
					// dialog pass it to XtEchos.getLineName.
					_data.EchosSurveyInstance = XtEchos.getParadigmSurvey(_data.EchosSurvey, _data.EchosHost, _data.EchosSurveyType);
					m_echosLineWidget.setSurvey(_data.EchosSurveyInstance);
					m_echosLineWidget.setLineID(_data.EchosLineID);
					_sSurveyName = _data.EchosSurvey;
					_sHostName = _data.EchosHost;
					_iSurveyType = _data.EchosSurveyType;
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public boolean okayToGoToNextPage()
	{
		try
		{
			String sLine = m_echosLineWidget.getSelectedName(); 
			// An empty selected name blocks the next page, and the shared line ID changes only
			// when a name is selected.
			if(sLine.length() == 0 || sLine.length() == 0)
				return false;
			_data.EchosLineID = m_echosLineWidget.getSelectedID();
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false ;
		}
	}
	
	public void dialogJustOpened()
	{
	}

	public GenericObjectListener listener()
	{
		return null;
	}

	/**
	 * Forwards to handleGenericObjectListener, which has an empty body.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			handleGenericObjectListener(null, null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
	}

}
