package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * The Class EnsembleTableWriter.
 */
public class EnsembleTableWriter
{	
	//Fields - Public
	/** The table. */
	public Table_Abstract table;
	
	/** The row counter. */
	public int rowCounter = 1000;
	
	/** The link id column. */
	public int linkIdColumn;
	
	/** The source id column. */
	public int sourceIdColumn;
	
	//Fields - Protected
	/** The row index by key. */
	protected HashMap_Integers<Integer> rowIndexByKey = new HashMap_Integers<Integer>();
	
	/** The index key. */
	protected HashKey_Integer indexKey = new HashKey_Integer(1);
	
	/** The value map. */
	protected HashMap_Integer valueMap = new HashMap_Integer();
	
	/** The preserve ids. */
	protected boolean preserveIds;
	
	/** The id by pair. */
	protected HashMap_Integers<Integer> idByPair = new HashMap_Integers<Integer>();
	
	/** The next id. */
	protected int nextId = 1;
	
	/** The target columns. */
	protected int[] targetColumns = new int[60];
	
	/** The source entries. */
	protected int[] sourceEntries = new int[60];
	
	/** The source types. */
	protected DataType[] sourceTypes = new DataType[60];
	
	//Fields - Public
	/** The include all. */
	public boolean includeAll = false;
	
	//Constructor
	/**
	 * Instantiates a new ensemble table writer.
	 *
	 * @param table the table
	 * @param preserveIds the preserve ids
	 */
	public EnsembleTableWriter(Table_Abstract table, boolean preserveIds)
	{
		try
		{
			//Initialize
			this.preserveIds = preserveIds;
			
			//Add Columns
			this.table = table;
			linkIdColumn = table.column_append(strings[5], DataType.Int);
			sourceIdColumn = table.column_append(strings[10], DataType.Int);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	//Methods - Public
	/**
	 * Transfer ensemble.
	 *
	 * @param ensemble the ensemble
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void transferEnsemble(Ensemble ensemble)
	{
		try
		{
			//Initialize
			Column_Abstract sourceHeader;
			
			//Pair Mode, No Pair Data, Return
			if(preserveIds && (!ensemble.dictionary().containsEntry(strings[9], strings[10]))) {return;}
			
			//Get Source Entries
			int idIndex = -9999;
			int sequenceIndex = -9999;
			if(!preserveIds)
			{
				idIndex = ensemble.dictionary().getEntryIndex(strings[10], strings[11]);
				sequenceIndex = ensemble.dictionary().getEntryIndex(strings[10], strings[3]);
			}
			ensemble.dictionary().getEntryIndex(strings[1], strings[6]);
			ensemble.dictionary().getEntryIndex(strings[2], strings[7]);
			
			//Get Type Index
			int typeIndex = -9999;
			if(ensemble.dictionary().containsEntry(strings[2], strings[8])) {typeIndex = ensemble.dictionary().getEntryIndex(strings[2], strings[4]);}
			
			//Add Destination Entries
			int idEntry = ensemble.dictionary().addEntry(strings[10], strings[10], DataType.Int);
			int linkIdEntry = ensemble.dictionary().addEntry(strings[10], strings[0], DataType.Int);
			int indexEntry = ensemble.dictionary().addEntry(strings[2], strings[5], DataType.Int);
			
			//Expand Arrays If Needed
			if(targetColumns.length < ensemble.dictionary().size())
			{
				targetColumns = new int[ensemble.dictionary().size() + 10];
				sourceEntries = new int[ensemble.dictionary().size() + 10];
				sourceTypes = new DataType[ensemble.dictionary().size() + 10];
			}
			
			//Transfer Columns, Only Entries Of The Matching Group
			int targetCount = 0;
			for(int i = 0; i < ensemble.dictionary().size(); i++)
			{
				EnsembleHeaderDictionary.Entry entry = ensemble.dictionary().getEntry(i);
				if(!entry.group.equalsIgnoreCase(strings[10])) {continue;}
				
				sourceEntries[targetCount] = entry.index;
				sourceTypes[targetCount] = entry.type;
				targetColumns[targetCount] = table.column_append(entry.name, entry.type);
				targetCount++;
			}
			
			//Process Traces
			for(int i = 0; i < ensemble.traceCount(); i++)
			{
				//Initialize
				sourceHeader = ensemble.trace(i).header();
				int sourceId = -9999;
				
				//Get Id
				//  Generated Mode - Use Id And Sequence To Generate
				//  Pair Mode - Use Id Read From Header
				if(preserveIds) {sourceId = sourceHeader.getInt(idEntry);}
				else
				{
					//Get Key
					int id = sourceHeader.getInt(idIndex);
					int sequenceNumber = sourceHeader.getInt(sequenceIndex);
					
					//Get Source Id
					if(idByPair.containsKey(id, sequenceNumber)) {sourceId = (Integer)idByPair.get(id, sequenceNumber);}
					else
					{
						sourceId = nextId;
						idByPair.put(new Integer(sourceId), id, sequenceNumber);
						nextId++;
					}
					
					//Set Source Id
					sourceHeader.putInt(idEntry, sourceId);
				}
				
				//Get Trace Type
				int traceType = 1;
				if(typeIndex >= 0) {traceType = sourceHeader.getInt(typeIndex);}
				
				//Only Key Traces (Type 1), Unless All Are Included
				int linkId = -9999;
				if(includeAll || (traceType == 1))
				{
					//Search For Link Id
					//If Found, Use Index Of Trace With Key
					//Else, Create Key
					if(rowIndexByKey.containsKey(sourceId))
					{
						int rowIndex = (Integer)rowIndexByKey.get(sourceId);
						linkId = table.getInt(rowIndex, linkIdColumn);
						sourceHeader.putInt(indexEntry, linkId);
					}
					else
					{
						linkId = sourceId;
						
						//Add Row
						int rowIndex = table.row_increment();
						
						//Write Data
						for(int j = 0; j < targetCount; j++)
						{
							if((sourceTypes[j] == DataType.Int) || (sourceTypes[j] == DataType.Short))
							{
								int value = sourceHeader.getInt(sourceEntries[j]);
								table.putInt(rowIndex, targetColumns[j], value);
								
							}
							else
							{
								double value = sourceHeader.getDouble(sourceEntries[j]);
								table.putDouble(rowIndex, targetColumns[j], value);
							}
						}
						
						//Set Indices
						table.putInt(rowIndex, linkIdColumn, linkId);
						table.putInt(rowIndex, sourceIdColumn, sourceId);
						
						//Add To Hash Map
						rowIndexByKey.put(new Integer(rowIndex), sourceId);
						rowCounter++;
					}
				}
				
				//Set Trace Index
				sourceHeader.putInt(indexEntry, linkId);
				sourceHeader.putInt(linkIdEntry, linkId);
			}
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	//Strings
	private static final String[] strings;
	
	//Decodes The String Table, Two Blocks Of Length-Prefixed Segments
	static
	{
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 5;
		int position = -1;
		int key = 30;
		boolean lastBlock = false;
		while(true)
		{
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for(int x = 0; x < chars.length; x++)
			{
				int mask;
				switch(x % 7)
				{
					case 0: mask = 94; break;
					case 1: mask = 40; break;
					case 2: mask = 48; break;
					case 3: mask = 110; break;
					case 4: mask = 33; break;
					case 5: mask = 77; break;
					default: mask = 64; break;
				}
				chars[x] = (char)(chars[x] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			position += segmentLength;
			if(position < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if(lastBlock) {break;}
			
			//Switch To Second Block
			data = "";
			dataLength = data.length();
			segmentLength = 3;
			position = -1;
			key = 61;
			lastBlock = true;
		}
		strings = decoded;
	}
}
