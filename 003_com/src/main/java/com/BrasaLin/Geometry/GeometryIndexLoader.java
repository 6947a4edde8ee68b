/*
 * Loads a named geometry index and builds lookups that tie rows of a range table to rows of a key
 * table. The constructor finds the index directory under the geometry project path and reads its
 * settings file. load() takes three tables from the inherited table map, checks the range table's
 * columns, then builds two maps. One map goes from a composite key of up to three integers to a
 * key-table row; the other groups range-table rows by a group id. checkRanges() needs both maps
 * and the column indexes set by load(), and counts chainages that fall inside no range of their
 * group.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

//---------------------------------------------------------------------------------------------------------------------------------------------------------------
public class GeometryIndexLoader extends SettingsStore
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
{
    /**
     * Range-table rows that share one group id. Groups are created during buildIndexes and read by
     * checkRanges.
     */
    public class RowGroup
    //----------------------------------------------------------------
	{   public int groupId;
		/**
		 * Range-table rows of this group whose key values matched a key-table row; a group can
		 * exist with this list empty.
		 */
		public ArrayList<Integer> rowIndices = new ArrayList<>();
		/**
		 * Key-table row found for the last matched range row of the group; each match overwrites
		 * it.
		 */
		public int rowIndex = 0;
	    
		public RowGroup(int groupId) 
	    {	this.groupId = groupId; 
	    }
	}
	//----------------------------------------------------------------

	protected HashMap_Integers<RowGroup> rowGroupsById = new HashMap_Integers<RowGroup>();
	/**
	 * Maps (secondary, primary, tertiary) key values to a key-table row, always in that argument
	 * order. It sits beside rowGroupsById, the group-id to RowGroup map. buildIndexes clears and
	 * refills both.
	 */
	protected HashMap_Integers<Integer> rowIndexByKey = new HashMap_Integers<Integer>();

	/**
	 * Assigned in load() from the inherited tables map; buildIndexes and checkRanges assume they
	 * are non-null.
	 */
	protected Table_Abstract keyTable = null;
	protected Table_Abstract auxTable = null;
	protected Table_Abstract rangeTable = null;

	/**
	 * Text of the last failed column or duplicate check; a later successful load does not clear
	 * it.
	 */
	public  String errorMessage = "";
	
	/**
	 * Set by buildIndexes from the key table's columns. The row loops themselves test the column
	 * index fields for >= 0 rather than these flags.
	 */
	protected boolean hasSecondaryKey   = false;
	protected boolean hasTertiaryKey    = false;
	protected boolean reservedFlag = false;
	protected boolean spareFlag = false;
	
	/**
	 * Column positions resolved during load; the optional secondary and tertiary ones are -1 when
	 * their columns are absent.
	 */
	protected int primaryKeyColumn;
	protected int secondaryKeyColumn;
	protected int tertiaryKeyColumn;
	
	protected int groupColumn;
	protected int secondaryGroupColumn;
	protected int tertiaryGroupColumn;
	
	/**
	 * Start, end and extra columns of the range table, resolved by validateRangeColumns before
	 * checkRanges can use them.
	 */
	protected int startColumn;
	protected int endColumn;
	
	protected int extraColumn;
	
	/**
	 * Number of checkRanges calls whose chainage matched no range; load() resets it to zero.
	 */
	protected int unmatchedCount = 0;
	
	/**
	 * Public column-name keys filled from fixed slots of lookupStrings2 when the class
	 * initialises.
	 */
	public static String primaryKey;
	public static String secondaryKey;
	public static String tertiaryKey;
	
    /**
     * Column names and error texts used throughout the class, filled once by the static
     * initializer below.
     */
    private static final String[] lookupStrings2;

    static {
            // Builds up to 31 strings in order. Each chunk's characters are XORed with a mask
            // combined with a key that cycles on the character position modulo 7. The decoded
            // string is interned and appended.
            final String[] strings = new String[31];
            int stringCount = 0;
            String encoded = "";
            int encodedLength = "".length();
            // The first chunk is 64 characters; each later chunk length is read from the character
            // that follows the previous chunk.
            int chunkLength = 64;
            int offset = -1;
        decode:
            while (true) {
                    int mask = 93;
                    String chunk = encoded.substring(++offset, offset + chunkLength);
                    int mode = -1;
                    while (true) {
                            final char[] chars = chunk.toCharArray();
                            final int charCount = chars.length;
                            int pos = 0;
                            while (pos < charCount) {
                                    int key;
                                    switch (pos % 7) {
                                            case 0: {
                                                    key = 74;
                                                    break;
                                            }
                                            case 1: {
                                                    key = 50;
                                                    break;
                                            }
                                            case 2: {
                                                    key = 101;
                                                    break;
                                            }
                                            case 3: {
                                                    key = 106;
                                                    break;
                                            }
                                            case 4: {
                                                    key = 27;
                                                    break;
                                            }
                                            case 5: {
                                                    key = 26;
                                                    break;
                                            }
                                            default: {
                                                    key = 56;
                                                    break;
                                            }
                                    }
                                    chars[pos] = (char) (chars[pos] ^ (mask ^ key));
                                    ++pos;
                            }
                            final String decoded = new String(chars).intern();
                            // In the first pass (mode -1), chunks are read with mask 93 until the
                            // source runs out. The loop then switches to a second source with mask
                            // 86 and mode 0, and leaves once that source is exhausted.
                            switch (mode) {
                                    case 0: {
                                            strings[stringCount++] = decoded;
                                            if ((offset += chunkLength) >= encodedLength) {
                                                    break decode;
                                            }
                                            chunkLength = encoded.charAt(offset);
                                            break;
                                    }
                                    default: {
                                            strings[stringCount++] = decoded;
                                            if ((offset += chunkLength) < encodedLength) {
                                                    chunkLength = encoded.charAt(offset);
                                                    continue decode;
                                            }
                                            encoded = "";
                                            encodedLength = "".length();
                                            chunkLength = 16;
                                            offset = -1;
                                            break;
                                    }
                            }
                            mask = 86;
                            chunk = encoded.substring(++offset, offset + chunkLength);
                            mode = 0;
                    }
            }
            lookupStrings2 = strings;
            // These slots hold the names published as primaryKey, secondaryKey and tertiaryKey.
            GeometryIndexLoader.primaryKey		= GeometryIndexLoader.lookupStrings2[12];
            GeometryIndexLoader.secondaryKey	= GeometryIndexLoader.lookupStrings2[27];
            GeometryIndexLoader.tertiaryKey		= GeometryIndexLoader.lookupStrings2[6];
    }

    /**
     * Errors are recorded in ExceptionMonitor instead of being rethrown. A caller must check the
     * loaded flag to know whether the settings were read.
     */
    public GeometryIndexLoader(String indexName) throws Exception
    //--------------------------------------------------------------------
	{   try
		{   //create base directory for write files
			////////////////////////////////////////////////////////
			directory = (indexName);
			// Creates the index subdirectory if needed, so the settings file path below has a
			// parent.
			baseDirectory = Tools_FileSystem.confirmSubDirectoryExists( SharedApplicationData.geometryProjectPath(), directory);
			settingsFile = baseDirectory + lookupStrings2[19];

			//read geometry level parameters
			////////////////////////////////////////////////////////
			parameters.read(settingsFile);
			// Reached only when reading the settings file raised no exception.
			loaded = true;
		}
		catch (Exception e) 
        {   ExceptionMonitor.add(e); 
        }
	}
	
	//----------------------------------------------
	protected boolean validateRangeColumns()
	//----------------------------------------------
	{   try  
        {   //validate range table required columns
            ////////////////////////////////////////////////////////////////////////////////////////////
        	if (!rangeTable.column_exists(lookupStrings2[18])) 
        	{	errorMessage = lookupStrings2[9];
        		// Each missing required range column stops validation with its own error text,
        		// before any column index is resolved.
        		return false;
        	}
        	if (!rangeTable.column_exists(lookupStrings2[20])) 
        	{	errorMessage = lookupStrings2[21];
        		return false;
        	}
        	if (!rangeTable.column_exists(lookupStrings2[25])) 
        	{	errorMessage = lookupStrings2[26];
        		return false;
        	}
            
            // These indexes are read unchecked by checkRanges for every range row.
            startColumn = rangeTable.column_indexOfColumn(lookupStrings2[2]);
            endColumn   = rangeTable.column_indexOfColumn(lookupStrings2[22]);
            
            extraColumn = rangeTable.column_indexOfColumn(lookupStrings2[29]);
            
            return true;
        } 
	    catch (Exception e) 
	    {   ExceptionMonitor.add(e);
			return false;
	    }
	}
	
	//------------------------------------------------------------------
	protected boolean buildIndexes()
	//------------------------------------------------------------------
	{   boolean result;
		// rIndex walks first the key table, then the range table.
		int rIndex, rGroup;
		RowGroup rowGroup;
		
		try  
        {   rowGroupsById.clear();
            rowIndexByKey.clear();

            //optional key columns stay unused unless found below
            secondaryKeyColumn   = -1;
            // Resetting to -1 keeps column positions from an earlier load with optional columns
            // from leaking into this one.
            secondaryGroupColumn = -1;
            tertiaryKeyColumn    = -1;
            tertiaryGroupColumn  = -1;
            
            //validate key table required columns
            ////////////////////////////////////////////////////////////////////////////////////////////
        	if (!keyTable.column_exists(lookupStrings2[3])) 
        	{	errorMessage = lookupStrings2[17];
        		// A missing key column aborts before either map is filled, so both stay empty.
        		return false;
        	}
            
            //validate geometry required columns
            ////////////////////////////////////////////////////////////////////////////////////////////
        	if (!rangeTable.column_exists(lookupStrings2[5]))
        	{	errorMessage = lookupStrings2[4];
        		return false;
        	}
        	else
        	{	primaryKeyColumn = keyTable.column_indexOfColumn(lookupStrings2[23]);
            	groupColumn = rangeTable.column_indexOfColumn(lookupStrings2[11]);
        	
                //check if key is actually three values
                ///////////////////////////////////////////////////////////
                hasTertiaryKey = keyTable.column_exists(lookupStrings2[10]);
                if (hasTertiaryKey) 
                {	if (rangeTable.column_exists(lookupStrings2[24]))
	                {	tertiaryKeyColumn    = keyTable.column_indexOfColumn(lookupStrings2[13]);
	                    tertiaryGroupColumn  = rangeTable.column_indexOfColumn(lookupStrings2[30]);
	                }
	                else
	                {   errorMessage = lookupStrings2[0];
	                    return false;
	                }
                }
                
                //check if key is actually two values
                ///////////////////////////////////////////////////////////
                hasSecondaryKey = keyTable.column_exists(lookupStrings2[15]);
                if (hasSecondaryKey)
                {	if (rangeTable.column_exists(lookupStrings2[8]))
	                {	secondaryKeyColumn   = keyTable.column_indexOfColumn(lookupStrings2[14]);
	                	secondaryGroupColumn = rangeTable.column_indexOfColumn(lookupStrings2[1]);
	                }
	                else
	                {   errorMessage = lookupStrings2[16];
	                    return false;
	                }
                }
                
                //build key and group indexes
                ////////////////////////////////////////////////////////////////////////////////////////////
                rIndex = 0;
                while (rIndex < keyTable.row_count())
                {   result = true;
                	int primaryKey = keyTable.getInt(rIndex,primaryKeyColumn);
                	int tertiaryKey = -9999;
                	if (tertiaryKeyColumn >=0) tertiaryKey = keyTable.getInt(rIndex,tertiaryKeyColumn);
                	int secondaryKey = -9999;
                	if (secondaryKeyColumn >=0) secondaryKey = keyTable.getInt(rIndex,secondaryKeyColumn);
                	// A repeated key triple fails the build with the maps partly filled. They are
                	// cleared again at the start of the next build.
                	if (rowIndexByKey.containsKey(secondaryKey,primaryKey,tertiaryKey)) result = false;
                	if (!result)
                	{	errorMessage = lookupStrings2[7];
                		return false;
                	}
                    // Stores the row number under the triple; the value comes first in this map's
                    // put.
                    rowIndexByKey.put(new Integer(rIndex), secondaryKey,primaryKey,tertiaryKey);
                    rIndex++;
                }

                rIndex = 0;
                // Group ids come from a separate range-table column, so groups and key matching
                // are independent.
                rGroup = rangeTable.column_indexOfColumn(lookupStrings2[28]);
                while (rIndex < rangeTable.row_count())
                {   int groupId = rangeTable.getInt(rIndex,rGroup);
                    // A group is registered for every distinct id, even if none of its rows match
                    // a key. checkRanges then finds it with an empty list and counts the chainage
                    // as unmatched.
                    if (!rowGroupsById.containsKey(groupId)) rowGroupsById.put(new RowGroup(groupId), groupId);

                    int secondaryGroup  = -9999;
                	int primaryGroup  	= rangeTable.getInt(rIndex,groupColumn);
                	int tertiaryGroup	= -9999;
                	if (tertiaryGroupColumn >=0) tertiaryGroup = rangeTable.getInt(rIndex,tertiaryGroupColumn);
                    if (secondaryGroupColumn >=0)   secondaryGroup = rangeTable.getInt(rIndex,secondaryGroupColumn);

                    //add row index to appropriate group
                    ////////////////////////////////////////////////////////////////////////////////////////////
                    if (rowIndexByKey.containsKey(secondaryGroup,primaryGroup,tertiaryGroup))
                    {   rowGroup = rowGroupsById.get(groupId);
                        rowGroup.rowIndices.add(rIndex);
                        rowGroup.rowIndex = rowIndexByKey.get(secondaryGroup,primaryGroup,tertiaryGroup);
                    };
                    rIndex++;
                }
        	}
            return true;
        } 
	    catch (Exception e) 
	    {   ExceptionMonitor.add(e);
			return false;
	    }
	}
	
	//------------------------------------------------------------------
	public void checkRanges(final int rGroup, final int chainage, ByteBuffer byteBuffer, final int pathID)
	//------------------------------------------------------------------
	{   RowGroup rowGroup;
		int r, start, end;
		// Exceptions are recorded and leave unmatchedCount unchanged for this call.
		try  
        {	//count as unmatched unless a range of the group contains the chainage
			rangeCheck:
			{	if (!rowGroupsById.containsKey(rGroup))
				{	unmatchedCount++;
					// An unknown group id counts as one unmatched chainage.
					break rangeCheck;
				}
				rowGroup = rowGroupsById.get(rGroup);
				// Scans the group's rows in range-table order and stops at the first containing
				// range.
				for (Integer rowID : rowGroup.rowIndices)
				{   r = rowID;
					start = rangeTable.getInt(r,startColumn);
					end = rangeTable.getInt(r,endColumn);
					rangeTable.getInt(r,extraColumn);
					// Both bounds are inclusive. With start 100 and end 200, chainage 200 matches,
					// while 201 matches nothing here and falls through to the count below.
					if (chainage >= start && chainage <=end) break rangeCheck;
				}
				// Reached only when no row of the group contained the chainage, including groups
				// with no rows.
				unmatchedCount++;
			}
        } 
	    catch (Exception e) 
	    {   ExceptionMonitor.add(e);
        } 
	}
	
	//------------------------------------------------------------------
	public boolean load()
	//------------------------------------------------------------------
	{   boolean result;
		try  
        {   unmatchedCount = 0;

            // The table keys come from the inherited store; a missing table leaves the field null
            // and surfaces as a caught exception during validation.
            keyTable   = tables.get(GeometryIndexLoader.versionKey);
            auxTable   = tables.get(userDirKey);
            rangeTable = tables.get(pathKey);
        	
            // Indexes are built only after the range columns pass validation. The first failing
            // step's result is returned, and errorMessage explains failed checks.
            result = validateRangeColumns();
            if (result) result = buildIndexes();
            return result;
        } 
	    catch (Exception e) 
	    {   ExceptionMonitor.add(e);
			return false;
	    }
	}
}
