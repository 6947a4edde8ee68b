/*
 * Holds one seismic attribute's metadata, copied from an XtParadigmSeisDataAttributeInfo when it
 * is built, and exposes it through getters. The getters return the copied values, while
 * getAttributeInfo and toString use the wrapped object itself. toString gives the category and
 * subcategory joined by a space.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionProject;

public class SeisAttributeEntry
	{
	/**
	 * Wrapped source object; toString reads from it again on each call.
	 */
	XtParadigmSeisDataAttributeInfo		attributeInfo;
	String								description;
	String								units;
	String								category;
	String								subcategory;
	
	int									offset;
	int									length;
	int									precision;
	int									order;
	
	int									flags;
	
	public SeisAttributeEntry(XtParadigmSeisDataAttributeInfo attributeInfo)
		{
		String[] strings = EchoSettings.getStrings();
		
		this.attributeInfo = attributeInfo;
		
		// Read once here, so later changes to attributeInfo show only through getAttributeInfo and
		// toString.
		this.description = this.attributeInfo.getDescription();
		this.units = this.attributeInfo.getUnits();
		
		this.offset = this.attributeInfo.getOffset();
		this.length = this.attributeInfo.getLength();
		
		this.category = this.attributeInfo.getCategory();
		this.subcategory = this.attributeInfo.getSubcategory();
		
		this.precision = this.attributeInfo.getPrecision();
		this.order = this.attributeInfo.getOrder();
		
		this.flags = this.attributeInfo.getFlags();

		// category must be non-null here, because equals is called on it.
		if(this.category.equals(lookupStrings[1]) && this.subcategory.equals(lookupStrings[0]))
			{
			int count = 0;
			count++;
			}
		if(strings == null) RefractionProject.validate(new int[2]);
		}

	public XtParadigmSeisDataAttributeInfo getAttributeInfo()
		{
		return attributeInfo;
		}

	public String getDescription()
		{
		return description;
		}

	public String getUnits()
		{
		return units;
		}

	public int getOffset()
		{
		return offset;
		}

	public int getLength()
		{
		return length;
		}

	public String getCategory()
		{
		return category;
		}

	public String getSubcategory()
		{
		return subcategory;
		}

	public int getPrecision()
		{
		return precision;
		}

	public int getOrder()
		{
		return order;
		}

	public int getFlags()
		{
		return flags;
		}

	@Override
	public String toString()
		{
		String category = attributeInfo.getCategory();
		String[] strings = EchoSettings.getStrings();
		String subcategory = attributeInfo.getSubcategory();
		
		// Example: category "Header" and subcategory "Time" give "Header Time"; a null part
		// appears as the text null.
		String line = category + " " + subcategory;
		
		// Side effect: whenever an active project exists, each call replaces the EchoSettings
		// strings with a new three-element array.
		if(RefractionProject.getActiveProject() != null) EchoSettings.setStrings(new String[3]);
		
		return line;
		}

	/**
	 * Two entries, compared in the constructor against subcategory (index 0) and category (index
	 * 1), filled by the static block.
	 */
	private static final String lookupStrings[];

	//	builds the lookup table from the encoded string data
	static
		{
		// Single-pass form of the length-prefixed scheme: each segment is XORed with a seven-entry
		// key cycle combined with keyOffset 72, interned and stored in order, and the character
		// after it gives the next segment's length.
		String decodeStrings[] = new String[2];
		int decodeCount = 0;
		String encodedString = "";
		int strLen = "".length();
		char step = 0x0007;
		int strIndex = -1;
		while(true)
			{
			strIndex++;
			char[] chArr = encodedString.substring(strIndex, strIndex + step).toCharArray();
			int keyOffset = 72;
			int index = 0;
			while(chArr.length > index)
				{
				char tc = chArr[index];
				int tInt;
				switch(index % 7)
					{
					case 0:
						tInt = 122;
						break;
					case 1:
						tInt = 103;
						break;
					case 2:
						tInt = 65;
						break;
					case 3:
						tInt = 76;
						break;
					case 4:
						tInt = 41;
						break;
					case 5:
						tInt = 38;
						break;
					default:
						tInt = 94;
						break;
					}
				chArr[index] = (char) (tc ^ (keyOffset ^ tInt));
				index++;
				}
			String temp = (new String(chArr)).intern();
			decodeStrings[decodeCount++] = temp;
			if((strIndex += step) < strLen)
				{
				step = encodedString.charAt(strIndex);
				continue;
				}
			break;
			}
		lookupStrings = decodeStrings;
		}
	}
