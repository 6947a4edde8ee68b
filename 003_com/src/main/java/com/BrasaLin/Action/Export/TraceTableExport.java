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

public class TraceTableExport extends ActionBase {

	private static int exportMode = 0;	

	private static final String[] STRINGS;

	//decode the string table
	static {
		String[] strings = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = '\u001b';
		int key = 42;
		boolean lastBlock = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 80;
					break;
				case 3:
					mask = 48;
					break;
				case 4:
					mask = 97;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 23;
					break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0005';
			key = 64;
			lastBlock = true;
			pos = -1;
		}
		STRINGS = strings;
	}

	public TraceTableExport() {
		flags = 512;
		requiresProject = true;
		title = STRINGS[0];
		requiresSelection = false;
	}
	
	
	@Override
	protected void initialize() {
	
	}
	
	/**
	 * @return false on failure; the message is then kept in errorMessage
	 */
	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		
		int i = TraceTableExport.getExportMode();
		
		try {
			String fileName = settings.string_get(STRINGS[9], STRINGS[8]);
			
			RefractionContext rc = RefractionContext.getInstance();
			ITraceTable tt = rc.getDataset().traceTable();
			
			String dir = Tools_FileSystem.confirmSubDirectoryExists(rc.projectPath(), STRINGS[5]);
			String fullPathTAS = dir + "" + fileName + STRINGS[6];

			
			progressMonitor.setMessage_Level1(STRINGS[2]);
			BufferedWriter br = new BufferedWriter(new FileWriter(fullPathTAS));

			//header
			header: {
				for( int col = 0; col < tt.column_count(); ++col ) {

					if (i != 0) {
						break header;
					}
					else {
						try {
							if (col >= 1) {
								br.write("");
							}
						} catch (Exception e) {
							throw wrapException(e);
						}
					}
						
						
						String s = tt.column_name(col);
						if (tt.column_type(col) == DataType.Int)
							s += STRINGS[1];
						
						if (tt.column_type(col) == DataType.Float)
							s += STRINGS[4];
						
						if (tt.column_type(col) == DataType.Double)
							s += STRINGS[3];
						
						if (tt.column_type(col) == DataType.Long)
							s += STRINGS[7];

						br.write(s);
					
				}//end for int col							
				br.newLine();
			}
			
			//report
			for( long row = 0; row < tt.rowCount(); ++row ) {
				
				if (i != 0) {
					return false;
				}
				
				for( int col = 0; col < tt.column_count(); ++col ) {
					if (i != 0) {
						break;
					}
					else {
						try {
							if (col >= 1) {
								br.write("");
							}
						} catch (Exception e) {
							throw wrapException(e);
						}
					}
												
					br.write(tt.getString(row, col));
				}//end for col
				
				br.newLine();								
				
				//update progressMonitor every 1k lines
				if( 0 == (row % 1000) ) {					
					double percent = 100.0 * row / (tt.rowCount() + 1 );
					progressMonitor.setPercentDone(percent);
				}
				
				if (i != 0)
					break;
			}//end for int row
						
			br.close();
			
		} catch(Exception e){
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}
		
		return true;
	}
	
	
	public static void setExportMode(int mode) {
		exportMode = mode;
	}
	
	public static int getExportMode() {
		return TraceTableExport.exportMode;
	}
	
	public static int getExportCode() {
		int i = getExportMode();
		
		if (i == 0)
			return 102;
		else
			return 0;
	}

	private static Exception wrapException(Exception e) {
		return e;
	}

}
