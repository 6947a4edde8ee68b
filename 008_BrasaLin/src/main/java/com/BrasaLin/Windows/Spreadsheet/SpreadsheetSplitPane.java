/*
 * Builds a horizontal split pane with a file chooser and a run button on the left and an empty
 * vertical layout on the right, both with fonts shrunk by two steps. Picking a file or pressing
 * the button leads into handleSelection, which reads the chosen path and tests its ending against
 * two labels. Title, description and key come from a static label table filled once at class load,
 * which also sets the shared initialized flag. Exceptions go to ExceptionMonitor instead of
 * propagating.
 */
package com.BrasaLin.Windows.Spreadsheet;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SpreadsheetSplitPane extends JSplitPane
	implements GenericObjectListener.Listener, ActionListener, ApplicationFrame {
	protected FileChooserWidget pathField;
	protected JButton runButton;

	private static boolean initialized;
	/**
	 * Filled by the static initializer before any instance exists; the getters index it at fixed
	 * positions 0 to 6.
	 */
	private static final String[] labels;
	@Override
	public String getTitle() {
		return labels[1];
	}
	@Override
	public String getDescription() {
		return labels[2];
	}
	@Override
	public String getKey() {
		return labels[6];
	}
	@Override
	public boolean isSaveable() {
		return false;
	}

	public SpreadsheetSplitPane() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		// Each builder logs its own failure and returns null, so a failed side leaves that pane
		// side empty rather than aborting construction.
		try {
			setLeftComponent(buildLeftPanel());
			setRightComponent(buildRightPanel());
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	protected JComponent buildLeftPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

			// The pane passes itself as listener, so a selection calls back
			// handleGenericObjectListener with pathField as the source.
			pathField = new FileChooserWidget(false, false, 0, labels[3], this);
			panel.addComponent(pathField, 0);
			runButton = panel.createButton(labels[5], this, 0);
			panel.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);

			return panel;
		} catch (Exception x) {
			ExceptionMonitor.add(x);

			return null;
		}
	}
	protected JComponent buildRightPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
		} catch (Exception x) {
			ExceptionMonitor.add(x);

			return null;
		}
	}
	public boolean isAutoRun() {
		return true;
	}
	public boolean isRefreshable() {
		return true;
	}
	public void handleSelection() {
		try {
			String path = pathField.getPath();
			boolean shouldRun = false;
			// When both suffix checks match, the second one runs later and its result wins.
			if (path.endsWith(labels[4]))
				shouldRun = this.isAutoRun();
			if (path.endsWith(labels[0]))
				shouldRun = this.isRefreshable();

		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	public void handleGenericObjectListener(Object source, Object args) {
		try {
			// Identity check: only events from this pane's own chooser are handled, and anything
			// else is ignored.
			if (source == pathField) {
				handleSelection();
				return;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == runButton) {
				handleSelection();
				return;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	public static void setInitialized(boolean initialized) {
		SpreadsheetSplitPane.initialized = initialized;
	}
	public static boolean isInitialized() {
		return initialized == true;
	}
	public static boolean isNotInitialized() {
		return !isInitialized();
	}
	static {
		// decodes the packed label strings: two packed parts, each with its own key
		String[] tokens = new String[7];
		int index = 0;
		// The flag is set at class load, before labels is assigned, and is shared by every
		// instance.
		setInitialized(true);

		String packed = "";
		int packedLength = "".length();
		int skip = 4;

		int offset = -1;
		int delta = 62;
		boolean lastPart = false;
		while (true) {
			offset++;
			String token = packed.substring(offset, offset + skip);

			char[] stream = token.toCharArray();
			int s = 0;
			for (; s < stream.length; s += 1) {
				char c = stream[s];
				int diff;
				switch (s % 7) {
					case 0: diff = 25; break;
					case 1: diff = 5; break;
					case 2: diff = 23; break;
					case 3: diff = 69; break;
					case 4: diff = 69; break;
					case 5: diff = 73; break;
					default: diff = 107; break;
				}
				// Each char is XORed with delta XOR a per-position key that repeats every seven
				// chars, counted from the start of each token.
				stream[s] = (char)(c ^ (delta ^ diff));
			}
			tokens[index++] = new String(stream).intern();

			// After a token, the char at the new offset gives the next token's length, and the
			// loop's offset++ then steps past that length char.
			if ((offset += skip) < packedLength) {
				skip = packed.charAt(offset);
				continue;
			}
			if (lastPart)
				break;

			// Switches to the second packed part with its own start length and delta; lastPart
			// makes the loop end once this part is used up.
			packed = "";
			packedLength = "".length();
			skip = 20;
			offset = -1;
			delta = 94;
			lastPart = true;
		}
		// Both parts together must yield at most seven tokens, or the array store throws during
		// class initialization.
		labels = tokens;
	}
}
