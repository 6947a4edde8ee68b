/*
 * Adds a menu holding one item to a given menu bar and opens an ExportDialog when that item is
 * chosen. Its labels come from a static text array that is built once, when the class loads.
 * Failures are passed to ExceptionMonitor instead of being thrown to the caller.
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
	/**
	 * The item that actionPerformed compares each event source against.
	 */
	protected JMenuItem menuItem;
	protected JMenu secondaryMenu;
	
	private static final String[] texts;
	
	// Decodes the interface texts, which are stored in encoded form
	static
	{
		String[] decoded=new String[4];
		int count=0;
		String data="";
		int dataLength=data.length();
		int segmentLength='\u0010';
		int position=-1;
		int key=4;
		boolean lastPart=false;
		
		while(true)
		{
			position++;
			// Each segment is the segmentLength characters after the current position.
			char[] chars=data.substring(position,position+segmentLength).toCharArray();
			
			for(int index=0;index<chars.length;index++)
			{
				int mask;
				
				switch(index%7)
				{
					case 0:
						mask=103;
						break;
					case 1:
						mask=64;
						break;
					case 2:
						mask=42;
						break;
					case 3:
						mask=95;
						break;
					case 4:
						mask=100;
						break;
					case 5:
						mask=17;
						break;
					default:
						mask=47;
						break;
				}
				
				// The mask repeats every seven characters, and each one is combined with the key.
				chars[index]=(char)(chars[index]^(key^mask));
			}
			
			decoded[count++]=new String(chars).intern();
			
			// The character after a segment holds the next segment's length, and the increment at
			// the top of the loop steps past it.
			if((position+=segmentLength)<dataLength)
			{
				segmentLength=data.charAt(position);
				continue;
			}
			
			if(lastPart)
				break;
			
			data="";
			dataLength=data.length();
			segmentLength='\t';
			position=-1;
			// A second block is read with its own key, and lastPart ends the loop after that
			// block.
			key=50;
			lastPart=true;
		}
		
		texts=decoded;
	}
	
	public SyntheticMenu(JMenuBar menuBar)
	{
		menu=new JMenu(texts[2]);
		secondaryMenu=new JMenu(texts[1]);
		
		try
		{
			menuBar.add(menu);
			// If addMenuItem returns null, menuItem stays null and no click opens the dialog.
			menuItem=addMenuItem(menu,texts[3]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected JMenuItem addMenuItem(JMenu menu,String text)
	{
		JMenuItem menuItem;
		
		try
		{
			menuItem=new JMenuItem(text);
			menu.add(menuItem);
			menuItem.addActionListener(this);
			return(menuItem);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
		return(null);
	}
	
	protected void raiseError() throws Exception
	{
		Exception exception;
		
		try
		{
			exception=new Exception(texts[0]);
			// The throw is caught right away, so the exception is only recorded and never reaches
			// the caller.
			throw(exception);
		}
		catch(Exception e)
		{
			exception=e;
		}
		
		ExceptionMonitor.add(exception);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		ExportDialog dialog;
		
		try
		{
			// Every item from addMenuItem reports to this listener, so only the constructor's item
			// opens the dialog.
			if(event.getSource()==menuItem)
				dialog=new ExportDialog();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
