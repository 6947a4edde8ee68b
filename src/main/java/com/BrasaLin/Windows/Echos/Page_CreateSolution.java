/*
 * Wizard page with a text field for the solution name and a red status label. When the user leaves
 * with Next, it checks the name and writes it into the shared data that the import dialog later
 * uses to find or create the model. The other page hooks do nothing.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_CreateSolution extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener, ItemListener
{

	EchosDatabaseImportExportSharedData _data;
	JTextField _txtSolution = new JTextField();
	JLabel _lblSolution = new JLabel("Create Solution:");
	IShotRecTableModelProvider _tableModelProvider;
	JLabel _lblStatus = new JLabel("Status:");
	String _sAppName;

	public Page_CreateSolution(String sAppName, EchosDatabaseImportExportSharedData data, IShotRecTableModelProvider tableModelProvider, String sDefaultName)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			_sAppName = sAppName;
			_tableModelProvider = tableModelProvider; 
			_data = data;
			GridLayoutWidget gridWidget = createGridLayoutWidget(0, "", 10);
			Dimension dim = new Dimension();
			dim.height = 40;
			dim.width = 200;
			_txtSolution.setName(sDefaultName);
			_lblSolution.setMaximumSize(dim);
			_txtSolution.setMaximumSize(dim);
			_lblSolution.setMinimumSize(dim);
			_txtSolution.setMinimumSize(dim);
			_lblStatus.setForeground(Color.red);
			_txtSolution.setText(sDefaultName);

			gridWidget.addComponent(_lblSolution, 0, 0);
			gridWidget.addComponent(_txtSolution, 0, 1);
			gridWidget.addComponent(_lblStatus, 2, 0);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Always returns true, whatever the page shows.
	 */
	public boolean getOverwriteExistingSolution()
	{
		return true;
	}

	public void leavingPage()
	{
	}

	public void activatePage()
	{
	}

	/**
	 * Rejects an empty name and shows a message in the status label. Otherwise, for the app name
	 * "Pecos" it stores "Imported:" plus the name, so "Echos" becomes "Imported:Echos", clears the
	 * status and allows the next page.
	 */
	public boolean okayToGoToNextPage()
	{
		try
		{
			String sSolutionName = _txtSolution.getText();
			if(sSolutionName.length() < 1)
			{
				_lblStatus.setText("Invalid Solution Name");
				return false;
			}
			String sDescription = sSolutionName;
			if(_sAppName.equals("Pecos"))
				sDescription = "Imported:" + sSolutionName;
			_data.Solution = sDescription;
			_lblStatus.setText("");
			return true;
		}
		catch(Exception error)
		{
			// If anything throws, the method returns false and the user stays on the page.
			ExceptionMonitor.add(error);
			return false;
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

	public void itemStateChanged(ItemEvent e)
	{
	}




}
