/*
 * Adds a Tomography menu to the given menu bar and opens a tool window when one of its items is
 * chosen. The constructor creates each item through addMenuItem, which registers this object as
 * the item's listener. actionPerformed then compares the event source with the stored item fields
 * and asks the shared component manager to show the matching widget.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class Menu_Tomography implements ActionListener
{
	/**
	 * The menu is created when the field is initialised, so it already exists when the constructor
	 * attaches it to the bar.
	 */
	protected JMenu     m_menu = new JMenu("Tomography");
	protected JMenuItem m_menuItem_Eikonal3D;
	protected JMenuItem m_menuItem_StacksWindow;
	protected JMenuItem m_menuItem_ModelTomo;
	protected JMenuItem m_menuItem_Eikonal2D;
	protected JMenuItem m_menuItem_LayeredTomo;

	//--------------------------------------------------
	public Menu_Tomography(JMenuBar menuBar)
	{
		try
		{
			menuBar.add(m_menu);

			m_menuItem_Eikonal3D = addMenuItem(m_menu, "3D Eikonal tomography");
			m_menuItem_StacksWindow = addMenuItem(m_menu, "Shot and receiver stacks using 3D Eikonal tomography solution");

			// The separator sets interactive model building apart from the two Eikonal items above
			// it.
			m_menu.addSeparator();
			m_menuItem_ModelTomo = addMenuItem(m_menu, "Interactive model building");
		}
		catch (Exception ex)
		{
			// The error is logged and not rethrown, so a failure part way leaves a partial menu,
			// and any item field not yet assigned stays null.
			ExceptionMonitor.add(ex);
		}
	}

	//--------------------------------------------------
	protected JMenuItem addMenuItem(JMenu menu, String text)
	{
		try
		{
			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			// On failure the caller stores null for that item, so no event can ever match it.
			return null;
		}
	}
	//--------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

			// Items are matched by reference, and the first match shows its component and returns.
			if(e.getSource() == m_menuItem_ModelTomo)
			{
				cm.showComponent(TomoInteractiveModelWidget_DT.class.getName(), "Tomo IMB", "Tomo IMB", true);
				return;
			}

			if(e.getSource() == m_menuItem_Eikonal3D)
			{
				cm.showComponent(TomoEikonal3DWidget.class.getName(), "Tomo3D", "Tomo3D", true);
				return;
			}

			if(e.getSource() == m_menuItem_StacksWindow)
			{
				// The first argument is the widget's class name, the same string that
				// SolutionStacksWidget_Tomo3D returns from TAB_NAME, and the two labels match its
				// TAB_LABEL and TAB_DESCRIPTION.
				cm.showComponent(SolutionStacksWidget_Tomo3D.class.getName(), "Tomo Shot/rec stacks", "Tomo residuals picker", true);
				return;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
