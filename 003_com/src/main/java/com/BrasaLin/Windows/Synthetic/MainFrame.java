package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class MainFrame extends JFrame {
	protected SimulationSplitPane contentPanel;
	private static final String[] texts;

	// Decodes the string table used by this frame.
	static {
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0006';
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int charIndex = 0; charIndex < chars.length; charIndex++) {
				int mask;
				switch (charIndex % 7) {
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 44;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 39;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 23;
						break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (94 ^ mask));
			}
			decoded[index++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			break;
		}
		texts = decoded;
	}

	public MainFrame() {
		super();
		try {
			contentPanel = new SimulationSplitPane();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(contentPanel, texts[0]);
			setSize(1100, 950);
			setLocationRelativeTo(null);
			setTitle(texts[1]);
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
