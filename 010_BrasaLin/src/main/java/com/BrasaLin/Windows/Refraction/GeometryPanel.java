/*
 * A query panel, registered as an application frame, for the Geometry view of the shared
 * refraction model. When the class loads, a static block fills a four-entry string table. Three
 * entries give the frame title, group and name, and the fourth goes to the QueryPanel constructor
 * with the model's query source.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.ViewKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.QueryPanel;

@SuppressWarnings("all")
public class GeometryPanel extends QueryPanel 
							implements ApplicationFrame
{
	// Strings are decoded once when the class is loaded.
	private static final String[] strings;

	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\b';
		int position = -1;
		int key = 39;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				// Each character is XORed with the key combined with a mask chosen by its index
				// modulo 7, so the mask pattern repeats every seven characters.
				switch (index % 7)
				{
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 100;
						break;
					case 2:
						mask = 126;
						break;
					case 3:
						mask = 93;
						break;
					case 4:
						mask = 127;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 59;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}

			decoded[count++] = new String(chars).intern();

			position += segmentLength;
			if (position < encodedLength)
			{
				// the next character holds the length of the following segment
				segmentLength = encoded.charAt(position);
				continue;
			}

			// When the first part runs out, the state is reset with a new key and starting segment
			// length for a second pass; the loop ends once that pass is also used up.
			if (secondPart)
				break;

			encoded = "";
			encodedLength = "".length();
			segmentLength = '%';
			position = -1;
			key = 12;
			secondPart = true;
		}

		strings = decoded;
	}

	@Override
	public String getFrameTitle()
	{
		return strings[0];
	}

	@Override
	public String getFrameGroup()
	{
		return strings[1];
	}

	@Override
	public String getFrameName()
	{
		return strings[2];
	}

	@Override
	public boolean isFrameEnabled()
	{
		return true;
	}
	
	public GeometryPanel()
	{
		super(RefractionModel.instance().querySource(),strings[3],ViewKind.Geometry);
	}
}
