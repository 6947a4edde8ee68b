// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm), which no
// registry serves. There is no licence server behind it: checkout ALWAYS refuses by throwing
// FlexlmException, whatever feature, version, server string, vendor info or date is given.
package com.macrovision.flexlm;

public class License
{
	/** Where a licence came from; the stand-in never hands one out. */
	public static class Source
	{
		private final String name;

		public Source(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	private final FeatureSpecifier feature;
	private final String licenseSpec;

	public License(FeatureSpecifier feature, String licenseSpec, VendorInfo vendorInfo, Object options)
	{
		this.feature = feature;
		this.licenseSpec = licenseSpec;
	}

	/** Always refuses. */
	public boolean checkout(int count) throws FlexlmException
	{
		throw new FlexlmException("licence checkout refused: no licence server in this build (" + licenseSpec + ")");
	}

	public FeatureSpecifier getFeatureSpecifier()
	{
		return feature;
	}

	/** Null: no licence is ever checked out. */
	public Source getLicenseSource()
	{
		return null;
	}
}
