package com.BrasaLin.Tools;

import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Font;
import java.util.HashMap;

import javax.swing.JFrame;

// Font library for common fonts. Also provides derived font creation
// and caching if needed.
public class FontLibrary
{
	// Statically cache the application base default sized font.
	public static final Font defaultSmall;
	public static final Font base10;
	public static final Font base12;
	public static final Font base14;
	public static final Font base16;
	public static final Font base20;
	public static final Font alternate10;

	// Cache of derived fonts based on size
	protected HashMap<HashKey_Integer, Font> fontCache = new HashMap<HashKey_Integer, Font>();
	// Hash key for finding cached font
	protected HashKey_Integer lookupKey = new HashKey_Integer(0);
	// Base font from app frame
	protected Font baseFont;

	// Static instance to control singleton usage
   protected static FontLibrary instance;

   // Forced protected ctor for singleton use only.
   protected FontLibrary()
   {
	try {
	   JFrame parent = SharedApplicationData.singleton().appFrame();
	   baseFont = parent.getFont();
	   fontCache.put(new HashKey_Integer(0), baseFont);
	} catch(Exception ex) {
		ExceptionMonitor.add(ex);
	}
   }

   // Return the font for the derived size. Use cache if possible otherwise
   // derive it and add it to the cache
   public static Font getFont(int size)
   {
	try {
	   return getInstance().deriveFont(size);
   	} catch(Exception ex) {
   		ExceptionMonitor.add(ex);
    }
    return null;
   }

   // Return the font for the derived size. Use cache if possible otherwise
   // derive it and add it to the cache
   protected Font deriveFont(int size)
   {
	try {
	   Font font;
	   lookupKey.value = size;
	   if(fontCache.containsKey(lookupKey))
	      return fontCache.get(lookupKey);
	   font = new Font(baseFont.getName(),
	                   baseFont.getStyle(),
	                   baseFont.getSize() + size);
	   fontCache.put(new HashKey_Integer(size), font);
	   return font;
	} catch(Exception ex) {
		ExceptionMonitor.add(ex);
	}
	return baseFont;
   }

   public static FontLibrary getInstance()
   {
	try {
	   if(instance == null)
	      instance = new FontLibrary();
		return instance;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	return null;
   }
   
	static {
			String[] decoded = new String[3];
			int count = 0;
			String encoded = "";
			char segmentLength = '\t';
			int pos = -1;
			while(true)
			{
				// Each segment is preceded by its length; chars are XOR-masked
				char[] chars = encoded.substring(++pos, pos + segmentLength).toCharArray();
				for(int n = 0; n < chars.length; n++)
				{
					int mask;
					switch(n % 7)
					{
						case 0: mask = 7; break;
						case 1: mask = 38; break;
						case 2: mask = 37; break;
						case 3: mask = 54; break;
						case 4: mask = 112; break;
						case 5: mask = 22; break;
						default: mask = 99; break;
					}
					chars[n] = (char) (chars[n] ^ (109 ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if((pos += segmentLength) >= encoded.length())
					break;
				segmentLength = encoded.charAt(pos);
			}
			defaultSmall = new Font(decoded[0], Font.PLAIN, 10);
			base10 = new Font(decoded[2], Font.PLAIN, 10);
			base12 = new Font(decoded[2], Font.PLAIN, 12);
			base14 = new Font(decoded[2], Font.PLAIN, 14);
			base16 = new Font(decoded[2], Font.PLAIN, 16);
			base20 = new Font(decoded[2], Font.PLAIN, 20);
			alternate10 = new Font(decoded[1], Font.PLAIN, 10);
	}

}
