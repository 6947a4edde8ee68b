package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener {

	protected JMenu menu;
	protected JMenuItem clearItem;
	protected JMenuItem exportItem;

	protected JMenuItem tracesItem;

	protected JMenuItem picksItem;
	protected JMenu subMenu;
	protected JMenuItem runItem;
	protected JMenuItem settingsItem;
	protected JMenuItem openItem;
	protected JMenuItem configItem;

	protected JMenuItem aboutItem;
	protected JMenuItem statusItem;
	protected JMenuItem logItem;
	protected JMenuItem viewItem;

	protected JCheckBoxMenuItem enabledCheckBox;

	protected ItemsMenu helperMenu;

	protected DelayTimeDialog traceWindow;

	public DelayTimeMenu(JMenuBar menuBar) {
		menu = new JMenu(labels[15]);
		subMenu = new JMenu(labels[2]);
		traceWindow = null;

		try {
			menuBar.add(menu);
			picksItem = addMenuItem(menu, labels[16]);
			tracesItem = addMenuItem(menu, labels[6]);
			menu.addSeparator();
			openItem = addMenuItem(menu, labels[1]);
			menu.addSeparator();

			clearItem = addMenuItem(menu, labels[9]);
			exportItem = addMenuItem(menu, labels[19]);
			menu.addSeparator();
			menu.add(subMenu);
			runItem = addMenuItem(subMenu, labels[17]);
			menu.addSeparator();
			configItem = addMenuItem(menu, labels[5]);
			settingsItem = addMenuItem(menu, labels[4]);

			menu.addSeparator();
			enabledCheckBox = addCheckBoxItem(menu, labels[28]);

			helperMenu = new ItemsMenu(menu);
			menu.addSeparator();

			aboutItem = addMenuItem(menu, labels[13]);
			viewItem = addMenuItem(menu, labels[22]);
			statusItem = addMenuItem(menu, labels[25]);
			logItem = addMenuItem(menu, labels[24]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JCheckBoxMenuItem addCheckBoxItem(JMenu menu, String name) {
		try {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
			menu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JMenuItem addMenuItem(JMenu menu, String name) {
		try {
			JMenuItem item = new JMenuItem(name);
			menu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		RefractionContext[] contexts = DelayTimeBase.getContexts();

		try {
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();

			if (ev.getSource() == openItem) {
				try {
					if (traceWindow == null) {
						traceWindow = new DelayTimeDialog(false);
					}
				} catch (Exception e) {
					throw e;
				}
				traceWindow.showDialog();
			} else if (ev.getSource() == viewItem) {
				String name = DelayTimeEditor.class.getName();
				manager.showComponent(name, labels[7], labels[27], true);
			} else if (ev.getSource() == exportItem) {
				PrefsDialog dialog = new PrefsDialog();
				dialog.show();
			} else if (ev.getSource() == clearItem) {
				ExportDialog dialog = new ExportDialog();
				dialog.show();
			} else if (ev.getSource() == enabledCheckBox) {
				try {
					SharedApplicationData.j = !SharedApplicationData.j;
					enabledCheckBox.setState(SharedApplicationData.j);

					if (SharedApplicationData.j) {
						enabledCheckBox.setText(labels[11]);

						if (contexts != null) {
							return;
						}
					}
					// Reached when disabled, or when enabled without any contexts.
					enabledCheckBox.setText(labels[14]);
				} catch (Exception e) {
					throw e;
				}
			} else if (ev.getSource() == settingsItem) {
				String name = ConfigPage.class.getName();
				manager.showComponent(name, labels[12], labels[21], true);
			} else if (ev.getSource() == runItem) {
				DelayTimeProcessor.getInstance().run(2, 1);
			} else if (ev.getSource() == configItem) {
				String name = TraceDelayCorrection.class.getName();
				manager.showComponent(name, labels[10], labels[23], true);
			} else if (ev.getSource() == this.tracesItem) {
				ViewDialog dialog = new ViewDialog(DelayTimeView.Kind.Traces, false);
			} else if (ev.getSource() == picksItem) {
				ViewDialog dialog = new ViewDialog(DelayTimeView.Kind.Picks, false);
			} else if (ev.getSource() == statusItem) {
				String name = StatusComponent.class.getName();
				manager.showComponent(name, labels[8], labels[18], true);
			} else if (ev.getSource() == aboutItem) {
				String name = ColorComponent.class.getName();
				manager.showComponent(name, labels[26], labels[0], true);
			} else if (ev.getSource() == logItem) {
				String name = LogComponent.class.getName();
				manager.showComponent(name, labels[3], labels[20], true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	
	private static final String[] labels;
	
	// Decodes the label table from two encoded string tables, chunk by chunk.
	static
	{
		final String[] decoded = new String[29];
		
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0010';
		int pos = -1;
		int key = 119;
		int stage = -1;
		
		pos++;
		String chunk = encoded.substring(pos, pos + chunkLength);
		
		while (true)
		{
			char[] chars = chunk.toCharArray();
			for (int idx = 0; idx < chars.length; idx++)
			{
				int mask;
				switch (idx % 7)
				{
					case 0:
						mask = 36;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 30;
						break;
					case 3:
						mask = 119;
						break;
					case 4:
						mask = 96;
						break;
					case 5:
						mask = 59;
						break;
					default:
						mask = 1;
						break;
				}
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			pos += chunkLength;
			if (pos < encodedLength)
			{
				chunkLength = encoded.charAt(pos);
			}
			else if (stage == 0)
			{
				labels = decoded;
				break;
			}
			else
			{
				encoded = "";
				encodedLength = ""
						.length();
				chunkLength = '\u0004';
				pos = -1;
				key = 85;
				stage = 0;
			}
			pos++;
			chunk = encoded.substring(pos, pos + chunkLength);
		}
	}
	
}
