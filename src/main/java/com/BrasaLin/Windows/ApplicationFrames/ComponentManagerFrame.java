/*
 * Hosts Swing components in one of three layouts, chosen from shared application data when the
 * frame is built: a single tab pane, left and right tab panes in a split pane, or an MDI desktop.
 * Components are requested by class name, loaded through this class's loader, built with their
 * no-argument constructor, and added as tabs or internal frames. When another copy of a numbered
 * widget is added, it gets the lowest free number in its label. The constructor registers the
 * frame as the shared component manager and as a messenger listener, and messages are passed to
 * the subclass's handleMessage. Locking a component disables the menus and every other tab until
 * unlockAllComponents enables them again.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.MDI.MDIDesktopPane;
import com.BrasaLin.Windows.MDI.MDIInternalFrame;
import com.BrasaLin.Windows.MDI.MDIViewMenu;
import com.BrasaLin.Windows.Refraction.Picking.BasicPickWidget_V2;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;
import com.BrasaLin.Windows.Shared.MultiButtonTextDialog;
import com.BrasaLin.Windows.Shared.StatusPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public abstract class ComponentManagerFrame extends JFrame implements IComponentManager, Messenger.Listener, WindowListener {

	protected JMenuBar m_menuBar = new JMenuBar();
	/**
	 * Layout mode, read once in the constructor; it decides which of the tab pane and MDI fields
	 * below are created and which stay null.
	 */
	protected int m_windowLayout;
	protected Menu_Window m_windowMenu;
	protected JSplitPane m_splitMain;
	protected StatusPane m_statusPane;

	// Split tab panes
	protected JTabbedPane m_leftTabs = null;
	public JTabbedPane leftTabs(){return m_leftTabs;}
	protected JTabbedPane m_rightTabs = null;
	public JTabbedPane rightTabs(){return m_rightTabs;}
	// Single tab pane
	protected JTabbedPane m_tabs = null;
	public JTabbedPane tabs(){return m_tabs;}
	// MDI components
	protected MDIViewMenu m_mdiMenu;
	protected JScrollPane m_mdiScrollPane;
	protected MDIDesktopPane m_mdiDesktop;
	// All tab panes
	protected int m_tabIndexBeforeLock;
	/**
	 * Every tab pane in use, searched when picking out unique components, numbering widgets,
	 * closing all and locking; it stays empty in MDI mode.
	 */
	protected ArrayList<JTabbedPane> m_tabList = new ArrayList<JTabbedPane>();
	/**
	 * Pane that receives locked components and is the default target in split mode: the left pane,
	 * the single pane, or null in MDI mode.
	 */
	protected JTabbedPane m_jobTabs = null;
	protected boolean m_specialCase;

	/**
	 * Any exception is recorded with ExceptionMonitor and the constructor returns with only the
	 * parts built so far, leaving later fields null.
	 */
	public ComponentManagerFrame() {
		try {
			// Register as the component manager
			SharedApplicationData.singleton().setComponentManager(this);
			// Layout frame
			getContentPane().setLayout(new BorderLayout());
			// Mode
			m_windowLayout = SharedApplicationData.singleton().windowLayout();
			// Main display
			if (m_windowLayout == SharedApplicationData.SplitTabs) {
				m_splitMain = new JSplitPane();
				m_leftTabs = new JTabbedPane();
				m_rightTabs = new JTabbedPane();
				m_splitMain.setLeftComponent(m_leftTabs);
				m_splitMain.setRightComponent(m_rightTabs);
				getContentPane().add(m_splitMain,BorderLayout.CENTER);
				m_tabList.add(m_leftTabs);
				m_tabList.add(m_rightTabs);
				// In split mode, locked components and additions made without the which-side
				// dialog go to the left pane.
				m_jobTabs = m_leftTabs;
			}
			if (m_windowLayout == SharedApplicationData.Tabs) {
				m_tabs = new JTabbedPane();
				getContentPane().add(m_tabs,BorderLayout.CENTER);
				m_tabList.add(m_tabs);
				m_jobTabs = m_tabs;
			}
			if (m_windowLayout == SharedApplicationData.MDI) {
				m_mdiDesktop = new MDIDesktopPane();
				m_mdiScrollPane = new JScrollPane();
				m_mdiScrollPane.getViewport().add(m_mdiDesktop);
				getContentPane().add(m_mdiScrollPane,BorderLayout.CENTER);
				// MDI mode leaves m_tabList empty and m_jobTabs null, so showAndLockComponent
				// returns null in this layout.
				m_mdiMenu = new MDIViewMenu(m_mdiDesktop);
			}
			// Status pane
			m_statusPane = new StatusPane(4);
			getContentPane().add(m_statusPane,BorderLayout.SOUTH);
			// Tooltips
			ToolTipManager.sharedInstance().setInitialDelay(10);
			// Register as message listener
			Messenger.singleton().addListener(this);
			addWindowListener(this);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Wraps the subclass's handleMessage so that an exception thrown while handling a message is
	 * recorded with ExceptionMonitor instead of reaching the messenger.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {
		try {
			handleMessage(message,sender,data);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public abstract void handleMessage(Messenger.Message message, Object sender, Object data);

	/**
	 * Empty hook that does nothing unless a subclass overrides it.
	 */
	protected void createMenus() {
	}

	// IComponentManager code
	@Override
	public void closeSelectedComponent() {
		try {
			// Acts only in single-tab mode; a selected index of -1 means the pane is empty, so
			// nothing is removed.
			if (m_tabs != null) {
				int sel = m_tabs.getSelectedIndex();
				if (sel >= 0) m_tabs.remove(sel);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void closeLeftSelectedComponent() {
		// This method and the other left and right close methods act only in split mode, where
		// these panes exist.
		try {
			if (m_leftTabs != null) {
				int sel = m_leftTabs.getSelectedIndex();
				if (sel >= 0) m_leftTabs.remove(sel);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void closeRightSelectedComponent() {
		try {
			if (m_rightTabs != null) {
				int sel = m_rightTabs.getSelectedIndex();
				if (sel >= 0) m_rightTabs.remove(sel);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void closeAllLeftComponents() {
		try {
			if (m_leftTabs != null) {
				m_leftTabs.removeAll();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void closeAllRightComponents() {
		try {
			if (m_rightTabs != null) {
				m_rightTabs.removeAll();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void closeAllComponents() {
		try {
			for (JTabbedPane tabs : m_tabList) {
				tabs.removeAll();
			}
			// Clearing drops every messenger listener, including this frame, so the frame adds
			// itself back below or it would stop receiving messages.
			Messenger.singleton().clearListeners();
			System.gc();System.gc();System.gc();System.gc();System.gc();System.gc();System.gc();System.gc();System.gc();
			Messenger.singleton().addListener(this);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Enables or disables each top-level menu in m_menuBar, not the items inside them.
	 */
	protected void setMenuEnabled(boolean enabled) {
		try {
			int numMenus = m_menuBar.getMenuCount();
			for (int n = 0; n < numMenus; n++) {
				m_menuBar.getMenu(n).setEnabled(enabled);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void unlockAllComponents() {
		try {
			setMenuEnabled(true);
			for (JTabbedPane tabs : m_tabList) {
				for (int n = 0; n < tabs.getTabCount(); n++) {
					tabs.setEnabledAt(n, true);
				}
			}
			// The saved index may be -1 (nothing selected at lock time) or past the end if tabs
			// were closed while locked; either case leaves the selection as it is.
			if (m_tabIndexBeforeLock >= 0 && m_tabIndexBeforeLock < m_jobTabs.getTabCount()) {
				m_jobTabs.setSelectedIndex(m_tabIndexBeforeLock);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public JComponent showAndLockComponent(String componentClassName, String tabLabel, String mdiLabel) {
		try {
			// Only tab layouts can lock; with no job pane (MDI mode) nothing is shown and null is
			// returned.
			if (m_jobTabs == null) return null;
			// Save the currently selected tab
			m_tabIndexBeforeLock = m_jobTabs.getSelectedIndex();
			// Disable the menus while the component is locked
			setMenuEnabled(false);
			// Show the component without asking which tab
			AskWhichTab = false;
			// unique=true makes an existing component of the class be selected instead of adding a
			// second one; AskWhichTab is off only for this call so split mode adds to m_jobTabs
			// without showing the dialog.
			showComponent(componentClassName, tabLabel, mdiLabel, true);
			AskWhichTab = true;
			// Which tab is the job on?
			int index = m_jobTabs.getSelectedIndex();
			// Disable all tabs except the selected one
			for (JTabbedPane tabs : m_tabList) {
				for (int n = 0; n < tabs.getTabCount(); n++) {
					tabs.setEnabledAt(n, false);
				}
			}
			// Every tab has just been disabled, so only the job pane's selected tab is usable
			// until unlockAllComponents; the menus were disabled above as well.
			m_jobTabs.setEnabledAt(index, true);
			return (JComponent)m_jobTabs.getSelectedComponent();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void showComponent(String componentClassName, String tabLabel, String mdiLabel, boolean unique) {
		try {
			// Records whether the request names BasicPickWidget_V2, comparing class names
			// case-insensitively.
			m_specialCase = componentClassName.equalsIgnoreCase(BasicPickWidget_V2.class.getName());
			// Dispatch follows which layout fields the constructor created; the fields of the
			// other layouts are null.
			if (m_tabs != null) addComponentToTab(componentClassName,tabLabel,mdiLabel,unique);
			if (m_splitMain != null) addComponentToSplitTabs(componentClassName,tabLabel,mdiLabel,unique);
			if (m_mdiDesktop != null) addComponent_MDI(componentClassName,unique,tabLabel,mdiLabel);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void showComponent(JComponent c, String tabLabel, String mdiLabel) {
		try {
			if (m_tabs != null) {
				// Add newly created component to the tab manager
				m_tabs.addTab(tabLabel, null, c, mdiLabel);
				// Select the new component
				m_tabs.setSelectedIndex(m_tabs.getTabCount() - 1);
			}
			if (m_leftTabs != null) {
				// Add newly created component to the tab manager
				m_leftTabs.addTab(tabLabel, null, c, mdiLabel);
				// Select the new component
				m_leftTabs.setSelectedIndex(m_leftTabs.getTabCount() - 1);
			}
			// Build MDI version of the component
			if (m_mdiDesktop != null) {
				MDIInternalFrame frame = new MDIInternalFrame(c,mdiLabel);
				m_mdiDesktop.add(frame);
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Scans panes in m_tabList order and selects the first tab whose component class name matches,
	 * ignoring case; returns false if none matches or if the scan throws.
	 */
	protected boolean checkUniqueTabs(String componentClassName) {
		try {
			for (JTabbedPane tabs : m_tabList) {
				for (int n = 0; n < tabs.getTabCount(); n++) {
					String name = tabs.getComponentAt(n).getClass().getName();
					if (name.equalsIgnoreCase(componentClassName)) {
						tabs.setSelectedIndex(n);
						return true;
					}
				}
			}
			return false;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	protected void addComponentToSelectedTab(JTabbedPane tabPane, String componentClassName, String tabLabel, String mdiLabel, boolean unique) {
		try {
			// Kill buttons default to on, and stay on if the preference cannot be read.
			boolean killButton = true;
			try {
				Preferences prefs = Preferences.userRoot();
				killButton = prefs.getBoolean("KillButton", true);
			}
			catch (Exception e) {
			}
			// A unique component that already exists is only selected
			if (unique == true) {
			if (checkUniqueTabs(componentClassName)) return;
			}
			// A class that loads but is not a JComponent is dropped without adding a tab.
			ClassLoader loader = getClass().getClassLoader();
			Class tempClass = loader.loadClass(componentClassName);
			if (tempClass == null) return;
			Object obj = tempClass.newInstance();
			if (!(obj instanceof JComponent)) return;
			JComponent c = (JComponent)obj;
			// Add newly created component to the tab manager
			int newIndex = tabPane.getTabCount();
			// Unique components are added with their label unchanged; the numbering below applies
			// only to requests that are not unique.
			if (unique) {
				tabPane.addTab(tabLabel, null, c, mdiLabel);
				tabPane.setSelectedIndex(newIndex);
				if (killButton) tabPane.setTabComponentAt(newIndex,  new ButtonTabComponent(tabPane));
				// LaunchData is cleared after each successful add.
				SharedApplicationData.singleton().LaunchData = null;
				return;
			}
			// A picking widget is numbered among the pickers that use the same layout method
			boolean isPicker = c instanceof BasicPickWidget_V2;
			if (isPicker) {
				BasicPickWidget_V2 picker = (BasicPickWidget_V2)c;
				BasicPickWidget_V2.LayoutMethod currentLayout = picker.layoutMethod();
				// Check all other picker windows
				HashMap_Integer map = new HashMap_Integer();
				for (JTabbedPane tabs : m_tabList) {
					for (int n = 0; n < tabs.getTabCount(); n++) {
						if (tabs.getComponentAt(n) instanceof BasicPickWidget_V2) {
							BasicPickWidget_V2 p = (BasicPickWidget_V2)tabs.getComponentAt(n);
							if (p.layoutMethod() == currentLayout) map.put(p.getWidgetNumber(),n);
						}
					}
				}
				// Find the first number not used
				int number = 1;
				// Counts up from 1 to the lowest number not in the map: with pickers #1, #2 and #4
				// open, number becomes 3 and a label "Pick" becomes "Pick #3".
				while (true) {
					if (!map.containsKey(number)) break;
					number++;
				}
				// Associate this picker frame with the new number and alter the tab text
				picker.setWidgetNumber(number);
				tabLabel += " #" + Integer.toString(number);
			}
			// If this is a numbered widget
			boolean isNumbered = c instanceof INumberedWidget;
			// Other numbered widgets are counted only against tabs whose component has the same
			// class name, ignoring case.
			if (isNumbered && !isPicker) {
				INumberedWidget nw = (INumberedWidget)c;
				// Check all other windows of the same class
				HashMap_Integer map = new HashMap_Integer();
				for (JTabbedPane tabs : m_tabList) {
					for (int n = 0; n < tabs.getTabCount(); n++) {
						Component comp = tabs.getComponentAt(n);
						String name = comp.getClass().getName();
						if (name.equalsIgnoreCase(componentClassName)) {
							if (tabs.getComponentAt(n) instanceof INumberedWidget) {
								INumberedWidget numw = (INumberedWidget)tabs.getComponentAt(n);
								map.put(numw.getWidgetNumber(),n);
							}
						}
					}
				}
				// Find the first number not used
				int number = 1;
				while (true) {
					if (!map.containsKey(number)) break;
					number++;
				}
				// Associate this widget with the new number and alter the tab text
				nw.setWidgetNumber(number);
				tabLabel += " #" + Integer.toString(number);
			}
			// Added at newIndex and selected; with kill buttons on, the tab header is replaced by
			// a ButtonTabComponent built for this pane.
			tabPane.addTab(tabLabel, null, c, mdiLabel);
			tabPane.setSelectedIndex(newIndex);
			if (killButton) tabPane.setTabComponentAt(newIndex,  new ButtonTabComponent(tabPane));
			SharedApplicationData.singleton().LaunchData = null;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * While this is true, split mode asks the user which side gets a new component;
	 * showAndLockComponent turns it off for one call.
	 */
	public boolean AskWhichTab = true;
	/**
	 * Created on first use and reused for later prompts.
	 */
	protected MultiButtonTextDialog m_whichDialog = null;

	protected void addComponentToSplitTabs(String componentClassName, String tabLabel, String mdiLabel,boolean unique) {
		try {
			// Defaults to the left pane; a SelectedButtonIndex other than 0 or 1 keeps that
			// default.
			JTabbedPane tabs = m_jobTabs;
			if (AskWhichTab) {
				// Make sure that a dialog was created
				if (m_whichDialog == null) {m_whichDialog = new MultiButtonTextDialog(LinearLayoutWidget.Direction.Horizontal,null,"","Add to left tabs","Add to right tabs");}
				m_whichDialog.showDialog();
				if (m_whichDialog.SelectedButtonIndex == 0) tabs = m_leftTabs;
				if (m_whichDialog.SelectedButtonIndex == 1) tabs = m_rightTabs;
			}
			addComponentToSelectedTab(tabs,componentClassName,tabLabel,mdiLabel,unique);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void addComponentToTab(String componentClassName, String tabLabel, String mdiLabel,boolean unique) {
		try {
			addComponentToSelectedTab(m_tabs,componentClassName,tabLabel,mdiLabel,unique);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * With single set, an existing frame whose component has the same class name (ignoring case)
	 * is brought to the front and nothing is created. Otherwise the numbers of matching numbered
	 * widgets are gathered so the new one gets the lowest free number, appended to longLabel,
	 * which becomes the frame title.
	 */
	protected void addComponent_MDI(String componentClassName, boolean single, String shortLabel, String longLabel) {
		try {
			// For widgets that can have many incarnations find unique ones that are not being used
			HashMap_Integer map = new HashMap_Integer();

			// Bring up frame if it already exists
			JInternalFrame[] frames = m_mdiDesktop.getAllFrames();
			if (frames != null) {
				for (int n = 0; n < frames.length; n++) {
					if (frames[n] instanceof MDIInternalFrame) {
						MDIInternalFrame frame = (MDIInternalFrame)frames[n];
						JComponent comp = frame.getComponent();
						String name = comp.getClass().getName();
						if (name.equalsIgnoreCase(componentClassName)) {
							// Bring this existing frame to the front
							if (single) {frames[n].moveToFront();return;}
							if (comp instanceof INumberedWidget) {
								INumberedWidget nw = (INumberedWidget)comp;
								map.put(nw.getWidgetNumber(),n);
							}
						}
					}
				}
			}
			// Create a new component if it does not already exist
			ClassLoader loader = getClass().getClassLoader();
			Class tempClass = loader.loadClass(componentClassName);
			if (tempClass == null) return;
			Object obj = tempClass.newInstance();
			if (!(obj instanceof JComponent)) return;
			JComponent comp = (JComponent)obj;
			if (comp == null) return;

			// Give a numbered widget the first unused number
			if (comp instanceof INumberedWidget) {
				INumberedWidget nw = (INumberedWidget)comp;
				// Example: with frames #1 and #3 open, number becomes 2 and a title "Title"
				// becomes "Title #2".
				int number = 1;
				while (true) {
					if (!map.containsKey(number)) break;
					number++;
				}
				// Associate this widget with the new number and alter the frame title
				nw.setWidgetNumber(number);
				longLabel += " #" + Integer.toString(number);
			}

			MDIInternalFrame frame = new MDIInternalFrame(comp,longLabel);
			m_mdiDesktop.add(frame);
			SharedApplicationData.singleton().LaunchData = null;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

    /**
     * Window events are received but ignored here; subclasses can override these handlers.
     */
    @Override
    public void	windowActivated(WindowEvent e){};

    @Override
    public void	windowClosed(WindowEvent e){};

    @Override
    public void windowClosing(WindowEvent e){};

    @Override
    public void	windowDeactivated(WindowEvent e){};

    @Override
    public void	windowDeiconified(WindowEvent e){};

    @Override
    public void	windowIconified(WindowEvent e){};

    @Override
    public void	windowOpened(WindowEvent e){};
}
