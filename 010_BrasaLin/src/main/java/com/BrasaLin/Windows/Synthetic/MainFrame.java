package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class MainFrame extends JFrame {
	protected SyntheticDataPanel contentPanel;

	public MainFrame() {
		try {
			contentPanel = new SyntheticDataPanel();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(contentPanel, stringTable[0]);
			setSize(1100, 950);
			setLocationRelativeTo(null);
			setTitle(stringTable[1]);
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] stringTable;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0006';
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			int key = 127;
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 124;
						break;
					case 1:
						mask = 7;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 43;
						break;
					case 4:
						mask = 23;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 122;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < encodedLength) {
				partLength = encoded.charAt(position);
				continue;
			}
			stringTable = decoded;
			break;
		}
	}
}
