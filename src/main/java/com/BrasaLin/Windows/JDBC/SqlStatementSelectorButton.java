/*
 * Provides a button that, on any mouse press, pops up a menu of saved SQL statements of one type,
 * fetched from SharedApplicationData. Choosing an item passes its SQL text to the listener, which
 * is held weakly so the button does not keep it alive. If no statements are saved, an error
 * message appears instead of the menu.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Tools.Tools_FontLibrary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class SqlStatementSelectorButton extends JButton implements ActionListener, MouseListener 
{
	public interface Listener
	{
		void handleSqlButton(SqlStatementSelectorButton sender, String sql);
	}
	
	/**
	 * The listener may be garbage-collected, so actionPerformed checks it for null before calling
	 * it.
	 */
	protected WeakReference<Listener> m_listener;
	protected String m_sqlType;

	/**
	 * Each menu item carries the full statement text and shows it in a monospaced font.
	 */
	protected class MenuItem extends JMenuItem
	{
		public String SQL;
		
		public MenuItem(String sql)
		{
			try {SQL = sql; setText(sql); setFont (Tools_FontLibrary.MONO10);}
			catch (Exception error) {ExceptionMonitor.add(error);}
		}
	}
	
	
	public SqlStatementSelectorButton(String sqlType, String buttonText, Listener listener)
	{
		try 
		{
			m_sqlType = sqlType;
			setText(buttonText);
			addMouseListener(this);
			m_listener = new WeakReference<Listener>(listener);
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	
	@Override public void actionPerformed(ActionEvent e)
	{
		try 
		{
			// Only events from popup items are acted on.
			if (e.getSource() instanceof MenuItem)
			{
				MenuItem mi = (MenuItem)e.getSource();
				Listener listener = m_listener.get();
				if (listener != null)
					listener.handleSqlButton (this, mi.SQL);
			}
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	@Override public void mouseClicked (MouseEvent event) {}
	@Override public void mouseEntered (MouseEvent event) {}
	@Override public void mouseExited (MouseEvent event) {}


	protected void showPopupMenu(MouseEvent event)
	{
		try 
		{
			JPopupMenu popupMenu = new JPopupMenu(); 
			ArrayList<String> list = SharedApplicationData.singleton().getListSQL(m_sqlType);
			
			// An empty list shows a message dialog and no menu.
			if (list.size() < 1)
			{
				JOptionPane.showMessageDialog(null, "No saved SQL statements", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			for (String sql : list)
			{
				MenuItem item = new MenuItem (sql);
				item.addActionListener(this);
				popupMenu.add(item);
			}
			
			popupMenu.show (event.getComponent(), event.getX(), event.getY());
			popupMenu.setVisible (true);
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	/**
	 * The menu opens on the press itself, for any mouse button, rather than on a completed click.
	 */
	@Override public void mousePressed (MouseEvent event)
	{
		try 
		{
			showPopupMenu (event);
		}
		catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	
	@Override public void mouseReleased (MouseEvent event) {}
	
}
