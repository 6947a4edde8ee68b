/*
 * Loads seven icons from class-path resources and hands them out through static getters. A static
 * initializer first decodes the resource names into a fixed table. The lazily built single
 * instance then resolves each name through getResource and wraps it in an ImageIcon. Every getter
 * goes through getInstance, so the first getter call loads all seven icons at once.
 */
package com.BrasaLin.Windows.Icons;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconCatalog
{
	private final static String[] resourceNames;
	// Decodes the packed resource names: a first run of 11-char chunks, then a second run of 8-char chunks.
	static{
		// Eight slots, one per decoded name; the loop writes each chunk into the next slot.
		String[] names = new String[8];
		int count = 0;
		// The prefix set here is only returned by getResourcePrefix; getResource builds its paths
		// from entry 2 of the decoded table instead.
		setResourcePrefix("");
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 11;
		int pos = -1;
		int key = 115;
		boolean lastPart = false;
		while(true){
			pos++;
			// Incrementing pos at the loop top skips the length character that ended the previous
			// chunk.
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++){
				int mask;
				switch(k % 7){
				case 0: mask = 108; break;
				case 1: mask = 69; break;
				case 2: mask = 85; break;
				case 3: mask = 115; break;
				case 4: mask = 53; break;
				case 5: mask = 121; break;
				default: mask = 110; break;
				}
				// Each character is XORed with key ^ mask, where the mask cycles with period 7
				// over the position in the chunk; for position 0 of the first run that is 115 ^
				// 108 = 31.
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			names[count++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < packedLength){
				// The character right after a chunk holds the length of the next chunk.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastPart)
				break;
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 8;
			pos = -1;
			key = 90;
		}
		resourceNames = names;
		instance = null;
	}

	public URL getResource(String resName){
		try{
			// Entry 2 of the table is the shared path prefix, resolved by Class.getResource
			// against this class; any thrown exception is recorded and null returned.
			return IconCatalog.class.getResource(resourceNames[2]+resName);
		}catch(Exception e){ExceptionMonitor.add(e);}
		return null;
	}

	private static String resourcePrefix;
	public static void setResourcePrefix(String pre){
		resourcePrefix = pre;
	}
	public static String getResourcePrefix()
	{
		return resourcePrefix;
	}
	
	protected IconCatalog(){
		// The first failure is recorded by ExceptionMonitor and skips the remaining assignments,
		// leaving those fields null.
		try{
			leftIcon = new ImageIcon(this.getResource(resourceNames[7]));
			upIcon = new ImageIcon(this.getResource(resourceNames[5]));
			rightIcon = new ImageIcon(this.getResource(resourceNames[6]));
			downIcon = new ImageIcon(this.getResource(resourceNames[3]));
			refreshIcon = new ImageIcon(this.getResource(resourceNames[4]));
			addIcon = new ImageIcon(this.getResource(resourceNames[0]));
			deleteIcon = new ImageIcon(this.getResource(resourceNames[1]));
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	protected static IconCatalog instance;
	protected ImageIcon leftIcon;
	protected ImageIcon rightIcon;
	protected ImageIcon upIcon;
	protected ImageIcon downIcon;
	protected ImageIcon refreshIcon;
	protected ImageIcon addIcon;
	protected ImageIcon deleteIcon;
	
	/**
	 * Builds the instance on first use and returns the same one on later calls.
	 */
	public static IconCatalog getInstance(){
		try{
			if(instance == null){
				instance = new IconCatalog();
			}
			return instance;
		}catch(Exception e){ExceptionMonitor.add(e);}
		return null;
	}
	
	public static ImageIcon getDownIcon(){
		return getInstance().downIcon;
	}
	public static ImageIcon getRefreshIcon(){
		return getInstance().refreshIcon;
	}
	public static ImageIcon getLeftIcon(){
		return getInstance().leftIcon;
	}
	public static ImageIcon getRightIcon(){
		return getInstance().rightIcon;
	}
	public static ImageIcon getUpIcon(){
		return getInstance().upIcon;
	}
	public static ImageIcon getAddIcon(){
		return getInstance().addIcon;
	}
	public static ImageIcon getDeleteIcon(){
		return getInstance().deleteIcon;
	}
}
