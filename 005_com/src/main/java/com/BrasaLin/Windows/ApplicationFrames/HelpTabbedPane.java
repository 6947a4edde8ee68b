package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.HelpContentPanel;
import com.BrasaLin.Windows.Shared.HelpDetailsPanel;
import com.BrasaLin.Windows.Shared.HelpReferencePanel;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane extends JTabbedPane implements FrameContent {
	private final static String[] STRINGS;

	static {
		String[] strings = new String[7];
		int stringIndex = 0;
		String data = "";
		int length = data.length();
		char segmentLength = '\u0015';
		int position = -1;
		outer: while (true) {
			int key = 77;
			position++;
			String segment = data.substring(position, position + segmentLength);
			int pass = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 26;
						break;
					case 1:
						mask = 51;
						break;
					case 2:
						mask = 78;
						break;
					case 3:
						mask = 53;
						break;
					case 4:
						mask = 24;
						break;
					case 5:
						mask = 46;
						break;
					default:
						mask = 98;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				strings[stringIndex++] = new String(chars).intern();
				position += segmentLength;

				if (pass == 0) {
					if (position >= length) {
						break outer;
					}
					segmentLength = data.charAt(position);
				} else {
					if (position < length) {
						segmentLength = data.charAt(position);
						continue outer;
					}
					data = "";
					length = data.length();
					segmentLength = '\u0006';
					position = -1;
				}

				key = 61;
				position++;
				segment = data.substring(position, position + segmentLength);
				pass = 0;
			}
		}

		STRINGS = strings;
	}

	@Override
	public String getHelpTitle() {
		return STRINGS[6];
	}

	@Override
	public String getHelpSubtitle() {
		return STRINGS[5];
	}

	@Override
	public String getHelpIdentifier() {
		return STRINGS[2];
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	public HelpTabbedPane() {
		try {

			addTab(STRINGS[4], new HelpContentPanel());
			addTab(STRINGS[3], new HelpDetailsPanel());
			addTab(STRINGS[0], new HelpReferencePanel());

			JList<String> changeLogList = new JList<>();
			changeLogList.setModel(ChangeLog_Qualavo.singleton().getListModel());

			/* Create a Scroll Pane for the List */
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.getViewport().setView(changeLogList);
			addTab(STRINGS[1], scrollPane);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
