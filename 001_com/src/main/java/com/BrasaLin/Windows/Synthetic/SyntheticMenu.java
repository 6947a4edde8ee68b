/*
 * Adds one menu holding one item to a given menu bar, and opens a new SyntheticWindow each time
 * that item is clicked. The menu and item texts come from a string table that the static
 * initializer fills when the class loads. Every method catches its own exceptions and passes them
 * to ExceptionMonitor instead of throwing them to the caller.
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
	protected JMenu menu;
	protected JMenuItem menuItem;
	
	protected JMenu subMenu;
	
	/**
	 * If menuBar.add throws, the item is never created and menuItem stays null, so clicks can
	 * never match it in actionPerformed.
	 */
	public SyntheticMenu(JMenuBar menuBar)
	{
		menu=new JMenu(strings[0]);
		subMenu=new JMenu(strings[3]);
		
		try
		{
			menuBar.add(menu);
			
			menuItem=addMenuItem(menu,strings[1]);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Registers this object as the listener, so its clicks reach actionPerformed. Returns null
	 * when creating or adding the item fails.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String text) 
	{
		try
		{
			JMenuItem menuItem=new JMenuItem(text);
			
			menu.add(menuItem);
			
			menuItem.addActionListener(this);
			
			return menuItem;
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
		
		return null;
	}

	/**
	 * The exception is caught in the same method, so it is only recorded by ExceptionMonitor and
	 * the method returns normally despite its throws clause.
	 */
	protected void throwError() throws Exception
	{
		try
		{
			throw(new Exception(strings[2]));
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			// Compares by identity, so only the item stored in menuItem opens a window. Other
			// items added through addMenuItem are ignored here.
			if(actionEvent.getSource()==menuItem)
			{
				new SyntheticWindow();
			}
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	private final static String strings[];
	
	// Decodes the string table used for menu texts
	static
	{
		String[] decoded=new String[4];
		int count=0;
		String data="";
		int dataLength=data.length();
		char chunkLength='\t';
		int position=-1;
		int key=75;
		boolean secondSection=false;
		
		while(true)
		{
			position++;
			char[] chars=data.substring(position,position+chunkLength).toCharArray();
			
			for(int index=0;index<chars.length;index++)
			{
				int mask;
				
				switch(index%7)
				{
					case 0:
						mask=102;
						break;
					case 1:
						mask=6;
						break;
					case 2:
						mask=28;
						break;
					case 3:
						mask=16;
						break;
					case 4:
						mask=16;
						break;
					case 5:
						mask=7;
						break;
					default:
						mask=24;
						break;
				}
				
				chars[index]=(char)(chars[index]^(key^mask));
			}
			
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			
			if(position<dataLength)
			{
				chunkLength=data.charAt(position);
				continue;
			}
			
			if(secondSection)
			{
				break;
			}
			
			data="";
			dataLength=data.length();
			chunkLength='\u0010';
			position=-1;
			key=6;
			secondSection=true;
		}
		
		strings=decoded;
	}
}
