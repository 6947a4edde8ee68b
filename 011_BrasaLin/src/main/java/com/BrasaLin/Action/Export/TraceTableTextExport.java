package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

/*
 * 
 * 		Writes the contents of the active trace table to a text file
 * 		in a sub-directory of the project.
 * 
 */
public class TraceTableTextExport extends ActionBase {
	
	/**
	 * Flag array checked by the export routines; while it is null, exports stop early.
	 */
	private static int ascii[];

	private static final String[] TEXT;

	static {
		setFlags(new int[5]);
		String[] decoded = new String[10];
		int count = unpack("", 5, 8, decoded, 0);
		unpack("", 2, 113, decoded, count);
		TEXT = decoded;
	}

	/**
	 * Decodes the length-prefixed entries of a packed string into target, starting at index.
	 * Returns the index after the last decoded entry.
	 */
	private static int unpack(String packed, int length, int key, String[] target, int index)
	{
		int pos = 0;
		while (true){
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++){
				int mask;
				switch (n % 7){
					case 0:
						mask = 102;
						break;
					case 1:
						mask = 82;
						break;
					case 2:
						mask = 103;
						break;
					case 3:
						mask = 94;
						break;
					case 4:
						mask = 43;
						break;
					case 5:
						mask = 3;
						break;
					default:
						mask = 46;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()){
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	public TraceTableTextExport()
	{
		usesProject = true;
		description = TEXT[7];
		interactive = false;
		bufferSize = 1024 / 2;
	}
	
	@Override
	protected void prepare() {
		// nothing to prepare
	}
	
	@Override
	public boolean run(IProgressMonitor monitor) 
	{
		boolean success = false;

		int[] ascii = getFlags();
		
		try {
			String path_t 	= settings.string_get(TEXT[1],TEXT[0]);			
			RefractionContext rc = RefractionContext.current();
			
			ITraceTable T = rc.activeData().traceTable();
			
			String dir = Tools_FileSystem.confirmSubDirectoryExists(rc.projectPath(),TEXT[6]);
			
			path_t = dir+""+path_t+TEXT[3];
			
			monitor.setMessage_Level1(TEXT[4]);		
			BufferedWriter writer = new BufferedWriter(new FileWriter(path_t));
						
			//write column names at top of file
			boolean headerComplete = true;
			for (int i = 0; i < T.column_count(); i++){
				if (ascii == null){
					headerComplete = false;
					break;
				}
				if (i >= 1){
					writer.write("");
				}
				String name = T.column_name(i);
				if (T.column_type(i) == DataType.Int){
					name += TEXT[8];
				}
				if (T.column_type(i) == DataType.Float){
					name += TEXT[9];
				}
				if (T.column_type(i) == DataType.Double){
					name += TEXT[5];
				}
				if (T.column_type(i) == DataType.Long){
					name += TEXT[2];
				}
				writer.write(name);
			}
			if (headerComplete){
				writer.newLine();
			}
			
			//iterate over rows of file and convert values in columns to strings
			//write these strings to disk (newline after each row...)
			for (long i = 0; i < T.rowCount(); i++){
				if (ascii == null){
					return false;
				}
								
				for (int j = 0; j < T.column_count(); j++){
					if (j >= 1){
						writer.write("");
					}
					writer.write(T.getString(i, j));
				}
				writer.newLine();
				
				//Also, write some percent values to the progress monitor ...
				if ((i % 1000) == 0){
					double percent = 100.0*i/(T.rowCount()+1);
					monitor.setPercentDone(percent);
				}
			}
			
			writer.close();
			success = true;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			failed = true;
			
			return false;
		}
		
		return success;
	}
	
	/**
	 * Sets the flag array checked by the export routines.
	 * @param flag
	 */
	public static void setFlags(int[] flag)
	{
		ascii = flag;
	}
	
	/**
	 * Returns the flag array set by setFlags.
	 * @return
	 */
	public static int[] getFlags()
	{
		return ascii;
	}
}
