package com.BrasaLin.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EchosUserDialog {

    public static void promptEchosUser() {
    	try {
    		// Step 1: Call getEchosUser() from SharedApplicationData
    		int promptTextLength = 100;
    		String promptText = messages[1];
            JLabel promptTextLabel = new JLabel(promptText);
    		String initialUserName = SharedApplicationData.singleton().getEchosUser();

            // Step 3: Create a JPanel to hold the prompt text label and a single-line JTextField
            JPanel panel = new JPanel(new GridLayout(1, 2, 10, 10));
            panel.setPreferredSize(new Dimension(400, 50));  // Overall size of the panel
            JTextField textField1 = new JTextField(initialUserName);
            panel.add(promptTextLabel);
            panel.add(textField1);

            // Step 4: Show a JOptionPane confirmation dialog
            String dialogCaption = messages[0];                
            int result = JOptionPane.showConfirmDialog(null, panel, dialogCaption, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
            	String finalUserName = textField1.getText();

            	// Step 5: Call setEchosUser using the final result of the JOptionPane
            	SharedApplicationData.singleton().setEchosUser(finalUserName);
            }
    	} catch (Exception e1) {
    		ExceptionMonitor.add(e1);
    	}
    }    

    // decodes the dialog texts
    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000f';
        int position = -1;
        outer: while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 93;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    decoded[count++] = new String(chars).intern();
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;
                    }
                    messages = decoded;
                    break outer;
                }
                int key;
                switch (index % 7) {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 68;
                        break;
                    case 4:
                        key = 104;
                        break;
                    case 5:
                        key = 101;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            }
        }
    }

    private static final String[] messages;
}
