package com.BrasaLin.Action.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DriverAdapterFactory;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

/**
 * Converts a column of the TraceTable using the JDBC adapter,
 * block of rows by block of rows.
 * */
public class ColumnConverter extends ActionBase {
		
	public ColumnConverter(){	
		
		//The Label for this activity
		enabled = true;
		String[] aStrings = getStrings();
		label = messages[2];
		cancelable = false;
		flags = 512;

		if(aStrings != null) {
			RefractionContext.setValues(new int[2]);
		}
	}

	//Reset the state of this activity
	@Override
	protected void reset(){
	}

	/**
	 * Runs the configured query over the trace table through the JDBC adapter
	 * and writes the results back into the existing column.
	 */
	@Override
	public boolean execute(IProgressMonitor pMonitor){
		try{
			String[] aStrings = getStrings();
			
			//Find the name of the column to convert
			String strOriginal = StringLookup.string_get(messages[3], "");
			ArrayList<String>words = Tools_Strings.tokenizer_improved(strOriginal, '=');
			if(words.size() < 2) return false;

			
			String strNewColumn = words.get(0);
			strNewColumn = Tools_Strings.removeSpace(strNewColumn);
			
			//Log this movement 
			System.out.println(messages[1] + strNewColumn);
			
			//The trace table being converted
			RefractionContext context = RefractionContext.current();
			ITraceTable theTraceTable = context.getTables().traceTable();		

			//Does this column exist?
			if(!theTraceTable.column_exists(strNewColumn)){
				System.out.println(messages[5] + strNewColumn);
				return false;
			}
						
			pMonitor.setMessage_Level1(messages[7]);
			
			//Name the working area
			Table_Abstract theWork = new Table_Memory();   
			theWork.setName(messages[8]);
				
			//Do the iterating thing
			long iLine1 = 0;
			int iGap = 5000;
			
			strOriginal = messages[4] + strOriginal;
			
			//The name of the result
			String strTargetTable = messages[10] + strNewColumn + messages[9];

			while(iLine1 < theTraceTable.rowCount()){
				boolean isCancelled = cancelled;
				if(aStrings != null) return isCancelled;
				if(isCancelled) return true;
				pMonitor.setPercentDone(100.0 * iLine1 / theTraceTable.rowCount());
			
				//Fill the intermediate matrix						
				theWork.row_clear(false);
				theTraceTable.populateTable(theWork, iLine1, iGap);
								
				//The Adapter does the heavy lifting here 
				DatabaseConnection theAdapter = DriverAdapterFactory.createConfiguredAdapter(true, messages[6]);
				theAdapter.setSourceTable(theWork);
				theAdapter.loadRows(theWork, 0);
				theAdapter.setSql(strOriginal);
				Table_Abstract theResultTable = theAdapter.queryToTable(messages[0], strTargetTable, iGap + 1000);
				
				//We roll the result back into the open working set
				int iColumn1 = theTraceTable.column_indexOfColumn(strNewColumn);
								
				DataType type = theTraceTable.column_type(iColumn1);
				int iResultColumn = theResultTable.column_indexOfColumn(strNewColumn);
				
				for(int i=0;i<theResultTable.row_count();i+=1){
					if(type == DataType.Float || type == DataType.Float){
						float fvalue = theResultTable.getFloat(i, iResultColumn);
						theTraceTable.putFloat(iLine1 + i,iColumn1, fvalue);	
					}else{
						int ivalue = theResultTable.getInt(i, iResultColumn);
						theTraceTable.putInt(iLine1 + i, iColumn1, ivalue);						
					}
				}
				
				//Drop the temporary table and close the adapter
				theAdapter.dropTable(messages[0]);
				theAdapter.close();
				theAdapter = null;

				
				//Increment
				System.gc();
				System.gc();
				System.gc();
				iLine1 += iGap;
			}
			
			
		    return true;
		}catch(Exception error){
			ExceptionMonitor.add(error);
			errorMessage = error.getMessage();
			failed = true;
			return false;
		}
	}

	public static void setStrings(String[] strings) {
		ColumnConverter.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}

	private static final String[] messages;
	private static String[] strings = null;

	//Decodes the string table
	static {
		String[] decoded = new String[11];
		int count = 0;
		setStrings(null);
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0005';
		int position = -1;
		outer: while(true){
			int key = 71;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while(true){
				char[] chars = chunk.toCharArray();
				for(int i=0;i<chars.length;i+=1){
					int mask;
					switch(i % 7){
					case 0:
						mask = 71;
						break;
					case 1:
						mask = 96;
						break;
					case 2:
						mask = 119;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 41;
						break;
					case 5:
						mask = 59;
						break;
					default:
						mask = 34;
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
					messages = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if((position += chunkLength) < dataLength){
						chunkLength = data.charAt(position);
						continue outer;
					}
					data = "";
					dataLength = data.length();
					chunkLength = '\u000b';
					position = -1;
					break;
				}
				key = 18;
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
