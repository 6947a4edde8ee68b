/*
 * Builds a horizontal row holding a column chooser, a text field and a Load button that together
 * pick one table row by its ID. setTable lists only the columns whose integer values never repeat.
 * prepHash then maps the chosen column's values to IDs and back, and records both ranges. An
 * action or a getSelectedID call snaps the typed value to the nearest existing one, stores that
 * row's ID and notifies listeners. The chosen column and ID are remembered per table name.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class UniqueColumnCombo extends LinearLayoutWidget implements ItemListener, ActionListener
{
	protected JComboBox<String> m_combo = new JComboBox<String>();
	protected JTextField m_txt = new JTextField();
	protected JButton m_btnLoad;
	/**
	 * Set while the combo is changed in code, so the item events JComboBox fires then do not
	 * rebuild the maps. It starts true so nothing reacts before setTable.
	 */
	protected boolean m_ignore = true;
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener()
	{
		return m_listener;
	}
	protected Table_Abstract m_table;
	protected String m_colNameID;
	protected boolean m_colNameValid = false;
	protected boolean m_usingID = false;
	/**
	 * 1000 is also what setTable requests when no ID is stored for the table, and what
	 * getSelectedID returns on an exception.
	 */
	protected int m_selectedID = 1000;
	protected HashMap_Integer m_mapValueID = new HashMap_Integer();
	protected HashMap_Integer m_mapKeyID = new HashMap_Integer();
	protected int m_maxKey = Integer.MIN_VALUE;
	protected int m_minKey = Integer.MAX_VALUE;
	protected int m_maxID = Integer.MIN_VALUE;
	protected int m_minID = Integer.MAX_VALUE;
	/**
	 * Keyed by table name, so a table passed to setTable again opens on its last column and ID.
	 */
	protected HashMap<String, String> m_preferredColumn = new HashMap<String, String>();
	protected HashMap<String, Integer> m_preferredID = new HashMap<String, Integer>();
	public UniqueColumnCombo()
	{
		super(LinearLayoutWidget.Direction.Horizontal, 0, null);
		try
		{
			m_combo.addItemListener(this);
			m_combo.setEditable(false);
			m_txt.addActionListener(this);			
			addComponent(m_combo, 10);
			addComponent(m_txt, 10);
			m_btnLoad = createButton("Load", this, 10);
			
			m_txt.setPreferredSize(new Dimension(100, m_txt.getSize().height));
			m_txt.setMinimumSize(new Dimension(100, m_txt.getSize().height));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end constructor
	
	public void setTextBackColor(Color c)
	{
		try
		{
			m_txt.setBackground(c);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Rebuilds both maps and the key and ID ranges from every row, pairing the ID column with the
	 * combo's current column. Because setTable offers only columns without repeated values, each
	 * key maps to exactly one ID. A null selection throws at the equalsIgnoreCase call, which
	 * leaves the maps empty.
	 */
	protected void prepHash()
	{
		try
		{
			m_mapValueID = new HashMap_Integer();
			m_mapKeyID = new HashMap_Integer();
			m_maxKey = Integer.MIN_VALUE;
			m_minKey = Integer.MAX_VALUE;
			m_maxID = Integer.MIN_VALUE;
			m_minID = Integer.MAX_VALUE;
			
			String sel = (String) m_combo.getSelectedItem();
			m_preferredColumn.put(m_table.name(), sel);
			
			m_usingID = sel.equalsIgnoreCase(m_colNameID);
			
			int indexID = m_table.column_indexOfColumn(m_colNameID);
			int indexKey = m_table.column_indexOfColumn(sel);
			
			for (int r = 0; r < m_table.row_count(); r ++)
			{
				int id = m_table.getInt(r, indexID);
				int key = m_table.getInt(r, indexKey);
				m_maxID = Math.max(m_maxID, id);
				m_minID = Math.min(m_minID, id);
				m_maxKey = Math.max(m_maxKey, key);
				m_minKey = Math.min(m_minKey, key);
				m_mapValueID.put(key, id);
				m_mapKeyID.put(id, key);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub
	
	/**
	 * Clamps the typed value to the loaded key range. If the value is absent, the loop searches
	 * outward one step at a time and tests the key above before the key below. For example, with
	 * keys 1000 and 1005 and 1003 typed, step 1 finds neither 1004 nor 1002, and step 2 finds
	 * 1005. Setting inc to the limit ends the loop. With no rows loaded it does nothing.
	 */
	protected void getID() 
	{
		try 
		{
			if (m_mapKeyID.size() < 1) return;
			int key = Tools_Widget.extractInteger(m_txt, 0, -2000000000, 2000000000);
			key = Math.max(key, m_minKey);
			key = Math.min(key, m_maxKey);
			
			// search outward for the nearest existing key
			if (!m_mapValueID.containsKey(key))
			{
				int maxerr = 100000000;
				for (int inc = 1; inc < maxerr; inc ++)
				{
					if (m_mapValueID.containsKey(key + inc))
					{
						key += inc;
						inc = maxerr;	
					}
					if (m_mapValueID.containsKey(key - inc))
					{
						key -= inc;
						inc = maxerr;	
					}
				}//end for
			}//end if
			
			setSelectedID(m_mapValueID.get(key));
		} 
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub

	/**
	 * Resolves the text first, so a value typed without pressing Enter still counts.
	 */
	public int getSelectedID()
	{
		try
		{
			getID();
			return m_selectedID;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return 1000;
		}
	}//end property
	
	/**
	 * An unknown ID shows Bad ID and keeps the previous m_selectedID. A known ID becomes the
	 * table's preferred ID, and its value in the chosen column fills the text field.
	 */
	public void setSelectedID(int id)
	{
		try
		{
			if (m_mapKeyID.containsKey(id))
			{
				m_selectedID = id;
				m_preferredID.put(m_table.name(), new Integer(id)); 
				int val = m_mapKeyID.get(id);
				m_txt.setText(Integer.toString(val));
			}
			else m_txt.setText("Bad ID");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end property
		
	/**
	 * Empties the combo and disables the controls first, so a null table or a table with no
	 * columns leaves them that way. After that the order matters: the list is loaded, then a
	 * column is selected, then prepHash reads that selection, then setSelectedID checks the ID
	 * against the new maps.
	 */
	public void setTable(Table_Abstract table)
	{
		try
		{
			setStringArray(new ArrayList<String>());
			
			setEnabled(false);
			m_btnLoad.setEnabled(false);
			m_combo.setEnabled(false);
			m_txt.setEnabled(false);
			
			m_table = table;
			
			if (table == null)
			{
				m_ignore = true;
				m_combo.removeAllItems();
				m_txt.setText("");
				return;
			}
			if (m_table.column_count() < 1) return;
			
			m_btnLoad.setEnabled(true);
			m_combo.setEnabled(true);
			m_txt.setEnabled(true);
			
			m_colNameID = m_table.name() + "ID";
			
			m_colNameValid = false;
			
			boolean what = false;
			
			// only columns whose values are unique in every row are offered
			ArrayList<String> cols = new ArrayList<String>();
			for (int c = 0; c < m_table.column_count(); c ++)
			{
				String col = m_table.column_name(c);
				int index = m_table.column_indexOfColumn(col);
				if (index != c) what = true;
				
				HashMap_Integer map = new HashMap_Integer();
				boolean okay = true;
				// The scan stops at the first repeat, so values 3, 5, 3 reject the column on the
				// third row. A table with no rows accepts every column.
				for (int r = 0; okay && (r < m_table.row_count()); r ++ )
				{
					int v = m_table.getInt(r, c);
					if (map.containsKey(v)) okay = false;
					else map.put(v, v);
				}//end for r
				if (okay) 
				{
					cols.add(col);
					m_colNameValid = m_colNameValid || m_colNameID.equalsIgnoreCase(col);
				}
			}//end for c
			
			Collections.sort(cols);
			
			setStringArray(cols);
			
			if (m_preferredColumn.containsKey(m_table.name())) 
			{
				setPreferredSelected(m_preferredColumn.get(m_table.name()));
			}
			else 
			{
				setPreferredSelected(m_colNameID);
			}
			
			prepHash();
			
			if (m_preferredID.containsKey(m_table.name()))
			{
				setSelectedID(m_preferredID.get(m_table.name()));
			}
			else
			{
				setSelectedID(1000);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub
	
	/**
	 * Selects the first item equal to pref, ignoring case, while m_ignore suppresses the item
	 * event; setTable calls prepHash itself afterwards. With no match, the current selection
	 * stays.
	 */
	protected void setPreferredSelected(String pref)
	{
		try
		{
			if (m_combo.getItemCount() < 1) return;
			m_ignore = true;
			for (int n = 0; n < m_combo.getItemCount(); n ++)
			{
				String s = m_combo.getItemAt(n);
				if (s.equalsIgnoreCase(pref))
				{
					m_combo.setSelectedIndex(n);
					m_ignore = false;
					return;
				}
			}//end for n
			m_ignore = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub
	
	/**
	 * For a null or empty list it returns with m_ignore still true, so selection events stay
	 * ignored until a non-empty list is loaded.
	 */
	protected void setStringArray(ArrayList<String> list)
	{
		try	
		{
			m_ignore = true;
			m_combo.removeAllItems();
			if (list == null) return;
			if (list.size() < 1) return;
			
			int selIndex = -1;
			
			String s;
			for (int n = 0; n < list.size(); n ++)
			{
				s = list.get(n);
				m_combo.addItem(s);
			}
			m_ignore = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub

	/**
	 * Handles the text field's Enter and the Load button created with this listener. It snaps the
	 * text to an ID, then broadcasts with null data.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getID();
			m_listener.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub

	/**
	 * When the user picks another column, the maps are rebuilt and the current ID is reapplied.
	 * For example, if ID 1003 holds 57 in the old column and 12 in the new one, the text changes
	 * from 57 to 12.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (m_ignore) return;
			if (e.getStateChange() != ItemEvent.SELECTED) return;
			if (m_combo.getItemCount() < 1) return;
			prepHash();
			setSelectedID(m_selectedID);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end sub
}
