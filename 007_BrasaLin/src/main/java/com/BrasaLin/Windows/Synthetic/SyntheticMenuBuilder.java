package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenuBuilder implements ActionListener
{
	protected JMenu menu,secondaryMenu;
	protected JMenuItem menuItem;
	private static final String[] labels;
	/* Decode the packed label strings */
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0004';
		int position = -1;
		int key = 65;
		boolean lastPart = false;
		while(true)
		{
			position++;
			char[] chars = packed.substring(position,position+chunkLength).toCharArray();
			for(int k=0;k<chars.length;k++)
			{
				int mask;
				switch(k%7)
				{
					case 0:
						mask = 35;
						break;
					case 1:
						mask = 94;
						break;
					case 2:
						mask = 116;
						break;
					case 3:
						mask = 91;
						break;
					case 4:
						mask = 115;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 26;
						break;
				}
				chars[k] = (char)(chars[k]^(key^mask));
			}
			decoded[count++] = new String(chars).intern();
			if((position+=chunkLength)<packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if(lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0010';
			position = -1;
			key = 51;
			lastPart = true;
		}
		labels = decoded;
	}

	/** Constructor for synthetic menu builder
	 * @param bar Menu bar to add to */
	public SyntheticMenuBuilder(JMenuBar bar)
	{
		menu = new JMenu(labels[1]);
		secondaryMenu = new JMenu(labels[0]);
		try
		{
			bar.add(menu);
			menuItem = addMenuItem(menu,labels[3]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Add a menu item
	 * @param menu Menu to add item to
	 * @param label Item label
	 * @return Menu item */
	protected JMenuItem addMenuItem(JMenu menu,String label)
	{
		try
		{
			JMenuItem mi = new JMenuItem(label);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/** Record an error with the exception monitor */
	protected void raiseError() throws Exception
	{
		try
		{
			throw new Exception(labels[2]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Handle a menu item selection
	 * 
	 * @param e Event */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == menuItem)
			{
				new SyntheticWindow();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
