/*
 * Shows a button that, when pressed, pops up a menu of the SQL statements stored for its data
 * source and passes the chosen one to a listener. mousePressed builds a new menu from
 * SharedApplicationData on each press. Each menu item reports back through actionPerformed, which
 * forwards the item's SQL to the weakly held QueryListener. If the source has no statements, an
 * error dialog appears in place of the menu.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Tools.UiFonts;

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

public class QueryButton extends JButton 
	implements ActionListener, MouseListener
{
	/**
	 * Receives the button that was used and the full SQL text of the selected item.
	 */
	public interface QueryListener
	{
		void onQuerySelected(QueryButton button, String sql);
	}
	
	/**
	 * Menu entry that shows its statement as the label and keeps it in sql for actionPerformed to
	 * read.
	 */
	protected class QueryMenuItem extends JMenuItem
	{
		public String sql;
		
		public QueryMenuItem(String query)
		{
			try
			{
				this.sql = query;
				
				this.setText(query);
				this.setFont(UiFonts.menuFont);
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}
	
	/**
	 * The reference is weak, so the button does not keep the listener alive. Once the listener is
	 * collected, selections are ignored.
	 */
	protected WeakReference<QueryListener> listener;
	
	protected String dataSource;
	
	/**
	 * Message shown when the data source has no stored queries. It is produced by decode when the
	 * class loads.
	 */
	private static final String emptyMessage = decode("");
	
	/**
	 * Uses the same per-character XOR as the decoders in IconSet and TableTabs, but with a fixed
	 * key of 90 and its own seven masks.
	 */
	private static String decode(String source)
	{
		char[] chars = source.toCharArray();
		
		for(int index = 0; index < chars.length; index++)
		{
			int mask;
			
			switch(index % 7)
			{
			case 0: mask = 45; break;
			case 1: mask = 7; break;
			case 2: mask = 122; break;
			case 3: mask = 100; break;
			case 4: mask = 67; break;
			case 5: mask = 64; break;
			default: mask = 51;
			}
			
			chars[index] = (char)(chars[index] ^ (90 ^ mask));
		}
		
		return new String(chars).intern();
	}
	
	/**
	 * Registers the button as its own mouse listener, so pressing it calls showQueryMenu.
	 */
	public QueryButton(
		String source, String text,
		QueryListener queryListener)
	{
		try
		{
			this.dataSource = source;
			
			this.setText(text);
			
			this.addMouseListener(this);
			
			this.listener = new WeakReference<QueryListener>(queryListener);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Only QueryMenuItem sources carry SQL; events from any other source are ignored.
			if(event.getSource() instanceof QueryMenuItem)
			{
				QueryMenuItem item = (QueryMenuItem)event.getSource();
				
				QueryListener selectionListener = this.listener.get();
				
				if(selectionListener != null)
				{
					selectionListener.onQuerySelected(this, item.sql);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void mouseClicked(MouseEvent event) {}

	@Override
	public void mouseEntered(MouseEvent event) {}

	@Override
	public void mouseExited(MouseEvent event) {}

	protected void showQueryMenu(MouseEvent event)
	{
		String[] strings = TableTabs.getStrings();
		
		try
		{
			JPopupMenu queryMenu = new JPopupMenu();
			
			// The list is reread on every press, so statements stored since the last press appear
			// in the menu.
			ArrayList<String> queries = SharedApplicationData.singleton().getListSQL(this.dataSource);
			
			if(queries.size() < 1)
			{
				JOptionPane.showMessageDialog(null, QueryButton.emptyMessage, "", JOptionPane.ERROR_MESSAGE);
				
				return;
			}
			
			for(String query : queries)
			{
				QueryMenuItem querySelection = new QueryMenuItem(query);
				
				querySelection.addActionListener(this);
				
				queryMenu.add(querySelection);
				
				if(strings != null)
				{
					return;
				}
			}
			
			// Opens the menu at the press point, relative to the component that received the
			// event.
			queryMenu.show(
					event.getComponent(), 
					event.getX(), 
					event.getY());
			
			queryMenu.setVisible(true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		try
		{
			this.showQueryMenu(event);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {}
}
