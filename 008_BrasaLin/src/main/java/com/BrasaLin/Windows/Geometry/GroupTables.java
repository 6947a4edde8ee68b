package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

// Holds data for the geometry dialog group and trace tables
public class GroupTables
{
	// ---------------- Variables ----------------

	// Ensemble the groups are taken from
	protected Ensemble ensemble;

	// Groups and currently selected group
	protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
	protected int selectedGroup;

	// Are any groups available?
	protected boolean available = false;

	// Group table
	protected Table_Abstract groupTable;
	protected int groupIdColumn;
	protected int groupMinColumn;
	protected int groupMaxColumn;

	// Trace table
	protected Table_Abstract traceTable;
	protected int firstHeaderColumn;
	protected int secondHeaderColumn;
	protected int thirdHeaderColumn;
	protected int fourthHeaderColumn;
	protected int fifthHeaderColumn;
	protected int firstLongColumn;
	protected int secondLongColumn;

	// Number of traces in the selected group
	protected int traceCount = 0;

	// First and second header key values for the selected group
	protected int[] firstValues = new int[1000];
	protected int[] secondValues = new int[1000];


	// ---------------- Public methods ----------------

	// Constructor
	public GroupTables(Ensemble initialEnsemble)
	{
		try
		{
			// Initialize state
			this.ensemble = initialEnsemble;

			// Create trace table
			this.traceTable = new Table_Memory();
			this.traceTable.setName(strings[1]);
			this.firstHeaderColumn = this.traceTable.column_append(strings[13], DataType.Int);
			this.secondHeaderColumn = this.traceTable.column_append(strings[9], DataType.Int);
			this.thirdHeaderColumn = this.traceTable.column_append(strings[22], DataType.Int);
			this.fourthHeaderColumn = this.traceTable.column_append(strings[7], DataType.Int);
			this.fifthHeaderColumn = this.traceTable.column_append(strings[23], DataType.Int);
			this.firstLongColumn = this.traceTable.column_append(strings[8], DataType.Long);
			this.secondLongColumn = this.traceTable.column_append(strings[18], DataType.Int);

			// Create group table
			this.groupTable = new Table_Memory();
			this.groupTable.setName(strings[10]);
			this.groupIdColumn = this.groupTable.column_append(strings[1], DataType.Int);
			this.groupMinColumn = this.groupTable.column_append(strings[5], DataType.Int);
			this.groupMaxColumn = this.groupTable.column_append(strings[11], DataType.Int);


		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public Table_Abstract getTraceTable()
	{
		return traceTable;
	}

	public Table_Abstract getGroupTable()
	{
		return groupTable;
	}
	public int getSelectedGroup()
	{
		return selectedGroup;
	}

	public void setSelectedGroup(int index)
	{
		selectedGroup = index;
		fillTraceTable();
	}

	public boolean isAvailable() {
		return available;
	}

	// update group label
	public void showGroupLabel(JLabel label)
	{
		try
		{
			// Group table not available?
			if (!available)
			{
				label.setText(strings[6]);
				label.setForeground(Color.red);
			}
			else
			{
				// Make sure selection is valid
				clampSelectedGroup();

				// Get target groups
				EnsembleGroupManager.GroupInfo group = groupManager.groups.get(selectedGroup);

				// Update label
				label.setForeground(Color.blue);
				label.setText(String.format(strings[4], group.value));
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Make sure selected group is valid
	protected void clampSelectedGroup()
	{
		try
		{
			// Make sure group tables are available
			if (!available)
				return;

			// Clamp selection to valid range
			selectedGroup = Math.max(selectedGroup, 0);
			selectedGroup = Math.min(selectedGroup, groupManager.groups.size() - 1);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Load groups for this project
	public void loadGroups()
	{
		try
		{
			// Prepare groups by an integer header
			selectedGroup = 0;
			groupManager.setParentEnsemble(ensemble);
			groupManager.prepareGroupsBasedOnInteger(
				strings[2],
				strings[20]);
			available = (groupManager.groups.size() > 0);

			// Groups not available?
			if (!available)
				return;

			// Fill out all of the tables
			fillGroupTable();
			fillTraceTable();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Fill out the group table
	public void fillGroupTable()
	{
		try
		{
			// Start from an empty table
			groupTable.row_clear(false);

			// Make sure group tables are available
			if (!available)
				return;

			// Go through groups
			for (int groupIndex = 0; groupIndex < groupManager.groups.size(); groupIndex++)
			{
				EnsembleGroupManager.GroupInfo group = groupManager.groups.get(groupIndex);
				int groupId = group.value;
				Ensemble groupEnsemble = group.ensemble;
				EnsembleHeaderDictionary dictionary = groupEnsemble.dictionary();
				int rangeHeader = dictionary.getEntryIndex(strings[21], strings[24]);

				// Find header range over the group's traces
				int minValue = Integer.MAX_VALUE;
				int maxValue = Integer.MIN_VALUE;
				for (int traceIndex = 0; traceIndex < groupEnsemble.traceCount(); traceIndex++)
				{
					EnsembleTrace trace = groupEnsemble.trace(traceIndex);
					int value = trace.header().getInt(rangeHeader);
					minValue = Math.min(minValue, value);
					maxValue = Math.max(maxValue, value);
				}

				// Add group row
				int destRow = groupTable.row_increment();
				groupTable.putInt(destRow, groupIdColumn, groupId);
				groupTable.putInt(destRow, groupMinColumn, minValue);
				groupTable.putInt(destRow, groupMaxColumn, maxValue);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// Fill out the trace table
	public void fillTraceTable()
	{
		try
		{
			// Start from an empty table
			traceTable.row_clear(false);

			// Make sure group tables are available
			if (!available)
				return;

			// Make sure things are up to range
			clampSelectedGroup();

			// Get target group
			EnsembleGroupManager.GroupInfo group = groupManager.groups.get(selectedGroup);
			Ensemble ensembleList = group.ensemble;

			// Sort traces and size the key arrays
			try {

				// Sort ensemble
				ensembleList.sortInt(0, strings[2], strings[13], strings[2], strings[17]);
				traceCount = ensembleList.traceCount();


				// Make sure key arrays are big enough
				if (traceCount > firstValues.length)
				{
					firstValues = new int[traceCount + 200];
					secondValues = new int[traceCount + 200];
				}

			} catch (Exception e) {
				throw e;
			}

			// Look up header entry indices
			EnsembleHeaderDictionary dictionary = ensembleList.dictionary();
			int firstHeader = dictionary.getEntryIndex(strings[2], strings[13]);
			int secondHeader = ensembleList.dictionary().getEntryIndex(strings[2], strings[9]);
			int thirdHeader = ensembleList.dictionary().getEntryIndex(strings[2], strings[16]);
			int fourthHeader = ensembleList.dictionary().getEntryIndex(strings[2], strings[0]);
			int fifthHeader = ensembleList.dictionary().getEntryIndex(strings[12], strings[19]);
			int sixthHeader = ensembleList.dictionary().getEntryIndex(strings[14], strings[15]);
			int seventhHeader = ensembleList.dictionary().getEntryIndex(strings[14], strings[3]);

			// Go through traces
			for (int traceIndex = 0; traceIndex < traceCount; traceIndex++)
			{
				// Setup trace
				int destRow = traceTable.row_increment();
				Column_Abstract header = ensembleList.trace(traceIndex).header();

				// Store sort keys
				int sort0 = header.getInt(firstHeader);
				int sort1 = header.getInt(secondHeader);
				try {
					firstValues[traceIndex] = sort0;
					secondValues[traceIndex] = sort1;

					// Transfer to table
					traceTable.putInt(destRow, firstHeaderColumn, header.getInt(firstHeader));
					traceTable.putInt(destRow, secondHeaderColumn, header.getInt(secondHeader));
					traceTable.putInt(destRow, thirdHeaderColumn, header.getInt(thirdHeader));
					traceTable.putInt(destRow, fourthHeaderColumn, header.getInt(fourthHeader));
					traceTable.putInt(destRow, fifthHeaderColumn, header.getInt(fifthHeader));
					traceTable.putLong(destRow, firstLongColumn, header.getLong(sixthHeader));
					traceTable.putLong(destRow, secondLongColumn, header.getLong(seventhHeader));

				} catch(Exception e) {
					throw e;
				}
			}

		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	private static final String[] strings;
	static
	{
		String[] result = new String[25];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 8;
		int offset = -1;
		int key = 83;
		boolean lastPart = false;
		while (true)
		{
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
				chars[index] ^= key ^ (index % 7 == 0 ? 91 : index % 7 == 1 ? 99 : index % 7 == 2 ? 93 : index % 7 == 3 ? 47 : index % 7 == 4 ? 76 : index % 7 == 5 ? 18 : 73);
			result[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < length)
			{
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart)
				break;

			// Switch to the second encoded part
			data = "";
			length = data.length();
			chunkLength = 6;
			offset = -1;
			key = 118;
			lastPart = true;
		}
		strings = result;
	}
}
