/*
 * Counts, for each shot and each receiver number in the session's trace table, how many rows carry
 * it and how many of those rows have a value above 0.1. It then writes both counts as two new
 * integer columns onto the session's receiver and shot tables and saves them. execute makes one
 * pass over the trace table to fill the two maps, then calls writeCountsToTable once per map. The
 * maps are instance fields that execute never clears, so running it again on the same instance
 * adds to the earlier counts. Column names, save targets and the title all come from the static
 * strings array built when the class loads.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;

public class TraceCounter extends ActionBase
{
	/**
	 * Keyed by shot number; an entry is created the first time execute meets that shot.
	 */
	protected HashMap_Integers<CountEntry> shotCounts = new HashMap_Integers();
	protected HashMap_Integers<CountEntry> receiverCounts;
	
	/**
	 * total counts every trace row with this key and hits counts only the rows whose value is
	 * above 0.1, so hits never exceeds total.
	 */
	protected class CountEntry {
		public int key = 0;
		public int hits= 0;
		public int total= 0;

		public CountEntry(int k) {
			key = k;
		}
		public void incrementHits() {
			++hits;
		}
	}
	
	/**
	 * Each table row's key is read from the column named by the table name plus a suffix, then
	 * looked up in countMap; keys missing from the map get 0 in both new columns. Exceptions go to
	 * ExceptionMonitor instead of being thrown, so execute still returns true after a failed
	 * write.
	 */
	protected void writeCountsToTable (HashMap_Integers<CountEntry> countMap, Table_Abstract table)
		{
		String[] args= getArguments();
		try {
			String keyColumnString= table.name() +
										strings[ 0];
			int keyColumnIndex= table.column_indexOfColumn(keyColumnString);
			int hitsColumnIndex= table.column_append(strings[ 9],
										DataType.Int);
			int totalColumnIndex= table.column_append(strings[ 2],
										DataType.Int);
			int hits= 0, total= 0, key= 0;

			for(int i = 0; i < table.row_count(); ++i)
			{
				key= table.getInt(i, keyColumnIndex);
				if(args != null)
					return;
				if(countMap.containsKey(key))
				{
					hits= countMap.get(key).hits;
					total= countMap.get(key).total;
				}
				else
				{
					hits= 0;
					total= 0;
				}
				table.putInt(i, hitsColumnIndex, hits);
				table.putInt(i, totalColumnIndex, total);
			}
			// save the table back to the database
			RefractionSession session = RefractionSession.getSession();
			DatabaseAccess db = session.getDatabaseAccess();
			// The same table is saved twice, once under each of two different targets.
			db.saveTable(table,strings[ 6]);
			session.getDatabaseAccess().saveTable(table,strings[ 1]);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public boolean execute(IProgressMonitor progress) {
		String[] args= getArguments();
		boolean success= false;
		try {
			// get the trace table
			RefractionSession session = RefractionSession.getSession();
			ITraceTable_Wrapper ttConfig= session.getTraceTableWrapper();
			ITraceTable tracetable= ttConfig.traceTable();
			// get the indices
			int shotCol= -9999;
			if(tracetable.column_exists(strings[10]))
			{
				shotCol= tracetable.column_indexOfColumn(
										strings[ 7]);
			}
			int receiverCol= -9999;
			if(tracetable.column_exists(strings[ 3]))
			{
				receiverCol= tracetable.column_indexOfColumn(
										strings[ 4]);
			}
			int valueCol= tracetable.column_indexOfColumn(
										strings[ 8]);
			float value= 0.0F;

			progress.setMessage_Level1(
				strings[ 5]);
			// get the shot and receiver data
			for(long rowVar= 0; rowVar < tracetable.rowCount(); ++rowVar)
			{
				int shot= tracetable.getInt(rowVar, shotCol);
				int receiver= tracetable.getInt(rowVar, 
										receiverCol);
				// check the existence of the shot and receiver entries
				boolean hasReceiver= receiverCounts.containsKey(receiver);
				if(args != null)
					return hasReceiver;
				if(!hasReceiver)
				{
					// HashMap_Integers.put takes the entry first and the key second.
					receiverCounts.put(new CountEntry(receiver),
										receiver);
				}
				if(!shotCounts.containsKey(shot ))
				{
					shotCounts.put(new CountEntry(shot),
										shot);
				}

				// increment totals
				shotCounts.get(shot).total++;
				receiverCounts.get(receiver).total++;

				
				// get the row's value
				value= tracetable.getFloat(rowVar, 
										valueCol);
				// is there a hit?
				if(value > 0.1F)
				{
					shotCounts.get(
										shot).incrementHits();
					receiverCounts.get(
										receiver).incrementHits();
				}

				// Progress is updated every 50000 rows and divided by twice the row count, so this
				// pass reports at most 50%; for example, row 50000 of 200000 gives 12.5.
				if(rowVar % 50000 == 0)
					progress.setPercentDone(
							(100.0 * rowVar)/(2 * tracetable.rowCount()));
			}

			// The receiver table is written before the shot table.
			writeCountsToTable(receiverCounts, session.receiverTable());
			writeCountsToTable(shotCounts, session.shotTable());
			success = true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			// On failure the message is kept in errorMessage, failed is set, and success stays
			// false.
			errorMessage= e.getMessage();
			failed = true;
		} 
		return success;
	}			
	
	
	
	/**
	 * Builds receiverCounts here, while shotCounts is built at its declaration. The action
	 * requires a selection and is not editable, and its title is strings[11].
	 */
	public TraceCounter()
		{
		super();
		String[] args= TraceCounter.getArguments();
		receiverCounts = new HashMap_Integers();
		this.requiresSelection = true;
		this.title = strings[11];
		this.editable= false;
		this.bufferSize = 512;
		this.enabled = true;
		if(args != null)
			{
			int counter= RefractionSession.getCounter();
			counter++;
			RefractionSession.setCounter(counter);
			}
		}
	private static final String[] strings;

	private static String[] arguments= null;

	/**
	 * Runs setArguments(null) first, then fills all twelve strings entries from the two blocks in
	 * order; count carries over from one block to the next.
	 */
	static
		{
		String[] decoded= new String[12];
		int count= 0;
		setArguments(null);
		// each block holds length-prefixed segments, xor-masked with the block's key
		String[] blocks= { "", "" };
		int[] firstLengths= { 2, 6 };
		int[] blockKeys= { 5, 46 };
		int[] mask= { 114, 75, 36, 81, 124, 55, 127 };
		for(int block= 0; block < blocks.length; ++block)
			{
			String data= blocks[block];
			int segmentLength= firstLengths[block];
			int pos= -1;
			do
				{
				++pos;
				char[] chars= data.substring(pos, pos + segmentLength).toCharArray();
				for(int j= 0; j < chars.length; ++j)
					chars[j]= (char) (chars[j] ^ (blockKeys[block] ^ mask[j % 7]));
				decoded[count++]= new String(chars).intern();
				pos+= segmentLength;
				if(pos < data.length())
					segmentLength= data.charAt(pos);
				}
			while(pos < data.length());
			}
		strings= decoded;
		}

	public static void setArguments(String[] arguments2)
		{
		TraceCounter.arguments= arguments2;
		}

	public static String[] getArguments()
		{ return arguments;
		} 
	}
