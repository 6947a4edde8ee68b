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

/**
 * The menu for the VNS tomography module.
 */
public class VnsMenu implements ActionListener {
	
	/** The menu. */
	protected JMenu menu;
	
	/** The first menu item. */
	protected JMenuItem firstItem;
	
	/** The third menu item. */
	protected JMenuItem thirdItem;
	
	/**
	 * Instantiates a new VNS menu.
	 * 
	 * @param menuBar the menu bar
	 */
	public VnsMenu(JMenuBar menuBar) {
		menu = new JMenu(strings[3]);
	
		try {
			menuBar.add(menu);
			
			firstItem = createMenuItem(menu, strings[8]);
			secondItem = createMenuItem(menu, strings[7]);
			menu.addSeparator();
			thirdItem = createMenuItem(menu, strings[0]);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Creates a menu item.
	 * 
	 * @param parentMenu the menu to which the menu item will be added
	 * @param name the name of the menu item
	 * 
	 * @return the new menu item
	 */
	protected JMenuItem createMenuItem(JMenu parentMenu, String name) {
		try {
			JMenuItem menuItem = new JMenuItem(name);
			parentMenu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			
			if (e.getSource() == firstItem) {
				componentManager.showComponent(VnsPanel.class.getName(), strings[4], strings[4], true);
			} else if (e.getSource() == thirdItem) {
				componentManager.showComponent(InteractiveTomographyPanel.class.getName(), strings[2], strings[5], true);
			} else if (e.getSource() == secondItem) {
				componentManager.showComponent(ElevationUpdater.class.getName(), strings[1], strings[6], true);
			}
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/** The second menu item. */
	protected JMenuItem secondItem;
	
	private static final String strings[];

	// Decodes the packed string table.
	static {
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u001a';
		int position = -1;
		int seed = 96;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
					case 0:
						key = 59;
						break;
					case 1:
						key = 119;
						break;
					case 2:
						key = 57;
						break;
					case 3:
						key = 3;
						break;
					case 4:
						key = 75;
						break;
					case 5:
						key = 100;
						break;
					default:
						key = 1;
						break;
				}
				chars[j] = (char) (chars[j] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '/';
			position = -1;
			seed = 88;
			lastPart = true;
		}
		strings = decoded;
	}
}
