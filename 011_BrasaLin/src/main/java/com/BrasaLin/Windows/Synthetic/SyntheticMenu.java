/*
 * Attaches one menu with a single item to a given menu bar and opens a SyntheticExportDialog when
 * that item is clicked. All visible text comes from menuLabels, which the static initializer fills
 * once at class load. The constructor uses entries 0 to 2 and reportError uses entry 3. Each
 * method sends exceptions to ExceptionMonitor instead of letting them propagate.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SyntheticMenu implements ActionListener {
	// Constants
	// ---------
	private static final String[] menuLabels;
	static {
		String[] ss = new String[4];
		int i = 0;
		String j = "";
		int j2 = j.length();
		char c = 4;
		int mask = -1;
		outer:
		while (true) {
			// The first block is decoded with key 64, the second with key 126
			int k = 64;
			mask++;
			String s = j.substring(mask, mask + c);
			int m = -1;
			while (true) {
				char[] cs = s.toCharArray();
				int length = cs.length;
				char[] ca = cs;
				int n = 0;
				while (length > n) {
					// Each character is XOR-ed with the block key k and with one of seven fixed
					// values chosen by its position modulo 7, so position 7 reuses the value for
					// position 0.
					ca[n] = (char) (ca[n] ^ k ^ (n % 7 == 0 ? 8 :
							n % 7 == 1 ? 113 :
							n % 7 == 2 ? 33 :
							n % 7 == 3 ? 34 :
							n % 7 == 4 ? 99 :
							n % 7 == 5 ? 98 :
							67));
					n++;
				}
				String result = new String(ca).intern();
				// m is -1 for the first block and 0 afterwards. In both branches the length of the
				// next block is read from the character just after the current block. When the
				// first source runs out, the default branch switches j to a second source with
				// block length 21. Running out in case 0 ends the whole build.
				switch (m) {
					case 0:
						ss[i++] = result;
						if ((mask += c) < j2) {
							c = j.charAt(mask);
							break;
						}
						break outer;
					default:
						ss[i++] = result;
						if ((mask += c) < j2) {
							c = j.charAt(mask);
							continue outer;
						}
						j = "";
						j2 = j.length();
						c = 21;
						mask = -1;
				}
				k = 126;
				mask++;
				s = j.substring(mask, mask + c);
				m = 0;
			}
		}
		menuLabels = ss;
	}

	// Variables
	// ---------
	protected JMenu menu;
	protected JMenuItem openItem;
	protected JMenu auxMenu;

	// Constructor
	// -----------
	public SyntheticMenu(JMenuBar bar) {
		// menu and openItem are kept in fields so actionPerformed can match the event source by
		// identity.
		menu = new JMenu(menuLabels[1]);
		auxMenu = new JMenu(menuLabels[0]);
		try {
			// Level 1
			bar.add(menu);
			openItem = addItem(menu, menuLabels[2]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Every item created here gets this object as its listener, so its clicks reach
	 * actionPerformed; returns null if any step throws.
	 */
	protected JMenuItem addItem(JMenu parentMenu, String text) {
		try {
			JMenuItem m = new JMenuItem(text);
			parentMenu.add(m);
			m.addActionListener(this);
			return m;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void reportError() throws Exception {
		try {
			Exception ex = new Exception(menuLabels[3]);
			throw ex;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Actions
	// -------
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Level 1
			if (e.getSource() == openItem) {
				new SyntheticExportDialog();
			} else {
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
