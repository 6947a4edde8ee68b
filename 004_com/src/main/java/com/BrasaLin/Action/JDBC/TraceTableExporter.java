package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Exports the trace table to a text file.
 */
public class TraceTableExporter extends AbstractAction {


	public TraceTableExporter()
	{
		super();
		int state=JdbcTableUpdater.getState();
		this.reportEnabled=true;
		this.name=strings[7];
		this.dirty=false;
		this.limit=512;
		if (state!=0)
		{RefractionContext.setStateFlag(!RefractionContext.stateFlag());}
	}
	private static final String [] strings;

	static {
		String[] decoded = new String[8];
		int count = unpackStrings(decoded, 0, "", 8, 9);
		unpackStrings(decoded, count, "", 2, 68);
		strings = decoded;
	}

	/**
	 * Decodes length-prefixed, XOR-masked entries from a packed string into the target array.
	 * @return index after the last entry written
	 */
	private static int unpackStrings(String[] target, int index, String packed, int firstLength, int key)
	{
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 27;
						break;
					case 1:
						mask = 30;
						break;
					case 2:
						mask = 26;
						break;
					case 3:
						mask = 115;
						break;
					case 4:
						mask = 58;
						break;
					case 5:
						mask = 66;
						break;
					default:
						mask = 46;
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
	protected void onReadComplete() 
	{
	}	
	
	/**
	 * Writes the column names and all rows of the trace table to a file in the project's database folder.
	 * @param monitor
	 * @return True if the file was written without errors
	 */
	protected boolean exportTraceTable(IProgressMonitor  monitor)
	{
		try {
			monitor.setMessage_Level1( strings[5]);
			
			RefractionContext ctx_global=RefractionContext.getInstance();				 
			ITraceTable tt=ctx_global.traceSource().traceTable();		
			String target_fpath= Tools_FileSystem.confirmSubDirectoryExists(ctx_global.projectPath(), strings[2]);		 
			target_fpath+=""+strings[1];			 		
			BufferedWriter out  = new BufferedWriter(new FileWriter(target_fpath));
			for (int i=0;i<tt.column_count();i++) {
				if (i>=1) out.write(strings[6]);
				out.write(tt.column_name(i) );
			}
			out.newLine();
	    	for (long row=0;row<tt.rowCount();row++)
	 		{	    	   		  
	 		   for (int a=0;a<tt.column_count();a++) 
	 		   {
	 			if (a>=1) out.write(strings[4]);		 			
	 			out.write(tt.getString(row, a));
	 		   }
	 		   out.newLine();
	 		   if ((row % 1000)==0) {
	 			   double dpc=( 100*(double )row)/((double )tt.rowCount()+1.0);
	 			   monitor.setPercentDone(dpc);
	 		   }
	 		}
 		   out.close();	    	   
	    	
		}catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
			failureReason=ex.getMessage();
			failed=true;
			return false;
		}	 
		return true;
	}
	 
	/**
	 * Deletes the previous database file and exports the trace table.
	 * @param monitor : IProgressMonitor 
	 * @return	boolean : true unless an error occurred before the export
	 */		 	 
	@Override
	@SuppressWarnings("unused")
	public boolean runAction(IProgressMonitor monitor) {
		try {
			RefractionContext ctx_global=RefractionContext.getInstance();
			ITraceTable tt=ctx_global.traceSource().traceTable();		 
			String target_fpath= ctx_global.projectPath()+"";
			target_fpath+=strings[3];
			Tools_FileSystem.deletePathIfExists(target_fpath);
			
			target_fpath= Tools_FileSystem.confirmSubDirectoryExists(ctx_global.projectPath(), strings[2]);
			 
			target_fpath+=""+strings[0]; 
			
			exportTraceTable( monitor);
			return true;
		}catch (Exception ex) 
			{
				ExceptionMonitor.add(ex);
				failureReason=ex.getMessage();
				failed=true;
				return false;
			}
	}
}
