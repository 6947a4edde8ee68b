/*
 * Wraps a seismic data attribute info object by copying its name, unit, value range, family,
 * label, precision, decimals and width into fields once, in the constructor. The getters then
 * return those stored copies without going back to the info object. Only toString reads the
 * wrapped object again. The constructor calls methods on info and on its family with no null
 * checks, so either being null throws a NullPointerException.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionUtils;

public class SeisAttributeWrapper {

    XtParadigmSeisDataAttributeInfo attributeInfo;
    String attributeName;
    String unit;
    String family;
    String label;

    int minValue;
    int maxValue;
    int precision;
    int decimals;
    int width;

    /**
     * Filled once by the static block below; the constructor compares the family and label against
     * entries 0 and 1.
     */
    private static final String[] STRINGS;

    // decodes the packed string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\b';
        int pos = -1;
        outer:
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int seed = 90;
            int index = 0;
            while (true) {
                if (chars.length <= index) {
                    decoded[count++] = new String(chars).intern();
                    if ((pos += partLength) < packedLength) {
                        partLength = packed.charAt(pos);
                        break;
                    }
                    STRINGS = decoded;
                    break outer;
                }
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 37;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            }
        }
    }

    /**
     * Each field is read from info exactly once here, so the getters return these snapshots rather
     * than fresh values.
     */
    public SeisAttributeWrapper(XtParadigmSeisDataAttributeInfo info) {
        attributeInfo = info;
        attributeName = attributeInfo.getName();
        // Fetched before any field is set and used only for the check at the end of the
        // constructor.
        String[] sharedStrings = EchoState.getSharedStrings();

        unit = attributeInfo.getUnit();
        minValue = attributeInfo.getMinValue();
        maxValue = attributeInfo.getMaxValue();

        family = attributeInfo.getFamily();
        label = attributeInfo.getLabel();

        precision = attributeInfo.getPrecision();
        decimals = attributeInfo.getDecimals();
        width = attributeInfo.getWidth();

        if (family.equals(STRINGS[0])) {
            if (label.equals(STRINGS[1])) {
                int x = 0;
                x++;
            }
        }

        // Runs only when EchoState supplies no shared strings; each such construction passes a new
        // three-element int array, all zeros, to RefractionUtils.initialize.
        if (sharedStrings == null) {
            int[] weState = new int[3];
            RefractionUtils.initialize(weState);
        }
    }

    public XtParadigmSeisDataAttributeInfo getAttributeInfo() {
        return attributeInfo;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getUnit() {
        return unit;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public String getFamily() {
        return family;
    }

    public String getLabel() {
        return label;
    }

    public int getPrecision() {
        return precision;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Reads family and label from the wrapped info rather than the cached fields; for example,
     * family "Amp" and label "Peak" give "Amp Peak", and a null family gives "null Peak" through
     * string concatenation.
     */
    @Override
    public String toString() {
        String previewString = "";

        previewString += attributeInfo.getFamily();
        previewString += " " + attributeInfo.getLabel();

        return previewString;
    }
}
