package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TableExporter extends ActionBase {

	public TableExporter(){
		enabled = true;
		label = strings[1];
		cancelable = false;
		flags = 512;
		if(RefractionContext.getValues() != null) {
			ColumnConverter.setStrings(new String[5]);
		}
	}

	@Override
	protected void reset(){
	}

	protected boolean exportTable(IProgressMonitor pMonitor){
		String[] tempStrings = ColumnConverter.getStrings();
		try{
			pMonitor.setMessage_Level1(strings[6]);
			RefractionContext context = RefractionContext.current();
			ITraceTable theTraceTable = context.getTables().traceTable();
			String strPath = Tools_FileSystem.confirmSubDirectoryExists(context.projectPath(), strings[7]);
			strPath = strPath + strings[3];
			BufferedWriter bufWriter = new BufferedWriter(new FileWriter(strPath));

			//the header line with the column names
			header: {
				for(int i=0;i<theTraceTable.column_count();i+=1){
					if(tempStrings != null){
						break header;
					}
					if(i >= 1){
						bufWriter.write(strings[5]);
					}
					bufWriter.write(theTraceTable.column_name(i));
				}
				bufWriter.newLine();
			}
			
			for(long i=0;i<theTraceTable.rowCount();i+=1){
			    if(tempStrings != null){
			        return false;
			    }
			    for(int j=0;j<theTraceTable.column_count();j+=1){
			        if(j >= 1){
			            bufWriter.write(strings[2]);
			        }
			        bufWriter.write(theTraceTable.getString(i, j));
			    }
			    bufWriter.newLine();
			    
			    
			    if(i % 1000 == 0){
			        double pctDone = 100.0 * i / (theTraceTable.rowCount()+1);
			        pMonitor.setPercentDone(pctDone);
			    }
			}			
			
			bufWriter.close();
			
			return true;
		}catch(Exception error){
			ExceptionMonitor.add(error);
			errorMessage = error.getMessage();
			failed = true;
			return false;
		}
	}
	
	@Override
	public boolean execute(IProgressMonitor pMonitor){
		try{
			RefractionContext context = RefractionContext.current();
			ITraceTable theTraceTable = context.getTables().traceTable();
			
			//remove the old output
			String strPath = context.projectPath() + strings[0];
			Tools_FileSystem.deletePathIfExists(strPath);
						
			strPath = context.projectPath();
			strPath = Tools_FileSystem.confirmSubDirectoryExists(strPath, strings[4]);			
			strPath = strPath + strings[8];

			//export the table; its result is not checked
			exportTable(pMonitor);
						
			return true;			
		}catch(Exception error){
			ExceptionMonitor.add(error);
			errorMessage = error.getMessage();
			failed = true;
			return false;
		}
	}

	private static final String[] strings;
	
	//Decodes the string table
	static {
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u000e';
		int position = -1;
		outer: while(true){
			int key = 75;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while(true){
				char[] chars = chunk.toCharArray();
				for(int i=0;i<chars.length;i+=1){
					int mask;
					switch(i % 7){
					case 0:
						mask = 58;
						break;
					case 1:
						mask = 8;
						break;
					case 2:
						mask = 22;
						break;
					case 3:
						mask = 63;
						break;
					case 4:
						mask = 111;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 16;
						break;
					}
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch(mode){
				case 0:
					decoded[count++] = value;
					if((position += chunkLength) < dataLength){
						chunkLength = data.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if((position += chunkLength) < dataLength){
						chunkLength = data.charAt(position);
						continue outer;
					}
					data = "";
					dataLength = data.length();
					chunkLength = '\r';
					position = -1;
					break;
				}
				key = 94;
				position++;
				chunk = data.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}

	private static Exception unwrap(Exception error){
		return error;
	}
	
}
