/*
 * Updates one column of the project's trace table from a database query. It reads a setting of the
 * form "column = expression" and checks that the column exists. It then walks the trace table in
 * batches of 5000 rows: each batch is copied into a memory table, handed to a JDBC adapter built
 * from settings, queried, and the returned values are written back at the same row offsets. A
 * static handles array is shared with TraceTableExporter through the accessors, and run stops
 * before processing any batch while it is non-null.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

public class JdbcColumnUpdater extends BaseAction
{
	/**
	 * Filled once by the static initializer; its entries supply the title, progress message,
	 * console messages, SQL fragments, table names and adapter setting key.
	 */
	private static final String[] strings;

	@Override
	protected void initialize()
	{
		
	}

	
	/**
	 * Static, so one value is seen by every instance of this class and by TraceTableExporter; the
	 * static initializer sets it to null.
	 */
	private static RefractionProject[] handles;
	public static void setHandles(RefractionProject[] j)
	{
		handles=j;
	}
	public static RefractionProject[] getHandles()
	{
		return handles;
	}

	
	/**
	 * Marks the action as cancellable and headless; when the shared handles are set, it also gives
	 * RefractionProject a fresh one-element handles array.
	 */
	public JdbcColumnUpdater()
	{
		
	RefractionProject[] currentHandles = getHandles();
		
		super.cancellable = true;
		
	    super.title = strings[4];
		super.visible = false; // this is a headless action
		super.bufferSize=512;
		
		if(currentHandles != null)
		{
			 RefractionProject.setHandles(new RefractionProject[1]);
		}
	
	}

	
	@Override
	public boolean run(IProgressMonitor progressMonitor)
	{
		RefractionProject[] currentHandles = getHandles();
      
	      try {
		    	
		    	 // Splitting on '=' separates the target column from the rest; with fewer than two
		    	 // tokens there is no assignment, so run returns false without touching any table.
		    	 String sql = settings.string_get(strings[7],"");
		    	 ArrayList<String> tokens = Tools_Strings.tokenizer_improved(sql, '=');
		    	 
		    	 if (tokens.size() < 2) return false;
		    	 String columnName = Tools_Strings.removeSpace(tokens.get(0));
		    	 System.out.println(strings[8] + columnName);
		    	 RefractionProject project =  RefractionProject.current(); //the current project
		    	 ITraceTable traceTable = project.database().traceTable();
		    	 
		    			

		    	 // An unknown column ends the run with false before any batch is read or written.
		    	 if(!traceTable.column_exists(columnName)){
		    	 	System.out.println(strings[6]+ columnName);
		    	 	return false;
		    	 }
		    	
		    	 progressMonitor.setMessage_Level1(strings[5]);
		    	    

		    	 Table_Abstract table = new Table_Memory(); //create a memory table
		    	 table.setName(strings[2]); //set the table's name
		    	 long row = 0;
		    	 int batchSize = 5000;
		    	 
		    	 // tableName carries the full setting text behind a fixed prefix and is passed as
		    	 // the adapter's query, while sql is rebuilt around the bare column name.
		    	 String tableName = strings[3]+sql;
		    	 sql = strings[1] + columnName + strings[10];
		    	 
		    	 // process the trace table in batches
		    	 while(row < traceTable.rowCount())
		    	 {	   
		    		// Checked once per batch: non-null shared handles return the cancelled flag,
		    		// and a cancel request returns true, leaving earlier batches already written.
		    		if (currentHandles != null) 
		    		{
	    				return this.cancelled;
	    			}
	    			if (this.cancelled) 
    				{
		    			return true;
	    			}
		    		 
		    		// For example, at row 10000 of 40000 this reports 25.0.
		    		double percentDone = 100.0 * row / traceTable.rowCount();
		    		progressMonitor.setPercentDone(percentDone);

			    	// populate the memory table
			    	table.row_clear(false);
			    	// Loads up to batchSize rows starting at row into the cleared memory table.
			    	traceTable.populateTable(table, row, batchSize);
		    		

			    	// A new adapter is created for each batch and closed at the end of it, so no
			    	// connection outlives a batch.
			    	DatabaseConnection adapter = JdbcAdapterFactory.createAdapterFromSettings(true,strings[9]);
			    	adapter.setTable(table); // store the table in the adapter
			    	adapter.setTable(table, 0);
			    	adapter.setQuery(tableName);
			    	// The row limit of batchSize + 1000 leaves headroom above the 5000 rows sent.
			    	Table_Abstract result = adapter.execute(strings[0], sql, batchSize + 1000);

			    	int columnNum = traceTable.column_indexOfColumn(columnName);
			    	DataType columnType = traceTable.column_type(columnNum);
			    	
			    	int resultColumnNum = result.column_indexOfColumn(columnName);
			    	int rowCount = result.row_count();
			    	for(int r = 0; r < rowCount; r++) 
			    	{
			    		if (columnType == DataType.Float)
			    		{
			    			float columnValue = result.getFloat(r, resultColumnNum);
			    			// Result row r maps back to trace row row + r, e.g. r = 3 in the batch
			    			// starting at 5000 updates row 5003, so results must come back in
			    			// batch order.
			    			traceTable.putFloat(r + row, columnNum, columnValue);
			    		}
			    		else
			    		{
			    			int columnValue = result.getInt(r, resultColumnNum);
			    			traceTable.putInt(r + row, columnNum, columnValue); //push the columns that were altered
			    		}
			    	}
			    	
			    	// drop the table so that the adapter can be reused
			    	adapter.dropTable(strings[0]);
			    	adapter.close();
			    	adapter = null;
			    	System.gc();
			    	System.gc();
			    	System.gc();
			    	// The last batch may hold fewer than batchSize rows; the loop ends once row
			    	// reaches or passes rowCount.
			    	row += batchSize;
		    	 }
			}
		    catch (Exception ex)
		    {
		    	// Any failure is recorded, its message kept in errorMessage and failed set, so the
		    	// caller sees false.
		    	ExceptionMonitor.add(ex);
		    	this.errorMessage = ex.getMessage();
		    	super.failed = true;
		    	return false;
		    }
	     
		return true;					
	
	}

	
	// decodes the string table: length-prefixed chunks, xor-masked, in two blocks
	  static
	    {	
	    	// Builds 11 strings: each character of a chunk is XORed with key ^ salt, where the
	    	// salt cycles through seven values by position, and the character after each chunk
	    	// gives the next chunk's length. When the first block is used up, the second block
	    	// starts with its own length and key, and the array is stored after that block.
	    	String[] decoded = new String[11];
	    	int count = 0;
	    	setHandles(null);
	    	String t = "";
	    	int m = "".length();
	    	int chunkLength = 5;
	    	int key = 70;
	    	boolean lastBlock = false;
	    	int k = -1;
	    	while(true)
	    	{
	    		k++;
	    		char[] cs = t.substring(k, k + chunkLength).toCharArray();
	    		for(int e = 0, n = cs.length; e < n; e++)
	    		{
	    			int salt;
	    			switch(e % 7)
	    			{
	    			case 0:
	    				salt = 51;
	    				break;
	    			case 1:
	    				salt = 80;
	    				break;
	    			case 2:
	    				salt = 124;
	    				break;
	    			case 3:
	    				salt = 102;
	    				break;
	    			case 4:
	    				salt = 57;
	    				break;
	    			case 5:
	    				salt = 23;
	    				break;
	    			default:
	    				salt = 91;
	    				break;
	    			}
	    			cs[e] = (char)(cs[e] ^ (key ^ salt));
	    		}
	    		decoded[count++] = new String(cs).intern();
	    		// The length character read here is skipped by the k++ at the top of the loop.
	    		if((k += chunkLength) < m)
	    		{
	    			chunkLength = t.charAt(k);
	    			continue;
	    		}
	    		if(lastBlock)
	    		{
	    			break;
	    		}
	    		t = "";
	    		m = "".length();
	    		chunkLength = 13;
	    		key = 7;
	    		k = -1;
	    		lastBlock = true;
	    	}
	    	strings = decoded;
	    }

	
}
