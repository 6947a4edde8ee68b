/*
 * Supplies vendor data to the licensing library through VendorInfo. The vendor name and public
 * keys all come from vendorStrings, which is built once in the static initializer. Encryption
 * seeds and CRO keys are pairs of zeros, vendor keys are an empty array, and the default strength
 * is 2.
 */
package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class FlexlmVendorInfo extends VendorInfo implements FlexlmConstants
	{
	public FlexlmVendorInfo()  throws  FlexlmException
		{
		super();
		}

	public String getVendorName()
		{
		return vendorStrings[2];
		}

	/**
	 * Algorithm type 2 uses entry 3, type 3 uses entry 0 and type 4 uses entry 1, each paired with
	 * the vendor name; any other type yields null.
	 */
	public PublicKey  getPublicKey(int algorithmType)
		{
		switch (algorithmType)
			{
			case 2:
				return  new  FlexlmPublicKey(getVendorName(), vendorStrings[3]);

			case 3:
				return  new  FlexlmPublicKey(getVendorName(), vendorStrings[0]);
		
			case 4:
				return  new  FlexlmPublicKey(getVendorName(), vendorStrings[1]);
					
			default:
			return null;
			}
		}

	/**
	 * A new array is built on each call, so callers may change the result without affecting later
	 * calls.
	 */
	public int[]  getEncryptionSeeds()
		{
		int [] seeds= {0, 0};
		return seeds;
		}

	public int[] getVendorKeys()
		{
		int keys [] ={};
		return keys;
		}

	public int[] getCroKeys()
		{
		int  []  croKeys =  {0, 0};
		return croKeys;
		}

	public int getDefaultStrength()
		{
		return 2;
		}
	
	private static final String[] vendorStrings;

	/**
	 * Fills the four vendorStrings entries from the first block's segments and then the second
	 * block's, in that order.
	 */
	static
		{
		String[] decoded= new String[4];
		int count= 0;
		// each block holds length-prefixed segments, xor-masked with the block's key
		String[] blocks= { "", "" };
		int[] firstLengths= { 44, 8 };
		int[] blockKeys= { 5, 68 };
		int[] mask= { 116, 1, 118, 79, 92, 4, 102 };
		for(int block= 0; block < blocks.length; ++block)
			{
			String data= blocks[block];
			int segmentLength= firstLengths[block];
			int pos= -1;
			do
				{
				++pos;
				char[] chars= data.substring(pos, pos + segmentLength).toCharArray();
				for(int j= 0; j < chars.length; ++j)
					chars[j]= (char) (chars[j] ^ (blockKeys[block] ^ mask[j % 7]));
				decoded[count++]= new String(chars).intern();
				pos+= segmentLength;
				if(pos < data.length())
					segmentLength= data.charAt(pos);
				}
			while(pos < data.length());
			}
		vendorStrings= decoded;
		}
	}
