/*
 * Supplies fonts in two ways. Fixed constants give sans-serif and monospaced fonts at set point
 * sizes. normalFont(change) returns the application frame's font resized by a point offset. A
 * lazily built singleton reads the frame font once in its constructor and caches each derived size
 * in a map keyed by the offset. If reading the frame font fails, the failure is recorded,
 * m_normalFont stays null and every later normalFont call returns null.
 */
package com.BrasaLin.Tools;

import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Font;
import java.util.HashMap;

import javax.swing.JFrame;

public class Tools_FontLibrary
{
	/**
	 * Identical to Font10, kept as a separate name.
	 */
	public static final Font AxisFont = new Font(Font.SANS_SERIF,Font.PLAIN,10);
	public static final Font Font10 = new Font(Font.SANS_SERIF,Font.PLAIN,10);
	public static final Font Font12 = new Font(Font.SANS_SERIF,Font.PLAIN,12);
	public static final Font Font14 = new Font(Font.SANS_SERIF,Font.PLAIN,14);
	public static final Font Font16 = new Font(Font.SANS_SERIF,Font.PLAIN,16);
	public static final Font Font20 = new Font(Font.SANS_SERIF,Font.PLAIN,20);
	public static final Font MONO10 = new Font(Font.MONOSPACED,Font.PLAIN,10);
	
	protected HashMap<HashKey_Integer,Font> m_normal = new HashMap<HashKey_Integer,Font>();
	/**
	 * A reusable lookup key whose Key is overwritten on each call to avoid allocating. It is never
	 * stored in the map; stored entries get their own keys, since changing a key already in the
	 * map would break lookups.
	 */
	protected HashKey_Integer m_normalKey = new HashKey_Integer(0);
	protected Font m_normalFont;
	
	protected Tools_FontLibrary()
	{
		try
		{
			JFrame frame = SharedApplicationData.singleton().appFrame();
			m_normalFont = frame.getFont();
			m_normal.put(new HashKey_Integer(0),m_normalFont);
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}
	
	public static Font normalFont(int change)
	{
		try {return singleton().getNormalFont(change);}
		catch(Exception error) {ExceptionMonitor.add(error); return null;}
	}
	
	// Returns the application frame font resized by 'change' points, cached per size change
	protected Font getNormalFont(int change)
	{
		try
		{
			m_normalKey.Key = change;
			if (m_normal.containsKey(m_normalKey)) return m_normal.get(m_normalKey);
			// Keeps the frame font's name and style. For example, a 12-point frame font with
			// change 2 gives 14 points, and change -2 gives 10.
			Font font = new Font(m_normalFont.getName(),m_normalFont.getStyle(),m_normalFont.getSize() + change);
			m_normal.put(new HashKey_Integer(change), font);
			return font;
		}
		catch(Exception error) {ExceptionMonitor.add(error); return m_normalFont;}
	}
	
	protected static Tools_FontLibrary m_singleton = null;
	
	public static Tools_FontLibrary singleton()
	{
		try
		{
			if (m_singleton == null) m_singleton = new Tools_FontLibrary();
			return m_singleton;
		}
		catch(Exception ex) {ex.printStackTrace();return null;}
	}
}
