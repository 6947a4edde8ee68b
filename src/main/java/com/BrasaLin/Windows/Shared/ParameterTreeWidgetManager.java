/*
 * Binds Swing widgets to named entries of a ParameterTree, so that their state can be loaded from
 * the tree and stored back to it. Each widget kind has a small connector class that holds the
 * widget, its key and a default, plus a list of those connectors. An add method registers one
 * connector, and a read/save pair walks the list. setTree installs the tree and at once pushes
 * stored values into every registered widget, so widgets should be registered first;
 * saveParameters copies widget state back. Keys are compared ignoring case and, through hasKey,
 * must be unique across all five kinds.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelectorWidget;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ParameterTreeWidgetManager
{
// ----------< EnsembleHeaderSelectorWidget >-----------
// ----------< EnsembleHeaderSelectorWidget >-----------
// ----------< EnsembleHeaderSelectorWidget >-----------
	protected class Connector_EnsembleHeaderSelectorWidget
	{
		public EnsembleHeaderSelectorWidget HeaderWidget;
		public String Key, KeyTable, KeyColumn, DefaultTable, DefaultColumn;
		
		public Connector_EnsembleHeaderSelectorWidget(String key, EnsembleHeaderSelectorWidget widget, String defTable, String defColumn)
		{
			HeaderWidget = widget;
			Key = key;
			KeyTable = key + "_Table";
			KeyColumn = key + "_Column";
			DefaultTable = defTable;
			DefaultColumn = defColumn;
		}
	}
	
	protected ArrayList<Connector_EnsembleHeaderSelectorWidget> m_listHeaderWidget = new ArrayList<Connector_EnsembleHeaderSelectorWidget>();
	
	/**
	 * Matches the base key only, ignoring case; a null key matches nothing because
	 * equalsIgnoreCase(null) is false. Errors are reported and then rethrown.
	 */
	public boolean hasKey_HeaderWidget(String key) throws Exception
	{
		try
		{
			for(Connector_EnsembleHeaderSelectorWidget conn : m_listHeaderWidget)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	/**
	 * Rejects null, empty or already-used keys, checked against every widget kind through hasKey.
	 * A rejection is reported to ExceptionMonitor and the call returns without registering
	 * anything.
	 */
	public void addHeaderWidget(String key, EnsembleHeaderSelectorWidget widget, String defTable, String defColumn)
	{
		try
		{
			if(key == null) throw new Exception("key == null");
			if(key.isEmpty()) throw new Exception("Cannot have empty key");
			if(hasKey(key)) throw new Exception("Key already exists: " + key);
			
			m_listHeaderWidget.add(new Connector_EnsembleHeaderSelectorWidget(key, widget, defTable, defColumn));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Reads both entries, falling back to the registered defaults when the tree lacks them, and
	 * passes them to the widget as its preferred table and column. An exception on one connector
	 * ends the loop, so later widgets of this kind stay unread.
	 */
	protected void readParameters_HeaderWidget()
	{
		try
		{
			for(Connector_EnsembleHeaderSelectorWidget conn : m_listHeaderWidget)
			{
				String col = m_tree.string_get(conn.KeyColumn, conn.DefaultColumn);
				String tbl = m_tree.string_get(conn.KeyTable, conn.DefaultTable);
				conn.HeaderWidget.setPreferredTableAndColumn(tbl, col);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Writes the widget's current column and table, replacing any earlier values under those keys.
	 */
	protected void saveParameters_HeaderWidget()
	{
		try
		{
			for(Connector_EnsembleHeaderSelectorWidget conn : m_listHeaderWidget)
			{
				m_tree.string_put(conn.KeyColumn, conn.HeaderWidget.getColumn());
				m_tree.string_put(conn.KeyTable, conn.HeaderWidget.getTable());
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

//----------------< JRadioButton >-----------------
//----------------< JRadioButton >-----------------
//----------------< JRadioButton >-----------------
	protected class Connector_RadioArray
	{
		public ArrayList<JRadioButton> RadioArray;
		public String Key;
		public int DefaultIndex;
		
		public Connector_RadioArray(String key, int def)
		{
			RadioArray = new ArrayList<JRadioButton>();
			Key = key;
			DefaultIndex = def;
		}
		
		/**
		 * Null buttons are dropped here.
		 */
		public void addRadioButton(JRadioButton rad)
		{
			if(rad != null)
			{
				RadioArray.add(rad);
			}
		}
	}

	protected ArrayList<Connector_RadioArray> m_listRadioArray = new ArrayList<Connector_RadioArray>();
	
	public boolean hasKey_RadioArray(String key) throws Exception
	{
		try
		{
			for(Connector_RadioArray conn : m_listRadioArray)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	public void addRadioArray(String key, int def)
	{
		try
		{
			if(key == null) throw new Exception("key == null");
			if(key.isEmpty()) throw new Exception("Cannot have empty key");
			if(hasKey(key)) throw new Exception("Key already exists: " + key);
			
			m_listRadioArray.add(new Connector_RadioArray(key, def));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Appends to every connector whose key matches ignoring case; an unknown key adds nothing and
	 * reports no error.
	 */
	public void addRadioButtonToArray(String key, JRadioButton btn)
	{
		try
		{
			for(Connector_RadioArray conn : m_listRadioArray)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					conn.RadioArray.add(btn);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Groups with no buttons are skipped. Otherwise all buttons are cleared, then the stored index
	 * (or DefaultIndex) is clamped into range before one is selected: with 3 buttons, a stored 5
	 * selects index 2 and a stored -1 selects index 0.
	 */
	protected void readParameters_RadioArray()
	{
		try
		{
			for(Connector_RadioArray conn : m_listRadioArray)
			{
				if(conn.RadioArray.size() >= 1)
				{
					for(JRadioButton btn : conn.RadioArray)
					{
						btn.setSelected(false);
					}
					
					int index = m_tree.int_get(conn.Key, conn.DefaultIndex);
					index = Math.max(0, index);
					index = Math.min(conn.RadioArray.size() - 1, index);
					
					conn.RadioArray.get(index).setSelected(true);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * DefaultIndex is written first so that a group with no selected button still stores a value;
	 * the position of the first selected button then overwrites it.
	 */
	protected void saveParameters_RadioArray()
	{
		try
		{
			for(Connector_RadioArray conn : m_listRadioArray)
			{
				m_tree.int_put(conn.Key, conn.DefaultIndex);
				
				for(int n = 0; n < conn.RadioArray.size(); n++)
				{
					if(conn.RadioArray.get(n).isSelected())
					{
						m_tree.int_put(conn.Key, n);
						break;
					}
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

//----------------< JTextField >-----------------
//----------------< JTextField >-----------------
//----------------< JTextField >-----------------
	protected class Connector_TextField
	{
		public JTextField Text;
		public String Key;
		public String Default;
		
		public Connector_TextField(String key, JTextField tf, String def)
		{
			Key = key;
			Default = def;
			
			if(Default.isEmpty())
			{
				Default = "";
			}
			
			Text = tf;
		}
	}
	
	protected ArrayList<Connector_TextField> m_listTextField = new ArrayList<Connector_TextField>();
	
	/**
	 * def is checked before the connector is built because the connector calls def.isEmpty().
	 * Invalid input is reported to ExceptionMonitor, not thrown to the caller.
	 */
	public void addTextFieldConnector(String key, JTextField tf, String def) throws Exception
	{
		try
		{
			if(def == null) throw new Exception("def == null");
			if(key == null) throw new Exception("key == null");
			if(tf == null) throw new Exception("tf == null");
			if(key.isEmpty()) throw new Exception("Cannot have empty key");
			if(hasKey(key)) throw new Exception("Key already exists: " + key);
			
			m_listTextField.add(new Connector_TextField(key, tf, def));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean hasKey_TextField(String key) throws Exception
	{
		try
		{
			for(Connector_TextField conn : m_listTextField)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	/**
	 * Missing entries fall back to the registered default string.
	 */
	protected void readParameters_TextField()
	{
		try
		{
			for(Connector_TextField conn : m_listTextField)
			{
				String s = m_tree.string_get(conn.Key, conn.Default);
				conn.Text.setText(s);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Stores the field's text exactly as typed.
	 */
	protected void saveParameters_TextField()
	{
		try
		{
			for(Connector_TextField conn : m_listTextField)
			{
				m_tree.string_put(conn.Key, conn.Text.getText());
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

//-------------< JCheckBox >--------------
//-------------< JCheckBox >--------------
//-------------< JCheckBox >--------------
	protected class Connector_CheckBox
	{
		public JCheckBox Check;
		public String Key;
		public boolean Default;
		
		public Connector_CheckBox(String key, JCheckBox tf, boolean def)
		{
			Key = key;
			Default = def;
			
			Check = tf;
		}
	}
	
	protected ArrayList<Connector_CheckBox> m_listCheckBox = new ArrayList<Connector_CheckBox>();
	
	public void addCheckBoxConnector(String key, JCheckBox tf, boolean def) throws Exception
	{
		try
		{
			if(key == null) throw new Exception("key == null");
			if(tf == null) throw new Exception("tf == null");
			if(key.isEmpty()) throw new Exception("Cannot have empty key");
			if(hasKey(key)) throw new Exception("Key already exists: " + key);
			
			m_listCheckBox.add(new Connector_CheckBox(key, tf, def));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean hasKey_CheckBox(String key) throws Exception
	{
		try
		{
			for(Connector_CheckBox conn : m_listCheckBox)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	/**
	 * Missing entries fall back to the registered default.
	 */
	protected void readParameters_CheckBox()
	{
		try
		{
			for(Connector_CheckBox conn : m_listCheckBox)
			{
				boolean s = m_tree.bool_get(conn.Key, conn.Default);
				conn.Check.setSelected(s);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	protected void saveParameters_CheckBox()
	{
		try
		{
			for(Connector_CheckBox conn : m_listCheckBox)
			{
				m_tree.bool_put(conn.Key, conn.Check.isSelected());
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

//-------------< JComboBox >--------------
//-------------< JComboBox >--------------
//-------------< JComboBox >--------------
	protected class Connector_ComboBox
	{
		public JComboBox<String> Combo;
		public String Key;
		public int Default;
		
		public Connector_ComboBox(String key, JComboBox<String> tf, int def)
		{
			Key = key;
			Default = def;
			
			Combo = tf;
		}
	}
	
	protected ArrayList<Connector_ComboBox> m_listComboBox = new ArrayList<Connector_ComboBox>();
	
	public void addComboBoxConnector(String key, JComboBox<String> tf, int def) throws Exception
	{
		try
		{
			if(key == null) throw new Exception("key == null");
			if(tf == null) throw new Exception("tf == null");
			if(key.isEmpty()) throw new Exception("Cannot have empty key");
			if(hasKey(key)) throw new Exception("Key already exists: " + key);
			
			m_listComboBox.add(new Connector_ComboBox(key, tf, def));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean hasKey_ComboBox(String key) throws Exception
	{
		try
		{
			for(Connector_ComboBox conn : m_listComboBox)
			{
				if(conn.Key.equalsIgnoreCase(key))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
	
	/**
	 * Only an index within 0..itemCount-1 is applied; otherwise the combo keeps its current
	 * selection. For example, a stored 4 on a three-item combo changes nothing.
	 */
	protected void readParameters_ComboBox()
	{
		try
		{
			for(Connector_ComboBox conn : m_listComboBox)
			{
				int s = m_tree.int_get(conn.Key, conn.Default);
				if(s >= 0 && s < conn.Combo.getItemCount())
				{
					conn.Combo.setSelectedIndex(s);
				}
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * getSelectedIndex is -1 when nothing is selected. That value is stored, and on the next read
	 * it fails the range check and is ignored.
	 */
	protected void saveParameters_ComboBox()
	{
		try
		{
			for(Connector_ComboBox conn : m_listComboBox)
			{
				m_tree.int_put(conn.Key, conn.Combo.getSelectedIndex());
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

//--------------< master >-----------------
//--------------< master >-----------------
//--------------< master >-----------------
	protected ParameterTree m_tree;
	
	public ParameterTree tree()
	{
		return m_tree;
	}
	
	/**
	 * Installs the tree and immediately overwrites every registered widget with the tree's values
	 * or defaults. Widgets registered afterwards are filled only by a later readParameters call.
	 */
	public void setTree(ParameterTree tree)
	{
		try
		{
			m_tree = tree;
			readParameters();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Each per-kind reader catches its own errors, so a failure in one kind does not stop the
	 * others. Order: text fields, radios, header selectors, check boxes, combos.
	 */
	public void readParameters()
	{
		try
		{
			if(m_tree == null) return;
			readParameters_TextField();
			readParameters_RadioArray();
			readParameters_HeaderWidget();
			readParameters_CheckBox();
			readParameters_ComboBox();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Mirrors readParameters: a failure in one kind is reported, and the remaining kinds still
	 * save.
	 */
	public void saveParameters()
	{
		try
		{
			if(m_tree == null) return;
			saveParameters_TextField();
			saveParameters_RadioArray();
			saveParameters_HeaderWidget();
			saveParameters_CheckBox();
			saveParameters_ComboBox();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Stops at the first kind that holds the key. Every add method calls this, which keeps a key
	 * unique across all widget kinds regardless of case.
	 */
	public boolean hasKey(String key) throws Exception
	{
		try
		{
			return
				hasKey_TextField(key)||
				hasKey_RadioArray(key)||
				hasKey_HeaderWidget(key)||
				hasKey_CheckBox(key)||
				hasKey_ComboBox(key);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error); throw error;
		}
	}
}
