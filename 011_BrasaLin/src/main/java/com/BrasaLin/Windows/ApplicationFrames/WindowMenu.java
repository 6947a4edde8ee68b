/*
 * Builds a Window menu on the given menu bar and acts as the listener for every item it creates.
 * The current window layout from SharedApplicationData decides which close and layout-switch items
 * exist, and the value of p decides which layout item is selected and relabelled. In
 * actionPerformed, the persistence checkbox flips a stored boolean, layout items write integer
 * preferences, and close and help items are passed to the component manager. All item texts and
 * preference keys come from the labels table, which is filled when the class loads.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class WindowMenu implements ActionListener {

	public WindowMenu(JMenuBar menuBar) {
		// defaults is only checked for null, inside the x-layout branch.
		int[] defaults = WindowLayoutDefaults.flags();
		String[] labels = WindowMenu.labels;
		this.menu = new JMenu(labels[23]);
		persistLayoutItem = new JCheckBoxMenuItem(labels[10]);
		// Any exception while building goes to ExceptionMonitor, and the items not yet created
		// stay null.
		try {

			final int x = SharedApplicationData.x;
			final int z = SharedApplicationData.z;

			int windowLayout = SharedApplicationData.singleton().windowLayout();

			// The labelled block lets the x branch skip the z-only close items with a break when
			// defaults is null.
			layoutItems: {
				menuBar.add(menu);
				if (windowLayout == x) {
					closeSelectedItem = createMenuItem(menu, labels[1]);
					closeAllItem = createMenuItem(menu, labels[24]);
					menu.addSeparator();

					if (defaults == null)
						break layoutItems;

				}

				if (windowLayout == z) {
					closeLeftItem = createMenuItem(menu, labels[4]);
					closeRightItem = createMenuItem(menu, labels[16]);
					closeAllLeftItem = createMenuItem(menu, labels[25]);
					closeAllRightItem = createMenuItem(menu, labels[12]);
				}
			}

			// The help item and the layout-switch items are added whatever the layout: under y
			// both switch items exist, under x only the second, and under z only the first.
			showHelpItem = createMenuItem(menu, labels[11]);
			menu.addSeparator();

			if (windowLayout == x)
				secondLayoutItem = createMenuItem(menu, labels[7]);

			if (windowLayout == SharedApplicationData.y) {
				firstLayoutItem = createMenuItem(menu, labels[21]);
				secondLayoutItem = createMenuItem(menu, labels[0]);
			}

			if (windowLayout == z)
				firstLayoutItem = createMenuItem(menu, labels[9]);

			// With its own try, a Preferences failure drops only the persistence checkbox, and the
			// rest of the menu is still built.
			try {
				Preferences prefs = Preferences.userRoot();
				boolean persistLayout = prefs.getBoolean(labels[15], true);
				menu.addSeparator();
				persistLayoutItem.addActionListener(this);
				menu.add(persistLayoutItem);
				persistLayoutItem.setState(persistLayout);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			menu.addSeparator();
			defaultLayoutItem = createMenuItem(menu, labels[19]);
			compactLayoutItem = createMenuItem(menu, labels[17]);
			wideLayoutItem = createMenuItem(menu, labels[18]);

			// For example, when p is -1 the compact item gets its other label and is the only one
			// of the three selected.
			if (SharedApplicationData.singleton().p == 0)
				defaultLayoutItem.setText(labels[26]);

			if (SharedApplicationData.singleton().p == -1)
				compactLayoutItem.setText(labels[13]);

			if (SharedApplicationData.singleton().p == -2)
				wideLayoutItem.setText(labels[8]);

			defaultLayoutItem.setSelected(SharedApplicationData.singleton().p == 0);
			compactLayoutItem.setSelected(SharedApplicationData.singleton().p == -1);
			wideLayoutItem.setSelected(SharedApplicationData.singleton().p == -2);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * On failure this returns null, so the caller's field stays null; registering this object lets
	 * actionPerformed match the item by identity.
	 */
	protected JMenuItem createMenuItem(JMenu menu, String label) {
		JMenuItem menuItem = null;
		try {
			menuItem = new JMenuItem(label);
			menu.add(menuItem);
			menuItem.addActionListener(this);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
		return menuItem;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {

			// The toggle reads the stored value rather than the checkbox state, stores its
			// negation and then copies it to the checkbox.
			if (e.getSource() == persistLayoutItem) {

				Preferences prefs = Preferences.userRoot();
				boolean persistChecked = prefs.getBoolean(labels[14], true);	
				prefs.putBoolean(labels[14], !persistChecked);
				prefs.sync();

				persistLayoutItem.setState(!persistChecked);
				return;
			}

			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			Preferences prefs = Preferences.userRoot();
			final int x = SharedApplicationData.x;
			final int z = SharedApplicationData.z;

			// Layout choices only write preferences here; nothing in this method reapplies a
			// layout.
			if (e.getSource() == firstLayoutItem)
				prefs.putInt(labels[6], x);

			if (e.getSource() == secondLayoutItem)
				prefs.putInt(labels[3], z);

			if (e.getSource() == defaultLayoutItem)
				prefs.putInt(labels[22], 0);

			if (e.getSource() == compactLayoutItem)
				prefs.putInt(labels[2], -1);

			if (e.getSource() == wideLayoutItem)
				prefs.putInt(labels[2], -2);

			// Sync and flush run for every event that is not the checkbox, including close and
			// help clicks.
			prefs.sync();
			prefs.flush();

			// Fields that were never created are null, and an ActionEvent source can never be
			// null, so those checks never match.
			if (e.getSource() == closeSelectedItem) {
				manager.closeSelectedComponent();
				return;
			}
			if (e.getSource() == closeAllItem) {
				manager.closeAllComponents();
				return;
			}
			// The left and right close branches do not return, but no later branch can match the
			// same source.
			if (e.getSource() == closeLeftItem)
				manager.closeLeftSelectedComponent();

			if (e.getSource() == closeRightItem)
				manager.closeRightSelectedComponent();

			if (e.getSource() == closeAllLeftItem)
				manager.closeAllLeftComponents();

			if (e.getSource() == closeAllRightItem)
				manager.closeAllRightComponents();

			if (e.getSource() == showHelpItem) {
				String helpClassName = HelpTabbedPane.class.getName();
				// The help pane is requested by the class name of HelpTabbedPane.
				manager.showComponent(helpClassName, labels[20], labels[5], false);
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JMenu menu;
	protected JMenuItem firstLayoutItem;
	protected JMenuItem secondLayoutItem;
	protected JMenuItem closeAllItem;
	protected JMenuItem closeSelectedItem;
	protected JMenuItem showHelpItem;
	protected JMenuItem closeLeftItem;
	protected JMenuItem closeAllLeftItem;
	protected JMenuItem closeRightItem;
	protected JMenuItem closeAllRightItem;
	protected JMenuItem defaultLayoutItem;
	protected JMenuItem compactLayoutItem;
	protected JMenuItem wideLayoutItem;

	protected JCheckBoxMenuItem persistLayoutItem;

	private static final String[] labels;

	static {
		// The array must hold the entries from both unpack calls; the second call starts at the
		// count returned by the first.
		String[] decoded = new String[27];
		int count = unpack("", '!', 86, decoded, 0);
		unpack("", '\u0016', 6, decoded, count);
		labels = decoded;
	}

	// Splits a packed literal into entries (the first of the given length, each later one
	// prefixed by its length char), unmasks each entry and stores it from the given index on.
	private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length())
				return count;
			length = packed.charAt(pos);
		}
	}

	/**
	 * The mask repeats every seven characters, and unpack combines it with the key for each
	 * character.
	 */
	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 36;
			case 1:
				return 92;
			case 2:
				return 125;
			case 3:
				return 23;
			case 4:
				return 85;
			case 5:
				return 36;
			default:
				return 3;
		}
	}
}
