/*
 * Adds a "HybridGLI" menu to the menu bar it is given and sends clicks on its items to handlers.
 * actionPerformed compares the event source with the stored item fields by reference to pick the
 * handler. The handlers open the hybrid viewer component through the shared component manager, ask
 * for a model name and queue a model-creation action on the project, or show an information
 * dialog. Every method catches its own exceptions and reports them to ExceptionMonitor instead of
 * throwing them.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.HybridGliDt.Action_HybridGliDt_CreateModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class Menu_HybridGliDt implements ActionListener
{
	//References
	protected JMenu          m_menu = new JMenu("HybridGLI");
	protected JMenuItem      m_menuItem_Widget;
	protected JMenuItem      m_menuItem_About;
	protected JMenuItem      m_menuItem_NewModel;

	//Constructors
	public Menu_HybridGliDt(JMenuBar menuBar)
	{
		try
		{
			menuBar.add(m_menu);
			
			// The item is kept in a field so that actionPerformed can recognise it by reference.
			m_menuItem_Widget = addMenuItem(m_menu, "Hybrid model viewer");
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Creates the item, appends it to the menu and registers this object as its listener. If that
	 * fails it returns null, and no event source will then match that field.
	 */
	protected JMenuItem addMenuItem(JMenu menu, String text)
	{
		try
		{
			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	//Action handling
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The component manager is fetched on every click, before the source is tested.
			IComponentManager cm = SharedApplicationData.singleton().getComponentManager();
			if(e.getSource() == m_menuItem_Widget)
			{
				// The component is requested by the fully qualified class name of HybridGliWidget.
				cm.showComponent(HybridGliWidget.class.getName(), "Hybrid", "Hybrid", true);
			}
			else if(e.getSource() == m_menuItem_NewModel)
			{
				newModel();
			}
			else if(e.getSource() == m_menuItem_About)
			{
				aboutHybrid();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void newModel()
	{
		try
		{
			String name = JOptionPane.showInputDialog(null, "Name of the hybrid model", "Hybrid model ", JOptionPane.PLAIN_MESSAGE);
			// showInputDialog returns null when the user cancels, so nothing is created.
			if(name == null) return;

			if(name.length() < 1) return;
	
			// The name is checked again after removeSpace, because the cleaned string can be empty
			// even when the typed one was not.
			name = Tools_Strings.removeSpace(name);
			if(name.length() < 1) return;

			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			// The model folder is hybridProjectsPath, then "/", then the name, so "lineA" under P
			// becomes P/lineA. If that path already exists, an error dialog is shown and no action
			// is built.
			String fullPath = p.hybridProjectsPath() + "/" + name;
			if(Tools_FileSystem.exists_path(fullPath))
			{
    			JOptionPane.showMessageDialog(null,"Hybrid model already exists","Hybrid model already exists", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Parameters go to the action through its Hasher key/value store: both boolean options
			// are set to false and the cleaned name is stored under "Name".
			Action_HybridGliDt_CreateModel action = new Action_HybridGliDt_CreateModel(); 
			
			action.Hasher.bool_put("UseDelayTimeAnis",false);
			action.Hasher.bool_put("ComputeAnis", false);
			action.Hasher.string_put("Name", name);
			
			p.executeSingleAction(action);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected void aboutHybrid()
	{
		try
		{
			// HTML wrapping makes the <br> render as a line break in the option pane.
			String s = "<html>";
			s += "Hybrid GLI requires a valid delay time solution.<br>";
			s += "</html>";
			
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(s);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(null,"About Hybrid GLI");
				
			// JOptionPane dialogs are modal, so this call blocks until the user closes the box.
			dialog.setVisible(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
