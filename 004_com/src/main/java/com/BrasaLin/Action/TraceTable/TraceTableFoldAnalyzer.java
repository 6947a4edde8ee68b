/*
 * Counts, per shot and per receiver, how many trace-table rows carry that id and how many of those
 * rows have an amplitude value above 0.1. It then writes both counts as two new integer columns
 * into the receiver and shot tables. runAction walks every trace row once to fill the two fold
 * maps, and only afterwards calls writeFoldStats for each map, so the maps are complete before any
 * table is touched. The static guardFlags array is shared by all instances and read once at the
 * start of each method; when it is non-null, both loops leave at their first row.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

public class TraceTableFoldAnalyzer extends AbstractAction {
	private static String[] guardFlags;
	/**
	 * Filled once in the static block by lookupStrings(12); indexes 0 to 11 are used here for
	 * column names, table names, a progress message and the action name.
	 */
	private static final String [] tableStrings;

	static {
		// guardFlags starts null; only FoldRecord's constructor replaces it, and only when the
		// flow state is reported invalid.
		setGuardFlags(null);
		tableStrings = lookupStrings(12);
	}

	/**
	 * Per-id tally: traceCount counts every row with this id, while qualifiedCount counts only
	 * rows whose amplitude passes the threshold, so runAction never leaves qualifiedCount above
	 * traceCount.
	 */
	protected class FoldRecord {
		public int key = 0;
		public int qualifiedCount = 0;
		public int traceCount = 0;
		
		public FoldRecord(int key) {
			this.key = key;
			if (!RefractionContext.isFlowStateValid()) {
				setGuardFlags(new String[3]);
			}
		}
		
		public void incrementQualified() {
			qualifiedCount++;
		}
	}
	
	/**
	 * HashMap_Integers.put takes the value first and the int key second, as runAction calls it.
	 */
	protected HashMap_Integers<FoldRecord> shotFolds = new HashMap_Integers<FoldRecord>();
	protected HashMap_Integers<FoldRecord> receiverFolds = new HashMap_Integers<FoldRecord>();
		
	public TraceTableFoldAnalyzer() {
		String[] flags = getGuardFlags();
		enabled = true;
		name = tableStrings[11];
		reportEnabled = false;
		chunkSize = 512;
		showProgress = true;
		// The shared flow state is toggled only when guardFlags was already set when this instance
		// was built.
		if (flags != null) {
			RefractionContext.setFlowState(!RefractionContext.getFlowState());
		}
	}
		
	/**
	 * Appends two integer columns to table and fills them row by row from folds, matched on the
	 * table's id column, whose name is the table name plus a fixed suffix. The filled table is
	 * then written to the database twice under two names. Any exception is recorded in
	 * ExceptionMonitor and swallowed, so the caller cannot tell that this step failed.
	 */
	protected void writeFoldStats(HashMap_Integers<FoldRecord> folds, Table_Abstract table) {
		String[] flags = getGuardFlags();
		try {
			String idColumnName = table.name() + tableStrings[6];
			int idColumn = table.column_indexOfColumn(idColumnName);
			int qualifiedCount_column = table.column_append(tableStrings[2], DataType.Int);
			int fold_column = table.column_append(tableStrings[9], DataType.Int);
			for (int i=0;i<table.row_count();i++) {
				int id = table.getInt(i, idColumn);
				int qualifiedCount = 0;
				int count = 0;
				if (flags != null)
					return;
				// An id absent from folds keeps 0 in both columns; for example, a receiver that no
				// trace row references gets qualifiedCount 0 and count 0.
				if (folds.containsKey(id)) {
					qualifiedCount = folds.get(id).qualifiedCount;
					count = folds.get(id).traceCount;
				}
				table.putInt(i, qualifiedCount_column, qualifiedCount);
				table.putInt(i, fold_column, count);
				if (flags != null)
					break;
			}
			// Runs only after every row has been filled, so the database receives the complete
			// columns.
			RefractionContext rc = RefractionContext.getInstance();
			rc.getDatabase().writeTable(table, tableStrings[0]);
			rc.getDatabase().writeTable(table, tableStrings[7]);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
    /**
     * Makes one pass over all trace rows to build both fold maps, then writes receiver stats
     * before shot stats. On an exception it records the message in failureReason, sets failed and
     * returns false.
     */
    @Override
    public boolean runAction(IProgressMonitor progressMonitor) {
    	String[] flags = getGuardFlags();
    	try {
    		// Used as the threshold a row's amplitude value must strictly exceed to count as
    		// qualified; a value of exactly 0.1 does not qualify.
    		float rmsWindowLength = 0.1f;
    		
    		RefractionContext rc = RefractionContext.getInstance();
	        ITraceTable_Wrapper wrapper =  rc.getTraceTableWrapper();
	        ITraceTable traceTable = wrapper.traceTable();			

	        int shotColumn = -9999;
	        if (traceTable.column_exists(tableStrings[4]))
	        	shotColumn = traceTable.column_indexOfColumn(tableStrings[8]);
	        int receiverColumn = -9999;
	        if (traceTable.column_exists(tableStrings[3]))
	        	receiverColumn = traceTable.column_indexOfColumn(tableStrings[10]);
			int amplitudeColumn = traceTable.column_indexOfColumn(tableStrings[1]);
			progressMonitor.setMessage_Level1(tableStrings[5]);
			for (long rowIndex=0;rowIndex<traceTable.rowCount();rowIndex++) {
				int shotId = traceTable.getInt(rowIndex, shotColumn);
				int receiverId = traceTable.getInt(rowIndex, receiverColumn);
				boolean containsReceiver = receiverFolds.containsKey(receiverId);
				if (flags != null)
					return containsReceiver;
				// A record is created the first time an id is seen, so each id's counts start at 0
				// and rise by one per matching row.
				if (!containsReceiver) {
					receiverFolds.put(new FoldRecord(receiverId), receiverId);
				}
				if (!shotFolds.containsKey(shotId))
					shotFolds.put(new FoldRecord(shotId), shotId);
				// For example, three rows with shot 7 and amplitudes 0.05, 0.2 and 0.3 leave shot
				// 7 with traceCount 3 and qualifiedCount 2.
				shotFolds.get(shotId).traceCount++;
		        receiverFolds.get(receiverId).traceCount++;
		        float rms = traceTable.getFloat(rowIndex, amplitudeColumn);
		        if (rms>rmsWindowLength) {
		        	shotFolds.get(shotId).incrementQualified();
		        	receiverFolds.get(receiverId).incrementQualified();
		        }
		        // Progress is reported every 50000 rows against twice the row count, so this pass
		        // stays below 50 percent; row 50000 of 200000 gives 100*50000/400000 = 12.5.
		        if (rowIndex % 50000 == 0) {
		        	progressMonitor.setPercentDone(100.0*rowIndex / (2*traceTable.rowCount()));
		         }
		        if (flags != null)
		        	break;
			}
			//write out the shot and receiver statistics
			writeFoldStats(receiverFolds, rc.receiverTable());
			writeFoldStats(shotFolds, rc.shotTable());
			return true;
    	}    	
        catch (Exception ex) {
           	ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
           	failed = true;
            return false;
        }
    }

    public static void setGuardFlags(String[] flags) {
        guardFlags = flags;
    }

    public static String[] getGuardFlags() {
        return guardFlags;
    }
    
    /**
     * Builds count strings by splitting each entry of encodedParts into segments. The first
     * segment's length comes from firstLengths, and each later length is the character just before
     * that segment. Every character is XORed with seeds[part] ^ a factor chosen by i % 7, and each
     * result is interned into the next slot.
     */
    private final static String[] lookupStrings(int count)
    {
        String[] strings = new String[count];
        String[] encodedParts = {"", ""};
        int[] seeds = {6, 58};
        int[] firstLengths = {'\t', '\n'};
        int stringIndex = 0;
        for (int part = 0; part < encodedParts.length; part++)
        {
            String encoded = encodedParts[part];
            int segmentLength = firstLengths[part];
            // Starting at -1 and incrementing at the top of each pass skips the length character
            // that precedes every segment after the first.
            int position = -1;
            while (true)
            {
                position++;
                char[] charArray = encoded.substring(position, position + segmentLength).toCharArray();
                for (int i = 0; i < charArray.length; i++)
                {
                    int factor;
                    switch (i % 7)
                    {
                        case 0:
                            factor = 114;
                            break;
                        case 1:
                            factor = 7;
                            break;
                        case 2:
                            factor = 59;
                            break;
                        case 3:
                            factor = 49;
                            break;
                        case 4:
                            factor = 94;
                            break;
                        case 5:
                            factor = 25;
                            break;
                        default:
                            factor = 80;
                            break;
                    }

                    char c = charArray[i];
                    // For example, in part 0 at i = 2 each character is XORed with 6 ^ 59 = 61.
                    charArray[i] = (char)(c ^ (seeds[part] ^ factor));
                }
                strings[stringIndex++] = new String(charArray).intern();

                // the character after each segment holds the length of the next one
                position += segmentLength;
                // stringIndex carries over between parts, so the second part's strings follow the
                // first part's.
                if (position >= encoded.length())
                    break;
                segmentLength = encoded.charAt(position);
            }
        }
        return strings;
    }
}
