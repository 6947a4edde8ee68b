/*
 * Supplies FlexLM vendor settings by overriding VendorInfo: the vendor name and public keys come
 * from a static string table filled when the class loads, while seeds and CRO keys return fixed
 * pairs and vendor keys an empty array. getPublicKey pairs the vendor name with one of three table
 * entries chosen by strength. getDefaultStrength reports 3, which selects strings[2].
 */
package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class LicenseVendorInfo extends VendorInfo implements FlexlmConstants
{
    /**
     * The implicit superclass constructor runs here, and any FlexlmException it raises goes to the
     * caller.
     */
    public LicenseVendorInfo()
            throws FlexlmException
    {
    }

    public String getVendorName() {
        // Reads slot 3 of the table, so it needs the static block to have filled all four slots.
        return strings[3];
    }

    public PublicKey getPublicKey(int strength)
    {
        // Indices don't follow strength order: 2 uses entry 0, 3 uses entry 2, 4 uses entry 1.
        // Each call builds a new FlexlmPublicKey.
        switch (strength)
        {
            case 2:
                return new FlexlmPublicKey(getVendorName(), strings[0]);
            case 3:
                return new FlexlmPublicKey(getVendorName(), strings[2]);
            case 4:
                return new FlexlmPublicKey(getVendorName(), strings[1]);
        }
        // Any strength outside 2 to 4 gives callers null instead of an exception.
        return null;
    }


    public int[] getEncryptionSeeds()
    {
        // vendor-specific values go here
        return new int[] { 0, 0 };
    }

    public int[] getVendorKeys()
    {
        // Zero-length array, not null, so callers can iterate without a null check.
        return new int[0];
    }

    public int[] getCroKeys()
    {
        // vendor-specific values go here
        return new int[] { 0, 0 };
    }

    public int getDefaultStrength()
    {
        // With this default, getPublicKey(getDefaultStrength()) builds its key from strings[2].
        return 3;
    }

    /**
     * Assigned only once the static block has written every decoded entry.
     */
    private static final String strings[];

    // Decodes the vendor name and public key strings
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = ' ';
        int position = -1;
        outer:
        while (true)
        {
            int key = 109;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++)
                {
                    int mask;
                    switch (k % 7)
                    {
                        case 0:
                            mask = 88;
                            break;
                        case 1:
                            mask = 66;
                            break;
                        case 2:
                            mask = 61;
                            break;
                        case 3:
                            mask = 121;
                            break;
                        case 4:
                            mask = 34;
                            break;
                        case 5:
                            mask = 91;
                            break;
                        default:
                            mask = 38;
                            break;
                    }
                    // The XOR operand is key ^ mask, where mask repeats every seven characters and
                    // key is 109 on the first pass and 70 after that.
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // Stage -1 stores each chunk and restarts the outer loop. At the end of the input
                // it resets position for a stage 0 pass, which ends by publishing the table.
                switch (stage)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(position);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = ',';
                        position = -1;
                        break;
                }
                key = 70;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

}
