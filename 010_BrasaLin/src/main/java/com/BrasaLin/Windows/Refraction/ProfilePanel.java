package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.ViewKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.JDBC.QueryPanel;

@SuppressWarnings("all")
public class ProfilePanel extends QueryPanel 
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
		char segmentLength = '\u0004';
		int position = -1;
		int key = 74;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 25;
						break;
					case 1:
						mask = 65;
						break;
					case 2:
						mask = 67;
						break;
					case 3:
						mask = 100;
						break;
					case 4:
						mask = 6;
						break;
					case 5:
						mask = 95;
						break;
					default:
						mask = 108;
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

			if (secondPart)
				break;

			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0004';
			position = -1;
			key = 80;
			secondPart = true;
		}

		strings = decoded;
	}

	@Override
	public String getFrameTitle()
	{
		return strings[2];
	}

	@Override
	public String getFrameGroup()
	{
		return strings[1];
	}

	@Override
	public String getFrameName()
	{
		return strings[3];
	}

	@Override
	public boolean isFrameEnabled()
	{
		return true;
	}
	
	public ProfilePanel()
	{
		super(RefractionModel.instance().querySource(),strings[0],ViewKind.Geometry);
	}
}
