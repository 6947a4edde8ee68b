/*
 * Gives the licensing library its vendor identity and key material by extending VendorInfo. The
 * library calls these getters to check licenses for this vendor name. The seed, vendor and key
 * getters return fixed int arrays, and the public key depends on the requested strength, with
 * strength 2 as the default.
 */
package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class CANONGEOInfo 
  extends VendorInfo
  implements FlexlmConstants
{
  public CANONGEOInfo() throws FlexlmException
  {}//end constructor
 
  public String getVendorName()
  {
    return "CANONGEO";
  }//end getVendorName
  
  /**
   * Each getter builds a new array on every call, so a caller that changes the returned array does
   * not affect later calls.
   */
  public int[] getEncryptionSeeds()
  {
    int[] ints = {0x00000000, 0x00000000};
    return ints;
  }//end getEncryptionSeeds

  public int[] getVendorKeys()
  {
    int[] ints = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    return ints;
  }//end getVendorKeys

  public int[] getCroKeys()
  {
    int[] ints = {0x00000000, 0x00000000};
    return ints;
  }//end getCroKeys()
  
  public int getDefaultStrength()
  {
    return 2;
  }//end getDefaultStrength

  /**
   * The key pairs the vendor name with a fixed hex string chosen by strength; any strength other
   * than 2, 3 or 4 falls through to null.
   */
  public PublicKey getPublicKey(int strength)
  {
    switch(strength)
    {
      case 2:
        return new FlexlmPublicKey(getVendorName(), "46BF4261F5618F8490AD6DF68EB89544");

      case 3:
        return new FlexlmPublicKey(getVendorName(), "45C3766B4F0121C89E7EDEB3FE282BC0CB725366D9B3");

      case 4:
        return new FlexlmPublicKey(getVendorName(), "460B7641DA2B875A9C85E6729AE5DDA1E8B5940FA2F67B1201B1B7FA68DF05");

    }//end switch
    
    return null;
  }//end getPublicKey()

}//end class
