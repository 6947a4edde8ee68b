/*
 * A vertical panel that stacks an option selector above two blue-labelled content panels and keeps
 * a reference to one ensemble trace. Callers read the selector through the two mode queries and
 * supply the trace with setTrace.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SensorSelectionPanel extends LinearLayoutWidget {
	/**
	 * True only when the selector reports option 1; isSecondaryMode checks option 2 the same way,
	 * so any other selection makes both false.
	 */
	public boolean isPrimaryMode() {
		return selector.getSelectedOption()==1;
	}
	public boolean isSecondaryMode() {
		return selector.getSelectedOption()==2;
	}
	/**
	 * The <code>EnsembleTrace</code> object used by this panel.
	 */
	protected EnsembleTrace trace;
	/**
	 * Stores the given <code>EnsembleTrace</code> for this panel. Exceptions
	 * in this method are reported to the <code>ExceptionMonitor</code>.
	 * @param trace The <code>EnsembleTrace</code> object for this panel to save.
	 */
	public void setTrace(EnsembleTrace trace) {
		try {
			this.trace = trace;
		} catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	protected OptionGroupWidget selector;

	protected ContentPanel firstPanel;
	protected ContentPanel secondPanel;

	public SensorSelectionPanel() {
		super(LinearLayoutWidget.Direction.Vertical,0,null);
		JLabel label;
		// Both content panels are built before the try block, so the fields are set even if
		// building the selector throws.
		firstPanel = new ContentPanel();
		secondPanel = new ContentPanel();
		try {
			selector = new OptionGroupWidget(LinearLayoutWidget.Direction.Vertical,STRINGS[0],STRINGS[1],STRINGS[5],STRINGS[4]);
			// Components are added in display order: the selector, then each label directly above
			// its content panel.
			this.addComponent(selector,0);

			label = new JLabel(STRINGS[3]);
			Tools_FontChanger.changeSizeOfFont(label, 3);
			label.setForeground(Color.blue);
			this.addComponent(label,0);
			this.addComponent(firstPanel,10);

			label = new JLabel(STRINGS[2]);
			Tools_FontChanger.changeSizeOfFont(label, 3);
			label.setForeground(Color.blue);
			this.addComponent(label,0);
			this.addComponent(secondPanel,10);
		} catch(Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	/**
	 * Empty JPanel subclass used only as the holder for each section's contents; as an inner
	 * class, each instance is tied to its enclosing panel.
	 */
	protected class ContentPanel extends JPanel {
	}
	private static final String[] STRINGS;
	// Decodes the obfuscated string table from two encoded parts.
	static {
		// Sized for six entries, which covers indices 0 to 5 used by the constructor.
		String[] strings = new String[6];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0013';
		int pos = -1;
		int key = 65;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 67;
						break;
					case 2:
						mask = 78;
						break;
					case 3:
						mask = 44;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 22;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			// After a chunk, the character at the new position gives the next chunk's length, and
			// the loop resumes one position past it.
			if ((pos += chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			// When the first part runs out, the second part is read with its own key and first
			// chunk length; the loop stops once that part ends too.
			encoded = "";
			length = encoded.length();
			chunkLength = '!';
			pos = -1;
			key = 97;
			secondPart = true;
		}
		STRINGS = strings;
	}
}
