/*
 * Builds a menu of delay-time commands, attaches it to a given menu bar, and handles every item's
 * clicks in one listener. The constructor creates the items through two helpers that register this
 * object as the action listener. Those items get their captions from a static label table, which
 * is filled when the class loads. actionPerformed compares the event source with each stored item.
 * Depending on the match, it opens a dialog, shows a panel through the shared component manager,
 * creates a figure, flips a shared flag, or swaps columns in the adjuster singleton.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAdjuster;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener
{
	protected JMenu mainMenu;
	protected JMenuItem modelItem;
	protected JMenuItem sessionItem;
	protected JMenuItem picksItem;
	protected JMenuItem tracesItem;
	protected JMenu subMenu;
	protected JMenuItem resetItem;
	protected JMenuItem helpItem;
	protected JMenuItem processItem;
	protected JMenuItem windowItem;
	protected JMenuItem settingsItem;
	protected JMenuItem reportItem;
	protected JMenuItem exportItem;
	protected JMenuItem optionsItem;
	protected JCheckBoxMenuItem toggleItem;
	protected ExtraMenu extraMenu;
	/**
	 * Created on first use by the process item and reused afterwards, so later clicks reopen the
	 * same dialog.
	 */
	protected DelayTimeDialog2 processor = null;

	public DelayTimeMenu(JMenuBar menuBar)
	{
		super();
		mainMenu = new JMenu(labels[25]);
		subMenu = new JMenu(labels[0]);
		// A single try covers the whole build. If one step throws, the exception is recorded, the
		// items after it stay null, and the menu is left partly built.
		try
		{
			menuBar.add(mainMenu);
			picksItem = addMenuItem(mainMenu, labels[17]);
			tracesItem = addMenuItem(mainMenu, labels[18]);
			mainMenu.addSeparator();
			processItem = addMenuItem(mainMenu, labels[2]);

			mainMenu.addSeparator();
			modelItem = addMenuItem(mainMenu, labels[27]);
			sessionItem = addMenuItem(mainMenu, labels[21]);

			mainMenu.addSeparator();
			mainMenu.add(subMenu);
			resetItem = addMenuItem(subMenu, labels[16]);

			mainMenu.addSeparator();
			windowItem = addMenuItem(mainMenu, labels[20]);
			helpItem = addMenuItem(mainMenu, labels[11]);

			mainMenu.addSeparator();
			toggleItem = addCheckBoxItem(mainMenu, labels[5]);
			extraMenu = new ExtraMenu(mainMenu);

			mainMenu.addSeparator();
			settingsItem = addMenuItem(mainMenu, labels[12]);
			optionsItem = addMenuItem(mainMenu, labels[22]);
			reportItem = addMenuItem(mainMenu, labels[26]);
			exportItem = addMenuItem(mainMenu, labels[7]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Same as addMenuItem, but for a check-box item. Its caller keeps the checked state in step
	 * with the shared flag.
	 */
	protected JCheckBoxMenuItem addCheckBoxItem(JMenu firstMenu, String str)
	{
		try
		{
			JCheckBoxMenuItem result = new JCheckBoxMenuItem(str);
			firstMenu.add(result);
			result.addActionListener(this);
			return result;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/**
	 * Returns null after recording a failure. A null field never equals an event source, so that
	 * item's branch simply never runs.
	 */
	protected JMenuItem addMenuItem(JMenu firstMenu, String str)
	{
		try
		{
			JMenuItem result = new JMenuItem(str);
			firstMenu.add(result);
			result.addActionListener(this);
			return result;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		RefractionProject[] tableVector = CursorTracker.getProjects();
		try
		{
			IComponentManager componentManager = SharedApplicationData
					.singleton().getComponentManager();
			// Dispatch works by object identity against the stored fields, so only items made by
			// this instance are recognised.
			if (ae.getSource() == processItem)
			{
				if (processor == null)
					processor = new DelayTimeDialog2(false);
				processor.open();
			}
			else if (ae.getSource() == optionsItem)
				componentManager.showComponent(
						DelayTimePanel2.class.getName(),
						labels[8],
						labels[28], true);
			else if (ae.getSource() == sessionItem)
			{
				// Unlike the process dialog, this dialog and the mode dialog are created anew on
				// every click.
				DelayValueDialog dialog = new DelayValueDialog();
				dialog.open();
			}
			else if (ae.getSource() == modelItem)
			{
				DelayModeDialog dialog = new DelayModeDialog();
				dialog.open();
			}
			else if (ae.getSource() == toggleItem)
			{
				// The shared static flag is flipped and mirrored into the check box. The caption
				// becomes labels[23] only when the flag is now on and projects were returned. In
				// every other case execution falls through to labels[13].
				SharedApplicationData.j = !SharedApplicationData.j;
				toggleItem.setState(SharedApplicationData.j);
				if (SharedApplicationData.j)
				{
					toggleItem.setText(labels[23]);
					if (tableVector != null)
						return;
				}
				toggleItem.setText(labels[13]);
			}
			else if (ae.getSource() == helpItem)
				componentManager.showComponent(SettingsPanel.class.getName(),
						labels[15],
						labels[1], true);
			else if (ae.getSource() == resetItem)
			{
				// Swaps columns 2 and 1 of the shared adjuster instance.
				DelayTimeAdjuster.getInstance().swapColumns(2, 1);
			}
			else if (ae.getSource() == windowItem)
				componentManager.showComponent(DelayTimeTool.class.getName(),
						labels[24],
						labels[9], true);
			else if (ae.getSource() == tracesItem)
				new DelayFigure(FigureContent.Kind.Traces, false);
			else if (ae.getSource() == picksItem)
				new DelayFigure(FigureContent.Kind.Picks, false);
			else if (ae.getSource() == reportItem)
				componentManager.showComponent(ReportPanel.class.getName(),
						labels[3],
						labels[4], true);
			else if (ae.getSource() == settingsItem)
				componentManager.showComponent(DelaySettingsPanel.class.getName(),
						labels[14],
						labels[6], true);
			else if (ae.getSource() == exportItem)
				componentManager.showComponent(ExportPanel.class.getName(),
						labels[19],
						labels[10], true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Static, so the table is filled when the class initialises, before any constructor indexes
	 * it. The highest index used is 28, which matches the array size of 29 set in split.
	 */
	private static final String[] labels = split();

	// Decodes the menu labels, which are stored in two encoded segments.
	private static final String[] split()
	{
		int iterations = 29;
		String[] words = new String[iterations];
		int index = 0;
		index = decode("", 27, 102, words, index);
		// The index returned by the first segment is passed on, so the second segment's words
		// follow the first segment's words in the array.
		decode("", 31, 64, words, index);
		return words;
	}

	// Each chunk is preceded by its length; the first length is given.
	private static int decode(String line, int offset, int key,
			String[] words, int index)
	{
		int segment = line.length();
		int i = -1;
		int j = 0;
		char buffer[];
		while (true)
		{
			i++;
			// On the first pass i becomes 0. On later passes the increment steps past the length
			// character read at the end of the previous loop. With offset 27, the first chunk
			// covers characters 0 to 26, its length character is at 27, and the next chunk starts
			// at 28.
			String next = line.substring(i, i + offset);
			buffer = next.toCharArray();
			for (int k = 0; k < buffer.length; k++)
			{
				switch (k % 7)
				{
				case 0:
					j = 11;
					break;
				case 1:
					j = 118;
					break;
				case 2:
					j = 12;
					break;
				case 3:
					j = 71;
					break;
				case 4:
					j = 112;
					break;
				case 5:
					j = 71;
					break;
				default:
					j = 44;
					break;
				}
				// The mask is key XOR a value chosen by k mod 7, so the pattern repeats every
				// seven characters. Applying the same XOR a second time restores the input.
				buffer[k] = (char) (buffer[k] ^ (key ^ j));
			}
			// Each chunk fills the next array slot, and interning makes equal labels share one
			// String instance.
			words[index++] = new String(buffer).intern();
			i += offset;
			// Stops once the position reaches or passes the end of the segment, and returns the
			// next free slot.
			if (i >= segment)
				return index;
			offset = line.charAt(i);
		}
	}
}
