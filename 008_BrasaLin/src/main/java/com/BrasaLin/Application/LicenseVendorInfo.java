package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class LicenseVendorInfo
  extends VendorInfo
  implements FlexlmConstants
{
  private static final String[] strings;
  
  public LicenseVendorInfo()
    throws FlexlmException
  {}
  
  public String getVendorName()
  {
    return strings[0];
  }
  

  public PublicKey getPublicKey(int keyType)
  {
    switch (keyType) {
    case 2: 
      return new FlexlmPublicKey(getVendorName(), strings[1]);
    
    case 3: 
      return new FlexlmPublicKey(getVendorName(), strings[3]);
    
    case 4: 
      return new FlexlmPublicKey(getVendorName(), strings[2]);
    }
    
    return null;
  }
  
  public int[] getEncryptionSeeds()
  {
    return new int[] { 0, 0 };
  }
  
  public int[] getVendorKeys()
  {
    return new int[0];
  }
  
  public int[] getCroKeys()
  {
    return new int[] { 0, 0 };
  }
  
  public int getDefaultStrength()
  {
    return 3;
  }
  
  static
  {
    String[] decoded = new String[4];
    int index = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunk = '\b';
    int pos = -1;
    label572: for (;;) {
      int seed = 18;
      pos++;
      String piece = encoded.substring(pos, pos + chunk);
      int mode = -1;
      for (;;) {
        int caseKey = mode;
        char[] chars = piece.toCharArray();
        int charCount = chars.length;
        int keyBase = seed;
        for (int k = 0; charCount > k; k++)
        {
          int mask;
          switch (k % 7)
          {
          case 0: 
            mask = 19;
            break;
          case 1: 
            mask = 8;
            break;
          case 2: 
            mask = 32;
            break;
          case 3: 
            mask = 101;
            break;
          case 4: 
            mask = 31;
            break;
          case 5: 
            mask = 118;
            break;
          default: 
            mask = 119;
          }
          chars[k] = (char)(chars[k] ^ (keyBase ^ mask));
        }
        String text = new String(chars).intern();
        switch (caseKey)
        {
        case 0: 
          decoded[(index++)] = text;
          if ((pos += chunk) >= encodedLength) break label572;
          chunk = encoded.charAt(pos);
          break;
        default: 
          decoded[(index++)] = text;
          if ((pos += chunk) < encodedLength) {
            chunk = encoded.charAt(pos);
            continue label572;
          }
          encoded = "";
          encodedLength = "".length();
          chunk = '>';
          pos = -1;
          break;
        }
        seed = 110;
        pos++;
        piece = encoded.substring(pos, pos + chunk);
        mode = 0;
      }
    }
    strings = decoded;
  }
}
