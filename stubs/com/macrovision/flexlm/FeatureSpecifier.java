// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm), which no
// registry serves: names the product feature and version asked for.
package com.macrovision.flexlm;

public class FeatureSpecifier
{
	private final String name;
	private final String version;

	public FeatureSpecifier(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}
}
