/*
 * Supplies FlexLM vendor data: the vendor name and public keys come from a static string table
 * built once by vendorStringsFlexlm, while the seeds, vendor keys and CRO keys are fixed arrays
 * and the default strength is 3. getPublicKey pairs the vendor name with one table entry for each
 * key number it accepts.
 */
package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class PecosVendorInfo extends VendorInfo implements FlexlmConstants {
    /**
     * Four slots: index 1 is the vendor name, and indexes 0, 2 and 3 feed the public keys.
     */
    private final static String[] vendorStrings = vendorStringsFlexlm(4);

    public PecosVendorInfo() throws FlexlmException {
        super();
    }

    public String getVendorName() {
        return vendorStrings[1];
    }

    /**
     * Key numbers 2, 3 and 4 map to table entries 2, 3 and 0; any other number, including 0 and 1,
     * returns null. Each call builds a new FlexlmPublicKey.
     */
    public PublicKey getPublicKey(int keyNumber) {
        switch (keyNumber) {
            case 2:
                return new FlexlmPublicKey(getVendorName(), vendorStrings[2]);
            case 3:
                return new FlexlmPublicKey(getVendorName(), vendorStrings[3]);
            case 4:
                return new FlexlmPublicKey(getVendorName(), vendorStrings[0]);
            default:
                return null;
        }
    }

    public int[] getEncryptionSeeds() {
        return new int[] {0, 0}; // placeholder seeds
    }
    /**
     * Returns a new empty array on each call, so no vendor keys are supplied.
     */
    public int[] getVendorKeys() {
        return new int[] {};
    }
    public int[] getCroKeys() {
        return new int[] {0, 0}; // placeholder keys
    }
    public int getDefaultStrength() {
        return 3;
    }

    /**
     * Fills count slots by cutting each encodedParts entry into segments. The first segment's
     * length is firstLengths[part], and each later length is the character before that segment.
     * Every character is XORed with seeds[part] ^ a factor picked by i % 7.
     */
    private static final String[] vendorStringsFlexlm(int count)
    {
        String[] lookupStrings = new String[count];
        String[] encodedParts = {"", ""};
        int[] seeds = {2, 46};
        // These character literals set first-segment lengths of 62 and 32.
        int[] firstLengths = {'>', ' '};
        int stringIndex = 0;
        for (int part = 0; part < encodedParts.length; part++)
        {
            String encoded = encodedParts[part];
            int segmentLength = firstLengths[part];
            int position = -1;
            while (true)
            {
                position++;
                char[] charArray = encoded.substring(position, position + segmentLength).toCharArray();
                for (int i = 0; i < charArray.length; i++)
                {
                    int factor;
                    switch (i % 7)
                    {
                        case 0:
                            factor = 31;
                            break;
                        case 1:
                            factor = 26;
                            break;
                        case 2:
                            factor = 12;
                            break;
                        case 3:
                            factor = 98;
                            break;
                        case 4:
                            factor = 33;
                            break;
                        case 5:
                            factor = 2;
                            break;
                        default:
                            factor = 81;
                            break;
                    }

                    char c = charArray[i];
                    // For example, in part 1 at i = 3 the mask is 46 ^ 98 = 76.
                    charArray[i] = (char)(c ^ (seeds[part] ^ factor));
                }
                // stringIndex is shared by both parts, so together they must yield at most count
                // segments, or the array store throws.
                lookupStrings[stringIndex++] = new String(charArray).intern();

                // the character after each segment holds the length of the next one
                position += segmentLength;
                if (position >= encoded.length())
                    break;
                segmentLength = encoded.charAt(position);
            }
        }
        return lookupStrings;
    }
}
