/*
 * Copies the descriptive metadata of one XtParadigmSeisDataAttributeInfo into fields once, in the
 * constructor. The getters return that snapshot and never query the wrapped object again. toString
 * is the exception: it reads key and category from the wrapped object each time it is called and
 * joins them with a single space. A static label table, filled when the class is initialized,
 * supplies the two strings the constructor compares against.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionContext;

public class AttributeInfoWrapper {
    XtParadigmSeisDataAttributeInfo attributeInfo;
    String name;
    String unit;
    String key;
    String category;
    int length;
    int decimals;
    int size;
    int count;
    int flags;

    /**
     * Requires a non-null info whose getKey returns non-null, because equals is called on the
     * copied key. The label comparison runs only after every field has been copied.
     */
    public AttributeInfoWrapper(XtParadigmSeisDataAttributeInfo info) {
        this.attributeInfo = info;
        this.name = this.attributeInfo.getName();
        this.unit = this.attributeInfo.getUnit();
        boolean checked = EchoFlags.isChecked();
        this.length = this.attributeInfo.getLength();
        this.decimals = this.attributeInfo.getDecimals();
        this.key = this.attributeInfo.getKey();
        this.category = this.attributeInfo.getCategory();
        this.size = this.attributeInfo.getSize();
        this.count = this.attributeInfo.getCount();
        this.flags = this.attributeInfo.getFlags();
        if (this.key.equals(labels[0]) && this.category.equals(labels[1])) {
            int n = 0;
            ++n;
        }
        if (checked) {
            RefractionContext.setFlagged(!RefractionContext.isFlagged());
        }
    }
    public XtParadigmSeisDataAttributeInfo getAttributeInfo() {
        return this.attributeInfo;
    }
    public String getName() {
        return this.name;
    }
    public String getUnit() {
        return this.unit;
    }
    public int getLength() {
        return this.length;
    }
    public int getDecimals() {
        return this.decimals;
    }
    public String getKey() {
        return this.key;
    }
    public String getCategory() {
        return this.category;
    }
    public int getSize() {
        return this.size;
    }
    public int getCount() {
        return this.count;
    }
    public int getFlags() {
        return this.flags;
    }
    @Override
    public String toString() {
        boolean bl = EchoFlags.isEnabled();
        String key = this.attributeInfo.getKey();
        String category = this.attributeInfo.getCategory();
        String string = key + " " + category;
        if (!RefractionContext.isFlagged()) {
            EchoFlags.setEnabled(!bl);
        }
        return string;
    }
    /**
     * Assigned once by the static initializer below, which finishes before any instance can be
     * built; the constructor reads entries 0 and 1.
     */
    private static final String[] labels;
    // Decodes the label table from its packed form.
    static {
        // Treats packed as a series of chunks: the first chunk's length is the initial
        // chunkLength, and the char right after each chunk holds the next chunk's length.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\b';
        int offset = -1;
        int key = 51;
        while (true) {
            // offset starts at -1, so this increment makes the first chunk begin at 0 and each
            // later chunk begin just past its length char.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask is chosen by position within the chunk modulo 7, so positions 0 and 7
                // share a mask; each char is XORed with key ^ mask.
                switch (pos % 7) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // Interning makes equal labels share one instance; count walks the two slots of
            // decoded in order.
            decoded[count++] = new String(chars).intern();
            // Moves offset onto the next length char; decoding stops once offset reaches
            // packedLength.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        labels = decoded;
    }
}
