/*
 * Adds a menu to the given menu bar and reacts to clicks on its items. The open item asks the
 * shared component manager to show HybridGliDtPanel. The handlers for the new and about items
 * either ask for a name and run a CreateGliDtAction on the RefractionProject singleton, or show an
 * information box. Every label, title and parameter key is taken by index from the labels array
 * filled by the static initializer. Every instance method catches its own exceptions and hands
 * them to ExceptionMonitor rather than propagating them.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.CreateGliDtAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridGliDtMenu implements ActionListener {
	protected JMenu menu;
	protected JMenuItem openItem;
	protected JMenuItem aboutItem;
	protected JMenuItem newItem;

	public HybridGliDtMenu(JMenuBar menuBar) {
		String[] text = labels;
		menu = new JMenu(text[2]);
		try {
			menuBar.add(menu);
			// addMenuItem registers this object as the item's listener, so clicks on the item
			// arrive at actionPerformed.
			openItem = addMenuItem(menu, text[3]);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	/**
	 * Returns null instead of an item when creation or registration throws, so a field storing the
	 * result can end up null.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String name) {
		try {
			JMenuItem item = new JMenuItem(name);
			menu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			// Dispatch compares the event source by identity with the stored item fields.
			if (ev.getSource() == openItem) {
				String panelClassName = HybridGliDtPanel.class.getName();
				String[] text = labels;
				componentManager.showComponent(panelClassName, text[12], text[6], true);
			} else if (ev.getSource() == newItem) {
				promptNewItem();
			} else if (ev.getSource() == aboutItem) {
				showAbout();
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	protected void promptNewItem() {
		try {
			String[] text = labels;
			// Message type -1 is JOptionPane.PLAIN_MESSAGE. A cancelled dialog returns null, and
			// both null and empty input end the method without a message.
			String name = JOptionPane.showInputDialog(null, text[8], text[0], -1);
			if (name == null) {
			} else if (name.length() < 1) {
			} else {
				// Length is checked again after removeSpace, so input that it strips to nothing is
				// also ignored silently.
				name = Tools_Strings.removeSpace(name);
				if (name.length() < 1) {
				} else {
					RefractionProject project = RefractionProject.getInstance();
					// The name is appended directly to getProjectPath() with no separator inserted
					// here. If that path already exists, an error dialog is shown and nothing is
					// created.
					String path = project.getProjectPath() + "" + name;
					if (Tools_FileSystem.exists_path(path)) {
						String[] errorText = labels;
						JOptionPane.showMessageDialog(null, errorText[9], errorText[5], JOptionPane.ERROR_MESSAGE);
					} else {
						CreateGliDtAction action = new CreateGliDtAction();
						// parameters and action.parameters are the same tree, so both boolean keys
						// are set to false and the cleaned name is stored under keys[1] before
						// runAction receives the action.
						ParameterTree parameters = action.parameters;
						String[] keys = labels;
						parameters.bool_put(keys[11], false);
						action.parameters.bool_put(keys[13], false);
						action.parameters.string_put(keys[1], name);
						project.runAction(action);
					}
				}
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	protected void showAbout() {
		try {
			String[] text = labels;
			// The message joins three labels in the order 10, 7, 14 with no separator added.
			String message = text[10];
			message += text[7];
			message += text[14];
			JOptionPane pane = new JOptionPane();
			pane.setMessage(message);
			pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			// createDialog yields a modal dialog, so setVisible blocks until the user closes it.
			JDialog dialog = pane.createDialog(null, text[4]);
			dialog.setVisible(true);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	private static final String[] labels;

	// Decodes the label strings.
	static {
		// Fifteen slots receive chunks in order. Each chunk is XORed per character with the
		// current key and a mask chosen by index modulo 7, then interned and stored. The character
		// after a chunk gives the next chunk's length.
		String[] decoded = new String[15];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		char chunkLength = 13;
		int position = -1;
		decode:
		while (true) {
			int key = 44;
			String chunk = source.substring(++position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				for (int index = 0; charCount > index; ++index) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 42;
							break;
						case 1:
							mask = 19;
							break;
						case 2:
							mask = 86;
							break;
						case 3:
							mask = 13;
							break;
						case 4:
							mask = 7;
							break;
						case 5:
							mask = 89;
							break;
						default:
							mask = 53;
							break;
					}
					chars[index] = (char) (chars[index] ^ key ^ mask);
				}
				chunk = new String(chars).intern();
				// Stage -1 reads the first source with key 44 and restarts the outer loop for each
				// chunk. After that source is used up, the second is read with key 64 at stage 0,
				// and when it too is exhausted decoded is published as labels.
				switch (currentStage) {
					case 0:
						decoded[count++] = chunk;
						if ((position += chunkLength) < sourceLength) {
							chunkLength = source.charAt(position);
							key = 64;
							break;
						}
						labels = decoded;
						break decode;
					default:
						decoded[count++] = chunk;
						if ((position += chunkLength) < sourceLength) {
							chunkLength = source.charAt(position);
							continue decode;
						}
						source = "";
						sourceLength = source.length();
						chunkLength = 11;
						position = -1;
						break;
				}
				key = 64;
				chunk = source.substring(++position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
