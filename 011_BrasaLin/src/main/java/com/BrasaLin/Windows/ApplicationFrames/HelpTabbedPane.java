package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePanel;
import com.BrasaLin.Windows.Shared.CreditsPanel;
import com.BrasaLin.Windows.Shared.LicensePanel;
import com.BrasaLin.Windows.Shared.OverviewPanel;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane extends JTabbedPane implements AppFrameComponent {
	public HelpTabbedPane() {
		try {

			addTab(labels[3], new OverviewPanel());
			addTab(labels[0], new LicensePanel());
			addTab(labels[5], new CreditsPanel());

			ChangeLog_Qualavo cl = ChangeLog_Qualavo.singleton();
			DefaultListModel<String> model = cl.getListModel();
			JList<String> jlist = new JList<String>();
			jlist.setModel(model);
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.getViewport().setView(jlist);
			addTab(labels[7], scrollPane);
			addTab(labels[4], new DelayTimePanel());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return labels[2];
	}

	@Override
	public String getDescription() {
		return labels[1];
	}

	@Override
	public String getHelpText() {
		return labels[6];
	}

	@Override
	public boolean isCloseable() {
		return true;
	}

	private static final String[] labels;

	static {
		String[] decoded = new String[8];
		int count = unpack("", '\u0016', 109, decoded, 0);
		unpack("", '\u0006', 42, decoded, count);
		labels = decoded;
	}

	// Splits a packed literal into entries (the first of the given length, each later one
	// prefixed by its length char), unmasks each entry and stores it from the given index on.
	private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length())
				return count;
			length = packed.charAt(pos);
		}
	}

	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 17;
			case 1:
				return 91;
			case 2:
				return 52;
			case 3:
				return 85;
			case 4:
				return 38;
			case 5:
				return 92;
			default:
				return 75;
		}
	}

}
