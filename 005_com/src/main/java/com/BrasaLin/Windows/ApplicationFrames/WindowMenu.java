/*
 * Builds a Window menu whose items depend on the stored window layout, then turns clicks on those
 * items into preference writes or component-manager calls. The constructor creates the items
 * through createMenuItem, which registers this object as the listener for each one.
 * actionPerformed tells items apart by comparing the event source with the fields, so the
 * constructor must run first. Labels and preference keys come from STRINGS, which the static block
 * fills before any instance exists.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class WindowMenu implements ActionListener {
/**
 * Filled once by the static block. Entries serve both as menu labels and as preference keys, so
 * changing one index can affect both kinds of use.
 */
private static final String[] STRINGS;

/**
 * Only items built for the current layout are assigned; the others stay null, and a null field
 * never equals a real event source, so its branch in actionPerformed is simply never taken.
 */
protected JMenu windowMenu;
protected JMenuItem tileLayoutItem;
protected JMenuItem stackLayoutItem;
protected JMenuItem closeAllItem;
protected JMenuItem closeSelectedItem;
protected JMenuItem showChangeLogItem;
protected JMenuItem closeLeftItem;
protected JMenuItem closeAllLeftItem;
protected JMenuItem closeRightItem;
protected JMenuItem closeAllRightItem;
protected JMenuItem layoutDefaultItem;
protected JMenuItem layoutMinimalItem;
protected JMenuItem layoutHiddenItem;
protected JCheckBoxMenuItem showToolbarCheckBox;

public WindowMenu(JMenuBar menuBar) {

	RefractionContext[] contexts = ContextRegistry.getContexts();
	windowMenu = new JMenu(STRINGS[13]);
	showToolbarCheckBox = new JCheckBoxMenuItem(STRINGS[10]);
	try {

		// This value chooses which close and layout items are built below, by comparing it with
		// SharedApplicationData.x, y and z.
		int windowLayout = SharedApplicationData.singleton().windowLayout();

		menuBar.add(windowMenu);
		boolean skipSelectorItems = false;
		if (windowLayout == SharedApplicationData.x) {

			closeSelectedItem = createMenuItem(windowMenu, STRINGS[7]);
			closeAllItem = createMenuItem(windowMenu, STRINGS[19]);
			windowMenu.addSeparator();

			// with contexts present, the close-left/right items are not added
			skipSelectorItems = contexts != null;
		}

		if (!skipSelectorItems && windowLayout == SharedApplicationData.z) {
			closeLeftItem = createMenuItem(windowMenu, STRINGS[26]);
			closeRightItem = createMenuItem(windowMenu, STRINGS[11]);
			closeAllLeftItem = createMenuItem(windowMenu, STRINGS[1]);
			closeAllRightItem = createMenuItem(windowMenu, STRINGS[25]);
		}

		showChangeLogItem = createMenuItem(windowMenu, STRINGS[4]);
		windowMenu.addSeparator();

		if (windowLayout == SharedApplicationData.x) {
			stackLayoutItem = createMenuItem(windowMenu, STRINGS[23]);
		}

		if (windowLayout == SharedApplicationData.y) {
			tileLayoutItem = createMenuItem(windowMenu, STRINGS[9]);
			stackLayoutItem = createMenuItem(windowMenu, STRINGS[2]);
		}

		if (windowLayout == SharedApplicationData.z) {
			tileLayoutItem = createMenuItem(windowMenu, STRINGS[21]);
		}

		try {

			// Kept in its own try so that a preferences failure loses only the toolbar checkbox,
			// and the layout items below are still built.
			Preferences defaults = Preferences.userRoot();
			boolean showToolbar = defaults.getBoolean(STRINGS[6], true);

			windowMenu.addSeparator();
			showToolbarCheckBox.addActionListener(this);
			windowMenu.add(showToolbarCheckBox);
			showToolbarCheckBox.setState(showToolbar);
		} catch (Exception e) {
			e.printStackTrace();
		}

		windowMenu.addSeparator();
		layoutDefaultItem = createMenuItem(windowMenu, STRINGS[16]);
		layoutMinimalItem = createMenuItem(windowMenu, STRINGS[24]);
		layoutHiddenItem = createMenuItem(windowMenu, STRINGS[20]);

		// When p matches an item's value, that item's label is replaced by an alternate string and
		// the item is marked selected below, so at most one of the three is marked.
		if (SharedApplicationData.singleton().p == 0) {
			layoutDefaultItem.setText(STRINGS[12]);
		}
		if (SharedApplicationData.singleton().p == -1) {
			layoutMinimalItem.setText(STRINGS[14]);
		}
		if (SharedApplicationData.singleton().p == -2) {
			layoutHiddenItem.setText(STRINGS[3]);
		}

		layoutDefaultItem.setSelected(SharedApplicationData.singleton().p == 0);
		layoutMinimalItem.setSelected(SharedApplicationData.singleton().p == -1);
		layoutHiddenItem.setSelected(SharedApplicationData.singleton().p == -2);

	} catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}

static {
	// Decodes 27 strings by XOR-ing each character with the pass key combined with a mask picked
	// by the character index modulo 7; each decoded string is interned and stored in order.
	String[] strings = new String[27];
	int stringIndex = 0;
	String data = "";
	int length = data.length();
	char segmentLength = '\f';
	int position = -1;
	outer: while (true) {
		int key = 56;

		position++;
		String segment = data.substring(position, position + segmentLength);
		int pass = -1;

		while (true) {
			char[] chars = segment.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 82;
					break;
				case 3:
					mask = 34;
					break;
				case 4:
					mask = 53;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 57;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			strings[stringIndex++] = new String(chars).intern();
			position += segmentLength;

			// The first pass either reads the next segment length or switches to the second data
			// block; the second pass ends the loop once position reaches the end of its data.
			if (pass == 0) {
				if (position >= length) {
					break outer;
				}
				segmentLength = data.charAt(position);
			} else {
				if (position < length) {
					segmentLength = data.charAt(position);
					continue outer;
				}
				data = "";
				length = data.length();
				segmentLength = '\u0017';
				position = -1;
			}

			key = 4;
			position++;
			segment = data.substring(position, position + segmentLength);
			pass = 0;
		}
	}

	STRINGS = strings;
}

/**
 * Returns null if creating or adding the item throws, after reporting the exception to
 * ExceptionMonitor.
 */
protected JMenuItem createMenuItem(JMenu menu, String itemText) {
	try {

		JMenuItem menuItem = new JMenuItem(itemText);
		menu.add(menuItem);
		menuItem.addActionListener(this);
		return menuItem;
	} catch (Exception e) {
		ExceptionMonitor.add(e);
		return null;
	}
}

@Override
	public void actionPerformed(ActionEvent e) {
	try {

		// Handled first and returns, so a toolbar click never reaches the sync and flush below.
		// The stored flag is inverted rather than read from the checkbox. For example, if the flag
		// is absent it reads as true, false is written, and the checkbox is set unchecked.
		if (e.getSource() == showToolbarCheckBox) {
			Preferences defaults = Preferences.userRoot();
			boolean showToolbar = defaults.getBoolean(STRINGS[22], true);
			defaults.putBoolean(STRINGS[22], !showToolbar);
			defaults.sync();
			showToolbarCheckBox.setState(!showToolbar);
			return;
		}

		IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
		Preferences preferences = Preferences.userRoot();

		if (e.getSource() == tileLayoutItem) {
			preferences.putInt(STRINGS[0], SharedApplicationData.x);
		}

		if (e.getSource() == stackLayoutItem) {
			preferences.putInt(STRINGS[8], SharedApplicationData.z);
		}

		// Minimal and hidden write to the same key, so whichever was chosen last replaces the
		// other; default uses a separate key.
		if (e.getSource() == layoutDefaultItem) {
			preferences.putInt(STRINGS[17], 0);
		}

		if (e.getSource() == layoutMinimalItem) {
			preferences.putInt(STRINGS[15], -1);
		}

		if (e.getSource() == layoutHiddenItem) {
			preferences.putInt(STRINGS[15], -2);
		}

		// Runs for every event except the toolbar click, including the close items below, before
		// any component-manager call.
		preferences.sync();
		preferences.flush();

		if (e.getSource() == closeSelectedItem) {
			componentManager.closeSelectedComponent();
			return;
		}

		if (e.getSource() == closeAllItem) {
			componentManager.closeAllComponents();
			return;
		}

		if (e.getSource() == closeLeftItem) {
			componentManager.closeLeftSelectedComponent();

			return;
		}

		if (e.getSource() == closeRightItem) {
			componentManager.closeRightSelectedComponent();

			return;
		}

		if (e.getSource() == closeAllLeftItem) {
			componentManager.closeAllLeftComponents();

			return;
		}

		if (e.getSource() == closeAllRightItem) {
			componentManager.closeAllRightComponents();

			return;
		}

		if (e.getSource() == showChangeLogItem) {
			// Opens the help pane by its class name.
			componentManager.showComponent(HelpTabbedPane.class.getName(), STRINGS[5], STRINGS[18], false);
			return;
		}
	} catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}
}
