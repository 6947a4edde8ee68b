package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.TraceList;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.JDBC.DatabaseTabs;

public class GeometryDetailWindow extends DatabaseTabs implements FrameContent {
private static final String[] STRINGS;

// Decodes the string table
static {
    String[] decoded = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\n';
    int position = -1;
    outer: while (true) {
        int key = 1;
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        int pass = -1;
        while (true) {
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            switch (pass) {
                case 0:
                    decoded[count++] = value;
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
                    packedLength = "".length();
                    chunkLength = '\u0004';
                    position = -1;
                    break;
            }
            key = 36;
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
    return STRINGS[2];
}

@Override
public String getFrameDescription() {
    return STRINGS[0];
}

@Override
public boolean isFrameResizable() {
    return true;
}

public GeometryDetailWindow() {

    super(RefractionProject.getInstance().getMainFrame(), STRINGS[1],
            TraceList.Geometry);
}

}
