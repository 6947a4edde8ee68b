/*
 * Adds an Applications menu with one item to the given menu bar. When that item fires, the shared
 * application data is asked to launch the SEG-Y frame class by its fully qualified name.
 */
package com.BrasaLin.Windows.Menus;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Windows.Segy.AppFrame_Segy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Apps implements ActionListener {

	protected JMenu m_menu = new JMenu("Applications");
	protected JMenuItem m_menuItem_Segy;
	protected JMenu m_menuMath = new JMenu("Math");

	public Menu_Apps(JMenuBar menuBar) {

		try {
			menuBar.add(m_menu);
			m_menuItem_Segy = addMenuItem(m_menu, "Start SEG-Y viewer and dictionary editor");
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Creates the item, appends it to the menu and registers this object as its listener. Returns
	 * null if any step throws.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String text) {
		try {
			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The source is matched by identity against the stored item.
			if (e.getSource() == m_menuItem_Segy) {
				SharedApplicationData.singleton().startAnotherApplication(AppFrame_Segy.class.getName(),
						256);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
