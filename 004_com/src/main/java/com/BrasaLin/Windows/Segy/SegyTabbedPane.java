/*
 * Builds a tabbed pane holding a main panel and a header panel that share one Segy object and one
 * Segy_Dictionary, so both views work on the same data. Tab titles come from a static table
 * decoded once when the class loads. Any exception during construction is handed to
 * ExceptionMonitor instead of propagating, so a failure part-way can leave the pane with fewer
 * tabs.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JTabbedPane;

public class SegyTabbedPane 
	extends JTabbedPane
{
	protected Segy segy = new Segy();
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	
	protected SegyMainPanel firstTab;
	protected SegyHeaderPanel secondTab;
	
	/**
	 * Filled once by the static block below: each stored segment has every char XORed with a mask
	 * picked by position modulo 7 combined with a fixed key, and the char right after a segment
	 * gives the next segment's length.
	 */
	private static final String[] tabTitles;
	static{
		// decodes the stored tab titles
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0011';
		int index = -1;
		while(true){
			index++;
			char[] chars = encoded.substring(index, index + partLength).toCharArray();
			for(int pos = 0; pos < chars.length; pos++){
				int mask;
				switch(pos % 7){
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 26;
						break;
					case 4:
						mask = 21;
						break;
					case 5:
						mask = 89;
						break;
					default:
						mask = 122;
						break;
				}
				chars[pos] = (char)(chars[pos] ^ (93 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if((index += partLength) < encodedLength){
				partLength = encoded.charAt(index);
				continue;
			}
			break;
		}
		tabTitles = decoded;
	}
	
	public SegyTabbedPane(){
		Exception e_002 = null;

		try{		
			firstTab = new SegyMainPanel(segy, segyDictionary);
			secondTab = new SegyHeaderPanel(segy, segyDictionary);
		
			// Title index 1 labels the first tab and index 0 the second, so the table order is the
			// reverse of the tab order.
			addTab(tabTitles[1], firstTab);
			addTab(tabTitles[0], secondTab);
		}
		catch(Exception e_003){
			e_002 = e_003;
		}
		finally{
			if(e_002 != null){
				ExceptionMonitor.add(e_002);
			}
			e_002 = null;
		}
	}
	
}
