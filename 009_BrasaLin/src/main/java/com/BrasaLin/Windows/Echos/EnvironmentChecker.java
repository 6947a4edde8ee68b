/*
 * Checks whether one environment variable is set and, if not, warns the user in a blocking message
 * dialog. A static initializer first builds a six-entry string table by XOR-decoding chunks of
 * character data. checkEnvironmentVariable then takes both the variable it looks up and every
 * piece of the warning text from that table.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvironmentChecker {
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; after each chunk, the character at the new position gives the
        // next chunk's length.
        char chunkLength = '\t';
        int position = -1;
        outer:
        while (true) {
            int key = 55;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        // Pass -1 decodes the first block with key 55 and loops per chunk; when it
                        // runs out, data is reset and pass 0 decodes a second block with key 3
                        // until that ends.
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '@';
                                position = -1;
                                break;
                        }
                        key = 3;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 75;
                            break;
                        case 1:
                            mask = 21;
                            break;
                        case 2:
                            mask = 13;
                            break;
                        case 3:
                            mask = 4;
                            break;
                        case 4:
                            mask = 83;
                            break;
                        case 5:
                            mask = 8;
                            break;
                        default:
                            mask = 25;
                            break;
                    }
                    // Each char is XORed with key ^ mask, and mask repeats every seven indexes, so
                    // index 8 uses the same mask as index 1.
                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
        strings = decoded;
    }

    public static boolean checkEnvironmentVariable(String name) {
        boolean present = true;
        try {
            // The variable looked up is table entry 0; name only goes into the message text.
            String value = System.getenv(strings[0]);
            // A set but empty variable counts as present; only an absent one shows the dialog and
            // returns false.
            if (value == null) {
                present = false;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(strings[3]);
                stringBuilder.append(strings[5] + name + strings[4]);
                stringBuilder.append(strings[1]);
                stringBuilder.append(strings[2]);
                String message = stringBuilder.toString();
                // A null parent centers the dialog on screen, and the call blocks until it is
                // closed.
                JOptionPane.showMessageDialog(null, message);
            }
        } catch (Exception exception) {
            // Failures are logged, and the method returns what present held then, which is true if
            // the lookup itself threw.
            ExceptionMonitor.add(exception);
        }
        return present;
    }
}
