// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm), which no
// registry serves: the error that a refused licence operation throws.
package com.macrovision.flexlm;

public class FlexlmException extends Exception
{
	public FlexlmException(String message)
	{
		super(message);
	}
}
