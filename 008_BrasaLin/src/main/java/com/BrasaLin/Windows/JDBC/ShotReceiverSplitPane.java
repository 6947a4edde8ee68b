/*
 * Builds a panel that finds rows of a database table sharing the same combination of up to three
 * integer key columns, chosen in three combo boxes. loadData reads the whole table, groups rows by
 * their key triple in groupMap, and lists in the top table only the keys that occur on more than
 * one row, sorted by key. Selecting a key shows its rows beside it, and selecting one of those
 * rows fills the bottom table with an ensemble read through the project's ensemble reader. When
 * the connection is the project's own and the table name is one of two known names, loading also
 * writes a 0/1 flag column marking repeated rows and refreshes the project. refreshColumnLists
 * must fill the combos before loadData, which reads the selected column names from them.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionKind;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ShotReceiverSplitPane extends JSplitPane implements ActionListener, ListSelectionListener, ItemListener, Messenger.Listener, GenericObjectListener.Listener
{
	/**
	Event handler.
	@param message Type of event to handle.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object args)
	{
		// Any exception is logged to ExceptionMonitor and not passed on to the sender.
		try
		{
			// Both messages can change the table's columns, so the combos are rebuilt; every other
			// message is ignored.
			if(message==Messenger.Message.ProjectVersionChanged || message==Messenger.Message.ColumnsModified)
				refreshColumnLists();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	Event handler.
	 */
	public void handleGenericObjectListener(Object sender, Object args)
	{
	}

	///////////////////////////////////////////////////////////////////////////
	///	Fields, Constructor, etc.                                      /////////
	///////////////////////////////////////////////////////////////////////////

	public ShotReceiverSplitPane(DatabaseConnection databaseConnection, String sourceTableName, RefractionKind refractionKind)
	{
		// Vertical split: the upper half holds the search controls and the two group tables, the
		// lower half the ensemble table.
		super	(JSplitPane.VERTICAL_SPLIT);
		try
		{
			connection				= databaseConnection;
			context					= refractionKind;
			tableName				= sourceTableName;
			// keyColumnName is the table name plus a fixed suffix; valueChanged reads this column
			// to choose the ensemble to display.
			keyColumnName			= tableName + ShotReceiverSplitPane.strings[0];

			JSplitPane		shotTopPane;
			LinearLayoutWidget			leftSearchPane;
			LinearLayoutWidget			topPane;

			GridLayoutWidget				layoutSubZ;

			shotTopPane 			= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			leftSearchPane			= LinearLayoutWidget.vert(0, null);

			// Grid rows 0 to 2 hold the primary, secondary and tertiary key combos, in the order
			// loadData reads them.
			layoutSubZ = leftSearchPane.createGridLayoutWidget(0, 0);
			layoutSubZ.addSimple(0, new JLabel(ShotReceiverSplitPane.strings[7]), primaryCombo);
			layoutSubZ.addSimple(1, new JLabel(ShotReceiverSplitPane.strings[1]), secondaryCombo);
			layoutSubZ.addSimple(2, new JLabel(ShotReceiverSplitPane.strings[4]), tertiaryCombo);
			// Both buttons report to actionPerformed, which tells them apart by event source.
			refreshButton = leftSearchPane.createButton(ShotReceiverSplitPane.strings[9], this, 0);
			loadButton	= leftSearchPane.createButton(ShotReceiverSplitPane.strings[8], this, 0);
			leftSearchPane.addStretch(10);

			shotTopPane.setLeftComponent(leftSearchPane);

			topPane = LinearLayoutWidget.horz(0, null);
			// Weights 4 and 6 share the width between the list of keys and the rows of the chosen
			// key.
			topPane.addComponent(topTable, 4);
			topPane.addComponent(groupTable, 6);
			shotTopPane.setRightComponent(topPane);

			setTopComponent(shotTopPane);
			setBottomComponent(ensembleTable);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// Single selection lets valueChanged rely on getSelectedRow for the one chosen row.
			topTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			topTable.getTable().getSelectionModel().addListSelectionListener(this);
			groupTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			groupTable.getTable().getSelectionModel().addListSelectionListener(this);
			// Fills the combos so a first load has column names to choose from.
			refreshColumnLists();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Shows the rows of one group in groupTable; index is a row of the sorted groupModel.groups
	 * list.
	 */
	protected void showGroup(int index)
	{
		try
		{
			// The old model is cleared first, so an index of -1 (selection cleared) or past the
			// end leaves an empty table.
			groupTable.getTable().setModel(new DefaultTableModel());
			if(index<0 || index>=groupModel.groups.size()) return;

			detailModel = new RowSubsetTableModel();
			// The detail model uses the group's own rowIndices list and the loaded table rather
			// than copies.
			detailModel.rows = groupModel.groups.get(index).rowIndices;
			detailModel.table = table;
			groupTable.getTable().setModel(detailModel);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Rebuilds the duplicate-key list from a fresh read of the table; everything from the previous
	 * load is discarded first.
	 */
	protected void loadData()
	{
		try
		{
			groupMap.clear();
			groupModel = new GroupTableModel();
			topTable.getTable().setModel(new DefaultTableModel());
			groupTable.getTable().setModel(new DefaultTableModel());

			// -9999 marks a column as not in use; later code tests for >= 0.
			boolean useTabs		= false;
			int			shotColumn		= -9999;
			int			receiverColumn	= -9999;
			int			offsetColumn	= -9999;
			int			ffidColumn		= -9999;
			String shotColumnName	= "";
			String rcvrColumnName	= "";
			String ffidColumnName	= "";
			Table_Abstract		shotsTable		= null;
			KeyGroup				group;

			// shotsTable is set only for two table names, and only its being non-null matters: it
			// decides whether useTabs can be true.
			if(tableName.equalsIgnoreCase(ShotReceiverSplitPane.strings[2]))
			{
				shotColumnName	= ShotReceiverSplitPane.strings[6];
				shotsTable		= RefractionProject.getInstance().shotTable();
			}

			if(tableName.equalsIgnoreCase(ShotReceiverSplitPane.strings[10]))
			{
				shotColumnName	= ShotReceiverSplitPane.strings[11];
				shotsTable		= RefractionProject.getInstance().receiverTable();
			}

			// The connection must be the very same object as the project's, compared by reference,
			// not just an equal one.
			useTabs	= connection == RefractionProject.getInstance().getConnection();
			useTabs	= useTabs && shotsTable != null;

			if(useTabs)
			{
				try
				{
					// If adding the flag column or running the statement fails, the trace is
					// printed and loading goes on.
					connection.addColumn(tableName, ShotReceiverSplitPane.strings[14], 0);
					connection.execute(ShotReceiverSplitPane.strings[16] + tableName + ShotReceiverSplitPane.strings[12]);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			table = connection.readTable(tableName,
				ShotReceiverSplitPane.strings[15] + tableName, Pecos.B);
			// The flag column is used only with useTabs and only if it exists after the read.
			if(useTabs && table.column_exists(ShotReceiverSplitPane.strings[5]))
				offsetColumn = table.column_indexOfColumn(ShotReceiverSplitPane.strings[5]);

			// The key column names come from the combos, whatever was set above.
			shotColumnName = primaryCombo.getSelectedString();
			shotColumn = table.column_indexOfColumn(shotColumnName);
			groupModel.firstColumnName = shotColumnName;

			// Index 0 of the secondary and tertiary combos is the placeholder set in
			// refreshColumnLists, meaning no column; the third key is used only when a second key
			// is chosen. Unused keys stay 0, so with only a primary key, rows group by that value
			// alone.
			if(secondaryCombo.getSelectedIndex()>=1)
			{
				rcvrColumnName = secondaryCombo.getSelectedString();
				receiverColumn	= table.column_indexOfColumn(rcvrColumnName);
				groupModel.secondColumnName = rcvrColumnName;

				if(tertiaryCombo.getSelectedIndex()>=1)
				{
					ffidColumnName = tertiaryCombo.getSelectedString();
					ffidColumn	= table.column_indexOfColumn(ffidColumnName);
					groupModel.thirdColumnName = ffidColumnName;
				}
			}

			for(int i = 0; i < table.row_count(); i++)
			{
				int shotNumber = 0;
				int receiverNumber = 0;
				int offsetNumber = 0;

				shotNumber = table.getInt(i, shotColumn);
				if(receiverColumn>=0)
					receiverNumber = table.getInt(i, receiverColumn);
				if(ffidColumn>=0)
					offsetNumber = table.getInt(i, ffidColumn);

				// Each row's flag is reset to 0, so rows that are no longer repeated are cleared
				// as well.
				if(offsetColumn>=0)
					table.putInt(i, offsetColumn, 0);

				// On a repeat the row is flagged 1. With key (5,2,0) on rows 0, 3 and 7, row 0
				// keeps 0 and rows 3 and 7 get 1.
				if(groupMap.containsKey(shotNumber, receiverNumber, offsetNumber))
				{
					if(offsetColumn>=0)
						table.putInt(i, offsetColumn, 1);
					group = (KeyGroup)groupMap.get(shotNumber, receiverNumber, offsetNumber);
					// a key is listed once it occurs a second time
					if(group.rowIndices.size()==1)
					{
						groupModel.groups.add(group);
					}
					group.addRow(i);
				}
				else
				{
					// A new group starts with its first row and sits only in groupMap until the
					// key appears again.
					group = new KeyGroup(shotNumber, receiverNumber, offsetNumber, i);
					groupMap.put(group, shotNumber, receiverNumber, offsetNumber);
				}
			}

			// The flags are written back and the project refreshed only when a flag column was
			// filled.
			if(offsetColumn>=0)
			{
				try
				{
					connection.writeColumn(table, ShotReceiverSplitPane.strings[5]);
					RefractionProject.getInstance().refresh();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// With no repeated key, the top table keeps the empty model set at the start.
			if(groupModel.groups.size()<1)
				return;

			// Sorted by shot, then receiver, then offset, so showGroup's index follows the sorted
			// order.
			Collections.sort(groupModel.groups, new GroupComparator());
			topTable.getTable().setModel(groupModel);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Rebuilds the three combos from the table's current column names.
	 */
	protected void refreshColumnLists()
	{
		try
		{
			hasData			= false;
			hasSelection	= false;

			columnNames = connection.getColumnNames(tableName);

			primaryCombo.setStringArray(columnNames);
			// Entry 0 is replaced after primaryCombo is filled and before the other two are, which
			// gives them the no-column choice at index 0 that loadData skips.
			columnNames.set(0, ShotReceiverSplitPane.strings[13]);

			secondaryCombo.setStringArray(columnNames);
			tertiaryCombo.setStringArray(columnNames);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected JButton loadButton;
	protected JButton refreshButton;
	protected String tableName;
	protected String keyColumnName;
	protected boolean hasData				= false;
	protected boolean hasSelection			= false;
	protected ArrayList<String> columnNames			= null;
	protected RefractionKind context;
	protected DatabaseConnection connection;
	protected Table_Abstract table;
	protected TableWidget topTable			= new TableWidget();
	protected TableWidget groupTable		= new TableWidget();
	protected TableWidget ensembleTable		= new TableWidget();

	protected ComboStringListWrapper primaryCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondaryCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper tertiaryCombo = new ComboStringListWrapper();
	/**
	 * Holds every key triple seen in the current load, including keys met only once.
	 */
	protected HashMap_Integers<KeyGroup> groupMap = new HashMap_Integers<KeyGroup>();

	/**
	 * Replaced on each load; groups holds only the keys found on at least two rows.
	 */
	protected GroupTableModel groupModel			= new GroupTableModel();
	protected RowSubsetTableModel detailModel		= null;

	///////////////////////////////////////////////////////////////////////////
	///	ActionListener, etc.						                   /////////
	///////////////////////////////////////////////////////////////////////////

	public void valueChanged(ListSelectionEvent event)
	{
		try
		{
			// A change in the top table shows that group. The source test below then returns,
			// because that source is not the group table.
			if(event.getSource()==topTable.getTable().getSelectionModel())
			{
				if(table==null)
					return;

				int groupIndex = topTable.getTable().getSelectedRow();
				showGroup(groupIndex);
			}

			if(event.getSource()!=groupTable.getTable().getSelectionModel())
				return;

			if(table==null)
				return;

			int index = groupTable.getTable().getSelectedRow();
			if(index<0)
				return;
			// Maps the chosen detail row to its row in the loaded table: detail row 1 of a group
			// with rows [0,3,7] gives table row 3.
			index = detailModel.rows.get(index).intValue();

			int colIndex	= table.column_indexOfColumn(keyColumnName);
			// The key value is passed as both bounds, so the ensemble reader is asked for that
			// single key value.
			int selected	= table.getInt(index, colIndex);

			Ensemble ensemble			= new Ensemble();
			RefractionProject.getInstance().getEnsembleReader().populateEnsemble(ensemble, keyColumnName,
				selected, selected);
			Table_Abstract ensTable	= Tools_Ensemble.createPopulatedTable(ensemble, ShotReceiverSplitPane.strings[3]);
			ensembleTable.getTable().setModel(new TableModelAdapter(ensTable));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void itemStateChanged(ItemEvent event)
	{
	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			RefractionProject.getInstance();

			// The load button regroups the data; the refresh button only rebuilds the combo lists.
			if(event.getSource()==loadButton)
				loadData();
			else
				if(event.getSource()==refreshButton)
					refreshColumnLists();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	///	Group Data Structure                                           /////////
	///////////////////////////////////////////////////////////////////////////

	protected class KeyGroup
	{
		/**
		 * The key triple that every row of this group shares.
		 */
		public int shotKey, receiverKey, offsetKey;

		public KeyGroup(int shot, int receiver, int offset, int rowIndex)
		{
			shotKey 	= shot;
			receiverKey	= receiver;
			offsetKey	= offset;
			rowIndices.add(Integer.valueOf(rowIndex));
		}

		public void addRow(int rowIndex) { rowIndices.add(Integer.valueOf(rowIndex)); }

		/**
		 * Row indices of the loaded table in ascending order, since loadData scans rows from 0
		 * upward; the first entry is the first occurrence.
		 */
		public ArrayList<Integer> rowIndices = new ArrayList<Integer>();
	}

	/**
	 * Orders groups ascending by shot key, then receiver, then offset; the plain < and > tests
	 * avoid the overflow that subtracting ints could cause.
	 */
	public static class GroupComparator implements Comparator<KeyGroup>
	{
		public int compare(KeyGroup first, KeyGroup second)
		{
			try
			{
				if(first.shotKey<second.shotKey) return -1;
				if(first.shotKey>second.shotKey) return 1;
				if(first.receiverKey<second.receiverKey) return -1;
				if(first.receiverKey>second.receiverKey) return 1;
				if(first.offsetKey<second.offsetKey) return -1;
				if(first.offsetKey>second.offsetKey) return 1;
				return 0;
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				return 0;
			}
		}
	}

	/**
	 * Shows one row per repeated key: the three key values and the number of rows that share them.
	 */
	protected class GroupTableModel extends AbstractTableModel
	{
		public boolean accepts(String name) { return true; }
		public String firstColumnName = "";
		public String secondColumnName;
		public String thirdColumnName;
		public ArrayList<KeyGroup> groups;

		/**
		 * Header and fallback texts, read by index in the constructor, getColumnName and
		 * getValueAt.
		 */
		private static final String[] labelStrings;
		static
		{
			String[] decoded = new String[7];
			int count = 0;
			String encoded = "";
			int encodedLength = encoded.length();
			int partLength = 5;
			int position = -1;
			int seed = 20;
			boolean lastBlock = false;
			while(true)
			{
				position++;
				char[] chars = encoded.substring(position, position+partLength).toCharArray();
				for(int i = 0; i < chars.length; i++)
				{
				switch(i%7)
				{
				case 0: chars[i] = (char)(chars[i] ^ (seed ^ 58));break;
				case 1: chars[i] = (char)(chars[i] ^ (seed ^ 102));break;
				case 2: chars[i] = (char)(chars[i] ^ (seed ^ 8));break;
				case 3: chars[i] = (char)(chars[i] ^ (seed ^ 21));break;
				case 4: chars[i] = (char)(chars[i] ^ (seed ^ 67));break;
				case 5: chars[i] = (char)(chars[i] ^ (seed ^ 117));break;
				default: chars[i] = (char)(chars[i] ^ (seed ^ 95));
				}}
				decoded[count++] = new String(chars).intern();
				if((position += partLength) < encodedLength)
				{
					partLength = encoded.charAt(position);
					continue;
				}
				if(lastBlock)
					break;
				encoded = "";
				encodedLength = encoded.length();
				partLength = 15;
				position = -1;
				seed = 97;
				lastBlock = true;
			}
			labelStrings = decoded;
		}

		protected GroupTableModel()
		{
			// Default headers for the second and third columns; loadData replaces them when those
			// combos have a column selected.
			thirdColumnName 	= labelStrings[2];
			secondColumnName 	= labelStrings[3];
			groups = new ArrayList<KeyGroup>();
		}

		public boolean isCellEditable(int row, int column) { return false; }

		public String getColumnName(int columnIndex)
		{
			String current;

			try
			{
				// Headers 0 to 2 are the chosen key column names, and header 3 is the label of the
				// row-count column.
				if(columnIndex==0)
					current	= firstColumnName;
				else
					if(columnIndex==1)
						current	= secondColumnName;
					else
						if(columnIndex==2)
							current	= thirdColumnName;
						else
							if(columnIndex==3)
								current	= labelStrings[5];
							else
								current	= labelStrings[1];
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				current	= labelStrings[6];
			}

			return(current);
		}

		public int getRowCount()
		{
			// A null list counts as no rows.
			if(groups==null) return 0;
			return groups.size();
		}

		public int getColumnCount()
		{
			return 4;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			String value;

			try
			{
				if(columnIndex==0)
					value	= Integer.toString(groups.get(rowIndex).shotKey);
				else
					if(columnIndex==1)
						value	= Integer.toString(groups.get(rowIndex).receiverKey);
					else
						if(columnIndex==2)
							value	= Integer.toString(groups.get(rowIndex).offsetKey);
						else
							if(columnIndex==3)
								value	= Integer.toString(groups.get(rowIndex).rowIndices.size());
							else
								value	= labelStrings[0];
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				// Any failure, such as an index past the end, is logged and shown as a fixed
				// label.
				value	= labelStrings[4];
			}

			return(value);
		}
	}

	/**
	 * Shows the chosen group's rows with all columns of the loaded table, mapping each displayed
	 * row through rows.
	 */
	protected class RowSubsetTableModel extends AbstractTableModel
	{
		public ArrayList<Integer> rows;
		public Table_Abstract table;

		private static final String[] columnLabels;
		static
		{
			String[] decoded = new String[2];
			int count = 0;
			String encoded = "";
			int encodedLength = encoded.length();
			int partLength = 5;
			int position = -1;
			int seed = 37;
			while(true)
			{
				position++;
				char[] chars = encoded.substring(position, position+partLength).toCharArray();
				for(int i = 0; i < chars.length; i++)
				{
				switch(i%7)
				{
				case 0: chars[i] = (char)(chars[i] ^ (seed ^ 61));break;
				case 1: chars[i] = (char)(chars[i] ^ (seed ^ 9));break;
				case 2: chars[i] = (char)(chars[i] ^ (seed ^ 22));break;
				case 3: chars[i] = (char)(chars[i] ^ (seed ^ 110));break;
				case 4: chars[i] = (char)(chars[i] ^ (seed ^ 120));break;
				case 5: chars[i] = (char)(chars[i] ^ (seed ^ 119));break;
				default: chars[i] = (char)(chars[i] ^ (seed ^ 86));
				}}
				decoded[count++] = new String(chars).intern();
				if((position += partLength) < encodedLength)
				{
					partLength = encoded.charAt(position);
					continue;
				}
				break;
			}
			columnLabels = decoded;
		}

		public boolean isCellEditable(int row, int column) { return false; }

		public String getColumnName(int columnIndex)
		{
			String current;

			try
			{
				// Column names come straight from the loaded table; a failure gives a fixed label.
				current	= table.column_name(columnIndex);
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				current	= columnLabels[1];
			}

			return(current);
		}

		public int getRowCount()
		{
			int count;

			try
			{
				// A null rows list throws here and is counted as 0 rows.
				count	= rows.size();
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				count	= 0;
			}

			return(count);
		}

		public int getColumnCount()
		{
			int count;

			try
			{
				// A null table throws here and is counted as 0 columns.
				count	= table.column_count();
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				count	= 0;
			}

			return(count);
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			String value;

			try
			{
				// The displayed row is mapped through rows to the table row before the cell is
				// read.
				value	= table.getString(rows.get(rowIndex).intValue(), columnIndex);
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				value	= columnLabels[0];
			}

			return(value);
		}
	}

	/**
	 * Fills the shared strings table when the class loads; the constructor, loadData and
	 * refreshColumnLists read it by index for labels, column names, the read's argument and the
	 * statement text.
	 */
	static
	{
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int partLength = 2;
		int position = -1;
		int seed = 57;
		boolean lastBlock = false;
		while(true)
		{
			position++;
			char[] chars = encoded.substring(position, position+partLength).toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
			switch(i%7)
			{
			case 0: chars[i] = (char)(chars[i] ^ (seed ^ 81));break;
			case 1: chars[i] = (char)(chars[i] ^ (seed ^ 27));break;
			case 2: chars[i] = (char)(chars[i] ^ (seed ^ 111));break;
			case 3: chars[i] = (char)(chars[i] ^ (seed ^ 42));break;
			case 4: chars[i] = (char)(chars[i] ^ (seed ^ 87));break;
			case 5: chars[i] = (char)(chars[i] ^ (seed ^ 22));break;
			default: chars[i] = (char)(chars[i] ^ (seed ^ 104));
			}}
			decoded[count++] = new String(chars).intern();
			if((position += partLength) < encodedLength)
			{
				partLength = encoded.charAt(position);
				continue;
			}
			if(lastBlock)
				break;
			encoded = "";
			encodedLength = encoded.length();
			partLength = 14;
			position = -1;
			seed = 59;
			lastBlock = true;
		}
		strings = decoded;
	}
	private static final String[] strings;
}
