package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Builds the delay time menu in the main menu bar and handles the
 * selection of its items.
 */
public class DelayTimeMenuBar implements ActionListener {
	/**
	 * The main delay time menu.
	 */
	protected JMenu mainMenu;

	/**
	 * Item that opens the delay type dialog.
	 */

	protected JMenuItem monitorItem;

	/**
	 * Item that opens the delay time entry dialog.
	 */

	protected JMenuItem analysisItem;
	
	/**
	 * Item that opens the trace window for picks.
	 */
	protected JMenuItem picksItem;
	
	/**
	 * Item that opens the trace window for traces.
	 */
	protected JMenuItem tracesItem;

	/**
	 * Menu for tools.
	 */
	protected JMenu toolsMenu;
	
	/** Item that triggers the calibration action */
	protected JMenuItem calibrateItem;
	
	/** Item that shows the report panel */
	protected JMenuItem reportItem;

	/**
	 * Item that shows the trace dialog.
	 */
	protected JMenuItem filterItem;

	/**
	 * Item that shows the delay time correction panel.
	 */
	protected JMenuItem viewItem;

	/**
	 * Item that shows the history panel.
	 */
	protected JMenuItem historyItem;

	/**
	 * Item that shows the settings panel.
	 */
	protected JMenuItem settingsItem;

	/**
	 * Item that shows the configuration panel.
	 */
	protected JMenuItem configItem;

	/**
	 * Item that shows the wizard panel.
	 */
	protected JMenuItem optionsItem;

	/**
	 * The enabled checkbox menu item.
	 */
	protected JCheckBoxMenuItem enabledCheckBox;
		
	/**
	 * The session items added to the main menu.
	 */
	protected SessionMenu sessionMenu;
	
	/**
	 * Dialog for viewing traces, created on first use.
	 */
	protected DelayTimeDialog3 traceDialog = null;

	/**
	 * Menu texts, decoded once when the class is loaded.
	 */
	private static final String[] labels;

	static {
		String[] decoded = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0011';
		int offset = -1;
		outer: while (true) {
			int seed = 88;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				int mode = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(offset);
									break;
								}
								labels = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(offset);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u001c';
								offset = -1;
								break;
						}
						seed = 95;
						offset++;
						chunk = encoded.substring(offset, offset + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int key;
					switch (index % 7) {
						case 0:
							key = 7;
							break;
						case 1:
							key = 118;
							break;
						case 2:
							key = 91;
							break;
						case 3:
							key = 83;
							break;
						case 4:
							key = 89;
							break;
						case 5:
							key = 30;
							break;
						default:
							key = 85;
							break;
					}
					chars[index] = (char) (current ^ (seed ^ key));
					index++;
				}
			}
		}
	}

	/**
	 * Constructor for building the menu bar.
	 * 
	 * @param menuBar The main menu bar. This is where our main menu is added.
	 */
	public DelayTimeMenuBar(JMenuBar menuBar) {
		mainMenu = new JMenu(labels[21]);

		// Add the tools menu for calibrations
		toolsMenu = new JMenu(labels[17]);
		
		// The trace dialog is created on first use.
		traceDialog = null;

		try {
			// Add the menu and its items.
			menuBar.add(mainMenu);
			picksItem = addMenuItem(mainMenu, labels[4]);
			tracesItem = addMenuItem(mainMenu, labels[26]);
			mainMenu.addSeparator();
			filterItem = addMenuItem(mainMenu, labels[3]);
			mainMenu.addSeparator();
			monitorItem = addMenuItem(mainMenu, labels[20]);
			analysisItem = addMenuItem(mainMenu, labels[24]);
			mainMenu.addSeparator();
			mainMenu.add(toolsMenu);
			calibrateItem = addMenuItem(toolsMenu, labels[6]);
			mainMenu.addSeparator();
			viewItem = addMenuItem(mainMenu, labels[5]);
			reportItem = addMenuItem(mainMenu, labels[27]);	
			mainMenu.addSeparator();
			enabledCheckBox = addCheckBoxItem(mainMenu, labels[22]);
			
			sessionMenu = new SessionMenu(mainMenu);

			
			mainMenu.addSeparator();
			historyItem = addMenuItem(mainMenu, labels[14]);
			optionsItem = addMenuItem(mainMenu, labels[13]);
			settingsItem = addMenuItem(mainMenu, labels[28]);
			configItem = addMenuItem(mainMenu, labels[2]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	/**
	 * Adds a checkbox menu item.
	 * 
	 * @param parentMenu
	 *            The menu to add the item to.
	 * @param title
	 *            The title of the check box menu item.
	 * 
	 * @return The new check box item, or null on failure.
	 */
	protected JCheckBoxMenuItem addCheckBoxItem(JMenu parentMenu, String title) {
		try {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(title);
			parentMenu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * Adds a single menu item to the given menu.
	 * 
	 * @param parentMenu
	 *            The menu to add the item to.
	 * @param title
	 *            The text for the menu item.
	 * 
	 * @return The new menu item, or null on failure.
	 */
	protected JMenuItem addMenuItem(JMenu parentMenu, String title) {
		try {
			JMenuItem menuItem = new JMenuItem(title);
			parentMenu.add(menuItem);
			menuItem.addActionListener(this);
			return menuItem;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Handles the selection of the menu items.
	 * 
	 * @param evt
	 *            The source event for this callback.
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			// Get the screen component manager.
			IComponentManager manager = SharedApplicationData.singleton()
					.getComponentManager();

			if (evt.getSource() == filterItem) {
				if (traceDialog == null){
					traceDialog = new DelayTimeDialog3(false);
				}
				traceDialog.showDialog();
			} else if (evt.getSource() == optionsItem) {
				// Pop-up the dialog.
				manager.showComponent(DelayTimeWizardPanel.class.getName(),
						labels[7], labels[11], true);
			} else if (evt.getSource() == analysisItem) {
				  DelayTimeEntryDialog dialog = new DelayTimeEntryDialog();
				  dialog.refreshAndShow();
				 
			} else if (evt.getSource() == monitorItem) {
			    DelayTypeDialog configPanel = new DelayTypeDialog();
			    configPanel.refreshAndShow();
			} else if (evt.getSource() == enabledCheckBox) {
				// Toggle the shared enabled flag.
				SharedApplicationData.enabled = !SharedApplicationData.enabled;
				enabledCheckBox.setState(SharedApplicationData.enabled);
				if (SharedApplicationData.enabled) {
					enabledCheckBox.setText(labels[15]);
				} else {
					enabledCheckBox.setText(labels[10]);
				}
			} else if (evt.getSource() == reportItem) {
				// Load the report panel.
				manager.showComponent(ReportPanel.class.getName(), labels[1],
						labels[23], true);
			} else if (evt.getSource() == calibrateItem) {
				com.BrasaLin.Refraction.DelayTime.DelayController.getInstance().handleAction( 2, 1 );
			} else if (evt.getSource() == viewItem) {
				// Show the delay time correction panel.
				manager.showComponent(DelayTimeCorrection.class.getName(), labels[19],
						labels[0], true);
			} else if (evt.getSource() == tracesItem) {
				// Open the trace window for traces.
				new TraceWindow( DataKind.SourceKind.Traces, false);
			} else if (evt.getSource() == picksItem) {
				// Open the trace window for picks.
				new TraceWindow(DataKind.SourceKind.Picks, false );
			} else if (evt.getSource() == settingsItem) {
				// Load the settings panel.
				manager
						.showComponent(SettingsPanel.class.getName(),
								labels[8], labels[25], true);
			} else if (evt.getSource() == historyItem) {
				// Load the history panel.
				manager
						.showComponent(HistoryPanel.class.getName(),
								labels[16],
								labels[12], true);
			} else if (evt.getSource() == configItem) {
				// Load the configuration window
				manager.showComponent(ConfigPanel.class.getName(), labels[9],
						labels[18], true);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
