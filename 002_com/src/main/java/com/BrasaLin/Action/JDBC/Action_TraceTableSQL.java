package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

public class JdbcColumnLoader extends  ActionBase

{
	private static int sharedArray[] = new int[ 3 ];
	
	public static int[] getSharedArray()
	{
		return JdbcColumnLoader.sharedArray;
	}

	public static void setSharedArray( int [] array )
	{
		JdbcColumnLoader.sharedArray = array;
	}

	public JdbcColumnLoader()
	{
		int temp[] = JdbcColumnLoader.getSharedArray();

		enabled= true;
		title = (  STRINGS[9] );
		hidden = false;
		memoryRequirement = 1024 / 2;

		if ( RefractionSession.getCounter() != 0 )
			setSharedArray( new int [ 1 ] );
	}
	
	@Override
	protected void prepare() {
	}

	@Override
	public boolean execute(IProgressMonitor monitor) {

		int temp[] = JdbcColumnLoader.getSharedArray();

		try
		{
			String query = DelayPanel.string_get( STRINGS[1], "" );
			
			ArrayList<String> list = Tools_Strings.tokenizer_improved(query, '=');
			
			if ( list.size() < 2 )
				return false;
			
			String columnName = Tools_Strings.removeSpace( list.get( 0 ) );
			
			System.out.println( STRINGS[3] + columnName );
		
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();
		
			if ( !table.column_exists( columnName ) )
			{
				System.out.println( STRINGS[10] + columnName );
				return false;
			}
		
			monitor.setMessage_Level1( STRINGS[ 0 ] );
			
			Table_Abstract localTable = new Table_Memory();
			
			localTable.setName( STRINGS[5] );
			
			int rowsPerChunk = 500000 / 100;
			
			query = STRINGS[7] + query;
			String imagePath = STRINGS[2] + columnName + STRINGS[8];
			
		    for ( long position = 0; position < table.rowCount(); position += rowsPerChunk )
			{
		    	if ( temp == null )
		    		return cancelled;

		    	if ( cancelled )
		    		return true;
		    		
		    	double percent = ( (double)( position * 100.0 ) ) / ( (double)table.rowCount() );
					
				monitor.setPercentDone( percent );
					
				localTable.row_clear( false );
					
				table.populateTable( localTable, position, rowsPerChunk );

				DatabaseAccess access = TableCopier.createDefaultAccessor( true, STRINGS[4] );
            	
				access.createTable( localTable );
				access.insertRows( localTable, 0 );
				access.execute( query );
				 
				Table_Abstract result = access.query( STRINGS[6], 
				 								     imagePath, 
				 								     rowsPerChunk + 1000 );
	    		
				// copy back into the mixed integral/float array.
				int source = table.column_indexOfColumn( columnName );
				DataType type = table.column_type( source );
				int destColumn = result.column_indexOfColumn( columnName );
				int resultRows = result.row_count();
				
	            for ( int iter=0; iter < resultRows; iter += 1 )
	            {
	            	if ( type == DataType.Float )
	            	{
	    	            float fValue = result.getFloat( iter, destColumn );
	    	            table.putFloat( iter + position, source, fValue );
	            	} else
	            	{
	    	            int iValue = result.getInt( iter, destColumn );
	    	            table.putInt( iter + position, source, iValue );
	            	}		            	
	            }
	            
	            access.dropTable( STRINGS[6] );
	    		
	    		access.close();
            	
	    		access = null;
            	
	    		// force memory free
	    		System.gc();
        	
	            System.gc();
	            System.gc();
	   		}
		    		
		} catch (Exception error)
		{
			ExceptionMonitor.add( error );
			
			errorMessage = error.getMessage();
			failed = true;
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

        while ( true )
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
