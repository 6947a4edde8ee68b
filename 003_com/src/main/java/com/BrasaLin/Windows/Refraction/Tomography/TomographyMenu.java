package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class TomographyMenu implements ActionListener {

	protected JMenu menu;
	protected JMenuItem auxItem;
	protected JMenuItem secondaryItem;
	protected JMenuItem quaternaryItem;
	protected JMenuItem primaryItem;
	protected JMenuItem tertiaryItem;
	private static final String[] strings;

	// Decodes the obfuscated string table: two encoded parts, each split into length-prefixed chunks.
	static {
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0014';
		int position = -1;
		int key = 19;
		boolean secondPart = false;
		while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			decoded[count++] = decode(chunk, key);
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			key = 109;
		}
		strings = decoded;
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = 80;
					break;
				case 4:
					mask = 124;
					break;
				case 5:
					mask = 70;
					break;
				default:
					mask = 47;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	public TomographyMenu(JMenuBar mnuBar) {
		menu = new JMenu(strings[3]);
		try {
			mnuBar.add(menu);
			secondaryItem = addMenuItem(menu, strings[7]);
			tertiaryItem = addMenuItem(menu, strings[4]);
			menu.addSeparator();
			primaryItem = addMenuItem(menu, strings[1]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected JMenuItem addMenuItem(JMenu mnu, String ttl) {
		try {
			JMenuItem jmi_ = new JMenuItem(ttl);
			mnu.add(jmi_);
			jmi_.addActionListener(this);
			return jmi_;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();

			if (e.getSource() == primaryItem) {
				componentManager.showComponent(TomographyWindow.class.getName(), strings[5], strings[6], true);
				return;
			}
			if (e.getSource() == secondaryItem) {
				componentManager.showComponent(Workspace.class.getName(), strings[8], strings[2], true);
				return;
			}
			if (e.getSource() == tertiaryItem) {
				componentManager.showComponent(TomographyDelayTool.class.getName(), strings[0], strings[9], true);
				return;
			}
		} catch (Exception e_) {
			ExceptionMonitor.add(e_);
		}
	}
}
