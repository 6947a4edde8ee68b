// Stand-in for the licence server client library (FLEXlm, com.macrovision.flexlm), which no
// registry serves. The program only implements this interface; it uses none of its constants.
package com.macrovision.flexlm;

public interface FlexlmConstants
{
}
