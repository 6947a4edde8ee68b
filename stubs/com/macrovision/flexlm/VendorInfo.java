// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm), which no
// registry serves: the vendor description that the program subclasses (CANONGEOInfo). The
// stand-in reads none of it.
package com.macrovision.flexlm;

import java.security.PublicKey;

public abstract class VendorInfo
{
	public VendorInfo() throws FlexlmException
	{
	}

	public abstract String getVendorName();
	public abstract int[] getEncryptionSeeds();
	public abstract int[] getVendorKeys();
	public abstract int[] getCroKeys();
	public abstract int getDefaultStrength();
	public abstract PublicKey getPublicKey(int strength);
}
