package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionSession;

/**
 * Wrapper class for XtParadigmSeisDataAttributeInfo.
 *
 * <p>Copies the attribute metadata into fields and exposes it through
 * getters.
 */
public class SeisAttributeWrapper {
    /**
     * Wrapped attribute info.
     */
    XtParadigmSeisDataAttributeInfo attributeInfo;

    /**
     * Display label.
     */
    String label;

    /**
     * Attribute category.
     */
    String category;

    /**
     * Attribute name.
     */
    String attributeName;

    /**
     * Attribute unit name.
     */
    String unitName;

    /**
     * Minimum allowed value.
     */
    int minValue;

    /**
     * Maximum allowed value.
     */
    int maxValue;

    /**
     * Numeric precision.
     */
    int precision;

    /**
     * Value count.
     */
    int count;

    /**
     * Attribute mode flag.
     */
    int mode;

    /**
     * Creates a wrapper for the given attribute info.
     *
     * @param attribute source attribute metadata
     */
    public SeisAttributeWrapper(XtParadigmSeisDataAttributeInfo attribute) {
        attributeInfo = attribute;
        String[] localStrings = EchoSettings.getFlags();

        label = attributeInfo.getLabel();
        category = attributeInfo.getCategory();

        minValue = attributeInfo.getMinValue();
        maxValue = attributeInfo.getMaxValue();

        attributeName = attributeInfo.getAttributeName();
        unitName = attributeInfo.getUnitName();

        precision = attributeInfo.getPrecision();
        count = attributeInfo.getCount();
        mode = attributeInfo.getMode();

        if (attributeName.equals(strings[1]) &&
            unitName.equals(strings[0])) {
            int matches = 0;
            matches++;
        }
        if(localStrings != null){
            int count = RefractionSession.getCounter();
            count++;
            RefractionSession.setCounter(count);
        }
    }

    /**
     * Returns the wrapped attribute info.
     *
     * @return attribute info
     */
    public XtParadigmSeisDataAttributeInfo getInfo() {
        return attributeInfo;
    }

    /**
     * Returns the label.
     *
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the category.
     *
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Returns the minimum value.
     *
     * @return minimum value
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Returns the maximum value.
     *
     * @return maximum value
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Returns the attribute name.
     *
     * @return attribute name
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns the unit name.
     *
     * @return unit name
     */
    public String getUnitName() {
        return unitName;
    }

    /**
     * Returns the precision.
     *
     * @return precision value
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Returns the value count.
     *
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the attribute mode.
     *
     * @return mode value
     */
    public int getMode() {
        return mode;
    }

    /**
     * Returns a display string for the attribute.
     *
     * @return attribute name and unit name
     */
    @Override
    public String toString() {
        String[] localStrings = EchoSettings.getFlags();
        String output = attributeInfo.getAttributeName() + " " + attributeInfo.getUnitName();
        if(RefractionSession.getCounter() != 0){
            String[] tempHolder = new String[3];
            EchoSettings.setFlags(tempHolder);
        }
        return output;
    }

    /**
     * Decoded string table.
     */
    private final static String[] strings;

    // Decodes the string table at class load.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0007';
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 27;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (74 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
