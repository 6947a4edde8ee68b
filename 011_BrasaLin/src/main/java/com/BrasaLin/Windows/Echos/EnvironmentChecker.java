/*
 * Checks whether the environment variable named by table entry 2 is set. If it is missing, shows a
 * message dialog built from table entries around the given path and returns false. If it is
 * present, returns true. An exception from the lookup itself is logged and leaves the result true;
 * one thrown while showing the dialog is logged after the result is already false.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvironmentChecker {
    /**
     * Holds six entries filled once by the static block; checkEnvironment uses all of them to name
     * the variable and build the message.
     */
    private static final String[] strings;

    // decodes the string table
    static {
        // Each entry is read as a length character followed by that many characters, and each
        // character is XORed with the key combined with a seven-position cycling mask. The first
        // source uses key 112 with an initial length of 40. When it is exhausted, a second source
        // is read with key 83 and an initial length of 64; its end assigns the filled array to
        // strings.
        String[] s = new String[6];
        int i = 0;
        String t = "";
        int t2 = t.length();
        char c = 40;
        int l = -1;

        label25:
        for (; ; ) {
            int k = 112;
            l++;
            String t3 = t.substring(l, l + c);
            int x = -1;
            while (true) {
                char t4[] = t3.toCharArray();
                int t5 = t4.length;
                int t6 = 0;
                while (true) {
                    if (t5 <= t6) {
                        String t7 = new String(t4).intern();

                        switch (x) {
                            case 0:
                                s[i++] = t7;
                                if ((l += c) < t2) {
                                    c = t.charAt(l);
                                    break;
                                }
                                strings = s;
                                break label25;
                            default:
                                s[i++] = t7;
                                if ((l += c) < t2) {
                                    c = t.charAt(l);
                                    continue label25;
                                }
                                t = "";
                                t2 = "".length();
                                c = 64;
                                l = -1;
                                break;
                        }
                        k = 83;
                        l++;
                        t3 = t.substring(l, l + c);
                        x = 0;
                        break;
                    } else {
                        int mask = 0;

                        switch (t6 % 7) {
                            case 0:
                                mask = 3;
                                break;
                            case 1:
                                mask = 84;
                                break;
                            case 2:
                                mask = 11;
                                break;
                            case 3:
                                mask = 19;
                                break;
                            case 4:
                                mask = 85;
                                break;
                            case 5:
                                mask = 38;
                                break;
                            case 6:
                                mask = 120;
                                break;
                        }

                        // Applying the same XOR again would restore the input, so the characters
                        // are converted in place without a second buffer.
                        t4[t6] = ((char) (t4[t6] ^ (k ^ (char) mask)));
                        t6++;
                    }
                }
            }
        }
    }

    public static boolean checkEnvironment(String path) {
        boolean b = true;

        try {
            // System.getenv returns null for an unset variable, and that null is the only case
            // that produces the dialog and a false result.
            String s = System.getenv(strings[2]);

            if (s == null) {
                b = false;

                StringBuilder sb = new StringBuilder();

                sb.append(strings[0]);
                // The caller's path is placed between two fixed parts of the message, so it
                // appears verbatim in the text shown to the user.
                sb.append(strings[1] + path + strings[4]);
                sb.append(strings[5]);
                sb.append(strings[3]);

                // A null parent centres the dialog on the screen; the call blocks until the user
                // dismisses it, so the method returns only afterwards.
                JOptionPane.showMessageDialog(null, sb.toString());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return b;
    }
}
