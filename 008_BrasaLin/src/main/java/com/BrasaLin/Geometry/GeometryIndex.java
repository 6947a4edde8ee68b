package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryIndex extends SettingsStore
{
	public class RowGroup
	{
		public int key;
		public ArrayList<Integer> rows = new ArrayList<Integer>(); // Range table rows that belong to this key
		public int firstRow = 0;

		public RowGroup(int key)
		{
			this.key = key;
		}
	}


	// Constants
	private static final String[] lookupStrings;
	static
	{
		// Decode the packed lookup strings: each entry is a length character followed by the encoded characters.
		String[] decoded = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char entryLength = '\u0010';
		int position = -1;
		int seed = 64;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + entryLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 60; break;
					case 1: mask = 72; break;
					case 2: mask = 89; break;
					case 3: mask = 43; break;
					case 4: mask = 27; break;
					case 5: mask = 116; break;
					default: mask = 64; break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += entryLength;
			if (position < packedLength)
			{
				entryLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
				break;

			// Continue with the second packed block
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			entryLength = '\n';
			position = -1;
			seed = 50;
		}
		lookupStrings = decoded;
		primaryTableName = lookupStrings[19];
		secondaryTableName = lookupStrings[1];
		rangeTableName = lookupStrings[11];
	}

	public static String primaryTableName;
	public static String secondaryTableName;
	public static String rangeTableName;


	// Members
	protected HashMap_Integers<RowGroup> groupsByKey = new HashMap_Integers();
	protected HashMap_Integers<Integer> rowsByCompositeKey = new HashMap_Integers();
	protected Table_Abstract primaryTable = null;
	protected Table_Abstract secondaryTable = null;
	protected Table_Abstract rangeTable = null; // The main range table.
	public String errorMessage = "";
	protected boolean hasSecondaryKey = false;
	protected boolean hasPrimaryKey = false;
	protected boolean hasOptionalFlag = false;
	protected boolean hasExtraFlag = false;

	// Primary Table Columns
	protected int primaryKeyColumn;
	protected int secondaryKeyColumn;
	protected int tertiaryKeyColumn;
	
	// Range Table Columns
	protected int rangeKeyColumn;
	protected int rangeTertiaryColumn;
	protected int rangeSecondaryColumn;
	protected int rangeMinColumn;
	protected int rangeMaxColumn;
	protected int rangeExtraColumn;

	// Misc. Tracking Variables
	protected int missCount = 0;

	
	// Constructors
	public GeometryIndex(String profileName) throws Exception
	{
		try
		{
			this.profileName = profileName;

			// Get the geometry project path, then build the folder path with the profile.
			String geometryPath = SharedApplicationData.geometryProjectPath();
			basePath = Tools_FileSystem.confirmSubDirectoryExists(geometryPath, this.profileName);			
		
			// Now, load the parameters file			
			filePath = basePath + "" + lookupStrings[8];
			parameters.read(filePath);
			initialized = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	// Methods
	protected boolean checkTableColumns()
	{
		// Validate the range table columns
		try
		{
			if (rangeTable.column_exists(lookupStrings[0]) == false)
			{
				this.errorMessage = lookupStrings[17];
				return false;
			}

			if (rangeTable.column_exists(lookupStrings[26]) == false)
			{
				this.errorMessage = lookupStrings[2];
				return false;
			}

			if (rangeTable.column_exists(lookupStrings[10]) == false)
			{
				this.errorMessage = lookupStrings[27];
				return false;
			}

			this.rangeMinColumn = rangeTable.column_indexOfColumn(lookupStrings[20]);
			this.rangeMaxColumn = rangeTable.column_indexOfColumn(lookupStrings[16]);
			this.rangeExtraColumn = rangeTable.column_indexOfColumn(lookupStrings[15]);
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}


	protected boolean buildIndexes()
	{
		int row, rowCount, initializeRow, key;

		try
		{
			// Validate the primary table columns
			groupsByKey.clear();
			rowsByCompositeKey.clear();		
		
			if (primaryTable.column_exists(lookupStrings[5]) == false)
			{
				this.errorMessage = lookupStrings[7];
				return false;
			}

			if (rangeTable.column_exists(lookupStrings[30]) == false)
			{
				this.errorMessage = lookupStrings[3];
				return false;
			}

			this.primaryKeyColumn = this.primaryTable.column_indexOfColumn(lookupStrings[22]);
			this.rangeKeyColumn = this.rangeTable.column_indexOfColumn(lookupStrings[14]);
			this.hasPrimaryKey = this.primaryTable.column_exists(lookupStrings[4]);
			if (this.hasPrimaryKey)
			{
				if (this.rangeTable.column_exists(lookupStrings[9]) == false)
				{
					this.errorMessage = lookupStrings[25];
					return false;
				}

				this.tertiaryKeyColumn = this.primaryTable.column_indexOfColumn(lookupStrings[13]);
				this.rangeSecondaryColumn = this.rangeTable.column_indexOfColumn(lookupStrings[6]);
			}

			this.hasSecondaryKey = this.primaryTable.column_exists(lookupStrings[23]);
			if (this.hasSecondaryKey)
			{
				if (this.rangeTable.column_exists(lookupStrings[12]) == false)
				{
					this.errorMessage = lookupStrings[24];
					return false;
				}

				this.secondaryKeyColumn = this.primaryTable.column_indexOfColumn(lookupStrings[29]);
				this.rangeTertiaryColumn = this.rangeTable.column_indexOfColumn(lookupStrings[18]);
			}

			rowCount = primaryTable.row_count();

			int primaryKey, tertiaryKey, secondaryKey;
			
			// Index every primary table row by its composite key
			for (row = 0; row < rowCount; row++)
			{
				primaryKey = primaryTable.getInt(row, this.primaryKeyColumn);
				tertiaryKey = -9999;
				if (this.tertiaryKeyColumn >= 0)
					tertiaryKey = primaryTable.getInt(row, this.tertiaryKeyColumn);

				secondaryKey = -9999;
				if (this.secondaryKeyColumn >= 0)
					secondaryKey = primaryTable.getInt(row, this.secondaryKeyColumn);

				if (this.rowsByCompositeKey.containsKey(secondaryKey, primaryKey, tertiaryKey))
				{
					this.errorMessage = lookupStrings[28];
					return false;
				}

				this.rowsByCompositeKey.put(new Integer(row), secondaryKey, primaryKey, tertiaryKey);
			}

			// Initialize a new index selector data store for each unique key in the master range
			// index. Also, associate each reference in the master index with its corresponding
			// key lists.
			int unmatchedRows = 0;
			rowCount = this.rangeTable.row_count();
			initializeRow = rangeTable.column_indexOfColumn(lookupStrings[21]);
			for (row = 0; row < rowCount; row++)
			{
				key = rangeTable.getInt(row, initializeRow);
				if (this.groupsByKey.containsKey(key) == false)						
					this.groupsByKey.put(new RowGroup(key), key);

				primaryKey = this.rangeTable.getInt(row, this.rangeKeyColumn);
				secondaryKey = -9999;
				if (this.rangeSecondaryColumn >= 0)
					secondaryKey = this.rangeTable.getInt(row, this.rangeSecondaryColumn);

				tertiaryKey = -9999;
				if (this.rangeTertiaryColumn >= 0)
					tertiaryKey = this.rangeTable.getInt(row, this.rangeTertiaryColumn);

				// Track whether or not the composite key from the range is included in the class range index.
				if (this.rowsByCompositeKey.containsKey(tertiaryKey, primaryKey, secondaryKey))
				{
					RowGroup info = this.groupsByKey.get(key);
					info.rows.add(row);
					info.firstRow = this.rowsByCompositeKey.get(tertiaryKey, primaryKey, secondaryKey);
				}
				else
					unmatchedRows++;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}

		return true;
	}


	public void validateValueInRange(int primaryKey, int tertiaryKey, ByteBuffer initializationBufferRecord, int offset)
	{
		// Check whether a value lies within one of the ranges of the given key; count a miss otherwise.
		int min, max;
		RowGroup group;

		try
		{
			// Without an entry for the key there is no range to match
			if (this.groupsByKey.containsKey(primaryKey) == false)
			{
				this.missCount++;
				return;
			}

			group = this.groupsByKey.get(primaryKey);

			// Cycle the selector array to retrieve the appropriate minimum / maximum
			for (int groupRow : group.rows)
			{
				min = this.rangeTable.getInt(groupRow, this.rangeMinColumn);
				max = this.rangeTable.getInt(groupRow, this.rangeMaxColumn);
				this.rangeTable.getInt(groupRow, this.rangeExtraColumn);
				
				// Check the range
				if (tertiaryKey >= min && tertiaryKey <= max)
				{
					// Now that we've found a matching range for the original value, exit the loop.
					return;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return;
		}
		
		// Since we didn't have a matching range for the value, increase the miss count
		this.missCount++;
	}


	public boolean loadTables()
	{
		try
		{
			this.missCount = 0;
			
			// Initialize the main data tables
			this.primaryTable = tablesByName.get(fileExtension);
			this.secondaryTable = tablesByName.get(fileNameSuffix);
			this.rangeTable = tablesByName.get(rootKey);

			// Validate the range table columns
			if (checkTableColumns() == false)
				return false;

			// Build our various indexing data structures
			return buildIndexes();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}
}
