package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

/**
 * static class to manage environment variables
 */
public class EnvironmentChecker {

    /**
     * Checks whether the required environment variable exists in the
     * active environment and shows a message to the user if it does not
     *
     * @param name: the name included in the message
     * @return true when the environment
     * variable exists, false if it does not
     */
    public static boolean checkEnvVariable(String name) {
        boolean result = true;
        try {
            String value = System.getenv(labels[1]);
            if (value == null) {
                result = false;

                // construct error message
                StringBuilder builder = new StringBuilder();
                builder.append(labels[3]);
                builder.append(labels[4] + name + labels[5]);
                builder.append(labels[0]);
                builder.append(labels[2]);

                // show error message to user
                JOptionPane.showMessageDialog(null, builder.toString());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }
    static {
        // decodes the string table, stored in two encoded parts
        String[] decoded = new String[6];
        int index = 0;
        String str = "";
        int length = str.length();
        int blockSize = 22;
        int offset = -1;
        int key = 27;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = str.substring(offset, offset + blockSize).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            offset += blockSize;
            if (offset < length) {
                blockSize = str.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            str = "";
            length = str.length();
            blockSize = '\f';
            offset = -1;
            key = 80;
            secondPart = true;
        }
        labels = decoded;
    }
    private static final String[] labels;
}
