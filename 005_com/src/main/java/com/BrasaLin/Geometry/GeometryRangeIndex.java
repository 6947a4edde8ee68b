package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryRangeIndex extends SettingsManager
{
	//Accepts a key value and a data value,
	//checks the data value against the min/max range rows for the key,
	//and counts a miss if there is no match
	
	public static String indexFileSuffix;
	public static String rangeColumnName;
	public static String valueColumnName;

	//Range tables contain minimum and maximum allowed values for
	//a block of rows defined by a key column value
	protected HashMap_Integers<RowGroup> groupsByKey = new HashMap_Integers<RowGroup>();
	protected HashMap_Integers<Integer> rowIndexByKey = new HashMap_Integers<Integer>();
	protected Table_Abstract sourceTable = null; //The table whose rows are indexed by key
	protected Table_Abstract auxTable = null;
	protected Table_Abstract detailTable = null; //The table containing the range limits
	public String errorMessage = "";
	
	protected boolean hasSecondKeyColumn = false;
	protected boolean hasGroupColumn = false;
	protected boolean ready = false;
	protected boolean closed = false;
	
	//Column index for the key column that uniquely identifies source rows
	protected int keyColumnIndex;
	
	//Optional key index for the second column that defines multi-column keys
	protected int secondKeyColumnIndex;
	
	//Optional group identifier column
	protected int groupColumnIndex;
	
	//Column index for the table that matches the key column on the source table
	protected int detailKeyColumnIndex;
	
	//Optional key index for the second column that defines multi-column keys
	protected int detailSecondColumnIndex;
	
	//Optional group column in the detail table
	protected int detailGroupColumnIndex;
	
	protected int minColumnIndex;
	protected int maxColumnIndex;
	protected int flagColumnIndex;
	
	protected int missCount = 0;
	
	public GeometryRangeIndex(String folderName) throws Exception
	{
		try
		{
			//Create a new settings manager for the specified folder:

			//Base folder for settings
			baseFolder = folderName;
			
			//Obtain the geometry project path:
			String entry = SharedApplicationData.geometryProjectPath();
			
			//Make sure the subdirectory for this folder exists and get its path:
			folderName = Tools_FileSystem.confirmSubDirectoryExists(entry, baseFolder);
			
			//Save the user folder name:
			userFolder = folderName;
			settingsFile =
				folderName + lookupStrings[11] ;
			
			//Load settings from the settings file:
			parameters.read(settingsFile);
			
			modified = true;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	
	public class RowGroup
	{
		public int groupKey;
		public ArrayList<Integer> rowIndices = new ArrayList<Integer>();
		public int groupRow = 0;
		public RowGroup(int groupKey) { this.groupKey = groupKey; }
	}
	
	protected boolean checkRangeColumns()
	{
		try
		{
			//Required columns in the detail table:
			if(!detailTable.column_exists(lookupStrings[14])) { errorMessage = lookupStrings[17]; return false; }
			
			if(!detailTable.column_exists(lookupStrings[2])) { errorMessage = lookupStrings[13]; return false; }
			
			if(!detailTable.column_exists(lookupStrings[25])) { errorMessage = lookupStrings[26]; return false; }
			
			//Column that defines the low range limit:
			minColumnIndex = detailTable.column_indexOfColumn(lookupStrings[16]);
			
			//Column that defines the high range limit:
			maxColumnIndex = detailTable.column_indexOfColumn(lookupStrings[9]);
			
			//Column read alongside each range row:
			flagColumnIndex = detailTable.column_indexOfColumn(lookupStrings[15]);
			
			return true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return false; }
	}
	
	protected boolean buildIndexes()
	{
		RefractionContext[] refs = SettingsManager.getSharedRefs();
		
		try
		{
			//Remove any existing group records:
			groupsByKey.clear();
			
			//Reset the row index map
			rowIndexByKey.clear();
			
			//Verify the presence of a unique key column in the source table
			if(!sourceTable.column_exists(lookupStrings[21])) { errorMessage = lookupStrings[24]; return false; }
			
			//Verify the presence of a unique key column in the detail table
			if(!detailTable.column_exists(lookupStrings[3])) { errorMessage = lookupStrings[1]; return false; }
			
			//Source table key column index:
			keyColumnIndex = sourceTable.column_indexOfColumn(lookupStrings[0]);
			
			//Detail table key column index (matches values in the source table):
			detailKeyColumnIndex = detailTable.column_indexOfColumn(lookupStrings[22]);
			
			hasGroupColumn = sourceTable.column_exists(lookupStrings[27]);
			
			if(hasGroupColumn)
			{
				if(detailTable.column_exists(lookupStrings[23]))
				{
					groupColumnIndex = sourceTable.column_indexOfColumn(lookupStrings[18]);
					detailGroupColumnIndex = detailTable.column_indexOfColumn(lookupStrings[10]);
				}
				else
				{
					errorMessage = lookupStrings[8]; return false;
				}
			}
			
			hasSecondKeyColumn = sourceTable.column_exists(lookupStrings[7]);
			if(hasSecondKeyColumn)
			{
				if(detailTable.column_exists(lookupStrings[30]))
				{
					secondKeyColumnIndex = sourceTable.column_indexOfColumn(lookupStrings[5]);
					detailSecondColumnIndex = detailTable.column_indexOfColumn(lookupStrings[19]);
				}
				else { errorMessage = lookupStrings[20]; return false; }
			}
			
			//First detail row to scan and the detail column holding the range key:
			int detailStartRow = 0;
			int rangeKeyColIndex = -9999;
			boolean sourceScanComplete = true;
			
			for(int r = 0; r < sourceTable.row_count(); r++)
			{
				int rowSecondKeyValue = -9999;
				int keyValue = sourceTable.getInt(r, keyColumnIndex);
				int rowGroupValue = -9999;
				
				//Without shared references the scan stops at the first row:
				if(refs == null)
				{
					detailStartRow = groupColumnIndex;
					sourceScanComplete = false;
					break;
				}
				
				//If an auxiliary group column exists for the table, get the corresponding group code for the row:
				if(hasGroupColumn)
				{ rowGroupValue = sourceTable.getInt(r, groupColumnIndex); }
				
				//Get the secondary key value for the row:
				if(hasSecondKeyColumn) { rowSecondKeyValue = sourceTable.getInt(r, secondKeyColumnIndex); }
				
				//Verify that no more than one row contains this key value:
				if(rowIndexByKey.containsKey(rowSecondKeyValue, keyValue, rowGroupValue))
				{ errorMessage = lookupStrings[12]; return false; }
				
				//Map the row index to its key value:
				rowIndexByKey.put(new Integer(r), rowSecondKeyValue, keyValue, rowGroupValue);
			}
			
			//Number of detail rows without a matching source row:
			int unmatchedRowCount = 0;

			if(sourceScanComplete)
			{
				//Detail column holding the range key:
				rangeKeyColIndex = detailTable.column_indexOfColumn(lookupStrings[6]);
			}

			//Iterate the rows of the detail range table grouping the rows by key value:
			for(int r = detailStartRow; r < detailTable.row_count(); r++)
			{
				//Get the key value of the current row:
				int keyValue = detailTable.getInt(r, rangeKeyColIndex);

				boolean groupExists = groupsByKey.containsKey(keyValue);
				if(refs == null) { return groupExists; }

				if(!groupExists)
				{
					RowGroup group = new RowGroup(keyValue);
					groupsByKey.put(group, keyValue);
				}
				
				int detailSecondKeyValue = -9999;
				int detailKeyValue = detailTable.getInt(r, detailKeyColumnIndex);
				int detailGroupValue = -9999;
				
				//If an auxiliary group column exists for this data set
				//get the detail row group value:
				if(hasGroupColumn)
				{
					detailGroupValue = detailTable.getInt(r, detailGroupColumnIndex);
				}

				//Get the secondary key value for the row:
				if(hasSecondKeyColumn) { detailSecondKeyValue = detailTable.getInt(r, detailSecondColumnIndex); }

				//Only accept detail rows whose key matches a source row:
				if(rowIndexByKey.containsKey(detailSecondKeyValue, detailKeyValue, detailGroupValue))
				{
					RowGroup group = groupsByKey.get(keyValue);
					group.rowIndices.add(r);

					//Set the group row number for the detail row:
					group.groupRow =
					rowIndexByKey.get(detailSecondKeyValue, detailKeyValue, detailGroupValue).intValue();
				}
				else
				{
					unmatchedRowCount++;
				}
			}
			
			return true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return false; }
	}
	
	//Evaluates the data value against the range of allowed values in the table
	public void validateValueInRange(int key, int value, ByteBuffer buffer, int offset)
	{
		RefractionContext[] refs = SettingsManager.getSharedRefs();
		
		try
		{
			//Increment a failed lookup counter if there are no range rows for the key
			if(!groupsByKey.containsKey(key)) { missCount++; return; }
			
			RowGroup group = groupsByKey.get(key);
			
			//Iterate all of the rows in the loaded group looking for a range
			//that contains the value:
			for(int r : group.rowIndices)
			{
				//Get the minimum value:
				int min = detailTable.getInt(r, minColumnIndex);
				//Get the maximum value:
				int max = detailTable.getInt(r, maxColumnIndex);
				
				detailTable.getInt(r, flagColumnIndex);
				
				if(refs == null) return;
				
				if(value >= min && value <= max) return;
			}
			
			missCount++;
			
			return;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); return; }
	}
	
	public boolean initialize()
	{
		try
		{
			missCount = 0;
			
			sourceTable = tablesByName.get(companyName);
			auxTable = tablesByName.get(productName);
			detailTable = tablesByName.get(versionKey);
			
			if(!checkRangeColumns()) { return false; }
			
			if(buildIndexes()) { return true; }
			
			return false;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); return false; }
	}

	private static final String[] lookupStrings;
    static {
        String[] strings = new String[31];
        int stringsCount = 0;

        //The strings are stored in two encrypted parts, each split into chunks;
        //every chunk after the first is preceded by its length
        String encryptedData = "";
        int encryptedDataLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 124;
        boolean secondPart = false;

        while (true) {
            position++;
            String encryptedChunk = encryptedData.substring(position, position + chunkLength);

            //Decrypt the chunk one character at a time
            char[] chars = encryptedChunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 10;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            //Add the decrypted string to the array
            strings[stringsCount++] = new String(chars).intern();

            if ((position += chunkLength) < encryptedDataLength) {
                chunkLength = encryptedData.charAt(position);
                continue;
            }

            if (secondPart) {
                break;
            }

            //Switch to the second part
            encryptedData = "";
            encryptedDataLength = "".length();
            chunkLength = '\r';
            position = -1;
            key = 46;
            secondPart = true;
        }

        lookupStrings = strings;

        indexFileSuffix = lookupStrings[4];
        rangeColumnName = lookupStrings[29];
        valueColumnName = lookupStrings[28];
    }

} //Geometry validation range checks against a range index
