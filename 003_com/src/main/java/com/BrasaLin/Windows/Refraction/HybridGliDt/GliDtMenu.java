package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.GliDtCreateAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
Menu to select different hybrid GLI/DT operations.
*/
public class GliDtMenu implements ActionListener
{
	// variables
	protected JMenu menu;
	protected JMenuItem aboutItem, createItem, openItem;

	private static final String []labels;

	static
	{
		int[] mask = {88, 59, 84, 5, 83, 55, 102};
		String[] decoded = new String[15];
		String data = "";
		int count = 0, key = 64, mode = -1, pos = 0, chunkLength = 27;
		char[] chars;

		// labels are stored as xor-encoded chunks, each following chunk prefixed by its length
		while (true)
		{
			chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int ci = 0; ci < chars.length; ci++)
				chars[ci] = (char)(chars[ci] ^ (key ^ mask[ci % 7]));
			decoded[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos < data.length())
			{
				chunkLength = data.charAt(pos);
				pos++;
				continue;
			}
			if (mode == 0) break;

			// switch to second block
			data = "";
			chunkLength = 16;
			pos = 0;
			key = 1;
			mode = 0;
		}
		labels = decoded;
	}

	/**
	Single constructor.
	
	@param menuBar Menu bar to attach menu.
	*/
	public GliDtMenu(JMenuBar menuBar)
	{
		// menus
		this.menu = new JMenu(labels[1]);

		try
		{
			// menu
			menuBar.add(this.menu);
			this.openItem = this.addMenuItem(this.menu, labels[2]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	Adds a menu item.
	
	@param menu Parent menu.
	@param stringLookup Label of item to add.
	*/
	protected JMenuItem addMenuItem(JMenu menu, String stringLookup)
	{
		JMenuItem newItem = null;

		try
		{
			newItem = new JMenuItem(stringLookup);
			menu.add(newItem);
			newItem.addActionListener(this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return(null);
		}

		return(newItem);
	}

	/**
	Handle menu items.
	
	@param event Action event.
	*/
	public void actionPerformed(ActionEvent event)
	{
		IComponentManager componentManager;

		try
		{
			// initialize
			componentManager = SharedApplicationData.singleton().getComponentManager();

			// open dialog
			if (event.getSource() == this.openItem)
			{
				componentManager.showComponent(GliDtDialog.class.getName(), labels[6], labels[4], true);
				return;
			}

			// create
			if (event.getSource() == this.createItem)
			{
				this.promptAndCreate();
				return;
			}

			// about
			if (event.getSource() == this.aboutItem)
			{
				this.showAbout();
				return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	Prompts user for a name and runs the create action.
	*/
	protected void promptAndCreate()
	{
		String name, path;
		RefractionContext pluginContext;
		GliDtCreateAction project;

		try
		{
			// prompt for name
			name = JOptionPane.showInputDialog(null, labels[11], labels[7], JOptionPane.PLAIN_MESSAGE);
			if (name == null) return;
			if (name.length() < 1) return;
			name = Tools_Strings.removeSpace(name);
			if (name.length() < 1) return;

			// get context
			pluginContext = RefractionContext.getInstance();

			// check for existing path
			path = pluginContext.getProjectPath() + "" + name;
			if (Tools_FileSystem.exists_path(path))
			{
				JOptionPane.showMessageDialog(null, labels[0], labels[14], 0);
				return;
			}

			// build project
			project = new GliDtCreateAction();
			project.parameters.bool_put(labels[3], false);
			project.parameters.bool_put(labels[12], false);
			project.parameters.string_put(labels[5], name);

			// run action
			pluginContext.run(project);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	Shows about dialog.
	*/
	protected void showAbout()
	{
		String message;
		JOptionPane pane;

		try
		{
			// create message
			message = labels[8];
			message += labels[10];
			message += labels[9];

			// create message dialog
			pane = new JOptionPane();
			pane.setMessage(message);
			pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = pane.createDialog(null, labels[13]);
			dialog.setVisible(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
