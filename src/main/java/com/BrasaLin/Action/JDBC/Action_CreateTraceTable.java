/*
 * Writes the current project's trace table to a delimited text file in a project subdirectory: one
 * header line of column names, then one line per row. work deletes a file under the project path,
 * makes sure the subdirectory exists and calls writeTableToFile, which does the writing and
 * reports progress. Both methods catch any exception, log it with ExceptionMonitor and set
 * FailureReason and Failed. The separators, messages and file and directory names are all taken
 * from STRINGS. The shared array of Action_TraceTableSQL acts as a gate: when it is null, no rows
 * are written.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Action_CreateTraceTable extends  Action_Base

{
	public Action_CreateTraceTable()
	{

		RequiresRefractionStaticsProject= true;
		Description = (  STRINGS[5] );
		RequiresDelayTimeData = false;

		MemoryRequired = 1024 / 2;
	}
	
	@Override
	protected void justReadFromNode() {
	}
	
	protected boolean writeTableToFile( IProgressMonitor monitor )
	{

		// The array is read once. If it is null, the header block is left at once and the method
		// returns false before writing the first row.
		int temp[] = Action_TraceTableSQL.getSharedArray();

		try
		{
			monitor.setMessage_Level1( STRINGS[ 0 ] );
			
			RefractionStaticsProject session = RefractionStaticsProject.singleton();
			ITraceTable table = session.traceTableWrapper().traceTable();
			
			// confirmSubDirectoryExists returns the directory path, and the file name is appended
			// to it with no separator added here.
			String directory = Tools_FileSystem.confirmSubDirectoryExists( session.projectPath(), STRINGS[ 2 ] );
			String fileName = directory + "" +  STRINGS[ 7 ];
			
			// FileWriter replaces any existing file with the same name.
			BufferedWriter writer = new BufferedWriter( new FileWriter( fileName ) );
			
			// This is a labeled block, so the null check can leave it with break, which also skips
			// the header's newLine.
			header:
			{
				for ( int column = 0; column < table.column_count(); column++)
				{
					if (  temp == null)
						break header;

					// The separator is written before every column except the first, so no line
					// ends with one. With 3 columns a line reads name0, separator, name1,
					// separator, name2.
					if ( column >= 1 )
						writer.write( STRINGS[ 1 ] );
						
					writer.write( table.column_name( column ) );
				}
			
				writer.newLine();
			}
			
			for ( long row = 0; row < table.rowCount(); row++)
			{
				if (  temp == null)
					return false;

				for ( int column = 0; column < table.column_count(); column++)
				{
					if (  temp != null)
					{
	
						if ( column >= 1 )
							writer.write( STRINGS[ 4 ] );
							
						// Data rows use STRINGS[4] as their separator, while the header uses
						// STRINGS[1].
						writer.write( table.getString( row, column ) );
					}
				}
				
				writer.newLine();
			
				// Progress is reported every 1000 rows, starting at row 0. Dividing by rowCount +
				// 1 keeps the value below 100 and avoids dividing by zero: row 5000 of 9999 rows
				// gives 500000 / 10000 = 50%.
				if ( row % 1000 == 0 )
				{
					double percent = ( ( row * 100.0 ) ) / ( (double)( table.rowCount()+1 ) );
					
					monitor.setPercentDone( percent );
				}
			}
			
			writer.close();

			return true;
			
		} catch (Exception error)
		{
			ExceptionMonitor.add( error );
			
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
		
	}
	/**
	 * The return value of writeTableToFile is not checked here. A failure inside it is reported
	 * only through the Failed and FailureReason fields it sets.
	 */
	@Override
	public boolean work(IProgressMonitor monitor) {

		try
		{
			RefractionStaticsProject session = RefractionStaticsProject.singleton();
			session.traceTableWrapper().traceTable();
				
			String script = session.projectPath() + "" + STRINGS[3];
	  
			// delete it if it already exists.
			
			Tools_FileSystem.deletePathIfExists(script);
	
			// write
			Tools_FileSystem.confirmSubDirectoryExists( session.projectPath(), STRINGS[ 2 ] );
	
			writeTableToFile( monitor );
			
		} catch ( Exception error )
		{
			ExceptionMonitor.add( error );
			
			FailureReason = error.getMessage();
			Failed = true;
			return false;
		}
		
		return true;
	}

    /**
     * STRINGS is filled once by the static block and read at fixed indices by the constructor and
     * the methods above.
     */
    private static final String [] STRINGS;

    static
    {
        String[] values = new String[8];
        int count = 0;
        String encoded = "";
        int length = "".length();
        int chunkLength = 15;
        int position = -1;
        int charKey = 36;
        boolean lastBlock = false;

        // Each pass takes chunkLength chars starting just after position. It XORs each char with
        // charKey ^ a key picked by i % 7, stores the interned result in the next slot, and then
        // reads the next chunk's length from the char that follows the chunk.
        while ( length > 0 )
        {
            position += 1;
            char[] buffer = encoded.substring( position, position + chunkLength ).toCharArray();

            for ( int i = 0; i < buffer.length; i++ )
            {
                int keyBits;
                switch ( i % 7 )
                {
                    case 0: keyBits = 34;
                    break;
                    case 1: keyBits = 113;
                    break;
                    case 2: keyBits = 127;
                    break;
                    case 3: keyBits = 6;
                    break;
                    case 4: keyBits = 113;
                    break;
                    case 5: keyBits = 70;
                    break;
                    default: keyBits = 108;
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

            // When the first block runs out, the second block is decoded with its own chunk length
            // and key. lastBlock makes the loop stop once that block is done.
            if ( lastBlock )
                break;

            // switch to the second encoded block
            encoded = "";
            length = "".length();
            chunkLength = 8;
            position = -1;
            charKey = 108;
            lastBlock = true;
        }

        STRINGS = values;
    }
}
