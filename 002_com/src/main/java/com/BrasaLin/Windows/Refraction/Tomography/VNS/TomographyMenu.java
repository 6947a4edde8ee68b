/*
 * Builds a Swing menu with three items and routes each click to the shared component manager,
 * which opens one panel per item. The constructor adds the menu to the given bar and creates the
 * items through addItem, which registers this object as their listener. actionPerformed works out
 * which item was clicked by comparing the event source with the stored fields. All visible text
 * comes from the static labels table, which the class initializer fills before any constructor
 * runs. Errors are passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Windows.Refraction.Tomography.InteractiveTomographyPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener
	{
	protected JMenuItem openItem;
	protected JMenuItem settingsItem;
	protected JMenuItem viewItem;
	protected JMenu menu;

	public TomographyMenu(JMenuBar menubar)
		{
		String[] strings = labels;
		menu = new JMenu(strings[5]);

		try
			{
			menubar.add(menu);

			// If addItem fails it returns null, and a null field never matches an event source, so
			// that menu entry silently does nothing.
			openItem = addItem(menu, strings[8]);
			viewItem = addItem(menu, strings[4]);

			menu.addSeparator();
			settingsItem = addItem(menu, strings[6]);
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	protected JMenuItem addItem(JMenu menu, String name)
		{
		try
			{
			JMenuItem item = new JMenuItem(name);
			menu.add(item);
			// Registering this object is what routes the item's clicks into actionPerformed below.
			item.addActionListener(this);
			return item;
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			return null;
			}
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			IComponentManager shell = SharedApplicationData.singleton().getComponentManager();

			// An identity comparison is enough because each item is created once and kept in its
			// field; each branch returns, so one event opens at most one panel.
			if (e.getSource() == openItem)
				{
				String[] strings = labels;
				// The same label is passed for both text arguments here, unlike the other two
				// branches.
				shell.showComponent(VnsPanel.class.getName(), strings[3], strings[3], true);
				return;
				}

			if (e.getSource() == settingsItem)
				{
				String[] strings = labels;
				shell.showComponent(InteractiveTomographyPanel.class.getName(), strings[0], strings[7], true);
				return;
				}

			if (e.getSource() == viewItem)
				{
				String[] strings = labels;
				shell.showComponent(TraceHeaderUpdater.class.getName(), strings[2], strings[1], true);
				return;
				}
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	private static final String[] labels;

	// Decodes the label table from the length-prefixed encoded data.
	static
		{
		// Segments fill the slots in order through count, so the data must hold exactly as many
		// segments as the nine slots.
		String[] strings = new String[9];
		int count = 0;
		String data = "";
		int length = "".length();
		char size = '\b';
		int position = -1;
mainLoop:
		while (true)
			{
			int key = 104;
			position++;
			String part = data.substring(position, position + size);
			int mode = -1;

			while (true)
				{
				char[] chars = part.toCharArray();

				for (int m = 0; m < chars.length; m++)
					{
					int mask;
					switch (m % 7)
						{
						case 0:
							mask = 104;
							break;
						case 1:
							mask = 73;
							break;
						case 2:
							mask = 27;
							break;
						case 3:
							mask = 95;
							break;
						case 4:
							mask = 50;
							break;
						case 5:
							mask = 15;
							break;
						default:
							mask = 111;
							break;
						}
					// The mask cycles through seven values by character index, so characters 0 and
					// 7 of a segment both use mask 104, XORed with the current key.
					chars[m] = (char) (chars[m] ^ (key ^ mask));
					}

				String decoded = new String(chars).intern();
				switch (mode)
					{
					case 0:
						strings[count++] = decoded;
						if ((position += size) < length)
							{
							size = data.charAt(position);
							break;
							}
						// The table is published only after the last segment of the second data
						// source has been stored.
						labels = strings;
						break mainLoop;
					default:
						strings[count++] = decoded;
						if ((position += size) < length)
							{
							size = data.charAt(position);
							continue mainLoop;
							}
						data = "";
						length = "".length();
						size = '\b';
						position = -1;
						break;
					}

				// Segments from the second data source are decoded with key 63 and handled by mode
				// 0, while the first source uses key 104.
				key = 63;
				position++;
				part = data.substring(position, position + size);
				mode = 0;
				}
			}
		}
	}
