/*
 * Adds a file menu with one item to a given menu bar; choosing that item constructs an
 * ExportSettingsDialog. One shared listener, this object, handles every item, and any failure is
 * sent to ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenu
implements ActionListener
{
	protected JMenu fileMenu;
	protected JMenuItem openItem;
	protected JMenu helpMenu;

	public SyntheticMenu(JMenuBar menuBar)
	{
		fileMenu=new JMenu(strings[1]);
		helpMenu=new JMenu(strings[2]);
		try
		{
			menuBar.add(fileMenu);			
			openItem=addItem(fileMenu,strings[0]);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Protected Methods	
	protected JMenuItem addItem(JMenu parent,String text)
	{
		JMenuItem result;
		try
		{
			result=new JMenuItem(text);
			parent.add(result);
			result.addActionListener(this);
		}
		catch (Exception exception)
		{
			result=null;
			ExceptionMonitor.add(exception);
		}
		return result;
	}
	/**
	 * The exception is caught inside the method itself, so despite the throws clause nothing
	 * reaches the caller; it is only recorded.
	 */
	protected void raiseError()
	throws Exception
	{
		try
		{
			throw new Exception(strings[3]);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Implement ActionListener
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// The new dialog is not stored, so nothing here keeps a reference to it.
			if (event.getSource()==openItem)
				new ExportSettingsDialog();
			else
				;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Private Static strings
	private static final String[] strings;
	static
	{
		// Decodes four strings with the same run-length and XOR scheme as ParameterDialog, using
		// its own table, keys and masks.
		String[] codes=new String[4];
		int count=0;
		String encoded="";
		int length="".length();
		int key=21;
		int mask=89;
		boolean secondPart=false;
		int subindex=-1;
		while (true)
		{
			subindex++;
			char[] c=encoded.substring(subindex,subindex+key).toCharArray();
			for (int index=0;index<c.length;index++)
				c[index]^=mask^new char[]{'x','C','o','P','>',';','_'}[index%7];
			codes[count++]=new String(c).intern();
			subindex+=key;
			if (subindex<length)
				key=encoded.charAt(subindex);
			else if (secondPart)
				break;
			else
			{
				//switch over to the second encoded block
				encoded="";
				length="".length();
				key=4;
				mask=98;
				secondPart=true;
				subindex=-1;
			}
		}
		strings=codes;
	}
}
