/*
 * Builds lookup tables that link rows of a main table to rows of a source table by a composite
 * integer key, then counts values that fall outside matched ranges. The constructor reads a file
 * under a per-pool subdirectory of the geometry project path. initialize() must run before
 * applyRangeFilter(): it fetches three tables, checks the main table's required columns, and then
 * fills keyIndex and rowGroups through buildLookups(). Failures leave a message in errorMessage
 * and return false, and caught exceptions go to ExceptionMonitor. Column names and messages come
 * from the static strings table.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class GeometryIndex extends ExecutionGuard
{
	
	public static String dataKeyName;
	public static String dataValueName;
	public static String dataTypeName;

	/**
	 * One entry per distinct code value in the main table. matchingRows holds the main-table row
	 * indexes whose composite key was found in the source table. sourceRow holds the source row of
	 * the most recent match, and stays 0 when nothing matched.
	 */
	public class RowEntry
	{
		public int rowIndex;
		public ArrayList<Integer> matchingRows = new ArrayList<>();
		public int sourceRow = 0;
		
		public RowEntry(int row)
		{
			rowIndex = row;
		}
	}
	
	protected HashMap_Integers<GeometryIndex.RowEntry> rowGroups = new HashMap_Integers();
	/**
	 * Keyed by three ints in the order (optional B, key, optional A); an absent optional part is
	 * stored as -9999.
	 */
	protected HashMap_Integers<Integer> keyIndex = new HashMap_Integers();

	protected Table_Abstract sourceTable = null;
	protected Table_Abstract secondaryTable = null;
	protected Table_Abstract mainTable = null;
	
	
	/**
	 * Only failing checks set this, and a later success does not clear it.
	 */
	public String errorMessage = "";
	
	protected boolean hasOptionalColumnB = false;
	protected boolean hasOptionalColumnA = false;

	protected boolean loaded = false;
	protected boolean initialized = false;

	protected int sourceKeyColumn;
	protected int sourceOptionalColumnB;
	protected int sourceOptionalColumnA;

	protected int mainKeyColumn;
	protected int mainOptionalColumnB;
	protected int mainOptionalColumnA;
	protected int mainStartColumn;
	protected int mainEndColumn;
	protected int mainThirdColumn;
	
	/**
	 * Reset only by initialize(), so it accumulates across applyRangeFilter() calls.
	 */
	protected int unmatchedCount = 0;

	
	/**
	 * Exceptions are recorded and swallowed rather than thrown. opened becomes true only after the
	 * read succeeds.
	 */
	public GeometryIndex(String poolName)
		throws Exception
	{
		
		try
		{

			geometryName = poolName;
			
			String projectPath = SharedApplicationData.geometryProjectPath();
			
			this.directory = Tools_FileSystem.confirmSubDirectoryExists(projectPath, this.geometryName);
			this.filePath = (this.directory + "" + strings[5]);
			
			reader.read(this.filePath);
			
			this.opened = true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}
	
	
	/**
	 * Checks three required columns in a fixed order, and the first missing one decides the
	 * message. Only after all three pass are the start, end and third column indexes cached.
	 */
	protected boolean validateMainColumns()
	{
		try
		{
			if(!mainTable.column_exists(strings[1]))
			{
				this.errorMessage = strings[28];
				return false;
			}
			if(!mainTable.column_exists(strings[16]))
			{
				this.errorMessage = strings[21];
				return false;
			}
			if(!mainTable.column_exists(strings[14]))
			{
				this.errorMessage = strings[29];
				return false;
			}
			
			mainStartColumn = mainTable.column_indexOfColumn(strings[2]);
			mainEndColumn = mainTable.column_indexOfColumn(strings[10]);
			mainThirdColumn = mainTable.column_indexOfColumn(strings[25]);
			
			return true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}

	/**
	 * Both maps are cleared first, so calling this again rebuilds them from scratch. Both passes
	 * use -9999 for a missing optional part, so a source key and a main key still match when the
	 * optional columns are absent. For example, key 5 with no optional columns becomes (-9999, 5,
	 * -9999) on both sides.
	 */
	protected boolean buildLookups()
	{
		try
		{
			this.rowGroups.clear();
			this.keyIndex.clear();
			
			if(!sourceTable.column_exists(strings[3]))
			{
				this.errorMessage = strings[26];
				return false;
			}
			if(!mainTable.column_exists(strings[9]))
			{
				this.errorMessage = strings[8];
				return false;
			}
			
			this.sourceKeyColumn = sourceTable.column_indexOfColumn(strings[7]);
			this.mainKeyColumn = mainTable.column_indexOfColumn(strings[19]);
			
			this.hasOptionalColumnA = sourceTable.column_exists(strings[23]);
			if(this.hasOptionalColumnA)
			{
				if(!mainTable.column_exists(strings[6]))
				{
					this.errorMessage = strings[11];
					return false;
				}
				this.sourceOptionalColumnA = this.sourceTable.column_indexOfColumn(strings[4]);
				this.mainOptionalColumnA = this.mainTable.column_indexOfColumn(strings[12]);
			}
			this.hasOptionalColumnB = sourceTable.column_exists(strings[0]);
			if(this.hasOptionalColumnB)
			{
				if(!mainTable.column_exists(strings[22]))
				{
					this.errorMessage = strings[15];
					return false;
				}
				this.sourceOptionalColumnB = this.sourceTable.column_indexOfColumn(strings[30]);
				this.mainOptionalColumnB = this.mainTable.column_indexOfColumn(strings[24]);
			}
			for(int index = 0; index < this.sourceTable.row_count(); index++)
			{
				int keyValA = -9999;
				int keyValC = -9999;
				int keyValB = this.sourceTable.getInt(index, this.sourceKeyColumn);
				if(this.hasOptionalColumnA) {
					keyValA = this.sourceTable.getInt(index, this.sourceOptionalColumnA);
				}
				if(this.hasOptionalColumnB) {
					keyValC = this.sourceTable.getInt(index, this.sourceOptionalColumnB);
				}
				// A duplicate composite key in the source table aborts with an error and leaves
				// keyIndex partly filled.
				if(this.keyIndex.containsKey(keyValC, keyValB, keyValA))
				{
					this.errorMessage = strings[13];
					return false;
				}
				this.keyIndex.put(new Integer(index), keyValC, keyValB, keyValA);
			}
			
			int unmatchedRows = 0;
			int optionalCol = mainTable.column_indexOfColumn(strings[18]);
			
			for(int i = 0; i < this.mainTable.row_count(); i++)
			{
				int assetCode = this.mainTable.getInt(i, optionalCol);
				// A group is created for every code, even one that never matches. Its list then
				// stays empty, so applyRangeFilter() counts such codes as unmatched.
				if(!this.rowGroups.containsKey(assetCode)) {
					this.rowGroups.put(new RowEntry(assetCode), assetCode);
				}
				int subIdVal = -9999;
				int locCodeVal = -9999;
				
				int optB = this.mainTable.getInt(i, this.mainKeyColumn);
				if(this.hasOptionalColumnA) {
					subIdVal = this.mainTable.getInt(i, this.mainOptionalColumnA);
				}
				if(this.hasOptionalColumnB) {
					locCodeVal = this.mainTable.getInt(i, this.mainOptionalColumnB);
				}
				if(this.keyIndex.containsKey(locCodeVal, optB, subIdVal))
				{
					GeometryIndex.RowEntry assetGroup = (GeometryIndex.RowEntry)this.rowGroups.get(assetCode);
					assetGroup.matchingRows.add(Integer.valueOf(i));
					// This is overwritten on each match, so the last matching main row decides
					// sourceRow.
					assetGroup.sourceRow = ((Integer)this.keyIndex.get(locCodeVal, optB, subIdVal)).intValue();
				}
				else
				{
					unmatchedRows += 1;
				}
			}
			return true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	/**
	 * Both bounds of the range are inclusive. With one matched row spanning 10..20, a rangeValue
	 * of 20 returns without counting, while 21 increments unmatchedCount. An unknown code is
	 * counted as well.
	 */
	public void applyRangeFilter(int assetCode, int rangeValue, ByteBuffer outputBuffer, int position)
	{
		try
		{
			if(!this.rowGroups.containsKey(assetCode))
			{
				this.unmatchedCount += 1;
				return;
			}
			GeometryIndex.RowEntry assetGroup = (GeometryIndex.RowEntry)this.rowGroups.get(assetCode);
			for(Iterator rowIterator = assetGroup.matchingRows.iterator(); rowIterator.hasNext();)
			{
				int rowIndex = ((Integer)rowIterator.next()).intValue();
				int startRange = this.mainTable.getInt(rowIndex, this.mainStartColumn);
				int endRange = this.mainTable.getInt(rowIndex, this.mainEndColumn);
				int thirdValue = this.mainTable.getInt(rowIndex, this.mainThirdColumn);
				if((rangeValue >= startRange) && (rangeValue <= endRange)) {
					return;
				}
			}
			this.unmatchedCount += 1;
			return;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean initialize()
	{
		try
		{
			// The count is reset before anything else, so it is zero even if a later check fails.
			unmatchedCount = 0;
			
			sourceTable = DelayPanel.get(GeometryIndex.sourceName);
			secondaryTable = DelayPanel.get(secondaryName);
			mainTable = DelayPanel.get(mainName);
			
			// Validation must come first because it fills the start, end and third column indexes
			// that applyRangeFilter() reads.
			if(!validateMainColumns()) {
				return false;
			}
			if(buildLookups()) {
				return true;
			}
			return false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}


	private static final String[] strings;

	static
	{
		// Decodes the packed string table: two blocks of length-prefixed segments, each XORed with its own key.
		String[] decoded = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\n';
		int position = -1;
		int key = 64;
		boolean secondBlock = false;
		while(true)
		{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				// The mask cycles through seven values by character index and is combined with the
				// current block's key, so each character is XORed with key ^ mask.
				switch(index % 7)
				{
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 45;
						break;
					case 3:
						mask = 24;
						break;
					case 4:
						mask = 26;
						break;
					case 5:
						mask = 62;
						break;
					default:
						mask = 54;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			// The character right after a segment gives the length of the next segment.
			if(position < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}
			// When the first block runs out, the decoder switches to the second block with its own
			// starting length and key. After the second block, the loop stops.
			if(secondBlock)
			{
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u001c';
			position = -1;
			key = 38;
			secondBlock = true;
		}
		strings = decoded;
		// These public names are read from fixed slots once the table has been built.
		dataKeyName = strings[27];
		dataValueName = strings[17];
		dataTypeName = strings[20];
	}
}
