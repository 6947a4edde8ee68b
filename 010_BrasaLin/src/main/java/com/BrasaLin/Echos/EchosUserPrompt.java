/*
 * Shows a modal OK/Cancel dialog with a caption and a text field filled with the stored user name,
 * and on OK writes the field's text back to SharedApplicationData. The captions come from the
 * labels table built in the static block. Any exception goes to ExceptionMonitor instead of the
 * caller, so callers such as loadNativeLibrary must re-read the stored user to learn the outcome.
 */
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
    /**
     * labels[0] captions the text field and labels[1] titles the dialog.
     */
    private static final String[] labels;
    
	// Decodes the label table.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunk = '\r';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
			for (int c = 0; c < chars.length; c++) {
				char ch = chars[c];
				switch (c % 7) {
				case 0: ch = (char)(ch ^ (36 ^ 58)); break;
				case 1: ch = (char)(ch ^ (36 ^ 121)); break;
				case 2: ch = (char)(ch ^ (36 ^ 106)); break;
				case 3: ch = (char)(ch ^ (36 ^ 10)); break;
				case 4: ch = (char)(ch ^ (36 ^ 93)); break;
				case 5: ch = (char)(ch ^ (36 ^ 27)); break;
				default: ch = (char)(ch ^ (36 ^ 12)); break;
				}
				chars[c] = ch;
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunk) < length) {
				chunk = encoded.charAt(pos);
				continue;
			}
			break;
		}
		labels = decoded;
	}

    public static void promptEchosUser() {
        try {
            int width = 100;
            
            JLabel label = new JLabel(labels[0]);
            String echosUser = SharedApplicationData.singleton().getEchosUser();
            JPanel labelPanel = new JPanel(new GridLayout(1, 2, 10, 10));
            labelPanel.setPreferredSize(new Dimension(400, 50));
            JTextField textField = new JTextField(echosUser);
            labelPanel.add(label);
            labelPanel.add(textField);
            int value = JOptionPane.showConfirmDialog(null, labelPanel, labels[1], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Cancel or closing the dialog leaves the stored name unchanged, while OK stores the
            // text even when it is empty.
            if (value == JOptionPane.OK_OPTION) {
                String echosUserNew = textField.getText();
                SharedApplicationData.singleton().setEchosUser(echosUserNew);
            }
        } catch (Exception _e) {
        	ExceptionMonitor.add(_e);
        }
    }
   
}
