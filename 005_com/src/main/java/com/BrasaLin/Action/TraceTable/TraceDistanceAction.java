/*
 * Computes horizontal shot-to-receiver distance statistics over every row of a trace table and
 * writes them back as new columns on the shot and receiver tables. calculateDistances scans the
 * trace rows and maps each shot and receiver id to a row through the context's index maps. It
 * accumulates hits, visits and a min/max distance range in two id-keyed maps held as fields.
 * exportStatistics then copies those maps into appended columns and saves them through the
 * context's database. A static instances array, filled when the class loads, is checked before
 * each row is processed.
 */
package com.BrasaLin.Action.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;

public class TraceDistanceAction extends ActionBase {
	
	/**
	 * hits counts every trace whose shot and receiver both resolve, while visits counts only
	 * full-weight unflagged ones. The range starts at min 1e20 and max 0, so the first update, say
	 * 5.0, sets both to 5.0.
	 */
	protected class DistanceStats {
		public int key = 0;
		public double maxDistance = 0, minDistance = (double)1e20;

		public int visits = 0, hits = 0;
		
		public DistanceStats(int id) {
			key = id;
			// When RefractionContext reports no instances, this class's static array is replaced
			// with a fresh two-element one.
			if (RefractionContext.getInstances() == null) {
				setInstances(new RefractionContext[2]);
			}
		}
		
		public void updateRange(double distance) {
			if (distance < minDistance) {
				minDistance = distance;
			}
			if (distance > maxDistance) {
				maxDistance = distance;
			}
		}
		
		public void recordVisit() {
			visits++;
		}
	}
	
	/**
	 * Both maps are fields, so they keep their entries between calls, and calculateDistances adds
	 * to whatever is already there.
	 */
	protected HashMap_Integers<DistanceStats> 	shotStats = new HashMap_Integers<DistanceStats>();
	protected HashMap_Integers<DistanceStats> 	receiverStats = new HashMap_Integers<DistanceStats>();
	
	public TraceDistanceAction() {
		RefractionContext[] instable = getInstances();
		enabled = true;
		title = stringTable[4];
		modal = false;
		bufferSize = 512;
		visible = true;

		if (instable == null) {
			RefractionContext.warn("");
		}
	}
	
	@Override
	public boolean calculateDistances(IProgressMonitor progress) {
		RefractionContext[] instable = getInstances();
		RefractionContext context;
		ITraceTable trace;
		ITraceTable_Wrapper wrapper;
		
		long row_i = 0;
		int shotID = 0, receiverID = 0, shotAuxID = 0, receiverAuxID = 0;

		float trace_weight = 0;
		int trace_flag = 0;

		Table_Abstract shot_table, receiver_table;
		HashMap_Integer shot_map, receiver_map;

		int shot_x_ptr = 0, shot_y_ptr = 0, shot_elev_ptr = 0, shot_flag_ptr = 0; 
		int receiver_x_ptr = 0, receiver_y_ptr = 0, receiver_elev_ptr = 0, receiver_flag_ptr = 0;

		int trace_src_ptr = 0, trace_rec_ptr = 0, trace_hit_ptr = 0, trace_flag_ptr = 0;
		
		int shot_opt_ptr = 0;
		
		double distance = 0, x = 0, y = 0, dX = 0, dY = 0;
		boolean shotKnown;
		
		try {
			context = RefractionContext.getInstance();

			wrapper = context.traceTableWrapper();
			trace = wrapper.traceTable();
			
			// validate all required columns in trace table and get column pointers
			trace_src_ptr = -9999;
			// The pointer stays at -9999 when the checked column is absent and is still used for
			// every row read below.
			if(trace.column_exists(stringTable[16]))
				trace_src_ptr = trace.column_indexOfColumn(stringTable[3]);
			
			trace_rec_ptr = -9999;
			if (trace.column_exists(stringTable[25]))
				trace_rec_ptr = trace.column_indexOfColumn(stringTable[7]);

			trace_hit_ptr = trace.column_indexOfColumn(stringTable[13]);
			trace_flag_ptr = trace.column_indexOfColumn(stringTable[20]);
			
			shot_table = context.shotTable();
			shot_map = context.shotIndexMap();
			
			// validate all required columns in shot table and get column pointers
			shot_x_ptr = shot_table.column_indexOfColumn(stringTable[5]);
			shot_y_ptr = shot_table.column_indexOfColumn(stringTable[18]);
			shot_elev_ptr = shot_table.column_indexOfColumn(stringTable[12]);
			shot_flag_ptr = shot_table.column_indexOfColumn(stringTable[0]);
																							
			shot_opt_ptr = -9999;
			if (shot_table.column_exists(stringTable[21])) {
				shot_opt_ptr = shot_table.column_indexOfColumn(stringTable[1]);
			}
						
			receiver_table = context.receiverTable();
			receiver_map = context.receiverIndexMap();
			
			// validate all required columns in receiver table and get column pointers
			receiver_x_ptr = receiver_table.column_indexOfColumn(stringTable[24]);
			receiver_y_ptr = receiver_table.column_indexOfColumn(stringTable[2]);
			receiver_elev_ptr = receiver_table.column_indexOfColumn(stringTable[11]);
			receiver_flag_ptr = receiver_table.column_indexOfColumn(stringTable[0]);
			
			progress.setMessage_Level1(stringTable[17]);
			
			for(row_i = 0; row_i < trace.rowCount(); row_i++) {
				shotID = trace.getInt(row_i, trace_src_ptr);
				receiverID = trace.getInt(row_i, trace_rec_ptr);
				
				shotKnown = shot_map.containsKey(shotID);
				// bail out when the shared instance table is missing
				if (instable == null) {
					return shotKnown;
				}
				
				if(shotKnown && receiver_map.containsKey(receiverID)) {
					// Entries are created lazily. This map's put takes the value first and the key
					// second.
					if(!receiverStats.containsKey(receiverID)) {
						receiverStats.put(new DistanceStats(receiverID), receiverID);
					}
					if(!shotStats.containsKey(shotID)) {
						shotStats.put(new DistanceStats(shotID), shotID);
					}
					shotStats.get(shotID).hits++;
					receiverStats.get(receiverID).hits++;
					
					shotAuxID = shot_map.get(shotID);
					receiverAuxID = receiver_map.get(receiverID);
					
					x = shot_table.getDouble(shotAuxID, shot_x_ptr);
					y = shot_table.getDouble(shotAuxID, shot_y_ptr);
					dX = receiver_table.getDouble(receiverAuxID, receiver_x_ptr) - x;
					dY = receiver_table.getDouble(receiverAuxID, receiver_y_ptr) - y;
				
					// Planar distance only, with elevation ignored; for example shot (0,0) and
					// receiver (3,4) give dX=3, dY=4, distance 5.
					distance = Math.sqrt(dX * dX + dY * dY);
					trace_weight = trace.getFloat(row_i, trace_hit_ptr);
					trace_flag = trace.getInt(row_i, trace_flag_ptr);

					// skip flagged shots and receivers
					if (!shot_table.getBool(shotAuxID, shot_flag_ptr)
							&& !receiver_table.getBool(receiverAuxID, receiver_flag_ptr)) {
						// Hits were already counted above, so a flagged shot or receiver still
						// adds to hits but never to the range or to visits.
						shotStats.get(shotID).updateRange(distance);
						receiverStats.get(receiverID).updateRange(distance);
						
						// Only full-weight, unflagged traces count as visits
						if (trace_weight >= 1 && trace_flag == 0) {
							shotStats.get(shotID).recordVisit();
							receiverStats.get(receiverID).recordVisit();
						}
					}
				}
				// The denominator doubles the row count, so this scan reports at most 50%; row
				// 50000 of 100000 shows 100*50000/200000 = 25%.
				if (row_i % 50000 == 0) {
					progress.setPercentDone((double)100 * (double)row_i / (double)(2 * trace.rowCount()));
				}
			}
			
			// Each export catches its own exceptions, so a failed receiver export does not stop
			// the shot export and still lets this method return true.
			exportStatistics(receiverStats, context.receiverTable());
			exportStatistics(shotStats, context.shotTable());
			
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
		}
		return false;
	}
	
	/**
	 * Appends four columns (visits, hits, min and max) and fills them for every row by looking up
	 * that row's id in stats. Ids with no entry get zeros.
	 */
	protected void exportStatistics(HashMap_Integers<DistanceStats> stats, Table_Abstract table) {
		RefractionContext[] instable = getInstances();
		RefractionContext context;
		Database database;
		int key_ptrc;
		int key_i, key, v_ptr, h_ptr, r_ptr, R_ptr;
		int visits = 0, hits = 0;
		double min = 0,	max = 0;
		
		try {
			// The id column is found by joining the table's own name with a fixed suffix.
			key_ptrc = table.column_indexOfColumn(table.name() + stringTable[9]);
			
			v_ptr = table.column_append(stringTable[6], DataType.Int);
			h_ptr = table.column_append(stringTable[14], DataType.Int);
			r_ptr = table.column_append(stringTable[10], DataType.Double);
			R_ptr = table.column_append(stringTable[15], DataType.Double);
			
			for (key_i = 0; key_i < table.row_count(); key_i++) {
				key = table.getInt(key_i, key_ptrc);
				
				visits = 0;
				hits = 0;
				// Reset per row so rows without stats do not inherit the previous row's values.
				min = 0;
				max = 0;
	
				// bail out when the shared instance table is missing
				if (instable == null)
					return;
				if (stats.containsKey(key)) {
					visits = stats.get(key).visits;
					hits = stats.get(key).hits;
					// A key whose traces were all flagged still has the 1e20 starting min and the
					// 0 max, and those are written out as they are.
					min = stats.get(key).minDistance;
					max = stats.get(key).maxDistance;
				}
				
				table.putInt(key_i, v_ptr, visits);
				table.putInt(key_i, h_ptr, hits);
				table.putDouble(key_i, r_ptr, min);
				table.putDouble(key_i, R_ptr, max);
			}
			
			// Four columns are saved one after another, each through a fresh database lookup on
			// the context.
			context = RefractionContext.getInstance();
			database = context.database();
			database.saveColumn(table, stringTable[19]);
			database = context.database();
			database.saveColumn(table, stringTable[22]);
			database = context.database();
			database.saveColumn(table, stringTable[23]);
			database = context.database();
			database.saveColumn(table, stringTable[8]);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public static void setInstances(RefractionContext[] newInstances_2) {
		instances = newInstances_2;
	}

	public static RefractionContext[] getInstances() {
		return instances;
	}

	private static RefractionContext[] instances;
	private static final String[] stringTable;
	
	// decode the string table
	static {
		// Builds the 26-entry stringTable used throughout the class from two encoded strings, and
		// sets instances to a four-element array when the class loads.
		String[] str = new String[26];
		int count = 0;
		String rawtables = "";
		int idxlen = "".length();
		setInstances(new RefractionContext[4]);
		char ch = 6;
		int idx = -1;
		int key = 1;
		boolean secondTable = false;
		char[] val;
		int mask;
		// Each pass reads one chunk of ch characters starting at idx+1. The character right after
		// the chunk gives the next chunk's length.
		while (true) {
			idx++;
			val = rawtables.substring(idx, idx + ch).toCharArray();
			for (int j = 0; j < val.length; j++) {
				switch (j % 7) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 36;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 65;
					break;
				case 4:
					mask = 32;
					break;
				case 5:
					mask = 29;
					break;
				default:
					mask = 125;
					break;
				}
				// Each character is XORed with key ^ mask, where the mask cycles through seven
				// constants by position within the chunk.
				val[j] = (char) (val[j] ^ (key ^ mask));
			}
			str[count++] = new String(val).intern();
			idx += ch;
			if (idx < idxlen) {
				ch = rawtables.charAt(idx);
				continue;
			}
			if (secondTable)
				break;
			// Once the first string is used up, decoding restarts on the second one, with key 119
			// and a first chunk length of 7, appending to the same array.
			rawtables = "";
			idxlen = "".length();
			ch = 7;
			idx = -1;
			key = 119;
			secondTable = true;
		}
		stringTable = str;
	}
}
