/*
 * Checks a single environment variable and, when it is unset, tells the user in a message dialog.
 * It returns whether the caller can continue. The message texts come from the table built in the
 * static block below. Any exception is recorded and leaves the result true.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvironmentChecker {

    private static final String[] messages ;
    // Decodes the message table: two encoded blocks of length-prefixed chunks, each XORed with a key and a 7-entry mask
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 40;
        int position = -1;
        int key = 100;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The character after each chunk gives the next chunk's length. A block ends when
                // no such character remains.
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = 69;
            position = -1;
            key = 57;
        }
        messages = decoded;
    }
    /**
     * Returns false only when the variable is missing. An exception in the lookup or in the dialog
     * keeps the default true.
     */
    public static boolean checkEnvironmentVariable(String environmentVariableName) {
        boolean canContinue = true;
        try {
            String message1 = messages[0];
            // The lookup uses the variable name held in table entry 2. The environmentVariableName
            // argument is only used inside the dialog text.
            String var = System.getenv(messages[2]);
            if (var == null) {
                canContinue = false;
                StringBuilder sb = new StringBuilder();
                sb.append(message1);
                // The message is built from table entries in the order 0, 5, the argument, 1, 3
                // and 4, all joined into one string.
                sb.append(messages[5] + environmentVariableName + messages[1]);
                sb.append(messages[3]);
                sb.append(messages[4]);
                // This dialog has no parent component, so it is centered on the screen. It blocks
                // until the user dismisses it.
                JOptionPane.showMessageDialog(null, sb.toString());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return canContinue;
    }
}
