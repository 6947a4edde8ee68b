/*
 * Button that opens a popup menu of text options when pressed and reports the chosen option's text
 * to a listener. Options are added with addOption, either as top-level items or grouped under a
 * named submenu. The menu is rebuilt from these lists on every mouse press, so options added later
 * appear the next time. Choosing an item runs through actionPerformed to
 * Listener.handlePopupMenuButton.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupMenuButton extends JButton implements ActionListener, MouseListener
{
	/**
	 * Texts of top-level items, shown in the order they were added.
	 */
	protected ArrayList<String> m_rootOptions = new ArrayList<String>();
	/**
	 * Maps each submenu title to its item texts. Submenus appear in HashMap iteration order, which
	 * need not match the order they were added.
	 */
	protected HashMap<String, ArrayList<String>> m_map = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Held weakly, so the button does not keep the listener alive; once the listener is collected,
	 * selections are ignored.
	 */
	protected WeakReference<Listener> m_listener;
	
	//-----------------< PopupMenuButton >------------------
	//-----------------< PopupMenuButton >------------------
	//-----------------< PopupMenuButton >------------------
	public PopupMenuButton(String imageName, String buttonText, Listener listener)
	{
		try
		{
			if(imageName != null)
			{
				ImageIcon icon = Tools_Bitmap.makeIcon(imageName);
				
				if(icon != null)
				{
					setIcon(icon);
					
					if(buttonText != null)
					{
						setToolTipText(buttonText);
					}
				}
				else
				{
					setText(buttonText);
				}
			}
			else
			{
				setText(buttonText);
			}
			
			addMouseListener(this);
			m_listener = new WeakReference<Listener>(listener);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//-----------------< addOption >----------------
	//-----------------< addOption >----------------
	//-----------------< addOption >----------------
	public void addOption(String root, String txt)
	{
		try
		{
			if(txt == null || root == null) return;
			if(txt.length() < 1 || root.length() < 1) return;
			
			if(!m_map.containsKey(root))
			{
				m_map.put(root, new ArrayList<String>());
			}
			
			m_map.get(root).add(txt);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void addOption(String txt)
	{
		try
		{
			if(txt == null) return;
			if(txt.length() < 1) return;
			
			m_rootOptions.add(txt);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//-----------------< actionPerformed >----------------
	//-----------------< actionPerformed >----------------
	//-----------------< actionPerformed >----------------
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() instanceof JMenuItem)
			{
				JMenuItem mi = (JMenuItem)e.getSource();

				Listener listener = m_listener.get();
				if(listener != null)
				{
					listener.handlePopupMenuButton(this, mi.getText());
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	//-----------------< mouse >----------------
	//-----------------< mouse >----------------
	//-----------------< mouse >----------------
	public void mouseClicked(MouseEvent event){}
	public void mouseEntered(MouseEvent event){}
	public void mouseExited(MouseEvent event){}
	
	protected void showPopupMenu(MouseEvent event)
	{
		try
		{
			// With no options at all, no menu is shown.
			if(m_rootOptions.size() < 1 && m_map.size() < 1) return;
			
			JPopupMenu popupMenu = new JPopupMenu();
	
			for(String root : m_rootOptions)
			{
				JMenuItem item = new JMenuItem(root);
				item.addActionListener(this);
				popupMenu.add(item);
			}
			
			for(String root : m_map.keySet())
			{
				JMenu menu = new JMenu(root);
				popupMenu.add(menu);
				
				ArrayList<String> list = m_map.get(root);
				
				for(String txt : list)
				{
					JMenuItem item = new JMenuItem(txt);
					item.addActionListener(this);
					menu.add(item);
				}
			}
			
			// The menu is placed at the press point, relative to the clicked component.
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
			popupMenu.setVisible(true);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Opens on a press of any mouse button, not on click or release.
	 */
	public void mousePressed(MouseEvent event)
	{
		try
		{
			showPopupMenu(event);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void mouseReleased(MouseEvent event){}
	
	//---------------< Listener >-----------------
	//---------------< Listener >-----------------
	//---------------< Listener >-----------------
	public interface Listener
	{
		public void handlePopupMenuButton(PopupMenuButton button, String text);
	}
}
