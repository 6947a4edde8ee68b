/*
 * Supplies a menu titled MDI whose items are rebuilt from the desktop's current internal frames
 * each time it opens, and removed when it closes. Cascade and Tile pass straight to the desktop.
 * Each per-frame check item brings its frame forward and selects it. This menu is the single
 * action listener for all of these items.
 */
package com.BrasaLin.Windows.MDI;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MDIViewMenu extends JMenu implements ActionListener, MenuListener {

	private MDIDesktopPane m_desktop;
	private JMenuItem m_cascade = new JMenuItem("Cascade");
	private JMenuItem m_tile = new JMenuItem("Tile");

	/**
	 * The check item's label is the frame's title as it stood when the menu was built.
	 */
	class ChildMenuItem extends JCheckBoxMenuItem {
		private JInternalFrame frame;

		public ChildMenuItem(JInternalFrame frame) {
			super(frame.getTitle());
			this.frame = frame;
		}

		public JInternalFrame getFrame() {
			return frame;
		}
	}

	public MDIViewMenu(MDIDesktopPane desktop) {
		super();
		try {
			m_desktop = desktop;
			setText("MDI");
			m_cascade.addActionListener(this);
			m_tile.addActionListener(this);
			addMenuListener(this);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void menuCanceled(MenuEvent e) {
	}

	/**
	 * Removing every item on close leaves nothing stale, because menuSelected builds the whole
	 * list again.
	 */
	public void menuDeselected(MenuEvent e) {
		removeAll();
	}

	public void menuSelected(MenuEvent e) {
		try {
			buildChildMenus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_cascade) {
				m_desktop.cascadeFrames();
				return;
			}
			if (e.getSource() == m_tile) {
				m_desktop.tileFrames();
				return;
			}
			if (e.getSource() instanceof ChildMenuItem) {
				ChildMenuItem cm = (ChildMenuItem) e.getSource();
				// The frame is moved forward before it is selected. setSelected can throw a veto
				// exception, and the catch below reports it.
				cm.frame.moveToFront();
				cm.frame.setSelected(true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private void buildChildMenus() {
		try {
			removeAll();
			JInternalFrame[] array = m_desktop.getAllFrames();

			add(m_cascade);
			add(m_tile);
			// With no frames, the separator is skipped and both arrange items are disabled, so the
			// menu shows only two greyed entries.
			if (array.length > 0)
				addSeparator();

			m_cascade.setEnabled(array.length > 0);
			m_tile.setEnabled(array.length > 0);

			for (int i = 0; i < array.length; i++) {
				ChildMenuItem menu = new ChildMenuItem(array[i]);
				// Only the first frame returned by getAllFrames is shown ticked.
				menu.setState(i == 0);
				menu.addActionListener(this);
				add(menu);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

}
