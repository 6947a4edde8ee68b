// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm.misc), which
// no registry serves: a vendor public key as the program hands it over (vendor name, hex text).
// The stand-in checks nothing with it.
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey
{
	private final String vendorName;
	private final String keyText;

	public FlexlmPublicKey(String vendorName, String keyText)
	{
		this.vendorName = vendorName;
		this.keyText = keyText;
	}

	/**
	 * This stub gives null, whereas the java.security.Key contract expects the key's algorithm
	 * name.
	 */
	@Override
	public String getAlgorithm()
	{
		return null;
	}

	@Override
	public String getFormat()
	{
		return null;
	}

	@Override
	public byte[] getEncoded()
	{
		return null;
	}
}
