/*
 * Exports the project's trace table to a text file. run deletes and recreates an export folder
 * under the project path, then calls writeTraceTable. writeTraceTable writes a header line of
 * column names and one line of string values per row, with separators between columns, and reports
 * progress every 1000 rows. Both methods use the handles array held in JdbcColumnUpdater: while it
 * is non-null, the header is left without its line end and row writing returns false.
 */
package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceTableExporter extends BaseAction
{
	/**
	 * Decoded once by the static initializer into the title, folder and file names, column
	 * separators and the progress message.
	 */
	private static final String[] strings;
	
	
	/**
	 * If RefractionProject has no handles, it puts a three-element array into JdbcColumnUpdater's
	 * shared handles, which later writes and JdbcColumnUpdater runs then see as non-null.
	 */
	public TraceTableExporter()
	{
		super.cancellable = true;
		RefractionProject[] currentHandles = JdbcColumnUpdater.getHandles();
		
		super.title = strings[3];
		super.visible = false; // this is a headless action
		super.bufferSize=512;

		if(RefractionProject.handles() == null){
			JdbcColumnUpdater.setHandles(new RefractionProject[3]); }
	}
	
	@Override
	protected void initialize()
	{
	
	}

	protected boolean writeTraceTable(IProgressMonitor progressMonitor){

		// Read once at the start, so the early exits below depend on the value at call time.
		RefractionProject[] currentHandles = JdbcColumnUpdater.getHandles();
	    
	    try {
	    	
	    	 progressMonitor.setMessage_Level1(strings[7]);
	    	
	        RefractionProject project =  RefractionProject.current(); //this is the current open project
	        ITraceTable traceTable = project.database().traceTable(); //save a handle to the database trace table
	        		
	        // Makes sure the export subfolder exists and appends the fixed file name to the
	        // returned path.
	        String exportPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[1]);
	       String filePath = exportPath+""+strings[2];
	       
	        //out to file 
	        BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
	    
	        // the header line is only terminated when every column name was written
	        header:
	        {
	        // A separator precedes every column except the first, e.g. three columns give name0,
	        // separator, name1, separator, name2.
	        for (int c = 0; c < traceTable.column_count(); c++) {
	        	
	        	 if(currentHandles != null){
	        		 break header;
	        	 }
	        	 else
	        	 {
	        			 
	        	 
	        	 if(c>=1 )
	        	 {
	        		 writer.write(strings[4]);
	        	 }
	           writer.write(traceTable.column_name(c)); //write the column header
	        	 }
	        }
	    
			writer.newLine();
	        }
			// The row index is a long to match rowCount.
			for(long r = 0; r<traceTable.rowCount(); r++) {
				
	        	 if(currentHandles != null){
	        		
	        		 return false;
	        	 }
	        	 else
	        	 {
	        	 
			    for (int c = 0; c < traceTable.column_count(); c++) 
			    {
			        if(c>=1 )
			        {
			    	    writer.write(strings[6]);
			        }
			      writer.write(traceTable.getString(r,c)); //write the column data
			    	}
			    
	    	 
			     writer.newLine();
	    	 
	    	 
			     // Progress is reported at rows 0, 1000, 2000 and so on; with 5000 rows, row 1000
			     // reports 100 * 1000 / 5001, about 19.996, and the +1 keeps the value below 100.
			     if((r%1000)==0) //report progress every 1000 rows
			     {
			     
			     double percentDone = 100.0 * r  / (traceTable.rowCount() + 1);
			     progressMonitor.setPercentDone(percentDone);
			     }
	        	 }
			}
 writer.close();
	        
		}
	    
	    catch (Exception  ex)
	    {
	    	// The error is recorded and failed is set before false is returned.
	    	ExceptionMonitor.add(ex);
			super.errorMessage = ex.getMessage();
			super.failed = true;
			return false;
		}
	    return true;
}

	
	@Override
	public boolean run(IProgressMonitor progressMonitor) {
			
        try 
        {
		    RefractionProject project  = RefractionProject.current(); //this is the current open project
            ITraceTable traceTable = project.database().traceTable(); //save a handle to the DB traceTable

		    //Delete if pre-existing
	        String Sys = project.projectPath();
	        // The old export folder is removed first so that the recreated folder starts out
	        // empty.
	        String directory = Sys + ""+strings[0];
	       
	        	Tools_FileSystem.deletePathIfExists(directory);
	        
	        directory = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(), strings[0]);
	        directory += ""+strings[5];
	        
	        
	        // The return value is not checked, so run returns true even if writing failed; failure
	        // shows up only through failed and errorMessage.
	        writeTraceTable(progressMonitor);
	        return true;
		
		}
        catch (Exception ex)//exception handler
		{
            ExceptionMonitor.add(ex);
			super.errorMessage = ex.getMessage();
			super.failed = true;
			return false;
		}

	}


	// decodes the string table: length-prefixed chunks, xor-masked, in two blocks
	  static
	    {	
	    	// Builds 8 strings using the same chunked XOR scheme as JdbcColumnUpdater, but with
	    	// its own keys, salts and starting lengths; unlike JdbcColumnUpdater's initializer, it
	    	// does not touch the shared handles.
	    	String[] decoded = new String[8];
	    	int count = 0;
	    	String t = "";
	    	int m = "".length();
	    	int chunkLength = 13;
	    	int key = 125;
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
	    				salt = 66;
	    				break;
	    			case 1:
	    				salt = 35;
	    				break;
	    			case 2:
	    				salt = 3;
	    				break;
	    			case 3:
	    				salt = 117;
	    				break;
	    			case 4:
	    				salt = 17;
	    				break;
	    			case 5:
	    				salt = 51;
	    				break;
	    			default:
	    				salt = 16;
	    				break;
	    			}
	    			cs[e] = (char)(cs[e] ^ (key ^ salt));
	    		}
	    		decoded[count++] = new String(cs).intern();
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
	    		chunkLength = 2;
	    		key = 71;
	    		k = -1;
	    		lastBlock = true;
	    	}
	    	strings = decoded;
	    }



}
