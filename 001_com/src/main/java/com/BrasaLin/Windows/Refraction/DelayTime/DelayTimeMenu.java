package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSolver;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class DelayTimeMenu implements ActionListener
{
	protected JMenu mainMenu;
	protected JMenuItem optionsItem;
	protected JMenuItem dialogItem;
	protected JMenuItem picksItem;
	protected JMenuItem tracesItem;
	protected JMenu subMenu;
	protected JMenuItem actionItem;
	protected JMenuItem settingsItem;
	protected JMenuItem launchItem;
	protected JMenuItem reportItem;
	protected JMenuItem panelItem;
	protected JMenuItem logItem;
	protected JMenuItem historyItem;
	protected JMenuItem exportItem;
	protected JCheckBoxMenuItem enabledCheckBox;
	protected TraceMenu traceMenuHelper;
	
	protected DelayTimeDialog traceDialog = null;
	
	private static final String[] strings;
	
	// Menu captions are stored encoded as length-prefixed segments
	static
	{
		String[] decoded = new String[29];
		int count = unpack(decoded, 0, "", '\u0004', 103);
		unpack(decoded, count, "", '\u0015', 28);
		strings = decoded;
	}
	
	private static int unpack(String[] target, int count, String packed, int segmentLength, int key)
	{
		int length = packed.length();
		int pos = 0;
		while(true)
		{
			String segment = packed.substring(pos, pos + segmentLength);
			target[count++] = decode(segment, key);
			pos += segmentLength;
			if(pos >= length)
				return count;
			segmentLength = packed.charAt(pos);
			pos++;
		}
	}
	
	private static String decode(String segment, int key)
	{
		char[] chars = segment.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			int mask;
			switch(index % 7)
			{
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 96;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 33;
					break;
				case 4:
					mask = 118;
					break;
				case 5:
					mask = 22;
					break;
				default:
					mask = 18;
					break;
			}
			chars[index] = (char)(chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
	public DelayTimeMenu(JMenuBar menuBar)
	{
		mainMenu = new JMenu(strings[22]);
		subMenu = new JMenu(strings[25]);
		try
		{
			menuBar.add(mainMenu);
			picksItem = addMenuItem(mainMenu, strings[7]);
			tracesItem = addMenuItem(mainMenu, strings[16]);
			mainMenu.addSeparator();
			launchItem = addMenuItem(mainMenu, strings[9]);
			mainMenu.addSeparator();
			optionsItem = addMenuItem(mainMenu, strings[15]);
			dialogItem = addMenuItem(mainMenu, strings[14]);
			mainMenu.addSeparator();
			mainMenu.add(subMenu);
			actionItem = addMenuItem(subMenu, strings[11]);
			mainMenu.addSeparator();
			reportItem = addMenuItem(mainMenu, strings[21]);
			settingsItem = addMenuItem(mainMenu, strings[26]);
			mainMenu.addSeparator();
			enabledCheckBox = addCheckBoxItem(mainMenu, strings[8]);
			traceMenuHelper = new TraceMenu(mainMenu);
			mainMenu.addSeparator();
			panelItem = addMenuItem(mainMenu, strings[27]);
			exportItem = addMenuItem(mainMenu, strings[5]);
			logItem = addMenuItem(mainMenu, strings[19]);
			historyItem = addMenuItem(mainMenu, strings[6]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JCheckBoxMenuItem addCheckBoxItem(JMenu parent, String title)
	{
		try
		{
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(title);
			parent.add(item);
			item.addActionListener(this);
			return item;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected JMenuItem addMenuItem(JMenu parent, String title)
	{
		try
		{
			JMenuItem item = new JMenuItem(title);
			parent.add(item);
			item.addActionListener(this);
			return item;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		RefractionModel2[] models = ComponentHolder.getModels();
		try
		{
			SharedApplicationData data = SharedApplicationData.singleton();
			IComponentManager manager = data.getComponentManager();
			if(e.getSource() == launchItem)
			{
				if(traceDialog == null)
					traceDialog = new DelayTimeDialog(false);
				traceDialog.showDialog();
			}
			else if(e.getSource() == exportItem)
			{
				String mainName = DelayTimePanel.class.getName();
				String parentName = strings[24];
				String caption = strings[0];
				manager.showComponent(mainName, parentName, caption, true);
			}
			else if(e.getSource() == dialogItem)
			{
				ExportDialog dialog = new ExportDialog();
				dialog.showDialog();
			}
			else if(e.getSource() == optionsItem)
			{
				DelayDialog dialog = new DelayDialog();
				dialog.showDialog();
			}
			else if(e.getSource() == enabledCheckBox)
			{
				SharedApplicationData.optionEnabled = !SharedApplicationData.optionEnabled;
				enabledCheckBox.setState(SharedApplicationData.optionEnabled);
				// The enabled caption only stays when models are available
				if(SharedApplicationData.optionEnabled)
				{
					enabledCheckBox.setText(strings[3]);
					if(models != null)
						return;
				}
				enabledCheckBox.setText(strings[1]);
			}
			else if(e.getSource() == settingsItem)
			{
				String mainName = PanelComponent.class.getName();
				String parentName = strings[2];
				String caption = strings[18];
				manager.showComponent(mainName, parentName, caption, true);
			}
			else if(e.getSource() == actionItem)
			{
				DelayTimeSolver.getInstance().swapColumns(2, 1);
			}
			else if(e.getSource() == reportItem)
			{
				String mainName = ReportComponent.class.getName();
				String parentName = strings[12];
				String caption = strings[10];
				manager.showComponent(mainName, parentName, caption, true);
			}
			else if(e.getSource() == tracesItem)
				new TraceListWindow(ViewKinds.ViewKind.Traces, false);
			else if(e.getSource() == picksItem)
				new TraceListWindow(ViewKinds.ViewKind.Picks, false);
			else if(e.getSource() == logItem)
			{
				String mainName = LogComponent.class.getName();
				String parentName = strings[28];
				String caption = strings[20];
				manager.showComponent(mainName, parentName, caption, true);
			}
			else if(e.getSource() == panelItem)
			{
				String mainName = HistoryComponent.class.getName();
				String parentName = strings[23];
				String caption = strings[13];
				manager.showComponent(mainName, parentName, caption, true);
			}
			else if(e.getSource() == historyItem)
			{
				String mainName = StatusComponent.class.getName();
				String parentName = strings[4];
				String caption = strings[17];
				manager.showComponent(mainName, parentName, caption, true);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
