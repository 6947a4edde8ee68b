/*
 * Builds the Window menu on a given menu bar and handles its items. Which close and layout items
 * exist depends on the layout read from shared application data, and items for other layouts stay
 * null. Layout and font choices only write user preferences for the next start. The kill-button
 * check box toggles a preference that is read when tabs are added. The close items and the System
 * item are forwarded to the registered component manager.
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

@SuppressWarnings("serial")
public class Menu_Window implements ActionListener {

	// Menu
	protected JMenu m_menu = new javax.swing.JMenu("Window");
	protected JMenuItem m_menuItem_WindowMethod_Tabs;
	protected JMenuItem m_menuItem_WindowMethod_SplitTabs;
	protected JMenuItem m_menuItem_CloseAll;
	protected JMenuItem m_menuItem_Close;
	protected JMenuItem m_menuItem_System;
	protected JMenuItem m_menuItem_CloseLeft;
	protected JMenuItem m_menuItem_CloseAllLeft;
	protected JMenuItem m_menuItem_CloseRight;
	protected JMenuItem m_menuItem_CloseAllRight;
	protected JMenuItem m_menuItem_FontNormal;
	protected JMenuItem m_menuItem_FontSmall;
	protected JMenuItem m_menuItem_FontSmaller;
	/**
	 * Its state mirrors the KillButton preference, which addComponentToSelectedTab reads each time
	 * a tab is added, so a change affects only tabs added later.
	 */
	protected JCheckBoxMenuItem m_menuItem_AddKill = new JCheckBoxMenuItem("Show kill button on tabs");

	/**
	 * An exception anywhere in the constructor stops the menu with only the items added so far.
	 */
	public Menu_Window(JMenuBar menuBar) {
		try {
			// Window menu
			int windowLayout = SharedApplicationData.singleton().windowLayout();
			menuBar.add(m_menu);
			// Show close methods for different layouts
			if (windowLayout == SharedApplicationData.Tabs) {
				m_menuItem_Close = addMenuItem(m_menu,"Close window");
				m_menuItem_CloseAll = addMenuItem(m_menu,"Close all windows");
				m_menu.addSeparator();
			}
			else if (windowLayout == SharedApplicationData.SplitTabs) {
				m_menuItem_CloseLeft = addMenuItem(m_menu,"Close left window");
				m_menuItem_CloseRight = addMenuItem(m_menu,"Close right window");
				m_menuItem_CloseAllLeft = addMenuItem(m_menu,"Close all left windows");
				m_menuItem_CloseAllRight = addMenuItem(m_menu,"Close all right windows");
			}
			// System menu
	    	m_menuItem_System = addMenuItem(m_menu,"System window (errors, environment...)");
			m_menu.addSeparator();
			// Add window methods
			if (windowLayout == SharedApplicationData.Tabs) {
		    	// Layout items only store a preference for the next start; the panes of the
		    	// current run are not changed.
		    	m_menuItem_WindowMethod_SplitTabs = addMenuItem(m_menu,"Next time use split tabs layout");
			}
			if (windowLayout == SharedApplicationData.MDI) {
		    	m_menuItem_WindowMethod_Tabs = addMenuItem(m_menu,"Next time use tabbed layout");
		    	m_menuItem_WindowMethod_SplitTabs = addMenuItem(m_menu,"Next time use split tabbed layout");
			}
			if (windowLayout == SharedApplicationData.SplitTabs) {
		    	m_menuItem_WindowMethod_Tabs = addMenuItem(m_menu,"Next time use tabbed layout");
			}
			// Add the kill button?
			try {
				// If the preference cannot be read, the check box is skipped and the stack trace
				// printed, but the font items are still added.
				Preferences prefs = Preferences.userRoot();
				boolean killButton = prefs.getBoolean("KillButton", true);
				// Add the check box to add the close button to all tabs
    			m_menu.addSeparator();
		        m_menuItem_AddKill.addActionListener(this);
		        m_menu.add(m_menuItem_AddKill);
		        m_menuItem_AddKill.setState(killButton);
    		}
    		catch (Exception error) {
    			error.printStackTrace();
    		}
			// Font menu
			m_menu.addSeparator();
	    	m_menuItem_FontNormal = addMenuItem(m_menu,"Next time use normal size font");
	    	m_menuItem_FontSmall = addMenuItem(m_menu,"Next time use small font");
	    	m_menuItem_FontSmaller = addMenuItem(m_menu,"Next time use smallest size font");

			// FontSize values 0, -1 and -2 mark normal, small and smallest; the item for the
			// current size is relabeled and selected, and any other value leaves all three
			// unchanged.
			if (SharedApplicationData.singleton().FontSize == 0) m_menuItem_FontNormal.setText("Using normal size font");
	    	if (SharedApplicationData.singleton().FontSize == -1) m_menuItem_FontSmall.setText("Using small font");
	    	if (SharedApplicationData.singleton().FontSize == -2) m_menuItem_FontSmaller.setText("Using smallest font");

	    	m_menuItem_FontNormal.setSelected(SharedApplicationData.singleton().FontSize == 0);
	    	m_menuItem_FontSmall.setSelected(SharedApplicationData.singleton().FontSize == -1);
	    	m_menuItem_FontSmaller.setSelected(SharedApplicationData.singleton().FontSize == -2);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Creates an item, appends it to menu and sends its events to this listener; returns null if
	 * that fails.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String text) {
		try {
			JMenuItem mi = new javax.swing.JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
     @Override
    public void actionPerformed(ActionEvent e) {
    	try {
    		// Reads the stored value (default true), writes its opposite and then sets the check
    		// box to match.
    		if (e.getSource() == m_menuItem_AddKill) {
	    		// Save the item
				Preferences prefs = Preferences.userRoot();
				boolean killButton = prefs.getBoolean("KillButton", true);
				prefs.putBoolean("KillButton", !killButton);
				prefs.sync();
	    		m_menuItem_AddKill.setState(!killButton);
	    		return;
    		}
    		// Items not built for the current layout stay null and never match the event source,
    		// which an ActionEvent cannot have as null.
    		IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
    		// Preferences
    		Preferences prefs = Preferences.userRoot();
    		// Check for changing window method
			if (e.getSource() == m_menuItem_WindowMethod_Tabs) prefs.putInt("WindowLayout", SharedApplicationData.Tabs);
			if (e.getSource() == m_menuItem_WindowMethod_SplitTabs) prefs.putInt("WindowLayout", SharedApplicationData.SplitTabs);
			// Check font menu items
			if (e.getSource() == m_menuItem_FontNormal) prefs.putInt("FontSize", 0);
			if (e.getSource() == m_menuItem_FontSmall) prefs.putInt("FontSize", -1);
			if (e.getSource() == m_menuItem_FontSmaller) prefs.putInt("FontSize", -2);
			// Preferences are synced and flushed on every action other than the kill toggle,
			// including close actions that wrote nothing.
			prefs.sync();
			prefs.flush();

			// Closing windows
			if (e.getSource() == m_menuItem_Close) {
				cm.closeSelectedComponent();
				return;
			}
			if (e.getSource() == m_menuItem_CloseAll) {
				cm.closeAllComponents();
				return;
			}
			if (e.getSource() == m_menuItem_CloseLeft) cm.closeLeftSelectedComponent();
			if (e.getSource() == m_menuItem_CloseRight) cm.closeRightSelectedComponent();
			if (e.getSource() == m_menuItem_CloseAllLeft) cm.closeAllLeftComponents();
			if (e.getSource() == m_menuItem_CloseAllRight) cm.closeAllRightComponents();
			if (e.getSource() == m_menuItem_System) {
    			// unique is false, so each click asks the manager to add a new SystemWidget rather
    			// than select an open one.
    			cm.showComponent(SystemWidget.class.getName(),"System","System",false);
    			return;
			}
    	}
    	catch (Exception ex) {
    		ExceptionMonitor.add(ex);
    	}
	}
}
