/*
 * Shows all Java system properties in a two-column name/value table sorted by name, built once
 * when the model is constructed. While filling the rows, the model picks out two properties whose
 * names are stored in its decoded text table and, if the second one is longer than five
 * characters, splits it by the first and prints a heading and each piece to standard output. Cell
 * and header lookups log any exception to ExceptionMonitor and fall back to fixed strings.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

public class SystemPropertiesTablePane 
	extends TablePane
{
	protected class SystemPropertiesTableModel
		extends AbstractTableModel
	{
		/**
		 * names and values are parallel: row i pairs names[i] with values[i], so both must grow
		 * together.
		 */
		protected ArrayList<String> names;
		protected ArrayList<String> values;
		/**
		 * The six decoded texts serve several roles: indexes 2 and 3 are property names matched in
		 * the constructor, 0 is the printed heading, 4 and 1 are column headers and 5 is the
		 * fallback header.
		 */
		private static final String[] columnNames;
		static{
			// decodes the stored texts from two encoded blocks, each with its own key
			String[] decoded = new String[6];
			int count = 0;
			String encoded = "";
			int encodedLength = "".length();
			char partLength = '/';
			int index = -1;
			int key = 67;
			boolean secondBlock = false;
			while(true){
				index++;
				char[] chars = encoded.substring(index, index + partLength).toCharArray();
				for(int pos = 0; pos < chars.length; pos++){
					int mask;
					switch(pos % 7){
						case 0:
							mask = 111;
							break;
						case 1:
							mask = 13;
							break;
						case 2:
							mask = 11;
							break;
						case 3:
							mask = 28;
							break;
						case 4:
							mask = 118;
							break;
						case 5:
							mask = 100;
							break;
						default:
							mask = 13;
							break;
					}
					chars[pos] = (char)(chars[pos] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				// The char right after a segment holds the next segment's length; when the index
				// passes the block end, the first block switches to the second with a new key and
				// start length, and the end of the second block stops the loop.
				if((index += partLength) < encodedLength){
					partLength = encoded.charAt(index);
					continue;
				}
				if(secondBlock){
					break;
				}
				encoded = "";
				encodedLength = "".length();
				partLength = '\r';
				index = -1;
				key = 101;
				secondBlock = true;
			}
			columnNames = decoded;
		}
		public SystemPropertiesTableModel(){
			super();

        	int[] layoutSizes = getLayoutSizes();

			names = new ArrayList<String>();
			values = new ArrayList<String>();
	
			try{
				String separator = "";
				String listValue = "";
	
				// A list value must be over five characters to be printed: a six-character value
				// qualifies, a five-character one does not.
				final int MIN_LIST_LENGTH = 5;
				Properties systemProperties = System.getProperties();
	
				Iterator iterator = systemProperties.keySet().iterator();
				while(true){
					if(iterator.hasNext()){
						Object object = iterator.next();
						try{
							names.add(object.toString());
							if(layoutSizes != null){
								break;
							}
							continue;
						}
						catch(Exception e_002){
							throw wrapException(e_002);
						}
					}
	
					// Sorting before any value is looked up keeps both lists aligned in
					// alphabetical order.
					Collections.sort(names);
					break;
				}
	
				for(Iterator nameIterator = names.iterator(); nameIterator.hasNext();){
					String name = (String)nameIterator.next();
					
					// Properties.getProperty gives null for a key whose value is not a String, so
					// such a row holds a null value.
					String value = systemProperties.getProperty(name);
					values.add(value);
					
					try{
						// The comparison ignores case, so the property is found in any casing.
						boolean isSeparatorKey = name.equalsIgnoreCase(columnNames[2]);
						if(layoutSizes != null){
							return;
						}
						if(isSeparatorKey){
							separator = value;
						}
						if(name.equalsIgnoreCase(columnNames[3])){
							listValue = value;
						}
					}
					catch(Exception e_003){
						e_003.printStackTrace();
					}
					if(layoutSizes != null){
						break;
					}
				}

				
				if(listValue.length() > MIN_LIST_LENGTH){
					// The list is split on the value of the separator property found in the loop
					// above.
					ArrayList<String> entries = Tools_Strings.tokenizer(listValue, separator, false);
					
					System.out.println(columnNames[0]);
					for(String entry : entries){
						System.out.println(entry);
						if(layoutSizes != null){
							return;
						}
					}
					System.out.println(" ");
				}
			}
			catch(Exception e_004){
				e_004.printStackTrace();
			}
		}

		public int getRowCount(){
			return names.size();
		}

		public int getColumnCount(){
			return 2;
		}

		/**
		 * An out-of-range row gives an empty string, and a column other than 0 or 1, or any
		 * exception, gives a single space.
		 */
		public Object getValueAt(int row, int column){
			Exception e_005 = null;
			
			try{
				try{
					if(row < 0 || row >= names.size()){
						return "";
					}
				}
				catch(Exception e_006){
					throw wrapException(e_006);
				}
				if(column == 0){
					return names.get(row);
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

		/**
		 * Column 0 maps to text 4, column 1 to text 1, and any other index to text 5.
		 */
		@Override
		public String getColumnName(int column){
			Exception e_008 = null;
			
			try{
				if(column == 0){
					return columnNames[4];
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
			
			return columnNames[5];
		}

	    private static Exception wrapException(Exception e) {
	        return e;
	    }
		
	}
	
	public SystemPropertiesTablePane(){
		Exception e_010 = null;

		try{
			// The model is set before the widths because setColumnWidth ignores indexes beyond the
			// current column count, and the two columns exist only once this model is installed.
			table.setModel(new SystemPropertiesTableModel());
	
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
