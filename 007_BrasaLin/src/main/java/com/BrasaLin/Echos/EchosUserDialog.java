package com.BrasaLin.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Class EchosUserDialog.
 */
public class EchosUserDialog {

    private static final String[] dialogStrings;

    static {
        dialogStrings = decode("", '\u000f');
    }

    /**
     * Prompt for echos user.
     */
    public static void promptForEchosUser() {
        try {
            int width = 100;

            JTextField userField;

            JLabel promptLabel = new JLabel(dialogStrings[1]);

            SharedApplicationData shared = SharedApplicationData.singleton();
            String user = shared.getEchosUser();

            JPanel userPanel = new JPanel(new GridLayout(1, 2, 10, 10));
            userPanel.setPreferredSize(new Dimension(400, 50));

            userField = new JTextField(user);

            userPanel.add(promptLabel);
            userPanel.add(userField);

            int result = JOptionPane.showConfirmDialog(null, userPanel,
                    dialogStrings[0],
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                String newUser = userField.getText();
                shared.setEchosUser(newUser);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Decode the dialog texts. Each segment is preceded by its length, except
     * the first one whose length is passed in.
     *
     * @param data the encoded segments
     * @param firstLength the length of the first segment
     * @return the decoded texts
     */
    private static String[] decode(String data, char firstLength) {
        String[] decoded = new String[2];
        int index = 0;
        int length = firstLength;
        int position = 0;

        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();

            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (69 ^ mask(k)));
            }

            decoded[index++] = new String(chars).intern();

            position += length;
            if (position >= data.length()) {
                return decoded;
            }

            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Mask value for the given character position.
     *
     * @param position the character position within a segment
     * @return the mask value
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 24;
            case 1:
                return 110;
            case 2:
                return 29;
            case 3:
                return 98;
            case 4:
                return 95;
            case 5:
                return 35;
            default:
                return 109;
        }
    }
}
