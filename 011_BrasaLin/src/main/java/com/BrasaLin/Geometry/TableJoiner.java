package com.BrasaLin.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TableJoiner
{
	protected boolean built = false;
	protected String errorMessage = "";
	protected Table_Abstract inputTable = null;
	protected Table_Abstract lookupTable = null;	
	protected Table_Abstract resultTable = null;

	protected int sourceGroupIndex = -9999;	
	protected int sourceKeyIndex = -9999;
	protected int sourceOptionalIndex = -9999;
	protected int lookupGroupIndex = -9999;	
	protected int lookupKeyIndex = -9999;
	protected int lookupOptionalIndex = -9999;
		
	protected HashMap_Integers<Integer> rowIndexMap = new HashMap_Integers<Integer>();
	protected HashMap_Integers<RowGroup> groupMap = new HashMap_Integers<RowGroup>();
	
	protected HashMap_Integers<String> nameMap;
	
	public boolean isBuilt()
	{
		return built;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public Table_Abstract getResultTable()
	{
		return resultTable;
	}
	
	public HashMap_Integers<RowGroup> getGroupMap()
	{
		return groupMap;
	}
	
	public TableJoiner(Table_Abstract inputTable, Table_Abstract lookupTable, HashMap_Integers<String> nameMap)
	{
		try
		{
			this.nameMap = nameMap;
			
			this.inputTable = inputTable;
			this.lookupTable = lookupTable;
			
			resultTable = new Table_Memory();
			
			resultTable.setName(stringTable[5]);
			
			final int resultGroupIndex = resultTable.column_append(stringTable[18], DataType.Int);
			final int resultKeyIndex = resultTable.column_append(stringTable[0], DataType.Int);
			final int resultOptionalIndex = resultTable.column_append(stringTable[16], DataType.Int);
			final int resultSourceNameIndex = resultTable.column_append(stringTable[15], DataType.Text);
			final int resultSourceIdIndex = resultTable.column_append(stringTable[14], DataType.Int);
			final int resultMatchNameIndex = resultTable.column_append(stringTable[17], DataType.Text);
			final int resultMatchIdIndex = resultTable.column_append(stringTable[10], DataType.Int);
			
			if (!inputTable.column_exists(stringTable[20]))
			{
				errorMessage = stringTable[4];
				return;
			}
			
			if (!lookupTable.column_exists(stringTable[7]))
			{
				errorMessage = stringTable[19];
				return;
			}
			
			sourceKeyIndex = inputTable.column_indexOfColumn(stringTable[20]);
			lookupKeyIndex = lookupTable.column_indexOfColumn(stringTable[8]);
			
			sourceOptionalIndex = -9999;
			lookupOptionalIndex = -9999;
			if (inputTable.column_exists(stringTable[21]))
			{
				if (!lookupTable.column_exists(stringTable[1]))
				{
					errorMessage = stringTable[13];
					return;
				}
				
				sourceOptionalIndex = inputTable.column_indexOfColumn(stringTable[21]);
				lookupOptionalIndex = lookupTable.column_indexOfColumn(stringTable[6]);
			}
			
			sourceGroupIndex = -9999;
			lookupGroupIndex = -9999;
			if (inputTable.column_exists(stringTable[23]))
			{
				if (!lookupTable.column_exists(stringTable[3]))
				{
					errorMessage = stringTable[11];
					return;
				}
				
				sourceGroupIndex = inputTable.column_indexOfColumn(stringTable[23]);
				lookupGroupIndex = lookupTable.column_indexOfColumn(stringTable[9]);
			}
			
			
			int valueIndex = inputTable.column_indexOfColumn(stringTable[12]);
			int nameIndex = inputTable.column_indexOfColumn(stringTable[22]);
			
			// INPUTS
			
			for (int i=0; i<inputTable.row_count(); i++)
			{
				int groupId = 0;
				int key = inputTable.getInt(i, sourceKeyIndex);
				int optional = 0;
				if (sourceOptionalIndex >= 0)
					optional = inputTable.getInt(i, sourceOptionalIndex);
				
				if (sourceGroupIndex >= 0)
					groupId = inputTable.getInt(i, sourceGroupIndex);
				
				
				if (rowIndexMap.containsKey(groupId, key, optional))
				{
					// Match found
					
					int matchRowIndex = rowIndexMap.get(groupId, key, optional);
					
					int matchSourceNameId = inputTable.getInt(matchRowIndex, nameIndex);
					int matchSourceId = inputTable.getInt(matchRowIndex, valueIndex);
					String matchSourceName = nameMap.get(matchSourceNameId); 
					
					
					int sourceNameId = inputTable.getInt(i, nameIndex);
					int sourceId = inputTable.getInt(i, valueIndex);
					String sourceName = nameMap.get(sourceNameId); 
					
					
					int row = resultTable.row_increment();
					resultTable.putInt(row, resultGroupIndex, groupId);
					resultTable.putInt(row, resultKeyIndex, key);
					resultTable.putInt(row, resultOptionalIndex, optional);
					resultTable.putString(row, resultSourceNameIndex, sourceName);
					resultTable.putInt(row, resultSourceIdIndex, sourceId);
					resultTable.putString(row, resultMatchNameIndex, matchSourceName);
					resultTable.putInt(row, resultMatchIdIndex, matchSourceId);
				}
				else
				{
					// No match found
					
					rowIndexMap.put(new Integer(i), groupId, key, optional);
				}
			}
			
			// LOOKUPS
			
			int unmatchedCount = 0;
			valueIndex = lookupTable.column_indexOfColumn(stringTable[2]);
			
			for (int i=0; i<lookupTable.row_count(); i++)
			{
				int groupId = lookupTable.getInt(i, valueIndex);
				
				if (!groupMap.containsKey(groupId))
				{
					RowGroup group = new RowGroup(groupId);
					groupMap.put(group, groupId);
				}
				
				int groupId2 = 0;
				int key = lookupTable.getInt(i, lookupKeyIndex);
				int optional = 0;

				if (lookupOptionalIndex >= 0)
					optional = lookupTable.getInt(i, lookupOptionalIndex);
				
				if (lookupGroupIndex >= 0)
					groupId2 = lookupTable.getInt(i, lookupGroupIndex);
				
				
				if (rowIndexMap.containsKey(groupId2, key, optional))
				{
					RowGroup group = groupMap.get(groupId);
					group.rowIndices.add(i);
					group.matchRow = rowIndexMap.get(groupId2, key, optional);
				}
				else
				{
					unmatchedCount++;
				}
			}
			
			built = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	private final static String[] stringTable;
	
	// Decodes the packed column names: first block with seed 19, second block with seed 120
	static
	{
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u000b';
		int offset = -1;
		int seed = 19;
		boolean secondBlock = false;
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 32;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 99;
						break;
					case 4:
						mask = 42;
						break;
					case 5:
						mask = 83;
						break;
					default:
						mask = 11;
						break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < packedLength)
			{
				segmentLength = packed.charAt(offset);
				continue;
			}
			if (secondBlock)
				break;
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0006';
			offset = -1;
			seed = 120;
			secondBlock = true;
		}
		stringTable = decoded;
	}
	
	public static class RowGroup
	{
		public int groupId;
		public ArrayList<Integer> rowIndices = new ArrayList<Integer>();
		public int matchRow = 0;
		
		public RowGroup(int groupId)
		{
			this.groupId = groupId;
		}
	}
}
