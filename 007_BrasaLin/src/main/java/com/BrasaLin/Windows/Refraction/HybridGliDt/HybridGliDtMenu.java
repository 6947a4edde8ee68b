package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliDtCreateAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class HybridGliDtMenu implements ActionListener
{
	protected JMenu menu;
	protected JMenuItem aboutItem;
	protected JMenuItem createItem;
	protected JMenuItem showItem;
	
	public HybridGliDtMenu(JMenuBar menuBar)
	{
		menu = new JMenu(labels[5]);
		
		try
		{
			menuBar.add(menu);
			
			showItem = addMenuItem(menu, labels[7]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected JMenuItem addMenuItem(JMenu parent, String name)
	{
		try
		{
			JMenuItem item = new JMenuItem(name);

			parent.add(item);
			item.addActionListener(this);
			return item;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			IComponentManager mgr = SharedApplicationData.singleton().getComponentManager();
			
			if (event.getSource() == showItem)
			{
				mgr.showComponent(HybridGliDtPanel.class.getName(), labels[10], labels[8], true);
			}
			else if (event.getSource() == this.createItem)
			{
				createNew();
			}
			else if (event.getSource() == aboutItem)
			{
				showAbout();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void createNew()
	{
		try
		{
			String id = JOptionPane.showInputDialog(null, labels[6], labels[13], JOptionPane.PLAIN_MESSAGE);

			if(id == null)
			{
				return;
			}

			if(id.length() < 1)
			{
				return;
			}

			id = Tools_Strings.removeSpace(id);
			
			if(id.length() < 1)
			{
				return;
			}

			RefractionProject p = RefractionProject.getInstance();
			String newRelativePath = p.getProjectPath() + "" + id;

			if (Tools_FileSystem.exists_path(newRelativePath))
			{
				JOptionPane.showMessageDialog(null, labels[3], labels[12], JOptionPane.ERROR_MESSAGE);
				return;
			}

			HybridGliDtCreateAction action = new HybridGliDtCreateAction();
			action.parameters.bool_put(labels[2], false);
			action.parameters.bool_put(labels[9], false);
			action.parameters.string_put(labels[11], id);
			p.runAction(action);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}

	protected void showAbout()
	{
		try
		{
			String message = labels[0];
			message += labels[14];
			message += labels[1];
			
			JOptionPane pane = new JOptionPane();
			pane.setMessage(message);
			pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			
			JDialog dialog = pane.createDialog(null, labels[4]);
			dialog.setVisible(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	private static final String[] labels;

	static
	{
		String[] decoded = new String[15];
		int count = decodeBlock("", '\u0006', 29, decoded, 0);
		decodeBlock("", '\r', 2, decoded, count);
		labels = decoded;
	}

	// Each block holds length-prefixed chunks; the first chunk's length is given separately.
	private static int decodeBlock(String data, int firstLength, int key, String[] out, int count)
	{
		int chunkLength = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				chars[k] = (char)(chars[k] ^ (key ^ maskFor(k)));
			}
			out[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos >= data.length())
			{
				return count;
			}
			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	private static int maskFor(int index)
	{
		switch (index % 7)
		{
			case 0: return 26;
			case 1: return 50;
			case 2: return 97;
			case 3: return 25;
			case 4: return 61;
			case 5: return 21;
			default: return 15;
		}
	}
}
