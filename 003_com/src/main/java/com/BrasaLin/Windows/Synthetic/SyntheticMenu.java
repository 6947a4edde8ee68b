/*
 * Builds a menu on the given menu bar with a single item that, when chosen, opens an
 * ExportSettingsDialog. The constructor creates the menus, and addMenuItem wires each item to this
 * object as its ActionListener. actionPerformed tells which item fired by comparing the event
 * source with the stored reference. Menu labels come from a static string table filled when the
 * class loads. Exceptions are passed to ExceptionMonitor rather than rethrown.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenu implements ActionListener {
	protected JMenu mainMenu;
	protected JMenu helpMenu;

	protected JMenuItem openItem;

	public SyntheticMenu(JMenuBar menuBar) {
		super();

		// The labels come from the strings table, which the static initializer fills before any
		// instance is built.
		mainMenu = new JMenu(strings[0]);
		helpMenu = new JMenu(strings[1]);

		try {
			menuBar.add(mainMenu);
			// openItem must be kept because actionPerformed identifies the click by reference
			// equality with it, and only mainMenu is added to the bar.
			openItem = addMenuItem(mainMenu, strings[2]);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Returns null after logging if creating or attaching the item fails, so callers get either a
	 * fully wired item or null.
	 */
	protected JMenuItem addMenuItem(JMenu menu, final String key) {
		JMenuItem retval = null;
		try {
			retval = new JMenuItem(key);
			menu.add(retval);
			retval.addActionListener(this);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
			retval = null;
		}
		return retval;
	}

	protected void raiseError() throws Exception {
		try {
			throw new Exception(strings[3]);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == openItem) {
				new ExportSettingsDialog();
				return;
			}

		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;
	static {
		String[] strtable = new String[4];
		int stroffset = 0;
		String str = "";
		int n = str.length();
		char c = '\t';
		int j = -1;
		int codebook = 66;
		boolean lastPass = false;

		// each chunk is prefixed by its length; two encoded blocks with different keys
		while (true) {
			j++;
			char[] decoded = str.substring(j, j + c).toCharArray();

			for (int k = 0; k < decoded.length; k++) {
				char code;

				// The key repeats every seven characters, so the ninth character (k = 8) uses the
				// case 1 key; each key is XORed with codebook before being applied.
				switch (k % 7) {
				case 0:
					code = (char) 'Y';
					break;
				case 1:
					code = (char) 'w';
					break;
				case 2:
					code = (char) 0x1a;
					break;
				case 3:
					code = (char) 0x1d;
					break;
				case 4:
					code = (char) 'h';
					break;
				case 5:
					code = (char) 15;
					break;
				default:
					code = (char) 'm';
				}

				decoded[k] = (char) (decoded[k] ^ (codebook ^ code));
			}

			strtable[stroffset++] = new String(decoded).intern();

			// Moving j past the chunk lands it on the next chunk's length prefix; at the end of a
			// block the loop stops after the second pass or restarts once with codebook 102.
			if ((j += c) < n) {
				c = str.charAt(j);
				continue;
			}

			if (lastPass)
				break;

			str = "";
			n = str.length();
			c = (char) 21;
			j = -1;
			codebook = 102;
			lastPass = true;
		}

		strings = strtable;
	}
}
