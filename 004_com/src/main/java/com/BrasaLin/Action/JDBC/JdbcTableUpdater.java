/*
 * Copies values into one trace-table column by pushing the trace rows through a database in blocks
 * and reading a query result back. runAction takes a "column = expression" parameter and checks
 * that the column exists. For each block of 5000 rows it fills an in-memory table from the trace
 * table, loads it into a fresh connection, runs the prefixed statement, queries the column back
 * and writes each result row at the matching trace-row offset. A static state counter is reset
 * when the class loads, may be raised by the constructor, and drives getStatusCode.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

/**
 * Updates trace table column values from a database query.
 */
public class JdbcTableUpdater extends AbstractAction {

	private static int state2;	

	public JdbcTableUpdater()
	{
		super();	
		int totals=getState();this.reportEnabled=true;
		this.name=strings[5];
		this.dirty=false;		 
		this.limit=512;
		
		if (RefractionContext.stateFlag() ) 
		{setState(++totals);}
		
	}
	
	private static final String [] strings;

	static {
		// Resets the shared state before the string table is filled.
		setState(0);
		String[] decoded = new String[11];
		int count = unpackStrings(decoded, 0, "", 5, 115);
		unpackStrings(decoded, count, "", 13, 87);
		strings = decoded;
	}

	/**
	 * Decodes length-prefixed, XOR-masked entries from a packed string into the target array.
	 * @return index after the last entry written
	 */
	private static int unpackStrings(String[] target, int index, String packed, int firstLength, int key)
	{
		// The first entry's length comes from firstLength, and each later length is the char that
		// follows the previous entry. Every char is XORed with key ^ mask, where the mask cycles
		// on i % 7. The returned index lets the second call append after the first.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 114;
						break;
					case 1:
						mask = 117;
						break;
					case 2:
						mask = 79;
						break;
					case 3:
						mask = 116;
						break;
					case 4:
						mask = 56;
						break;
					case 5:
						mask = 108;
						break;
					default:
						mask = 43;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) return index;
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	
	@Override
	protected void onReadComplete() {
		
	}


	@Override
	public boolean runAction(IProgressMonitor  monitor) {
 
		try
		{
			ArrayList<String> argv=new ArrayList<String>();
			String db_insert_pattern=parameters.string_get(strings[7], "");
			// Splits on '=', so "price = a*2" yields "price" as the target once spaces are
			// removed; with fewer than two tokens there is no target and the action fails.
			argv=Tools_Strings.tokenizer_improved(db_insert_pattern, '=');
			if (argv.size()<2) return false;
			String target_column=Tools_Strings.removeSpace( argv.get(0));
			
			System.out.println( strings[1] + target_column);
			RefractionContext ctx_global = RefractionContext.getInstance();
			 
			ITraceTable tt = ctx_global.traceSource().traceTable();	
			
			if(!tt.column_exists( target_column )) {
				System.out.println( strings[8]+ target_column);
				return false;
			}
			
			
			
			monitor.setMessage_Level1( strings[4]);
			Table_Abstract database_table = new Table_Memory();
			long rows_done=0;
			database_table.setName(strings[6]);
			 
			int database_block_size= 5000;
			// The prefix is added once, before the loop, so every block runs the same statement.
			db_insert_pattern=strings[10] +db_insert_pattern;
			String rand_query = strings[2] +   target_column   +    strings[3] ;
			// With 12000 trace rows, blocks start at 0, 5000 and 10000, and the last block holds
			// 2000 rows.
			while (rows_done<tt.rowCount()) 
		 	 {
				// Stopping returns true and keeps the blocks already written.
				if (this.stopRequested ) return true;
				 
				double p=100*((double ) rows_done ) / ((double ) tt.rowCount() );
				monitor.setPercentDone(p);				 
				
				// Clearing the table keeps rows from the previous block out of this one.
				database_table.row_clear(false);
				tt.populateTable( database_table , rows_done, database_block_size );
								
				DatabaseConnection dbc = JdbcDataBridge.createConfiguredAccessor(true, strings[9]);			
				 
			 
				dbc.defineTable(database_table );
			
				dbc.insertTable(database_table, 0);
				
				dbc.execute(db_insert_pattern);
				
				// Caps the result at 6000 rows, which is the block size plus a 1000-row margin.
				Table_Abstract database_result_table=dbc.query( strings[0], rand_query, database_block_size +1000 );
				
				// Result row k goes to trace row rows_done + k, so the query must return rows in
				// insertion order.
				int tt_target_column_index=tt.column_indexOfColumn(target_column) ;
				DataType target_column_datatype=tt.column_type( tt_target_column_index );
				int database_result_target_column_index = database_result_table.column_indexOfColumn(target_column);
				int database_result_row_count =database_result_table.row_count() ;
				for (int k=0;k<database_result_row_count ;k++) 
				{
					if (target_column_datatype==DataType.Float || target_column_datatype==DataType.Float) 
					{
						float cell_value=database_result_table.getFloat(k, database_result_target_column_index);
						tt.putFloat( k+rows_done, tt_target_column_index , cell_value);
					}
					else
					{
						// Any column type other than Float is written as an int.
						int cell_value=database_result_table.getInt(k, database_result_target_column_index);
						tt.putInt( k+rows_done, tt_target_column_index , cell_value);
					}					
				}
				
				//Dispose all intermediate data holding variables
				dbc.dropTable( strings[0] );
				dbc.close();
				dbc=null;
				
				System.gc();System.gc();System.gc();
				
				// Advances by the full block size even after a short last block, which ends the
				// loop.
				rows_done+=database_block_size;
		 	 }							
			
		}catch(Exception ex) {
			// Records the failure so the caller sees failed and failureReason.
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
		}
		
		return true;
	}	
	 

	public static void setState(int state) {
		state2 = state;
	}

	public static int getState() {
		return state2;
	}
	public static int getStatusCode() {
		// Returns 125 while the shared state is zero, otherwise 0.
		return getState()==0 ? 125 : 0;
	}	
}
