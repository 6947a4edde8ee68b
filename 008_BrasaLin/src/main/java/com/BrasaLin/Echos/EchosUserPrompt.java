package com.BrasaLin.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EchosUserPrompt {
    private static final String[] dialogLabels;
    
    public static void promptEchosUser() {
        
        try {
            int fieldwidth = 100;

            JLabel userLabel = new JLabel(dialogLabels[1]);
            String currentUser = SharedApplicationData.singleton().getEchosUser();
            JPanel userPanel = new JPanel( new GridLayout(1,2,10,10) );
            userPanel.setPreferredSize( new Dimension(fieldwidth*4,50) );
            JTextField userField = new JTextField(currentUser);
            userPanel.add(userLabel);
            userPanel.add(userField);

            int choice = JOptionPane.showConfirmDialog(null, userPanel, dialogLabels[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if ( choice == 0 ) {
                String echosUser = userField.getText();
                SharedApplicationData.singleton().setEchosUser(echosUser);
            }
        } catch ( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }
    
    static {
        // decode the packed label table: each chunk is prefixed by its length
        // and every character is XOR-ed with a position-dependent mask
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000f';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int key = 86;
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 49;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        dialogLabels = decoded;
    }
}
