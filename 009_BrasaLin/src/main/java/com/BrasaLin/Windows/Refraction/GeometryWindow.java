/*
 * Supplies a resizable frame whose content is a DatabaseTabs view built from the RefractionProject
 * singleton's main frame and TraceList.Geometry, and reports a title, key and description through
 * FrameContent. Its text comes from STRINGS, which the static block fills once before any instance
 * exists; the getters and the constructor only index into that table.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.TraceList;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;

public class GeometryWindow extends DatabaseTabs implements FrameContent {
/**
 * Assigned exactly once, at the end of the static block; the getters and the constructor read
 * fixed slots 0 to 3.
 */
private static final String[] STRINGS;

// Decodes the string table
static {
    String[] decoded = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\b';
    int position = -1;
    outer: while (true) {
        // First-pass key; each character is XORed with key ^ mask, so at index 9 the mask is 80 (9
        // % 7 = 2) and the XOR value is 48 ^ 80 = 96.
        int key = 48;
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        // A pass of -1 marks the first table; 0 marks the second, which uses key 23 and is the
        // only branch that publishes STRINGS.
        int pass = -1;
        while (true) {
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 121;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            switch (pass) {
                case 0:
                    decoded[count++] = value;
                    // Each chunk is followed by one char that gives the length of the next chunk,
                    // read at the advanced position.
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        break;
                    }
                    STRINGS = decoded;
                    break outer;
                default:
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = ""
                            .length();
                    chunkLength = '\b';
                    position = -1;
                    break;
            }
            key = 23;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            pass = 0;
        }
    }
}

@Override
public String getFrameTitle() {
    return STRINGS[3];
}

@Override
public String getFrameKey() {
    return STRINGS[0];
}

@Override
public String getFrameDescription() {
    return STRINGS[1];
}

@Override
public boolean isFrameResizable() {
    return true;
}

/**
 * The RefractionProject singleton must already have its main frame, since that frame goes to the
 * superclass constructor.
 */
public GeometryWindow() {

    super(RefractionProject.getInstance().getMainFrame(), STRINGS[2],
            TraceList.Geometry);
}

}
