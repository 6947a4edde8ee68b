/*
 * A button that, when the mouse is pressed on it, pops up a menu of names that
 * SharedApplicationData lists for its table, and reports the chosen name to a selection listener.
 * The button is its own mouse listener and the action listener of every menu item, so picking an
 * item comes back through actionPerformed. The listener is held through a weak reference, so once
 * nothing else keeps the listener alive, selections are no longer reported.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Tools.Fonts;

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

public class TableButton extends JButton implements ActionListener,MouseListener
{
	public interface SelectionListener
	{
		public void onTableSelected(TableButton origin, String tableName);
	}
	
	/**
	 * tableNameDB is the key passed to getListSQL, while text is only the label shown on the
	 * button.
	 */
	public TableButton(String tableNameDB, String text, SelectionListener listener){
		try{
			this.tableName = tableNameDB;
			setText(text);
			this.addMouseListener(this);
			this.listener = new WeakReference<SelectionListener>(listener);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}

	public void actionPerformed(ActionEvent e)
	{
		try{
			// Only events from the popup's menu items are handled, and they report the item's
			// name; events from any other source are ignored.
			if(e.getSource() instanceof TableMenuItem)
			{
				TableMenuItem tmi = (TableMenuItem)e.getSource();
				SelectionListener sl = this.listener.get();
				if(sl != null)
				{
				    sl.onTableSelected(this, tmi.tableName);
				}
			}
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	protected WeakReference<SelectionListener> listener;

	public void mouseClicked(MouseEvent arg0){}
	public void mouseEntered(MouseEvent arg0){}
	public void mouseExited(MouseEvent arg0){}
	
	protected String tableName;
	
	private static final String emptyMessage;
	// Decodes the message shown when the table list is empty.
	static{
		char[] chars = "".toCharArray();
		int key = 118;
		for(int i = 0; i < chars.length; i++)
		{
			int mask;
			switch(i % 7)
			{
			case 0: mask = 47; break;
			case 1: mask = 24; break;
			case 2: mask = 107; break;
			case 3: mask = 111; break;
			case 4: mask = 9; break;
			case 5: mask = 107; break;
			default: mask = 45; break;
			}
			// Each character is XORed with key ^ mask, with the mask cycling every 7 positions,
			// for example 118 ^ 47 = 89 at position 0.
			chars[i] = (char)(chars[i] ^ (key ^ mask));
		}
		emptyMessage = new String(chars).intern();
	}
	
	protected void showTableMenu(MouseEvent e){
		// The flag is read once at the start, so the whole menu build uses one value.
		final int flagCopy = (DatabaseTabbedPane.getFlag()) ? 1 : 0;
		try
	    {
	    	JPopupMenu jpm = new JPopupMenu();
	    	ArrayList<String> tableList = SharedApplicationData.singleton().getListSQL(this.tableName);
	    	// An empty list shows an error dialog with an empty title, and no menu is built.
	    	if(tableList.size() < 1)
	    	{
	    		JOptionPane.showMessageDialog(null, emptyMessage,
	    				"", JOptionPane.ERROR_MESSAGE);
	    		return;
	    	}
	    	for(String str : tableList)
	    	{
	    		TableMenuItem tmi = new TableMenuItem(str);
	    		// Routing every item to this button lets actionPerformed report the chosen name.
	    		tmi.addActionListener(this);
	    		jpm.add(tmi);
	    		// With the flag cleared the menu is never shown.
	    		if(flagCopy == 0)
	    			return;
	    	}
	    	// The popup opens at the press point, in the coordinates of the component that was
	    	// pressed.
	    	jpm.show(e.getComponent(), e.getX(), e.getY());
	        jpm.setVisible(true);
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	protected class TableMenuItem extends JMenuItem
	{
		public TableMenuItem(String name){
			try{
				this.tableName = name;
				this.setText(name);
				super.setFont(Fonts.menuFont);
			}catch(Exception e){ExceptionMonitor.add(e);}
		}
		public String tableName;
	}
	
	public void mousePressed(MouseEvent e)
	{
		try{
			// The menu opens on the press itself, for any mouse button, rather than waiting for a
			// click.
			showTableMenu(e);
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	public void mouseReleased(MouseEvent arg0){}
}
