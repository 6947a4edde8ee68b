/*
 * Builds one output table row per distinct group of traces and writes each trace's group number
 * back into its header. The constructor appends a group column and a trace column to the table.
 * Each processEnsemble call reads the ensemble's header dictionary and adds three int entries to
 * it. It then copies selected header values into new table columns and walks every trace. The
 * group key is either read from the header or assigned from a (key, value) pair. pairIndex,
 * nextIndex and rowByKey persist across calls, so the same group seen in later ensembles reuses
 * its key and row.
 */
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

public class EnsembleHeaderTransformer
{
	// Construction
	public int rowCount = 1000;
	/**
	 * A failing column_append is passed to ExceptionMonitor, and the column fields not yet
	 * assigned keep their default value 0.
	 */
	public EnsembleHeaderTransformer(Table_Abstract table, boolean forceGroup)
	{
		try
		{
			this.forceGroup = forceGroup;
			this.table = table;
			this.groupColumn = this.table.column_append(lookupStrings[9], DataType.Int);
			this.traceColumn = table.column_append(lookupStrings[1], DataType.Int);
		}
		catch (Exception t)
		{
			ExceptionMonitor.add(t);
		}
	}

	// Instance
	public Table_Abstract table;
	public int groupColumn;
	public int traceColumn;
	protected HashMap_Integers<Integer> rowByKey;
	protected HashKey_Integer hashKey;
	protected HashMap_Integer integerMap;
	protected boolean forceGroup;
	/**
	 * Persists across processEnsemble calls, so a (key, value) pair met in a later ensemble
	 * resolves to the same group key.
	 */
	protected HashMap_Integers<Integer> pairIndex;
	protected int nextIndex;
	/**
	 * columnIndexes, sourceIndexes and sourceTypes are parallel: slot n holds the target table
	 * column, source header index and type of the n-th copied entry.
	 */
	protected int[] columnIndexes;
	protected int[] sourceIndexes;
	protected DataType[] sourceTypes;
	/**
	 * When true, every trace gets a row; otherwise only traces whose group type is 1 do.
	 */
	public boolean processAll;

	// Initialization
	{
		rowByKey = new HashMap_Integers<Integer>(); // map of group key to output table row index
		hashKey = new HashKey_Integer(1);
		integerMap = new HashMap_Integer();
		pairIndex = new HashMap_Integers<Integer>(); // map of source key pair to sequential integer index value
		nextIndex = 1; // next integer index value to use
		columnIndexes = new int[60];
		sourceIndexes = new int[60];
		sourceTypes = new DataType[60];
		processAll = false;
	}

	/**
	 * Filled once by the static block below and used throughout as dictionary keys and entry
	 * names.
	 */
	private static final String[] lookupStrings;

	public void processEnsemble(Ensemble ensemble)
	{
		try
		{
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();

			int sourceIndexKeyIndex = -9999;
			int sourceIndexValueIndex = -9999;
			// With forceGroup, the group key is read from the header, and an ensemble lacking the
			// required entry is skipped before anything is changed.
			if (forceGroup)
			{
				if (!dictionary.containsEntry(lookupStrings[0], lookupStrings[1]))
				{
					// Without the required header entry this ensemble is skipped.
					return;
				}
			}
			else
			{
				sourceIndexKeyIndex = dictionary.getEntryIndex(lookupStrings[1], lookupStrings[3]);
				sourceIndexValueIndex = dictionary.getEntryIndex(lookupStrings[1], lookupStrings[4]);
			}

			dictionary.getEntryIndex(lookupStrings[11], lookupStrings[5]);
			dictionary.getEntryIndex(lookupStrings[8], lookupStrings[6]);

			int groupKeyIndex = -9999;
			// groupKeyIndex stays -9999 when the entry is absent, so the test at 147 fails and
			// groupType stays 1.
			if (ensemble.dictionary().containsEntry(lookupStrings[8], lookupStrings[10]))
			{
				groupKeyIndex = ensemble.dictionary().getEntryIndex(lookupStrings[8], lookupStrings[2]);
			}

			// rowIndex receives the resolved group key, while index and groupIndex both receive
			// the group serial for each trace.
			int rowIndex = dictionary.addEntry(lookupStrings[1], lookupStrings[1], DataType.Int);
			int index = dictionary.addEntry(lookupStrings[1], lookupStrings[7], DataType.Int);
			int groupIndex = dictionary.addEntry(lookupStrings[8], lookupStrings[9], DataType.Int);

			// copy matching dictionary entries to table columns
			if (columnIndexes.length < dictionary.size())
			{
				columnIndexes = new int[dictionary.size() + 10];
				sourceIndexes = new int[dictionary.size() + 10];
				sourceTypes = new DataType[dictionary.size() + 10];
			}
			boolean addComments = false;
			int i = 0;
			for (int dictionaryIndex = 0; dictionaryIndex < dictionary.size(); dictionaryIndex++)
			{
				EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(dictionaryIndex);
				// i counts only the entries matched here, and the row-copy loop at 160 reads
				// exactly those i slots.
				addComments = entry.a.equalsIgnoreCase(lookupStrings[1]);
				if (addComments)
				{
					sourceIndexes[i] = entry.d;
					sourceTypes[i] = entry.c;
					columnIndexes[i] = this.table.column_append(entry.b, entry.c);
					i++;
				}
			}
			for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++)
			{
				Column_Abstract EssentialsObject_essentialsrc = ensemble.trace(traceIndex).header();
				int groupKey = -9999;
				if (forceGroup)
				{
					groupKey = EssentialsObject_essentialsrc.getInt(rowIndex);
				}
				else
				{
					// Resolve group key
					int sourceKey = EssentialsObject_essentialsrc.getInt(sourceIndexKeyIndex);
					int sourceValue = EssentialsObject_essentialsrc.getInt(sourceIndexValueIndex);
					// For example, the first pair (5, 7) gets key 1 and nextIndex becomes 2; a
					// later (5, 7) gets 1 again, and (5, 8) gets 2.
					if (this.pairIndex.containsKey(sourceKey, sourceValue))
					{
						groupKey = (Integer) this.pairIndex.get(sourceKey, sourceValue);
					}
					else
					{
						groupKey = this.nextIndex;
						this.pairIndex.put(new Integer(groupKey), sourceKey, sourceValue);
						this.nextIndex++;
					}
					EssentialsObject_essentialsrc.putInt(rowIndex, groupKey);
				}

				// Group type from the header, when present
				int groupType = 1;
				if (groupKeyIndex >= 0)
				{
					groupType = EssentialsObject_essentialsrc.getInt(groupKeyIndex);
				}

				// Resolve row
				int groupSerialActual = -9999;
				// A new group appends a table row and copies the selected header values into it,
				// reading Int and Short entries as int and all others as double.
				if (processAll || groupType == 1)
				{
					if (!this.rowByKey.containsKey(groupKey))
					{
						// A new row's group serial is simply the group key.
						groupSerialActual = groupKey;
						int largest = this.table.row_increment();
						for (int index2 = 0; index2 < i; index2++)
						{
							if (sourceTypes[index2] == DataType.Int
									|| sourceTypes[index2] == DataType.Short)
							{
								int integerValue = EssentialsObject_essentialsrc
										.getInt(sourceIndexes[index2]);
								this.table.putInt(largest, columnIndexes[index2], integerValue);
							}
							else
							{
								double doubleValue = EssentialsObject_essentialsrc
										.getDouble(sourceIndexes[index2]);
								this.table.putDouble(largest, columnIndexes[index2], doubleValue);
							}
						}
						this.table.putInt(largest, this.groupColumn, groupSerialActual);
						this.table.putInt(largest, this.traceColumn, groupKey);
						this.rowByKey.put(new Integer(largest), groupKey);
						this.rowCount++;
					}
					else
					{
						// For an existing group, the serial is read back from the row's group
						// column.
						int largest = (Integer) this.rowByKey.get(groupKey);
						groupSerialActual = this.table.getInt(largest, this.groupColumn);
						EssentialsObject_essentialsrc.putInt(groupIndex, groupSerialActual);
					}
				}
				// If the trace was not grouped (processAll false and groupType not 1), both
				// entries receive -9999.
				EssentialsObject_essentialsrc.putInt(groupIndex, groupSerialActual);
				EssentialsObject_essentialsrc.putInt(index, groupSerialActual);
			}
		}
		catch (Exception t)
		{
			ExceptionMonitor.add(t);
		}
	}

	// Decodes the lookup strings
	static
	{
		// Walks the encoded text in chunks, where each chunk's length is the character just before
		// it. Each character is XORed with k combined with a value picked by its position modulo
		// 7.
		String[] strings = new String[12];
		int count = 0;
		String encoded = "";
		int len = "".length();
		char chunk_size = 3;
		int pos = -1;
		decode:
		while (true)
		{
			int k = 48;
			pos++;
			String chunk = encoded.substring(pos, pos + chunk_size);
			// -1 while reading the first block, 0 while reading the second
			int state = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int i = 0, l = chars.length; i < l; i++)
				{
					int x;
					switch (i % 7)
					{
					case 0:
						x = 13;
						break;
					case 1:
						x = 38;
						break;
					case 2:
						x = 16;
						break;
					case 3:
						x = 123;
						break;
					case 4:
						x = 10;
						break;
					case 5:
						x = 36;
						break;
					default:
						x = 16;
						break;
					}
					chars[i] ^= k ^ x;
				}
				String decoded = new String(chars).intern();
				if (state == 0)
				{
					strings[count++] = decoded;
					if ((pos += chunk_size) >= len)
					{
						break decode;
					}
					// Reads the next chunk's length from the encoded text.
					chunk_size = encoded.charAt(pos);
				}
				else
				{
					strings[count++] = decoded;
					if ((pos += chunk_size) < len)
					{
						chunk_size = encoded.charAt(pos);
						continue decode;
					}
					// Resets the cursor to begin a second pass over a new encoded text.
					encoded = "";
					len = "".length();
					chunk_size = 9;
					pos = -1;
				}
				// Chunks after the first one in a pass use k = 85 instead of 48.
				k = 85;
				pos++;
				chunk = encoded.substring(pos, pos + chunk_size);
				state = 0;
			}
		}
		lookupStrings = strings;
	}
}
