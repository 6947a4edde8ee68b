package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.DataSourceType;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.JDBC.FeatureFlags;

/**
 * Window over the model's geometry data source
 */

public class GeometryListFrame extends FeatureFlags implements ApplicationFrame2
{
	// Decoded string table
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[4];
		int count = decodeStrings("", '\n', 49, strings, 0);
		decodeStrings("", '\u0004', 87, strings, count);
		STRINGS = strings;
	}

	/** Decodes the length-prefixed chunks of a packed string into the table and returns the new count */
	private static int decodeStrings(String packed, int firstLength, int key, String[] strings, int count)
	{
		int[] mask = { 56, 86, 84, 127, 34, 84, 23 };
		int chunkLength = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
			}
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= packed.length())
			{
				return count;
			}
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	@Override public String	getTitle() { return STRINGS[1]; }
	@Override public String	getSubtitle() { return STRINGS[3]; }
	@Override public String	getIconName() { return STRINGS[0]; }
	@Override public boolean isPersistent() { return true; }
	
	/** Ctor */
	public GeometryListFrame()
	{
		// Zap up the top class
		super(RefractionModel2.singleton().database(),STRINGS[2],DataSourceType.Geometry);
	}

}
