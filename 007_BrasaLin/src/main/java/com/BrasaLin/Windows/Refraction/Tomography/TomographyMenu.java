/*
 * Adds a tomography menu with three items to the given menu bar and listens to those items itself.
 * A click is matched to its item by object identity, and the shared component manager is asked to
 * show the component class tied to that item. All menu and item labels come from a string table
 * decoded once in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements java.awt.event.ActionListener
{
	protected JMenu	      menu;
	protected JMenuItem	  traceItem;
	protected JMenuItem	  staticsItem;
	protected JMenuItem	  extraItem;
	protected JMenuItem	  velocityItem;
	protected JMenuItem	  elevationItem;

	/**
	 * The menu and the component requests read this table by fixed index, so the order in which
	 * chunks are decoded fixes each label.
	 */
	private  static  final   String[]	strings;

	static
	{
		// the string table is stored encoded in two parts, each with its own key
		String[]  decoded = new String[10];
		int  count = 0;
		String  data = "";
		int  dataLength = data.length();
		// The first chunk's length is set here; later chunk lengths are read from the char that
		// follows each chunk.
		int  chunkLength = '\u0015';
		int  position = -1;
		int  key = 55;
		boolean  lastPart = false;

		while (true)
		{
			position++;
			char[]  chars = data.substring(position, position + chunkLength).toCharArray();

			for (int j = 0;  j < chars.length;  ++j)
			{
				int  mask;
				switch (j % 7)
				{
					case 0:  mask = 69;  break;
					case 1:  mask = 86;  break;
					case 2:  mask = 29;  break;
					case 3:  mask = 67;  break;
					case 4:  mask = 21;  break;
					case 5:  mask = 65;  break;
					default: mask = 77;  break;
				}
				// The mask cycles with period 7 by position within the chunk, and each char is
				// XORed with both key and mask.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}

			if (lastPart)  break;

			data = "";
			dataLength = data.length();
			// The second part restarts at position -1 with its own first length and key.
			chunkLength = '\b';
			position = -1;
			key = 18;
			lastPart = true;
		}

		strings = decoded;
	}

	public TomographyMenu(JMenuBar menuBar)
	{
		// The menu is created outside the try, so the field is set even if attaching it or its
		// items fails.
		menu = new JMenu(strings[7]);
		try
		{
			menuBar.add(menu);
			// Items appear in the order statics, elevation, separator, velocity.
			staticsItem = createItem(menu, strings[9]);
			elevationItem = createItem(menu, strings[1]);
			menu.addSeparator();
			velocityItem = createItem(menu, strings[5]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Adds the item to parent and registers this menu as its listener; on failure it returns null,
	 * and a null field can never match an event source in actionPerformed.
	 */
	protected JMenuItem createItem(JMenu parent, String title)
	{
		try
		{
			JMenuItem item = new JMenuItem(title);
			parent.add(item);
			item.addActionListener(this);
			return item;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent aev)
	{
		try
		{
			IComponentManager mgr = SharedApplicationData.singleton().getComponentManager();
			// Sources that match none of the three fields, such as items created elsewhere, are
			// ignored.
			if (aev.getSource() == velocityItem)
				mgr.showComponent(EchosSampleOps.class.getName(), strings[8], strings[4], true);
			else if (aev.getSource() == staticsItem)
				mgr.showComponent(EchosValueType.class.getName(), strings[2], strings[6], true);
			else if (aev.getSource() == elevationItem)
				mgr.showComponent(ElevationAdjuster.class.getName(), strings[3], strings[0], true);
		}
		catch(Exception exception) { ExceptionMonitor.add(exception); }
	}
}
