/*
 * Lets the user pick one of three project tables (Shot, Receiver, Trace) and then one of that
 * table's columns, and keeps both choices in an optional parameter tree. The constructor builds
 * two labelled combos, subscribes to the global Messenger and to both combos, seeds the selections
 * from the tree, and fills the lists through reloadCombo. Combo changes come back through
 * handleGenericObjectListener, which refreshes the column list when the table changes, writes the
 * choices to the tree and rebroadcasts to the widget's own listeners. Project messages about
 * changed columns or project version trigger a full reload.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

import javax.swing.JLabel;

public class TableColumnSelectorWidget 
	extends GridLayoutWidget
	implements GenericObjectListener.Listener, Messenger.Listener
	{
	/**
	 * Outside subscribers; every event handled in handleGenericObjectListener is passed on through
	 * it with this widget as sender.
	 */
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener(){return(m_listener);}
	
	
	/**
	 * Optional store for the selections; when null, nothing is read or written and the combos use
	 * only the defaults passed in.
	 */
	protected ParameterTree m_parameterTree = null;
	protected ComboStringListWrapper m_cmbTable = new ComboStringListWrapper();
	protected ComboStringListWrapper m_cmbColumn = new ComboStringListWrapper();
	/**
	 * Tree keys under which the chosen column and table names are stored.
	 */
	protected String m_keyColumn;
	protected String m_keyTable;
	
	
	
	/**
	 * Next free grid row; the constructor uses rows 0 and 1, so any further rows continue from 2.
	 */
	public int Row = 0;
	public TableColumnSelectorWidget(String borderLabel, int insets, 
			ParameterTree tree, GenericObjectListener.Listener listener,
			String keyTable, String keyColumn,
			String defTable, String defColumn
			)
		{
		super(insets, borderLabel);
		
		try
			{
			
			if(listener != null)
				m_listener.addListener(listener);

			m_parameterTree = tree;
			
			// Preferred selections are set before the lists are filled, so the combos can pick
			// them once their items arrive.
			m_cmbTable.setPreferredSelected(defTable);
			m_cmbColumn.setPreferredSelected(defColumn);
			
			addSimple(Row++, new JLabel("Table:"), m_cmbTable);
			addSimple(Row++, new JLabel("Column:"), m_cmbColumn);
			
			Messenger.singleton().addListener(this);
			m_cmbTable.listener().addListener(this);
			m_cmbColumn.listener().addListener(this);

			// Save the parameter tree keys
			m_keyTable = keyTable;
			m_keyColumn = keyColumn;

			
			if(m_parameterTree != null)
				{
				// A value saved in the tree overrides the default, e.g. a stored "Receiver" wins
				// over a defTable of "Shot".
				defTable = m_parameterTree.string_get(m_keyTable, defTable);
				defColumn = m_parameterTree.string_get(m_keyColumn, defColumn);
				
				m_cmbTable.setPreferredSelected(defTable);
				m_cmbColumn.setPreferredSelected(defColumn);
				reloadCombo();
				}
		
			// Runs whether or not a tree was given, so without a tree the combos are filled using
			// the plain defaults.
			reloadCombo();
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}

	
	// ********************************************************************
	// GenericObjectListener.Listener methods
	// ********************************************************************
	public void handleGenericObjectListener(Object sender, Object data)
		{

		
		try
			{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();

			// Only a table change swaps the column list: the table name selects which project
			// table supplies the column names, and the column selected in the refreshed list is
			// saved together with the table.
			if(sender == m_cmbTable)
				{
				String table = m_cmbTable.getSelectedString();
				ArrayList<String> columns = null;
				
				if(table.equalsIgnoreCase("Shot"))
					columns = p.shotTable().column_listOfNames();
				
				if(table.equalsIgnoreCase("Receiver"))
					columns = p.receiverTable().column_listOfNames();
				
				if(table.equalsIgnoreCase("Trace"))
					columns = p.traceTableWrapper().traceTable().columns();
				
				m_cmbColumn.setStringArray(columns);
				
				String column = m_cmbColumn.getSelectedString();
				
				if(m_parameterTree != null)
					{
					m_parameterTree.string_put(m_keyTable, table);
					m_parameterTree.string_put(m_keyColumn, column);
					}
				}
			
			// A column change only updates the column key; the table key stays as it was.
			if(sender == m_cmbColumn)
				{
				String column = m_cmbColumn.getSelectedString();
				
				if(m_parameterTree != null)
					m_parameterTree.string_put(m_keyColumn, column);
				}
			
			// The broadcast happens for every sender, not just the two combos, and forwards the
			// original data unchanged.
			m_listener.broadcast(this, data);
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
			
		} // handleGenericObjectListener
	

	// ********************************************************************
	// Messenger.Listener methods
	// ********************************************************************
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
		{

		try
			{
			// All other message types are ignored.
			if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
				reloadCombo();
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}


	// ********************************************************************
	// protected methods
	// ********************************************************************
	protected void reloadCombo()
		{

		try
			{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			ArrayList<String> columns;
			
			
			// The table list is reset to the same three fixed names on each call, then the
			// table-to-columns lookup is repeated, so the column list always follows whichever
			// table the combo now shows before both selections are written to the tree.
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("Shot");
			tables.add("Receiver");
			tables.add("Trace");
			m_cmbTable.setStringArray(tables);
			
			String table = m_cmbTable.getSelectedString();
			columns = null;
			
			if(table.equalsIgnoreCase("Shot"))
				columns = p.shotTable().column_listOfNames();
			
			if(table.equalsIgnoreCase("Receiver"))
				columns = p.receiverTable().column_listOfNames();
			
			if(table.equalsIgnoreCase("Trace"))
				columns = p.traceTableWrapper().traceTable().columns();
			
			m_cmbColumn.setStringArray(columns);
			if(m_parameterTree != null)
				{
				m_parameterTree.string_put(m_keyTable, table);
				m_parameterTree.string_put(m_keyColumn, m_cmbColumn.getSelectedString());
				}
			}
		catch(Exception error)
			{ExceptionMonitor.add(error);}
		}

	}
