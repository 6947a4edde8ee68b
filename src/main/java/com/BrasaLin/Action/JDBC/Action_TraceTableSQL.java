/*
 * Applies an SQL update to one trace-table column, chunk by chunk, through a database and writes
 * the changed values back. work takes the query from Hasher and uses the text before the first '='
 * as the target column. For each chunk of 5000 rows it copies the rows into a memory table and has
 * a new Tools_JDBC connection create and fill a database table from it. It then runs the prefixed
 * update and reads the result back into the trace table. The static sharedArray, which
 * Action_CreateTraceTable also reads, is checked only for null and acts as a gate.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

public class Action_TraceTableSQL extends  Action_Base

{
	private static int sharedArray[] = new int[ 3 ];
	
	public static int[] getSharedArray()
	{
		return Action_TraceTableSQL.sharedArray;
	}

	/**
	 * Setting the array to null makes this action stop at its first chunk and makes
	 * Action_CreateTraceTable write no rows.
	 */
	public static void setSharedArray( int [] array )
	{
		Action_TraceTableSQL.sharedArray = array;
	}

	public Action_TraceTableSQL()
	{
		RequiresRefractionStaticsProject= true;
		Description = (  STRINGS[9] );
		RequiresDelayTimeData = false;
		MemoryRequired = 1024 / 2;
	}
	
	@Override
	protected void justReadFromNode() {
	}

	@Override
	public boolean work(IProgressMonitor monitor) {

		int temp[] = Action_TraceTableSQL.getSharedArray();

		try
		{
			String query = Hasher.string_get( STRINGS[1], "" );
			
			ArrayList<String> list = Tools_Strings.tokenizer_improved(query, '=');
			
			// At least a column name and a value are needed; for example, "Elev = Elev + 1" gives
			// two tokens. A query without '=' returns false without setting Failed.
			if ( list.size() < 2 )
				return false;
			
			String columnName = Tools_Strings.removeSpace( list.get( 0 ) );
			
			System.out.println( STRINGS[3] + columnName );
		
			RefractionStaticsProject session = RefractionStaticsProject.singleton();
			ITraceTable table = session.traceTableWrapper().traceTable();
		
			// An unknown column also returns false without setting Failed; the only sign of it is
			// the printed name.
			if ( !table.column_exists( columnName ) )
			{
				System.out.println( STRINGS[10] + columnName );
				return false;
			}
		
			monitor.setMessage_Level1( STRINGS[ 0 ] );
			
			Table_Abstract localTable = new Table_Memory();
			
			localTable.setName( STRINGS[5] );
			
			// The chunk size is 5000 rows, so chunks start at positions 0, 5000, 10000 and so on.
			// A table of 12000 rows takes three chunks, and the last one holds 2000 rows.
			int rowsPerChunk = 500000 / 100;
			
			query = STRINGS[7] + query;
			String imagePath = STRINGS[2] + columnName + STRINGS[8];
			
		    for ( long position = 0; position < table.rowCount(); position += rowsPerChunk )
			{
		    	// A null gate returns the current Halt value. A set Halt returns true, so a halted
		    	// run counts as a success.
		    	if ( temp == null )
		    		return Halt;

		    	if ( Halt )
		    		return true;
		    		
		    	double percent = ( ( position * 100.0 ) ) / ( (double)table.rowCount() );
					
				monitor.setPercentDone( percent );
					
				// The memory table is cleared first so that each chunk holds only its own rows.
				localTable.row_clear( false );
					
				table.populateTable( localTable, position, rowsPerChunk );

				// A new connection is opened for every chunk and closed at the end of it, so each
				// chunk's tables are created, updated, read and dropped on their own.
				IDatabaseConnection access = Tools_JDBC.getConnection( true, STRINGS[4] );
            	
				access.createDatabaseTable( localTable );
				access.appendTable( localTable, 0 );
				access.executeUpdateStatement( query );
				 
				// The row limit is the chunk size plus 1000, so a full chunk fits. Result row iter
				// is written to trace row position + iter, so the result must keep the chunk's row
				// order.
				Table_Abstract result = access.extractTableDataUsingQuery( STRINGS[6], 
				 								     imagePath, 
				 								     rowsPerChunk + 1000 );
	    		
				// copy back into the mixed integral/float array.
				int tableColumn = table.column_indexOfColumn( columnName );
				DataType type = table.column_type( tableColumn );
				int resultColumn = result.column_indexOfColumn( columnName );
				int resultRows = result.row_count();
				
	            for ( int iter=0; iter < resultRows; iter += 1 )
	            {
	            	// The trace-table column type chooses the accessor. Every type other than
	            	// Float goes through getInt and putInt.
	            	if ( type == DataType.Float )
	            	{
	    	            float fValue = result.getFloat( iter, resultColumn );
	    	            table.putFloat( iter + position, tableColumn, fValue );
	            	} else
	            	{
	    	            int iValue = result.getInt( iter, resultColumn );
	    	            table.putInt( iter + position, tableColumn, iValue );
	            	}		            	
	            }
	            
	            // The extracted table named by STRINGS[6] is dropped before the connection closes,
	            // so the next chunk starts without it.
	            access.dropTable( STRINGS[6] );
	    		
	    		access.closeConnection();
            	
	    		access = null;
            	
	    		// force memory free
	    		System.gc();
        	
	            // The System.gc calls are only requests to the JVM, made after each chunk once the
	            // connection reference has been cleared.
	            System.gc();
	            System.gc();
	   		}
		    		
		} catch (Exception error)
		{
			ExceptionMonitor.add( error );
			
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
		
		return true;
	}
    private static final String [] STRINGS;
    static
    {
        String[] values = new String[11];
        int count = 0;
        String encoded = "";
        int length = "".length();
        int chunkLength = 16;
        int position = -1;
        int charKey = 56;
        boolean lastBlock = false;

        // This uses the same chunked XOR decoding as Action_CreateTraceTable, with its own keys
        // and chunk lengths, and fills up to eleven slots.
        while ( length > 0 )
        {
            position += 1;
            char[] buffer = encoded.substring( position, position + chunkLength ).toCharArray();

            for ( int i = 0; i < buffer.length; i++ )
            {
                int keyBits;
                switch ( i % 7 )
                {
                    case 0: keyBits = 114;
                    break;
                    case 1: keyBits = 73;
                    break;
                    case 2: keyBits = 95;
                    break;
                    case 3: keyBits = 118;
                    break;
                    case 4: keyBits = 31;
                    break;
                    case 5: keyBits = 59;
                    break;
                    default: keyBits = 53;
                    break;
                }

                buffer[ i ] = (char)( buffer[ i ] ^ ( charKey ^ keyBits ) );
            }

            values[ count++ ] = new String( buffer ).intern();

            position += chunkLength;
            if ( position < length )
            {
                chunkLength = encoded.charAt( position );
                continue;
            }

            if ( lastBlock )
                break;

            // switch to the second encoded block
            encoded = "";
            length = "".length();
            chunkLength = 28;
            position = -1;
            charKey = 38;
            lastBlock = true;
        }

        STRINGS = values;
    }
}
