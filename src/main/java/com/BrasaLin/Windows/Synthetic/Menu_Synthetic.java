package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Adds a "Synthetic" menu to the given menu bar. Its only item opens a Syn3DDialog.
 */
public class Menu_Synthetic implements ActionListener
{

// Member data
protected JMenu         m_menu = new JMenu("Synthetic");

protected JMenuItem     m_menuItem_3D;

protected JMenu         m_menuMath = new JMenu("Math");



// ------------------------------ Constructor --------------------------------- //


	public Menu_Synthetic(JMenuBar menuBar)
	{

		try {

			// Create and AddMenuBar to the specified menu bar
			menuBar.add(m_menu);

			// 3D synthetic GLI file item
			m_menuItem_3D = addMenuItem(m_menu, "Synthetic 3D GLI file");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}


	// Fill a menu item with a string and add it to the menu. Make it listen to action events
	protected JMenuItem addMenuItem(JMenu menu, String text)
	{
		// On failure this returns null, so the caller's field stays null and never matches an
		// event source.
		try {

			JMenuItem mi = new JMenuItem(text);
			menu.add(mi);
			mi.addActionListener(this);
			return mi;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}

	// Allows for testing of the exception listener
	protected void testThrowException() throws Exception
	{
		// Declares throws Exception but catches its own exception, so it only routes a sample
		// error through ExceptionMonitor.
		try {
			throw new Exception("Sample exception");
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}



//------------------------------------- Menu action listener --------------------------------//

	@Override public void actionPerformed(ActionEvent e)
	{
		try {

			// Open the 3D synthetic dialog
			if (e.getSource() == m_menuItem_3D) {
                // No reference to the dialog is kept here.
                new Syn3DDialog();
				return;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}



}
