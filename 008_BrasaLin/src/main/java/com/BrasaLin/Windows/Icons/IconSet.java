/*
 * Supplies one shared set of toolbar icons, each loaded from a class-path resource whose name
 * comes from the static texts table. The static initializer fills texts when the class loads,
 * before any instance exists. getInstance creates the single IconSet on its first call, and every
 * static getter reads one icon field from it. Failures during loading are passed to
 * ExceptionMonitor and are not thrown to the caller.
 */
package com.BrasaLin.Windows.Icons;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.net.URL;

import javax.swing.ImageIcon;

public class IconSet
{
	protected ImageIcon backIcon;
	protected ImageIcon forwardIcon;
	protected ImageIcon refreshIcon;
	protected ImageIcon saveIcon;
	protected ImageIcon deleteIcon;
	protected ImageIcon openIcon;
	protected ImageIcon exitIcon;
	
	/**
	 * Holds the shared instance. It stays null until getInstance first runs.
	 */
	protected static IconSet instance = null;
	
	private static String[] strings;
	private static final String[] texts;
	
	// The resource names are stored in two encoded parts of length-prefixed segments
	static
	{
		setStrings(null);
		
		// Has eight slots. The second decodeSegments call starts at the index returned by the
		// first, so the two parts fill the array in order.
		String[] decoded = new String[8];
		
		int count = decodeSegments("", (char)8, 112, decoded, 0);
		decodeSegments("", (char)8, 58, decoded, count);
		
		texts = decoded;
	}
	
	/**
	 * Walks source as a run of segments. The first segment is firstLength chars long, and each
	 * later segment is preceded by one char whose value is its length. Each segment is decoded
	 * with key and stored at target[count++]. The method returns the next free index. Example:
	 * firstLength 3 and a 6-char source store chars 0-2, read the length 2 at position 3, store
	 * chars 4-5, and return count+2.
	 */
	private static int decodeSegments(String source, char firstLength, int key, String[] target, int count)
	{
		int length = source.length();
		char segmentLength = firstLength;
		int position = 0;
		
		while(true)
		{
			target[count++] = decode(source.substring(position, position + segmentLength), key);
			
			position += segmentLength;
			
			if(position >= length)
			{
				return count;
			}
			
			segmentLength = source.charAt(position);
			position++;
		}
	}
	
	/**
	 * XORs each char with key ^ mask, where mask cycles through seven fixed values by index mod 7.
	 * The result is interned, so equal results share one String.
	 */
	private static String decode(String segment, int key)
	{
		char[] chars = segment.toCharArray();
		
		for(int index = 0; index < chars.length; index++)
		{
			int mask;
			
			switch(index % 7)
			{
			case 0: mask = 92; break;
			case 1: mask = 62; break;
			case 2: mask = 39; break;
			case 3: mask = 55; break;
			case 4: mask = 88; break;
			case 5: mask = 52; break;
			default: mask = 79;
			}
			
			chars[index] = (char)(chars[index] ^ (key ^ mask));
		}
		
		return new String(chars).intern();
	}
	
	public URL loadResource(String name)
	{
		try
		{
			// Prefixes the name with texts[1]. Class.getResource returns null when no resource
			// matches.
			String fileName = texts[1] + name;
			
			return IconSet.class.getResource(fileName);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			
			return null;
		}
	}
	
	/**
	 * Each getter goes through getInstance, so the first request for any icon loads all of them.
	 */
	public static ImageIcon getSaveIcon()
	{
		return IconSet.getInstance().saveIcon;
	}
	
	public static ImageIcon getDeleteIcon()
	{
		return IconSet.getInstance().deleteIcon;
	}
	
	public static ImageIcon getBackIcon()
	{
		return IconSet.getInstance().backIcon;
	}
	
	public static ImageIcon getForwardIcon()
	{
		return IconSet.getInstance().forwardIcon;
	}
	
	public static ImageIcon getRefreshIcon()
	{
		return IconSet.getInstance().refreshIcon;
	}
	
	public static ImageIcon getOpenIcon()
	{
		return IconSet.getInstance().openIcon;
	}

	public static ImageIcon getExitIcon()
	{
		return IconSet.getInstance().exitIcon;
	}
	
	/**
	 * Takes each icon's name from a fixed texts index. If any step throws, the fields after it
	 * stay null and the error is logged.
	 */
	protected IconSet()
	{
		try
		{
			this.backIcon = new ImageIcon(this.loadResource(texts[6]));
			this.refreshIcon = new ImageIcon(this.loadResource(texts[7]));
			this.forwardIcon = new ImageIcon(this.loadResource(texts[0]));
			
			this.saveIcon = new ImageIcon(this.loadResource(texts[5]));
			this.deleteIcon = new ImageIcon(this.loadResource(texts[4]));
			this.openIcon = new ImageIcon(this.loadResource(texts[3]));
			this.exitIcon = new ImageIcon(this.loadResource(texts[2]));
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Builds the instance only when none exists, so later calls return the same object.
	 */
	public static IconSet getInstance()
	{
		try
		{
			if(IconSet.instance == null)
			{
				IconSet.instance = new IconSet();
			}
			
			return IconSet.instance;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			
			return null;
		}
	}
	
	public static void setStrings(String[] values)
	{
		strings = values;
	}
	
	public static String[] getStrings()
	{
		return strings;
	}
}
