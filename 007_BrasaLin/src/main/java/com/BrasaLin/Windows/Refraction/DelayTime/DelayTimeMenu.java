/*
 * Builds one Swing menu with its items, adds it to the given menu bar and handles every item's
 * click in a single actionPerformed, which finds the clicked item by comparing the event source
 * with the stored fields. Depending on the item, a click opens a dialog, shows a panel through the
 * shared component manager, opens a window, swaps two columns or flips a shared flag. All visible
 * texts are read from a static label table filled once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener {

	protected JMenu menu;
	protected JMenuItem optionsItem;
	protected JMenuItem settingsItem;
	protected JMenuItem picksItem;
	protected JMenuItem tracesItem;
	protected JMenu subMenu;
	protected JMenuItem subMenuItem;
	protected JMenuItem viewItem;
	protected JMenuItem generateItem;
	protected JMenuItem reportItem;
	protected JMenuItem exportItem;
	protected JMenuItem importItem;
	protected JMenuItem printItem;
	protected JMenuItem resultsItem;
	protected JCheckBoxMenuItem toggleItem;
	protected MediumSource extraMenu;

	/**
	 * Stays null until the first click on generateItem, then that same dialog is reused for later
	 * clicks.
	 */
	protected DelayTimeDialog2 runner;

	/**
	 * Holds 29 slots, and every label index used below must stay within them.
	 */
	private static final String[] labels;

	// Decodes the label table: two XOR-masked segments of length-prefixed chunks
	static {
		String[] out = new String[29];
		int outCount = 0;
		String[] segments = { "", "" };
		// Give the length of the first chunk in each segment. The length of each later chunk is
		// read from the character just before it.
		int[] firstCounts = { 28, 42 };
		int[] masks = { 69, 89 };
		for (int seg = 0; seg < segments.length; seg++) {
			String s = segments[seg];
			int x = masks[seg];
			int charCount = firstCounts[seg];
			int tP = 0;
			while (true) {
				String ss = s.substring(tP, tP + charCount);
				char[] cc = ss.toCharArray();
				// Each character is XORed with the segment mask and with a key that repeats every
				// 7 positions of k.
				for (int k = 0; k < cc.length; k++)
					cc[k] ^= x ^ (k % 7 == 0 ? 'I' : k % 7 == 1 ? 6 : k % 7 == 2 ? 'Q' : k % 7 == 3 ? 'D' : k % 7 == 4 ? '#'
							: k % 7 == 5 ? '`' : 23);
				out[outCount++] = (new String(cc)).intern();
				tP += charCount;
				// Ends this segment once the position reaches or passes its end, so no length
				// character is read past it.
				if (tP >= s.length())
					break;
				// With a first length of 28, the chunk covers positions 0 to 27, the next length
				// is read at 28, and the next chunk starts at 29.
				charCount = s.charAt(tP++);
			}
		}
		labels = out;
	}

	/**
	 * Items are added in menu order. If one step throws, the error is reported and every item
	 * after it stays null.
	 */
	public DelayTimeMenu(JMenuBar mainMenu) {

		menu = new JMenu(labels[20]);
		subMenu = new JMenu(labels[12]);
		runner = null;
		try {
			mainMenu.add(menu);
			picksItem = createMenuItem(menu, labels[9]);
			tracesItem = createMenuItem(menu, labels[4]);
			menu.addSeparator();
			generateItem = createMenuItem(menu, labels[7]);
			menu.addSeparator();
			optionsItem = createMenuItem(menu, labels[26]);
			settingsItem = createMenuItem(menu, labels[11]);
			menu.addSeparator();
			menu.add(subMenu);
			subMenuItem = createMenuItem(subMenu,labels[27]);
			menu.addSeparator();
			reportItem = createMenuItem(menu, labels[10]);
			viewItem = createMenuItem(menu, labels[24]);
			menu.addSeparator();
			toggleItem = createCheckBoxItem(menu, labels[28]);
			extraMenu = new MediumSource(menu);
			menu.addSeparator();
			exportItem = createMenuItem(menu, labels[5]);
			resultsItem = createMenuItem(menu, labels[2]);
			importItem = createMenuItem(menu, labels[0]);
			printItem = createMenuItem(menu, labels[8]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Registers this object as the listener so its clicks reach actionPerformed. Returns null
	 * after reporting a failure.
	 */
	protected JCheckBoxMenuItem createCheckBoxItem(JMenu whichMenu,
			String label) {

		JCheckBoxMenuItem item;
		try {
			item = new JCheckBoxMenuItem(label);
			whichMenu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * Does the same as createCheckBoxItem but for a plain item, and also returns null on failure.
	 */
	protected JMenuItem createMenuItem(JMenu whichMenu, String label) {

		JMenuItem item;
		try {
			item = new JMenuItem(label);
			whichMenu.add(item);
			item.addActionListener(this);
			return item;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		// Read before any branch runs. Only the toggle branch uses it.
		boolean alreadyLoading = DelayTimeState.isActive();
		try {
			IComponentManager manager = SharedApplicationData
					.singleton().getComponentManager();
			// A field left null by a failed setup never equals the source, so that item's branch
			// is skipped.
			if (ae.getSource() == generateItem) {
				if (runner == null)
					runner = new DelayTimeDialog2(false);
				runner.showDialog();
			} else if (ae.getSource() == resultsItem)
				manager.showComponent(
						DelayTimePanel2.class.getName(),
						labels[18], labels[14],
						true);
			else if (ae.getSource() == settingsItem) {
				DelayValueDialog dvd = new DelayValueDialog();
				dvd.open();
			} else if (ae.getSource() == optionsItem) {
				DelayModeDialog dmd = new DelayModeDialog();
				dmd.open();
			} else if (ae.getSource() == toggleItem) {
				// Flips the shared flag and sets the check mark to match it.
				SharedApplicationData.j = !SharedApplicationData.j;
				toggleItem.setState(SharedApplicationData.j);
				if (SharedApplicationData.j) {
					toggleItem.setText(labels[19]);
					// When the flag is now on and alreadyLoading is true, the method returns and
					// labels[19] stays as the text. In every other case it falls through, so
					// labels[3] replaces the text.
					if (alreadyLoading)
						return;
				}
				toggleItem.setText(labels[3]);
			} else if (ae.getSource() == viewItem)
				manager.showComponent(DelayTimePanel.class.getName(), labels[1], labels[16], true);
			else if (ae.getSource() == this.subMenuItem)
				DelayTimeAdjuster.getInstance().swapColumns(2, 1);
			else if (ae.getSource() == reportItem)
				manager.showComponent(
						ReportPanel.class.getName(),
						labels[15],
						labels[21],
						true);
			else if (ae.getSource() == this.tracesItem)
				new DelayTimeWindow(DisplayTarget.Option.Traces, false);
			else if (ae.getSource() == this.picksItem)
				new DelayTimeWindow(DisplayTarget.Option.Picks, false);
			else if (ae.getSource() == importItem)
				manager.showComponent(
						ImportPanel.class.getName(), labels[23],
						labels[25],
						true);
			else if (ae.getSource() == exportItem)
				manager.showComponent(
						ExportPanel.class.getName(), labels[22],
						labels[17],
						true);
			else if (ae.getSource() == printItem)
				manager.showComponent(
						PrintPanel.class.getName(), labels[13],
						labels[6],
						true);
		} catch (Exception e) {
			// Errors from any branch are reported here and not thrown back to Swing.
			ExceptionMonitor.add(e);
		}
	}
}
