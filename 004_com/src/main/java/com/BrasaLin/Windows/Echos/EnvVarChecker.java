/*
 * Uses System.getenv to check whether one fixed environment variable, named in STRINGS, is set. If
 * it is not set, it shows a blocking message built from the string table with the caller's
 * argument spliced into the text.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvVarChecker {
    private static final String[] STRINGS;

    // decodes the packed string table: length-prefixed chunks, each XOR-masked
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 64;
        int position = -1;
        int key = 37;
        boolean lastPart = false;
        int[] mask = {117, 86, 101, 53, 85, 114, 25};
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int ix = 0; ix < chars.length; ix++) {
                chars[ix] = (char) (chars[ix] ^ (key ^ mask[ix % 7]));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 9;
            position = -1;
            key = 22;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    /**
     * Returns true when the variable exists. Returns false once the variable is found missing,
     * even if building or showing the message then throws, because bGood is cleared first. varName
     * only appears inside the message text.
     */
    public static boolean checkEnvVar(String varName) {
        boolean bGood = true;
        try {
            String envVar = System.getenv(STRINGS[4]);
            if (envVar == null) {
                bGood = false;
                StringBuilder sb = new StringBuilder();
                sb.append(STRINGS[1]);
                sb.append(STRINGS[5] + varName + STRINGS[0]);
                sb.append(STRINGS[3]);
                sb.append(STRINGS[2]);
                // A null parent centres the dialog on the screen, and the call blocks until the
                // user dismisses it.
                JOptionPane.showMessageDialog(null, sb.toString());
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        return bGood;
    }
}
