/*
 * A horizontal split-pane tab for choosing an XLS or XLSX spreadsheet. The left side holds a file
 * picker and a reload button, and the right side is an empty vertical layout. Picking a file
 * reaches handleGenericObjectListener and pressing the button reaches actionPerformed. Both then
 * call loadSelectedFile, which chooses a loader by the file name's ending. Failures go to
 * ExceptionMonitor and are not rethrown. A failing builder leaves its side of the split as null.
 */
package com.BrasaLin.Windows.Spreadsheet;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SpreadsheetImportWidget extends JSplitPane implements ActionListener,GenericObjectListener.Listener,ISaveableFrame
{
	protected FileWidget m_fileWidget;
	protected JButton m_btnReloadFile;
	
	@Override
	public String TAB_NAME()
	{
		return "com.BrasaLin.Windows.Spreadsheet.SpreadsheetImportWidget";
	}
	
	@Override
	public String TAB_LABEL()
	{
		return "Spreadsheet";
	}
	
	@Override
	public String TAB_DESCRIPTION()
	{
		return "Spreadsheet";
	}
	
	@Override
	public boolean TAB_UNIQUE()
	{
		return false;
	}
	
	public SpreadsheetImportWidget()
	{
		// HORIZONTAL_SPLIT places the left and right components side by side.
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			setLeftComponent(createLeft());
			setRightComponent(createRight());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JComponent createLeft()
	{
		try
		{
			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			
			// This widget is passed as the last argument. handleGenericObjectListener reacts only
			// when the sender is this exact FileWidget instance.
			m_fileWidget=new FileWidget(false,false,0,"Select XLS or XLSX file",this);
			main.addComponent(m_fileWidget,0);
			
			// The button's listener is this widget, and actionPerformed tells it apart by
			// comparing the event source with this field.
			m_btnReloadFile=main.createButton("Reload selected file",this,0);
			
			main.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(main,-2,null,true);
							
			return(main);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return(null);
		}
	}
	
	protected JComponent createRight()
	{
		try
		{
			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			
			
			
			Tools_FontChanger.changeSizeOfFont(main,-2,null,true);
			
			return(main);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return(null);
		}
	}
	
	public boolean loadXLS()
	{
		return(true);
	}
	
	public boolean loadXLSX()
	{
		return(true);
	}
	
	public void loadSelectedFile()
	{
		try 
		{
			// If createLeft failed, m_fileWidget is null and this throws. The catch below logs it.
			String fileName=m_fileWidget.getText();
			boolean ok=false;
			
			// The suffix tests are case-sensitive. "a.xls" matches only this test and "a.xlsx"
			// matches only the next one, because "xlsx" does not end in "xls". "A.XLS" or any
			// other ending matches neither, so nothing is loaded.
			if(fileName.endsWith("xls"))
			{
				ok=loadXLS();
			}
			
			if(fileName.endsWith("xlsx"))
			{
				ok=loadXLSX();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender,Object data)
	{
		try 
		{
			// Notifications from any other sender are ignored.
			if(sender!=m_fileWidget)
			{
				return;
			}
			
			loadSelectedFile();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try 
		{
			// Events from any other source fall through and do nothing.
			if(e.getSource()==m_btnReloadFile)
			{
				loadSelectedFile();
				return;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
