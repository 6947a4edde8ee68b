package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class EnvironmentTablePane 
	extends TablePane
{
	protected class EnvironmentTableModel
		extends AbstractTableModel
	{
		protected ArrayList<String> keys = new ArrayList<String>();
		protected ArrayList<String> values = new ArrayList<String>();
		private static final String[] columnNames;
		static{
			// decodes the stored column names
			String[] decoded = new String[3];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char partLength = '\u0005';
			int index = -1;
			while(true){
				index++;
				char[] chars = encoded.substring(index, index + partLength).toCharArray();
				for(int pos = 0; pos < chars.length; pos++){
					int mask;
					switch(pos % 7){
						case 0:
							mask = 114;
							break;
						case 1:
							mask = 38;
							break;
						case 2:
							mask = 67;
							break;
						case 3:
							mask = 32;
							break;
						case 4:
							mask = 58;
							break;
						case 5:
							mask = 66;
							break;
						default:
							mask = 95;
							break;
					}
					chars[pos] = (char)(chars[pos] ^ (51 ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if((index += partLength) < encodedLength){
					partLength = encoded.charAt(index);
					continue;
				}
				break;
			}
			columnNames = decoded;
		}
		public EnvironmentTableModel(){
			super();
			
            int[] layoutSizes = getLayoutSizes();
			
			try{
				Map<String, String> environmentVariables = System.getenv();
				
				Iterator<String> iterator = environmentVariables.keySet().iterator();
				while(true){
					if(iterator.hasNext()){
						String key = iterator.next();
						try{
							keys.add(key);
							if(layoutSizes != null){
								break;
							}
							continue;
						}
						catch(Exception e_002){
							throw wrapException(e_002);
						}
					}
					
					Collections.sort(keys);
					break;
				}
				
				for(String key : keys){
					try{
						values.add(environmentVariables.get(key));
						if(layoutSizes != null){
							return;
						}
					}
					catch(Exception e_003){
						throw wrapException(e_003);
					}
				}
			}
			catch(Exception e_004){
				e_004.printStackTrace();
			}
		}

		public int getRowCount(){
			return keys.size();
		}

		public int getColumnCount(){
			return 2;
		}

		public Object getValueAt(int row, int column){
			Exception e_005 = null;
			
			try{
				try{
					if(row < 0 || row >= keys.size()){
						return "";
					}
				}
				catch(Exception e_006){
					throw wrapException(e_006);
				}
				if(column == 0){
					return keys.get(row);
				}
				else if(column == 1){
					return values.get(row);
				}
			}
			catch(Exception e_007){
				e_005 = e_007;
			}
			finally{
				if(e_005 != null){
					ExceptionMonitor.add(e_005);
				}
				e_005 = null;
			}
			
			return " ";
		}

		@Override
		public String getColumnName(int column){
			Exception e_008 = null;
			
			try{
				if(column == 0){
					return columnNames[2];
				}
				else if(column == 1){
					return columnNames[1];
				}		
			}
			catch(Exception e_009){
				e_008 = e_009;
			}
			finally{
				if(e_008 != null){
					ExceptionMonitor.add(e_008);
				}
				e_008 = null;
			}
			
			return columnNames[0];
		}

	    private static Exception wrapException(Exception e) {
	        return e;
	    }
		
	}
	
	public EnvironmentTablePane(){
		Exception e_010 = null;

		try{
			table.setModel(new EnvironmentTableModel());
	
			setColumnWidth(0, 400);
			setColumnWidth(1, 800);
		}
		catch(Exception e_011){
			e_010 = e_011;
		}
		finally{
			if(e_010 != null){
				ExceptionMonitor.add(e_010);
			}
			e_010 = null;
		}
	}

}
